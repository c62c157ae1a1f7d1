/*
 * Counts activities between their start and stop callbacks once init has registered the single
 * instance with the application; isForeground and isBackground only read that count, and get
 * returns null until init has run.
 */
package com.calrofen.lovehunter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether any of the app's activities is started. HLApplication calls init once.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    /**
     * Only onActivityStarted raises this and only onActivityStopped lowers it, so it holds the
     * number of started activities not yet stopped.
     */
    private int started;

    /**
     * A second call replaces the instance that get returns, while the earlier one stays registered
     * and keeps its own count.
     */
    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    public boolean isBackground() {
        return !isForeground();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative, so a stop with no matching start leaves
        // it at zero.
        if (started > 0) {
            started--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
