/*
 * Implements SupportSdkApi on top of a TaskQueue container built from the Platform. The
 * constructor pulls the session manager, task executor, metadata store, store and history out of
 * the container once and caches them, while most other getters ask the container on every call.
 * Conversation-level calls such as issue stores, unread count, settings, sending messages, search
 * and section views go through the active ConversationController from the container's
 * ConversationManager. Starting, checking and force-restarting a session each build a fresh
 * SessionHandler. Background work is wrapped in Task2 and run through the cached executor or the
 * container's runAsync.
 */
package app.support.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import config.ConfigListener;
import config.SdkConfig;
import controller.ConversationController;
import controller.ConversationManager;
import controller.RequestSender;
import core.Api;
import core.Task2;
import core.TaskExecutor;
import core.TaskQueue;
import errors.ErrorCategory;
import com.helpshift.support.Faq;
import history.History;
import issues.IssueStore;
import logging.Logger;
import metadata.MetadataStore;
import metadata.StoreAccess;
import model.Conversation;
import model.MessageQuery;
import model.SearchHandler;
import network.NetworkClient;
import data.MigrationRequestBody;
import platform.Platform;
import network.RequestBuilder;
import network.RequestExecutor;
import network.RequestHeaders;
import session.SessionHandler;
import session.SessionManager;
import settings.Settings;
import storage.Storage;
import store.Store;
import sync.Syncer;
import ui.ConversationRequest;
import ui.FaqRequest;
import ui.SearchRequest;
import ui.SectionView;
import app.timeline.TimelineView;
import user.UserStore;

public class SupportSdkImpl implements SupportSdkApi {
    /**
     * Passed to every request, handler and view that this class builds.
     */
    final Platform sdk;
    /**
     * Set by onPause, cleared by onResume, and returned by isActive.
     */
    private boolean paused = false;
    /**
     * Source of every component, created once in the constructor from the same Platform.
     */
    private TaskQueue container;
    private SessionManager sessionManager;
    /**
     * The TaskExecutor that execute uses to prepare and run Task2 work.
     */
    private final TaskExecutor dataStore;
    final MetadataStore metadataStore;
    final Store store;
    private final History historyStore;

    public SupportSdkImpl(Platform sdk) {
        this.sdk = sdk;
        this.container = new TaskQueue(sdk);
        this.sessionManager = container.getSessionManager();
        this.dataStore = container.getTaskExecutor();
        this.metadataStore = container.getMetadataStore();
        this.store = container.getStore();
        this.historyStore = container.getHistory();
    }

    /**
     * Calls run on whatever prepare returns. refreshSession and refreshIssues share this path,
     * while clearIdempotentCache uses the container's runAsync instead.
     */
    private void execute(Task2 work) {
        dataStore.prepare(work).run();
    }

    @Override
    public ErrorCategory getUserManager() {
        return container.getUserManager();
    }

    @Override
    public Storage getStorage() {
        return container.getStorage();
    }

    @Override
    public void updateConfig(SdkConfig config) {
        metadataStore.updateConfig(config);
        // forceRefresh is a nullable Boolean, so it is checked for null first. Only an explicit
        // true restarts the session, and only after the new config has been stored.
        if (config.forceRefresh != null && config.forceRefresh) {
            new SessionHandler(this, container, sdk).restartSession();
        }
    }

    @Override
    public ConversationRequest createRequest(Conversation conversation) {
        return new ConversationRequest(container, conversation);
    }

    @Override
    public void refreshSession() {
        execute(new Task2() {
            @Override
            public void perform() {
                // The session is read inside perform, so the refresh uses whichever session is
                // current when the task runs.
                store.refreshSession(getSessionManager().getCurrentSession());
            }
        });
    }

    @Override
    public void flushQueue() {
        ConversationController conversation = getActiveConversation();
        // With no active conversation there is nothing to flush, and the call does nothing.
        if (conversation != null) {
            conversation.flushQueue();
        }
    }

    @Override
    public void addListener(ConfigListener listener) {
        metadataStore.addListener(listener);
    }

    @Override
    public void refreshIssues() {
        execute(new Task2() {
            @Override
            public void perform() {
                if (store != null) {
                    store.refreshIssues(getSessionManager().getCurrentSession());
                }
            }
        });
    }

    @Override
    public FaqRequest createFaqRequest(Faq faq) {
        // A new RequestSender is made for each FAQ request, tied to the session manager's poller.
        RequestSender requestSender = new RequestSender(sdk, container.getStoreAccess(), sessionManager.getPoller());
        return new FaqRequest(sdk, container, requestSender, faq);
    }

    @Override
    public synchronized boolean startSession(SupportConfig config) {
        return new SessionHandler(this, container, sdk).startSession(config);
    }

    @Override
    public IssueStore getIssueStore() {
        // Expects an active conversation, as do the other conversation-level calls that reach
        // through getActiveConversation.
        return getActiveConversation().getIssueStore();
    }

    @Override
    public StoreAccess getStoreAccess() {
        return container.getStoreAccess();
    }

    @Override
    public boolean isActive() {
        return this.paused;
    }

    ConversationManager getTaskQueue() {
        return container.getConversationManager();
    }

