/*
 * create builds the whole view in one call: a 22sp title followed by one 17sp row per related
 * item, stacked vertically. Each row's tap opens that item with the given section and navFrom. The
 * private constructor only stores sourceItem, which getSourceItem returns.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import actions.SocialActions;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The last page of a magazine-layout item: a title and the related stories; tapping one opens its
 * detail page.
 */
public class RelatedItemsView extends LinearLayout {

    private final FeedItem sourceItem;

    private RelatedItemsView(Context context, FeedItem sourceItem) {
        super(context);
        this.sourceItem = sourceItem;
        setOrientation(VERTICAL);
    }

    public static RelatedItemsView create(final Activity activity, String title, List<FeedItem> items,
                                          final Section section, FeedItem sourceItem, final String navFrom) {
        RelatedItemsView view = new RelatedItemsView(activity, sourceItem);
        TextView titleView = new TextView(activity);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setText(title);
        view.addView(titleView);
        // An empty items list yields only the title.
        for (final FeedItem item : items) {
            TextView itemView = new TextView(activity);
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            itemView.setText(item.getTitle());
            // Each row captures its own item, so a tap opens the story that row shows.
            itemView.setOnClickListener(v -> SocialActions.openItemDetail(item, activity, navFrom, section));
            view.addView(itemView);
        }
        return view;
    }

    public FeedItem getSourceItem() {
        return sourceItem;
    }
}
