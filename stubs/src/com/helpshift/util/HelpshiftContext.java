// Stand-in for the Helpshift support SDK's context holder (com.helpshift.util.HelpshiftContext): the application context
// and the SDK's single platform, task queue and analytics logger.
package com.helpshift.util;

import android.content.Context;

import analytics.AnalyticsLogger;
import core.TaskQueue;
import platform.Platform;
import renderers.SetupRenderer;
import viewmodels.LoadingViewModel;

public final class HelpshiftContext {
    private static final Platform platform = new Platform();
    private static final TaskQueue taskQueue = new TaskQueue(platform);
    private static final AnalyticsLogger analytics = new AnalyticsLogger();
    private static Context applicationContext;

    private HelpshiftContext() {
    }

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static Platform getPlatform() {
        return platform;
    }

    public static TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public static AnalyticsLogger getAnalytics() {
        return analytics;
    }

    public static LoadingViewModel createLoadingViewModel(SetupRenderer renderer) {
        return new LoadingViewModel(renderer);
    }
}
