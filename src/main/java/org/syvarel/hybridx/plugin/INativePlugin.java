/*
 * Defines the calls a native plugin answers. execute reports back later through the PluginContext,
 * executeSync returns a string directly, and destroy releases the plugin.
 */
package org.syvarel.hybridx.plugin;

// ********************************************************************************
// 原生插件接口：页面通过 className 调用，PluginManager 反射创建
// ********************************************************************************
public interface INativePlugin {

    // 异步执行：结果经 context.callback 回传页面
    void execute(PluginContext context, String action, String params);

    // 同步执行：默认无返回值
    default String executeSync(PluginContext context, String action, String params) {
        // Any plugin that does not override this gives null to every synchronous call.
        return null;
    }

    // 页面销毁插件时调用
    void destroy();
}
