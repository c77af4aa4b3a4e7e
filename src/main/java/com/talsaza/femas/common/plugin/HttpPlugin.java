/*
 * Runs an HTTP POST (action 1001) or GET (action 1002) described by a JSON request and returns the
 * JSON response to the page as an escaped string. execute parses the request into HttpParams,
 * normalizes the URL and path, and builds header and timeout interceptors. It then may load an SSL
 * factory, creates a Retrofit call through FmFundRequest and enqueues it. Once loaded, the SSL
 * factory stays in an instance field and later calls on the same plugin reuse it. Parse, API and
 * call creation failures are logged and send no callback.
 */
package com.talsaza.femas.common.plugin;

import android.util.Log;

import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSSLUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import retrofit2.Call;

import nethooks.RequestHooks;

import pluginsupport.PluginSyncHelper;

/**
 * 提供Http请求
 *
 */
@Deprecated
public class HttpPlugin implements INativePlugin {

    @Override
    public void execute(PluginContext context, String action, String request) {
        HttpParams httpParams = FmGsonUtil.fromJson(request, HttpParams.class);
        if (null == httpParams) {
            Log.d("HttpPlugin", "execute: 参数解析失败");
            return;
        }
        if (!httpParams.url.endsWith("/")) {
            httpParams.url = httpParams.url + "/";
        }
        if (httpParams.path.startsWith("/")) {
            // 如果path以 / 开头，去掉 /
            httpParams.path = httpParams.path.replaceFirst("/", "");
        }
        HeaderInterceptor headerInterceptor = new HeaderInterceptor(httpParams.header);
        // timeout arrives in milliseconds and is cut to whole seconds, so 2500 gives 2. Anything
        // under 1000, including a missing value read as 0, keeps the 3 second default for all
        // three timeouts.
        int time = 3;
        if (httpParams.timeout >= 1000) {
            time = httpParams.timeout / 1000;
        }
        FmFundRequest.TimeoutInterceptor timeoutInterceptor = new FmFundRequest.TimeoutInterceptor(time, time, time);
        Call<HashMap<String, Object>> call = null;
        // Three certificate sources are tried in order, each only while no factory exists yet, so
        // the first that yields one wins; when the URL needs no SSL check the field is left as it
        // was.
        if (FmSSLUtil.isUrlSSLCheck(context.getActivity(), httpParams.url)) {
            String sslCerts = FmStorageManager.read(context.getActivity(), "fm_ssl_certificate_list");
            if (FmStringUtil.isNotEmpty(sslCerts) && null == sslFactory) {
                sslFactory = FmFundRequest.loadSSLFactory(sslCerts);
            }
            Map<String, Integer> certsMap = FemasBaseApi.getInstance().getCertificateRes();
            if (null != certsMap && !certsMap.isEmpty() && null == sslFactory) {
                sslFactory = FmFundRequest.loadSSLFactory(context.getActivity(), certsMap);
            }
            int [] certs = FemasBaseApi.getInstance().getCertificateResIds();
            if (null != certs && certs.length > 0 && null == sslFactory) {
                sslFactory = FmFundRequest.loadSSLFactory(context.getActivity(), certs);
            }
        }
        switch (action) {
            case "1001":
                BusinessApi businessApi = FmFundRequest.createApi(httpParams.url, BusinessApi.class, sslFactory, headerInterceptor, timeoutInterceptor);
                if (null == businessApi) {
                    Log.d("HttpPlugin", "execute: api创建失败");
                    return;
                }
                HashMap<String, Object> maps = new HashMap<>();
                // Entries with an empty key or a null value are dropped before posting.
                if (null != httpParams.params && !httpParams.params.isEmpty()) {
                    for (String key : httpParams.params.keySet()) {
                        if (!FmStringUtil.isNotEmpty(key)) {continue;}
                        Object value = httpParams.params.get(key);
                        if (value != null) {
                            maps.put(key, value);
                        }
                    }
                }
                // POST uses url as the base and the relative path as the endpoint.
                call = businessApi.postData(httpParams.path, maps);
                break;
            case "1002":
                // GET builds the API on the joined URL and passes the same full URL as the request
                // target.
                BusinessApi getApi = FmFundRequest.createApi(httpParams.url + httpParams.path, BusinessApi.class, sslFactory, headerInterceptor, timeoutInterceptor);
                if (null == getApi) {
                    Log.d("HttpPlugin", "execute: api创建失败");
                    return;
                }
                call = getApi.getData(httpParams.url + httpParams.path);
                break;
            default:
                break;
        }
        // An unknown action leaves call null, so the request ends here without a callback.
        if (null == call) {
            Log.d("HttpPlugin", "execute: call创建失败");
            return;
        }
        FmFundRequest.enqueue(call, new FmFundCallBack<HashMap<String, Object>>() {
            @Override
            public void onFailure(Call<HashMap<String, Object>> restCall, Throwable t) {
                HashMap<String, Object> error = FmGsonUtil.fromJson(t.getMessage(), new TypeToken<HashMap<String, Object>>() {
                }.getType());
                context.callback(error != null, t.getMessage());
                Log.d("HttpPlugin", "onFailure: " + t + "\n" + httpParams.url + httpParams.path);
            }

            @Override
            public void onSuccess(Call<HashMap<String, Object>> restCall, HashMap<String, Object> result) {
                String content = FmGsonUtil.toJson(result);
                if (FmStringUtil.isNotEmpty(content)) {
                    // Escapes the JSON so it can sit inside a quoted script string. Backslashes go
                    // first so that the backslashes added by later replacements are not doubled;
                    // {"a":"x"} becomes {\"a\":\"x\"}.
                    content = content.replace("\\", "\\\\")         // 双反斜杠转义
                            .replace("\"", "\\\"")        // 双引号转义
                            .replace("'", "\\'")          // 单引号转义
                            .replace("\n", "\\n")         // 换行符
                            .replace("\r", "\\r")         // 回车符
                            .replace("\t", "\\t");        // 制表符
                    context.callback(true, content);
                    return;
                }
                // Reached when serialization gives an empty or null string, which is still
                // reported as success.
                context.callback(true, content);
            }

            @Override
            public void onResponse() {
                RequestHooks.onAfterResponse(this);
            }

            @Override
            public void beforeRequest() {
                RequestHooks.onBeforeRequest(this);
            }
        });
    }

    @Override
    public String executeSync(PluginContext pluginContext, String action, String params) {
        return PluginSyncHelper.invoke(this, pluginContext, action, params);
    }

    @Override
    public void destroy() {

    }


    /**
     * Filled from the request JSON; timeout is in milliseconds, and header is handed to
     * HeaderInterceptor as is.
     */
    static class HttpParams implements Serializable  {
        protected String url; // 请求地址
        protected String path; // 请求路径
        protected HashMap<String, String> header; // 请求头
        protected HashMap<String, Object> params; // 请求参数
        protected int timeout; // 超时时间
    }


    /**
     * Instance-level cache of the loaded SSL factory, shared by every execute call on this object.
     */
    private FmFundRequest.SSLFactory sslFactory = null;
}
