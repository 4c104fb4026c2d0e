/*
 * Records which franchise group feed item is being shown, plus its titles, remote id and page
 * position, and round-trips that data through an Android Bundle. toBundle stores only the item's
 * id and section id. fromBundle resolves them back through the shared manager's current user, so
 * restoring only works while that section and item can still be found.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Franchise group item state that can be stored in and restored from a Bundle
 */
public class FranchiseGroupState {
    public final FeedItem item;

    String title;
    String remoteId;
    public String footerTitle;
    /**
     * -1 marks a position that hasn't been set. These values are copied as-is into and out of the
     * Bundle.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;

    public FranchiseGroupState(FeedItem item) {
        this.item = item;
    }

    /** The masthead layout the franchise item asks for, if any. */
    public String getMastheadLayout() {
        return item.groupRenderHints != null ? item.groupRenderHints.getMastheadLayout() : null;
    }

    public static FranchiseGroupState fromBundle(Bundle bundle) {
        // The keys read here must match those written in toBundle. Renaming one on only one side
        // breaks the restore.
        String sectionId = bundle.getString("franchiseGroupItemSectionId");
        Section section = FlipboardManager.getSharedInstance().getUser().getSectionById(sectionId);
        if (section != null) {
            FeedItem item = section.findItem(bundle.getString("franchiseGroupItemId"));
            if (item != null) {
                FranchiseGroupState coverState = new FranchiseGroupState(item);
                coverState.pageInFranchise = bundle.getInt("pageInFranchise");
                coverState.totalPagesInFranchise = bundle.getInt("totalPagesInFranchise");
                coverState.remoteId = bundle.getString("remoteid");
                coverState.title = bundle.getString("title");
                coverState.footerTitle = bundle.getString("footerTitle");
                return coverState;
            }
        }
        // Returns null when either the section or the item can't be found, so callers must handle
        // a missing state.
        return null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The item itself is not stored, only its ids, which fromBundle uses to look it up again.
        bundle.putString("franchiseGroupItemId", item.getId());
        bundle.putString("franchiseGroupItemSectionId", item.getSectionID());
        bundle.putString("title", title);
        bundle.putString("footerTitle", footerTitle);
        bundle.putString("remoteid", remoteId);
        bundle.putInt("pageInFranchise", pageInFranchise);
        bundle.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return bundle;
    }
}
