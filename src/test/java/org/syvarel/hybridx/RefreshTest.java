/*
 * Checks that a hybrid page opened with the refresh and load-more options wraps its WebView in a
 * SmartRefreshLayout. Pulling that layout notifies the page script by event name, and the page's
 * stop messages, posted through the HybridX JavaScript interface, return the layout to idle.
 * Without the options, the WebView sits directly in the HybridView. Each test opens the activity,
 * drives touches or bridge messages, drains the main looper, then checks the layout state and the
 * scripts recorded by RecordingWebView.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.talsaza.femas.common.activity.FmHybridActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Pull to refresh and load more on an H5 page, the page's script stood in by calls on window.HybridX. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshTest {

    private static HybridView open(String options) {
        Application app = RuntimeEnvironment.getApplication();
        // The options extra is a JSON string read by the activity; here its two flags decide
        // whether a refresh layout is added.
        Intent intent = new Intent(app, FmHybridActivity.class).putExtra("uri", "index.html").putExtra("options", options);
        HybridActivity page = Robolectric.buildActivity(FmHybridActivity.class, intent).setup().get();
        // Drains tasks queued during setup so the view tree is settled before the test touches it.
        ShadowLooper.idleMainLooper();
        return page.getHybridView();
    }

    /** A finger pulls from y0 to y1 over the view and lets go. */
    private static void drag(View view, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        // The horizontal middle of the view; only vertical movement matters to a pull.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty evenly spaced moves 16 ms apart: for y0=100 and y1=700, step i lands at
            // 100+600*i/20, that is 130, 160 and so on up to 700, so the layout sees a steady drag
            // rather than a jump.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 20, 0));
        }
        // The finger lifts at 400 ms, after the last move at 320 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y1, 0));
        // Advances the looper clock by two seconds so release animations and posted callbacks
        // finish before anything is asserted.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void page(HybridView view, String action) {
        ((Bridge) shadowOf(view.getWebView()).getJavascriptInterface("HybridX")).postAsyncMessage("page", action, null);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static boolean heard(HybridView view, String event) {
        // Looks for the event name in single quotes across every recorded script, so a match can
        // come from any earlier dispatch.
        return RecordingWebView.of(view.getWebView()).stream().anyMatch(s -> s.contains("'" + event + "'"));
    }

    @Test
    public void pullDownRefreshesThePageUntilItStops() throws Exception {
        HybridView view = open("{\"pageRefreshEnabled\":true,\"pageLoadMoreEnabled\":true}");
        // With the options on, the WebView's parent is the refresh layout; the cast fails
        // otherwise.
        SmartRefreshLayout layout = (SmartRefreshLayout) view.getWebView().getParent();
        // A 600 px drag downward from near the top pulls the refresh header.
        drag(layout, 100, 700);
        assertEquals(RefreshState.Refreshing, layout.getState());
        assertTrue(heard(view, "native-page-refresh"));
        // Captures the whole window while the header is showing.
        RecordingWebView.png(view.getRootView(), "refresh-header");
        page(view, "stopRefresh");
        assertEquals(RefreshState.None, layout.getState());
    }

    @Test
    public void pullUpLoadsMoreUntilThePageStops() throws Exception {
        HybridView view = open("{\"pageRefreshEnabled\":true,\"pageLoadMoreEnabled\":true}");
        SmartRefreshLayout layout = (SmartRefreshLayout) view.getWebView().getParent();
        // Dragging upward from 700 to 100 pulls the footer instead.
        drag(layout, 700, 100);
        assertEquals(RefreshState.Loading, layout.getState());
        assertTrue(heard(view, "native-page-loadmore"));
        page(view, "stopLoadMore");
        assertEquals(RefreshState.None, layout.getState());
    }

    @Test
    public void withoutOptionsThePageDoesNotRefresh() {
        HybridView view = open("{}");
        // With no options, the WebView is the HybridView's direct child, so the drag goes to a
        // view that has no refresh layout.
        assertSame(view, view.getWebView().getParent());
        drag(view, 100, 700);
        assertFalse(heard(view, "native-page-refresh"));
    }
}
