/*
 * Bridges a hybrid-page call to the CfmmcMainActivity account-opening flow. execute rejects rapid
 * repeat calls, then goCfmmc builds parameters from the JSON args and app metadata, asks
 * ManagerUtil for a service URL, and reacts to the flag in the reply. Flag "5" yields an Intent
 * that execute starts before reporting success; flag "4" and a non-"0" sysStatus with sysInfo show
 * a dialog and report failure only once it is dismissed. A failed or null reply reports failure
 * with no message, and any other reply sends no callback.
 */
package com.talsaza.femas.open.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmTipDialog;
import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.cfmmc.app.cfmmckh.common.HttpCallback;
import com.cfmmc.app.cfmmckh.common.ManagerUtil;
import com.cfmmc.app.cfmmckh.handle.CfmmcCallback;
import com.wellebex.khylib.utils.NetworkUtils;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

/**
 * <p>
 * JsBridge调用开户云四期
 */
public class OpenPlugin implements INativePlugin {
    private final static String logTag = "OpenPlugin";

    /**
     * cfmmcIntent is non-null only on the flag "5" path; every other outcome passes null.
     */
    public interface IFemasCfmmcListener {
        void callback(boolean successful, String value, Intent cfmmcIntent);
    }

    @Override
    public void destroy() {
        Log.d(logTag, "destroy: ");
    }

