/*
 * Shows a paged list of users to follow from one source: a social service, the flipboard network,
 * or the e-mail addresses in the device contacts. loadMore runs at most one request at a time. For
 * contacts it reads a batch of addresses on the I/O path and then asks the commentary service to
 * match them; otherwise it requests the next page by page key. Results arrive in onSuccess or
 * onFailure, which post the state change, refresh the adapter and call updateViews to choose
 * between the list and an empty view with a title and action. The adapter reads links and hasMore
 * directly, and an event-bus subscription keeps follow states and account connections up to date.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actions.SocialActions;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.json.JsonUtils;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountRequest;
import flipboard.service.ApiRequests;
import flipboard.service.BaseSource;
import flipboard.service.ConfigSettingsKt;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.FollowingChanged;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import rx.ActivityTransformers;
import res.R;
import app.ui.BaseFragment;
import app.common.FileUtil;
import app.common.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

public class SuggestedFollowersFragment extends BaseFragment implements ApiRequests.RequestCallback<Map<String, Object>> {

    /**
     * Set when the service login screen returns, so the next request result is logged as the
     * outcome of connecting that service.
     */
    private boolean awaitingLoginResult = false;

    private ContentResolver contentResolver;

    /**
     * Contacts cursor kept open across calls so that each batch resumes where the last one
     * stopped; it is closed in onDestroy.
     */
    private Cursor contactsCursor;

    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;
    /**
     * Set only by onFailure; makes updateViews show a fetch error instead of the normal empty
     * message.
     */
    boolean endReached;
    SuggestedUsersAdapter adapter;

    private ViewGroup emptyView;
    ApiRequests.ListType listType;
    String navSource;
    /**
     * Key for the next page, taken from the last response; null before the first page and after
     * the last.
     */
    String pageKey;
    String serviceId;
    String userId;

    private TextView emptyTitle;

    private TextView emptyActionButton;

    /**
     * Keeps loadMore from starting overlapping requests; cleared when a result is posted back.
     */
    boolean loading;

    /**
     * True while more results may exist; it also decides whether the adapter shows a loading
     * footer row.
     */
    boolean hasMore = true;

    /**
     * Results accumulated across pages, read directly by the adapter.
     */
    final ArrayList<FeedSectionLink> links = new ArrayList<>();

    /**
     * Turns the empty-state button into an invite action that shares a text message from the
     * current activity; the click does nothing if the fragment has no activity.
     */
    private void showInviteButton() {
        this.emptyActionButton.setVisibility(0);
        this.emptyActionButton.setText(R.string.suggested_follower_empty_list_share);
        this.emptyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                FlipboardActivity activityOrNull = SuggestedFollowersFragment.this.getActivityOrNull();
                if (activityOrNull != null) {
                    SocialActions.shareText(activityOrNull, SuggestedFollowersFragment.this.getString(R.string.suggested_follower_empty_invite_friends), SuggestedFollowersFragment.this.getString(R.string.suggested_follower_empty_list_invite_message), null, null);
                }
            }
        });
    }

    /**
     * Logs the connect event for the service, with success 1 and the item count when a list
     * arrived and success 0 otherwise, then clears the waiting flag so that only one result is
     * logged per login.
     */
    private void logConnectResult(List<FeedSectionLink> list) {
        UsageEvent target_id = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.target_id, this.serviceId);
        if (list != null) {
            target_id.set(UsageEvent.CommonEventData.success, Integer.valueOf(1));
            target_id.set(UsageEvent.CommonEventData.num_items, Integer.valueOf(list.size()));
        } else {
            target_id.set(UsageEvent.CommonEventData.success, Integer.valueOf(0));
        }
        target_id.submit();
        this.awaitingLoginResult = false;
    }

    @Override // flipboard.service.ApiRequests.RequestCallback
    public void onFailure(String str) {
        if (this.awaitingLoginResult) {
            // A failure counts as an unsuccessful connect when a login has just returned.
            logConnectResult((List<FeedSectionLink>) null);
        }
        FlipboardManager.getSharedInstance().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SuggestedFollowersFragment suggestedFollowersFragment = SuggestedFollowersFragment.this;
                // After a failure paging stops for good: no more results, no page key, and
                // endReached switches the empty view to an error message.
                suggestedFollowersFragment.endReached = true;
                suggestedFollowersFragment.loading = false;
                suggestedFollowersFragment.hasMore = false;
                suggestedFollowersFragment.pageKey = null;
                suggestedFollowersFragment.adapter.notifyDataSetChanged();
                SuggestedFollowersFragment.this.updateViews();
            }
        });
    }

    // Collects up to the given number of e-mail addresses from the contacts, continuing where the previous call stopped.
    public ArrayList<String> readContactEmails(int i) {
        // The limit is checked only between contacts, so a contact with several addresses can push
        // the result past it: with a limit of 2 and a first contact holding 3 addresses, all 3 are
        // returned.
        ArrayList<String> arrayList = new ArrayList<>();
        if (this.contentResolver == null) {
            this.contentResolver = getActivity().getContentResolver();
        }
        // The contacts query runs once, and later calls reuse its cursor.
        if (this.contactsCursor == null) {
            this.contactsCursor = this.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        String[] strArr = new String[1];
        while (arrayList.size() < i && this.hasMore) {
            // A closed or exhausted cursor clears hasMore, which ends both this loop and any
            // further paging.
            if (this.contactsCursor.isClosed() || !this.contactsCursor.moveToNext()) {
                this.hasMore = false;
            } else {
                Cursor cursor = this.contactsCursor;
                strArr[0] = cursor.getString(cursor.getColumnIndex("_id"));
                // Each contact's e-mail rows are fetched by contact id in a separate query, which
                // is closed before the next contact is read.
                Cursor query = this.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", strArr, null);
                while (query.moveToNext()) {
                    String string = query.getString(query.getColumnIndex("data1"));
                    if (!FileUtil.isEmpty(string)) {
                        arrayList.add(string);
                    }
                }
                query.close();
            }
        }
        return arrayList;
    }

    @Override // flipboard.service.ApiRequests.RequestCallback
    public void onSuccess(Map<String, Object> map) {
        List<FeedSectionLink> list;
        // The raw response map is serialized back to JSON and parsed as a user list; a null parse
        // result is treated as no items and no page key.
        UserListResult userListResult = JsonUtils.fromJson(JsonUtils.toJson(map), UserListResult.class);
        if (userListResult != null) {
            list = userListResult.items;
        } else {
            list = null;
        }
        if (this.awaitingLoginResult) {
            logConnectResult(list);
        }
        final String nextPageKey = userListResult != null ? userListResult.pageKey : null;
        final List<FeedSectionLink> newLinks = list;
        FlipboardManager.getSharedInstance().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SuggestedFollowersFragment suggestedFollowersFragment = SuggestedFollowersFragment.this;
                suggestedFollowersFragment.loading = false;
                if (newLinks != null) {
                    suggestedFollowersFragment.links.addAll(newLinks);
                }
                suggestedFollowersFragment.pageKey = nextPageKey;
                // For contacts lookups the end is set by readContactEmails when the contacts run
                // out, so a missing page key ends paging only for service lists.
                if (suggestedFollowersFragment.pageKey == null && suggestedFollowersFragment.listType != ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    suggestedFollowersFragment.hasMore = false;
                }
                suggestedFollowersFragment.adapter.notifyDataSetChanged();
                SuggestedFollowersFragment.this.updateViews();
            }
        });
    }

    public void loadMore() {
        // Does nothing while a request is in flight or when no more results are expected.
        if (this.hasMore && !this.loading) {
            this.loading = true;
            if (this.listType == ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                // Contacts are read on the I/O path in batches sized by the config setting, and
                // the lookup request is then posted through the shared manager.
                FlipboardManager.getSharedInstance().runOnIo(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        final ArrayList readContactEmails = SuggestedFollowersFragment.this.readContactEmails(ConfigSettingsKt.getConfigSetting().getMaxNumberEmailsPerLookupRequest());
                        FlipboardManager.getSharedInstance().post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                FlipboardManager.getSharedInstance().getCommentaryService().findFollowersByEmail(SuggestedFollowersFragment.this.userId, readContactEmails, SuggestedFollowersFragment.this.serviceId, SuggestedFollowersFragment.this);
                            }
                        });
                    }
                });
                return;
            }
            String serviceId = this.serviceId;
            // A missing service id is treated the same as flipboard.
            boolean isFlipboard = serviceId == null || serviceId.equals("flipboard");
            FlipboardManager.getSharedInstance().getCommentaryService().requestUserList(this.userId, this.pageKey, this.listType, isFlipboard, this.serviceId, this);
        }
    }

    void updateViews() {
        // The empty view appears only when there are no results and no request is running.
        if (this.links.isEmpty() && !this.loading) {
            this.emptyView.setVisibility(0);
            this.recyclerView.setVisibility(8);
        } else {
            this.recyclerView.setVisibility(0);
            this.emptyView.setVisibility(8);
        }
        if (this.endReached) {
            // The error title depends on connectivity at the moment of the call.
            if (FlipboardManager.getSharedInstance().getNetworkMonitor().isConnected()) {
                this.emptyTitle.setText(R.string.fetch_error_one_word);
            } else {
                this.emptyTitle.setText(R.string.fetch_error);
            }
            this.emptyActionButton.setVisibility(8);
            return;
        }
        // The empty-state messages and actions below are set only when the list belongs to the
        // signed-in user; for other users' lists the title is left unchanged.
        boolean isOwnList = FlipboardManager.getSharedInstance().getUser().uid.equals(this.userId);
        ApiRequests.ListType listType = this.listType;
        if (listType == ApiRequests.ListType.SUGGESTED_FOLLOWERS) {
            if (isOwnList) {
                // A third-party service is any non-empty service id other than flipboard.
                boolean isThirdPartyService = !FileUtil.isEmpty(this.serviceId) && !"flipboard".equals(this.serviceId);
                boolean hasAccount = FlipboardManager.getSharedInstance().getUser().hasAccount(this.serviceId);
                if (isThirdPartyService && !hasAccount) {
                    ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(this.serviceId);
                    this.emptyTitle.setText(StringUtils.format(getString(R.string.suggested_follower_service_no_account_empty_list, configService.displayName())));
                    this.emptyActionButton.setVisibility(0);
                    this.emptyActionButton.setText(R.string.get_suggestions);
                    this.emptyActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            Intent intent = new Intent(SuggestedFollowersFragment.this.getActivity(), ServiceLoginActivity.class);
                            intent.putExtra("service", SuggestedFollowersFragment.this.serviceId);
                            intent.putExtra("viewSectionAfterSuccess", false);
                            // Request code 0 is what onActivityResult checks to mark the next
                            // result as a connect attempt.
                            SuggestedFollowersFragment.this.startActivityForResult(intent, 0);
                        }
                    });
                    return;
                } else if (!isThirdPartyService) {
                    this.emptyTitle.setText(R.string.suggested_follower_empty_list);
                    showInviteButton();
                    return;
                } else {
                    ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(this.serviceId);
                    this.emptyTitle.setText(StringUtils.format(FlipboardManager.getSharedInstance().getAppContext().getString(R.string.suggested_follower_service_empty_list), configService.displayName()));
                    showInviteButton();
                    return;
                }
            }
            return;
        }
        // Contacts lists get their own empty message, also only for the user's own list.
        if (listType == ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL && isOwnList) {
            this.emptyTitle.setText(R.string.suggested_follower_empty_list_email);
            showInviteButton();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the login request started from the empty view sets the flag; the result code is not
        // checked, so any return from that screen marks the next result for logging.
        if (requestCode == 0) {
            this.awaitingLoginResult = true;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.userId = arguments.getString("uid");
            // valueOf needs the listType argument to name a list type constant; a missing or
            // unknown value throws.
            this.listType = ApiRequests.ListType.valueOf(arguments.getString("listType"));
            this.serviceId = arguments.getString("serviceId");
        }
    }

    @Override // app.ui.BaseFragment, androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // The list type must have been set in onCreate, since switching on null throws.
        switch (this.listType) {
            case SUGGESTED_FOLLOWERS:
                this.navSource = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                this.navSource = "find_friends_contacts";
                break;
            default:
                break;
        }
        ViewGroup root = (ViewGroup) layoutInflater.inflate(R.layout.suggested_followers_fragment, null);
        this.recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.layoutManager = linearLayoutManager;
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.emptyView = root.findViewById(R.id.view_empty);
        this.emptyTitle = root.findViewById(R.id.empty_title);
        this.emptyActionButton = root.findViewById(R.id.empty_action_button);
        // The navigation source chosen from the list type is overridden below whenever a service
        // id is present.
        boolean isNotEmpty = !FileUtil.isEmpty(this.serviceId);
        if (this.listType == ApiRequests.ListType.SUGGESTED_FOLLOWERS) {
            boolean needsAccount = isNotEmpty && !"flipboard".equals(this.serviceId);
            boolean hasAccount = FlipboardManager.getSharedInstance().getUser().hasAccount(this.serviceId);
            // A third-party service the user has not connected gets no request and no footer row
            // until an account event turns paging back on.
            if (needsAccount && !hasAccount) {
                this.hasMore = false;
            }
        }
        if (isNotEmpty) {
            String str = this.serviceId;
            if (str.equals(ApiRequests.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                this.navSource = "find_friends_contacts";
            } else {
                switch (str) {
                    case "twitter":
                        this.navSource = "find_friends_twitter";
                        break;
                    case "weibo":
                        this.navSource = "find_friends_weibo";
                        break;
                    case "flipboard":
                        this.navSource = "find_friends_flipboard";
                        break;
                    default:
                        this.navSource = "find_friends";
                        break;
                }
            }
        }
        this.adapter = new SuggestedUsersAdapter(this, this.navSource);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The footer sits at position links.size(), so this fires when the loading row
                // becomes fully visible; the guards in loadMore drop repeated calls.
                if (SuggestedFollowersFragment.this.layoutManager.findLastCompletelyVisibleItemPosition() == SuggestedFollowersFragment.this.links.size()) {
                    SuggestedFollowersFragment.this.loadMore();
                }
            }
        });
        // The subscription is tied to the fragment's lifecycle and handled on the main thread.
        User2.eventBus.events().compose(ActivityTransformers.bindToLifecycle(this)).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<BaseSource>() {
            @Override
            public void accept(BaseSource baseSource) {
                if (baseSource instanceof FollowingChanged) {
                    Section section = ((FollowingChanged) baseSource).getSection();
                    for (int i = 0; i < SuggestedFollowersFragment.this.links.size(); i++) {
                        FeedSectionLink feedSectionLink = SuggestedFollowersFragment.this.links.get(i);
                        // The follow state is copied onto every loaded link whose remote id
                        // matches the changed section.
                        if (feedSectionLink.remoteid.equals(section.getRemoteId())) {
                            feedSectionLink.isFollowingAuthor = section.isFollowing();
                        }
                    }
                } else if (baseSource instanceof AccountRequest) {
                    String serviceId = SuggestedFollowersFragment.this.serviceId;
                    // A newly added account for this list's service turns paging back on and loads
                    // the first page.
                    if (serviceId != null && serviceId.equals(((AccountRequest) baseSource).getAccount().getService())) {
                        SuggestedFollowersFragment.this.hasMore = true;
                        SuggestedFollowersFragment.this.loadMore();
                        SuggestedFollowersFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }).subscribe();
        // The first load starts before updateViews, so with paging on, loading is already true and
        // the empty view stays hidden; without paging, the empty state shows at once.
        loadMore();
        updateViews();
        return root;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        // Releases the contacts cursor if one was ever opened.
        Cursor cursor = this.contactsCursor;
        if (cursor != null) {
            cursor.close();
        }
    }
}
