/*
 * Runs a plugin's asynchronous execute and waits for its first result, for callers that need an
 * answer right away. The PluginContext must have no callback name, so that callback stores the
 * result for awaitResult. execute runs on the main thread. A caller on another thread waits up to
 * the timeout, while a caller already on the main thread only gets a result that was delivered
 * during execute.
 */
package pluginsupport;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

// ********************************************************************************
// 同步调用插件：在主线程执行 execute，等待其首个回调结果
// ********************************************************************************
public class PluginSyncHelper {

    /**
     * The longest time a caller off the main thread waits for the first callback.
     */
    private static final long TIMEOUT_MILLIS = 5000;

    public static String invoke(INativePlugin plugin, PluginContext context, String action, String params) {
        // An exception becomes a failed callback carrying its message. A waiting caller then
        // receives that message instead of waiting out the timeout.
        Runnable run = () -> {
            try {
                plugin.execute(context, action, params);
            } catch (Exception e) {
                Log.e("PluginSyncHelper", "execute error: " + e.getMessage());
                context.callback(false, e.getMessage());
            }
        };
        long timeout = TIMEOUT_MILLIS;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已在主线程：不能阻塞等待，只取已回调的结果
            run.run();
            // Waiting here would block the main thread that a later callback might need. So only a
            // result already stored during execute is taken, after a 1 ms wait.
            timeout = 1;
        } else {
            // execute runs later on the main thread while this thread waits in awaitResult.
            new Handler(Looper.getMainLooper()).post(run);
        }
        try {
            return context.awaitResult(timeout);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and gives null as a timeout would.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
