package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

/**
 * Access to metered (paywalled) items: an item whose metering is enabled is readable only when the
 * user has an account with the item's content service. Each view of a metered item is counted per
 * service.
 */
public class MeteringHelper {

    private static final String PREFS = "metering";

    public enum MeteringState {
        /** The item may not be read: the roadblock is shown instead. */
        NONE,
        /** The item may be read. */
        FULL
    }

    /** How the user left a roadblock. */
    public enum MeteringExitPath {
        subscribe, signIn
    }

    public static MeteringState getMeteringState(Context context, FeedItem item) {
        // The detail screen asks before it knows its item (null): nothing is metered then.
        if (item == null || !item.getMeteringEnabled()) {
            return MeteringState.FULL;
        }
        String service = item.getContentService();
        if (service != null && FlipboardManager.getSharedInstance().getUser().hasAccount(service)) {
            return MeteringState.FULL;
        }
        return MeteringState.NONE;
    }

    /** Counts a view of a metered item for its content service. */
    public static void recordItemView(Context context, FeedItem item) {
        if (!item.getMeteringEnabled() || item.getContentService() == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "views_" + item.getContentService();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }
}
