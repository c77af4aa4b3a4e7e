/*
 * Dispatches an action string to device queries and answers through a DeepPluginListener: "1001"
 * returns a MAC address, "1004" the local IP, "1002" a permission check code, "1003" requests
 * permissions, and any other action runs a deep-info lookup whose DeepSupervise result is returned
 * as Gson JSON. All work goes through the FemasDeepApi instance obtained from the application
 * context on each call. A null listener silently drops every result.
 */
package com.talsaza.femas.deep.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talsaza.femas.deep.api.FemasDeepApi;
import com.talsaza.femas.deep.api.IFmDeepListener;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.MacUtil;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.syvarel.deepsupervise.IpAddressUtil;

public class FemasDeepPlugin {

    private IFmDeepListener deepListener;

    public void execute(Activity activity, String action, String args, DeepPluginListener listener) {


        Context context = activity.getApplicationContext();
        String result;
        switch (action) {
            case "1001":
                // The local IP is passed so MacUtil can match the interface holding that address
                // when the Wi-Fi service and wlan0 give nothing.
                result = MacUtil.getMacAddress(context, IpAddressUtil.getLocalIpAddress(context));
                if (listener != null) {
                    listener.callBack(true, result);
                }
                break;
            case "1004":

                result = IpAddressUtil.getLocalIpAddress(context);
                Log.d("FemasDeepPlugin", "execute ACTION_IP: " + result);
                if (listener != null) {
                    listener.callBack(true, result);
                }
                break;
            case "1002": {
                byte code = FemasDeepApi.getInstance(context).checkPermissions(activity);
                result = String.valueOf(code);
                if (listener != null) {
                    // 0 means every permission is granted
                    listener.callBack(code == 0, result);
                }
                break;
            }
            case "1003":
                // No listener call follows, so callers of "1003" get no result.
                FemasDeepApi.getInstance(context).requestPermissions(activity);
                break;
            default:
                // Each default-case call replaces the listener stored in deepListener; args are
                // handed to getDeepInfo as received, without parsing here.
                deepListener = (boolean successful, String value, DeepSupervise deepSupervise) -> successCallBack(listener, successful, value, deepSupervise);
                FemasDeepApi.getInstance(context).getDeepInfo(activity, args, deepListener);
        }
    }

    /**
     * On success the whole DeepSupervise object is serialized with a default Gson and value is
     * ignored; on failure only value is forwarded.
     */
    private static void successCallBack(DeepPluginListener listener, boolean successful, String value, DeepSupervise deepSupervise) {
        if (listener != null) {
            if (successful) {
                listener.callBack(true, new GsonBuilder().create().toJson(deepSupervise));
            } else {
                listener.callBack(false, value);
            }
        }
    }

    public JSONObject getVersionInfo(Context context){
        return  FemasDeepApi.getInstance(context).getVersionInfo();
    }


}
