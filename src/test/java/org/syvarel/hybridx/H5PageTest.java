/*
 * Tests the hybrid page activity under Robolectric. Each test builds an activity through open,
 * with a launch intent that carries a uri, the fixed PARAMS JSON and an options JSON. It then acts
 * as the page's script by calling the Java object registered on the WebView as "HybridX". Finally
 * it checks the toolbar, the started intents, or the last JavaScript evaluated back into the page.
 * Async messages are posted rather than run at once, so most checks follow an idle of the main
 * looper. init runs before every test, so HybridX's shared instance holds a preloaded HybridView,
 * which the main page is expected to take over.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.api.impl.CXHybridJsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.syvarel.hybridx.fonts.TextDrawable;

/** The H5 page screen: FmHybridActivity with its page's script stood in by calls on window.HybridX. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5PageTest {
    /**
     * Handed to every page as its "params" extra; getParams must return this exact string,
     * unchanged.
     */
    private static final String PARAMS = "{\"appVersion\":\"1.0.0\",\"h5Version\":\"1\"}";

    @Before
    public void init() {
        // Runs before each test; the main-page test relies on this leaving a preloaded HybridView
        // in the shared instance.
        HybridX.sharedInstance().init(RuntimeEnvironment.getApplication());
    }

    /**
     * setup drives the activity through create, start and resume, so its WebView has loaded and
     * registered its interfaces when this returns. A null options leaves the "options" extra null.
     */
    private static ActivityController<? extends HybridActivity> open(Class<? extends HybridActivity> cls,
                                                                     String uri, String options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("uri", uri).putExtra("params", PARAMS).putExtra("options", options);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * The shadow records loaded URLs, evaluated scripts, registered JS interfaces and back
     * navigation, which the tests read instead of running a real page.
     */
    private static ShadowWebView web(HybridActivity a) {
        return shadowOf(a.getHybridView().getWebView());
    }

    /**
     * Calls on this object stand in for the page's script: module name, method, JSON arguments.
     */
    private static Bridge js(HybridActivity a) {
        return (Bridge) web(a).getJavascriptInterface("HybridX");
    }

    /**
     * Idling first lets posted replies reach the WebView; only the latest script is kept, so a
     * check sees just the last event sent.
     */
    private static String lastJs(HybridActivity a) {
        ShadowLooper.idleMainLooper();
        return web(a).getLastEvaluatedJavascript();
    }

    @Test
    public void mainPageShowsBundledIndexUnderHiddenTopBar() throws Exception {
        // Taken before the page opens, so identity can be compared afterwards.
        HybridView preloaded = HybridX.sharedInstance().getHybridView();
        HybridActivity a = open(FmHybridActivity.class, "index.html#/home",
                "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}").get();
        assertSame(preloaded, a.getHybridView());
        // Taking over the preloaded view empties the shared slot, so a later page cannot reuse it.
        assertEquals(null, HybridX.sharedInstance().getHybridView());
        // A relative uri is resolved under the bundled asset folder, keeping its fragment.
        assertEquals("file:///android_asset/www/index.html#/home", web(a).getLastLoadedUrl());
        assertFalse(a.getSupportActionBar().isShowing());
        // The app's own JS object; the preloaded page reloads once to see it.
        assertEquals(1, web(a).getReloadInvocations());
        ((CXHybridJsBridge) web(a).getJavascriptInterface("FmHybridBridge")).postSyncMessage("closePage", "{}");
        // closePage sent through the app's own bridge ends the activity.
        assertTrue(a.isFinishing());
        // A remote page is loaded as it is.
        HybridActivity r = open(HybridActivity.class, "https://localhost/x.html", null).get();
        assertEquals("https://localhost/x.html", web(r).getLastLoadedUrl());
    }

    @Test
    public void getParamsReturnsTheLaunchParams() {
        HybridActivity a = open(FmHybridActivity.class, "index.html", null).get();
        // A sync message returns its value directly, so no idle is needed here.
        assertEquals(PARAMS, js(a).postSyncMessage("page", "getParams", "{}"));
    }

    @Test
    public void openedPageHandsItsResultBack() {
        HybridActivity a = open(FmHybridActivity.class, "index.html", null).get();
        js(a).postAsyncMessage("page", "open", "{\"uri\":\"openAccountDesc.html\",\"params\":\"p\"}");
        // Runs the posted open so the started intent can be read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("openAccountDesc.html", opened.getStringExtra("uri"));

        js(a).postAsyncMessage("page", "openForResult", "{\"uri\":\"openAccountDesc.html\",\"requestCode\":7}");
        ShadowLooper.idleMainLooper();
        Intent forResult = shadowOf(a).getNextStartedActivityForResult().intent;
        // Building the second page from the exact started intent gives it the same extras it would
        // get on a device.
        HybridActivity b = Robolectric.buildActivity(HybridActivity.class, forResult).setup().get();
        assertEquals("file:///android_asset/www/openAccountDesc.html", web(b).getLastLoadedUrl());
        js(b).postAsyncMessage("page", "closeWithResult", "{\"completed\":true,\"result\":\"signed\"}");
        ShadowLooper.idleMainLooper();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());

        // Hands the second page's result back to the first, as Android would when it finishes.
        shadowOf(a).receiveResult(forResult, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        String event = lastJs(a);
        // The result reaches the page as an event; resultCode -1 is Activity.RESULT_OK and data is
        // the result as a JSON string.
        assertTrue(event, event.contains("'native-page-result'") && event.contains("e.requestCode=7;")
                && event.contains("e.resultCode=-1;") && event.contains("e.data=\"signed\";"));

        // A file picked through FMFilePlugin 1002 with multi reaches the page as its uris.
        js(a).postAsyncMessage("plugin", "execute", "{\"className\":\"com.talsaza.femas.common.plugin.FMFilePlugin\","
                + "\"action\":\"1002\",\"params\":\"{\\\"multi\\\":true}\",\"callback\":\"cb\"}");
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, Uri.parse("content://docs/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        event = lastJs(a);
        // Each uri's slash appears escaped as \/ in the JSON, and that escape is escaped again for
        // the script, so the check looks for the backslash run before the slash.
        assertTrue(event, event.contains("e.requestCode=1002;") && event.contains("docs\\\\\\/1") && event.contains("docs\\\\\\/2"));
    }

    @Test
    public void pageDrivesTheTopBarAndHearsItsChoices() throws Exception {
        HybridActivity a = open(FmHybridActivity.class, "index.html",
                "{\"topBarVisibility\":\"hidden\"}").get();
        Bridge js = js(a);
        js.postAsyncMessage("topbar", "show", "{}");
        js.postAsyncMessage("topbar", "setTitle", "{\"title\":\"Quotes\"}");
        js.postAsyncMessage("topbar", "setMenuItems",
                "{\"items\":\"[{\\\"id\\\":5,\\\"mode\\\":1,\\\"content\\\":\\\"Menu\\\",\\\"icon\\\":\\\"2630\\\",\\\"color\\\":\\\"#FFFFFF\\\"}]\"}");
        ShadowLooper.idleMainLooper();
        Toolbar bar = a.findViewById(IdRes.TOOLBAR);
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals("Quotes", bar.getTitle().toString());
        MenuItem item = bar.getMenu().findItem(5);
        assertTrue(item.getIcon() instanceof TextDrawable);
        RecordingWebView.png(a.getWindow().getDecorView(), "h5page-topbar");

        // A chosen item goes back to the page as an event carrying the item's id.
        a.onOptionsItemSelected(item);
        assertTrue(lastJs(a).contains("'native-topbar-menuitemselect',true,true);e.id=5;"));

        js.postAsyncMessage("topbar", "setTitleTabs", "{\"tabs\":[\"Buy\",\"Sell\"],\"index\":0}");
        ShadowLooper.idleMainLooper();
        // setTitleTabs puts a TabsView in the action bar's custom view, with one RadioButton per
        // tab.
        TabsView tabs = (TabsView) a.getSupportActionBar().getCustomView();
        ((RadioButton) tabs.getChildAt(1)).performClick();
        assertTrue(lastJs(a).contains("'native-topbar-tabselectchange',true,true);e.index=1;"));
        // Each tab's background is state-dependent; getCurrent picks the drawable for its present
        // state, so the selected and unselected tabs must differ in colour.
        assertNotEquals(((ColorDrawable) tabs.getChildAt(0).getBackground().getCurrent()).getColor(),
                ((ColorDrawable) tabs.getChildAt(1).getBackground().getCurrent()).getColor());
    }

    @Test
    public void menuItemWithABadIconStillShows() {
        HybridActivity a = open(FmHybridActivity.class, "index.html", null).get();
        js(a).postAsyncMessage("topbar", "setMenuItems",
                "{\"items\":\"[{\\\"id\\\":6,\\\"content\\\":\\\"Share\\\",\\\"icon\\\":\\\"share\\\"}]\"}");
        ShadowLooper.idleMainLooper();
        Toolbar bar = a.findViewById(IdRes.TOOLBAR);
        assertEquals("Share", bar.getMenu().findItem(6).getTitle().toString());
    }

    @Test
    public void initWithoutManifestMetaDataSkipsFontsAndMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removing the package's metadata makes init see none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Clearing first means a null view afterwards shows init made no new one.
        HybridX.sharedInstance().clearHybridView();
        HybridX.sharedInstance().init(app);
        assertNull(HybridX.sharedInstance().getHybridView());
    }

    @Test
    public void widgetLoadingShowsAndHidesASpinnerOverThePage() {
        HybridActivity a = open(FmHybridActivity.class, "index.html", null).get();
        js(a).postAsyncMessage("widget", "showLoading", "{}");
        ShadowLooper.idleMainLooper();
        HybridView page = a.getHybridView();
        // The spinner is added as the HybridView's last child, above the WebView.
        View spinner = page.getChildAt(page.getChildCount() - 1);
        assertTrue(spinner instanceof ProgressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // hideLoading accepts null arguments.
        js(a).postAsyncMessage("widget", "hideLoading", null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void backGoesToThePageThenLeaves() {
        HybridActivity a = open(FmHybridActivity.class, "index.html", null).get();
        // Back first asks the page through an evaluated script; the callback's value decides what
        // happens next.
        a.onBackPressed();
        assertTrue(web(a).getLastEvaluatedJavascript().contains("'native-page-back'"));
        // The page cancels the event: it handled back itself.
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        // Uncancelled, back walks the page's history first.
        web(a).setCanGoBack(true);
        a.onBackPressed();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // With history, an uncancelled back goes back once and keeps the activity.
        assertEquals(1, web(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(a).setCanGoBack(false);
        // Without history, an uncancelled back finishes the activity.
        a.onBackPressed();
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
