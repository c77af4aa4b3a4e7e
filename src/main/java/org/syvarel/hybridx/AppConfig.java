package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update settings given by HybridX.enableUpdate, and the version check they drive: each
 * result goes to the listeners, and a found update opens UpdateActivity over the tracked activity
 * while updates are enabled.
 */
public class AppConfig {

    public interface UpdateListener {
        void onResult(boolean hasUpdate, UpdateInfo main, UpdateInfo sub);
    }

    private static final AppConfig INSTANCE = new AppConfig();

    private Context context;
    private String baseURI;
    private String appKey;
    private String appSecret;
    private volatile boolean updateEnabled;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void configure(Context context, String baseURI, String appKey, String appSecret, boolean enableUpdate) {
        this.context = context == null ? null : context.getApplicationContext();
        this.baseURI = baseURI;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.updateEnabled = enableUpdate;
    }

    public void setUpdateEnabled(boolean enabled) {
        this.updateEnabled = enabled;
    }

    /**
     * Keeps the resumed activity, over which UpdateActivity opens, and checks while updates are
     * enabled.
     */
    public void trackActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (updateEnabled) {
            checkForUpdate(null);
        }
    }

    /**
     * The listener hears every later result; a check starts for it.
     */
    public void addUpdateListener(UpdateListener listener) {
        listeners.add(listener);
        checkForUpdate(null);
    }

    /**
     * Checks the versions API; the listener and all added ones get the result, false with no
     * versions when the check cannot be made or fails.
     */
    public void checkForUpdate(UpdateListener listener) {
        Context ctx = context;
        UpdateParams params = ctx == null ? null : UpdateHelper.buildUpdateParams(ctx, baseURI, appKey, appSecret);
        if (params == null || !UpdateHelper.isValidUrl(baseURI)) {
            notifyResult(listener, false, null, null);
            return;
        }
        new VersionChecker().checkVersion(params, (flag, main, sub) -> {
            Activity activity = currentActivity.get();
            if (flag > 0 && updateEnabled && activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> UpdateHelper.startUpdateActivity(activity, params, flag, main, sub));
            }
            notifyResult(listener, flag > 0, main, sub);
        });
    }

    private void notifyResult(UpdateListener listener, boolean hasUpdate, UpdateInfo main, UpdateInfo sub) {
        if (listener != null) {
            listener.onResult(hasUpdate, main, sub);
        }
        for (UpdateListener l : listeners) {
            l.onResult(hasUpdate, main, sub);
        }
    }
}
