/*
 * A process-wide singleton that registers, at most once, activity lifecycle callbacks that log
 * each activity's class name through the SDK Logger. checkDisableLifeCycle reads the
 * DISABLE_LIFECYCLE meta-data flag into disabled, and registerLifeCycle checks that field.
 * disabled starts false, so the check must run first for the flag to count. Registration can't be
 * undone here, so a later check that sets disabled doesn't stop the logging.
 */
package com.galtenor.assetsonly.life;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.galtenor.assetsonly.base.FeatureFlags;
import com.galtenor.assetsonly.k.Logger;

/**
 * Logs the activities' lifecycle, unless the manifest switches it off.
 */
public class LifeCycleHelper {

    private static final String TAG = "LifeCycle";
    private static LifeCycleHelper instance;
    private final Context context;
    private boolean disabled;
    private boolean registered;

    private LifeCycleHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    public static synchronized LifeCycleHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new LifeCycleHelper(ctx);
        }
        return instance;
    }

    public void checkDisableLifeCycle() {
        disabled = FeatureFlags.getBoolean(context, "DISABLE_LIFECYCLE", false);
    }

    public synchronized void registerLifeCycle(Application application) {
        // registered is set before the callbacks are registered, and the method is synchronized,
        // so concurrent or repeated calls add only one set of callbacks.
        if (disabled || registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.log(TAG, "created %s", activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Logger.log(TAG, "started %s", activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.log(TAG, "resumed %s", activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.log(TAG, "paused %s", activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Logger.log(TAG, "stopped %s", activity.getClass().getName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.log(TAG, "destroyed %s", activity.getClass().getName());
            }
        });
    }
}
