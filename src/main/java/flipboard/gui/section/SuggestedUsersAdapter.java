/*
 * Adapts the fragment's loaded links to a list of user rows, with a trailing loading row while
 * more results may come. It reads links and hasMore from the fragment on every call, so the
 * fragment calls notifyDataSetChanged after changing them. View type 0 is a user row bound to one
 * link; type 1 is the footer, which binds nothing. The navigation source given at construction is
 * passed on when a row opens a section and is handed to each follow button.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageLoader;
import res.R;
import app.common.ViewUtils;

class SuggestedUsersAdapter extends RecyclerView.Adapter {

    private SuggestedFollowersFragment fragment;

    private String from;

    private FeedSectionLink getLink(int i) {
        // Positions past the loaded links, such as the footer, have no link.
        if (i < this.fragment.links.size()) {
            return this.fragment.links.get(i);
        }
        return null;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        int size = this.fragment.links.size();
        // One extra row for the footer while more may load: 10 links with more pending give 11
        // rows.
        return this.fragment.hasMore ? size + 1 : size;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int i) {
        // Every position at or past links.size() is the footer type.
        return i < this.fragment.links.size() ? 0 : 1;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Footer rows are left unbound.
        if (viewHolder.getItemViewType() == 0) {
            FeedSectionLink link = getLink(i);
            ((UserViewHolder) viewHolder).bind(link);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 0) {
            return new UserViewHolder(LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.last_tab_follow_suggested_row, viewGroup, false));
        }
        // Unknown view types return null.
        if (i != 1) {
            return null;
        }
        return new FooterViewHolder(LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.layout_recycler_view_loading_footer, viewGroup, false));
    }

    public SuggestedUsersAdapter(SuggestedFollowersFragment suggestedFollowersFragment, String str) {
        this.fragment = suggestedFollowersFragment;
        this.from = str;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public long getItemId(int i) {
        // Item ids are simply the positions.
        return i;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        FollowButton followButton;

        UsernameTextView nameView;

        TextView descriptionView;

        ImageView imageView;
        FeedSectionLink link;

        public UserViewHolder(View view) {
            super(view);
            this.nameView = (UsernameTextView) view.findViewById(R.id.suggested_user_name);
            this.descriptionView = (TextView) view.findViewById(R.id.suggested_user_description);
            this.imageView = (ImageView) view.findViewById(R.id.layout_follow_magazine_button_image);
            FollowButton followButton = (FollowButton) view.findViewById(R.id.follow_button);
            this.followButton = followButton;
            // Follow buttons in these rows always use the non-inverted style.
            followButton.setInverted(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    // The link is read at click time, so the row opens whichever link it was last
                    // bound to; a row that was never bound ignores clicks.
                    FeedSectionLink feedSectionLink = UserViewHolder.this.link;
                    if (feedSectionLink != null) {
                        SectionNavigator.forLink(feedSectionLink).open(view.getContext(), SuggestedUsersAdapter.this.from);
                    }
                }
            });
        }

        void bind(FeedSectionLink feedSectionLink) {
            this.link = feedSectionLink;
            this.nameView.setText(feedSectionLink.title);
            this.nameView.setVerifiedType(feedSectionLink.verifiedType);
            ViewUtils.setTextOrHide(this.descriptionView, feedSectionLink.description);
            ImageLoader.newBuilder(this.imageView.getContext()).circleCrop().placeholder(R.drawable.placeholder_user_avatar).load(feedSectionLink.image).into(this.imageView);
            // The follow button gets the user's section for this link, looked up or created from
            // the link.
            this.followButton.setSection(FlipboardManager.getSharedInstance().getUser().getOrCreateSectionForLink(feedSectionLink));
            this.followButton.setFrom(SuggestedUsersAdapter.this.from);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
