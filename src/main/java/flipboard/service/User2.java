/*
 * Keeps one user's data in memory and in local tables: accounts, followed sections, magazines and
 * a server-synced UserState. Every change to sections or state runs as a StateMutation through
 * applyMutation under lock, which snapshots the sections into pendingState and arms a timer whose
 * task hands the snapshot to putUserState. syncFromServer and fetchUserInfo pull the server copy,
 * and applyServerState makes the local sections match it, while applyingServerState stops those
 * edits from being pushed back. Table work runs as StorageBundle steps given to runInTable or
 * queryTable, and changes are announced on EVENTS, syncStateEvents and userEvents.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import actions.CrashLogger;
import actions.ItemCallback;
import actions.OnboardingPrefs;

import ads.SectionActions;

import analytics.InMobiHelper;

import app.common.ObjectPool;
import app.common.PackageItemWithoutSection;
import app.common.ResultCallback;
import app.common.StringUtils;

import app.push.FcmRegistrar;

import app.resources.R;

import app.rx.EventBus;
import observers.ObserverAdapter;
import app.rx.TypedEventBus;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.io.FavoritesManager;
import flipboard.io.ItemCache;
import flipboard.json.JsonUtils;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.ValidSectionLink;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.BitmapUtil;
import flipboard.util.FlipLog;
import flipboard.util.SignInManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Response;

import kotlin.jvm.functions.Function1;
import com.google.gson.reflect.TypeToken;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import okhttp3.ResponseBody;

public class User2 extends PackageItemWithoutSection<User2, User2.SyncState, Object> {
    public static final EventBus<BaseSource> EVENTS = new EventBus<>();
    /**
     * Another name for EVENTS: both fields hold the same bus, so a subscriber on either one sees
     * every event posted here.
     */
    public static final EventBus<BaseSource> eventBus = EVENTS;
    /** Posts a {@link UserChanged} whenever the current user is replaced or reloaded. */
    public static final EventBus<UserChanged> changes = new EventBus<>();
    public static final FlipLog log = FlipLog.getLogger("service");
    /**
     * Captured once at construction; the storage steps, the sync timer and the IO thread used
     * below all go through this manager.
     */
    final FlipboardManager manager = FlipboardManager.getSharedInstance();
    /**
     * A pool of MutedAuthor objects that isItemMuted borrows and gives back on every call, instead
     * of allocating one per item check.
     */
    private ObjectPool<Class> classCache = new ObjectPool<>(1, 3);
    public boolean forceSync = false;
    public final EventBus<SyncState> syncStateEvents = new EventBus<>();
    /**
     * Kept in position order, with the cover stories section at index 0. CopyOnWriteArrayList
     * iterators walk a snapshot, so loops here can remove sections without failing. sortSections
     * swaps in a new list, so code still holding the old reference keeps the old order.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections made for lookups by getOrCreateSection and its siblings that the user does not
     * follow. findSection searches them after the followed ones, and removeSectionsForService
     * drops them.
     */
    List<Section> pendingSections = new ArrayList<>(5);
    /**
     * Keyed by Account.getKey(). updateAccounts keeps an entry only when its key equals a
     * "service:userid" string built from the server's list.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);
    /**
     * The last saved UserState.
     */
    UserState currentState;
    /**
     * The UserState that we have yet to sync up.
     */
    public UserState pendingState;
    /** While set, the sync timer pushes no pending state (sign-in sends it itself). */
    public volatile boolean syncPaused;
    /**
     * The time in ms of the last change not yet pushed, or 0 when there is none. The userstate
     * table holds it in whole seconds, so up to a second is lost on a round trip.
     */
    long syncNeededAt;
    /**
     * Only the task stored here may push. scheduleSyncTimer cancels the old task, and a task that
     * runs after being replaced returns at its identity check.
     */
    TimerTask syncTimer;
    /**
     * Guards pendingState, syncTimer and the run of each StateMutation, so a mutation and the
     * snapshot built from it never interleave with a timer push.
     */
    final Object lock = new Object();
    /**
     * True while applyServerState edits the sections. applyMutation then returns early, so
     * removals and adds that copy the server's list are not queued as a new push.
     */
    private boolean applyingServerState;
    long lastRefresh;
    /**
     * Set when fetchUserInfo sends its request; shouldRefreshCoverStories waits 120000 ms, two
     * minutes, after it.
     */
    private long lastUserInfoFetch;
    private SyncState syncState;
    private RecommendedBoards recommendedBoards;
    /**
     * The count of magazine requests still running. fetchMagazines moves it from 0 to 2 and each
     * reply takes one off, so a second fetch cannot start while a pair is out.
     */
    AtomicInteger magazineFetchCount = new AtomicInteger();
    /**
     * Null until loaded from the table or fetched. getMagazines and findMagazineByTarget treat
     * null as not loaded and start a fetch.
     */
    List<Magazine> magazines;
    private SharedPreferences prefs = FlipboardManager.getSharedInstance().getPrefs();
    public final TypedEventBus<ItemFeedback, FeedbackReason> feedbackEvents = new TypedEventBus<>();
    public final TypedEventBus<UserEvent, UserEvent.EventType> userEvents = new TypedEventBus<>();
    /**
     * One-shot callbacks. Each is also registered as an observer, and setSyncState drops all of
     * them once a sync ends in SYNC_FAILED or SYNC_SUCCEEDED.
     */
    private final ArrayList<ResultCallback<User2, SyncState, Object>> syncCallbacks = new ArrayList<>();
    public boolean privateProfile;
    /**
     * Held in memory only; nothing here writes it to storage, so the set starts empty for each new
     * User2.
     */
    private final Set<String> blockedUserIds = Collections.synchronizedSet(new HashSet<String>());
    List<Magazine> contributorMagazines;
    Section homeSection;
    /**
     * Sits at index 0 of sections. removeSection refuses it, and applyMutation leaves it out of
     * the pushed state.
     */
    Section coverStories;
    public int unreadNotificationCount;
    public String uid;

    public static class ItemFeedback extends TypedEventBus.Event<FeedbackReason> {
        public final FeedItem item;

        public ItemFeedback(FeedbackReason feedbackReason, FeedItem feedItem) {
            super(feedbackReason);
            this.item = feedItem;
        }
    }

    public enum FeedbackReason {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        REPORT_PAYWALL,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * SYNC_STARTED makes syncFromServer skip a new request. SYNC_FAILED and SYNC_SUCCEEDED end a
     * sync and clear the one-shot sync callbacks.
     */
    public enum SyncState {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED
    }

    /**
     * source holds a string resource id; the events built in this class pass
     * R.string.contentHidden or R.string.itemHidden.
     */
    @Deprecated
    public static abstract class UserEvent extends TypedEventBus.Event<UserEvent.EventType> {
        public final int source;

        public enum EventType {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }

        public UserEvent(EventType eventType, int source) {
            super(eventType);
            this.source = source;
        }
    }

    public static class SourceMutedEvent extends UserEvent {
        public SourceMutedEvent(int source) {
            super(EventType.SOURCE_MUTED, source);
        }
    }

    public static class ItemHiddenEvent extends UserEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem feedItem, int source) {
            super(EventType.ITEM_HIDDEN, source);
            this.item = feedItem;
        }
    }

    /**
     * run() is called with lock held and returns whether it changed anything; false means
     * applyMutation queues no push.
     */
    public interface StateMutation {
        boolean run();
    }

    public boolean supportsSync() {
        return true;
    }

    public User2(String id) {
        // An empty id or "0" marks an anonymous user, whose crash reports carry a blank user id.
        if (!TextUtils.isEmpty(id) && !id.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId(id);
        } else {
            FirebaseCrashlytics.getInstance().setUserId("");
        }

        uid = id;
        // The row must exist before loading, and before later steps that only update it by uid,
        // such as saveLastRefresh and the syncNeeded write in applyMutation.
        this.insertUserStateIfMissing();

        this.loadUserState();
        // Accounts load before sections because loadSections sets aside sections whose service has
        // no account.
        this.loadAccounts();
        // Loads magazines on the IO thread and posts a UserCallRequest when done, so the
        // constructor does not wait for them.
        loadMagazinesAsync(true);
        this.loadSections();
        // A nonzero syncNeededAt means the last session ended with an unsent change. The null
        // mutation rebuilds pendingState from the loaded sections and schedules a push.
        if (this.syncNeededAt > 0) {
            this.mutateState(null);
        }

        // A saved state counts as an earlier successful sync; without one the user starts in
        // SYNC_FAILED.
        this.syncState = this.hasUserState() ? SyncState.SYNC_SUCCEEDED : SyncState.SYNC_FAILED;

        // The home section is made here only for users with a flipboard account; getHomeSection
        // makes it later for signed-in users who had none.
        if (!this.needsFlipboardAccount()) {
            createHomeSection();
        }

        SharedPreferences sharedPreferences = this.manager.getPrefs();
        // Runs once per install. The flag is set before the IO task is queued, so the items column
        // is cleared at most once, even if the task fails.
        if (!sharedPreferences.getBoolean("has_cleared_old_item_storage", false)) {
            sharedPreferences.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getSharedInstance().runOnIo(new Runnable() {
                @Override
                public void run() {
                    User2.this.clearOldItemStorage();
                }
            });
        }
    }

    /**
     * With an account, marks the sections of that account's service that need an account for
     * update. With null, marks every non-flipboard section whose service now has an account;
     * applyServerState passes null when the server revision matches.
     */
    void updateSectionsForAccount(Account account) {
        for (Section section : this.sections) {
            if (account != null) {
                if (section.needsAccount() && section.getService().equals(account.getService())) {
                    section.setNeedsUpdate(true);
                }
            } else if (!"flipboard".equals(section.getService()) && hasAccount(section.getService())) {
                section.setNeedsUpdate(true);
            }
        }
    }

    private void scheduleSyncTimer(long delay) {
        // Any earlier timer is cancelled first, so a burst of mutations yields one push after the
        // last delay. With no pendingState, no timer is armed.
        synchronized (this.lock) {
            TimerTask timerTask = this.syncTimer;
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (this.pendingState == null) {
                return;
            }

            this.syncTimer = new TimerTask() {
                @Override
                public void run() {
                    // When sync is paused or the device is offline, the task returns and leaves
                    // pendingState in place; rescheduleSync or resumePendingState can send it
                    // later.
                    if (User2.this.syncPaused || !FlipboardManager.getSharedInstance().getNetworkManager().isConnected()) {
                        return;
                    }
                    synchronized (User2.this.lock) {
                        // A task that started running just as a newer one replaced it gives way to
                        // the newer one.
                        if (this != User2.this.syncTimer) {
                            return;
                        }
                        User2.this.syncTimer = null;
                        UserState userState = User2.this.pendingState;
                        // pendingState is cleared before the push, so a mutation made while the
                        // push is in flight builds a new snapshot and arms its own timer.
                        User2.this.pendingState = null;
                        User2.this.syncNeededAt = 0;
                        User2.this.pushState(userState);
                    }
                }
            };

            manager.getTimer().schedule(this.syncTimer, delay);
        }
    }

    private void pushState(UserState userState) {
        // Subscribes with an empty observer only to start the request; the outcome is handled
        // inside putUserState.
        putUserState(userState).subscribe(new ObserverAdapter<>());
    }

    private void insertUserStateIfMissing() {
        // Anonymous users have no userstate row. For signed-in users a row holding only uid is
        // inserted when none exists, so later updates by uid find one.
        if (!hasAccount2()) {
            return;
        }
        this.manager.runInTable("userstate", true, new StorageBundle() {
            @Override
            protected void execute() {
                query("select uid from userstate where uid = ?", User2.this.uid);
                if (!cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uid", User2.this.uid);
                    insert(contentValues);
                    User2.log.info("created userstate for uid=%s", User2.this.uid);
                }
            }
        });
    }

    private void loadUserState() {
        if (!hasAccount2()) {
            return;
        }
        this.manager.runInTable("userstate", true, new StorageBundle() {
            @Override
            protected void execute() {
                query("SELECT * FROM userstate where uid = ?", User2.this.uid);
                // Only the first matching row is read. The state column holds the UserState as
                // JSON bytes, and a null blob leaves currentState unset.
                if (cursor.moveToNext()) {
                    User2.log.info("cursor count: %d", cursor.getCount());
                    byte[] stateBytes = getBlob("state");
                    if (stateBytes != null) {
                        User2.this.currentState = JsonUtils.fromBytes(stateBytes, UserState.class);
                    }

                    // The columns store seconds and are converted to ms here. A nonzero value
                    // means an unsent change was saved last time, so the constructor queues a
                    // fresh push once accounts and sections are loaded.
                    User2.this.syncNeededAt = getLong("syncNeeded") * 1000;

                    // Stored in seconds and converted to ms: a stored 90 becomes 90000.
                    User2.this.lastRefresh = getLong("lastRefresh") * 1000L;
                    User2.log.info("last refresh: %s", new Date(User2.this.lastRefresh));
                }
            }
        });

        // Push settings are sent only when a saved state was loaded; the revision logged is the
        // one last saved locally.
        if (currentState != null) {
            log.info("Revision %d", currentState.getRevision());
            this.manager.updatePushNotificationSettings(this);
        } else {
            log.info("No existing user state for: %s", uid);
        }
    }

    public UserState getUserState() {
        return currentState;
    }

    public boolean hasUserState() {
        // Use `currentState` since mutating the state can set `pendingState` for pushing up the changes to the backend.
        return currentState != null;
    }

    public boolean refreshCoverStories(long minInterval) {
        // Returns true only when minInterval ms have passed since lastRefresh and the network is
        // connected and not on-demand or disabled; a true result also records now as the last
        // refresh. Example: minInterval 600000 with a refresh 300 s ago gives 300000 < 600000, so
        // false and a log of "300 sec".
        long currentTimeMillis = System.currentTimeMillis();
        long lastRefreshTime = this.lastRefresh;
        if (currentTimeMillis - lastRefreshTime < minInterval) {
            log.info("not performing refresh cover stories: only %,d sec since last", (currentTimeMillis - lastRefreshTime) / 1000L);
            return false;
        } else if (!FlipboardManager.getSharedInstance().getNetworkManager().isConnected()) {
            log.info("network not connected");
            return false;
        } else if (FlipboardManager.getSharedInstance().getNetworkManager().isOnDemandOrDisabled()) {
            return false;
        } else {
            saveLastRefresh();
            return true;
        }
    }

    public void saveLastRefresh() {
        // Stored as whole seconds, so loadUserState reads back a rounded-down time: 1234567 ms is
        // saved as 1234 and reloaded as 1234000.
        this.lastRefresh = System.currentTimeMillis();
        this.manager.runInTable("userstate", true, new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("lastRefresh", Long.valueOf(User2.this.lastRefresh / 1000L));
                update(contentValues, "uid = ?", new String[]{User2.this.uid});
            }
        });
    }

    void saveUserState() {
        // Anonymous users keep no stored state.
        if (!this.hasAccount2()) {
            return;
        }

        this.manager.runInTable("userstate", true, new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("state", JsonUtils.toBytes(User2.this.currentState));
                contentValues.put("syncNeeded", Long.valueOf(User2.this.syncNeededAt / 1000L));
                // Works as an upsert by uid: update first, then insert with uid only when no row
                // changed. syncNeeded goes in seconds, so a syncNeededAt of 0 clears the flag.
                if (update(contentValues, "uid = ?", new String[]{User2.this.uid})) {
                    User2.log.debug("updated user state in db");
                } else {
                    contentValues.put("uid", User2.this.uid);
                    insert(contentValues);
                    User2.log.debug("inserted user state in db");
                }
            }
        });
    }

    void loadAccounts() {
        this.manager.runInTable("accounts", true, new StorageBundle() {
            @Override
            protected void execute() {
                query("SELECT * FROM ACCOUNTS where uid = ?", User2.this.uid);
                // Each row becomes an Account read from this bundle's current cursor position and
                // stored under its key; a later row with the same key replaces the earlier one.
                while (cursor.moveToNext()) {
                    Account account = new Account(User2.this, this);
                    User2.this.accounts.put(account.getKey(), account);
                    User2.this.updateCrashUser(account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", this.accounts.size());
    }

    public void saveAccount(final Account account) {
        this.manager.runInTable("accounts", true, new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                Account existing = User2.this.accounts.get(account.getKey());

                contentValues.put("uid", User2.this.uid);
                // The account lives in the descriptor and metaData JSON; the older per-field
                // columns are set to null on every save.
                contentValues.put("descriptor", JsonUtils.toBytes(account.getUserService()));
                contentValues.put("service", (byte[]) null);
                contentValues.put("serviceId", (byte[]) null);
                contentValues.put("name", (byte[]) null);
                contentValues.put("screenName", (byte[]) null);
                contentValues.put("email", (byte[]) null);
                contentValues.put("image", (byte[]) null);
                contentValues.put("profile", (byte[]) null);

                contentValues.put("metaData", JsonUtils.toBytes(account.getMetaData()));

                // An existing entry keeps its row id and its stored metadata object. The write is
                // skipped only when that metadata is not marked modified and the old and new
                // accounts compare equal.
                if (existing != null) {
                    account.setId(existing.getId());
                    account.setMetaData(existing.getMetaData());
                    if (!account.getMetaData().modified && existing.equals(account)) {
                        return;
                    }
                    update(contentValues, "id = ?", new String[]{String.valueOf(existing.getId())});
                    User2.log.info("Updated account: %s:%s", account.getService(), existing.getId());
                    User2.this.accounts.put(account.getKey(), account);
                } else {
                    // insert returns the new row id. A negative id is not logged, but the account
                    // is still added to the map and announced.
                    account.setId(insert(contentValues));
                    if (account.getId() >= 0) {
                        User2.log.debug("added account: %s", account);
                    }
                    User2.this.accounts.put(account.getKey(), account);
                    // Only a newly added account posts AccountRequest and marks its service's
                    // sections for update; an update to an existing account does neither.
                    User2.EVENTS.emit(new AccountRequest(User2.this, account));
                    User2.this.updateSectionsForAccount(account);
                }

                // Cleared after the write, so the next save of an unchanged account can be skipped
                // by the check above.
                account.getMetaData().modified = false;
                User2.this.updateCrashUser(account);
                // Saving a flipboard account starts push registration for the current user, on
                // both insert and update.
                if ("flipboard".equals(account.getService())) {
                    FcmRegistrar.registerCurrentUser();
                }
            }
        });
    }

    public void removeAccounts(final List<Account> list) {
        this.manager.runInTable("accounts", true, new StorageBundle() {
            @Override
            protected void execute() {
                // One args array is reused for each delete. Every removed account posts its own
                // UserRequest, so an empty list posts nothing.
                String[] args = new String[1];
                for (Account account : list) {
                    args[0] = String.valueOf(account.getId());
                    User2.log.info("removing account: %s", account);
                    delete("id = ?", args);
                    User2.this.accounts.remove(account.getKey());
                    User2.this.clearCrashUser(account);
                    User2.EVENTS.emit(new UserRequest(User2.this));
                }
            }
        });
    }

    private void updateCrashUser(Account account) {
        // Only flipboard accounts touch crash and ad-id reporting. The email comes from the
        // flipboard account read back through findAccount, and is sent only when that account has
        // service info.
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getUsername());
            Account flipboardAccount = findAccount("flipboard");
            if (flipboardAccount != null) {
                UserService userService = flipboardAccount.getUserService();
                if (userService != null) {
                    InMobiHelper.pushUnifiedIds(userService.getEmail());
                }
            }
        }
    }

    private void clearCrashUser(Account account) {
        // The mirror of updateCrashUser: only removing a flipboard account blanks the username key
        // and resets the ad helper.
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
            InMobiHelper.reset();
        }
    }

    void loadMagazinesAsync(boolean async) {
        // With async true, loads on the IO thread and then posts UserCallRequest; with false,
        // loads on the calling thread and posts nothing.
        if (async) {
            FlipboardManager.getSharedInstance().runOnIo(new Runnable() {
                @Override
                public void run() {
                    User2.this.loadMagazines();
                    User2.EVENTS.emit(new UserCallRequest(User2.this));
                }
            });
            return;
        }
        loadMagazines();
    }

    void loadMagazines() {
        final List<Magazine> ownMagazines = new ArrayList<>();
        final List<Magazine> contributed = new ArrayList<>();
        manager.queryTable("magazines", new StorageBundle() {
            @Override
            protected void execute() {
                if (tableExists("magazines")) {
                    // Rows come with own magazines (contributor 0) first, then contributed ones,
                    // each group in id order.
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", User2.this.uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getBoolean("contributor")) {
                            contributed.add(magazine);
                        } else {
                            ownMagazines.add(magazine);
                        }
                    }
                    return;
                }
                User2.log.warn("Unable to load magazines because table doesn't exist");
            }
        });
        // Both fields always get a non-null list here, even when the table is missing, so
        // getMagazines treats the user as loaded and does not fetch.
        this.magazines = ownMagazines;
        this.contributorMagazines = contributed;
        log.debug("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    public void saveMagazines(final List<Magazine> magazineList, final boolean contributor) {
        FlipboardManager.getSharedInstance().queryTable("magazines", new StorageBundle() {
            @Override
            protected void execute() {
                // Replaces all stored magazines of one kind for this user: rows with the same
                // contributor flag are deleted, then the list is inserted in order. An empty list
                // just clears that kind, and the other kind is untouched.
                if (tableExists("magazines")) {
                    delete("uid = ? AND contributor = ?", new String[]{User2.this.uid, contributor ? "1" : "0"});
                    int size = magazineList.size();
                    for (int i = 0; i < size; i++) {
                        Magazine magazine = magazineList.get(i);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("uid", User2.this.uid);
                        contentValues.put("contributor", Boolean.valueOf(contributor));
                        contentValues.put("descriptor", JsonUtils.toBytes(magazine));
                        insert(contentValues);
                    }
                    return;
                }
                User2.log.warn("Unable to save magazines because table doesn't exist");
            }
        });
    }

    public void syncDown() {
        syncFromServer(null);
    }

    public void addSyncCallback(ResultCallback<User2, SyncState, Object> resultCallback) {
        // Held under syncCallbacks' own monitor, which setSyncState also takes when it drops them.
        synchronized (this.syncCallbacks) {
            this.syncCallbacks.add(resultCallback);
            addObserver(resultCallback);
        }
    }

    public void syncFromServer(final ResultCallback<User2, SyncState, Object> resultCallback) {
        if (resultCallback != null) {
            addSyncCallback(resultCallback);
        }

        // Unsent local changes win. While a push is pending the down sync reports failure instead
        // of fetching a copy that would overwrite them.
        if (this.pendingState != null) {
            setSyncState(SyncState.SYNC_FAILED);
            return;
        }
        if (!hasAccount2()) {
            setSyncState(SyncState.SYNC_FAILED);
            return;
        }

        // A callback passed during a running sync is still registered above, so it hears the
        // result of that sync.
        if (this.syncState == SyncState.SYNC_STARTED) {
            FlipLog.mainLogger.debug("Not doing a down sync: one is already running");
            return;
        }

        setSyncState(SyncState.SYNC_STARTED);
        FlipboardApi client = FlipboardManager.getSharedInstance().getFlapClient().getClient();
        UserState userState = this.currentState;
        // Sends the local revision, or -1 with no saved state. An unsuccessful reply throws, so
        // doOnError reports SYNC_FAILED. An empty reply with local state, or an older server
        // revision, makes mutateState(null) push the local copy; an empty reply without local
        // state changes nothing. Otherwise applyServerState takes the server copy.
        client.getUserState(userState == null ? -1 : userState.getRevision()).subscribeOn(Schedulers.io()).doOnNext(new Consumer<UserState>() {
            @Override
            public void accept(UserState result) {
                if (!result.success) {
                    throw new RuntimeException(result.errormessage);
                } else if (result.empty()) {
                    if (User2.this.currentState != null) {
                        User2.this.mutateState(null);
                    }
                } else if (result.getRevision() < User2.this.getRevision()) {
                    User2.this.mutateState(null);
                } else {
                    User2.this.applyServerState(result);
                }
                User2.this.setSyncState(SyncState.SYNC_SUCCEEDED);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                User2.log.info("GetState failure: %s", error);
                User2.this.setSyncState(SyncState.SYNC_FAILED);
            }
        }).subscribe(new ObserverAdapter<>());
    }

    void applyServerState(UserState userState) {
        // A reply without state is reported and ignored.
        if (userState.state == null) {
            CrashLogger.report(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        int localRevision = getRevision();
        // Same revision: there is nothing to take, but the account sections are still marked for
        // update.
        if (userState.getRevision() == localRevision) {
            log.info("sync not required: revision %d", localRevision);
            updateSectionsForAccount(null);
            return;
        }

        // The server kept its copy unchanged but numbered it lower, so the local sections stay and
        // only the revision number is taken.
        if (userState.state.unmodified && userState.getRevision() < localRevision) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", localRevision, userState.getRevision());
            CrashLogger.report(new IllegalStateException("State is unmodified, but the revision is different"), null);
            // keep the local state but take the revision from the server
            this.currentState.state.revision = userState.state.revision;
            return;
        }

        // A reply with no sections is reported and ignored, rather than clearing every followed
        // section.
        if (userState.state.data == null || userState.state.data.tocSections == null || userState.state.data.tocSections.isEmpty()) {
            CrashLogger.report(new IllegalStateException("State from the server is not acceptable"), JsonUtils.toJson(userState));
            return;
        }

        // The server copy replaces the local one and is saved with syncNeeded cleared before the
        // section list is touched.
        this.currentState = userState;
        this.syncNeededAt = 0;
        saveUserState();

        Set<String> remoteIds = new HashSet<>();
        for (TocSection tocSection : userState.state.data.tocSections) {
            remoteIds.add(tocSection.getRemoteid());
        }

        log.info("sync: server sections: %s", remoteIds);
        if (remoteIds.size() == 0) {
            log.error("refusing to nuke all my sections on a user sync: %s", userState);
            return;
        }

        // Set before any section edit and cleared in finally, even on an exception, so none of the
        // removeSection or addSectionInternal calls below queue a push.
        this.applyingServerState = true;
        FlipboardManager sharedInstance = FlipboardManager.getSharedInstance();
        try {
            // Walks from the end, so a removal does not shift the indices still to be visited.
            // Cover stories survives because removeSection refuses it, and reorder is off because
            // the loop below sets every position.
            for (int index = this.sections.size(); --index >= 0;) {
                Section section = this.sections.get(index);

                if (remoteIds.contains(section.getRemoteId()) || remoteIds.contains(section.getRemoteId())) {
                    log.info("keep section %s", section);
                } else {
                    removeSection(section, false, false, null, null);
                }
            }

            boolean changed = false;
            boolean added = false;
            // Server sections get positions from 1, after the cover stories slot.
            // addSectionInternal returns the existing section when one matches, so identity tells
            // new sections from existing ones. Example: local [cover, B at 1] and server [A, B]: A
            // is inserted at index 1 with position 1, then B comes back as existing, moves from 1
            // to 2 and is saved, so changed is true and the list is sorted.
            int pos = 1;
            for (TocSection tocSection : userState.state.data.tocSections) {
                Section section = new Section(tocSection);
                Section section2 = addSectionInternal(section, pos, false, false, false, null, null, null, true);

                boolean wasAdded = section2 == section;
                added |= wasAdded;

                if (section2.getPosition() != pos) {
                    section2.setPosition(pos);
                    changed = true;
                    saveSection(section2);
                }

                if (wasAdded) {
                    // New sections have no items yet, so they are flagged for loading;
                    // refreshSectionsIfNeeded below starts that when anything was added.
                    section2.setNeedsUpdate(true);
                }

                pos++;
            }

            // One ToggleRequest is posted either way; sorting is needed only when an existing
            // section's position changed.
            if (changed) {
                sortSections();
                EVENTS.emit(new ToggleRequest(this));
            } else if (added) {
                EVENTS.emit(new ToggleRequest(this));
            }

            if (added) {
                FlipboardManager.getSharedInstance().refreshSectionsIfNeeded(this.sections);
            }

            sharedInstance.updatePushNotificationSettings(this);
        } finally {
            this.applyingServerState = false;
        }
    }

    void setSyncState(SyncState state) {
        // notifyCallbacks runs with the state before the one-shot callbacks are dropped, so they
        // still receive the final SYNC_FAILED or SYNC_SUCCEEDED. SYNC_STARTED and
        // SYNC_NOT_REQUIRED leave them registered.
        this.syncState = state;
        syncStateEvents.emit(state);
        notifyCallbacks(state, null);
        if (state == SyncState.SYNC_FAILED || state == SyncState.SYNC_SUCCEEDED) {
            synchronized (this.syncCallbacks) {
                Iterator<ResultCallback<User2, SyncState, Object>> it = this.syncCallbacks.iterator();
                while (it.hasNext()) {
                    removeObserver(it.next());
                }
                this.syncCallbacks.clear();
            }
        }
    }

    void loadSections() {
        final List<Section> orphanedSections = new ArrayList<>();
        FlipboardManager sharedInstance = FlipboardManager.getSharedInstance();
        sharedInstance.runInTable("sections", true, new StorageBundle() {
            @Override
            protected void execute() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", User2.this.uid);
                while (cursor.moveToNext()) {
                    Section section = Section.fromDatabase(this);
                    if (section != null) {
                        // Only the first cover stories row is used; later ones are skipped but
                        // stay in the table. A section that needs an account the user lacks is set
                        // aside as an orphan instead of loaded.
                        if (section.isCoverStories()) {
                            if (User2.this.coverStories != null) {
                                continue;
                            } else {
                                User2.this.coverStories = section;
                            }
                        } else if (section.needsAccount() && !User2.this.hasAccount(section.getService())) {
                            orphanedSections.add(section);
                            continue;
                        }

                        // Every loaded section except cover stories is marked as in the table of
                        // contents.
                        if (!section.isCoverStories()) {
                            section.setInToc(true);
                        }

                        User2.this.sections.add(section);
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", this.sections.size(), this.coverStories);
        // Without a stored cover stories row, a new one is made and flagged for update;
        // addSectionInternal puts the cover stories section at index 0 whatever index it is given.
        if (this.coverStories == null) {
            this.coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            // Use an asynchronous update to save the section
            FlipboardManager.getSharedInstance().runOnIo(new Runnable() {
                @Override
                public void run() {
                    User2.this.addSectionAtEnd(User2.this.coverStories, false, true, null, null, null);
                }
            });
            this.coverStories.setNeedsUpdate(true);
        }
        sortSections();
        // After the sort, cover stories is forced to index 0 and every section is renumbered from
        // 0. Example: positions A=1, B=2, cover=3 sort to [A, B, cover] and become [cover=0, A=1,
        // B=2]. These new positions are not written to the table here.
        if (this.coverStories.getPosition() != 0) {
            this.sections.remove(this.coverStories);
            this.sections.add(0, this.coverStories);
            int position = 0;
            for (Section next : this.sections) {
                next.setPosition(position);
                position++;
            }
        }
        // Orphans are deleted from the table, and mutateState(null) queues a push of the sections
        // without them.
        if (orphanedSections.size() > 0) {
            sharedInstance.runInTable("sections", true, new StorageBundle() {
                @Override
                protected void execute() {
                    Iterator<Section> it = orphanedSections.iterator();
                    while (it.hasNext()) {
                        delete("id = ?", new String[]{String.valueOf(it.next().getId())});
                    }
                }
            });
            mutateState(null);
        }

        // Posted on every load, whether or not anything changed.
        EVENTS.emit(new ToggleRequest(this));
    }

    private void createHomeSection() {
        // The home section is not added to sections; findSection reaches it through
        // getHomeSection.
        Section section = new Section(Section.HOME_REMOTE_ID, null, null, "flipboard", null, false);
        this.homeSection = section;
        section.setHome(true);
    }

    public void clearOldItemStorage() {
        this.manager.queryTable("sections", new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("items", (byte[]) null);

                // The update has no where clause, so it clears items in every row of the table,
                // for all users. An empty table also changes no rows and is logged as an error.
                if (db.update(table, contentValues, null, null) < 1) {
                    FlipLog.mainLogger.error("Unable to clear old item storage");
                }
            }
        });
    }

    public void saveSection(final Section section) {
        final long startTime = System.currentTimeMillis();
        // Item metadata is written to disk first; the table row then gets the descriptor JSON and
        // the position.
        ItemCache.saveMetaToDisk(section);
        this.manager.queryTable("sections", new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("descriptor", JsonUtils.toBytes(section.getDescriptor()));
                contentValues.put("pos", Integer.valueOf(section.getPosition()));

                // The meta is marked unmodified when the storage step runs, before the result of
                // the update is known.
                section.getMeta().setModified(false);

                // Clear the columns whose data now lives in the descriptor.
                contentValues.put("items", (byte[]) null);
                contentValues.put("sectionId", (byte[]) null);
                contentValues.put("title", (byte[]) null);
                contentValues.put("service", (byte[]) null);
                contentValues.put("image", (byte[]) null);
                contentValues.put("remoteId", (byte[]) null);
                contentValues.put("unreadRemoteId", (byte[]) null);
                contentValues.put("private", (byte[]) null);
                contentValues.put("unreadRemoteId", (byte[]) null);
                contentValues.put("tocItem", (byte[]) null);
                contentValues.put("metaData", (byte[]) null);

                if (update(contentValues, "id = ?", new String[]{String.valueOf(section.getId())})) {
                    User2.log.info("Saved section %s, %s items: %,d ms", section.getTitle(), section.getItems().size(), System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    public boolean mutateState(StateMutation stateMutation) {
        // Debounces pushes by 5000 ms: three changes made two seconds apart each rearm the timer,
        // and one push goes out five seconds after the last.
        return applyMutation(stateMutation, 5000L);
    }

    public boolean applyMutation(StateMutation stateMutation, long delay) {
        boolean changed;
        synchronized (this.lock) {
            // A null mutation counts as a change; callers pass null to push the current sections
            // without editing anything.
            if (stateMutation == null) {
                changed = true;
            } else {
                changed = stateMutation.run();
            }

            // No push is queued for users without a server account or for local-only users, unless
            // forceSync is set; nor while applyServerState runs, nor when nothing changed. The
            // mutation's own result is returned.
            boolean localOnly = !this.forceSync && (isLocalOnly() || !hasAccount2());
            if (localOnly || this.applyingServerState || !changed) {
                return changed;
            }

            // With only the cover stories section left, the state is not pushed and false is
            // returned, even though the mutation already ran.
            if (this.sections.size() <= 1) {
                log.error("not sync'ng after state change: there's only %d sections on client!", this.sections.size());
                return false;
            }

            // The snapshot is built from currentState and then gets every section except cover
            // stories, in list order, as a TocSection.
            this.pendingState = newUserStateSnapshot();
            this.syncNeededAt = System.currentTimeMillis();

            for (Section section : this.sections) {
                if (section == this.coverStories) {
                    continue;
                }
                this.pendingState.addSection(section.toTocSection());
            }

            // Offline, the pending snapshot stays, but no timer is armed and syncNeeded is not
            // written; rescheduleSync or resumePendingState can send it later.
            if (!FlipboardManager.getSharedInstance().getNetworkManager().isConnected()) {
                return true;
            }

            scheduleSyncTimer(delay);
        }

        // The syncNeeded seconds are written outside the lock. A restart before the push then sees
        // the flag, and the constructor queues the push again.
        this.manager.runInTable("userstate", true, new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("syncNeeded", Long.valueOf(User2.this.syncNeededAt / 1000L));
                update(contentValues, "uid = ?", new String[]{User2.this.uid});
            }
        });
        return true;
    }

    public UserState newUserStateSnapshot() {
        // uid must parse as a long; the pending state carries that number and is built from
        // currentState.
        return new UserState(Long.parseLong(this.uid), this.currentState);
    }

    public void removeAllSections() {
        // The item cache is cleared first. Each removeSection call runs its own nested
        // mutateState; Java monitors are reentrant, so it can take lock while the outer mutation
        // holds it. Walking from the end keeps indices valid, and cover stories stays because
        // removeSection refuses it.
        ItemCache.clearAll();
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                int size = User2.this.sections.size();
                while (--size >= 0) {
                    User2.this.removeSection(User2.this.sections.get(size), true, false, null, null);
                }
                return true;
            }
        });
    }

    public Account findAccount(String service) {
        // Returns the first account whose service matches; with two accounts for one service,
        // which one is found depends on the map's iteration order.
        for (Account next : this.accounts.values()) {
            String accountService = next.getService();
            if (accountService != null && accountService.equals(service)) {
                return next;
            }
        }
        return null;
    }

    /** The same as findAccount, under the name most callers use. */
    public Account getAccount(String service) {
        return findAccount(service);
    }

    public List<WebLink> getAccountLinks(String service) {
        // An empty list, not null, when the service is null, has no account, or has no links.
        List<WebLink> links = Collections.emptyList();
        if (service != null) {
            Account account = findAccount(service);
            if (!(account == null || account.getUserService() == null || account.getUserService().getLinks() == null)) {
                links = account.getUserService().getLinks();
            }
        }
        return links;
    }

    public String getAccountUsername(String service) {
        Account account = findAccount(service);
        if (account != null) {
            return account.getUsername();
        }
        return null;
    }

    public String getAccountToken(String service) {
        Account account = findAccount(service);
        if (account != null) {
            return account.getToken();
        }
        return null;
    }

    public String getServiceNames() {
        Map<String, Account> map = this.accounts;
        // Comma-separated in map order, e.g. "flipboard, other" for two accounts; an empty string
        // when there are none.
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<Account> it = this.accounts.values().iterator();
        while (it.hasNext()) {
            sb.append(it.next().getService());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public String getServiceStateHtml(String service) {
        ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(service);
        // Only server-provided subscription services get HTML; others return null, as does an
        // account that is both subscribed and entitled. isPhone picks the phone or tablet variant,
        // and an unauthenticated user falls back to the generic HTML when the device-specific one
        // is null.
        if (configService.fromServer && configService.isSubscriptionService) {
            boolean phone = FlipboardManager.getSharedInstance().isPhone();
            Account account = findAccount(configService.id);
            // Subscribing is offered only when subscriptions are allowed globally and either there
            // is no account yet or the account allows it.
            boolean allowedToSubscribe = FlipboardManager.subscriptionsAllowed && (account == null || account.getUserService().getAllowedToSubscribe());
            if (account == null) {
                String html = phone ? configService.stateNonAuthenticatedSmartphoneHTML(allowedToSubscribe) : configService.stateNonAuthenticatedTabletHTML(allowedToSubscribe);
                return html == null ? FlipboardManager.getSharedInstance().resolveHtml(configService.stateNonAuthenticatedHTML) : html;
            } else if (!account.isSubscribed()) {
                return phone ? configService.stateAuthenticatedNonSubscriberSmartphoneHTML(allowedToSubscribe) : configService.stateAuthenticatedNonSubscriberTabletHTML(allowedToSubscribe);
            } else if (!account.isEntitled()) {
                return phone ? configService.stateAuthenticatedNonEntitledSmartphoneHTML(allowedToSubscribe) : configService.stateAuthenticatedNonEntitledTabletHTML(allowedToSubscribe);
            }
        }
        return null;
    }

    public String getServiceSubscriptionState(String service) {
        ConfigService configService = FlipboardManager.getSharedInstance().getConfigService(service);
        // For subscription services, no account or not subscribed gives "needsSubscription",
        // subscribed but not entitled gives "needsUpgrade", and otherwise "subscribed"; other
        // services give null.
        if (configService.fromServer && configService.isSubscriptionService) {
            Account account = findAccount(configService.id);
            if (account == null || !account.isSubscribed()) {
                return "needsSubscription";
            }
            return account.isEntitled() ? "subscribed" : "needsUpgrade";
        }
        return null;
    }

    public Observable<UserState> putUserState(final UserState userState) {
        synchronized (this.lock) {
            // The armed timer is cancelled so it does not push again; the caller's state takes its
            // place. pendingState is left as it is.
            TimerTask timerTask = this.syncTimer;
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
        return FlipboardManager.getSharedInstance().getFlapClient().syncUserState(userState).doOnNext(new Consumer<UserState>() {
            @Override
            public void accept(UserState result) {
                // An anonymous user that the server assigned an id takes it as its uid.
                if (result.userid > 0L && !User2.this.hasAccount2()) {
                    User2.this.setUid(String.valueOf(result.userid));
                }

                // On success, the sent state becomes currentState with the server's revision and
                // is saved, then each section's position is reset to its list index, so the third
                // section gets 2. These positions are not written to the table here.
                if (result.success) {
                    UserState savedState = User2.this.currentState = userState;
                    User2.log.info("put state succeeded: revision %s => %s", savedState.state.revision, result.getRevision());
                    User2.this.currentState.state.revision = result.getRevision();
                    User2.this.saveUserState();

                    User2.this.setSyncState(SyncState.SYNC_SUCCEEDED);

                    int size = User2.this.sections.size();
                    while (--size >= 0) {
                        Section section = User2.this.sections.get(size);
                        if (section.getPosition() != size) {
                            section.setPosition(size);
                        }
                    }
                } else {
                    // When the put is refused, the server copy is fetched again and the sync state
                    // follows that fetch; fetchUserInfo reports failure at once if a newer change
                    // is pending.
                    User2.log.info("put state failed: %s", result);
                    User2.this.fetchUserInfo(new ApiRequests.RequestCallback() {
                        @Override
                        public void onFailure(String message) {
                            User2.this.setSyncState(SyncState.SYNC_FAILED);
                        }

                        @Override
                        public void onSuccess(Object response) {
                            User2.this.setSyncState(SyncState.SYNC_SUCCEEDED);
                        }
                    });
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                User2.log.info("PutState failure: %s", error);
                User2.this.setSyncState(SyncState.SYNC_FAILED);
            }
        });
    }

    public int getRevision() {
        // -1 stands for no saved state; syncFromServer sends it as the revision, and
        // applyServerState compares against it.
        UserState userState = this.currentState;
        if (userState == null) {
            return -1;
        }
        return userState.getRevision();
    }

    public boolean hasAccount(String service) {
        return findAccount(service) != null;
    }

    public String getAccountStatus(String service) {
        // Checked in order, so an entitled account reports "entitled" even when it is also
        // subscribed; no account gives "unauthenticated".
        Account account = findAccount(service);
        if (account == null) {
            return "unauthenticated";
        }
        if (account.isEntitled()) {
            return "entitled";
        }
        if (account.isSubscribed()) {
            return "subscribed";
        }
        return "authenticated";
    }

    public boolean hasSections() {
        List<Section> list = this.sections;
        if (list == null || list.isEmpty()) {
            return false;
        }
        return true;
    }

    public void removeSectionsForService(String service) {
        // Matches are collected first and removed afterwards. Pending ones are just dropped from
        // their list; followed ones go through removeSection with reorder and no tracking.
        final List<Section> toRemove = new ArrayList<>();
        final List<Section> pendingToRemove = new ArrayList<>();
        forEachSectionOfService(service, new ItemCallback<Section>() {
            @Override
            public void onResult(Section section) {
                if (User2.this.pendingSections.contains(section)) {
                    pendingToRemove.add(section);
                } else {
                    toRemove.add(section);
                }
            }
        });
        for (Section next : pendingToRemove) {
            this.pendingSections.remove(next);
        }
        for (Section next : toRemove) {
            removeSection(next, true, false, null, null);
        }
    }

    public void updateAccounts(List<UserService> userServices) {
        // Keys are built as "service:userid". A stored account whose key is not among them is
        // removed, and a null list removes every account.
        Set<String> keys = new HashSet<>(30);
        if (userServices != null) {
            for (UserService service : userServices) {
                keys.add(service.getService() + ":" + service.getUserid());
            }
        }
        List<Account> removed = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!keys.contains(entry.getKey())) {
                removed.add(entry.getValue());
            }
        }
        removeAccounts(removed);
        if (userServices != null) {
            for (UserService service : userServices) {
                UserService existing = findUserService(service.getService());
                if (existing != null && !existing.equals(service)) {
                    continue;
                }
                // saveAccount decides between insert and update by the account's key.
                saveAccount(new Account(this, service));
            }
        }
    }

    private boolean removeSection(final Section section, boolean reorder, final boolean track, final String navFrom, final String method) {
        // Cover stories can never be removed: false is returned and nothing happens.
        if (section == this.coverStories) {
            return false;
        }

        boolean removed = mutateState(new StateMutation() {
            @Override
            public boolean run() {
                // Found by list index when the mutation runs. A section not in the list makes the
                // mutation return false, so no row is deleted and no event is posted.
                int indexOf = User2.this.sections.indexOf(section);
                if (indexOf < 0) {
                    User2.log.warn("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
                User2.this.sections.remove(indexOf);
                section.setInToc(false);
                User2.log.debug("removed section: %s", section);
                // Unsubscribe usage is recorded only when track is set; ad id is added only when
                // positive, and method only when given.
                if (track) {
                    UsageEvent create = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    create.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    create.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                    create.set(UsageEvent.CommonEventData.nav_from, navFrom);
                    create.set(UsageEvent.CommonEventData.type, section.getFeedType());
                    if (section.getAdId() > 0) {
                        create.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(section.getAdId()));
                    }
                    create.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                    create.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                    if (method != null) {
                        create.set(UsageEvent.CommonEventData.method, method);
                    }
                    create.submit();
                }
                return true;
            }
        });
        // The follow-up work runs only after a successful removal: the row is deleted and the item
        // cache cleared.
        if (removed) {
            this.manager.runInTable("sections", true, new StorageBundle() {
                @Override
                protected void execute() {
                    delete("id = ?", new String[]{String.valueOf(section.getId())});
                }
            });
            ItemCache.clearSection(section);
            // reorder renumbers the remaining sections and saves the moved ones; without it only a
            // ToggleRequest is posted, for callers such as applyServerState that set positions
            // themselves.
            if (reorder) {
                reorderSections(this.sections, true);
            } else {
                EVENTS.emit(new ToggleRequest(this));
            }
            // An id of 0 marks the section as no longer stored.
            section.setId(0);
            EVENTS.emit(new FollowingChanged(this, section));
        }

        return removed;
    }

    public void removeDuplicateSections() {
        // Keeps the first section for each remoteId in list order and removes later ones; the loop
        // walks the list as it was when it began, so removals do not disturb it.
        Set<String> remoteIds = new HashSet<>();
        for (Section next : this.sections) {
            if (!remoteIds.add(next.getRemoteId())) {
                removeSection(next, true, false, null, null);
            }
        }
    }

    public Section getCoverStories() {
        return this.coverStories;
    }

    public void replaceMagazine(Magazine magazine) {
        // Replaces the first magazine with the same target at the same index. With no match the
        // list is unchanged, but UserCallRequest is posted anyway.
        int size = this.magazines.size();
        for (int i = 0; i < size; i++) {
            if (this.magazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                this.magazines.remove(i);
                this.magazines.add(i, magazine);
                break;
            }
        }
        EVENTS.emit(new UserCallRequest(this));
    }

    public void resumePendingState() {
        // On the IO thread, a pending snapshot is pushed at once, without the timer, the
        // syncPaused flag or the network check. With nothing pending and this user no longer the
        // manager's current user, this user's tables are cleared.
        this.manager.runOnIo(new Runnable() {
            @Override
            public void run() {
                UserState userState = User2.this.pendingState;
                if (userState != null) {
                    User2.this.pendingState = null;
                    User2.this.syncNeededAt = 0;
                    User2.this.pushState(userState);
                } else if (!User2.this.uid.equals(User2.this.manager.getUser().uid)) {
                    User2.this.manager.clearUserTables(User2.this);
                }
            }
        });
    }

    public boolean hasAccount2() {
        // Null or "0" is the anonymous uid; any other value, an empty string included, counts as
        // signed in.
        String id = this.uid;
        if (id == null || id.equals("0")) {
            return false;
        }
        return true;
    }

    /** The same as hasAccount2: the user is signed in to a server account. */
    public boolean isLoggedIn() {
        return hasAccount2();
    }

    /** The same as hasAccount2, under the name other callers use. */
    public boolean isSignedIn() {
        return hasAccount2();
    }

    public void removeMagazine(String magazineTarget) {
        // Dropping an own magazine also unfollows its section, with usage tracking.
        // UserCallRequest is posted even when the target is unknown.
        Magazine magazine = findMagazine(magazineTarget);
        if (magazine != null) {
            this.magazines.remove(magazine);
            Section section = findSectionByRemoteId(magazine.remoteid);
            if (section != null && removeSection(section, true, true, null, null)) {
                log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        EVENTS.emit(new UserCallRequest(this));
    }

    public Magazine findMagazine(String magazineTarget) {
        List<Magazine> list = this.magazines;
        if (list == null) {
            return null;
        }
        for (Magazine next : list) {
            if (next.magazineTarget.equals(magazineTarget)) {
                return next;
            }
        }
        return null;
    }

    public Magazine findMagazineByTarget(String magazineTarget) {
        // Unlike findMagazine, a list that is not loaded starts fetchMagazines and gives null for
        // now; a later call finds the magazine once the fetch has filled the list.
        if (magazineTarget == null) {
            return null;
        }
        List<Magazine> list = this.magazines;
        if (list != null) {
            for (Magazine next : list) {
                if (next.magazineTarget.equals(magazineTarget)) {
                    return next;
                }
            }
            return null;
        }
        fetchMagazines();
        return null;
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        // Searches own magazines first, then contributed ones.
        for (Magazine magazine : getAllMagazines()) {
            if (magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    public boolean isOwnMagazine(Section section) {
        if (!section.isMagazine()) {
            return false;
        }
        // Own means the magazine's author userid equals this user's uid, not just that the
        // magazine is in the list.
        Magazine magazine = findMagazineByTarget(section.getMeta().getMagazineTarget());
        return magazine != null && uid.equals(magazine.author.userid);
    }

    public boolean isContributorMagazineSection(Section section) {
        if (contributorMagazines != null) {
            String remoteId = section.getRemoteId();
            // Magazine remoteids are compared with the "auth/" prefix, so a bare id such as "x" is
            // matched as "auth/x".
            if (!remoteId.startsWith("auth/")) {
                remoteId = "auth/" + remoteId;
            }
            for (Magazine magazine : contributorMagazines) {
                if (magazine.remoteid.equals(remoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", this.magazineFetchCount);
        // Skipped without a flipboard account, and compareAndSet(0, 2) starts the pair only when
        // none is out. UserCallRequest is posted when a success brings the count to 0: both
        // succeed, or one fails first and the other then succeeds. If both fail, or the success
        // comes before the failure, nothing is posted. The uid sent is the manager's current
        // user's.
        if (!needsFlipboardAccount() && this.magazineFetchCount.compareAndSet(0, 2)) {
            FlipboardManager.getSharedInstance().getFlapClient().getClient().getMagazines(FlipboardManager.getSharedInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    User2.this.magazines = magazineListResult.magazines;
                    // A reply without magazines is stored as an empty list, so getMagazines will
                    // not fetch again.
                    if (User2.this.magazines == null) {
                        User2.this.magazines = new ArrayList<>();
                    }

                    User2.this.saveMagazines(User2.this.magazines, false);
                    if (User2.this.magazineFetchCount.decrementAndGet() == 0) {
                        User2.EVENTS.emit(new UserCallRequest(User2.this));
                    }
                }

                @Override
                public void onError(Throwable error) {
                    User2.this.magazineFetchCount.decrementAndGet();
                    User2.log.debug("failure fetching magazines: %s", error);
                }
            });
            FlipboardManager.getSharedInstance().getFlapClient().getClient().getContributorMagazines(FlipboardManager.getSharedInstance().getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    User2.this.contributorMagazines = magazineListResult.magazines;
                    if (User2.this.contributorMagazines == null) {
                        // Contributed magazines fall back to an immutable empty list, unlike the
                        // own list above.
                        User2.this.contributorMagazines = Collections.emptyList();
                    }

                    User2.this.saveMagazines(User2.this.contributorMagazines, true);
                    if (User2.this.magazineFetchCount.decrementAndGet() == 0) {
                        User2.EVENTS.emit(new UserCallRequest(User2.this));
                    }
                }

                @Override
                public void onError(Throwable error) {
                    User2.this.magazineFetchCount.decrementAndGet();
                    User2.log.debug("failure fetching contributor magazines: %s", error);
                }
            });
        }
    }

    public void addMagazine(Magazine magazine) {
        // Prepends, and only when the list is loaded; otherwise the magazine is dropped and no
        // event is posted.
        List<Magazine> list = this.magazines;
        if (list != null) {
            list.add(0, magazine);
            EVENTS.emit(new MagazineRequest(this, magazine.remoteid));
        }
    }

    private static void invokeCallback(Function1 callback, Section section) throws Throwable {
        if (callback != null) {
            callback.invoke(section);
        }
    }

    public void addSectionAsync(Section section, boolean track, boolean notifyChange, String navFrom, String origin, Ad ad, String method, final Function1<Section, Unit> callback) {
        // The add runs on the IO thread through followAuthor, and the callback runs on the main
        // thread with the section returned, which is the existing one when the user already
        // follows it.
        Observable.just(section).subscribeOn(Schedulers.io())
                .map(item -> addSectionWithAd(track, notifyChange, navFrom, origin, ad, method, item))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(item -> invokeCallback(callback, item)).subscribe();
    }

    public Section addSectionAtEnd(Section section, boolean track, boolean notifyChange, String navFrom, String origin, String method) {
        // Passes index -1 with reorder on, so addSectionInternal inserts a non cover-stories
        // section at index 1 and then renumbers the list.
        return addSectionNoSync(section, track, notifyChange, navFrom, origin, method, true);
    }

    public Section followAuthor(final Section section, boolean track, boolean notifyChange, final String navFrom, final String origin, final Ad ad, String method) {
        // Only author sections with a user id contact the server. The flag is set and
        // FollowingChanged posted before the request; a refused or failed request restores the
        // earlier flag and posts again, and completion records the follow and ad tracking. Every
        // call ends with addSectionAtEnd.
        if (section != null && section.isAuthorSection()) {
            final boolean wasFollowing = section.getDescriptor().isFollowingAuthor();
            section.getDescriptor().setFollowingAuthor(true);
            EVENTS.emit(new FollowingChanged(this, section));
            if (section.getDescriptor().getUserid() != null) {
                List userIds = Collections.singletonList(section.getDescriptor().getUserid());
                FlipboardManager.getSharedInstance().getFlapClient().getClient().followUser(userIds, section.getServiceId(), null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                    @Override
                    public void accept(FlapObjectResult flapObjectResult) {
                        if (!flapObjectResult.success) {
                            throw new RuntimeException("Server says unsuccessful");
                        }
                    }
                }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                    @Override
                    public void onError(Throwable error) {
                        section.getDescriptor().setFollowingAuthor(wasFollowing);
                        User2.EVENTS.emit(new FollowingChanged(User2.this, section));
                    }

                    @Override
                    public void onComplete() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId())
                                .set(UsageEvent.CommonEventData.type, section.getFeedType())
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit();
                        AdFollowTracker.track(origin, ad, true, false);
                    }
                });
            }
        }
        return addSectionAtEnd(section, track, notifyChange, navFrom, origin, method);
    }

    public Section addSection(Section section, int index, boolean track, boolean notifyChange, String navFrom, String origin, String method) {
        return addSectionInternal(section, index, true, track, notifyChange, navFrom, origin, method, true);
    }

    /** Adds the section at the default position, untracked. */
    public Section addSection(Section section) {
        return addSection(section, -1, false, true, null, null, null);
    }

    public void setProminenceOverride(final String prominenceOverrideType) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                // No saved state means nothing to change and no push.
                if (userState == null) {
                    return false;
                }
                userState.state.data.prominenceOverrideType = prominenceOverrideType;

                return true;
            }
        });
    }

    public String getRateMeReply() {
        UserState userState = this.currentState;
        if (userState == null || userState.state == null || userState.state.data == null) {
            return null;
        }
        return userState.state.data.rateMeReply;
    }

    public void setRateMeReply(final String reply) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                boolean hasData = false;
                if (!(userState == null || userState.state == null || userState.state.data == null)) {
                    hasData = true;
                }

                // True whenever state data exists, even if the reply is the same as before, so a
                // push is queued each time.
                if (hasData) {
                    userState.state.data.rateMeReply = reply;
                }

                return hasData;
            }
        });
    }

    public List<Magazine> getMagazines() {
        // Anonymous users get the field as it is, possibly null. A signed-in user with nothing
        // loaded starts a fetch and gets an empty list for now.
        if (this.magazines != null || !hasAccount2()) {
            return this.magazines;
        }
        fetchMagazines();
        return Collections.emptyList();
    }

    public List<Magazine> getContributorMagazines() {
        return this.contributorMagazines;
    }

    public List<Magazine> getAllMagazines() {
        List<Magazine> allMagazines = new ArrayList<>();
        List<Magazine> list = this.magazines;
        if (list != null) {
            allMagazines.addAll(list);
        }
        List<Magazine> list2 = this.contributorMagazines;
        if (list2 != null) {
            allMagazines.addAll(list2);
        }
        return allMagazines;
    }

    public boolean isContributorMagazine(String magazineTarget) {
        List<Magazine> list = this.contributorMagazines;
        if (list != null) {
            for (Magazine next : list) {
                if (next.magazineTarget != null && next.magazineTarget.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        UserState userState = this.currentState;
        if (userState == null) {
            return null;
        }
        return userState.getPushNotificationSettings();
    }

    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                if (userState == null) {
                    return false;
                }

                userState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    public Section getHomeSection() {
        // Anonymous users have no home section; for signed-in users it is made on first use.
        if (hasAccount2()) {
            if (this.homeSection == null) {
                createHomeSection();
            }
            return this.homeSection;
        }
        return null;
    }

    /** The feed of the user's notifications: a section of its own (the home section stands for the cover stories). */
    public Section getNotificationsSection() {
        if (!hasAccount2()) {
            return null;
        }
        // Made once and kept in the field below; it is not added to sections.
        if (notificationsSection == null) {
            notificationsSection = new Section("auth/flipboard/curator%2Fnotifications", null, null, "flipboard", null, false);
        }
        return notificationsSection;
    }

    private Section notificationsSection;

    private Section addSectionWithAd(boolean track, boolean notifyChange, String navFrom, String origin, Ad ad, String method, Section section) throws Throwable {
        return followAuthor(section, track, notifyChange, navFrom, origin, ad, method);
    }

    public void fetchFirstLaunchSections() {
        FlipboardManager.getSharedInstance().getFlapClient().downloadFile("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> response) {
                // Any status but HTTP 200 throws, and onError sends the error to CrashLogger.
                if (response.code() != 200) {
                    throw new RuntimeException("Unexpected response from flap: " + response.raw());
                }
            }
        }).map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> response) {
                TypeToken typeToken = new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                };
                return JsonUtils.readFromStreamType(response.body().byteStream(), typeToken.getType());
            }
        }).subscribe(new ObserverAdapter<Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public void onError(Throwable error) {
                CrashLogger.report(error, null);
            }

            @Override
            public void onNext(Map<String, ArrayList<DefaultSectionInfo>> map) {
                // Locale choice: the full locale key such as "fr_CA", else the language "fr", else
                // "en".
                String localeKey = Locale.getDefault().toString();
                String language = Locale.getDefault().getLanguage();
                if (!map.containsKey(localeKey)) {
                    localeKey = map.containsKey(language) ? language : "en";
                }

                ArrayList<DefaultSectionInfo> list = map.get(localeKey);
                for (int i = 0; i < list.size(); i++) {
                    DefaultSectionInfo defaultSectionInfo = list.get(i);
                    Section section = new Section(defaultSectionInfo.remoteid, null, defaultSectionInfo.title, "flipboard", defaultSectionInfo.imageURL, false);
                    // notifyChange is passed only for the last section in the list; every add is
                    // tracked with nav_from "default_toc".
                    boolean last = i == list.size() - 1;
                    User2.this.addSectionAtEnd(section, true, last, "default_toc", null, null);
                }
            }
        });
    }

    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                if (userState != null) {
                    return userState.muteAuthors(authors);
                }
                FlipLog.mainLogger.error("Can't mute user, currentState is null");
                return false;
            }
        });
        // Items are invalidated so content by the muted authors drops out; the event is posted on
        // the main thread even when nothing changed.
        refreshSectionStates();
        FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                User2.this.userEvents.emit(new SourceMutedEvent(R.string.contentHidden));
            }
        });
    }

    public void muteSourceDomain(final String domain) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                boolean hasData = false;
                if (!(userState == null || userState.state == null || userState.state.data == null)) {
                    hasData = true;
                }

                // A domain already muted is not added twice, but the mutation still returns true
                // and a push is queued.
                if (hasData && !userState.state.data.mutedSourceDomains.contains(domain)) {
                    User2.this.currentState.state.data.mutedSourceDomains.add(domain);
                }

                return hasData;
            }
        });
        FlipboardManager.getSharedInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                User2.this.userEvents.emit(new SourceMutedEvent(R.string.contentHidden));
                User2.EVENTS.emit(new MutedSourcesChanged(User2.this));
            }
        });
    }

    public void hideItem(FeedItem feedItem) {
        // Only posts an event; nothing is stored in the user state.
        this.userEvents.emit(new ItemHiddenEvent(feedItem, R.string.itemHidden));
    }

    public void hideSourceUrl(final FeedItem feedItem) {
        final String sourceUrl = feedItem.getSourceURL();
        if (sourceUrl != null) {
            mutateState(new StateMutation() {
                @Override
                public boolean run() {
                    UserState userState = User2.this.currentState;
                    // The event is posted only when addHiddenURL reports the URL as newly added,
                    // and it is posted from inside the mutation, with lock held.
                    boolean hidden = userState != null && userState.addHiddenURL(sourceUrl);
                    if (hidden) {
                        User2.this.userEvents.emit(new ItemHiddenEvent(feedItem, R.string.contentHidden));
                    }
                    return hidden;
                }
            });
        }
    }

    public void muteLinkAuthor(FeedSectionLink feedSectionLink) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, feedSectionLink.remoteid)
                .set(UsageEvent.CommonEventData.type, feedSectionLink.feedType).submit();
        // Maps the link's fields onto a MutedAuthor; the link's title becomes the display name.
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = feedSectionLink.userID;
        mutedAuthor.authorUsername = feedSectionLink.username;
        mutedAuthor.authorDisplayName = feedSectionLink.title;
        mutedAuthor.serviceName = feedSectionLink.service;
        muteAuthors(Collections.singletonList(mutedAuthor));
    }

    public boolean isAuthorMuted(String authorId) {
        UserState userState = this.currentState;
        if (!(authorId == null || userState == null || userState.state == null || userState.state.data == null)) {
            // Matched by author id only; username and service are not compared here.
            for (UserState.MutedAuthor mutedAuthor : userState.state.data.getMutedAuthors()) {
                if (authorId.equals(mutedAuthor.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        FlipLog.mainLogger.debug("Usage, unmute authors: %s", authors);
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                if (userState != null) {
                    return userState.unmuteAuthors(authors);
                }
                FlipLog.mainLogger.error("Can't unmute user, currentState is null");
                return false;
            }
        });
        // Items are invalidated so the unmuted authors' content can come back.
        refreshSectionStates();
    }

    public void unmuteSourceDomains(final List<String> domains) {
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                UserState userState = User2.this.currentState;
                boolean hasData = false;
                if (!(userState == null || userState.state == null || userState.state.data == null)) {
                    hasData = true;
                }

                if (hasData) {
                    // Removes every listed domain; returns true whenever state data exists.
                    userState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return hasData;
            }
        });
    }

    void refreshSectionStates() {
        for (Section section : this.sections) {
            section.invalidateItems();
        }
    }

    public String describeUser() {
        return StringUtils.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", this.uid, this.sections.size(), this.accounts.size(), this.accounts);
    }

    @Override
    public String toString() {
        return StringUtils.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size(), this.accounts.size());
    }

    public boolean unfollowSection(Section section, boolean track, String navFrom, String origin, Ad ad) {
        return unfollowSectionInternal(section, track, navFrom, origin, ad, null);
    }

    public boolean unfollowSectionInternal(final Section section, boolean track, String navFrom, String origin, Ad ad, String method) {
        // The section is removed first; for author sections the server unfollow is sent whether or
        // not the removal succeeded.
        boolean removed = removeSection(section, true, track, navFrom, method);
        if (section.isAuthorSection()) {
            // The old flag is captured before the local flag is cleared, so a failed request can
            // restore it.
            final boolean wasFollowing = section.isFollowingAuthor();
            List userIds = Collections.singletonList(section.getDescriptor().getUserid());
            FlipboardManager.getSharedInstance().getFlapClient().getClient().unfollowUser(userIds, "flipboard", null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                @Override
                public void accept(FlapObjectResult flapObjectResult) {
                    if (!flapObjectResult.success) {
                        throw new RuntimeException("Server says unsuccessful");
                    }
                }
            }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                @Override
                public void onError(Throwable error) {
                    section.getDescriptor().setFollowingAuthor(wasFollowing);
                    User2.EVENTS.emit(new FollowingChanged(User2.this, section));
                }
            });
            section.getDescriptor().setFollowingAuthor(false);
            EVENTS.emit(new FollowingChanged(this, section));
        }

        // Ad and promotion tracking happen only when the section was actually removed.
        if (removed) {
            if (section.isPromoted()) {
                SectionActions.trackUnfollow(section, "follow_button");
            }
            AdFollowTracker.track(origin, ad, true, false);
        }
        return removed;
    }

    public Section addSectionNoSync(final Section section, boolean track, boolean notifyChange, String navFrom, String origin, String method, boolean sanitizeMethod) {
        return addSectionInternal(section, -1, true, track, notifyChange, navFrom, origin, method, sanitizeMethod);
    }

    private Section addSectionInternal(final Section section, final int index, boolean reorder, final boolean track, boolean notifyChange, final String navFrom, final String origin, final String method, final boolean sanitizeMethod) {
        log.debug("requesting addSection for section %s, for index %d", section.getTitle(), index);
        // If the user already has a matching section, that existing instance is returned and
        // nothing else happens; callers tell this case apart by comparing the result with their
        // argument by identity.
        for (Section existing : this.sections) {
            if (existing.isSameSection(section)) {
                return existing;
            }
        }

        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                int position;
                // Index rules: cover stories always goes to 0; a positive index is used as given;
                // -2 appends; any other index of 0 or below becomes 1. Example: with 5 sections,
                // -2 inserts at 5, while -1 or 0 inserts at 1.
                if (section == User2.this.coverStories) {
                    position = 0;
                } else {
                    position = index;
                    if (position <= 0) {
                        if (position == -2) {
                            position = User2.this.sections.size();
                        } else {
                            position = 1;
                        }
                    }
                    section.setInToc(true);
                }
                User2.this.sections.add(position, section);
                section.setPosition(position);

                return true;
            }
        });

        // The row is inserted after the mutation ran, so the pushed snapshot already holds the
        // section. A negative id from insert skips tracking and logging.
        this.manager.runInTable("sections", true, new StorageBundle() {
            @Override
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("uid", User2.this.uid);
                contentValues.put("pos", Integer.valueOf(section.getPosition()));
                contentValues.put("descriptor", JsonUtils.toBytes(section.getDescriptor()));
                section.setId(insert(contentValues));
                if (section.getId() >= 0) {
                    if (track) {
                        UsageEvent create = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        create.set(UsageEvent.CommonEventData.section_id, BitmapUtil.sanitize(section.getRemoteId()));
                        create.set(UsageEvent.CommonEventData.method, sanitizeMethod ? BitmapUtil.sanitize(method) : method);
                        create.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        create.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        if (section.getAdId() > 0) {
                            create.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(section.getAdId()));
                        }
                        create.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        create.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                        create.submit(true);
                        AdFollowTracker.track(origin, null, false, false);
                    }

                    User2.log.info("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getId(), section.getMeta());
                }
            }
        });

        ItemCache.saveItemsToDisk(section, true);
        EVENTS.emit(new FollowingChanged(this, section));
        // reorder renumbers every section by list order and saves the moved ones; otherwise a
        // ToggleRequest is posted only when asked for.
        if (reorder) {
            reorderSections(this.sections, notifyChange);
        } else if (notifyChange) {
            EVENTS.emit(new ToggleRequest(this));
        }

        // Content is fetched at once only for remote, non cover-stories sections of signed-in
        // users, and only when change notification was asked for.
        if (notifyChange && !section.isLocal() && !section.isCoverStories() && hasAccount2()) {
            FlipboardManager.getSharedInstance().refreshSectionsIfNeeded(Collections.singletonList(section));
        }
        return section;
    }

    private void forEachSectionOfService(String service, ItemCallback<Section> callback) {
        // Visits followed sections, then pending ones, limited to sections that need an account;
        // service must not be null.
        for (Section next : this.sections) {
            if (next.needsAccount() && service.equals(next.getService())) {
                callback.onResult(next);
            }
        }

        for (Section next2 : this.pendingSections) {
            if (next2.needsAccount() && service.equals(next2.getService())) {
                callback.onResult(next2);
            }
        }
    }

    public Section replaceSection(Section section, String navFrom) {
        Section existing;
        // Finds the list index of the matching section. If found, it is removed without
        // renumbering and the new section is inserted at that index, so a match at index 3 is
        // replaced at 3; if not, index -1 puts it at 1. Both steps are tracked.
        int index = 0;
        Iterator<Section> it = this.sections.iterator();
        while (true) {
            if (!it.hasNext()) {
                existing = null;
                break;
            }
            existing = it.next();
            if (existing.isSameSection(section)) {
                break;
            }
            index++;
        }

        if (existing != null) {
            removeSection(existing, false, true, navFrom, null);
        }

        return addSectionInternal(section, existing == null ? -1 : index, true, true, true, navFrom, null, null, true);
    }

    private boolean isItemMuted(FeedItem feedItem, boolean checkAuthor) {
        // Needs currentState, which isItemHidden checks first. A hidden source URL mutes the item
        // whatever checkAuthor says.
        if (feedItem.getSourceURL() != null && this.currentState.isHiddenURL(feedItem.getSourceURL())) {
            return true;
        }

        if (checkAuthor) {
            // Borrows a pooled MutedAuthor and releases it before returning, so no reference to it
            // may outlive this call.
            UserState.MutedAuthor mutedAuthor = this.classCache.acquire(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (mutedAuthor == null) {
                mutedAuthor = new UserState.MutedAuthor();
            }

            mutedAuthor.authorID = feedItem.getUserid();
            mutedAuthor.authorUsername = feedItem.getAuthorUsername();
            mutedAuthor.authorDisplayName = feedItem.getAuthorDisplayName();
            mutedAuthor.serviceName = feedItem.getService();

            boolean isAuthorMuted = this.currentState.isAuthorMuted(mutedAuthor);
            // Checks in order: the item's own author fields, then its author section link's
            // fields, then the muted source domains. All of these run only when checkAuthor is
            // set.
            if (!isAuthorMuted) {

                FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
                if (authorSectionLink != null) {
                    mutedAuthor.authorID = authorSectionLink.userID;
                    mutedAuthor.authorUsername = authorSectionLink.authorUsername;
                    mutedAuthor.authorDisplayName = authorSectionLink.authorDisplayName;
                    mutedAuthor.serviceName = authorSectionLink.service;
                }

                isAuthorMuted = authorSectionLink != null && this.currentState.isAuthorMuted(mutedAuthor);
                if (!isAuthorMuted && feedItem.getSourceDomain() != null && this.currentState.state != null) {
                    UserState.Data data = this.currentState.state.data;
                    if (data != null && data.mutedSourceDomains.contains(feedItem.getSourceDomain())) {
                        isAuthorMuted = true;
                    }
                }
            }

            this.classCache.release(UserState.MutedAuthor.class, mutedAuthor);
            return isAuthorMuted;
        }
        return false;
    }

    public boolean isItemHidden(FeedItem feedItem, boolean checkAuthor) {
        // With a saved state, the item is hidden when it, its primary item or its original is
        // muted; an item that refers to another takes that item's answer and skips the group rule.
        if (this.currentState != null) {
            if (isItemMuted(feedItem, checkAuthor)) {
                return true;
            }

            if (!(feedItem.getPrimaryItem() == feedItem || !isItemMuted(feedItem.getPrimaryItem(), checkAuthor))) {
                return true;
            }

            if (!(feedItem.findOriginal() == feedItem || !isItemMuted(feedItem.findOriginal(), checkAuthor))) {
                return true;
            }

            if (feedItem.getRefersTo() != null) {
                return isItemHidden(feedItem.getRefersTo(), checkAuthor);
            }
        }

        // A group is hidden only when every child is hidden, checked recursively, and a group with
        // an empty item list counts as hidden. Example: three children with one visible gives
        // false.
        List<FeedItem> items = feedItem.getItems();
        if (!feedItem.isGroup() || items == null) {
            return false;
        }

        for (FeedItem child : items) {
            if (!isItemHidden(child, checkAuthor)) {
                return false;
            }
        }
        return true;
    }

    public Section getOrCreateSectionById(String remoteId) {
        // Lookups search home, followed, pending and favorite sections; a new section goes into
        // pendingSections, not into the followed list.
        return getOrCreateSection(remoteId, null, null, "flipboard", null, false);
    }

    public Section getOrCreateSectionForLink(FeedSectionLink feedSectionLink) {
        Section section = findSectionByRemoteId(feedSectionLink.remoteid);
        if (section == null) {
            section = new Section(feedSectionLink);
            addPendingSection(section);
        }
        return section;
    }

    public Section getOrCreateSectionForValidLink(ValidSectionLink validSectionLink) {
        Section section = findSectionByRemoteId(validSectionLink.getRemoteId());
        if (section == null) {
            section = new Section(validSectionLink.getRemoteId(), validSectionLink.getFeedType(), validSectionLink.getTitle(), validSectionLink.getService(), null, false);
            addPendingSection(section);
        }
        return section;
    }

    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean isPrivate) {
        Section section = findSectionByRemoteId(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, imageUrl, isPrivate);
            addPendingSection(section);
        }
        return section;
    }

    public void addPendingSection(Section section) {
        this.pendingSections.add(section);
    }

    /** The same lookup as findSectionByRemoteId, under the name most callers use; null when the user has no such section. */
    public Section getSectionById(String remoteId) {
        return findSectionByRemoteId(remoteId);
    }

    public Section findSectionByRemoteId(String remoteId) {
        // Tries the id as given, then with the "auth/" prefix toggled: "auth/x" falls back to "x"
        // (substring(5) drops the five prefix characters), and "x" falls back to "auth/x".
        if (remoteId != null) {
            Section section = findSection(remoteId);
            if (section == null) {
                section = findSection(remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId);
            }
            return section;
        }
        return null;
    }

    /** Whether the user follows the section, that is, it is among the user's sections. */
    public boolean isFollowing(Section section) {
        // Only the user's sections count: pending sections and favourites are not followed.
        for (Section next : this.sections) {
            if (next.isSameSection(section)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the section can still be followed: the user does not follow it yet. */
    public boolean canFollow(Section section) {
        return section != null && !isFollowing(section);
    }

    /** Whether the user chose not to see like buttons and counts. */
    public boolean shouldHideLikes() {
        return prefs.getBoolean("hide_likes", false);
    }

    /** Whether following is blocked for this user, so that follow buttons are not offered. */
    public boolean isFollowBlocked() {
        return prefs.getBoolean("follow_blocked", false);
    }

    /** Whether the user chose to hide the back button on section pages. */
    public boolean isBackButtonHidden() {
        return prefs.getBoolean("hide_back_button", false);
    }

    /** Whether this user blocked the given user in this session, so that user's comments are left out. */
    public boolean isBlocked(String userid) {
        return userid != null && blockedUserIds.contains(userid);
    }

    public void addBlockedUser(String userid) {
        if (userid != null) {
            blockedUserIds.add(userid);
        }
    }

    /** A user who has not finished onboarding: onboarding state 3 marks an existing user. */
    public boolean isNewUser() {
        return actions.OnboardingPrefs.getOnboardingState() != 3;
    }

    /** A user without a server account. */
    public boolean isAnonymous() {
        return !hasAccount2();
    }

    /** The partner id of the followed author section of the given service, or null when none is followed. */
    public String getPartnerForAuthor(String service) {
        if (service == null) {
            return null;
        }
        for (Section section : sections) {
            if (section.isAuthorSection() && service.equals(section.getService())) {
                return section.getPartnerId();
            }
        }
        return null;
    }

    public Section findSection(String remoteId) {
        if (remoteId != null) {
            // Search order is home section, followed sections, pending sections, then favorites,
            // and the first remoteId match wins. Calling getHomeSection can create the home
            // section for a signed-in user.
            Section section = getHomeSection();
            if (section != null && remoteId.equals(section.getRemoteId())) {
                return section;
            }
            for (Section next : this.sections) {
                if (remoteId.equals(next.getRemoteId())) {
                    return next;
                }
            }

            Iterator<Section> it = this.pendingSections.iterator();
            while (it.hasNext()) {
                Section next2 = it.next();
                if (remoteId.equals(next2.getRemoteId())) {
                    return next2;
                }
            }

            return FavoritesManager.INSTANCE.findFavorite(remoteId);
        }
        return null;
    }

    private UserService findUserService(String service) {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = this.accounts.get(i);
            if (account != null) {
                UserService userService = account.getUserService();
                if (!(userService == null || userService.getService() == null || !userService.getService().equalsIgnoreCase(service))) {
                    return userService;
                }
            }
        }
        return null;
    }

    public void fetchUserInfo(final ApiRequests.RequestCallback requestCallback) {
        // Refuses while a push is pending, reporting failure with a null message, so the server
        // copy cannot overwrite unsent changes.
        if (this.pendingState != null) {
            if (requestCallback != null) {
                requestCallback.onFailure(null);
            }
            return;
        }
        // Stamped when the request is sent, so a failed fetch also delays
        // shouldRefreshCoverStories.
        this.lastUserInfoFetch = System.currentTimeMillis();
        FlipboardManager.getSharedInstance().getFlapClient().getClient().getUserInfo(getRevision()).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<UserInfo>() {
            @Override
            public void onNext(UserInfo userInfo) {
                UserInfo info = userInfo.get();
                // A non-empty reply updates the profile flag, accounts and magazines (a null
                // magazine list keeps the old one), then applies the server state, then saves the
                // statistics if they changed. The callback reports success even for an empty
                // reply.
                if (!info.empty()) {
                    User2.this.privateProfile = info.privateProfile;
                    User2.this.updateAccounts(info.myServices);
                    User2.this.setMagazines(info.magazines);

                    User2.this.applyServerState(new UserState(info));

                    UserStatistics userStatistics = info.userState;
                    if (userStatistics != null && !userStatistics.equals(User2.this.currentState.statistics)) {
                        User2.this.currentState.statistics = info.userState;
                        User2.this.saveUserState();
                    }
                }

                if (requestCallback != null) {
                    requestCallback.onSuccess(null);
                }
            }

            @Override
            public void onError(Throwable error) {
                FlipLog.mainLogger.debug("failure: %s", error.getMessage());
                if (requestCallback != null) {
                    requestCallback.onFailure(null);
                }
            }
        });
    }

    public boolean shouldRefreshCoverStories(long now) {
        // True only with saved state, a network that is not on-demand or disabled, and at least
        // 120000 ms since fetchUserInfo last sent; a fetch 90 s ago gives 90000 < 120000, so
        // false.
        if (hasUserState() && !FlipboardManager.getSharedInstance().getNetworkManager().isOnDemandOrDisabled() && now - this.lastUserInfoFetch >= 120000L) {
            return true;
        }
        return false;
    }

    public Observable<RecommendedBoards> getRecommendedBoards() {
        RecommendedBoards boards = this.recommendedBoards;
        // Only valid results are cached; an invalid one still reaches the caller, and the next
        // call fetches again.
        if (boards != null) {
            return Observable.just(boards);
        }

        return FlipboardManager.getSharedInstance().getFlapClient().getClient().getRecommendedBoards().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<RecommendedBoards>() {
            @Override
            public void accept(RecommendedBoards result) {
                if (result.isValid()) {
                    User2.this.recommendedBoards = result;
                }
            }
        });
    }

    public void resetRecommendedBoards() {
        this.recommendedBoards = null;
        EVENTS.emit(new UserAccountSection(this));
    }

    public final boolean needsFlipboardAccount() {
        return findAccount("flipboard") == null;
    }

    public final boolean isLocalOnly() {
        return needsFlipboardAccount() && FlipboardManager.getSharedInstance().isLocalUserEnabled();
    }

    public void setUid(final String newUid) {
        // Only moves an anonymous user to signed in: "0" is rejected, the same uid is a no-op, and
        // a different uid for a signed-in user throws.
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        } else if (hasAccount2()) {
            if (!this.uid.equals(newUid)) {
                throw new IllegalArgumentException(StringUtils.format("warning new uid doesn't match existing: %s vs %s", newUid, this.uid));
            }
        } else {
            this.uid = newUid;
            FirebaseCrashlytics.getInstance().setUserId(newUid);
            // Rewrites uid on each followed section's row by id, then makes this the manager's
            // current user and sets up its userstate row, saved state, home section and
            // notification count.
            this.manager.runInTable("sections", true, new StorageBundle() {
                @Override
                protected void execute() {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("uid", newUid);
                    String[] args = new String[1];
                    for (Section next : User2.this.sections) {
                        args[0] = String.valueOf(next.getId());
                        if (update(contentValues, "id = ?", args)) {
                            User2.log.info("update user for section %s", next.getTitle());
                        } else {
                            User2.log.warn("failed to update section uid: %s", newUid);
                        }
                    }
                }
            });

            this.manager.setUser(this);
            insertUserStateIfMissing();
            saveUserState();
            createHomeSection();
            fetchNotificationCount();
            // Onboarding state 0 is recorded as a first launch.
            if (OnboardingPrefs.getOnboardingState() == 0) {
                SignInManager.trackFirstLaunch("firstlaunch");
            }
        }
    }

    public void rescheduleSync() {
        // Pushes a pending snapshot after 100 ms instead of the usual 5000 ms debounce.
        if (this.pendingState != null) {
            scheduleSyncTimer(100L);
        }
    }

    public void setNotificationCount(int count) {
        // Posts only on a real change.
        if (count != this.unreadNotificationCount) {
            this.unreadNotificationCount = count;
            EVENTS.emit(new UnreadNotificationsUpdated(this));
        }
    }

    public void fetchNotificationCount() {
        // Only for signed-in users, since getHomeSection returns null otherwise. The count is read
        // under the home section's remoteId and, unlike setNotificationCount, posted even when
        // unchanged.
        if (getHomeSection() != null) {
            FlipboardManager.getSharedInstance().getFlapClient().getClient().getUnreadCount("flipboard").subscribeOn(Schedulers.io()).doOnNext(new Consumer<UnreadNotificationsResponse>() {
                @Override
                public void accept(UnreadNotificationsResponse unreadNotificationsResponse) {
                    User2.this.unreadNotificationCount = unreadNotificationsResponse.getUnreadCount(User2.this.homeSection.getRemoteId());
                    User2.EVENTS.emit(new UnreadNotificationsUpdated(User2.this));
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable error) {
                    FlipLog.mainLogger.info("Error updating notification count: %s", error.getMessage());
                }
            }).subscribe(new ObserverAdapter<>());
        }
    }

    public void updateLocalFlipCount(boolean increment) {
        // A read-modify-write of the stored count: 4 becomes 5 on increment and 3 on decrement.
        int count = this.prefs.getInt("local_flip_count", 0);
        if (increment) {
            count++;
        } else {
            count--;
        }
        this.prefs.edit().putInt("local_flip_count", count).apply();
        EVENTS.emit(new UserScopedService(this));
    }

    public void updateLocalLikeCount(boolean increment) {
        // The same pattern as the flip count, under local_like_count.
        int count = this.prefs.getInt("local_like_count", 0);
        if (increment) {
            count++;
        } else {
            count--;
        }
        this.prefs.edit().putInt("local_like_count", count).apply();
        EVENTS.emit(new UserScopedService(this));
    }

    public void setMagazines(List<Magazine> list) {
        setMagazinesInternal(list, false);
    }

    public void setMagazinesInternal(List<Magazine> list, boolean force) {
        // setMagazines ignores null; only force can set the list to null, which getMagazines then
        // treats as not loaded.
        if (force || list != null) {
            this.magazines = list;
        }
    }

    public void saveMagazine(Magazine magazine, ApiRequests.RequestCallback<Map<String, Object>> requestCallback) {
        // The local list changes before the server update is sent.
        replaceMagazine(magazine);
        this.manager.getCommentaryService().updateMagazine(this, magazine, requestCallback);
    }

    public void checkRevision(int revision) {
        UserState userState = this.currentState;
        // No saved state, or a different revision, starts a down sync.
        if (userState == null || revision != userState.getRevision()) {
            log.info("revision mismatch: syncing");
            syncDown();
        }
    }

    public boolean moveSection(int from, int to, boolean skipHeader) {
        // Index 0 is the cover stories slot. skipHeader shifts indices that count from a list
        // without it, so from 0 to 2 becomes 1 to 3, and any move touching 0 is refused. The move
        // runs later on the IO thread, so true only means it was queued.
        if (skipHeader) {
            if (from >= 0) {
                from++;
            }
            if (to >= 0) {
                to++;
            }
        }
        if (from != 0 && to != 0) {
            FlipboardManager.getSharedInstance().runOnIo(new MoveSectionTask(this, from, to));
            return true;
        }
        return false;
    }

    public void reorderSections(final List<Section> orderedSections, boolean notifyChange) {
        // An empty list returns without any event.
        if (orderedSections.size() == 0) {
            return;
        }
        final List<Section> moved = new ArrayList<>();
        mutateState(new StateMutation() {
            @Override
            public boolean run() {
                // Positions start after the cover stories slot unless the list begins with it
                int position = !orderedSections.get(0).isCoverStories() ? 1 : 0;
                // Only sections whose position changes are collected. Example: [cover, B at 2, A
                // at 1] sets B to 1 and A to 2, so two moved. The mutation runs at once under
                // lock, so moved is filled before it is read below.
                for (Section section : orderedSections) {
                    if (section.getPosition() != position) {
                        section.setPosition(position);
                        moved.add(section);
                    }
                    position++;
                }
                if (moved.size() > 0) {
                    User2.this.sortSections();
                    return true;
                }
                return false;
            }
        });
        if (moved.size() > 0) {
            EVENTS.emit(new ToggleRequest(this));
            log.info("Syncing state: %d moved", moved.size());
            // Moved positions are written to the table a second later by SectionPositionTask. A
            // ToggleRequest goes out whenever something moved, and otherwise only when asked for.
            this.manager.runOnIoDelayed(1000L, new SectionPositionTask(this, moved));
        } else if (notifyChange) {
            EVENTS.emit(new ToggleRequest(this));
        }
    }

    void sortSections() {
        // Sorts a copy by position and swaps in a new list, so loops already iterating the old
        // list keep their order. Arrays.sort on objects is stable, so sections with equal
        // positions keep their current order.
        if (this.sections.size() <= 1) {
            return;
        }
        Section[] sorted = new Section[this.sections.size()];
        this.sections.toArray(sorted);
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section first, Section second) {
                return first.getPosition() - second.getPosition();
            }
        });
        this.sections = new CopyOnWriteArrayList<>(sorted);
    }
}
