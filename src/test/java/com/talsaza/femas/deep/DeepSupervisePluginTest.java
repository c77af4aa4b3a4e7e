/*
 * Runs DeepSupervisePlugin through a PluginManager bound to a plain WebView, as a page's execute
 * call would, and reads each answer from the last JavaScript the WebView evaluated. Setup clears
 * two singletons and gives the active network a fixed IPv4 address; tests grant permission groups
 * on the shadow application before calling. The actions cover the MAC, the IP, a permission check
 * and the counter record, whose sealed collectInfo field unseal decrypts so its fields can be
 * checked one by one.
 */
package com.talsaza.femas.deep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.talsaza.femas.deep.api.FemasDeepApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.syvarel.deepsupervise.UserApi;
import org.syvarel.hybridx.PluginManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Supervision data asked by a page through the DeepSupervisePlugin, as PluginManager runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeepSupervisePluginTest {
    /**
     * Phone and network permissions; granted alone, they leave location missing.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Activity activity;
    private WebView webView;
    private PluginManager manager;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance fields so a singleton made in an earlier test does not carry
        // its state into this one.
        ReflectionHelpers.setStaticField(FemasDeepApi.class, "instance", null);
        ReflectionHelpers.setStaticField(UserApi.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        manager = new PluginManager(activity, webView, null);
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.31.7"), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    private Matcher execute(String action, String params) throws Exception {
        JSONObject req = new JSONObject().put("className", "com.talsaza.femas.deep.plugin.DeepSupervisePlugin")
                .put("action", action).put("params", params).put("callback", "cb");
        // The idle runs queued work so the answer has been evaluated before reply reads it.
        manager.handle("execute", req);
        shadowOf(Looper.getMainLooper()).idle();
        return reply();
    }

    private Matcher reply() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last evaluated script is read, so each check has to follow the call it belongs
        // to.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertNotNull("no callback to the page", js);
        // Group 1 is the status and group 2 the payload between single quotes; .* is greedy, so a
        // payload that holds quotes still runs to the last ');}'. For cb(true,'0');} group 2 is 0.
        Matcher m = Pattern.compile("cb\\((true|false),'(.*)'\\);}").matcher(js);
        assertTrue(js, m.find());
        return m;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void macAction1001GivesTheInterfaceMac() throws Exception {
        boolean hasInterface = false;
        // The JVM's own interfaces are scanned because the expected answer depends on the host: an
        // up, non-loopback interface with a six-byte hardware address means a MAC should come
        // back.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] hw = nif.getHardwareAddress();
            hasInterface |= nif.isUp() && !nif.isLoopback() && hw != null && hw.length == 6;
        }
        Matcher m = execute("1001", "");
        assertEquals("true", m.group(1));
        // Twelve lowercase hex digits with no separators, or empty when there is no such
        // interface.
        assertTrue(m.group(2), hasInterface ? m.group(2).matches("[0-9a-f]{12}") : m.group(2).isEmpty());
    }

    @Test
    public void ipAction1004GivesTheActiveNetworkAddress() throws Exception {
        Matcher m = execute("1004", "");
        assertEquals("true", m.group(1));
        assertEquals("192.168.31.7", m.group(2));
    }

    @Test
    public void permissionAction1002ReportsTheMissingLocationGroup() throws Exception {
        grant(PHONE);
        // With only PHONE granted the answer is false with code 2; adding LOCATION gives true with
        // 0.
        Matcher m = execute("1002", "");
        assertEquals("false", m.group(1));
        assertEquals("2", m.group(2));
        grant(LOCATION);
        m = execute("1002", "");
        assertEquals("true", m.group(1));
        assertEquals("0", m.group(2));
    }

    @Test
    public void femasCounterGivesTheSupervisionRecordThroughTheNativeLibrary() throws Exception {
        grant(PHONE);
        grant(LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The answer arrives only after the simulated fix below, so handle is called directly
        // instead of through execute, whose reply check would run too early.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject req = new JSONObject().put("className", "com.talsaza.femas.deep.plugin.DeepSupervisePlugin")
                .put("action", "deep").put("params", "111").put("callback", "cb");
        manager.handle("execute", req);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        // The record rounds coordinates to three decimals: 31.2304 gives N31.230 and 121.4737
        // gives E121.474.
        shadowOf(lm).simulateLocation(fix);
        Matcher m = reply();
        assertEquals("true", m.group(1));
        JSONObject info = new JSONObject(m.group(2));
        assertEquals("femas", info.getString("type"));
        assertEquals("192.168.31.7", info.getString("ip"));
        // No IMEI or ICCID under an ordinary app's permissions: the terminal-data flag, '3'.
        assertEquals(3, info.getInt("code"));
        // Fields in the record are joined by @.
        String record = unseal(info.getString("collectInfo"));
        assertTrue(record, record.startsWith("3@"));
        assertTrue(record, record.contains("@N31.230,E121.474@"));
        assertTrue(record, record.contains("@192.168.31.7@"));
        // The OS release comes last: Android 15 on SDK 35.
        assertTrue(record, record.endsWith("@15"));
    }

    @Test
    public void counterTypeWithoutPhonePermissionAsksForItAndAnswersNoPermissions() throws Exception {
        grant(LOCATION);
        grant(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // Location and network are granted, but neither phone state nor phone numbers.
        Matcher m = execute("deep", "111");
        assertEquals("false", m.group(1));
        assertEquals("noPermissions", m.group(2));
        String asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        // The first permission requested is READ_PHONE_NUMBERS.
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, asked);
    }

    /** The stand-in library seals the record with RC4 under its own key. */
    private static String unseal(String b64) {
        // Decodes the Base64 first, then runs RC4 over the bytes in place, then reads the result
        // as UTF-8.
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        byte[] key = "deepsupervise-stand-in".getBytes(StandardCharsets.US_ASCII);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        // Key schedule: each slot is swapped with one picked by the running sum of the slots and
        // the cycled key bytes, and & 255 keeps j within 0 to 255.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + key[i % key.length]) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        // Keystream: each step moves i on, adds s[i] to j, swaps the two slots and XORs the data
        // byte with the slot at s[i]+s[j] mod 256, so the same pass both seals and unseals.
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 255;
            j = (j + s[i]) & 255;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            data[k] ^= s[(s[i] + s[j]) & 255];
        }
        return new String(data, StandardCharsets.UTF_8);
    }
}
