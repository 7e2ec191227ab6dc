/*
 * Tells listeners when the app's tracked screens move between foreground and background. The
 * single shared instance is registered as the Application's activity lifecycle callback. It counts
 * started activities that subclass AppModeNotifierActivity and ignores all others. When the count
 * goes from 0 to 1 it calls each listener's onForeground, and when it drops back to 0 it calls
 * onBackground. getInstance or initialize must be reached before any transition is seen, because
 * only then are the callbacks registered.
 */
package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalrebex.zangi.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public static final String logTag = ForegroundTracker.class.getName();
    /**
     * Set once by initialize and never cleared.
     */
    private static ForegroundTracker sInstance;
    /**
     * Number of tracked activities between onActivityStarted and onActivityStopped; isForeground
     * is true while it is above zero. Example: a second tracked screen starting over the first
     * takes it from 1 to 2 with no listener call, and stopping both brings it to 0 with one
     * onBackground.
     */
    private int startedActivityCount;
    /**
     * CopyOnWriteArrayList lets a listener be added while a notification loop runs. The loop walks
     * a snapshot, so a listener added mid-loop is first called on the next transition.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList();

    public static ForegroundTracker getInstance(Application application) {
        if (sInstance == null) {
            initialize(application);
        }
        return sInstance;
    }

    public static ForegroundTracker initialize(Application application) {
        // The null check keeps the tracker from being registered twice, which would count each
        // start and stop twice.
        if (sInstance == null) {
            sInstance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public void onActivityStarted(final Activity activity) {
        // Untracked activities return before the count changes, so their starts and stops never
        // move the foreground state.
        if (!isNotifierActivity(activity)) {
            Logger.logInfo(logTag, "! no notifier activity");
            return;
        }
        this.startedActivityCount++;

        if (this.startedActivityCount == 1) {
            for (final ForegroundListener listener : this.listeners) {
                try {
                    // onForeground runs synchronously, like onBackground below, so listeners
                    // always see the two in the order the transitions happened. The catch covers
                    // exceptions thrown by the listener.
                    listener.onForeground(activity);
                } catch (Exception e) {
                    Logger.logException(logTag, "Listener threw exception!", e);
                }
            }
            Logger.logInfo(logTag, "became foreground");
        } else {
            Logger.logInfo(logTag, "still foreground");
        }
    }

    public void onActivityStopped(Activity activity) {
        if (!isNotifierActivity(activity)) {
            Logger.logInfo(logTag, "! no notifier activity");
            return;
        }
        this.startedActivityCount--;
        if (this.startedActivityCount == 0) {
            for (final ForegroundListener listener : this.listeners) {
                try {
                    listener.onBackground(activity);
                } catch (Exception e) {
                    Logger.logException(logTag, "Listener threw exception!", e);
                }
            }
            Logger.logInfo(logTag, "became background");
        } else {
            Logger.logInfo(logTag, "still foreground");
        }
    }

    public static ForegroundTracker getInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            if ((appContext instanceof Application)) {
                initialize((Application) appContext);
            }
            // Still null means the application context was not an Application, so no tracker could
            // be registered; the method throws rather than returning null.
            if (sInstance == null) {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
        }
        return sInstance;
    }

    // True when at least one tracked activity is currently started.
    public boolean isForeground() {
        return this.startedActivityCount > 0;
    }

    public void addListener(ForegroundListener listener) {
        this.listeners.add(listener);
    }

    private boolean isNotifierActivity(Activity activity) {
        try {
            // Looks the class up by name on every call. If the class is missing, forName throws;
            // if the activity is not a subclass, asSubclass throws. The catch turns either case
            // into false.
            Class<?> notifierClass = Class.forName("com.zalrebex.zangi.screens.sms.AppModeNotifierActivity");
            activity.getClass().asSubclass(notifierClass);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The remaining lifecycle callbacks are required by the interface but play no part in the
     * count.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public static  interface ForegroundListener {
        public  void onForeground(Activity activity);

        public void onBackground(Activity activity);
    }
}
