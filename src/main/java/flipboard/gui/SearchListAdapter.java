/*
 * Backs a search results list with an in-memory list of SearchResultItem. Items of the loading
 * feed type show a loading row, and all others show an avatar, title, verified badge and
 * description. Each mutator runs BitmapUtil.checkMainThread with its own tag before changing the
 * list, then notifies observers. getFilter returns null.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import app.resources.R;

import flipboard.model.SearchResultItem;
import flipboard.util.BitmapUtil;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** Simple list adapter to power the search results UI. */
public class SearchListAdapter extends BaseAdapter implements Filterable {

    /**
     * Child views of a result row, stored on the row with setTag so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        FLStaticTextView description;
        UsernameTextView username;
    }

    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
    private LayoutInflater inflater;
    private Context context;

    public SearchListAdapter(Context context) {
        this.context = context;
        String inflate = Context.LAYOUT_INFLATER_SERVICE;
        inflater = (LayoutInflater)context.getSystemService(inflate);
    }

    public void addItem(SearchResultItem item) {
        BitmapUtil.checkMainThread("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<SearchResultItem> sourcesToAdd) {
        BitmapUtil.checkMainThread("SearchListAdapter:addAll_items");
        items.addAll(sourcesToAdd);
        notifyDataSetChanged();
    }

    public void clear() {
        BitmapUtil.checkMainThread("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an item's ID changes when earlier items are removed or
        // cleared.
        return position;
    }

    @Override public int getViewTypeCount() {
        return 2;
    }

    /**
     * Profile items give 0 and loading items 1. Any other feed type, or a position outside the
     * list, gives -1, which the list treats as a view not to recycle.
     */
    @Override public int getItemViewType(int position) {
        int type;
        if (position < items.size() && !items.isEmpty()) {
            String feedType = items.get(position).feedType;
            if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                type = 0;
            } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                type = 1;
            } else {
                type = -1;
            }
        } else {
            // Position is outside the list
            type = -1;
        }
        return type;
    }

    @Override public boolean isEnabled(int position) {
        // Only loading rows are disabled; profile rows and type -1 rows can be clicked.
        return getItemViewType(position) != 1;
    }

    @Override
    public View getView(int position, View reuse, ViewGroup parent) {
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);
            // A loading row keeps any reuse view it is handed and inflates one only when none is
            // given.
            if (getItemViewType(position) == 1) {
                if (reuse == null) {
                    reuse = View.inflate(context, R.layout.loading_row, null);
                }
            } else {
                ViewHolder viewHolder;
                if (reuse != null) {
                    // A recycled result row is expected to carry the ViewHolder set when it was
                    // inflated below.
                    viewHolder = (ViewHolder)reuse.getTag();
                } else {
                    reuse = inflater.inflate(R.layout.search_result_row, null);
                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView)reuse.findViewById(R.id.icon);
                    viewHolder.username = (UsernameTextView)reuse.findViewById(R.id.username);
                    viewHolder.description = (FLStaticTextView)reuse.findViewById(R.id.description);
                    reuse.setTag(viewHolder);
                }

                // set values
                if (item.imageURL != null) {
                    // Loads the avatar circle-cropped, showing the placeholder until it arrives;
                    // an item without a URL gets only the placeholder.
                    ImageLoader.newBuilder(inflater.getContext()).circleCrop()
                            .placeholder(R.drawable.avatar_placeholder).loadUrl(item.imageURL).into(viewHolder.icon);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.avatar_placeholder);
                }
                viewHolder.username.setText(item.title);
                viewHolder.username.setVerifiedType(item.verifiedType);
                // A null description is set as empty text so a recycled row does not keep a
                // previous row's description.
                viewHolder.description.setText(item.description != null ? item.description : "");
            }
        }
        // For a position outside the list, the reuse view is returned as given, possibly null.
        return reuse;
    }

    @Override public Filter getFilter() {
        return null;
    }

}