    @Override
    public void execute(PluginContext context, String action, String args) {
        // A rapid repeat call is answered at once with failure and a null value, without
        // contacting the service.
        if (FmSystemInfoUtil.isFastOperate()) {
            context.callback(false, null);
            return;
        }
        // An exception thrown synchronously from goCfmmc is printed and answered with failure.
        try {
            goCfmmc(context.getActivity(), args, new IFemasCfmmcListener() {
                @Override
                public void callback(boolean successful, String value, Intent cfmmcIntent) {
                    if (successful && cfmmcIntent != null) {
                        context.getActivity().startActivity(cfmmcIntent);
                    }
                    context.callback(successful, value);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            context.callback(false, e.getMessage());
        }
    }

    public void goCfmmc(Activity activity, final String args, IFemasCfmmcListener listener) {
        Log.d(logTag, "goCfmmc: " + args);
        final Context context = activity.getApplicationContext();
        // optString returns "" for absent keys, so the emptiness checks below also cover missing
        // fields.
        JSONObject oParams = FmGsonUtil.fromJson(args);
        String brokerId = oParams.optString("brokerId");
        String channel = oParams.optString("channel");
        // mobileUser wins; phone is read only when mobileUser is missing or empty.
        String mobile = oParams.optString("mobileUser");
        if (TextUtils.isEmpty(mobile)) {
            mobile = oParams.optString("phone");
        }
        if (TextUtils.isEmpty(brokerId)) {
            // brokerId from args has priority; the metadata value is only a fallback.
            brokerId = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CFMMC_BROKERID");
        }
        String channelDef = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CFMMC_CHANNEL");
        // The priority is reversed here: a non-empty metadata channel overrides the channel from
        // args.
        channel = !TextUtils.isEmpty(channelDef) ? channelDef : channel;
        // The flag defaults to true, so without that metadata entry requests go to the production
        // URL; both URLs can be overridden in metadata.
        boolean prodEnvironment = FmSystemInfoUtil.getAppMetaBool(context, "FEMASAPP_IS_PROD_ENVIRONMENT", true);
        String cfmmcUrl = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CFMMC_URL", "https://app5bus.cfmmc.com");
        String cfmmcTestUrl = FmSystemInfoUtil.getAppMetaStr(context, "FEMASAPP_CFMMC_URL_TEST", "https://apptest5bus.cfmmc.com");

        String requestUrl = prodEnvironment ? cfmmcUrl : cfmmcTestUrl;
        // Final copies are needed because the anonymous callback can only capture effectively
        // final locals, and brokerId, mobile and channel were reassigned.
        String finalBrokerId = brokerId;
        String finalMobile = mobile;
        String finalChannel = channel;
        ManagerUtil
                .getCfmmcUrl(requestUrl, finalBrokerId, NetworkUtils.getAllLocalIp(), new HttpCallback() {
                    @Override
                    public void fail(String message) {
                        // The request failing and a null reply below are both reported as failure
                        // with a null value and no Intent.
                        if (listener != null) {
                            listener.callback(false, null, null);
                        }
                        Log.e(logTag, "fail: 获取访问地址失败");
                    }

                    @Override
                    public void success(Map<String, Object> info) {
                        if (info == null) {

                            if (listener != null) {
                                listener.callback(false, null, null);
                            }
                            Log.e(logTag, "success: 获取访问地址为空");
                            return;
                        }
                        Log.d(logTag, "info=" + info);
                        // These casts expect String values in the map; the exception from a
                        // non-String value is not covered by execute's try block, since it happens
                        // inside this asynchronous callback.
                        String flag = (String) info.get("flag");
                        String url = (String) info.get("url");
                        // Reads "isIPV6" first and "isIPv6" second, turning any non-null value
                        // into text; "false" is used only when both are missing, so Boolean true
                        // under "isIPv6" gives "true".
                        String isIPV6 = info.get("isIPV6") == null ? info.get("isIPv6") == null ? "false" : String.valueOf(info.get("isIPv6")) : String.valueOf(info.get("isIPV6"));
                        String sysStatus = (String) info.get("sysStatus");
                        String sysInfo;


                        if ("4".equals(flag)) {
                            //当前版本不路由，提示升级！
                            activity.runOnUiThread(() -> {
                                String message = "当前版本不再支持开户云四期，请及时维护升级";
                                final FmTipDialog tipDialog = new FmTipDialog.Builder(activity)
                                        .setContent(message)
                                        .build();
                                tipDialog.setOnDismissListener(dialog -> {
                                    if (listener != null) {
                                        listener.callback(false, message, null);
                                    }
                                });
                                tipDialog.show();
                            });
                            return;
                        }
                        if ("5".equals(flag)) {
                            Intent intent = new Intent(context, CfmmcMainActivity.class);
                            //传入 sdk app 的包名
                            intent.putExtra("packName", context.getPackageName());
                            intent.putExtra("brokerId", finalBrokerId);
                            intent.putExtra("cfmmcUrl", url);
                            // The callback travels as an Intent extra, which needs a Serializable
                            // object; being a static nested class, FemasCfmmcCallBack holds no
                            // reference to the outer plugin.
                            FemasCfmmcCallBack cfmmcCallback = new OpenPlugin.FemasCfmmcCallBack();
                            intent.putExtra("cfmmcCallback", cfmmcCallback);
                            intent.putExtra("isIPV6", isIPV6);
                            //开户云代码程序打开的页面是否隐藏
                            intent.putExtra("hidePage", true);
                            // The same mobile number goes under three keys and the channel under
                            // two; empty values are left out rather than sent as "".
                            if (!TextUtils.isEmpty(finalMobile)) {
                                intent.putExtra("mobile", finalMobile);
                                intent.putExtra("phoneNumber", finalMobile);
                                intent.putExtra("mobileNo", finalMobile);
                            }
                            if (!TextUtils.isEmpty(finalChannel)) {
                                intent.putExtra("channel", finalChannel);
                                intent.putExtra("parChannel", finalChannel);
                            }
                            if (listener != null) {
                                // The Intent is handed back, not started, here; execute's listener
                                // starts it on the host activity before replying.
                                listener.callback(true, null, intent);
                            }
                            Log.d(logTag, "success: " + intent.getExtras().toString());
                            return;
                        }
                        // sysInfo is read only after flags "4" and "5" have been ruled out.
                        sysInfo = (String) info.get("sysInfo");

                        // When sysStatus is "0" or sysInfo is empty, this path ends without any
                        // callback to the listener.
                        if (!"0".equals(sysStatus) && !TextUtils.isEmpty(sysInfo)) {
                            activity.runOnUiThread(() -> {
                                final FmTipDialog tipDialog = new FmTipDialog.Builder(activity)
                                        .setContent(sysInfo)
                                        .build();
                                tipDialog.setOnDismissListener(dialog -> {
                                    if (listener != null) {
                                        listener.callback(false, sysInfo, null);
                                    }
                                });
                                tipDialog.show();
                            });
                        }
                    }
                });
    }

    /**
     * Receives the result code and message from the account-opening flow and only logs them;
     * nothing is forwarded to the page.
     */
    public static class FemasCfmmcCallBack implements CfmmcCallback, Serializable {

        @Override
        public void cfmmcBack(int code, String message) {
            Log.d(logTag, "cfmmcBack: 开户云返回码：" + code + "  返回值：" + message);
        }
    }
}
