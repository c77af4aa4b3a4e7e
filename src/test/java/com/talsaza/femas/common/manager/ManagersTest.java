/*
 * Exercises FmWidgetManager, FmStorageManager and FmPageManager against a plain Application and a
 * fresh AppCompatActivity. Dialogs and toasts are posted to the main looper, so each call that
 * shows UI is followed by idle() before ShadowDialog or ShadowToast is read. The tests check
 * dialog answers, toast throttling, the shared loading dialog and notifications. They also check
 * plain and encrypted storage, page intents with request codes, status bar style and delivery of
 * results to fragments.
 */
package com.talsaza.femas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.syvarel.hybridx.RecordingWebView;

import resource.ViewIds;

/** FmWidgetManager, FmStorageManager and FmPageManager as their callers use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagersTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own resumed activity.
     */
    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Runs every task already due on the main looper without advancing the clock, which is enough
     * for posted UI work that has no delay.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmAnswersBothWaysAndAlertShows() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // Tapping positive first and negative second makes the callback collect true, then false,
        // in that order.
        for (int button : new int[]{ViewIds.fmDialogPositive, ViewIds.fmDialogNegative}) {
            FmWidgetManager.confirm(activity, "标题", "确认删除？", answers::add);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            // Either button closes the dialog as well as answering.
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of(true, false), answers);
        FmWidgetManager.alert(activity, "网络异常");
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert hides the positive button and keeps only the negative one to dismiss it.
        assertEquals(View.GONE, alert.findViewById(ViewIds.fmDialogPositive).getVisibility());
        RecordingWebView.png(alert.getWindow().getDecorView(), "fm-alert");
        alert.findViewById(ViewIds.fmDialogNegative).performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void toastIsThrottledLoadingIsSharedAndNotificationPosts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FmWidgetManager.toast(app, "已保存");
        FmWidgetManager.toast(app, "已保存");
        FmWidgetManager.toast(app, "");
        // Two equal texts in a row and an empty text show only one toast: the repeat is throttled
        // and the empty text is dropped.
        assertEquals(1, ShadowToast.shownToastCount());
        // Moving the clock 2.5 s ahead passes the throttle window, so the same text shows again.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 2500);
        FmWidgetManager.toast(activity, "已保存");
        idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // from another thread the toast is shown on the main thread, and that thread goes on
        Thread worker = new Thread(() -> FmWidgetManager.toast(app, "已撤单"));
        // The worker is a daemon joined with a 2 s limit, so a toast call that blocked would fail
        // the test rather than hang it.
        worker.setDaemon(true);
        worker.start();
        worker.join(2000);
        assertFalse(worker.isAlive());
        idle();
        // The worker's toast only shows after idle(), because it was posted to the main thread.
        assertEquals("已撤单", ShadowToast.getTextOfLatestToast());

        FmWidgetManager.showLoading(activity);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // hideLoading takes no activity: it closes the one loading dialog showLoading opened, at
        // once, without an idle.
        FmWidgetManager.hideLoading();
        assertFalse(loading.isShowing());

        FmWidgetManager.showNotification(app, "成交回报", "IF2601 已成交", new Intent(app, AppCompatActivity.class));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification goes to a channel whose id is the package name, with the title and a
        // content intent set.
        assertEquals(app.getPackageName(), n.getChannelId());
        assertEquals("成交回报", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.contentIntent != null);
    }

    @Test
    public void storageKeepsItemsFilesAndEncryptedValues() {
        assertTrue(FmStorageManager.setItem(activity, "n", 3));
        assertTrue(FmStorageManager.setItem(activity, "on", true));
        assertEquals(3, FmStorageManager.getItem(activity, "n", 0));
        assertEquals(true, FmStorageManager.getItem(activity, "on", false));
        FmStorageManager.removeItem(activity, "n");
        // Items keep their type, so an int and a boolean read back as such, and after removal the
        // default comes back.
        assertEquals(-1, FmStorageManager.getItem(activity, "n", -1));
        // an empty key stores and reads nothing
        assertFalse(FmStorageManager.setItem(activity, " ", "v"));
        assertNull(FmStorageManager.getItem(activity, "", "d"));

        assertTrue(FmStorageManager.setEncryptItem(activity, "TRADE_TOKEN", "tok-123"));
        String stored = (String) FmStorageManager.getItem(activity, "TRADE_TOKEN", "");
        // The encrypted item lives under the same key in the same store, so a plain getItem
        // returns the cipher text and only getDecryptItem returns the original.
        assertNotEquals("tok-123", stored);
        assertEquals("tok-123", FmStorageManager.getDecryptItem(activity, "TRADE_TOKEN"));

        assertTrue(FmStorageManager.save(activity, "plain.txt", "hello"));
        assertEquals("hello", FmStorageManager.read(activity, "plain.txt"));
        assertTrue(FmStorageManager.encryptSave(activity, "secret.txt", "{\"u\":1}"));
        // Files follow the same pattern: read returns what encryptSave wrote, not the plain text,
        // and decryptRead restores it.
        assertNotEquals("{\"u\":1}", FmStorageManager.read(activity, "secret.txt"));
        assertEquals("{\"u\":1}", FmStorageManager.decryptRead(activity, "secret.txt"));
    }

    @Test
    public void pagesOpenWithResultsAndStatusBarAndFragmentsGetResults() {
        // The local page is started for result as FmHybridActivity, with the path as its uri
        // extra.
        assertTrue(FmPageManager.openH5ForResult(activity, "/trade", "{\"id\":1}", "{}", 7));
        Intent local = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FmHybridActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("/trade", local.getStringExtra("uri"));
        assertTrue(FmPageManager.openRemoteH5ForResult(activity, "http://localhost/p.html", "{}", "{}", 8));
        org.robolectric.shadows.ShadowActivity.IntentForResult remote = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, remote.requestCode);
        assertEquals(FmRemoteActivity.class.getName(), remote.intent.getComponent().getClassName());
        // The remote page keeps its URL and gets a query appended, so its uri starts with the URL
        // and a question mark.
        assertTrue(remote.intent.getStringExtra("uri").startsWith("http://localhost/p.html?"));
        // a result can only come back to an activity
        assertFalse(FmPageManager.openH5ForResult(RuntimeEnvironment.getApplication(), "/x", null, null, 1));

        FmPageManager.onStatusBarSetStyle(activity, FmPageManager.FM_STATUS_BAR_STYLE_LIGHT);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        FmPageManager.onStatusBarSetStyle(activity, FmPageManager.FM_STATUS_BAR_STYLE_DARK);
        // The light style sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view, and the dark
        // style clears it.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ResultFragment fragment = new ResultFragment();
        // commitNow attaches the fragment at once, so the result that follows already finds it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // The activity result with request code 5 is passed on to the activity's fragments.
        FmPageManager.onFragmentActivityResult(activity, 5, Activity.RESULT_OK, null);
        assertEquals(5, fragment.requestCode);
    }

    /**
     * Records the last request code it received, so the test can check the forwarding.
     */
    public static class ResultFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }
}
