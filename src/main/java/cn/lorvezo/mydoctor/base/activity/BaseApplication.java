/*
 * Publishes the application context through a static getter and counts live activities with
 * lifecycle callbacks. When that count falls to zero outside a configuration change, it calls the
 * registered ApplicationFinishListener. Both the static context and the callbacks are set up in
 * onCreate, so neither works before the framework creates the application.
 */
package cn.lorvezo.mydoctor.base.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Application base: keeps the application context for static access and tells the registered
 * listener when the last activity of the app is gone.
 */
public class BaseApplication extends Application {

    /**
     * Null until onCreate runs; after that it holds the application context, which lives as long
     * as the process.
     */
    private static Context appContext;

    protected Context mContext;

    private ApplicationFinishListener applicationListener;

    /**
     * Activities created minus activities destroyed. For example, opening A and then B gives 2,
     * and closing both gives 0, which fires the listener.
     */
    private int activityCount;

    public interface ApplicationFinishListener {
        void onApplicationFinish();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns the
     * callback off.
     */
    public void setApplicationListener(ApplicationFinishListener listener) {
        applicationListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        appContext = mContext;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                // A configuration change recreates the activity, so the app is not finishing.
                if (activityCount == 0 && !activity.isChangingConfigurations()
                        && applicationListener != null) {
                    applicationListener.onApplicationFinish();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
