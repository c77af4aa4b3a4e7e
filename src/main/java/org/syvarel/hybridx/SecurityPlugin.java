/*
 * Connects device authentication to the web page. handle("auth") stores the page's callback name
 * and posts a fingerprint prompt to the WebView's UI thread, while invoke("support") returns a
 * numeric support code at once as a string. On success, on an error, or on a failed match when the
 * system password is not allowed, invokeCallback runs a script that finds the stored dotted name
 * under window and calls it with true or false. When the system password is allowed, a failed
 * match opens the device's confirm-credential screen instead.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * @name SecurityManager
 * @description：安全相关能力
 */
public class SecurityPlugin extends BridgeHandler  {
  public SecurityPlugin(Activity activity, WebView webView, Bridge.BridgeCallback bridge) {
    super(activity, webView, bridge);
  }

  private void showDeviceCredentialPrompt() {
    KeyguardManager keyguardManager =
        (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    // With no keyguard service there is no prompt and no callback.
    if (keyguardManager == null) {
      return;
    }
    // Without a secure lock screen there is no credential to confirm, so the user only sees a
    // toast and the page gets no callback.
    if (!keyguardManager.isKeyguardSecure()) {
      // Show a message that the user hasn't set up a lock screen.
      Toast.makeText(activity,
          activity.getString(StringRes.lockScreenNotSet) + "Go to 'Settings -> Security -> Screenlock' to set up a lock screen",
          Toast.LENGTH_LONG).show();
      return;
    }
    // Create the Confirm Credentials screen. You can customize the title and description. Or
    // we will provide a generic one for you if you leave it null
    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
    if (intent != null) {
      // 2009 is the request code the activity receives in onActivityResult for this screen.
      activity.startActivityForResult(intent, 2009);
    }
  }

  /**
   * Written by handleAuth and read by invokeCallback. It is shared by all auth requests, so the
   * latest request's name wins.
   */
  private String callbackName;

  private void authenticate(boolean useSystemPassword) {
    if (activity == null) {
      return;
    }
    try {
      // Each request gets a new helper carrying its own useSystemPassword flag. When isAvailable
      // is false, nothing is prompted and the page gets no callback.
      FingerprintAuthHelper helper = FingerprintAuthHelper.create(activity, useSystemPassword);
      if (helper.isAvailable()) {
        helper.authenticate(new FingerprintAuthHelper.AuthCallback() {
          @Override
          public void onSucceeded() {
            Log.d("SecurityManager", "onSucceeded");
            invokeCallback(true);
          }

          @Override
          public void onFailed() {
            Log.d("SecurityManager", "onUsePassword useSystemPassword: " + useSystemPassword);
            // With the system password allowed, a failed match leads to the lock-screen credential
            // prompt instead of reporting false.
            if (useSystemPassword) {
              showDeviceCredentialPrompt();
            } else {
              invokeCallback(false);
            }
          }

          // onHelp and onCancel only log, so the page gets no callback from either.
          @Override
          public void onHelp() {
            Log.d("SecurityManager", "onFailed");
          }

          @Override
          public void onError(int code, String reason) {
            Log.d("SecurityManager", "onError code: " + code + ", reason: " + reason);
            invokeCallback(false);
          }

          @Override
          public void onCancel() {
            Log.d("SecurityManager", "onCancel");
          }
        });
      }
    } catch (Exception e) {
      // An exception from creating or starting the helper is only logged, which leaves the page
      // without a callback.
      Log.w("SecurityManager", "auth err: " + e.getMessage());
    }
  }

  private void handleAuth(boolean useSystemPassword, String callbackName) {
    Log.d("SecurityManager", "auth callbackName: " + callbackName);
    if (webView == null) {
      return;
    }
    this.callbackName = callbackName;
    // post runs authenticate later on the WebView's UI thread, after handle has returned.
    webView.post(() -> authenticate(useSystemPassword));
  }

  private int checkSupport() {
    Log.d("SecurityManager", "support");
    if (webView == null || activity == null) {
      // 0 when no WebView or activity is attached.
      return 0;
    }
    // 5 remains the result when the helper throws, or when hardware and lock are present but no
    // fingerprint is enrolled. For example, a scanner, a secure lock and an enrolled finger give 2
    // on Marshmallow or later and 6 on an older release.
    int checkCode = 5; //其它错误

    try {
      FingerprintAuthHelper helper =
          FingerprintAuthHelper.create(activity, true);
      if (!helper.isHardwareDetected()) {
        checkCode = 3; // "Fingerprint scanner not detected in the device."
      } else if (!helper.isDeviceSecure()) {
        checkCode = 4; // "Add lock to your phone in Settings."
      } else if (helper.hasEnrolledFingerprints()) {
        if (!helper.isMarshmallowOrAbove()) {
          checkCode = 6; // "Current Android os version is low"
        } else {
          checkCode = 2; // "Fingerprint authentication supported and enabled";
        }
      }
    } catch (Exception e) {
      Log.w("SecurityManager", "support err: " + e.getMessage());
    }
    Log.d("SecurityManager", "support checkCode: " + checkCode);
    return checkCode;
  }

  @Override
  public void handle(String action, JSONObject params) {
    if (params == null) {
      return;
    }
    // Any other action is ignored.
    if ("auth".equals(action)) {
      // optBoolean gives false and optString gives "" when a key is absent; an empty name later
      // stops invokeCallback from running any script.
      boolean useSystemPwd = params.optBoolean("useSysPwd");
      String callbackName = params.optString("callback");
      handleAuth(useSystemPwd, callbackName);
      return;
    }
  }

  @Override
  public String invoke(String action, JSONObject params) {
    if ("support".equals(action)) {
      return "" + checkSupport();
    }
    // Unknown actions return null.
    return null;
  }

  public void invokeCallback(boolean success) {
    // No script is sent without a WebView and a non-empty callback name.
    if (webView != null && callbackName != null && !callbackName.isEmpty()) {
      // JSONObject.quote places the name in the script as a JS string literal. The script splits
      // it on dots and walks down from window, keeping the parent in t, then calls the function
      // with t as this. For example, "app.auth.done" calls window.app.auth.done with this set to
      // window.app.auth and the argument 'true'. %s prints the boolean as true or false.
      String callback = String.format(
          "javascript:(function(){var p=%s.split('.'),o=window,t=window;"
              + "for(var i=0;i<p.length&&o!=null;i++){t=o;o=o[p[i]];}"
              + "if(typeof o ==='function'){o.call(t,'%s');}})();",
          JSONObject.quote(callbackName), success);
      Log.d("SecurityManager", "callback script: " + callback);
      webView.evaluateJavascript(callback, null);
    }
  }
}
