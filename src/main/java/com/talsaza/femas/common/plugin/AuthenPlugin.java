/*
 * Answers two hybrid actions. "1001" hashes the raw params string with SaltedHasher. "1003" looks
 * up market authentication info for a company and date through UserApi and replies with it
 * together with the device id.
 */
package com.talsaza.femas.common.plugin;

import com.talsaza.femas.authen.UserApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import app.resource.LogUtil;
import app.resource.SaltedHasher;

public class AuthenPlugin implements INativePlugin {
  private static final String TAG = "AuthenPlugin";

  @Override
  public void destroy() {}

  @Override
  public void execute(final PluginContext context, String action, final String params) {
    LogUtil.log(TAG, "execute: " + action);
    switch (action) {
      case "1001":
        {
          String result = "";
          try {
            // params + "" turns null params into the text "null" before hashing.
            result = SaltedHasher.hash(params + "");
          } catch (Exception e) {
            LogUtil.log(TAG, "execute: " + e.getMessage());
          }
          // A hashing failure or an empty or null result still replies success, with an empty
          // string.
          if (FmStringUtil.isNullOrEmpty(result)) {
            result = "";
          }
          context.callback(true, result);
        }
        break;
      case "1003":
        JSONObject data = FmGsonUtil.fromJson(params);
        // optString yields "" when "company" or "date" is missing from the params JSON.
        String market = data.optString("company");
        String tradeDay = data.optString("date");

        String info = UserApi.getInstance(context.getActivity()).getMarketAuthenInfo(market, tradeDay);

        // The reply is JSON text built by concatenation, with deviceId and license placed between
        // quotes exactly as returned.
        context.callback(true, "{\"deviceId\":\""+UserApi.getInstance(context.getActivity()).getDeviceId()+"\",\"license\":\""+info+"\"}");
        break;
    }
  }

  @Override
  public String executeSync(PluginContext context, String action, String params) {
    // Delegates to the INativePlugin default.
    return INativePlugin.super.executeSync(context, action, params);
  }
}
