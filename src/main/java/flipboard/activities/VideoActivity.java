/*
 * Runs a full-screen player for one video, which may be an ad, and reports its playback as usage,
 * ad metrics and verification events. readIntentExtras fills the state from the launch intent, and
 * onNewIntent fills it again for each new video. onResume calls startPlayback, and onPrepared
 * starts the video once the player is ready. The control bar works the player through an anonymous
 * controller, which shares the playbackEnded, autoRotate and verificationSession fields with the
 * activity. finish, dismissVideo, onBackPressed and onPause call reportPlaybackUsage. finish also
 * returns the last position, whether the video completed and the fired-impression flags to the
 * caller.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import actions.VideoPostUsage;

import app.ads.VastAdHelper;
import vast.VerificationSession;
import app.common.ColorUtils;
import app.common.ViewUtils;
import app.resources.R;
import app.usage.AdTracker;
import app.viewhistory.ViewHistoryHelper;

import ads.AdHelper;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLVideoView;
import flipboard.gui.VideoControlView;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionTracker;
import flipboard.io.NetworkAvailable;
import flipboard.io.SealedBase;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager3;
import flipboard.service.CoverItemUtils;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import io.reactivex.rxjava3.functions.Consumer;
import rx.ActivityTransformers;

public class VideoActivity extends FlipboardActivity implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final FlipLog log = FlipLog.getLogger("video");

    /**
     * Taken from the "article_url" extra and sent as the url field of the playback usage event.
     */
    private String articleUrl;
    private boolean autoRotateLandscape;
    private boolean autoRotatePortrait;
    VideoControlView controls;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private FLBusyView busyView;
    /**
     * Player duration in milliseconds, stored in onPrepared. It stays 0 until then, so
     * reportPlaybackUsage reports 0 percent if playback stops before preparation.
     */
    private int duration;
    private FeedItem feedItem;
    /**
     * Per-milestone impression flags that the trackers fill in. They arrive through the
     * "video_fired_imp" extra and are returned under the same key in finish, so milestones that
     * already fired are not fired again on a later launch.
     */
    private boolean[] firedImpressions;
    /**
     * Lets onResume tell the first resume, where playback has not been tried yet, from later
     * resumes.
     */
    private boolean firstResume = true;
    private boolean openedFromBriefing = false;
    /**
     * Set when playback completes and cleared on start or prepare. While it is set, the controller
     * reports the full duration as the current position.
     */
    private boolean playbackEnded;

    /**
     * Set in onPrepared. reportPlaybackUsage subtracts it from the current time to get time_spent.
     */
    private long playStartTime;
    private String navFrom;
    /**
     * -1 means not yet known. reportPlaybackUsage derives it from position/duration; onCompletion
     * sets it to 100 and onError sets it to 0.
     */
    private int playbackPercent;
    private boolean playbackStarted;
    private UsageEvent.Filter usageFilter;
    /**
     * Ensures one playback usage event per prepared video. onPrepared clears it again.
     */
    private boolean usageReported;
    /**
     * True when the video is meant to be watched in portrait. It decides which orientation counts
     * as fullscreen and which orientation enterFullscreen forces.
     */
    private boolean portrait;
    /**
     * Position in milliseconds to seek to when playback starts. -1 means no resume. It comes from
     * the intent, from saved state or from the last position before a CTA click.
     */
    private int resumePosition;
    private String sectionId;
    private Section section;
    private boolean videoPrepared = false;
    private int videoHeight;
    private int videoWidth;
    private View vastOverlay;
    private Vast vast = null;
    private Ad ad = null;
    FLVideoView videoView;
    private VerificationSession verificationSession;
    private String videoType;
    private String videoUrl;
    private AdMetricValues adMetrics ;
    private boolean logUsage;
    private OrientationEventListener orientationListener;

    /**
     * Sets the initial playback state. It uses the same five-slot impression array that
     * readIntentExtras falls back to, and -1 as the "percent not computed" marker.
     */
    public VideoActivity() {
        this.playbackStarted = false;
        this.firedImpressions = new boolean[5];
        this.usageReported = false;
        this.playbackPercent = -1;
        this.duration = 0;
        this.playbackEnded = false;
        this.verificationSession = null;
        this.autoRotatePortrait = false;
        this.autoRotateLandscape = false;
    }

    /**
     * Uses the values from getScreenOrientation. The ad overlay is shown only in portrait (1) and
     * is removed from layout (GONE) in landscape and on square displays. Nothing happens when
     * there is no overlay.
     */
    private void setOverlayVisibility(int screenOrientation) {
        if (this.vastOverlay != null) {
            if (screenOrientation == 1) {
                this.vastOverlay.setVisibility(0);
            } else {
                this.vastOverlay.setVisibility(8);
            }
        }
    }

    /**
     * Writes the view time from the video view and the activity's active time to the debug log. It
     * records an item-viewed event with the total watched time only when log_usage was requested
     * and a feed item was resolved.
     */
    private void logPlaybackStats() {
        log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", this.videoView.getTotalWatchedTime());
        log.debug("VideoActivity activeTime: %s seconds", this.activeTimeMs / 1000.0);
        log.debug("VideoActivity: now-lastActivityTime (sec): %s ", Double.valueOf(((double) (System.currentTimeMillis() - this.resumeTime)) / 1000.0d));
        if (this.logUsage && this.feedItem != null) {
            AdTracker.logItemViewed(this.feedItem, this.section, false, 1, 1, this.videoView.getTotalWatchedTime(), null, null, false, -1, false, this.usageFilter);
        }

    }

    /**
     * Reports playback usage before finishing, because finish itself only returns results and ad
     * metrics and does not submit the playback event.
     */
    private void dismissVideo() {
        log.debug("VideoActivity dismiss");
        reportPlaybackUsage();
        finish();
    }

    // 1 = portrait, 2 = landscape, 3 = square display
    private int getScreenOrientation() {
        // Compares the current display size. For example, 1080x1920 returns 1 and 1920x1080
        // returns 2.
        Display manager = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        manager.getSize(point);
        int width = point.x;
        int height = point.y;
        if (width == height) {
            return 3;
        }
        if (width < height) {
            return 1;
        }
        return 2;
    }

    /**
     * Loads every per-video setting from the intent. onCreate calls it once and onNewIntent calls
     * it again for each new video, so any field it sets replaces the previous video's value.
     */
    private void readIntentExtras(Intent intent) {
        this.videoUrl = intent.getStringExtra("video_url");
        this.videoType = intent.getStringExtra("video_type");
        this.portrait = intent.getBooleanExtra("extra_is_portrait", false);
        this.resumePosition = intent.getIntExtra("vast_resume_position", -1);
        this.sectionId = intent.getStringExtra("extra_section_id");
        // The current value is the default, so a later intent without this extra keeps the earlier
        // setting.
        this.openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", this.openedFromBriefing);
        // When the user has no section with this id, a bare Section is created and added to the
        // user. Later item lookups and SectionTracker posts then always have a section.
        if (this.sectionId != null) {
            this.section = FlipboardManager.getInstance().getUser().findSection(this.sectionId);
            if (this.section == null) {
                this.section = new Section(this.sectionId, null, null, null, null, false);
                flipboardManager.getUser().addSection(this.section);
            }
        }
        // finish only requests closing, so the rest of the extras are still read after this.
        if (this.videoUrl == null) {
            log.error("No URL given");
            finish();
        }

        String feedItemID = intent.getStringExtra("feed_item_id");
        // The item is looked up only when both an id and a section are present. It is then passed
        // through CoverItemUtils.resolveCoverItem before the VAST data and ad are read from it.
        if (feedItemID != null && this.section != null) {
            this.feedItem = this.section.findItem(feedItemID);
            this.feedItem = CoverItemUtils.resolveCoverItem(this.feedItem);
        }

        if (this.feedItem != null) {
            this.vast = this.feedItem.getVAST();
            this.ad = this.feedItem.getFlintAd();
        }

        this.adMetrics = (AdMetricValues) intent.getParcelableExtra("impressionValues");
        // Impression flags carried over from an earlier launch. Without them a fresh array of five
        // unset flags is used.
        this.firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (this.firedImpressions == null) {
            this.firedImpressions = new boolean[5];
        }

        this.articleUrl = intent.getStringExtra("article_url");
        this.navFrom = intent.getStringExtra("flipboard_nav_from");
        this.usageFilter = (UsageEvent.Filter) intent.getSerializableExtra("flipboard_filter");
        this.logUsage = intent.getBooleanExtra("log_usage", false);
    }

    /**
     * Loads the URI into the video view and applies any pending seek. It also restarts the ad
     * verification session and requests audio focus. Playback itself begins later, in onPrepared.
     */
    private void startPlayback(Uri uri) {
        // The spinner is shown only while no percent is recorded. After completion (100) or an
        // error (0) it stays hidden.
        if (this.playbackPercent == -1) {
            this.busyView.setVisibility(0);
        }
        try {
            this.videoView.setVideoURI(uri);
            int seekTo;
            Intent intent = getIntent();
            if (intent != null) {
                seekTo = intent.getIntExtra("vast_seek_to", -1);
            } else {
                seekTo = -1;
            }
            // A resume position of 0 or more takes precedence. The caller's "vast_seek_to" is used
            // only when it is above 0, so a value of 0 starts from the beginning.
            if (this.resumePosition >= 0) {
                this.videoView.seekTo(this.resumePosition);
            } else if (seekTo > 0) {
                this.videoView.seekTo(seekTo);
            }
            // A verification session exists only for ads with vendor verification scripts. Any
            // earlier session is finished first, so repeated calls from onResume never leave two
            // sessions running.
            if (!(this.ad == null || this.ad.vendor_verification_scripts == null)) {
                if (this.verificationSession != null) {
                    this.verificationSession.finish();
                }
                this.verificationSession = VerificationSession.factory.create(getRootView(), this, this.ad.vendor_verification_scripts);
                if (this.vast != null) {
                    // The buffering callback is attached only for VAST items. It marks buffering
                    // complete once the reported percentage reaches 100.
                    this.videoView.setBufferingUpdateCallback(new FLVideoView.BufferingUpdateCallback() {
                        @Override
                        public void onBufferingUpdate(int percentage) {
                            if (percentage >= 100 && VideoActivity.this.verificationSession != null) {
                                VideoActivity.this.verificationSession.setBufferingComplete(true);
                            }
                        }
                    });
                }
                this.verificationSession.start();
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {}
                };
                // Requests full audio focus (AUDIOFOCUS_GAIN) on the music stream with a listener
                // that ignores focus changes. onPause and onCompletion give up focus using the
                // same listener instance.
                audioManager.requestAudioFocus(this.audioFocusListener, 3, 1);
            }
            // Set only when no exception was thrown. onResume finishes the activity on later
            // resumes if this never became true.
            this.playbackStarted = true;
        } catch (Exception e) {
            log.logException(e);
        }
    }

    /**
     * Submits one playback usage event, only for "type_h264" videos. success carries the percent
     * watched and time_spent carries the milliseconds since onPrepared.
     */
    void reportPlaybackUsage() {
        if ("type_h264".equals(this.videoType)) {
            if (!this.usageReported) {
                this.usageReported = true;
                long timeSpent = System.currentTimeMillis() - this.playStartTime;
                if (this.playbackPercent == -1) {
                    // Computes the percent only when none was recorded. For example, position
                    // 30000 ms with duration 120000 ms gives 30000*100/120000 = 25. A zero
                    // duration gives 0 and avoids dividing by zero.
                    this.playbackPercent = this.duration == 0 ? 0 : (this.videoView.getCurrentPosition() * 100) / this.duration;
                }
                UsageEvent create = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
                create.set(UsageEvent.CommonEventData.section_id, this.sectionId).set(UsageEvent.CommonEventData.url, this.articleUrl).set(UsageEvent.CommonEventData.nav_from, this.navFrom).set(UsageEvent.CommonEventData.success, Integer.valueOf(this.playbackPercent)).set(UsageEvent.CommonEventData.time_spent, Long.valueOf(timeSpent));
                if (this.feedItem != null) {
                    create.set(UsageEvent.CommonEventData.server_properties, this.feedItem.findAdditionalUsage()).set(UsageEvent.CommonEventData.item_partner_id, this.feedItem.getArticlePartnerID());
                }
                if (this.usageFilter != null) {
                    create.set(UsageEvent.CommonEventData.filter, this.usageFilter);
                }
                create.submit();
            }
        }
    }

    @Override
    public void applyOrientation() {
        // Requests SCREEN_ORIENTATION_USER. The orientation listener treats this value as "no
        // forced orientation" and does nothing while it is in effect.
        setRequestedOrientation(2);
    }

    @Override
    public void finish() {
        // The ad playback-duration metric is logged only after the video was prepared, so
        // getTotalWatchedTime refers to a loaded video.
        if (this.videoPrepared && this.adMetrics != null) {
            long totalTime = this.videoView.getTotalWatchedTime();
            AdManager3.logAdMetricAt(this.adMetrics.getPlayback_duration(), totalTime, null, false, null, this.openedFromBriefing);
        }
        Intent intent = new Intent();
        long activeTimeMs = this.activeTimeMs;
        // The active time counted so far excludes the current resumed stretch. It is added here
        // when resumeTime is set, before the total is posted for the section.
        if (this.resumeTime > 0) {
            activeTimeMs += System.currentTimeMillis() - this.resumeTime;
        }
        if (this.section != null) {
            SectionTracker.listeners.post(new SectionKey(this.section.getRemoteId(), activeTimeMs));
        }
        if (this.videoView != null) {
            // Gives the caller the last position, so it can continue from there. Playback counts
            // as completed only when the percent is exactly 100, which onCompletion sets.
            intent.putExtra("vast_seek_to", this.videoView.getCurrentPosition());
            intent.putExtra("result_data_playback_completed", this.playbackPercent == 100);
        }
        if (this.verificationSession != null) {
            this.verificationSession.finish();
        }
        // The session is nulled after finishing, so later callbacks that check for null skip it.
        this.verificationSession = null;
        intent.putExtra("video_fired_imp", this.firedImpressions);
        // Result code 3 carries the position, completion flag and impression flags back to the
        // launching activity.
        setResult(3, intent);
        super.finish();
        // Replaces the default close animation with the video exit animation, which has no enter
        // animation.
        overridePendingTransition(0, R.anim.video_exit);
    }

    @Override
    public String getScreenName() {
        return "video";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes to network events only when there is a URL. ActivityTransformers.bindTo ties
        // the subscription to this activity.
        if (this.videoUrl != null) {
            FlipboardManager.getInstance().getNetworkMonitor().events().compose(ActivityTransformers.bindTo(this)).subscribe(new Consumer<SealedBase>() {
                @Override
                public void accept(SealedBase event) {
                    if (event instanceof NetworkAvailable) {
                        // When connectivity returns, a video that never got past position 0 is
                        // loaded again from the URL. Otherwise the existing video continues from
                        // where it stopped.
                        if (VideoActivity.this.videoView.getCurrentPosition() <= 0) {
                            VideoActivity.this.startPlayback(Uri.parse(VideoActivity.this.videoUrl));
                        } else {
                            VideoActivity.this.videoView.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        log.debug("VideoActivity onPause");
        // The collapse metric is logged only when the item carries video info with metric values.
        if (!(this.feedItem == null || this.feedItem.getVideoInfo() == null || this.feedItem.getVideoInfo().metric_values == null)) {
            AdManager3.logAdMetricDefault(this.feedItem.getVideoInfo().metric_values.getCollapse(), this.ad, true, this.openedFromBriefing);
        }
        if (this.verificationSession != null) {
            // Back counts as skipping the verified ad, which happens before usage is reported and
            // the activity closes.
            this.verificationSession.skip();
        }
        reportPlaybackUsage();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A touch that moved counts as a drag and does not open the controls.
        if (flipboardManager.isTouchMoved()) {
            return;
        }
        if (controls != null) {
            // Controls open only while the activity is resumed and not finishing, so they never
            // appear on a closing screen.
            if (resumed && !isFinishing()) {
                controls.showControls();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Gives up the audio focus taken in startPlayback, if it was taken.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!(audioManager == null || this.audioFocusListener == null)) {
            audioManager.abandonAudioFocus(this.audioFocusListener);
        }
        // Tracks the 100 percent milestone with the player's duration and the VAST tracking
        // events.
        AdHelper.trackPlaybackPercentSimple(this.feedItem, 100, this.adMetrics, this.verificationSession, mp.getDuration(), this, VastAdHelper.getTrackingEvents(this.vast), this.firedImpressions, true, this.openedFromBriefing);
        // Recording 100 makes finish report completion and prevents reportPlaybackUsage from
        // recalculating the percent.
        this.playbackPercent = 100;
        this.playbackEnded = true;
        // An ad closes as soon as it ends. Other videos stay open with the controls shown so the
        // user can replay or navigate.
        if (this.ad != null) {
            dismissVideo();
        } else {
            this.controls.showControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces a new layout pass on the root view after the configuration change.
        View v = getRootView();
        if (v != null) {
            v.requestLayout();
            v.invalidate();
        }
        // Resizes the video for the new screen shape, using the dimensions stored by onPrepared or
        // onVideoSizeChanged, and updates the overlay to match.
        if (this.videoView != null) {
            int orientation = getScreenOrientation();
            this.videoView.updateVideoSize(this.videoWidth, this.videoHeight, orientation);
            setOverlayVisibility(orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("VideoActivity onCreate");
        // FEATURE_NO_TITLE must be requested before any content view is set, which is why it comes
        // first.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        // Disables the swipe gesture inherited from the base activity for the player screen.
        swipeEnabled = false;
        Intent intent = getIntent();
        // The whole screen is built only when an intent is present. Without one, no views or
        // orientation listener are created.
        if (intent != null) {
            readIntentExtras(intent);
            if (savedInstanceState != null) {
                // A position saved before the activity was recreated replaces the one from the
                // intent. The same key is used in both places.
                this.resumePosition = savedInstanceState.getInt("vast_resume_position", this.resumePosition);
            }
            // When log_usage is set, the open is logged and a view-history entry is added.
            // onNewIntent does the same for each replacement video.
            if (this.logUsage && this.feedItem != null) {
                AdTracker.logItemOpened(this.feedItem, this.section, this.navFrom, null, null, -1, false, this.usageFilter);
                ViewHistoryHelper.createAndInsertViewHistoryItem(this.feedItem);
            }
            setContentView(R.layout.video_player);
            RelativeLayout vframe = (RelativeLayout) findViewById(R.id.videos_frame);
            vframe.setBackgroundColor(ContextCompat.getColor(this, R.color.video_background));
            // The video view fills the frame and is centred in it (CENTER_IN_PARENT).
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(13);
            this.videoView = new FLVideoView(this, new FLVideoView.TapListener() {
                @Override
                public void onTap() {
                    // A tap does nothing unless the activity is resumed and not finishing.
                    // Otherwise it toggles the control bar.
                    if (!VideoActivity.this.resumed || VideoActivity.this.isFinishing()) {
                        return;
                    }
                    if (VideoActivity.this.controls.isControlsVisible()) {
                        VideoActivity.this.controls.hideControls();
                    } else {
                        VideoActivity.this.controls.showControls();
                    }
                }
            }, new FLVideoView.ProgressListener() {
                @Override
                public void onProgress(int playbackPercent) {
                    // Each progress tick is sent to the tracker with the shared fired-impression
                    // flags, so each milestone is recorded once. Tracking events are looked up
                    // with null here, not with the item's VAST data.
                    AdHelper.trackPlaybackPercentSimple(VideoActivity.this.feedItem, playbackPercent, VideoActivity.this.adMetrics, VideoActivity.this.verificationSession, VideoActivity.this.videoView.getDuration(), VideoActivity.this, VastAdHelper.getTrackingEvents(null), VideoActivity.this.firedImpressions, true, VideoActivity.this.openedFromBriefing);
                }
            });
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnClickListener(this);
            // A generated id is needed because the control bar and the overlay use relative layout
            // rules that point at this view.
            this.videoView.setId(View.generateViewId());
            vframe.addView(this.videoView, params);
            this.controls = new VideoControlView(this, new VideoControlView.MediaPlayerController() {
                @Override
                public int getBufferPercentage() {
                    return VideoActivity.this.videoView.getBufferPercentage();
                }

                @Override
                public int getCurrentPosition() {
                    // When playback has ended, the full duration is returned, so the control bar
                    // shows the progress as complete.
                    return VideoActivity.this.playbackEnded ? VideoActivity.this.videoView.getDuration() : VideoActivity.this.videoView.getCurrentPosition();
                }

                @Override
                public int getDuration() {
                    return VideoActivity.this.videoView.getDuration();
                }

                @Override
                public boolean isPlaying() {
                    return VideoActivity.this.videoView.isPlaying();
                }

                @Override
                public void pause() {
                    // Pausing also pauses verification and logs the pause with the VAST tracking
                    // events.
                    VideoActivity.this.videoView.pause();
                    if (VideoActivity.this.verificationSession != null) {
                        VideoActivity.this.verificationSession.pause();
                    }
                    AdHelper.trackPause(VideoActivity.this.adMetrics, VideoActivity.this.ad, VastAdHelper.getTrackingEvents(VideoActivity.this.vast), VideoActivity.this.openedFromBriefing);
                }

                @Override
                public void start() {
                    // Restarting clears the ended state so the position is read from the player
                    // again. Resume metrics are logged only when ad metrics exist.
                    VideoActivity.this.playbackEnded = false;
                    VideoActivity.this.videoView.start();
                    if (VideoActivity.this.verificationSession != null) {
                        VideoActivity.this.verificationSession.resume();
                    }
                    if (VideoActivity.this.adMetrics != null) {
                        AdManager3.logAdMetricDefault(VideoActivity.this.adMetrics.getResume(), VideoActivity.this.ad, true, VideoActivity.this.openedFromBriefing);
                    }
                }

                @Override
                public void seekTo(int msec) {
                    // The video is marked ended only when the target is exactly the duration. Any
                    // other seek clears the ended state.
                    VideoActivity.this.playbackEnded = msec == VideoActivity.this.videoView.getDuration();
                    VideoActivity.this.videoView.seekTo(msec);
                }

                @Override
                public boolean isFullscreen() {
                    // Fullscreen means the device orientation matches the video's intended
                    // orientation, portrait or landscape.
                    int orientation = VideoActivity.this.getScreenOrientation();
                    if (VideoActivity.this.portrait) {
                        return orientation == 1;
                    }
                    return orientation == 2;
                }

                @Override
                public void enterFullscreen() {
                    // Forces the sensor orientation that matches the video (7 for portrait, 6 for
                    // landscape). It raises the matching autoRotate flag so the orientation
                    // listener releases the lock only after the device turns that way.
                    if (VideoActivity.this.portrait) {
                        VideoActivity.this.autoRotatePortrait = true;
                        VideoActivity.this.autoRotateLandscape = false;
                        VideoActivity.this.setRequestedOrientation(7);
                        return;
                    }
                    VideoActivity.this.autoRotatePortrait = false;
                    VideoActivity.this.autoRotateLandscape = true;
                    VideoActivity.this.setRequestedOrientation(6);
                }

                @Override
                public void exitFullscreen() {
                    // Leaving fullscreen always forces sensor portrait, whatever the video's
                    // orientation.
                    VideoActivity.this.autoRotatePortrait = true;
                    VideoActivity.this.autoRotateLandscape = false;
                    VideoActivity.this.setRequestedOrientation(7);
                }

                @Override
                public void rewind() {
                    AdHelper.trackRewind(VideoActivity.this.adMetrics, VideoActivity.this.ad, VideoActivity.this.openedFromBriefing);
                }

                @Override
                public boolean isNavigable() {
                    // Previous/next navigation is offered only for a video item in a known section
                    // whose metadata enables the video icon.
                    if (VideoActivity.this.feedItem == null || !VideoActivity.this.feedItem.isVideo() || VideoActivity.this.section == null) {
                        return false;
                    }
                    Section currentSection = VideoActivity.this.section;
                    return currentSection.getMeta().getVideoIcon();
                }

                @Override
                public boolean hasNext() {
                    if (VideoActivity.this.section == null || VideoActivity.this.feedItem == null) {
                        return false;
                    }
                    // A next item counts only when it also has a video URL. hasPrevious applies
                    // the same check backwards.
                    FeedItem nextItem = VideoActivity.this.section.findNextItemOfType(VideoActivity.this.feedItem, "video");
                    return nextItem != null && nextItem.getVideoUrl() != null;
                }

                @Override
                public FeedItem getNextItem() {
                    if (VideoActivity.this.section == null || VideoActivity.this.feedItem == null) {
                        return null;
                    }
                    return VideoActivity.this.section.findNextItemOfType(VideoActivity.this.feedItem, "video");
                }

                @Override
                public boolean hasPrevious() {
                    if (VideoActivity.this.section == null || VideoActivity.this.feedItem == null) {
                        return false;
                    }
                    FeedItem previousItem = VideoActivity.this.section.findPreviousItemOfType(VideoActivity.this.feedItem, "video");
                    return previousItem != null && previousItem.getVideoUrl() != null;
                }

                @Override
                public void next() {
                    if (VideoActivity.this.section != null && VideoActivity.this.feedItem != null) {
                        FeedItem nextItem = VideoActivity.this.section.findNextItemOfType(VideoActivity.this.feedItem, "video");
                        if (nextItem != null) {
                            // Opens the next video item of the section through VideoPostUsage with
                            // the same section and nav_from values.
                            VideoPostUsage.openVideo(VideoActivity.this, VideoActivity.this.sectionId, null, nextItem.getIdString(), nextItem, nextItem.getVideoUrl(), VideoActivity.this.navFrom, true, true, null, null);
                        }
                    }
                }

                @Override
                public void previous() {
                    if (VideoActivity.this.section != null && VideoActivity.this.feedItem != null) {
                        FeedItem previousItem = VideoActivity.this.section.findPreviousItemOfType(VideoActivity.this.feedItem, "video");
                        if (previousItem != null) {
                            VideoPostUsage.openVideo(VideoActivity.this, VideoActivity.this.sectionId, null, previousItem.getIdString(), previousItem, previousItem.getVideoUrl(), VideoActivity.this.navFrom, true, true, null, null);
                        }
                    }
                }
            });
            this.controls.initListeners();
            RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(-1, -2);
            // The control bar is aligned to the video view's bottom, top, start and end edges, so
            // it sits over the video.
            controlsParams.addRule(8, this.videoView.getId());
            controlsParams.addRule(6, this.videoView.getId());
            controlsParams.addRule(18, this.videoView.getId());
            controlsParams.addRule(19, this.videoView.getId());
            vframe.addView(this.controls, controlsParams);
            // The ad overlay is built only for VAST items. It starts invisible, and
            // setOverlayVisibility shows it later, once the orientation is known.
            if (this.feedItem != null && this.feedItem.isVast()) {
                this.vastOverlay = getLayoutInflater().inflate(R.layout.video_overlay, null);
                this.vastOverlay.setVisibility(4);
                FLTextView btn = (FLTextView) this.vastOverlay.findViewById(R.id.vast_cta_btn);
                TextView reason = (FLTextView) this.vastOverlay.findViewById(R.id.vast_reason_txt);
                TextView articleCaption = (TextView) this.vastOverlay.findViewById(R.id.vast_caption_txt);
                RelativeLayout.LayoutParams reasonParams = new RelativeLayout.LayoutParams(-1, -2);
                String reasonText = this.feedItem.getReason() != null ? this.feedItem.getReason().getText() : "";
                // An empty reason keeps its space but hides the text (INVISIBLE). The CTA button
                // is handled the same way.
                if (TextUtils.isEmpty(reasonText)) {
                    reason.setVisibility(4);
                } else {
                    reason.setText(reasonText);
                }
                ViewUtils.setText(articleCaption, this.feedItem.getCaption());
                String ctaText = this.feedItem.getCta_text();
                if (TextUtils.isEmpty(ctaText)) {
                    btn.setVisibility(4);
                } else {
                    btn.setText(ctaText);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (VideoActivity.this.ad != null) {
                                // Saves the current position before handling the click, so the
                                // next startPlayback seeks back to it. Clicks only act when an ad
                                // is attached.
                                VideoActivity.this.resumePosition = VideoActivity.this.videoView.getCurrentPosition();
                                AdManager3.logAdClick(VideoActivity.this.feedItem.getClickValue(), VastAdHelper.getClickTracking(VideoActivity.this.vast), VideoActivity.this.ad, VideoActivity.this.openedFromBriefing);
                                AdManager3.handleAdClick(VideoActivity.this, VideoActivity.this.section, VideoActivity.this.ad, VastAdHelper.getClickThrough(VideoActivity.this.vast));
                            }
                        }
                    });
                }
                // The overlay is placed below the video view.
                reasonParams.addRule(3, this.videoView.getId());
                vframe.addView(this.vastOverlay, reasonParams);
            }

            this.busyView = new FLBusyView(this);
            int busySize = getResources().getDimensionPixelSize(R.dimen.busy_image_size_large);
            // The spinner has a fixed size from resources and is centred over the video.
            // startPlayback shows it and onPrepared or onVideoSizeChanged hides it.
            RelativeLayout.LayoutParams busyParams = new RelativeLayout.LayoutParams(busySize, busySize);
            busyParams.addRule(13);
            this.busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.getColorFilter(-1));
            vframe.addView(this.busyView, busyParams);

            // Releases a forced orientation once the device physically reaches it, so sensor rotation works again
            this.orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    boolean autoRotateEnabled;
                    // Nothing happens unless the system auto-rotate setting is on and an
                    // orientation is currently forced.
                    if (Settings.System.getInt(VideoActivity.this.getContentResolver(), "accelerometer_rotation", 0) == 1) {
                        autoRotateEnabled = true;
                    } else {
                        autoRotateEnabled = false;
                    }
                    if (!autoRotateEnabled || VideoActivity.this.getRequestedOrientation() == 2) {
                        return;
                    }
                    // Near-portrait readings are 0 to 4, above 355, or 176 to 184 degrees. The
                    // first such reading after forcing portrait only clears the flag, and a later
                    // one hands control back to the user (2). While landscape is forced, portrait
                    // readings are ignored.
                    if ((orientation >= 0 && orientation < 5) || orientation > 355 || Math.abs(orientation - 180) < 5) {
                        if (VideoActivity.this.autoRotatePortrait) {
                            VideoActivity.this.autoRotatePortrait = false;
                        } else if (!VideoActivity.this.autoRotateLandscape) {
                            VideoActivity.this.setRequestedOrientation(2);
                        }
                    } else if (Math.abs(orientation - 90) >= 5 && Math.abs(orientation - 270) >= 5) {
                        return;
                    } else {
                        // Mirrors the portrait branch for near-landscape readings (86 to 94 or 266
                        // to 274 degrees).
                        if (VideoActivity.this.autoRotateLandscape) {
                            VideoActivity.this.autoRotateLandscape = false;
                        } else if (!VideoActivity.this.autoRotatePortrait) {
                            VideoActivity.this.setRequestedOrientation(2);
                        }
                    }
                }
            };
            // Stays enabled until onDestroy disables it.
            this.orientationListener.enable();
        }
    }

    @Override
    public void onDestroy() {
        // Hides any visible controls before the view statistics are logged on destroy.
        if (this.controls != null && this.controls.isControlsVisible()) {
            this.controls.hideControls();
        }
        logPlaybackStats();
        if (this.orientationListener != null) {
            // Stops sensor callbacks, which would otherwise keep calling into this destroyed
            // activity.
            this.orientationListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("Error playing video ad: %d, %d", Integer.valueOf(what), Integer.valueOf(extra));
        // Recording 0 before dismissing makes the usage event report no progress and the result
        // report that the video did not complete.
        this.playbackPercent = 0;
        dismissVideo();
        // Returning true marks the error as handled, so the completion listener is not also invoked.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next startPlayback read "vast_seek_to" from the
        // new launch.
        setIntent(intent);
        log.debug("VideoActivity onNewIntent");
        this.visible = true;
        // Reports and logs the outgoing video before its state is replaced. The percent is reset
        // to -1 afterwards so the new video's percent is calculated from scratch.
        reportPlaybackUsage();
        logPlaybackStats();
        this.playbackPercent = -1;
        readIntentExtras(intent);
        if (this.logUsage && this.feedItem != null) {
            AdTracker.logItemOpened(this.feedItem, this.section, this.navFrom, null, null, -1, false, this.usageFilter);
            ViewHistoryHelper.createAndInsertViewHistoryItem(this.feedItem);
        }
    }

    @Override
    protected void onPause() {
        log.debug("VideoActivity onPause");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!(audioManager == null || this.audioFocusListener == null)) {
            audioManager.abandonAudioFocus(this.audioFocusListener);
        }
        if (this.controls != null) {
            this.controls.hideControls();
        }
        // The pause is posted and runs after onPause returns. Usage is reported only if the video
        // was still playing when the task ran.
        flipboardManager.post(new Runnable() {
            @Override
            public void run() {
                if (VideoActivity.this.videoView != null && VideoActivity.this.videoView.isPlaying()) {
                    VideoActivity.this.videoView.pause();
                    VideoActivity.this.reportPlaybackUsage();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stores the size and duration. Later resizes and the percent calculation in
        // reportPlaybackUsage use these values.
        this.videoHeight = mp.getVideoHeight();
        this.videoWidth = mp.getVideoWidth();
        this.duration = mp.getDuration();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);
        if (this.videoView != null) {
            int orientation = getScreenOrientation();
            this.videoView.updateVideoSize(this.videoWidth, this.videoHeight, orientation);
            setOverlayVisibility(orientation);
            this.controls.setEnabled(true);
            // Starting a prepared video allows one new usage report and resets the time_spent
            // clock.
            this.usageReported = false;
            this.playStartTime = System.currentTimeMillis();
            this.playbackEnded = false;
            this.videoView.start();
            // The spinner stays up while the size is still unknown, for example 0x0.
            // onVideoSizeChanged hides it later.
            if (this.videoHeight > 0 && this.videoWidth > 0) {
                this.busyView.setVisibility(8);
            }
            // Marks that a video was prepared, which finish needs before it logs the
            // playback-duration metric.
            this.videoPrepared = true;
        }
    }

    @Override
    protected void onResume() {
        log.debug("VideoActivity onResume");
        super.onResume();
        // A later resume where playback never started closes the activity. startPlayback still
        // runs because finish only requests closing.
        if (!(this.firstResume || this.playbackStarted)) {
            finish();
        }
        this.firstResume = false;
        // Each resume reloads the URI, so playback continues from resumePosition or the caller's
        // seek position.
        startPlayback(Uri.parse(this.videoUrl));
        // Clears FLAG_FORCE_NOT_FULLSCREEN and sets FLAG_FLAGS_FULLSCREEN (1024) to hide the
        // status bar.
        getWindow().clearFlags(2048);
        getWindow().setFlags(1024, 1024);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved only when media is loaded (duration above 0). The video is paused
        // at that point, and the position goes under the key onCreate reads back.
        if (this.videoView != null && this.videoView.getDuration() > 0) {
            this.resumePosition = this.videoView.getCurrentPosition();
            this.videoView.pause();
            outState.putInt("vast_resume_position", this.resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        log.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Size callbacks can report 0x0 before the real size is known. The spinner is hidden only
        // when both sides are positive, but the view is resized every time.
        this.videoHeight = height;
        this.videoWidth = width;
        if (this.videoHeight > 0 && this.videoWidth > 0) {
            this.busyView.setVisibility(8);
        }
        int orientation = getScreenOrientation();
        this.videoView.updateVideoSize(width, height, orientation);
        setOverlayVisibility(orientation);
    }
}
