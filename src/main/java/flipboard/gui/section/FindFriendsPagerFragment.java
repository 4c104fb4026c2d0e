/*
 * Hosts a tabbed pager of suggested-follower lists, one tab per source. The tab keys are chosen
 * when the view is built: flipboard and twitter always, plus an e-mail contacts tab only when the
 * app holds the contacts-read permission. The adapter maps each key to an icon and lazily builds
 * one SuggestedFollowersFragment per position. Each fragment receives the user id and list type,
 * and service tabs also receive the service id. newInstance puts the user id and navigation source
 * into the arguments that onCreate reads.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.ApiRequests;
import flipboard.toolbox.usage.UsageEvent;
import res.R;
import tabs.TabPagerAdapter;
import app.ui.BaseFragment;

import java.util.Arrays;
import java.util.List;

public class FindFriendsPagerFragment extends BaseFragment {
    SparseArray<Fragment> fragmentCache;
    List<String> tabKeys;
    /**
     * Zero until the first view creation; lets the show event be logged only once per fragment
     * instance.
     */
    private long lastShownTime = 0L;

    private String navFrom;
    String userId;

    public static FindFriendsPagerFragment newInstance(String userId, String navFrom) {
        FindFriendsPagerFragment findFriendsPagerFragment = new FindFriendsPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_user_id", userId);
        bundle.putString("argument_nav_from", navFrom);
        findFriendsPagerFragment.setArguments(bundle);
        return findFriendsPagerFragment;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance or given the same arguments.
        this.userId = arguments.getString("argument_user_id");
        this.navFrom = arguments.getString("argument_nav_from");
    }

    @Override // app.ui.BaseFragment, androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // A result of 0 means the permission is granted, which adds the contacts tab as the third
        // key.
        if (getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", getActivity().getPackageName()) == 0) {
            String[] keys = new String[3];
            keys[0] = "flipboard";
            keys[1] = "twitter";
            keys[2] = ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name();
            this.tabKeys = Arrays.asList(keys);
        } else {
            String[] keys = new String[2];
            keys[0] = "flipboard";
            keys[1] = "twitter";
            this.tabKeys = Arrays.asList(keys);
        }
        // The cache is rebuilt each time the view is created, so cached fragments live only as
        // long as this pager view.
        this.fragmentCache = new SparseArray<>();
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.find_friends_pager_fragment, null);
        ViewPager viewPager = root.findViewById(R.id.view_pager);
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager()) {
            @Override // tabs.TabPagerAdapter
            public int getPageIconResId(int i) {
                String str = FindFriendsPagerFragment.this.tabKeys.get(i);
                if ("flipboard".equals(str)) {
                    return R.drawable.tabs_flip;
                }
                if ("twitter".equals(str)) {
                    return R.drawable.tabs_twitter;
                }
                if (ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(str)) {
                    return R.drawable.tabs_mail;
                }
                // Keys outside the known set get icon 0.
                return "weibo".equals(str) ? R.drawable.tabs_weibo : 0;
            }

            @Override // androidx.viewpager.widget.PagerAdapter
            public int getCount() {
                return FindFriendsPagerFragment.this.tabKeys.size();
            }

            @Override // tabs.TabPagerAdapter
            public Fragment getItem(int i) {
                // Fragments are cached by position, so a position keeps returning the same
                // instance while the cache lives.
                Fragment suggestedFollowersFragment = FindFriendsPagerFragment.this.fragmentCache.get(i);
                if (suggestedFollowersFragment == null) {
                    suggestedFollowersFragment = new SuggestedFollowersFragment();
                    Bundle args = new Bundle();
                    args.putString("uid", FindFriendsPagerFragment.this.userId);
                    String str = FindFriendsPagerFragment.this.tabKeys.get(i);
                    // The contacts tab uses the e-mail list type and no service id; every other
                    // key is passed as the service id of a regular suggested-followers list.
                    if (str.equals(ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        args.putString("listType", ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        args.putString("listType", ApiRequests.ListType.SUGGESTED_FOLLOWERS.name());
                        args.putString("serviceId", str);
                    }
                    suggestedFollowersFragment.setArguments(args);
                    FindFriendsPagerFragment.this.fragmentCache.put(i, suggestedFollowersFragment);
                }
                return suggestedFollowersFragment;
            }
        };
        viewPager.setAdapter(adapter);
        ((SlidingTabLayout) root.findViewById(R.id.sliding_tabs)).setupWithViewPager(0, viewPager, adapter);
        // The show event with the navigation source is logged only on the first view creation;
        // later recreations only update the timestamp.
        if (this.lastShownTime == 0L) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, this.navFrom).submit();
        }
        this.lastShownTime = SystemClock.elapsedRealtime();
        return root;
    }
}