    @Override
    public synchronized boolean isSessionActive() {
        return new SessionHandler(this, container, sdk).isSessionActive();
    }

    @Override
    public TaskQueue getComponents() {
        return container;
    }

    @Override
    public void setApiKey(String apiKey) {
        // A null key, or the key already stored, leaves preferences and session state untouched.
        if (apiKey == null) return;
        if (apiKey.equals(sdk.getPreferences().getApiKey())) return;
        sdk.getPreferences().setApiKey(apiKey);
        // Only a changed key gets here. The session manager's state is reset and then refreshed
        // after the new key is saved.
        getSessionManager().resetState();
        getSessionManager().refresh();
    }

    @Override
    public Syncer getSyncer() {
        return container.getSyncer();
    }

    @Override
    public void clearIdempotentCache() {
        // Queued through the container's runAsync rather than execute.
        container.runAsync(new Task2() {
            @Override
            public void perform() {
                // Sends the stored request ids to the server, then clears them locally
                RequestBuilder builder = new RequestBuilder("/clear-idempotent-cache/", container, sdk);
                RequestExecutor executor = new RequestHeaders(builder, sdk);
                Set<String> requestIds = sdk.getRequestIdStore().getRequestIds();
                // With no stored ids, no request is sent and nothing is cleared.
                if (!requestIds.isEmpty()) {
                    // The whole id set becomes one serialized string under the single key
                    // request_ids.
                    String requestIdString = sdk.getSerializer().serialize(requestIds);
                    Map<String, String> hashMap = new HashMap<>();
                    hashMap.put("request_ids", requestIdString);
                    MigrationRequestBody migrationRequestBody = new MigrationRequestBody(hashMap);
                    executor.execute(migrationRequestBody);
                    // Ids are cleared only after execute returns. If execute throws, they stay
                    // stored for the next call.
                    sdk.getRequestIdStore().clear();
                }
            }
        });
    }

    @Override
    public Api getApi() {
        return container.getApi();
    }

    @Override
    public Store getStore() {
        return store;
    }

    @Override
    public void sendMessage(String text, String screenShot_file_path, String attachmentType) {
        getActiveConversation().sendMessage(text, screenShot_file_path, attachmentType);
    }

    @Override
    public IssueStore getUnreadStore() {
        return getActiveConversation().getUnreadStore();
    }

    @Override
    public void reset() {
        getNetworkClient();
        SessionManager manager = getSessionManager();
        getActiveConversation();
        manager.getPoller();
        getStore();
        // Clears the user manager held by the container, the same object that getUserManager
        // returns.
        container.getUserManager().clear();
    }

    @Override
    public ConversationController getActiveConversation() {
        // Looked up through the ConversationManager on each call, so callers get whichever
        // conversation is active at that moment. It may be null, which flushQueue checks for.
        return getTaskQueue().getActiveConversation();
    }

    @Override
    public SearchRequest createSearchRequest(boolean inGoal, Long startTime, SearchHandler df, boolean conversation) {
        // Builds a MessageQuery from the active conversation using inGoal and startTime, then
        // passes it with df and both flags to a new SearchRequest.
        MessageQuery requestSender = getActiveConversation().createQuery(inGoal, startTime);
        return new SearchRequest(sdk, container, getActiveConversation(), requestSender, df, inGoal, conversation);
    }

    @Override
    public int getUnreadCount() {
        return getActiveConversation().getUnreadCount();
    }

    @Override
    public Logger getLogger() {
        return this.container.getLogger();
    }

    @Override
    public void onResume() {
        // The flag and the syncer change together: onPause sets paused and pauses the syncer, and
        // onResume reverses both.
        this.paused = false;
        getSyncer().resume();
    }

    @Override
    public void onPause() {
        this.paused = true;
        getSyncer().pause();
    }

    @Override
    public void onStop() {
        // Stops the session manager before its poller. Neither is restarted by onResume, which
        // only resumes the syncer.
        getSessionManager().stop();
        getSessionManager().getPoller().stop();
    }

    @Override
    public MetadataStore getMetadataStore() {
        return this.metadataStore;
    }

    @Override
    public void disableNotifications() {
        // Goes through getSettings, so it changes the active conversation's settings.
        getSettings().setNotificationsEnabled(false);
    }

    @Override
    public Settings getSettings() {
        // Settings belong to the active conversation, not to the container.
        return this.getActiveConversation().getSettings();
    }

    @Override
    public UserStore getUserStore() {
        return this.container.getUserStore();
    }

    @Override
    public SessionManager getSessionManager() {
        // Cached once in the constructor from the container.
        return this.sessionManager;
    }

    @Override
    public NetworkClient getNetworkClient() {
        return this.container.getNetworkClient();
    }

    @Override
    public History getHistory() {
        // Cached once in the constructor, like the session manager.
        return this.historyStore;
    }

    @Override
    public void clearWorkQueue() {
        // The same ConversationManager that getTaskQueue returns.
        container.getConversationManager().clearWorkQueue();
    }

    @Override
    public SectionView createSectionView(TimelineView timeline) {
        // Bound to the active conversation at the time of the call.
        return new SectionView(sdk, container, getActiveConversation(), timeline);
    }
}
