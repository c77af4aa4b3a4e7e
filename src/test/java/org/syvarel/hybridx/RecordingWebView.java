/*
 * A Robolectric shadow for WebView that records, in order, every script sent through
 * evaluateJavascript while still handing each one to the stock shadow, so tests can search all
 * scripts a page received. It also renders any view into a PNG file for visual checks. Tests turn
 * it on through the shadows list in their Config and read the list with of().
 */
package org.syvarel.hybridx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: keeps every script a page is sent, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * One list per shadowed WebView, kept for the shadow's lifetime and never cleared, so a later
     * search also sees every earlier script.
     */
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Delegating keeps whatever the stock shadow does with the script and the callback.
        super.evaluateJavascript(script, callback);
    }

    public static List<String> of(WebView webView) {
        // The cast holds only when this class is registered as the WebView shadow in the test's
        // Config.
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** Draws a view into a PNG under the build's screens folder and returns the file. */
    public static File png(View view, String name) throws Exception {
        // The width is fixed at exactly 720 px, and the height may grow up to 1280, so the bitmap
        // follows the content height within that cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A measured width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the folder; if the folder cannot be made,
        // opening the stream below throws.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect; try-with-resources closes
            // the file even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
