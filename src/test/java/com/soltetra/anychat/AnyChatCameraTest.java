/*
 * Checks the AnyChat camera path under Robolectric. A fake front camera with 640x480 and 320x240
 * outputs is registered, the SDK opens it through its Camera2 helper, and frames drawn into the
 * helper's ImageReader must reach AnyChatCoreSDK as NV21. The YuvSurfaceImage shadow gives each
 * frame constant Y, U and V planes, so the converted byte layout can be checked byte by byte.
 * Results are read from static collections on AnyChatCoreSDK and from the helper's private fields
 * through ReflectionHelpers.
 */
package com.soltetra.anychat;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Registering the shadow here makes every SurfaceImage in these tests return the filled planes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnyChatCameraTest.YuvSurfaceImage.class)
public class AnyChatCameraTest {

    /** Robolectric's image reader gives frames without pixels; this fills them as a YUV camera: Y 0x10, U 0x20, V 0x30. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class YuvSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Robolectric injects the real Image, whose width and height size the planes.
         */
        @RealObject Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            int w = image.getWidth(), h = image.getHeight();
            // Y gets w*h bytes at pixel stride 1; U and V each get w*h/2-1 bytes at pixel stride
            // 2, the sizes camera planes with interleaved chroma report. For 320x240 that is 76800
            // and 38399 bytes.
            return new Image.Plane[]{plane(w * h, w, 1, 0x10), plane(w * h / 2 - 1, w, 2, 0x20), plane(w * h / 2 - 1, w, 2, 0x30)};
        }
    }

    /**
     * getBuffer wraps the same array on every call, so each call returns a new buffer at position
     * 0 over the whole plane.
     */
    static Image.Plane plane(int size, int rowStride, int pixelStride, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    static CameraCharacteristics frontCamera() {
        int priv = 0x22;
        // Two output sizes, each with a minimum frame duration of 33,333,333 ns, about 30 fps.
        StreamConfiguration[] sizes = {new StreamConfiguration(priv, 640, 480, false), new StreamConfiguration(priv, 320, 240, false)};
        StreamConfigurationDuration[] durations = {new StreamConfigurationDuration(priv, 640, 480, 33_333_333L),
                new StreamConfigurationDuration(priv, 320, 240, 33_333_333L)};
        StreamConfiguration[] none = {};
        StreamConfigurationDuration[] noDurations = {};
        // Only the first configuration and duration arrays are filled; every other slot of the map
        // gets empty arrays, and the trailing arguments are null or false.
        StreamConfigurationMap map = new StreamConfigurationMap(sizes, durations, noDurations, none, noDurations, noDurations,
                none, noDurations, noDurations, none, noDurations, noDurations, none, noDurations, noDurations, null, null, false);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowFront = shadowOf(front);
        shadowFront.set(LENS_FACING, LENS_FACING_FRONT);
        shadowFront.set(SENSOR_ORIENTATION, 270);
        shadowFront.set(SCALER_STREAM_CONFIGURATION_MAP, map);
        // Two AE target ranges: a variable 15 to 30 and a fixed 25.
        shadowFront.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(25, 25)});
        return front;
    }

    @Test
    public void frontCameraFramesReachTheSdkAsNv21() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", frontCamera());

        AnyChatCoreSDK sdk = AnyChatCoreSDK.getInstance(activity);
        sdk.openLocalCamera(activity, 320, 240);
        // The registered input format for stream 0 carries the requested 320x240 and 25, the value
        // of the fixed FPS range rather than 15 to 30.
        assertArrayEquals(new int[]{8, 320, 240, 25}, AnyChatCoreSDK.inputFormats.get(0));
        assertEquals(1, AnyChatCoreSDK.GetSDKOptionInt(100));

        // The camera draws a frame into the helper's image reader.
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(sdk, "cameraHelper"), "mImageReader");
        Surface surface = reader.getSurface();
        // Locking and posting a canvas on the reader's surface counts as one camera frame, which
        // the reader delivers with the planes from YuvSurfaceImage.
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        // Polls up to 500 times 20 ms (10 s real time), because the frame reaches the SDK
        // asynchronously.
        for (int i = 0; i < 500 && AnyChatCoreSDK.frameCounts.get(0) == null; i++) Thread.sleep(20);
        byte[] frame = AnyChatCoreSDK.lastFrames.get(0);
        // NV21 of 320x240 is 76800 Y bytes plus 38400 interleaved chroma bytes, 115200 in all;
        // after Y, V comes first (0x30 at 76800) and U second (0x20 at 76801).
        assertEquals(320 * 240 * 3 / 2, frame.length);
        assertEquals(0x10, frame[0]);
        assertEquals(0x30, frame[320 * 240]);
        assertEquals(0x20, frame[320 * 240 + 1]);

        sdk.closeLocalCamera();
        // Closing the camera resets the option read here to 0.
        assertEquals(0, AnyChatCoreSDK.GetSDKOptionInt(26));
    }

    @Test
    public void aSingleCameraOpensAndStillClosesAfterADisconnect() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", frontCamera());
        AnyChatCoreSDK sdk = AnyChatCoreSDK.getInstance(activity);
        sdk.openLocalCamera(activity, 320, 240);
        AnyChatCamera2Helper helper = ReflectionHelpers.getField(sdk, "cameraHelper");
        // Waits up to 10 s for the capture session, so the device is open before the disconnect.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(helper, "mCaptureSession") == null; i++) Thread.sleep(20);
        CameraDevice device = ReflectionHelpers.getField(helper, "mCameraDevice");
        // With only one camera registered, under id 0, the helper opens that one.
        assertEquals("0", device.getId());

        // Another app takes the camera, then the surface goes.
        ReflectionHelpers.<CameraDevice.StateCallback>getField(helper, "mStateCallback").onDisconnected(device);
        sdk.closeLocalCamera();
        // closeLocalCamera must still clear isInit after the device was lost.
        assertFalse(ReflectionHelpers.<Boolean>getField(helper, "isInit"));
    }

    @Test
    public void aSecondCameraStreamStopsAtTheRefusedLicenceCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnyChatCamera2Helper helper = new AnyChatCamera2Helper();
        helper.SetContext(activity);
        helper.SetStreamIndex(1);
        // A helper on stream index 1 is driven by itself, without the SDK's openLocalCamera.
        helper.CaptureControl(true);
        // Capture stops before any format is registered for stream 1, and the stream info read
        // next stays 0.
        assertNull(AnyChatCoreSDK.inputFormats.get(1));
        assertEquals(0, AnyChatCoreSDK.getInstance(activity).GetUserStreamInfoInt(-1, 1, 26));
    }
}
