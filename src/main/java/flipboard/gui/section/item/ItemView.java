package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item on a section page: it is bound to the item and its section, and
 * tells the page how it may be laid out.
 */
public interface ItemView {

    View getView();

    FeedItem getItem();

    /** Binds the item; the default hands it to bindItem. */
    default void bind(Section parentSection, Section section, FeedItem item) {
        bindItem(parentSection, section, item);
    }

    default void bindItem(Section parentSection, Section section, FeedItem item) {
    }

    /** Returns whether the view takes the margin. */
    default boolean setTopMargin(int topMargin) {
        return false;
    }

    /** Returns whether the view takes the padding; by default it goes on to setTopMargin. */
    default boolean setContentTopPadding(int topPadding) {
        return setTopMargin(topPadding);
    }

    /** Returns whether the view reacts to being the active page. */
    default boolean setActive(boolean active) {
        return false;
    }

    default boolean supportsFullBleed() {
        return false;
    }

    default boolean isFullBleed() {
        return false;
    }

    default boolean hasDivider() {
        return true;
    }

    default boolean isDismissable() {
        return false;
    }

    default boolean isOptionEnabled(int optionId) {
        return true;
    }

    /** Sets the listener of one of the item's actions (like, share, ...). */
    default void setActionClickListener(int actionId, View.OnClickListener listener) {
    }

    default void setClickListener(int what, View.OnClickListener listener) {
    }
}
