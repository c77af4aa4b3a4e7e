/*
 * Decides for each URL whether certificate checking applies, by combining the global HybridX
 * switch with a host list stored as a JSON array string.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.net.Uri;

import com.talsaza.femas.common.manager.FmStorageManager;

import org.json.JSONArray;
import org.syvarel.hybridx.HybridX;

/**
 * 证书校验：开启校验且地址的主机在启动时保存的校验主机列表（fmSslCheckHost）内
 */
public class FmSSLUtil {

    public static boolean isUrlSSLCheck(Context context, String url) {
        if (!HybridX.sharedInstance().isCheckSSLCertificate() || FmStringUtil.isNullOrEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        Object hosts = FmStorageManager.getItem(context, "fmSslCheckHost", "");
        // A stored value that is not a string, or is empty, means there is no host list, so
        // checking is off.
        if (FmStringUtil.isNullOrEmpty(host) || !(hosts instanceof String) || FmStringUtil.isNullOrEmpty((String) hosts)) {
            return false;
        }
        try {
            // Hosts are compared without regard to case: a stored ["api.host"] matches a URL whose
            // host is API.HOST. An unparseable value gives false.
            JSONArray array = new JSONArray((String) hosts);
            for (int i = 0; i < array.length(); i++) {
                if (host.equalsIgnoreCase(array.optString(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
