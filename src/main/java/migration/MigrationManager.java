/*
 * Migrates the current user's stored profile by sending its ids to /migrate-profile/, tracking
 * progress as a MigrationState in the platform's MigrationStore. start runs it on the calling
 * thread. migrateAsync queues it on the TaskQueue and reports failures. reset returns an
 * IN_PROGRESS state to NOT_STARTED. Each state change is stored first and then announced on the
 * TaskQueue to a weakly held listener.
 */
package migration;

import com.helpshift.util.StringUtils;

import data.MigrationRequestBody;

import errors.ErrorCategory;

import exceptions.ErrorCode;
import exceptions.ExceptionType;
import exceptions.MigrationException;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import network.HttpRequest;
import network.RequestBuilder;
import network.RequestExecutor;
import network.RequestHeaders;
import network.RequestLogger;
import network.RequestRetry;
import network.RequestTimeout;

import platform.Platform;

import profiles.ProfileRecord;

import tasks.Task;
import core.TaskQueue;

import users.UserData;

public class MigrationManager {

    private Platform platform;
    private TaskQueue taskRunner;
    private UserData user;
    private WeakReference<StateListener> listener;
    private MigrationStore store;

    public MigrationManager(Platform platform, TaskQueue taskRunner, UserData user, StateListener listener) {
        this.platform = platform;
        this.taskRunner = taskRunner;
        this.user = user;
        this.listener = new WeakReference<StateListener>(listener);
        this.store = platform.getMigrationStore();
    }

    /**
     * Proceeds only from NOT_STARTED or FAILED. The early getState check avoids building a request
     * for finished or running work, and the request is built outside the lock so only the state
     * check-and-set is synchronized.
     */
    private void runMigration() {
        MigrationState state = getState();
        if (state == MigrationState.COMPLETED || state == MigrationState.IN_PROGRESS) {
            return;
        }
        ProfileRecord profile = store.findProfile(user.getUserId());
        if (profile == null) {
            return;
        }

        state = profile.migrationState;
        if (state == MigrationState.NOT_STARTED || state == MigrationState.FAILED) {
            RequestBuilder requestBuilder = new RequestBuilder("/migrate-profile/", taskRunner, platform);
            RequestHeaders sentHeader = new RequestHeaders(requestBuilder, platform);
            RequestRetry retry = new RequestRetry(sentHeader);
            RequestTimeout timeout = new RequestTimeout(retry);
            RequestLogger logger = new RequestLogger(timeout);
            // Each stage wraps the previous one: headers over the builder, then retry, timeout,
            // logging, and the HTTP executor outermost.
            RequestExecutor executor = new HttpRequest(logger);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("profile-id", profile.profileId);
            params.put("did", user.getDeviceId());
            // profile-id and did are always sent; uid and email only when non-empty.
            if (!StringUtils.isEmpty(user.getUserId())) {
                params.put("uid", user.getUserId());
            }
            if (!StringUtils.isEmpty(user.getEmail())) {
                params.put("email", user.getEmail());
            }

            // Check-and-set on this instance: if two threads both read FAILED, the first moves it
            // to IN_PROGRESS and the second sees the change and returns, so only one request runs.
            synchronized (this) {
                if (getState() != state) {
                    return;
                }
                setState(state, MigrationState.IN_PROGRESS);
            }

            try {
                MigrationRequestBody requestBody = new MigrationRequestBody(params);
                executor.execute(requestBody);
                // Callbacks report from as the state read before the request, so a run starting at
                // FAILED announces FAILED to IN_PROGRESS, then FAILED to COMPLETED.
                setState(state, MigrationState.COMPLETED);
            } catch (MigrationException ex) {
                ExceptionType code = ex.exceptionType;
                // These codes end migration as COMPLETED so it is never attempted again; any other
                // MigrationException leaves it FAILED and is rethrown, so a later start or
                // migrateAsync retries.
                if (code == ErrorCode.USER_PRE_CONDITION_FAILED || code == ErrorCode.USER_NOT_FOUND) {
                    setState(state, MigrationState.COMPLETED);
                } else if (code == ErrorCode.NON_RETRIABLE) {
                    setState(state, MigrationState.COMPLETED);
                } else {
                    setState(state, MigrationState.FAILED);
                    throw ex;
                }
            }
        }
    }

    private void setState(final MigrationState from, final MigrationState to) {
        if (to == MigrationState.COMPLETED) {
            store.markCompleted(user.getUserId());
        } else {
            store.setState(user.getUserId(), to);
        }
        // The listener is looked up when the task runs, so the notification is skipped if it has
        // been collected by then.
        taskRunner.postCallback(new Task() {
            @Override
            public void run() {
                StateListener callback = listener.get();
                if (callback != null) {
                    callback.onStateChanged(user, from, to);
                }
            }
        });
    }

    public MigrationState getState() {
        // With no user id or no stored profile the state counts as COMPLETED, so start and
        // migrateAsync do nothing.
        if (StringUtils.isEmpty(user.getUserId())) {
            return MigrationState.COMPLETED;
        }
        ProfileRecord profile = store.findProfile(user.getUserId());
        if (profile == null) {
            return MigrationState.COMPLETED;
        }
        return profile.migrationState;
    }

    public void start() {
        runMigration();
    }

    public void reset() {
        MigrationState state = getState();
        // Only an in-progress state is reset; its callback reports IN_PROGRESS to NOT_STARTED,
        // leaving migration runnable again.
        if (state == MigrationState.IN_PROGRESS) {
            setState(state, MigrationState.NOT_STARTED);
        }
    }

    public void migrateAsync() {
        MigrationState state = getState();
        if (state == MigrationState.COMPLETED || state == MigrationState.IN_PROGRESS) {
            return;
        }
        taskRunner.runAsync(new Task() {
            @Override
            public void run() {
                try {
                    runMigration();
                } catch (MigrationException ex) {
                    // Reported under the MIGRATION category, then rethrown to the task queue.
                    taskRunner.getErrorReporter().report(ErrorCategory.Type.MIGRATION, ex.getReason());
                    throw ex;
                }
            }
        });
    }

    public interface StateListener {
        void onStateChanged(UserData user, MigrationState from, MigrationState to);
    }

}
