/*
 * Opens a Camera2 device, sends its frames into an ImageReader, repacks each YUV_420_888 frame
 * into one byte array and feeds it to AnyChatCoreSDK while capture is enabled. SetContext must
 * come first, because mContext and mAnyChatCoreSDK are used everywhere else. InitCamera or
 * InnerInitCamera (also reached through surfaceCreated) starts a background HandlerThread, then
 * openCamera. openCamera runs setUpCameraOutputs to pick the camera, size and frame rate, build
 * the ImageReader and register the input format with the SDK, and then opens the device
 * asynchronously. The device callback calls startPreview, and from then on frames reach the
 * listener on the background thread, where the bNeedCapture flag set by CaptureControl decides
 * whether they are forwarded. The isInit flag links the init methods, CloseCamera and the open
 * callback, so a device that finishes opening after a close is released at once.
 */
package com.soltetra.anychat;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * When registered as a SurfaceHolder callback, the holder's lifecycle drives the camera: surface
 * creation opens it and surface destruction closes it.
 */
public class AnyChatCamera2Helper implements SurfaceHolder.Callback {

    /**
     * These two values are what mCameraFacing holds and what is passed with it to SetSDKOptionInt
     * or SetUserStreamInfoInt.
     */
    public final int CAMERA_FACING_BACK = 0; // 后置摄像头
    // front-facing
    public final int CAMERA_FACING_FRONT = 1; // 前置摄像头
    private AnyChatCoreSDK mAnyChatCoreSDK;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * Set only in onOpened and cleared by CloseCamera and the disconnect and error callbacks;
     * onConfigured checks it for null to drop a session that finishes configuring after the device
     * is gone.
     */
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private ImageReader mImageReader;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private CameraCaptureSession mPreviewSession;
    /**
     * Assigned in onConfigured; CloseCamera stops its repeating request and closes it.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Chosen by setUpCameraOutputs; the ImageReader is created with exactly these dimensions.
     */
    private Size mPreviewSize;
    /**
     * Optional on-screen target; when null, as on the InitCamera path unless one was set before,
     * frames go only to the ImageReader.
     */
    private SurfaceHolder mSurfaceHolder;
    private Activity mContext;
    private Integer mCameraOrientation = 0;
    private int mDeviceOrientation = 0;
    private Integer mCameraFacing = 0; // 记录后置、前置摄像头，分别对应0,1
    /**
     * Starts as "1"; setUpCameraOutputs replaces it with the first listed id when the device has
     * no such id, and SelectVideoCapture and SwitchCamera change it.
     */
    private String mCameraId = "1";
    /**
     * Set only by CaptureControl; while false, frames are still acquired, converted and released,
     * but not passed to the SDK.
     */
    private boolean bNeedCapture = false;
    /**
     * Stays -1 until setUpCameraOutputs sets 8, and SwitchCamera resets it to -1; it also chooses
     * the chroma layout in getBytesFromImageAsType.
     */
    private int mVideoPixfmt = -1;
    /**
     * Zero selects the global SDK calls; any other value selects the per-stream Ex and
     * UserStreamInfo variants throughout.
     */
    private int mStreamIndex = 0;
    private final int mTargetFps = 25;
    private Range<Integer> mFpsRange;
    /**
     * True after InitCamera and false after InnerInitCamera; it decides where the expected size
     * comes from and which init method SwitchCamera calls.
     */
    private boolean isExternalCaptured = false;
    private int mExternalWidth = 0;
    private int mExternalHeight = 0;
    /**
     * Set by both init methods before opening and cleared at the end of CloseCamera.
     */
    private boolean isInit = false;

    public AnyChatCamera2Helper() {
    }

    /**
     * With stopPreview true the surface holder is kept so SwitchCamera can reopen onto the same
     * surface; with false it is dropped. The session is stopped before the device is closed, then
     * the reader is closed, and the finally block always tears down the background thread.
     */
    private void CloseCamera(boolean stopPreview) {
        if (!isInit)
            return;
        if (mSurfaceHolder != null) {
            if (!stopPreview)
                mSurfaceHolder = null;
        }
        try {
            if (mCaptureSession != null) {
                // If stopRepeating throws, the wrapped RuntimeException leaves after the finally
                // block, so isInit stays true.
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader.setOnImageAvailableListener(null, null);
                mImageReader = null;
            }
        } catch (CameraAccessException e) {
            throw new RuntimeException("AnyChatCamera2Helper Interrupted while trying to lock camera closing.", e);
        } finally {
            // The handler is cleared along with its thread so that startBackgroundThread builds
            // both again on the next init.
            mBackgroundHandler = null;
            if (mBackgroundThread != null) {
                // quitSafely, available from API 18, lets messages already queued (such as pending
                // frame callbacks) run first; quit drops them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mBackgroundThread.quitSafely();
                } else {
                    mBackgroundThread.quit();
                }
                mBackgroundThread = null;
            }
        }

