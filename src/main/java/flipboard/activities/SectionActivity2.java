/*
 * Reads the "sid" and "extra_current_item" intent extras at creation and uses them to look up the
 * section on the shared manager's user and the item within that section, for subclasses to read
 * after super.onCreate. When detached from the window, it calls markItemRead with the section and
 * a null item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.CoverItemUtils;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * Base activity for showing a single item of a section.
 */
public abstract class SectionActivity2 extends FlipboardActivity {
    public Section section;
    protected FeedItem currentItem;
    protected String currentItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves section and currentItem null, and subclasses continue after
        // super.onCreate, so they must allow for that.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        if (sectionId != null) {
            section = FlipboardManager.getSharedInstance().getUser().findSection(sectionId);
        }

        String currentItemId = intent.getStringExtra("extra_current_item");
        // The item is resolved only when both the id and the section are known; otherwise
        // currentItemId and currentItem stay null.
        if (currentItemId != null && section != null) {
            this.currentItemId = currentItemId;
            FeedItem item = section.findItem(this.currentItemId);
            this.currentItem = CoverItemUtils.resolveItem(item);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getSharedInstance().markItemRead(section, null);
    }

    public Section getSection() {
        return section;
    }
}
