/*
 * Builds the bottom-sheet content for flipping a feed item into a magazine: a mention-aware
 * caption field above a magazine picker. Picking a magazine, or a MagazineRequest arriving on the
 * user event bus while the view is attached, calls flipToMagazine. When the item is an image whose
 * source is not a network URL, flipToMagazine first uploads it, stores the returned string as
 * sourceUrl and calls itself again. It then either creates a dummy magazine on the server before
 * posting, or logs a usage event and posts directly. doneCallback ends the flow.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import actions.KeyValue;

import alerts.AlertBuilder;

import app.resources.R;

import app.usage.AdTracker;

import app.provider.IoSchedulers;

import flipboard.activities.FlipboardActivity;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdManager3;
import flipboard.service.ApiRequests;
import flipboard.service.BaseSource;
import flipboard.service.FeedSectionUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.BitmapUtil;
import flipboard.json.JsonUtils;

import app.common.FileUtil;
import app.common.ViewUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;
import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.functions.Function1;
import rx.ActivityTransformers;
import observers.ObserverAdapter;

/**
 * Contents for the Bottom Sheet
 */
public class ShareMagazineView {

    /**
     * Package-visible because FlapResultMapper reads it through the gate's owner.
     */
    final FlipboardActivity activity;
    private final View view;
    private final Section section;
    private final FeedItem item;
    private final String navFrom;
    private final UsageEvent.Filter filter;
    /**
     * Adds the promoted flag to the usage event when set.
     */
    private boolean promoted;
    private OnCompleteListener doneCallback;
    /**
     * The item's source URL at first; after an upload succeeds, the string the upload returned.
     */
    private String sourceUrl;
    /**
     * Cleared after a successful upload so the recursive flipToMagazine call posts directly.
     */
    private boolean needsUpload;
    private OnMentionFocusListener listener;
    private FLMentionEditText mentionEditText;

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnMentionFocusListener {
        void onFocus();
    }

    public ShareMagazineView(FlipboardActivity activity, Section section, FeedItem item, String initialText, String navFrom, OnCompleteListener doneCallback, boolean promoted) {
        this(activity, section, item, initialText, navFrom, doneCallback, promoted, null);
    }

