/*
 * Exercises the remote web page activity under Robolectric. The tests cover how the consent
 * dialog's link opens it, its toolbar menu and progress bar, and the messages sent through its
 * HybridX interface, which is a WebBridge. They also cover how its WebViewClient, WebChromeClient
 * and download listener route links, bad certificates, subresource requests, downloads and file
 * pickers. The static helpers open a page from a URL and an options JSON string, find the WebView
 * by id, fetch the registered bridge and drain the main looper. Tests then call the clients
 * captured by the WebView shadow directly and check the recorded intents, URLs and invocation
 * counts.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.selratra.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Remote web pages (FmRemoteActivity) and their window.HybridX object (WebBridge). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemotePageTest {

    /**
     * Package-visible so other tests can open pages the same way; setup() runs the activity
     * through create, start and resume.
     */
    static FmRemoteActivity open(String url, String options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FmRemoteActivity.class)
                .putExtra("uri", url).putExtra("options", options);
        return Robolectric.buildActivity(FmRemoteActivity.class, intent).setup().get();
    }

    static WebView webView(Activity page) {
        // Returns null if the layout holds no view with that id.
        return page.findViewById(IdRes.WEB_VIEW);
    }

    static WebBridge hybridX(Activity page) {
        // Returns null if nothing is registered under HybridX; the cast assumes the remote page
        // registers a WebBridge.
        return (WebBridge) shadowOf(webView(page)).getJavascriptInterface("HybridX");
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void policyLinksOpenRemotePageWithUrlAndTitleAndBackReturns() throws Exception {
        // the consent dialog's privacy link (the user-agreement link takes the same path)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.onPrivacyPolicyClick(main);
        // Robolectric records started intents instead of launching them, so the test takes the
        // intent and builds the page from it itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FmRemoteActivity.class.getName(), intent.getComponent().getClassName());
        FmRemoteActivity page = Robolectric.buildActivity(FmRemoteActivity.class, intent).setup().get();
        String loaded = shadowOf(webView(page)).getLastLoadedUrl();
        // On failure the message shows the actual URL; checking only the prefix allows any query
        // parameters after the question mark.
        assertTrue(loaded, loaded.startsWith("https://app.example:9090/policy/policy.html?"));
        // The title comes from the intent built by the link click, not from the loaded page.
        assertEquals("隐私政策", page.getSupportActionBar().getTitle().toString());
        RecordingWebView.png(page.getWindow().getDecorView(), "remote-policy");
        // When the WebView has back history, back goes back inside the WebView and the page stays
        // open.
        shadowOf(webView(page)).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        shadowOf(webView(page)).setCanGoBack(false);
        // Without history, the same press finishes the activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void toolbarItemsFollowTheirOptionsAndProgressShowsWhileLoading() {
        // The value hidden removes the refresh item (id -2), while the close item (id -1) stays.
        FmRemoteActivity page = open("http://localhost/page.html", "{\"topBarItemRefreshVisible\":\"hidden\"}");
        // Drains the looper so the menu built after setup is in place before it is read.
        idle();
        Menu menu = ((Toolbar) page.findViewById(IdRes.TOOLBAR)).getMenu();
        assertNull(menu.findItem(-2));
        assertEquals("关闭", menu.findItem(-1).getTitle().toString());
        WebView webView = webView(page);
        ProgressBar progress = page.findViewById(IdRes.PROGRESS_BAR);
        // Below 100, the bar shows with the reported value; at 100 it becomes GONE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // A second page with empty options keeps its refresh item, and triggering it reloads that
        // page's WebView exactly once.
        FmRemoteActivity other = open("http://localhost/page.html", "{}");
        idle();
        ((Toolbar) other.findViewById(IdRes.TOOLBAR)).getMenu().performIdentifierAction(-2, 0);
        assertEquals(1, shadowOf(webView(other)).getReloadInvocations());
        // Triggering the close item on the first page finishes it.
        menu.performIdentifierAction(-1, 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void topbarStatusBarHeightAnswersSynchronously() {
        FmRemoteActivity page = open("http://localhost/page.html", "{}");
        // postSyncMessage returns the answer directly rather than through a callback; the expected
        // form is digits followed by px, such as 72px.
        String height = hybridX(page).postSyncMessage("topbar", "getStatusBarHeight", "{}");
        assertTrue(height, height.matches("\\d+px"));
    }

    @Test
    public void ownSiteLinksStayInTheBridgedViewAndOtherSitesOpenOutside() {
        FmRemoteActivity page = open("http://localhost/page.html", "{}");
        WebView webView = webView(page);
        // Universal access from file URLs stays off for remote pages.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Both calls return true because the client handles each link itself. A link on the page's
        // own host is loaded in this WebView, while a link to another host leaves as an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/next.html"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/today.html"));
        assertEquals("http://localhost/next.html", shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/today.html", browser.getDataString());
    }

    @Test
    public void uploadProgressAfterThePageClosedIsDropped() {
        // Built through a controller so the test can destroy the activity while still holding its
        // bridge.
        ActivityController<FmRemoteActivity> controller = Robolectric.buildActivity(FmRemoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FmRemoteActivity.class).putExtra("uri", "http://localhost/page.html")).setup();
        WebBridge bridge = hybridX(controller.get());
        controller.destroy();
        // Progress arrives after destroy; the test passes only if this call does not throw.
        bridge.onProgress(100, 40);
    }

    @Test
    public void closeWindowClosesThePage() {
        FmRemoteActivity page = open("http://localhost/page.html", "{}");
        // The one-argument async form, with a null payload.
        hybridX(page).postAsyncMessage("closeWindow", null);
        // Drains the looper so any work the message posted runs before the check.
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void sslCheckSendsRequestsThroughTheWebRequestListener() {
        FmRemoteActivity page = open("http://localhost/page.html", "{}");
        WebView webView = webView(page);
        // The response has a null body; only its identity is compared below.
        WebResourceResponse pinned = new WebResourceResponse("text/html", "UTF-8", null);
        // A GET for a subresource over https on the page's host, not a main-frame request.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/a.js"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        };
        // The listener is global on the shared instance and returns the same response object for
        // any request.
        HybridX.sharedInstance().setWebRequestListener((context, r) -> pinned);
        try {
            HybridX.sharedInstance().enableSSLCertificateCheck(true);
            // With the check on, interception goes through the listener and the WebView receives
            // that exact response.
            assertSame(pinned, shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
            HybridX.sharedInstance().enableSSLCertificateCheck(false);
            // With the check off, the client returns null, leaving the request to the WebView's
            // own loading.
            assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
        } finally {
            // The shared singleton is reset in finally, so a failed assertion cannot leave a
            // listener or a disabled check behind for later tests.
            HybridX.sharedInstance().setWebRequestListener(null);
            HybridX.sharedInstance().enableSSLCertificateCheck(true);
        }
    }

    @Test
    public void badCertificateIsRefusedAndSchemesDownloadsAndFileInputsGoToOtherApps() {
        FmRemoteActivity page = open("http://localhost/page.html", "{}");
        WebView webView = webView(page);
        boolean[] cancelled = {false};
        // This handler only records whether cancel() was called.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // Called with a null error; the test expects the handler to be cancelled anyway.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
        // A tel: link is claimed and answered with a dial intent carrying the same URI.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // A download is handed to another app as an intent whose data is the file URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/a.pdf", "", "", "application/pdf", 10);
        assertEquals("http://localhost/a.pdf", shadowOf(page).getNextStartedActivity().getDataString());
        // The chooser claims the request by returning true and starts the picker for a result with
        // request code 2000.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { },
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                }));
        assertEquals(2000, shadowOf(page).getNextStartedActivityForResult().requestCode);
    }
}
