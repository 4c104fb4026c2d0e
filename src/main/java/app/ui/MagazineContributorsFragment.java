/*
 * Lists a magazine's owner and contributors and lets the owner remove contributors through a
 * confirm-then-undo flow. onCreate resolves the Section from the fragment argument and decides
 * whether the user may edit. onCreateView builds ContributorAdapter from that section.
 * onCreateOptionsMenu reads the toolbar and adapter that onCreateView set, so it must run after
 * it. A confirmed removal hides the row locally and parks it in selectedCommentary. The server
 * request is sent only from deletePending, which runs when the undo snackbar is dismissed or the
 * fragment pauses. Undo clears the pending entry and rebuilds the list from the section.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import ads.MagazineActions;

import app.common.StringUtils;

import app.resources.R;

import flipboard.activities.FlipboardActivity;

import flipboard.gui.FLTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FlipToast;
import flipboard.gui.FollowButton;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.ApiRequests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

public class MagazineContributorsFragment extends BaseFragment {
    private ListView listView;
    private FLToolbar toolbar;
    /**
     * Contributor hidden locally but not yet removed on the server, or null when nothing is
     * pending. It is set when a removal is confirmed, and cleared either by undo or by
     * deletePending just before it sends the request.
     */
    Commentary selectedCommentary;
    Section section;
    ContributorAdapter adapter;
    /**
     * True when the current user owns the section. It gates long-press removal and the r9 menu
     * item.
     */
    boolean canEditContributors;

    /**
     * Stores the id or URL under extra_section_id for onCreate to read back. onCreate calls
     * getString on the arguments without a null check, so the fragment needs arguments set as done
     * here.
     */
    public static MagazineContributorsFragment newInstance(String sectionIdorUrlString) {
        MagazineContributorsFragment fragment = new MagazineContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionIdorUrlString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Commits any pending removal, so a confirmed removal is still sent if the fragment leaves
        // while the undo snackbar is up.
        deletePending();
    }

    /**
     * allContributors holds the full built list, including the synthetic header and owner rows.
     * shownContributors is what the ListView reads: a copy of the full list, or the latest filter
     * result.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {
        final List<Commentary> allContributors = new ArrayList<Commentary>();
        final List<Commentary> shownContributors = new ArrayList<Commentary>();

        public int getCount() {
            return shownContributors.size();
        }

        public Commentary getItem(int i) {
            return shownContributors.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 covers contributor and owner rows, and type 1 covers header rows. This
            // matches getItemViewType, so the ListView hands getView only recycled views whose tag
            // holds the matching holder.
            return 2;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                // Keeps rows whose authorDisplayName contains the query, ignoring case. Header
                // rows pass through the same test, so a header stays only if its own text matches.
                // An empty query returns allContributors itself rather than a copy.
                private List<Commentary> filterContributors(CharSequence query) {
                    if (query.length() == 0) {
                        return allContributors;
                    } else {
                        List<Commentary> filtered = new ArrayList<>();
                        for (Commentary commentary : allContributors) {
                            if (commentary.authorDisplayName.toLowerCase().contains(query.toString().toLowerCase())) {
                                filtered.add(commentary);
                            }
                        }
                        return filtered;
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    List<Commentary> filteredContributors = filterContributors(query);
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredContributors;
                    filterResults.count = filteredContributors.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clearing then copying keeps shownContributors a separate list even when
                    // results.values is allContributors itself, as it is for an empty query.
                    shownContributors.clear();
                    //noinspection unchecked
                    shownContributors.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so they cannot be clicked or selected in the list.
            return !"header".equals(getItem(position).type);
        }

        @Override
        public int getItemViewType(int position) {
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is given, it was created by an earlier call for the same view type,
            // so its tag is reused instead of inflating again.
            View view = convertView;
            Commentary item = getItem(position);
            if (getItemViewType(position) == 0) {
                ContributorViewHolder holder = null;
                if (view == null) {
                    view = View.inflate(parent.getContext(), R.layout.n0, null);
                    holder = new ContributorViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (ContributorViewHolder) view.getTag();
                }
                holder.bind(item);
            } else {
                HeaderViewHolder holder = null;
                if (view == null) {
                    view = View.inflate(parent.getContext(), R.layout.p0, null);
                    holder = new HeaderViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) view.getTag();
                }
                // Header rows show only their text, which populate stores in authorDisplayName.
                holder.titleView.setText(item.authorDisplayName);
            }
            return view;
        }

        /**
         * One holder per inflated row view, reused as the row scrolls to other items. bind
         * replaces commentary, so the click handlers always act on the item currently shown.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            FLTextView nameView;
            FLTextView usernameView;
            FLMediaView avatarView;
            FollowButton followButton;
            private Commentary commentary;

            ContributorViewHolder(View view) {
                nameView = (FLTextView) view.findViewById(R.id.Ej);
                usernameView = (FLTextView) view.findViewById(R.id.s1);
                avatarView = (FLMediaView) view.findViewById(R.id.v8);
                followButton = (FollowButton) view.findViewById(R.id.b6);

                view.setBackgroundResource(R.drawable.m1);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // Forces the avatar square at dimension m0 by editing its existing layout params.
                // This is done once per inflated view, before the first layout.
                Resources res = FlipboardManager.getSharedInstance().getResources();
                int size = res.getDimensionPixelSize(R.dimen.m0);
                ViewGroup.LayoutParams params = avatarView.getLayoutParams();
                params.width = size;
                params.height = size;

                avatarView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary item) {
                commentary = item;
                nameView.setText(item.authorDisplayName);
                usernameView.setText(item.authorUsername);
                // Resets the recycled avatar before the new load, so a previous row's image is not
                // left in place.
                avatarView.reset();
                ImageLoader.newBuilder(getContext()).circleCrop().placeholder(R.drawable.n)
                        .load(item.authorImage).into(avatarView);

                // The follow button shows only for signed-in users and rows with at least one
                // section link, and it uses the first link. The magazine's remote id is passed
                // along as the feed id.
                if (!FlipboardManager.getSharedInstance().getUser().isAnonymous() && item.sectionLinks != null && !item.sectionLinks.isEmpty()) {
                    followButton.setSection(FlipboardManager.getSharedInstance().getUser().getOrCreateSectionForLink(item.sectionLinks.get(0)));
                    followButton.setFeedId(section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClick(View view) {
                openContributorSection(commentary);
            }

            public boolean onLongClick(View view) {
                // Returning false leaves the long press unhandled for non-owners and for the owner
                // row, which cannot be removed. Otherwise the row goes to removeContributor, which
                // only asks for confirmation.
                if (!canEditContributors) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    return false;
                }

                removeContributor(commentary);

                return true;
            }
        }

        class HeaderViewHolder {
            FLTextView titleView;

            HeaderViewHolder(View view) {
                titleView = (FLTextView) view.findViewById(R.id.oi);
            }
        }

        /**
         * Rebuilds both lists in this order: header E6, the owner row, a count header, then the
         * section's contributors. Any active filter is dropped. Callers must call
         * notifyDataSetChanged themselves, as undoRemove and deletePending do.
         */
        public void populate(Section section) {
            List<Commentary> contributors = section.getContributors();
            shownContributors.clear();
            allContributors.clear();
            Commentary header = new Commentary();
            header.type = "header";
            header.authorDisplayName = FlipboardManager.getSharedInstance().getAppContext().getString(R.string.E6);
            allContributors.add(header);

            Commentary ownerSection = new Commentary();
            ownerSection.type = "owner";
            ownerSection.authorDisplayName = section.getAuthorName();
            // The owner's image and username come from the cover's primary item. Without a cover
            // they stay unset, and only the author name shows.
            FeedItem cover = section.getCoverItem();
            if (cover != null) {
                ownerSection.authorImage = cover.getPrimaryItem().getAuthorImage();
                ownerSection.authorUsername = cover.getPrimaryItem().getAuthorUsername();
            }
            allContributors.add(ownerSection);

            header = new Commentary();
            header.type = "header";
            // A null list counts as 0. Exactly one contributor uses C6. Any other count formats D6
            // with the number, so 3 contributors gives D6 with 3, and 0 gives D6 with 0.
            int numContributors = contributors != null ? contributors.size() : 0;
            if (numContributors == 1) {
                header.authorDisplayName = FlipboardManager.getSharedInstance().getAppContext().getString(R.string.C6);
            } else {
                header.authorDisplayName = StringUtils.format(FlipboardManager.getSharedInstance().getAppContext().getString(R.string.D6), numContributors);
            }

            allContributors.add(header);

            if (contributors != null) {
                allContributors.addAll(contributors);
            }

            shownContributors.addAll(allContributors);
        }

        /**
         * Removes the item from both lists, so the row stays gone when the filter changes or is
         * cleared. remove uses Commentary equality and drops only the first match in each list.
         */
        public void removeItem(Commentary commentary) {
            shownContributors.remove(commentary);
            allContributors.remove(commentary);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Installs the fragment's own toolbar on the host activity, and skips this if the fragment
        // is no longer attached.
        FlipboardActivity activity = getActivityOrNull();
        if (activity != null) {
            activity.setToolbar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell the fragment that we want to populate the actionbar/toolbar with our own menu items
        setHasOptionsMenu(true);

        // grab the argument
        Bundle args = getArguments();
        String sectionId = args.getString("extra_section_id");
        // The same Section object feeds the adapter, the follow buttons, the owner check, the menu
        // action and the removal request.
        section = FlipboardManager.getSharedInstance().getUser().getOrCreateSection(sectionId, "magazine", null, null, null, false);
        canEditContributors = section.isOwnedBy(FlipboardManager.getSharedInstance().getUser());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Relies on onCreateView having run, since both toolbar and adapter are assigned there.
        toolbar.inflateMenu(app.resources.R.menu.a);

        if (!canEditContributors) {
            menu.removeItem(R.id.r9);
        }

        // The count includes the two headers and the owner row, so 7 contributors make 10 rows and
        // show search, while 6 make 9 and remove it.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.y9);
        } else {

            final MenuItem searchItem = menu.findItem(R.id.y9);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Each change refilters asynchronously, and the list updates when
                    // publishResults runs.
                    adapter.getFilter().filter(s);
                    return true;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost, the search collapses and the query is cleared without
                    // submitting. The cleared text reaches onQueryTextChange, which filters with
                    // an empty query and restores the full list.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.d2, container, false);

        toolbar = (FLToolbar) view.findViewById(R.id.Ui);
        listView = (ListView) view.findViewById(R.id.M8);

        toolbar.setTitle(R.string.H6);

        adapter = new ContributorAdapter();
        // Filled before setAdapter, so the first layout already has rows and onCreateOptionsMenu
        // sees the real count.
        adapter.populate(section);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity activity = getActivityOrNull();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }

        // r9 is removed from the menu for non-owners in onCreateOptionsMenu, so this branch is
        // reached only by owners.
        if (item.getItemId() == R.id.r9) {
            MagazineActions.showSectionMagazine(activity, section, null, "magazine_contributors");
        }

        return super.onOptionsItemSelected(item);
    }

    void openContributorSection(Commentary commentary) {
        if (commentary == null) {
            return;
        }

        FeedSectionLink sectionLink = null;
        // The owner row has no section links of its own, so it opens the magazine's profile link.
        // Other rows use their first section link, and rows without one do nothing.
        if (commentary.type.equals("owner")) {
            sectionLink = section.getMeta().getProfileSectionLink();
        } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
            sectionLink = commentary.sectionLinks.get(0);
        }

        Context context = getContext();
        if (context != null && sectionLink != null) {
            SectionNavigator.forLink(sectionLink).open(context, "contributor_list");
        }
    }

    void undoRemove() {
        // Shown after a removal is confirmed, and stays until dismissed. Undo clears
        // selectedCommentary and rebuilds the list from the section so the hidden row returns.
        // Every dismissal then calls deletePending, which does nothing after undo because
        // selectedCommentary is already null.
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .color(R.color.k)
                .text(R.string.G6)
                .textColor(R.color.S)
                .textTypeface(FlipboardManager.getSharedInstance().getMediumTypeface())
                .actionLabel(R.string.Jc)
                .actionColor(R.color.c)
                .actionLabelTypeface(FlipboardManager.getSharedInstance().getMediumTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        selectedCommentary = null;
                        adapter.populate(section);
                        adapter.notifyDataSetChanged();
                    }
                })
                .eventListener(new EventListener() {
                    @Override
                    public void onShow(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissByReplace(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismissed(Snackbar snackbar) {
                        deletePending();
                    }

                    @Override
                    public void onShowByReplace(Snackbar snackbar) {
                    }

                    @Override
                    public void onDismiss(Snackbar snackbar) {
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }
                })
                .attachToAbsListView(listView)
                .swipeToDismiss(false)
        );
    }

    void removeContributor(Commentary contributor) {
        final Commentary finalContributor = contributor;
        // This first snackbar only asks for confirmation, and nothing changes unless its action is
        // tapped. On tap, the row is hidden and recorded as pending, then undoRemove shows the
        // undo snackbar.
        SnackbarManager.show(Snackbar.with(getActivity())
                        .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                        .color(R.color.k)
                        .text(R.string.F6)
                        .textColor(R.color.S)
                        .textTypeface(FlipboardManager.getSharedInstance().getMediumTypeface())
                        .actionLabel(R.string.g9)
                        .actionColor(R.color.y)
                        .actionLabelTypeface(FlipboardManager.getSharedInstance().getMediumTypeface())
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                selectedCommentary = finalContributor;
                                adapter.removeItem(selectedCommentary);
                                adapter.notifyDataSetChanged();
                                undoRemove();
                            }
                        })
                        .attachToAbsListView(listView)
                        .swipeToDismiss(false)
        );
    }

    /**
     * Clears selectedCommentary before sending, so a later call from onPause or a snackbar
     * dismissal does not send the same removal again. Success needs no work because the row is
     * already hidden. On failure, the error toast shows only while the activity is resumed. The
     * adapter is then rebuilt from the section to bring the row back, and the refresh is handed to
     * FlipboardManager.post instead of being called directly.
     */
    void deletePending() {
        if (selectedCommentary != null) {
            final Commentary finalContributor = selectedCommentary;
            selectedCommentary = null;
            section.removeContributorFromMagazine(section.getMeta().getMagazineTarget(), finalContributor, new ApiRequests.RequestCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> m) {
                }

                @Override
                public void onFailure(final String errorMessage) {
                    FlipboardActivity activity = getActivityOrNull();
                    if (activity != null && activity.isResumed()) {
                        FlipToast.showError(activity, activity.getString(app.resources.R.string.d8));
                    }

                    adapter.populate(section);  // add item back if there was an error
                    FlipboardManager.getSharedInstance().post(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }
}
