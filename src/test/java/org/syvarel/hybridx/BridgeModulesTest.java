/*
 * Posts messages to the widget, device, broadcast, storage, location, network and security bridge
 * modules from pages opened with RemotePageTest's helpers, and checks what each page is told.
 * RecordingWebView is installed as a shadow and records each script run in a page, so scripts and
 * last read those replies, and an empty list means the page heard nothing. Async messages take
 * effect only after idle. Sync messages return their answer directly as a string, and in several
 * refused cases that answer is null. System services are set up through Robolectric shadows before
 * or during each test.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvarel.hybridx.RemotePageTest.hybridX;
import static org.syvarel.hybridx.RemotePageTest.idle;
import static org.syvarel.hybridx.RemotePageTest.open;
import static org.syvarel.hybridx.RemotePageTest.webView;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.talsaza.femas.common.activity.FmRemoteActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The bridge modules a page reaches through window.HybridX, with their replies to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call opens a separate FmRemoteActivity on the same local page with empty params, each
     * with its own recorded scripts.
     */
    private static FmRemoteActivity page() {
        return open("http://localhost/page.html", "{}");
    }

    private static List<String> scripts(FmRemoteActivity page) {
        return RecordingWebView.of(webView(page));
    }

    /**
     * The most recent script the page ran, or null if none was recorded.
     */
    private static String last(FmRemoteActivity page) {
        List<String> scripts = scripts(page);
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    @Test
    public void widgetPromptAnswersWithBothFields() throws Exception {
        FmRemoteActivity page = page();
        // The type 3 prompt shows a second input. The test fills it and presses the positive
        // button, and the callback receives true followed by the preset text and the typed value.
        hybridX(page).postAsyncMessage("widget", "prompt", "{\"type\":3,\"text\":\"alice\",\"callback\":\"app.onLogin\"}");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(IdRes.INPUT_SECOND)).setText("s3cret");
        RecordingWebView.png(dialog.getWindow().getDecorView(), "widget-prompt");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(last(page), last(page).contains("\"app.onLogin\"") && last(page).contains("(true,\"alice\",\"s3cret\")"));
    }

    @Test
    public void widgetPromptWithoutCallbackShowsNoButtonsAndNeverAnswers() {
        FmRemoteActivity page = page();
        // Without a callback the prompt still shows, but its positive button is hidden and no
        // script reaches the page.
        hybridX(page).postAsyncMessage("widget", "prompt", "{}");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertTrue(scripts(page).isEmpty());
    }

    @Test
    public void deviceCopiesPastesAndGivesTheDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        FmRemoteActivity page = page();
        // copy is async and needs idle before the clipboard holds the text. paste and getDeviceId
        // are sync and answer at once, the id being the ANDROID_ID set above. The non-ASCII text
        // checks that it survives the round trip.
        hybridX(page).postAsyncMessage("device", "copy", "{\"text\":\"hello 你好\"}");
        idle();
        assertEquals("hello 你好", hybridX(page).postSyncMessage("device", "paste", "{}"));
        assertEquals("a1b2c3", hybridX(page).postSyncMessage("device", "getDeviceId", null));
    }

    @Test
    public void deviceIgnoresCopyWithoutArgumentsAndPastesEmptyClipboardAsEmpty() {
        FmRemoteActivity page = page();
        // copy with null params leaves the clipboard empty, and paste then answers "" rather than
        // null. A clip holding only a URI also pastes as "".
        hybridX(page).postAsyncMessage("device", "copy", null);
        idle();
        assertFalse(app.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertEquals("", hybridX(page).postSyncMessage("device", "paste", "{}"));
        // a clip holding a picture's uri has no text to paste
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/1")));
        assertEquals("", hybridX(page).postSyncMessage("device", "paste", "{}"));
    }

    @Test
    public void widgetModalLoadingStaysOnBackUntilThePageHidesIt() {
        FmRemoteActivity page = page();
        hybridX(page).postAsyncMessage("widget", "showModalLoading", "{\"message\":\"wait\"}");
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The back press goes to the loading dialog itself, which keeps showing until the page
        // sends hideModalLoading.
        loading.onBackPressed();
        assertTrue(loading.isShowing());
        hybridX(page).postAsyncMessage("widget", "hideModalLoading", null);
        idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void broadcastFromOnePageIsHeardByAnother() {
        FmRemoteActivity listener = page();
        FmRemoteActivity sender = page();
        // Only the listener subscribes to quote-update. The sent value arrives as JSON text in
        // e.data of a DOM event, and the sender, not subscribed, records nothing even for its own
        // broadcast.
        hybridX(listener).postAsyncMessage("broadcast", "listen", "{\"filter\":[\"quote-update\"]}");
        hybridX(sender).postAsyncMessage("broadcast", "send", "{\"cmd\":\"quote-update\",\"value\":{\"price\":1}}");
        idle();
        assertTrue(last(listener), last(listener).contains("initEvent(\"quote-update\",true,true);e.data=\"{\\\"price\\\":1}\""));
        assertTrue(scripts(sender).isEmpty());
        // an empty value arrives as "{}"
        hybridX(sender).postAsyncMessage("broadcast", "send", "{\"cmd\":\"quote-update\",\"value\":\"\"}");
        idle();
        assertTrue(last(listener), last(listener).contains("e.data=\"{}\""));
    }

    @Test
    public void broadcastWithoutCmdOrAfterUnregisterReachesNobody() {
        FmRemoteActivity listener = page();
        hybridX(listener).postAsyncMessage("broadcast", "listen", "{\"filter\":[\"quote-update\"]}");
        // The messages run in order: a send without cmd, then unregister, then a send with the
        // subscribed cmd. After idle the listener has recorded nothing, so neither send reached
        // it.
        hybridX(listener).postAsyncMessage("broadcast", "send", "{\"value\":\"x\"}");
        hybridX(listener).postAsyncMessage("broadcast", "unregister", null);
        hybridX(listener).postAsyncMessage("broadcast", "send", "{\"cmd\":\"quote-update\"}");
        idle();
        assertTrue(scripts(listener).isEmpty());
    }

    @Test
    public void storageItemSurvivesRecreationAndCanBeRemoved() {
        // A controller is used so recreate can destroy and rebuild the activity. The token is read
        // back from the new instance, and after removeItem getItem answers "" rather than null.
        ActivityController<FmRemoteActivity> controller = Robolectric.buildActivity(FmRemoteActivity.class,
                new Intent(app, FmRemoteActivity.class).putExtra("uri", "http://localhost/page.html")).setup();
        hybridX(controller.get()).postAsyncMessage("storage", "setItem", "{\"key\":\"token\",\"value\":\"t-42\"}");
        controller.recreate();
        assertEquals("t-42", hybridX(controller.get()).postSyncMessage("storage", "getItem", "{\"key\":\"token\"}"));
        hybridX(controller.get()).postAsyncMessage("storage", "removeItem", "{\"key\":\"token\"}");
        assertEquals("", hybridX(controller.get()).postSyncMessage("storage", "getItem", "{\"key\":\"token\"}"));
    }

    @Test
    public void storageWithoutKeyStoresNothingAndReadsNull() {
        FmRemoteActivity page = page();
        // setItem without a key stores nothing. getItem without a key answers null, and the
        // hybridx_user_prefs preferences stay empty.
        hybridX(page).postAsyncMessage("storage", "setItem", "{\"value\":\"lost\"}");
        assertNull(hybridX(page).postSyncMessage("storage", "getItem", "{}"));
        assertTrue(app.getSharedPreferences("hybridx_user_prefs", 0).getAll().isEmpty());
    }

    @Test
    public void locationComesFromTheProvider() {
        // Permissions and the GPS provider are set before the page asks, and the fix is simulated
        // only after the request is waiting. For locate, the reply calls the callback with true,
        // latitude and longitude, and then sets the callback name to undefined.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FmRemoteActivity page = page();
        hybridX(page).postAsyncMessage("location", "locate", "{\"callback\":\"onLocate\"}");
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertTrue(last(page), last(page).contains("onLocate(true,31.23,121.47);onLocate=undefined;"));
        // continuous updates need only the same foreground permission; accuracy is optional
        hybridX(page).postAsyncMessage("location", "startLocate", "{\"callback\":\"onMove\"}");
        idle();
        fix.setLatitude(31.24);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The startLocate reply ends with a closing brace instead of clearing the callback name as
        // locate's reply does.
        assertTrue(last(page), last(page).contains("onMove(true,31.24,121.47);}"));
    }

    @Test
    public void locationWithoutProviderAnswersFalseAndBadCallbackNamesAreNotRun() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Every provider is disabled, so no fix can arrive.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        FmRemoteActivity page = page();
        // A callback name holding code, here alert(1), gets no script at all, while the plain name
        // onLocate is answered with false.
        hybridX(page).postAsyncMessage("location", "locate", "{\"callback\":\"alert(1)\"}");
        idle();
        assertTrue(scripts(page).isEmpty());
        hybridX(page).postAsyncMessage("location", "locate", "{\"callback\":\"onLocate\"}");
        idle();
        assertTrue(last(page), last(page).contains("onLocate(false)"));
    }

    @Test
    public void networkStatusAndItsChangeEvent() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network gives status "2". After listen, removing the network and
        // sending the connectivity broadcast fires a native-network-statuschange event with status
        // 0, and getStatus then answers "0".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        FmRemoteActivity page = page();
        assertEquals("2", hybridX(page).postSyncMessage("network", "getStatus", null));
        hybridX(page).postAsyncMessage("network", "listen", null);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(last(page), last(page).contains("initEvent('native-network-statuschange',true,true);e.status=0;"));
        assertEquals("0", hybridX(page).postSyncMessage("network", "getStatus", "{}"));
    }

    @Test
    public void networkIgnoresUnknownActions() {
        FmRemoteActivity page = page();
        // listen sent as a sync message answers null, and getStatus sent async with params that
        // are not JSON runs no script.
        assertNull(hybridX(page).postSyncMessage("network", "listen", "{}"));
        hybridX(page).postAsyncMessage("network", "getStatus", "not json");
        idle();
        assertTrue(scripts(page).isEmpty());
    }

    /**
     * Sets both keyguard flags to screenLock and gives the fingerprint manager hardware and one
     * enrolled fingerprint, so only the screen lock changes between calls.
     */
    private void secureDevice(boolean screenLock) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(screenLock);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(screenLock);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    @Test
    public void securitySupportNeedsAScreenLockAndAuthAnswersThePage() {
        secureDevice(false);
        FmRemoteActivity page = page();
        // With a fingerprint but no screen lock, support answers "4"; with a lock it answers "2".
        // auth then shows a BiometricPrompt, and a successful authentication calls the callback
        // with 'true'.
        assertEquals("4", hybridX(page).postSyncMessage("security", "support", "{}"));
        secureDevice(true);
        assertEquals("2", hybridX(page).postSyncMessage("security", "support", "{}"));
        hybridX(page).postAsyncMessage("security", "auth", "{\"callback\":\"onAuth\"}");
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(last(page), last(page).contains("\"onAuth\"") && last(page).contains("o.call(t,'true')"));
    }

    @Test
    public void securityPasswordFallbackAnswersWithTheCredentialResult() {
        secureDevice(true);
        FmRemoteActivity page = page();
        hybridX(page).postAsyncMessage("security", "auth", "{\"useSysPwd\":true,\"callback\":\"onAuth\"}");
        idle();
        // The prompt's negative button listener is read from its private mNegativeButtonInfo and
        // called directly. With useSysPwd set, this starts a credential activity for a result with
        // request code 2009, and RESULT_OK then gives the callback 'true'.
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((android.content.DialogInterface.OnClickListener) ReflectionHelpers.getField(negative, "listener")).onClick(null, 0);
        idle();
        ShadowActivity.IntentForResult credential = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(2009, credential.requestCode);
        shadowOf(page).receiveResult(credential.intent, FmRemoteActivity.RESULT_OK, null);
        assertTrue(last(page), last(page).contains("o.call(t,'true')"));
    }

    @Test
    public void securityIgnoresAuthWithoutArguments() {
        secureDevice(true);
        FmRemoteActivity page = page();
        // auth with null params shows no prompt, and auth sent as a sync message answers null.
        hybridX(page).postAsyncMessage("security", "auth", null);
        idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(hybridX(page).postSyncMessage("security", "auth", "{}"));
    }
}
