/*
 * Lifecycle listener that forwards activity start and stop events to a shared SessionTracker and
 * remembers the most recently started activity. install builds one process-wide instance, fetches
 * the tracker and registers the callbacks; getInstance returns null until then. The tracker clears
 * the current activity when the last visible activity stops outside a configuration change.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.core.SdkLog;

public class AppUsageMonitor implements Application.ActivityLifecycleCallbacks {

    private static AppUsageMonitor instance = null;

    /**
     * Set together with instance by the first install, before the callbacks are registered, so the
     * start and stop callbacks always find it assigned.
     */
    private static SessionTracker sessionTracker;

    private Application application;
    private Activity currentActivity;

    public AppUsageMonitor(Application application) {
        this.application = application;
    }

    public static synchronized AppUsageMonitor getInstance() {
        return instance;
    }

    /**
     * Only the first call creates and registers; later calls ignore their argument and return the
     * existing instance, so callbacks are never registered twice.
     */
    public static synchronized AppUsageMonitor install(Application application) {
        if (instance == null) {
            SdkLog.logByLevel(SdkLog.DEBUG, "MonitorAppUsage instance");
            instance = new AppUsageMonitor(application);

            sessionTracker = SessionTracker.getInstance(application.getApplicationContext());

            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasNoActivity() {
        return currentActivity == null;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The tracker is told first, then the activity is recorded; with several activities the
        // most recently started one is kept.
        sessionTracker.onAppStarted(activity.getApplicationContext());
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // SdkLog drops DEBUG messages, so this writes nothing.
        SdkLog.logByLevel(SdkLog.DEBUG, "onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        SdkLog.logByLevel(SdkLog.DEBUG, "onActivityStopped");
        // The tracker decides whether the app went to the background and clears currentActivity
        // itself; this callback does not.
        sessionTracker.onAppStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
