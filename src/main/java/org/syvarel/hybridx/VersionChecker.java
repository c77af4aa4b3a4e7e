/*
 * Asks a version server whether newer main or sub releases exist and reports the outcome through a
 * callback. checkVersion validates the parameters, builds a signed query URL and starts a new
 * thread; requestVersion performs the HTTP GET, parses the JSON reply with parseVersion and always
 * ends with one callback. The callback therefore runs on that worker thread, never on the
 * caller's.
 */
package org.syvarel.hybridx;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionChecker {

    private static final String TAG = "s2";

    public interface VersionCallback {
        void onResult(int flag, UpdateInfo main, UpdateInfo sub);
    }

    /**
     * Returns without a callback if params is null or any parameter is invalid.
     */
    public void checkVersion(UpdateParams params, VersionCallback callback) {
        // Invalid or missing parameters end the check silently apart from a log line; the callback
        // is not invoked on this path.
        if (params == null) return;
        String server = params.getServer();
        String appKey = params.getAppKey();
        String appSecret = params.getAppSecret();
        int mainCode = params.getMainCode();
        int subCode = params.getSubCode();

        if (!UpdateHelper.isValidUrl(server) || TextUtils.isEmpty(server) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)
                || mainCode < 1 || subCode < 1) {
            Log.e(TAG, "params can not null ");
            return;
        }
        // Milliseconds since the epoch, as decimal text.
        String timestamp = System.currentTimeMillis() + "";
        String nonce = StringUtils.randomString(10);
        // The secret only feeds the SHA-1 signature together with key, timestamp and nonce; it is
        // not placed in the URL itself.
        String signature = HashUtil.sha1(appKey, appSecret, timestamp, nonce);
        // Parameters are appended as plain strings; platform is fixed to android and both version
        // codes are sent.
        String url = server + "/v1/versions/latest?app_key=" + appKey + "&timestamp=" + timestamp + "&nonce=" + nonce + "&signature=" + signature +
                "&platform=android&main_code=" + mainCode + "&sub_code=" + subCode;
        // Network work runs off the caller's thread, and checkVersion returns immediately.
        new Thread(() -> requestVersion(url, callback)).start();
    }

    private void requestVersion(String url, VersionCallback callback) {
        // flag stays -1 for a non-200 status, any exception, or a reply without a content object.
        UpdateInfo main = null, sub = null;
        int flag = -1;
        HttpURLConnection conn = null;
        InputStream response = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each time out after 10 000 ms.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            Log.i(TAG, "check response.status=" + status);
            if (status == HttpURLConnection.HTTP_OK) {
                response = conn.getInputStream();
                // 定义一个缓冲字节数组
                byte[] buffer = new byte[1024];
                // Reads the body in 1024-byte chunks until read returns -1, accumulating all bytes
                // in memory.
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                // 表示已读取的字节数
                int ch = 0;
                // 使用循环来读取获得的数据
                while ((ch = response.read(buffer)) != -1) {
                    // 将获得的数据放到缓冲字节数组中
                    bytestream.write(buffer, 0, ch);
                }
                // 将获得的输入流存成字节数组
                bytestream.close();
                String json = bytestream.toString();
                JSONObject jObj = new JSONObject(json);
                // Server status and message are only logged; they do not influence the flag.
                int st = jObj.optInt("status", 0);
                String msg = jObj.optString("message", "");
                Log.d(TAG, "status: " + st + " message: " + msg);
                JSONObject content = jObj.optJSONObject("content");
                if (content != null) {
                    main = parseVersion(content.optJSONObject("main"));
                    sub = parseVersion(content.optJSONObject("sub"));
                    // Flag encodes which parts were present: both gives 3, main only 1, sub only
                    // 2, neither 0.
                    flag = main != null && sub != null ? 3 : (main != null ? 1 : (sub != null ? 2 : 0));
                }
            }
        } catch (Exception e) {
            // Malformed URL, I/O or JSON errors are logged and fall through to the callback with
            // flag -1.
            Log.w(TAG, "",e);
        } finally {
            // Cleanup runs whether or not the request succeeded, before the callback.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    Log.e(TAG, "",e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached on every path through requestVersion, so a non-null callback gets exactly one
        // result.
        if (callback != null) {
            callback.onResult(flag, main, sub);
        }
    }

    /**
     * Returns null for an absent object; missing keys inside it fall back to the opt defaults of 0
     * or empty string.
     */
    private UpdateInfo parseVersion(JSONObject info) {
        if (info == null) {
            return null;
        }
        UpdateInfo version = new UpdateInfo();
        version.setId(info.optLong("id"));
        version.setVersionName(info.optString("name"));
        version.setUpdateType(info.optInt("type"));
        // The JSON key mode is stored as the patch version.
        version.setPatchVersion(info.optInt("mode"));
        version.setMainCode(info.optInt("mainCode"));
        version.setSubCode(info.optInt("subCode"));
        // The JSON key desc is stored as the download URL.
        version.setDownloadUrl(info.optString("desc"));
        JSONObject jsonObject = info.optJSONObject("release");
        if (jsonObject != null) {
            ReleaseInfo release = new ReleaseInfo();
            release.setId(jsonObject.optLong("id"));
            // The release's backlog field is stored as its signature.
            release.setSignature(jsonObject.optString("backlog"));
            // The package block is optional; without it the release keeps no package.
            JSONObject pkgObject = jsonObject.optJSONObject("pkg");
            if (pkgObject != null) {
                ReleasePackage pkg = new ReleasePackage();
                pkg.setId(pkgObject.optLong("id"));
                pkg.setName(pkgObject.optString("name"));
                pkg.setSize(pkgObject.optLong("size"));
                release.setReleasePackage(pkg);
            }
            version.setRelease(release);
        }
        return version;
    }
}
