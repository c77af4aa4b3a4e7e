/*
 * Reads media metadata for each Uri passed to execute and returns it as a JSON array string; each
 * entry holds path, width, height, duration in seconds, byte length and an encoded thumbnail.
 * onPreExecute shows a non-cancelable progress dialog, doInBackground builds the array off the UI
 * thread, and onPostExecute dismisses the dialog and reports to the callback under the request id.
 * The context and callback are held weakly, so if either has been collected there is no dialog or
 * no result delivery.
 */
package org.syvarel.hybridx;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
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

public class MediaInfoTask extends AsyncTask<Uri, Integer, String> {

  /**
   * Weak so the task does not keep an activity alive; each use re-reads it and gives up when it is
   * gone.
   */
  private final WeakReference<Context> contextRef;
  private final WeakReference<MediaTaskCallback> callbackRef;
  /**
   * Handed back unchanged in onResult so the caller can match the result to its request.
   */
  private final int requestId;
  private ProgressDialog progressDialog;

  public MediaInfoTask(Context context, MediaTaskCallback callback, int requestId) {
    this.contextRef = new WeakReference<>(context);
    this.callbackRef = new WeakReference<>(callback);
    this.requestId = requestId;
  }

  @Override
  protected String doInBackground(Uri... uris) {
    Context context = contextRef.get();
    // With no context nothing can be opened; returning null makes onPostExecute report failure.
    if (context == null) {
      return null;
    }
    JSONArray results = new JSONArray();
    for (Uri uri : uris) {
      // Null entries are skipped, so the array can hold fewer objects than Uris were passed in.
      if (uri == null) {
        continue;
      }
      MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
      long fileSize = 0;
      String path;
      // From Android Q the Uri is read through the content resolver: the size is counted from a
      // stream and the retriever is given a file descriptor. The stored path is the Uri string,
      // not a file path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        path = uri.toString();
        InputStream inputStream = null;
        try {
          inputStream = context.getContentResolver().openInputStream(uri);
          if (inputStream != null) {
            // If the stream cannot be opened, fileSize stays 0 and the entry still gets written.
            fileSize = FileUtil.countBytes(inputStream);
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
        // A second open is needed because the stream above has been read to its end by the count
        // and then closed.
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
          parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (IOException e) {
          Log.e("ProcessImageTask", "", e);
        }
        if (parcelFileDescriptor != null) {
          FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
          try {
            metadataRetriever.setDataSource(fileDescriptor);
          } catch (RuntimeException e) {
            Log.e("ProcessImageTask", "", e);
          }
          try {
            // The retriever no longer needs the descriptor once setDataSource has returned.
            parcelFileDescriptor.close();
          } catch (IOException e) {
            Log.e("ProcessImageTask", "", e);
          }
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From N up to Q the Uri is resolved to a file path that feeds both the retriever and
        // File.length. If it resolves to null, the size stays 0 and the retriever is given no
        // source.
        path = FileUtil.getPathFromUri(context, uri);
        if (path != null) {
          try {
            metadataRetriever.setDataSource(path);
          } catch (RuntimeException e) {
            Log.e("ProcessImageTask", "", e);
          }
          File file = new File(path);
          if (file.exists()) {
            fileSize = file.length();
          }
        }
      } else {
        // Below N the Uri's own path component is used directly as the file path.
        path = uri.getPath();
        if (path != null) {
          try {
            metadataRetriever.setDataSource(path);
          } catch (RuntimeException e) {
            Log.e("ProcessImageTask", "", e);
          }
          File file = new File(path);
          if (file.exists()) {
            fileSize = file.length();
          }
        }
      }
      // Frame and metadata are read before release, since a released retriever cannot be queried.
      Bitmap bitmap = metadataRetriever.getFrameAtTime();
      String widthStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      String heightStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      try {
        metadataRetriever.release();
      } catch (IOException e) {
        Log.e("ProcessImageTask", "", e);
      }
      int width = 0;
      int height = 0;
      int duration = 0;
      // extractMetadata returns strings or null; isNumeric guards each parseInt, so a missing key
      // leaves the value at 0. For example, width "1920" gives 1920 and a null height stays 0.
      if (NumericUtils.isNumeric(widthStr)) {
        width = Integer.parseInt(widthStr);
      }
      if (NumericUtils.isNumeric(heightStr)) {
        height = Integer.parseInt(heightStr);
      }
      if (NumericUtils.isNumeric(durationStr)) {
        // Duration arrives in milliseconds. Dividing by 1000f and rounding gives whole seconds:
        // "61500" becomes 61.5 and rounds to 62, and "400" rounds to 0.
        duration = Math.round(Integer.parseInt(durationStr) / 1000f);
      }
      // The frame is scaled with the arguments 300 and 25 * 1024 = 25600 before encoding; a null
      // frame is still handed to the scaler.
      Bitmap scaledBitmap = BitmapScaler.scale(bitmap, 300, 25 * 1024);
      String thumb = BitmapEncoder.encode(scaledBitmap);
      try {
        // A JSONException drops only this Uri's entry; the loop goes on with the rest.
        JSONObject object = new JSONObject();
        object.put("path", path);
        object.put("width", width);
        object.put("height", height);
        object.put("duration", duration);
        object.put("length", fileSize);
        object.put("thumbnail", thumb);
        results.put(object);
      } catch (JSONException e) {
        Log.e("ProcessImageTask", "", e);
      }

      // Both bitmaps are recycled only after encode has produced the thumbnail string, since a
      // recycled bitmap can no longer be read.
      if (bitmap != null) {
        bitmap.recycle();
      }
      if (scaledBitmap != null) {
        scaledBitmap.recycle();
      }
    }
    // No Uris, or only null ones, yields "[]", which onPostExecute treats as success.
    return results.toString();
  }

  @Override
  protected void onPostExecute(String result) {
    // No dialog was created if the context was already gone in onPreExecute.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    MediaTaskCallback callback = callbackRef.get();
    if (callback == null) {
      return;
    }
    // A null result (context gone) and an empty string count as failure, with an empty message and
    // result. Anything else, including "[]", is passed on as success.
    if (result == null || result.isEmpty()) {
      callback.onResult(requestId, false, "", "");
    } else {
      callback.onResult(requestId, true, "", result);
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Context context = contextRef.get();
    if (context == null) {
      return;
    }
    if (progressDialog == null) {
      // Built on the UI thread from the weakly held context. It is not cancelable, so it stays up
      // until onPostExecute dismisses it.
      progressDialog = new ProgressDialog(context);
      progressDialog.setTitle("提示");
      progressDialog.setMessage("正在优化媒体文件...");
      progressDialog.setCancelable(false);
    }
    progressDialog.show();
  }
}
