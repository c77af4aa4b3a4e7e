/*
 * OkHttp interceptor that copies one fixed map onto every outgoing request before passing it down
 * the chain.
 */
package com.talsaza.femas.common.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds each given entry to the request as a header.
 */
public class HeaderInterceptor implements Interceptor {

    /**
     * The map is held by reference, so later changes to it show up on the following requests.
     */
    private final HashMap<String, String> headers;

    public HeaderInterceptor(HashMap<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // header() replaces any existing value of that name instead of adding a second
                    // one. Entries with a null key or value are skipped.
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return chain.proceed(builder.build());
    }
}
