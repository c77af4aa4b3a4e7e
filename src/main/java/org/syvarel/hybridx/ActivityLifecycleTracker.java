/*
 * Keeps the shared ActivityStack in step with the app's activities by pushing each one when it is
 * created and removing it when it is destroyed, and reports every resumed activity to AppConfig
 * except UpdateActivity instances.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.syvarel.hybridx.update.UpdateActivity;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityStack.getInstance().push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // UpdateActivity is skipped here, so AppConfig never records it as the tracked activity.
        if (!(activity instanceof UpdateActivity)) {
            AppConfig.getInstance().trackActivity(activity);
        }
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

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityStack.getInstance().remove(activity);
    }
}
