/*
 * Plugin result callback: a success flag and a single string value.
 */
package com.talsaza.femas.deep.plugin;

/**
 * 插件执行结果回调
 */
public interface DeepPluginListener {
    void callBack(boolean successful, String value);
}
