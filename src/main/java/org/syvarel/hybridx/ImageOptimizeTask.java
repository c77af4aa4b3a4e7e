/*
 * Decodes each image Uri on a background thread, scales it to a thumbnail and a quality-dependent
 * preview, and encodes those plus a high preview. It collects path, byte length, dimensions and
 * the encoded strings for each image into a JSON array string. onPreExecute shows a progress
 * dialog while the work runs, and onPostExecute dismisses it and passes the array, the request id
 * and a success flag to the callback. Decoding takes a stream route when useStream is set, and a
 * version-dependent fallback otherwise or when that route yields no bitmap.
 */
package org.syvarel.hybridx;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageOptimizeTask extends AsyncTask<Uri, Integer, String> {

    /**
     * Context and callback are held weakly: a lost context makes doInBackground return null, and a
     * lost callback means onPostExecute delivers nothing.
     */
    private final WeakReference<Context> contextRef;

    private final WeakReference<MediaTaskCallback> callbackRef;

    /**
     * Passed back unchanged as the first argument of onResult.
     */
    private final int requestId;

    /**
     * 2 and 3 select larger preview sizes; any other value keeps the defaults.
     */
    private final int quality;

    /**
     * When true, decoding first tries the raw content stream before the fallback route.
     */
    private final boolean useStream;

    private ProgressDialog progressDialog;

    /**
     * This form leaves useStream false, so each Uri goes straight to the version-dependent
     * fallback.
     */
    public ImageOptimizeTask(Context context, MediaTaskCallback callback, int quality, int requestId) {
        contextRef = new WeakReference<>(context);
        callbackRef = new WeakReference<>(callback);
        this.quality = quality;
        this.requestId = requestId;
        useStream = false;
    }

    public ImageOptimizeTask(Context context, MediaTaskCallback callback, int quality, int requestId, boolean useStream) {
        contextRef = new WeakReference<>(context);
        callbackRef = new WeakReference<>(callback);
        this.quality = quality;
        this.requestId = requestId;
        this.useStream = useStream;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        if (context != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("提示");
                progressDialog.setMessage("正在优化媒体文件...");
                // Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Uri... uris) {
        Context context = contextRef.get();
        // A null return makes onPostExecute report failure.
        if (null == context) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (Uri data : uris) {

            // A null Uri adds no entry, so the array can be shorter than the input.
            if (data == null) {
                continue;
            }

            Bitmap bitmap = null;
            String path = null;
            long length = 0;

            if (useStream) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(data);
                    if (inputStream != null) {
                        // length is whatever available reports, which is an estimate of the bytes
                        // readable without blocking.
                        length = inputStream.available();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        path = data.toString();
                    }
                } catch (Exception e) {
                    // Any failure clears path and leaves bitmap null, so the fallback below runs
                    // for this Uri.
                    e.printStackTrace();
                    path = null;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                }
            }

            // Runs when useStream is off or stream decoding gave no bitmap. On Q and newer the Uri
            // string serves as path, a separate stream is read only to measure length, and the
            // image is then decoded from a file descriptor. Older versions resolve a file path and
            // decode from it.
            if (bitmap == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = data.toString();
                    InputStream inputStream = null;
                    try {
                        inputStream = context.getContentResolver().openInputStream(data);
                        if (inputStream != null) {
                            length = FileUtil.countBytes(inputStream);
                        }
                    } catch (IOException e) {
                        Log.e("ProcessImageTask", "", e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                Log.e("ProcessImageTask", "", e);
                            }
                        }
                    }
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(data, "r");
                    } catch (IOException e) {
                        Log.e("ProcessImageTask", "", e);
                    }
                    if (parcelFileDescriptor != null) {
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException e) {
                            Log.e("ProcessImageTask", "", e);
                        }
                    }
                } else {
                    // Uri.getPath returns only the decoded path part of the Uri, with no content
                    // resolver lookup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        path = FileUtil.getPathFromUri(context, data);
                    } else {
                        path = data.getPath();
                    }

                    // An unresolved path leaves bitmap null, width and height 0 and length 0, yet
                    // the entry is still added.
                    if (path != null) {
                        bitmap = BitmapFactory.decodeFile(path);
                        File file = new File(path);
                        if (file.exists()) {
                            length = file.length();
                        }
                    }
                }
            }

            int width = 0;
            int height = 0;

            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }

            // Defaults are 600 and 102,400; quality 2 gives 750 and 204,800, and quality 3 gives
            // 1000 and 307,200, both passed to BitmapScaler.scale for the preview.
            int imageSize = 600;
            int targetSize = 1024 * 100;

            if (quality == 2) {
                imageSize = 750;
                targetSize = 1024 * 200;
            } else if (quality == 3) {
                imageSize = 1000;
                targetSize = 1024 * 300;
            }

            // The thumbnail always uses 300 and 25,600, whatever the quality.
            Bitmap thumbBitmap = BitmapScaler.scale(bitmap, 300, 1024 * 25);
            Bitmap media = BitmapScaler.scale(bitmap, imageSize, targetSize);

            String thumbnail = BitmapEncoder.encode(thumbBitmap);
            String string = BitmapEncoder.encode(media);
            // highPreview is built from the full decoded bitmap, not from the scaled copies.
            String highPreview = ImageEncoder.toDataUri(bitmap, 1024);

            try {
                JSONObject object = new JSONObject();
                // org.json removes a key put with null, so an entry with no resolved path has no
                // path field.
                object.put("path", path);
                object.put("width", width);
                object.put("height", height);
                object.put("length", length);
                object.put("thumbnail", thumbnail);
                object.put("preview", string);
                object.put("highPreview", highPreview);
                jsonArray.put(object);
            } catch (JSONException e) {
                Log.e("ProcessImageTask", "", e);
            }

            // Recycling comes only after all three encodings have read the bitmaps, freeing pixel
            // memory before the next Uri.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (media != null) {
                media.recycle();
            }
            if (thumbBitmap != null) {
                thumbBitmap.recycle();
            }
        }
        return jsonArray.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // No dialog was created if the context was already gone in onPreExecute.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // If the callback is gone, the result is dropped after the dialog closes.
        MediaTaskCallback callback = callbackRef.get();
        if (null == callback) {
            return;
        }
        // Null means the context was lost. An input of only null Uris still counts as success,
        // with the text [].
        if (null == result || result.isEmpty()) {
            callback.onResult(requestId, false, "", "");
        } else {
            callback.onResult(requestId, true, "", result);
        }
    }

}