    public ShareMagazineView(FlipboardActivity activity, Section section, FeedItem item, String initialText, String navFrom, OnCompleteListener doneCallback, boolean promoted, UsageEvent.Filter filter) {
        // Inflated with the bottom sheet as parent for layout params but not attached; callers add
        // it through getView.
        view = LayoutInflater.from(activity).inflate(R.layout.share_magazine_view, activity.getBottomSheet(), false);
        LinearLayout sourceLayout = (LinearLayout) view.findViewById(R.id.magazine_picker_container);
        mentionEditText = ((FLMentionEditText) view.findViewById(R.id.mention_edit_text));

        this.activity = activity;
        this.section = section;
        this.item = item;
        this.navFrom = navFrom;
        this.promoted = promoted;
        this.filter = filter;
        mentionEditText.setupMentions(activity, "flipboard", null);
        mentionEditText.setText(initialText);

        this.doneCallback = doneCallback;
        sourceUrl = item.getSourceURL();
        // If we're posting an image that's not on network provide bytes
        needsUpload = item.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // With no section, null is passed to the picker as the magazine name.
        String magazineName = section != null ? section.getSectionId() : null;
        FlipMagazinePicker picker = new FlipMagazinePicker(activity, magazineName, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                flipToMagazine(magazine);
                return null;
            }
        });
        sourceLayout.addView(picker.getContentView());
        // A click and a focus gain both notify the listener, so a tap on an already focused field
        // still reports.
        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onFocus();
                }
            }
        });
        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (listener != null && hasFocus) {
                    listener.onFocus();
                }
            }
        });
        // The subscription is bound to the view's lifetime and delivers on the main thread.
        User2.eventBus.events()
            .compose(ActivityTransformers.bindToView(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ObserverAdapter<BaseSource>() {
                @Override public void onNext(BaseSource baseSource) {
                    super.onNext(baseSource);
                    if (baseSource instanceof MagazineRequest) {
                        String remoteId = ((MagazineRequest) baseSource).getMagazineRemoteId();
                        for (Magazine magazine : FlipboardManager.getSharedInstance().getUser().getAllMagazines()) {
                            // Only the first magazine whose remote id matches is flipped into; no
                            // match does nothing.
                            if (magazine.remoteid.equals(remoteId)) {
                                flipToMagazine(magazine);
                                break;
                            }
                        }
                    }
                }
            });
    }

    /**
     * Static, so it holds no reference to the view. Inside map on the IO scheduler, a success
     * refreshes the magazine's local section if the user has one, bumps the local flip count and
     * submits the event. A false result is turned into an error, which shows an offline or a
     * generic failure toast.
     */
    private static void postToMagazine(String comment, Magazine magazine, String remoteUrl, String navFromStr, List<MentionLink> mentionLinks, final UsageEvent event, final FeedItem item) {
        final FlipboardManager flipboardManager = FlipboardManager.getSharedInstance();
        flipboardManager.getFlapClient().getClient().composePost(comment, magazine.service, remoteUrl, navFromStr, Collections.singletonList(magazine.magazineTarget), mentionLinks)
                .subscribeOn(IoSchedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> result) {
                        if(result.success) {
                            Section magazineSection = flipboardManager.getUser().findSectionByRemoteId(magazine.remoteid);
                            if (magazineSection != null) {
                                FeedSectionUpdater.updateSection(magazineSection, false, false);
                            }
                            flipboardManager.getUser().updateLocalFlipCount(true);
                            event.submit(true);
                            return result;
                        } else {
                            throw new RuntimeException("Flap returned false");
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<FlapObjectResult<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        Context appContext = flipboardManager.getAppContext();
                        // The offline message wins whenever the network monitor reports no
                        // connection.
                        String errorMsg = !flipboardManager.getNetworkMonitor().isConnected() ? appContext.getString(R.string.error_offline) : appContext.getString(R.string.error_flip_failed);
                        new FlipToast(appContext).show(errorMsg);
                    }
                });
    }

    /**
     * Creates the server magazine from the dummy's title, visibility and link, then posts into the
     * magazine the server returns.
     */
    private void createMagazine(Magazine magazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getSharedInstance();
        ApiRequests.RequestCallback<Map<String, Object>> callback = new ApiRequests.RequestCallback<Map<String, Object>>() {

            @Override
            public void onFailure(String failureReason) {
                // Failure arrives off the main thread, so the share panel message is posted to
                // main.
                flipboardManager.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        String errorMsg = !FlipboardManager.getSharedInstance().getNetworkMonitor().isConnected() ? activity.getString(R.string.error_offline) : activity.getString(R.string.error_flip_failed);
                        activity.getSharePanel().show(errorMsg);
                    }
                });
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                // The response's magazine map is turned back into JSON and parsed as a Magazine; a
                // missing map or a failed parse ends silently with no post.
                Map<String, Object> createdMagazine = FileUtil.getMap(result, "magazine");
                if (createdMagazine != null) {
                    final Magazine magazine = JsonUtils.fromJson(JsonUtils.toJson(createdMagazine), Magazine.class);
                    if (magazine != null) {
                        BitmapUtil.logMagazineCreated(magazine, navFrom);
                        flipboardManager.getUser().addMagazine(magazine);
                        // logAndPost reads the caption field and shows a toast, so it is moved to
                        // the main thread.
                        FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                logAndPost(magazine, promoted);
                            }
                        });
                    }
                }
            }
        };
        // The dummy's link map is passed as its toString text, or null when absent.
        Map<?, ?> dummyMagazineLink = magazine.link;
        String link = dummyMagazineLink != null ? dummyMagazineLink.toString() : null;
        flipboardManager.getCommentaryService().createMagazine(flipboardManager.getUser(), magazine.title, null,
                magazine.magazineVisibility, null, link, callback);
    }

    /**
     * Asks for storage read permission. StoragePermissionGate then reserves an upload target, or
     * throws SecurityException on denial, and FlapResultMapper pairs it with a scaled bitmap path
     * that is then uploaded.
     */
    private Observable<FlapObjectResult<String>> uploadImage(String imagePath) {
       return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(new StoragePermissionGate(this, imagePath))
                .flatMap(new Function<KeyValue, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(KeyValue resource) {
                        return FlipboardManager.getSharedInstance().getFlapClient().uploadImage(resource);
                    }
                });
    }

    /**
     * Fills a flip usage event from the magazine, item and caption and logs an ad flip metric when
     * the item has ad values. It then starts the post and shows the success toast at once, without
     * waiting for the server.
     */
    void logAndPost(Magazine magazine, boolean promoted) {
        List<MentionLink> mentionLinks = mentionEditText.getMentions();
        String comment = mentionEditText.getStrippedText();
        UsageEvent event = AdTracker.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, item, null, -1);
        String masterRemoteId = BitmapUtil.getMasterRemoteId(magazine.remoteid);
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        String category = magazine.magazineCategory;
        // A null category is sent as an empty string.
        if (category == null) {
            category = "";
        }
        event.set(UsageEvent.CommonEventData.magazine_category, category);
        event.set(UsageEvent.CommonEventData.magazine_id, masterRemoteId);
        event.set(UsageEvent.CommonEventData.refer_url, item.getReferUrl());
        // Uses the stripped caption: an empty caption counts as without_caption.
        event.set(UsageEvent.CommonEventData.method, comment.length() == 0 ?
                UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        if (promoted) {
            event.set(UsageEvent.CommonEventData.promoted, Boolean.TRUE);
        }
        if (item.isSection() && item.getSection()!= null) {
            event.set(UsageEvent.CommonEventData.target_id, item.getSection().remoteid);
        }
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getSharedInstance().getUser().getAllMagazines().size());
        // tap_count carries the number of mentions in the caption.
        event.set(UsageEvent.CommonEventData.tap_count, mentionLinks.size());
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        if (filter != null) {
            event.set(UsageEvent.CommonEventData.filter, filter);
        }
        AdMetricValues valueSet = item.getAdMetricValues();
        if (valueSet != null) {
            AdManager3.logAdMetricDefault(valueSet.getFlip(), item.getFlintAd(), true, false);
        }
        if (magazine.magazineIsDefault) {
            // Default magazines get a type of "default_" plus their title.
            String magazineType = ViewUtils.concat("default_", magazine.title);
            event.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }
        String sectionId = section != null ? section.getSectionId() : null;
        postToMagazine(comment, magazine, sourceUrl, sectionId, mentionLinks, event, item);
        // This toast appears before the post completes; a later failure shows its own toast from
        // postToMagazine.
        FlipToast.showSuccess(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
    }

    /**
     * Runs in two passes when an upload is needed: the upload's onNext updates the state and calls
     * this method again, so the second pass goes straight to the else branch.
     */
    void flipToMagazine(final Magazine magazine) {
        if (needsUpload) {
            uploadImage(sourceUrl)
                    .compose(ActivityTransformers.bindToView(view))
                    .compose(activity.createProgressOptions().toTransformer())
                    .subscribe(new ObserverAdapter<FlapObjectResult<String>>() {
                        // Cancel on the permission dialog dismisses it and ends the share through
                        // doneCallback.
                        private void onCancel(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // abort
                            doneCallback.onComplete();
                        }

                        private void openSettings(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                            intent.addFlags(268435456);
                            // Opens the app's settings screen only if some activity resolves the
                            // intent.
                            if (!activity.getPackageManager().queryIntentActivities(intent, 65536).isEmpty()) {
                                activity.startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(Throwable failureReason) {
                            // A SecurityException comes from the gate when permission was refused,
                            // so the user is offered settings. Other errors only toast, and
                            // doneCallback is not called on either path.
                            if (failureReason instanceof SecurityException) {
                                new AlertBuilder(activity)
                                    .setTitle(R.string.permission_storage_title)
                                    .setMessage(R.string.permission_storage_message)
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel(dialog, which))
                                    .setPositiveButton(R.string.settings, (dialog, which) -> openSettings(dialog, which))
                                    .show();
                            } else {
                                FlipToast.showError(activity, activity.getResources().getString(R.string.error_flip_failed));
                            }
                        }

                        @Override
                        public void onNext(FlapObjectResult<String> result) {
                            sourceUrl = result.result;
                            needsUpload = false;
                            flipToMagazine(magazine);
                        }
                    });
        } else {
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                logAndPost(magazine, promoted);
            }
            // doneCallback is posted to main right after the post or creation starts, not when it
            // finishes.
            FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    doneCallback.onComplete();
                }
            });
        }
    }

    public View getView() {
        return view;
    }

    public void setListener(OnMentionFocusListener listener) {
        this.listener = listener;
    }
}
