package com.cfmmc.app.cfmmckh.common;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.khylib.common.VersionControl;
import com.wellebex.khylib.utils.WriteLogFile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the account-opening SDK's ManagerUtil (not served by any registry). getCfmmcUrl asks
 * the account service at requestUrl for the route of a broker (GET requestUrl/route) off the main
 * thread, and hands the JSON reply, as a map of strings, to the callback on the main thread.
 */
public class ManagerUtil {

    public static void getCfmmcUrl(final String requestUrl, final String brokerId, final String ips, final HttpCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, Object> info = null;
            String error = null;
            try {
                URL url = new URL(requestUrl + "/route?brokerId=" + URLEncoder.encode(brokerId == null ? "" : brokerId, "UTF-8")
                        + "&registerWay=" + VersionControl.REGISTER_WAY
                        + "&ips=" + URLEncoder.encode(ips == null ? "" : ips, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != 200) {
                    error = "HTTP " + conn.getResponseCode();
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    info = new HashMap<>();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        info.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                error = String.valueOf(e);
            }
            if (error != null) WriteLogFile.witeLog("getCfmmcUrl " + requestUrl + ": " + error);
            final Map<String, Object> result = info;
            final String message = error;
            main.post(() -> {
                if (message != null) callback.fail(message);
                else callback.success(result);
            });
        }, "cfmmc-route").start();
    }
}
