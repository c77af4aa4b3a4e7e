/*
 * A WebView subclass with only the two standard constructors and no behaviour of its own.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the library's pages.
 */
public class HxWebView extends WebView {

    public HxWebView(Context context) {
        super(context);
    }

    public HxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