        isInit = false;
    }

    private void closePreviewSession() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
    }

    /**
     * Picks the narrowest range that contains targetFps, because span equals upper - lower. For
     * target 25, [15,30] scores 15 and [25,25] scores 0, so [25,25] wins. If no range contains the
     * target, ranges[0] is returned. Returns null when the camera reports no ranges.
     */
    private Range<Integer> findClosestFpsRange(int targetFps) {
        Range<Integer>[] ranges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || ranges.length == 0) {
            return null;
        }
        Range<Integer> result = ranges[0];
        // The starting value is larger than any span a real range gives, so the first range that
        // contains the target always replaces ranges[0].
        int bestSpan = 1000;
        for (int i = 0; i < ranges.length; i++) {
            Range<Integer> range = ranges[i];
            if (range == null) continue;
            int lower = range.getLower();
            int upper = range.getUpper();
            if (lower <= targetFps && upper >= targetFps) {
                int span = targetFps - lower + (upper - targetFps);
                if (span < bestSpan) {
                    result = range;
                    bestSpan = span;
                }
            }
        }
        return result;
    }

    /**
     * Runs on mBackgroundHandler, the handler the listener is registered with. Each call takes the
     * newest frame, converts it in the layout given by mVideoPixfmt, and forwards it only while
     * bNeedCapture is true.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        private byte[] data;

        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image img = null;
            try {
                // acquireLatestImage returns null when no frame is waiting. The reader holds at
                // most 2 images, so each acquired image has to be closed, as the finally block
                // does, or new frames stop arriving.
                img = imageReader.acquireLatestImage();
                if (img == null) return;
                if (data == null) data = new byte[img.getWidth() * img.getHeight() * 3 / 2];
                if (img.getFormat() == ImageFormat.YUV_420_888) {
                    data = getBytesFromImageAsType(img, mVideoPixfmt);
                    // A null result means the conversion threw and already logged it.
                    if (data != null && data.length != 0) {
                        if (bNeedCapture) {
                            try {
                                if (!AnyChatCoreSDK.mSensorWorkFine) {
                                    // 传感器工作异常时，对特定机型调整视频采集选项
                                    if (Build.MODEL.equals("AILABS_S1") || Build.MODEL.equals("SCP-XIKANG-3001 series")) {
                                        AnyChatCoreSDK.SetSDKOptionInt(97, 3);
                                    }
                                }
                                // A non-zero stream index sends the frame to that stream;
                                // otherwise it goes through the single-stream call.
                                if (mStreamIndex != 0) {
                                    AnyChatCoreSDK.InputVideoDataEx(mStreamIndex, data, data.length, 0, 0);
                                } else {
                                    AnyChatCoreSDK.InputVideoData(data, data.length, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    if (img != null) img.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Closing the device closes its session too, so CloseCamera must not stop it again.
            mCaptureSession = null;
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            AnyChatCoreSDK.Log("[AnyChat] AnyChatCamera2Helper open camera2 error:" + i);
            mCaptureSession = null;
            cameraDevice.close();
            mCameraDevice = null;
            mContext.finish();
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            if (cameraDevice == null) return;
            // CloseCamera ran while the open was pending: nothing will close this device later.
            if (!isInit) {
                cameraDevice.close();
                return;
            }
            mCameraDevice = cameraDevice;
            // startPreview needs mImageReader and mFpsRange, which setUpCameraOutputs set up
            // before openCamera asked for the device.
            startPreview();
        }
    };

    /**
     * Copies the Y plane row by row without its row padding, collects U and V samples into
     * separate arrays while honouring the pixel stride, closes the image, then appends the chroma
     * in the layout chosen by type. The caller must not use the image afterwards. On any exception
     * the image is closed and null is returned.
     */
    public static byte[] getBytesFromImageAsType(Image image, int type) {
        boolean imageClosed = false;
        try {
            // 获取yuv数据
            Image.Plane[] planes = image.getPlanes();

            // 数据有效宽度，一般的，图片width <= rowStride，这也是导致byte[].length <= capacity的原因
            // 所以我们只取width部分
            int width = image.getWidth();
            int height = image.getHeight();

            // 此处用来装填最终的YUV数据，需要1.5倍的图片大小，因为Y U V 比例为 4:1:1
            byte[] yuvBytes = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
            // 目标数组的装填到的位置
            int dstIndex = 0;

            // 临时存储uv数据的
            byte[] uBytes = new byte[width * height / 4];
            byte[] vBytes = new byte[width * height / 4];
            int uIndex = 0;
            int vIndex = 0;

            int pixelsStride, rowStride;
            for (int i = 0; i < planes.length; i++) {
                pixelsStride = planes[i].getPixelStride();
                rowStride = planes[i].getRowStride();

                ByteBuffer buffer = planes[i].getBuffer();

                // 如果pixelsStride==2，一般的Y的buffer长度=640*480，UV的长度=640*480/2-1
                // 源数据的索引，y的数据是byte中连续的，u的数据是v向左移以为生成的，两者都是偶数位为有效数据
                byte[] bytes = new byte[buffer.capacity()];
                buffer.get(bytes);

                int srcIndex = 0;
                if (i == 0) {
                    // 直接取出来所有Y的有效区域，也可以存储成一个临时的bytes，到下一步再copy
                    for (int j = 0; j < height; j++) {
                        System.arraycopy(bytes, srcIndex, yuvBytes, dstIndex, width);
                        srcIndex += rowStride;
                        dstIndex += width;
                    }
                } else if (i == 1) {
                    // 根据pixelsStride取相应的数据
                    for (int j = 0; j < height / 2; j++) {
                        for (int k = 0; k < width / 2; k++) {
                            uBytes[uIndex++] = bytes[srcIndex];
                            srcIndex += pixelsStride;
                        }
                        if (pixelsStride == 2) {
                            srcIndex += rowStride - width;
                        } else if (pixelsStride == 1) {
                            srcIndex += rowStride - width / 2;
                        }
                    }
                } else if (i == 2) {
                    // 根据pixelsStride取相应的数据
                    for (int j = 0; j < height / 2; j++) {
                        for (int k = 0; k < width / 2; k++) {
                            vBytes[vIndex++] = bytes[srcIndex];
                            srcIndex += pixelsStride;
                        }
                        if (pixelsStride == 2) {
                            srcIndex += rowStride - width;
                        } else if (pixelsStride == 1) {
                            srcIndex += rowStride - width / 2;
                        }
                    }
                }
            }

            // Closed as soon as the planes are copied; imageClosed stops the catch block from
            // closing it a second time.
            image.close();
            imageClosed = true;
            int uLen = width * height / 4;
            int vLen = width * height / 4;
            // mVideoPixfmt is the value passed in. Any type other than 7, 8 or 4 returns the
            // chroma area still zero-filled.
            switch (type) {
                case 7:
                    // YYYYUVUV
                    for (int j = 0; j < vLen; j++) {
                        yuvBytes[dstIndex++] = uBytes[j];
                        yuvBytes[dstIndex++] = vBytes[j];
                    }
                    break;
                case 8:
                    // YYYYVUVU
                    for (int j = 0; j < vLen; j++) {
                        yuvBytes[dstIndex++] = vBytes[j];
                        yuvBytes[dstIndex++] = uBytes[j];
                    }
                    break;
                case 4:
                    // YYYYYYYY UU VV
                    System.arraycopy(uBytes, 0, yuvBytes, dstIndex, uLen);
                    dstIndex += uLen;
                    System.arraycopy(vBytes, 0, yuvBytes, dstIndex, vLen);
                    break;
                default:
                    break;
            }

            return yuvBytes;
        } catch (Exception ex) {
            if (!imageClosed && image != null) image.close();
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The actual open is asynchronous: its result arrives on mStateCallback through
     * mBackgroundHandler, so startBackgroundThread must run first, as both init methods do. A
     * failed open is only logged and leaves isInit true.
     */
    private void openCamera() {
        closePreviewSession(); // 释放预览session
        setUpCameraOutputs();
        if (mCameraManager == null)
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            mCameraManager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException cameraAccessException) {
            cameraAccessException.printStackTrace();
            AnyChatCoreSDK.Log("AnyChatCamera2Helper CameraAccessException camera opening.");
        }
        AnyChatCoreSDK.Log("[AnyChat] Use AnyChat Camera2 Api, V0.0.1(Build time:Feb 22 2022 14:41:38)");
    }

    /**
     * Picks the camera, records orientation and facing, chooses an output size, creates the
     * ImageReader, picks the frame-rate range and registers the input format with the SDK. It must
     * finish before onOpened calls startPreview.
     */
    private void setUpCameraOutputs() {
        if (mCameraManager == null)
            mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // The default id "1" is missing on a device with a single camera: the first one is used.
            String[] cameraIds = mCameraManager.getCameraIdList();
            if (cameraIds.length > 0 && !Arrays.asList(cameraIds).contains(mCameraId))
                mCameraId = cameraIds[0];
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Without a stream configuration map it returns before creating an ImageReader or
            // sending any format.
            if (map == null) return;
            mDeviceOrientation = mContext.getWindowManager().getDefaultDisplay().getRotation();
            mCameraOrientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facingInteger = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facingInteger != null) {
                if (facingInteger == CameraCharacteristics.LENS_FACING_FRONT) {
                    mCameraFacing = CAMERA_FACING_FRONT;
                } else {
                    mCameraFacing = CAMERA_FACING_BACK;
                }
            }
            AnyChatCoreSDK.Log("AnyChatCamera2Helper device orientation=" + mDeviceOrientation + ", camera orientation=" + mCameraOrientation + ", facing=" + mCameraFacing);
            // 前置摄像头且传感器方向为90时设置旋转控制
            if (mCameraOrientation == 90 && mCameraFacing == CAMERA_FACING_FRONT) {
                AnyChatCoreSDK.SetSDKOptionInt(103, 2);
            } else {
                AnyChatCoreSDK.SetSDKOptionInt(103, 0);
            }
            setCameraDisplayOrientation();
            List<Size> sizes = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
            // Sorting ascending by width, then height, makes both searches below return the
            // smallest suitable size.
            Collections.sort(sizes, new CameraSizeComparator());
            // Options 38 and 39 supply the expected size, InitCamera's size replaces them for
            // external capture, and a non-zero stream index overrides both with that stream's
            // values.
            int expectWidth = AnyChatCoreSDK.GetSDKOptionInt(38); // 用户设置的首选宽度
            int expectHeight = AnyChatCoreSDK.GetSDKOptionInt(39); // 用户设置的首选高度
            if (isExternalCaptured) {
                expectWidth = mExternalWidth;
                expectHeight = mExternalHeight;
            }
            boolean bFound = false;
            boolean bNeedWorkaround480P = false;
            if (mStreamIndex != 0) {
                expectWidth = mAnyChatCoreSDK.GetUserStreamInfoInt(-1, mStreamIndex, 38);
                expectHeight = mAnyChatCoreSDK.GetUserStreamInfoInt(-1, mStreamIndex, 39);
            }
            int matchedW = 0;
            int matchedH = 0;
            // A device offering only one size uses it whatever was requested.
            if (sizes.size() == 1) {
                matchedW = sizes.get(0).getWidth();
                matchedH = sizes.get(0).getHeight();
                bFound = true;
            } else {
                // The scan looks for an exact match and notes along the way whether 320x240 is
                // offered. That note only matters when no exact match exists, and then the loop
                // has covered every size.
                for (int i = 0; i < sizes.size(); i++) {
                    if (sizes.get(i).getWidth() == expectWidth && sizes.get(i).getHeight() == expectHeight) {
                        // 如果用户设置的首选分辨率硬件支持
                        matchedW = expectWidth;
                        matchedH = expectHeight;
                        bFound = true;
                        break;
                    } else if ((sizes.get(i).getWidth() == 320) && (sizes.get(i).getHeight() == 240)) {
                        // 硬件支持320*240分辨率，作为找不到合适分辨率时的备选
                        bNeedWorkaround480P = true;
                    }
                }
                if (!bFound) {
                    // Takes the first, smallest size whose width or height reaches the expected
                    // value. Example: expected 1280x720 with sizes 640x480, 1280x960, 1920x1080
                    // gives 1280x960.
                    for (int i = 0; i < sizes.size(); i++) {
                        if (sizes.get(i).getWidth() >= expectWidth || sizes.get(i).getHeight() >= expectHeight) {
                            // 选取第一个宽或高不小于首选值的分辨率
                            matchedW = sizes.get(i).getWidth();
                            matchedH = sizes.get(i).getHeight();
                            bFound = true;
                            break;
                        }
                    }
                }
            }
            // Reached only when every size is smaller in both dimensions, such as an expected
            // 4000x3000. It then uses 320x240 if that was offered, and otherwise the smallest
            // size.
            if (!bFound) {
                if (bNeedWorkaround480P) {
                    matchedW = 320;
                    matchedH = 240;
                } else {
                    if (sizes.size() > 0) {
                        matchedW = sizes.get(0).getWidth();
                        matchedH = sizes.get(0).getHeight();
                    }
                }
            }
            mPreviewSize = new Size(matchedW, matchedH);
            // The listener is bound to mBackgroundHandler here, so the background thread must
            // already be running.
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(),
                    mPreviewSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            // 8 makes getBytesFromImageAsType write V and U interleaved after the Y bytes.
            mVideoPixfmt = 8;
            // The range's upper bound is reported to the SDK as the frame rate; for a [25,25]
            // range that is 25.
            mFpsRange = findClosestFpsRange(mTargetFps);
            if (mStreamIndex != 0) {
                // When CertCheck returns non-zero, the stream format is not registered, although
                // the ImageReader already exists and the camera still opens.
                if (mAnyChatCoreSDK.CertCheck(2, 0x200) != 0) {
                    AnyChatCoreSDK.Log("The current authorization certificate does not support multiple cameras.");
                    return;
                }
                mAnyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 26, 1);
                AnyChatCoreSDK.SetInputVideoFormatEx(mStreamIndex, 0, mVideoPixfmt,
                        mPreviewSize.getWidth(),
                        mPreviewSize.getHeight(),
                        mFpsRange.getUpper(), 0);
                mAnyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 100, mCameraFacing);
            } else {
                // 通知AnyChat SDK由上层采集并输入YUV数据
                AnyChatCoreSDK.SetSDKOptionInt(26, 1);
                AnyChatCoreSDK.SetInputVideoFormat(mVideoPixfmt,
                        mPreviewSize.getWidth(),
                        mPreviewSize.getHeight(),
                        mFpsRange.getUpper(), 0);
                AnyChatCoreSDK.SetSDKOptionInt(100, mCameraFacing);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing thread or handler is reused; CloseCamera clears both, so every close is followed
     * by a fresh pair.
     */
    private void startBackgroundThread() {
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground-Thread");
            mBackgroundThread.start();
        }
        if (mBackgroundHandler == null) {
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }


    /**
     * Builds a preview request that targets the optional holder surface and the ImageReader
     * surface, then creates a session for those surfaces. Once the session is configured, the
     * request repeats on the background handler.
     */
    private void startPreview() {
        try {
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRange);
            List<Surface> surfaceList = new ArrayList<>();
            // Without a holder only the ImageReader receives frames, which is how the InitCamera
            // path captures without an on-screen preview.
            if (mSurfaceHolder != null) {
                Surface previewSurface = mSurfaceHolder.getSurface();
                mPreviewRequestBuilder.addTarget(previewSurface);
                surfaceList.add(previewSurface);
            }
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            surfaceList.add(mImageReader.getSurface());
            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device was closed while configuring, so the session is not used.
                    if (mCameraDevice == null) return;
                    mCaptureSession = session;
                    // Autofocus and exposure modes are set on the builder only here, after
                    // configuration and just before the request is built.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    mPreviewRequest = mPreviewRequestBuilder.build();
                    try {//不需要在意结果，回调为空实现
                        mCaptureSession.setRepeatingRequest(mPreviewRequest, mCaptureCallback, mBackgroundHandler);
                    } catch (CameraAccessException cameraAccessException) {
                        cameraAccessException.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns forwarding on or off and tells the SDK so through option 26, either globally or for
     * the stream. The flag is stored before the certificate check, which skips only the format
     * registration below.
     */
    public void CaptureControl(boolean control) {
        bNeedCapture = control;
        if (bNeedCapture && mStreamIndex > 0) {
            // 启动多个摄像头需要授权证书支持
            if (mAnyChatCoreSDK.CertCheck(2, 0x200) != 0) {
                AnyChatCoreSDK.Log("The current authorization certificate does not support multiple cameras.");
                return;
            }
        }
        // -1 means outputs were not set up yet, or were reset by SwitchCamera, so no format is
        // sent. This path reports mTargetFps instead of the chosen range's upper bound.
        if (bNeedCapture && mVideoPixfmt != -1) {
            try {
                if (mStreamIndex != 0) {
                    mAnyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 26, 1);
                    // The reader's dimensions are the chosen mPreviewSize.
                    AnyChatCoreSDK.SetInputVideoFormatEx(mStreamIndex, 0, mVideoPixfmt, mImageReader.getWidth(), mImageReader.getHeight(), mTargetFps, 0);
                    mAnyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 100, mCameraFacing);
                } else {
                    AnyChatCoreSDK.SetSDKOptionInt(26, 1);
                    AnyChatCoreSDK.SetInputVideoFormat(mVideoPixfmt, mImageReader.getWidth(), mImageReader.getHeight(), mTargetFps, 0);
                    AnyChatCoreSDK.SetSDKOptionInt(100, mCameraFacing);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached when capture is switched off or the format is still -1; option 26 is set to
            // 0 for the stream or globally.
            if (mStreamIndex != 0)
                mAnyChatCoreSDK.SetUserStreamInfoInt(-1, mStreamIndex, 26, 0);
            else
                AnyChatCoreSDK.SetSDKOptionInt(26, 0);
        }
    }

    /**
     * The public close drops the surface holder, unlike the close done by SwitchCamera.
     */
    public void CloseCamera() {
        CloseCamera(false);
    }

    /**
     * Returns 0 when the camera list cannot be read.
     */
    public int GetCameraNumber() {
        try {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = mCameraManager.getCameraIdList();
            return cameraIds.length;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * External capture: the given size is the expected output size, and mSurfaceHolder is left as
     * it is.
     */
    public void InitCamera(int width, int height) {
        mExternalWidth = width;
        mExternalHeight = height;
        isInit = true;
        isExternalCaptured = true;
        startBackgroundThread();
        openCamera();
    }

    /**
     * Preview capture onto the holder's surface, with the expected size taken from the SDK
     * options.
     */
    public void InnerInitCamera(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        isInit = true;
        isExternalCaptured = false;
        startBackgroundThread();
        openCamera();
    }

    /**
     * Picks the id whose numeric value equals index; with no match the current id stays. A
     * non-numeric id makes Integer.parseInt throw NumberFormatException, which this catch does not
     * handle. The choice applies on the next open.
     */
    public void SelectVideoCapture(int index) {
        try {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = mCameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                if (index == Integer.parseInt(cameraId)) {
                    mCameraId = cameraId;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before any init, switch or count call, since they use mContext and
     * mAnyChatCoreSDK.
     */
    public void SetContext(Activity context) {
        mContext = context;
        mAnyChatCoreSDK = AnyChatCoreSDK.getInstance(context);
    }

    /**
     * Must be set before init, because setUpCameraOutputs reads it to pick between per-stream and
     * global SDK calls.
     */
    public void SetStreamIndex(int streamIndex) {
        this.mStreamIndex = streamIndex;
    }

    /**
     * Toggles only between ids "0" and "1" and does nothing on a single-camera device. The camera
     * is closed with the holder kept and reopened through the same init path. mVideoPixfmt is set
     * to -1 so CaptureControl sends no format until setUpCameraOutputs sets it again.
     */
    public void SwitchCamera() {
        try {
            if (mCameraManager == null)
                mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = mCameraManager.getCameraIdList();
            if (cameraIds.length == 1) return;
            mCameraId = mCameraId.equals("0") ? "1" : "0";
            if (mCameraManager != null) {
                CloseCamera(true);
                mVideoPixfmt = -1;
            }
            if (isExternalCaptured) {
                InitCamera(mExternalWidth, mExternalHeight);
            } else
                InnerInitCamera(mSurfaceHolder);
        } catch (Exception e) {
            // Any failure leaves the format unknown, so a later CaptureControl call sends no
            // format.
            mVideoPixfmt = -1;
        }
    }

    public void setCameraDisplayOrientation() {
    }

    // Camera2 Callback
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        InnerInitCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CloseCamera();
    }

    /**
     * Orders sizes by width, then by height at equal width: 640x360, 640x480, 1280x720.
     */
    static class CameraSizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            if (lhs.getWidth() == rhs.getWidth()) {
                return Integer.compare(lhs.getHeight(), rhs.getHeight());
            }
            if (lhs.getWidth() > rhs.getWidth()) {
                return 1;
            }
            return -1;
        }
    }

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }


}
