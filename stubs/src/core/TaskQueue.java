// Stand-in for the Helpshift support SDK's component container and task queue: one instance of each SDK part, tasks run on
// a background thread and callbacks on the caller's thread.
package core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.SdkConfig;
import controller.ConversationManager;
import errors.ErrorCategory;
import history.History;
import logging.Logger;
import metadata.MetadataStore;
import metadata.StoreAccess;
import network.NetworkClient;
import platform.Platform;
import session.SessionManager;
import storage.Storage;
import store.Store;
import sync.Syncer;
import user.UserStore;

public class TaskQueue {
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final SessionManager sessionManager = new SessionManager();
    private final TaskExecutor taskExecutor = new TaskExecutor();
    private final MetadataStore metadataStore = new MetadataStore();
    private final Store store = new Store();
    private final History history = new History();
    private final ErrorCategory errorReporter = new ErrorCategory();
    private final Storage storage = new Storage();
    private final StoreAccess storeAccess = new StoreAccess();
    private final ConversationManager conversationManager = new ConversationManager();
    private final Syncer syncer = new Syncer();
    private final Api api = new Api();
    private final Logger logger = new Logger();
    private final UserStore userStore = new UserStore();
    private final NetworkClient networkClient = new NetworkClient();
    private final SdkConfig config = new SdkConfig();

    public TaskQueue(Platform platform) {
    }

    public void runAsync(Runnable task) {
        background.execute(task);
    }

    public void postCallback(Runnable task) {
        task.run();
    }

    public void post(Runnable task) {
        task.run();
    }

    public SdkConfig getConfig() {
        return config;
    }

    public ErrorCategory getErrorReporter() {
        return errorReporter;
    }

    public ErrorCategory getUserManager() {
        return errorReporter;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public MetadataStore getMetadataStore() {
        return metadataStore;
    }

    public Store getStore() {
        return store;
    }

    public History getHistory() {
        return history;
    }

    public Storage getStorage() {
        return storage;
    }

    public StoreAccess getStoreAccess() {
        return storeAccess;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public Syncer getSyncer() {
        return syncer;
    }

    public Api getApi() {
        return api;
    }

    public Logger getLogger() {
        return logger;
    }

    public UserStore getUserStore() {
        return userStore;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }
}
