/*
 * Bridge handler that runs native plugins named by fully qualified class name. handle() accepts
 * "execute" and "destroy". "execute" posts executePlugin to the WebView's UI thread and reports
 * failures back through the PluginContext callback; "destroy" drops a cached instance. invoke()
 * accepts "executeSync", which runs the plugin on the calling thread and returns its string. Both
 * paths share the plugins map: an instance is created reflectively on first use and reused until
 * destroyed.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

// ********************************************************************************
// 原生方法：插件管理器
// ********************************************************************************
public class PluginManager extends BridgeHandler {

    /**
     * Cache keyed by class name. Only instances that implement INativePlugin and were created
     * without error are stored, so a failed lookup is retried on the next call.
     */
    private final HashMap<String, INativePlugin> plugins = new HashMap<>();

    // 构造函数
    public PluginManager(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        // 调用父类方法
        super(activity, webView, callback);
    }

    //////////////////////////////////////////////////////////////////////
    // 事件处理：回调上级接口

    // 事件回调：execute(执行插件)
    private void postExecute(String className, String action, String params, String callback) {
        Log.d("PluginManager", "execute()");
        if (webView != null){
            // Arguments are reordered to match executePlugin, which takes the callback id first.
            webView.post(() -> executePlugin(callback, className, action, params));
        }
    }

    /**
     * Calls destroy() before removal, so the next execute of the same class builds a fresh
     * instance; an unknown name does nothing.
     */
    private void destroyPlugin(String className){
        if (plugins.containsKey(className)){
            INativePlugin plugin = plugins.get(className);
            if (plugin != null){
                plugin.destroy();
            }

            plugins.remove(className);
        }
    }

    /**
     * Returns the plugin's string, or null when the activity or WebView is missing, the class
     * cannot be loaded or the plugin throws. Unlike executePlugin, it sends nothing back to the
     * page.
     */
    private String executeSync(String className, String action, String params) {
        Log.d("PluginManager", "executeSync()");
        if (activity != null && webView != null){
            // 构建插件环境
            PluginContext context = new PluginContext(activity, webView);
            // 加载插件实例
            String stackTraceString;
            INativePlugin plugin = null;
            if (plugins.containsKey(className)) {
                plugin = plugins.get(className);
            }else {
                try {
                    // initialize=false defers static initialisation until newInstance, which needs
                    // an accessible no-arg constructor. Every reflective failure is caught and
                    // ends in the not-found branch, and so does a missing className, which arrives
                    // here as "" from optString.
                    Class<?> pluginClass = Class.forName(className, false, PluginManager.class.getClassLoader());
                    if (INativePlugin.class.isAssignableFrom(pluginClass)){
                        plugin = (INativePlugin) pluginClass.newInstance();
                        plugins.put(className, plugin);
                    }
                }catch (Exception e){
                    stackTraceString = Log.getStackTraceString(e);
                    Log.e("PluginManager", stackTraceString);
                }
            }

            // 执行插件回调
            if (plugin != null){
                try {
                    return plugin.executeSync(context, action, params);
                }catch (Exception e){
                    stackTraceString = String.format("Plugin: %s executeSync error: %s", className, e.getMessage());
                    Log.e("PluginManager", stackTraceString);
                }
            }else{
                stackTraceString = String.format("Plugin: %s not found", className);
                Log.e("PluginManager", stackTraceString);
            }
        }
        return null;
    }

    // 当前方法：执行插件代码并进行结果回调
    private void executePlugin(String callback, String className, String action, String data) {
        // Sends a false callback with the message when the plugin cannot be created or its execute
        // throws; on success this method sends nothing itself.
        if (activity != null && webView != null){
            // 构建插件环境
            PluginContext context = new PluginContext(activity, webView, callback);
            // 加载插件实例
            String stackTraceString;
            INativePlugin plugin = null;
            if (plugins.containsKey(className)) {
                plugin = plugins.get(className);
            }else {
                try {
                    Class<?> pluginClass = Class.forName(className, false, PluginManager.class.getClassLoader());
                    if (INativePlugin.class.isAssignableFrom(pluginClass)){
                        plugin = (INativePlugin) pluginClass.newInstance();
                        plugins.put(className, plugin);
                    }
                }catch (Exception e){
                    stackTraceString = Log.getStackTraceString(e);
                    Log.e("PluginManager", stackTraceString);
                }
            }

            // 执行插件回调
            if (plugin != null){
                try {
                    plugin.execute(context, action, data);
                }catch (Exception e){
                    stackTraceString = String.format("Plugin: %s execute error: %s", className, e.getMessage());
                    Log.e("PluginManager", stackTraceString);
                    context.callback(false, stackTraceString);
                }
            }else{
                stackTraceString = String.format("Plugin: %s not found", className);
                Log.e("PluginManager", stackTraceString);
                context.callback(false, stackTraceString);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // 重载方法：处理异步/同步调用

    // 重载方法：处理异步调用
    @Override
    public void handle(String method, JSONObject result){
        // 检查参数对象
        if (result == null){
            return;
        }
        if ("execute".equals(method)) {
            // optString yields "" for missing keys, so absent fields reach the plugin as empty
            // strings rather than null; unknown method names are ignored.
            postExecute(result.optString("className"), result.optString("action"), result.optString("params"), result.optString("callback"));
        }else if ("destroy".equals(method)){
            destroyPlugin(result.optString("className"));
        }
    }

    // 重载方法：执行同步调用
    @Override
    public String invoke(String method, JSONObject result){
        // Only executeSync is synchronous; any other name, or a null argument object, returns
        // null.
        if ("executeSync".equals(method)) {
            // 检查参数对象
            if (result == null){
                return null;
            }
            return executeSync(result.optString("className"), result.optString("action"), result.optString("params"));
        }else{
            return null;
        }
    }


}
