/*
 * Static helpers that send magazine requests for the current user through the shared manager's
 * commentary service, plus one that downscales an image file with a byte limit chosen by network
 * type. Deletion updates the local user and posts an event itself, while add, remove and subscribe
 * hand the caller's callback straight to the service.
 */
package actions;

import android.app.Activity;

import flipboard.activities.FlipboardActivity;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.User2;
import flipboard.service.ApiRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserActionRequest;
import flipboard.util.FlipLog;
import flipboard.util.BitmapUtil;


import java.io.IOException;
import java.util.Map;

public class MagazineActions {
    public final static FlipLog log = FlipboardActivity.LOG;

    /**
     * On success the magazine is dropped from the local user before a UserActionRequest is posted
     * on User2's event bus, so listeners see the updated user. On failure the error toast goes
     * through runOnMain so it is shown from the main thread.
     */
    public static void deleteMagazine(final FlipboardActivity activity, final String magazineTarget) {
        final FlipboardManager fm = FlipboardManager.getSharedInstance();
        fm.getCommentaryService().deleteMagazine(fm.getUser(), magazineTarget, new ApiRequests.RequestCallback<Map<String,Object>>() {
            @Override
            public void onSuccess(Map<String,Object> response) {
                log.debug("magazine deleted %s", response);

                fm.getUser().removeMagazine(magazineTarget);
                User2.eventBus.post(new UserActionRequest(FlipboardManager.getSharedInstance().getUser()));
            }

            @Override
            public void onFailure(String message) {
                FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ads.MagazineActions.INSTANCE.showErrorToast(activity);
                    }
                });

                log.debug("deleting magazine failed %s", message);
            }
        });
    }

    public static void addItemToMagazine(Section section, FeedItem item, ApiRequests.RequestCallback<Map<String,Object>> callback) {
        final FlipboardManager fm = FlipboardManager.getSharedInstance();
        // The target is read from the section's meta; the item itself is not consulted.
        final String magazineTarget = section.getMeta().getMagazineTarget();
        fm.getCommentaryService().addToMagazine(fm.getUser(), magazineTarget, item, callback);
    }

    public static void removeItemFromMagazine(Section section, FeedItem item, ApiRequests.RequestCallback<Map<String,Object>> callback) {
        final FlipboardManager fm = FlipboardManager.getSharedInstance();
        final String magazineTarget = BitmapUtil.findMagazineTarget(section, item);
        // The request is sent only if a target was found and the user either owns the section or
        // authored the item; otherwise an error is logged and the callback is never called.
        if (magazineTarget == null || !(section.isOwnedBy(fm.getUser()) || item.isAuthor(fm.getUser()))) {
            FlipLog.mainLogger.error("can't remove item %s from magazine %s", item.getTitle(), magazineTarget);
            return;
        }
        fm.getCommentaryService().removeFromMagazine(fm.getUser(), magazineTarget, item, callback);
    }

    public static void subscribeToMagazine(Magazine magazine, ApiRequests.RequestCallback<Map<String,Object>> callback) {
        final FlipboardManager fm = FlipboardManager.getSharedInstance();
        // Sends the same add request as addItemToMagazine but with no item.
        fm.getCommentaryService().addToMagazine(fm.getUser(), magazine.magazineTarget, null, callback);
    }

    public static String loadScaledBitmap(Activity activity, String path) {
        // size limit in bytes, larger on a fast connection
        int maxImageSizeInBytes = FlipboardManager.getSharedInstance().getNetworkMonitor().isWifiConnected() ? 2097152 : 589824;
        // Returns what resizeImage returns; an IOException is logged as a warning and yields null,
        // so callers must handle null.
        try {
            return BitmapUtil.resizeImage(activity, path, maxImageSizeInBytes);
        } catch (IOException e) {
            FlipLog.mainLogger.warnException(e);
        }
        return null;
    }
}
