/*
 * Contract for the SDK core as seen by the support layer. It combines accessors for shared
 * components (stores, syncer, network client, logger, session manager), factories that build
 * requests and views around a conversation or FAQ, and session and lifecycle controls.
 * SupportSdkImpl is the implementation in this package.
 */
package app.support.api;

public interface SupportSdkApi {
    errors.ErrorCategory getUserManager();

    storage.Storage getStorage();

    void updateConfig(config.SdkConfig sdkConfig);

    ui.ConversationRequest createRequest(model.Conversation conversation);

    void refreshSession();

    void flushQueue();

    void addListener(config.ConfigListener listener);

    void refreshIssues();

    ui.FaqRequest createFaqRequest(com.helpshift.support.Faq faq);

    boolean startSession(SupportConfig config);

    issues.IssueStore getIssueStore();

    metadata.StoreAccess getStoreAccess();

    boolean isActive();

    boolean isSessionActive();

    core.TaskQueue getComponents();

    void setApiKey(String apiKey);

    sync.Syncer getSyncer();

    void clearIdempotentCache();

    core.Api getApi();

    store.Store getStore();

    void sendMessage(String message, String attachment, String type);

    issues.IssueStore getUnreadStore();

    void reset();

    controller.ConversationController getActiveConversation();

    ui.SearchRequest createSearchRequest(boolean inGoal, Long startTime, model.SearchHandler df, boolean conversation);

    int getUnreadCount();

    logging.Logger getLogger();

    /**
     * In SupportSdkImpl, onResume and onPause toggle the paused flag and the syncer together,
     * while onStop stops the session manager and its poller.
     */
    void onResume();

    void onPause();

    void onStop();

    metadata.MetadataStore getMetadataStore();

    void disableNotifications();

    settings.Settings getSettings();

    user.UserStore getUserStore();

    session.SessionManager getSessionManager();

    network.NetworkClient getNetworkClient();

    history.History getHistory();

    void clearWorkQueue();

    ui.SectionView createSectionView(app.timeline.TimelineView timeline);
}
