/*
 * Bridge handler for update checks requested by the page. The "check" command stores a JavaScript
 * callback name and registers notifyCheckResult with AppConfig. When a result arrives, both update
 * records are serialized to JSON. If the stored name matches a dotted-identifier pattern, a script
 * is posted to the WebView that calls that function once and then sets it to undefined. invoke
 * returns null for every command.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class UpdateCheckPlugin extends BridgeHandler{
    /**
     * Accepts only dotted JavaScript identifiers, so the name can be placed in script text as-is.
     * For example "app.onUpdate" matches, while "cb()" and "a b" do not.
     */
    private static final Pattern CALLBACK_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * Every listener registered by "check" reads this one field, so a later check redirects
     * earlier registrations as well.
     */
    private String callbackName;

    public UpdateCheckPlugin(Activity activity, WebView webView, Bridge.BridgeCallback callback){
        super(activity, webView, callback);
    }

    @Override
    public void handle(String cmd, JSONObject args) {
        if (args == null) return;

        if ("check".equals(cmd)){
            // optString returns "" for a missing key, and notifyCheckResult treats an empty name
            // as having no callback.
            this.callbackName = args.optString("callback");
            // Each "check" registers the method reference again; no listener is removed here.
            AppConfig.getInstance().addUpdateListener(this::notifyCheckResult);
        }
    }

    @Override
    public String invoke(String cmd, JSONObject args) {
        return null;
    }

    private String releaseToJson(UpdateInfo requestBean) {
        // A null record becomes the JavaScript literal null in the generated call.
        if (requestBean == null) return "null";
        JSONObject object = new JSONObject();
        try {
            object.put("id", requestBean.getId());
            object.put("name", requestBean.getVersionName());
            object.put("desc", requestBean.getDownloadUrl());
            object.put("mode", requestBean.getPatchVersion());
            object.put("type", requestBean.getUpdateType());
            object.put("mainCode", requestBean.getMainCode());
            object.put("subCode", requestBean.getSubCode());

            ReleaseInfo release = requestBean.getRelease();
            if(release != null) {
                JSONObject releaseJSON = new JSONObject();
                releaseJSON.put("id", release.getId());
                releaseJSON.put("backlog", release.getSignature());

                ReleasePackage releasePackage = release.getReleasePackage();
                if(releasePackage != null) {
                    JSONObject packageJSON = new JSONObject();
                    packageJSON.put("id", releasePackage.getId());
                    packageJSON.put("name", releasePackage.getName());
                    packageJSON.put("size", releasePackage.getSize());
                    releaseJSON.put("pkg", packageJSON);
                }

                object.put("release", releaseJSON);
            }
        } catch (JSONException e) {
            // A JSONException is logged, and the partly filled object is still returned below.
            Log.e("UpdateManager", e.getMessage(), e);
        }
        return object.toString();
    }

    private void runScript(String script) {
        if(webView != null) {
            // The null result callback means the script's return value is ignored.
            webView.evaluateJavascript(script, null);
        }
    }

    private void notifyCheckResult(boolean hasUpdate, UpdateInfo request, UpdateInfo latestRelease) {
        if(webView != null && callbackName != null && !callbackName.isEmpty()
                && CALLBACK_NAME_PATTERN.matcher(callbackName).matches()) {
            String requestJSON = releaseToJson(request);
            String latestJSON = releaseToJson(latestRelease);
            // With callbackName "cb", hasUpdate true and a null latest record, %b prints true and
            // the script becomes javascript:(function(){if(typeof cb
            // ==='function'){cb(true,{...},null);cb=undefined;}})(), which clears the callback
            // after its first run.
            String script = String.format("javascript:(function(){if(typeof %s ==='function'){" +
                            "%s(%b,%s,%s);" +
                            "%s=undefined;" +
                            "}})();", callbackName, callbackName, hasUpdate,
                        requestJSON, latestJSON, callbackName);
            // evaluateJavascript must run on the WebView's thread; post queues it there whichever
            // thread delivered the result.
            webView.post(()->runScript(script));
        }
    }
}
