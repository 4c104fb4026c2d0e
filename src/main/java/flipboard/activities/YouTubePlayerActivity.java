/*
 * Plays one YouTube video, building on the base activity that resolves the section and current
 * item. onCreate reads the video id from extras, strips any query part, sets up the toolbar menu,
 * may log a view, and adds a player fragment whose initialization calls back with either a ready
 * player, which loads the video, or a failure. A recoverable failure shows a dialog, and its
 * result in onActivityResult starts initialization again. The fullscreen callback and the playback
 * listener share the fullscreen2 flag to hide or show system UI and the toolbar. On tablets a
 * pinch measured in dispatchTouchEvent closes the screen, and finish reports the active time for
 * the section.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import actions.YouTubeSupport;

import app.common.ViewUtils;
import app.resources.R;
import app.usage.AdTracker;
import app.viewhistory.ViewHistoryHelper;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionKey;
import flipboard.gui.section.SectionTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;

public class YouTubePlayerActivity extends SectionActivity2 implements
        YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static FlipLog logger = YouTubeSupport.log;
    private YouTubePlayerSupportFragmentX playerFragment;
    private YouTubePlayer player;
    /**
     * Set only by onFullscreen and read when playback starts, so resuming play reapplies the
     * current fullscreen state to the system UI.
     */
    boolean fullscreen2 = false;
    private FLToolbar toolbar;

    /**
     * Distance between the first two pointers, updated on each multi-touch event;
     * pinchStartDistance keeps its value from the start of a pinch, and 0 there means no pinch is
     * being tracked.
     */
    private double pinchDistance;
    private double pinchStartDistance;
    private String youtubeVideoId;

    private boolean logUsage;
    private String navFrom;
    private UsageEvent.Filter usageFilter;
    private Dialog recoveryDialog;

    /**
     * Sets the navigation and, only when a current item exists, fills the menu for that item; the
     * last flag is false when the screen was opened from a briefing or from Seneca.
     */
    private void setupToolbar() {
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setNavigationConfig(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (currentItem != null) {
            FeedItem item = currentItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.populateSectionMenu(section, item, true,
                    true, currentItem, "detail", !openedFromBriefing && !openedFromSeneca);
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAfterBack() {
        overridePendingTransition(0, R.anim.activityExit);
    }

    // On tablets, pinching in closes the player
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On non-tablet devices no pinch is tracked and events go straight to normal dispatch.
        if (FlipboardManager.getSharedInstance().isTabletMode()) {
            int action = event.getAction();
            if (event.getPointerCount() >= 2) {
                float x = Math.abs(event.getX(0) - event.getX(1));
                float y = Math.abs(event.getY(0) - event.getY(1));
                // Straight-line distance between pointers 0 and 1; for example, offsets of 30 and
                // 40 give 50.
                pinchDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            // Fingers down, start of the pinch
            if ((event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) || action == 261) {
                pinchStartDistance = pinchDistance;
            }
            // Fingers up, end of the pinch
            if (action == MotionEvent.ACTION_UP || ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
                // The screen closes when the fingers lift without spreading more than 10 percent:
                // from a start of 200, an end distance of 220 or less finishes, while 221 or more
                // resets the start to 0 and dispatch goes on.
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                } else {
                    pinchStartDistance = 0;
                }
            }
            // Don't handle swipes when there is more than one finger on the screen
            if (event.getPointerCount() > 1) {
                return false;
            }
            // An IllegalArgumentException from normal dispatch is logged and the event reported
            // unhandled, so it does not crash the screen.
            try {
                return super.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                FlipLog.mainLogger.logException(e);
                return false;
            }
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Adds the time since the last resume to the stored active time, for example 5000 ms stored
     * plus a resume 2000 ms ago gives 7000. The total is posted with the section's remote id to
     * the section tracking listeners, and result code 3 is set with an empty Intent.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        long activeTime = activeTimeMs;
        if (resumeTime > 0L) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionKey key = new SectionKey(section.getRemoteId(), activeTime);
            SectionTracker.listeners.post(key);
        }
        setResult(3, data);
        super.finish();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // The player is kept for pausing in onPause and release in onDestroy.
        player = youTubePlayer;
        youTubePlayer.addFullscreenControlFlag(8);
        youTubePlayer.addFullscreenControlFlag(4);
        youTubePlayer.setOnFullscreenListener(this);
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {

            }

            @Override
            public void onBuffering(boolean isFullscreen) {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onPlaying() {
                if (fullscreen2) {
                    ViewUtils.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    ViewUtils.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int i) {

            }
        });

        // A restored player keeps its own video, so the id is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(youtubeVideoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Request code 1 links the recovery dialog's result to the handling in onActivityResult.
        if (errorReason.isUserRecoverableError()) {
            // A dialog that is still showing is left in place, so repeated failures do not stack
            // dialogs.
            if (recoveryDialog == null || !recoveryDialog.isShowing()) {
                recoveryDialog = errorReason.getErrorDialog(this, 1);
                recoveryDialog.show();
            }
        } else {
            // Non-recoverable errors only show a long toast; the screen stays open without a
            // player.
            String errorMessage = String.format(getString(R.string.youtubeInitErrorFormat), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Records the state for onPlaying, then hides the toolbar and system UI together in
        // fullscreen and brings both back when leaving it.
        fullscreen2 = isFullscreen;
        if (isFullscreen) {
            hideToolbar();
            ViewUtils.hideSystemUi(this);
        } else {
            ViewUtils.showSystemUi(this);
            showToolbar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the recovery request the dialog is dismissed and cleared, so a later failure can
        // show a new one, and the existing fragment is initialized again with this activity as
        // listener.
        if (requestCode == 1) {
            FlipLog.mainLogger.debug("recovery");

            if (recoveryDialog != null && recoveryDialog.isShowing()) {
                recoveryDialog.dismiss();
            }
            recoveryDialog = null;

            // Retry initialization if user performed a recovery action
            if (playerFragment != null) {
                playerFragment.initialize(
                        "YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("creating YouTubePlayerActivity");
        // With neither a resolved item nor any extras there is nothing to play, so the screen
        // closes before inflating its layout.
        if (currentItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setBottomSheetEnabled(true);
        setContentView(R.layout.youtubePlayerActivity);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            youtubeVideoId = extras.getString("youtube_video_id");
        }

        // Strip any query arguments from the video id
        if (youtubeVideoId != null) {
            // Everything from the first '?' is dropped, for example "abc123?t=30" becomes
            // "abc123".
            int argsStart = youtubeVideoId.indexOf('?');
            if (argsStart >= 0) {
                youtubeVideoId = youtubeVideoId.substring(0, argsStart);
            }
        }
        if (youtubeVideoId == null && currentItem == null) {
            finish();
        }

        if (playerFragment == null) {
            playerFragment = YouTubeSupport.createPlayer(this);
        }
        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            usageFilter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");
            logUsage = extras.getBoolean("log_usage", false);
            // View tracking and a history entry are made only when the caller passed log_usage as
            // true and an item was resolved; onDestroy checks the same condition to end the view.
            if (logUsage && currentItem != null) {
                AdTracker.trackItemViewed(currentItem, section, navFrom, null, null, -1, false, usageFilter);
                ViewHistoryHelper.createAndInsertViewHistoryItem(currentItem);
            }
        }
        // The fragment goes into the player container, the same view that getContentViewRoot
        // returns.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.playerContainer, playerFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        // The player is released and cleared before the superclass teardown, so no later code uses
        // a released player.
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage && currentItem != null) {
            // Ends the view started in onCreate, reporting the accumulated active time.
            AdTracker.trackItemViewEnded(currentItem, section, false, 1, 1, activeTimeMs, navFrom, null, false, -1, false, usageFilter);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // Player calls can throw IllegalStateException here; it is logged and super.onPause
            // still runs.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException ex) {
            FlipLog.mainLogger.logException(ex);
        }
        super.onPause();
    }

    @Override
    public View getContentViewRoot() {
        return getRootView().findViewById(R.id.playerContainer);
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved
    }
}
