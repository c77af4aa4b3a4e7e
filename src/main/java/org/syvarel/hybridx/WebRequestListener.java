package org.syvarel.hybridx;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Fetches a page request itself (e.g. over a certificate-pinned connection) while the SSL
 * certificate check is on. A null answer lets the WebView load the request as usual.
 */
public interface WebRequestListener {
    WebResourceResponse shouldInterceptRequest(Context context, WebResourceRequest request);
}
