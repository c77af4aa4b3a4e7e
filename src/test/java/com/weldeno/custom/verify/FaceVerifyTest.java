/*
 * Opens FaceVerifyActivity through FmPageManager with a JSON url parameter and checks how its
 * WebView serves the page. It loads the URL, appends its own marker to the user agent, grants
 * camera and microphone capture to the page, and answers a video file input with the returned
 * content URI. ChooserResult shadows FileChooserParams.parseResult so the activity's result
 * handling can turn the returned intent into URIs under Robolectric.
 */
package com.weldeno.custom.verify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.selratra.android.R;
import com.talsaza.femas.common.manager.FmPageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceVerifyTest.ChooserResult.class)
public class FaceVerifyTest {

    /** The system WebView's reading of a chooser result, which Robolectric has no WebView provider for. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the intent's data URI as a one-element array only for RESULT_OK with data
            // present. Any other result gives null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    public void opensItsPageAndReturnsRecordedVideoToTheFileInput() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "https://localhost/face/verify.html";
        // openActivity must return true and start the activity from the host page. The intent it
        // started is then used to build the activity itself.
        assertTrue(FmPageManager.openActivity(page, FaceVerifyActivity.class, null, "{\"url\":\"" + url + "\"}", null));
        FaceVerifyActivity face = Robolectric.buildActivity(FaceVerifyActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        WebView web = face.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HybridX/Android;kyc/h5face;kyc/2.0"));
        WebChromeClient chrome = shadowWeb.getWebChromeClient();

        // The page asks for the camera and microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A one-element array, so the anonymous request can record what grant received.
        String[][] granted = new String[1][];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://localhost/"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        // Both requested resources must be granted, in the order they were asked for, since the
        // app already holds CAMERA and RECORD_AUDIO.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted[0]);

        // Its video input is answered with the recorded video.
        Uri[][] chosen = new Uri[1][];
        // Returning true tells the WebView that the callback will be called. The activity must
        // start a chooser for a result with request code 6688, and the data of the RESULT_OK
        // intent reaches the callback through the shadowed parseResult.
        assertTrue(chrome.onShowFileChooser(web, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"video/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"); }
        }));
        ShadowActivity.IntentForResult chooser = shadowOf(face).getNextStartedActivityForResult();
        assertEquals(6688, chooser.requestCode);
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(face).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertArrayEquals(new Uri[]{video}, chosen[0]);
    }
}
