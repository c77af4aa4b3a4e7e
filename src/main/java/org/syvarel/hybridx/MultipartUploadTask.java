/*
 * Uploads one file, plus optional text fields, as a multipart/form-data POST on a background
 * thread, and reports progress and the outcome to a weakly held MediaTaskCallback. doInBackground
 * reads url, path, key, headers and params from one JSONObject and resolves the path, parsed as a
 * Uri, to a File that must exist. It then opens the connection with a random UUID boundary, writes
 * the fields and then the file part, and returns the response code with a Base64 body.
 * onProgressUpdate and onPostExecute relay these to the callback, tagged with the callbackId given
 * at construction; success means status 200, 201 or 202.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

public class MultipartUploadTask extends AsyncTask<JSONObject, Long, Pair<Integer, String>> {

    private static final String TAG = MultipartUploadTask.class.getSimpleName();

    /**
     * Weak references keep the task from holding the context or callback alive; if either is
     * cleared, the upload returns null or the callbacks are skipped.
     */
    private final WeakReference<Context> contextRef;
    private final WeakReference<MediaTaskCallback> mediaTaskCallbackRef;
    /**
     * Passed back unchanged with every result so the caller can tell concurrent uploads apart.
     */
    private final int callbackId;

    public MultipartUploadTask(Context context, MediaTaskCallback callback, int callbackId){
        this.contextRef = new WeakReference<>(context);
        this.mediaTaskCallbackRef = new WeakReference<>(callback);
        this.callbackId = callbackId;
    }

    /**
     * Returns null when context or uri is null or FileUtil finds no path; the File supplies the
     * existence check, the part's filename and the size fallback.
     */
    private File resolveFile(Context context, Uri uri){
        if(null == context || null == uri){
            return null;
        }
        String path = FileUtil.getPathFromUri(context, uri);
        if(null == path){
            return null;
        } else {
            return new File(path);
        }
    }
    private InputStream openInputStream(Context context, Uri uri, File file){
        if(null == context){
            return null;
        }
        InputStream inputStream = null;
        try {
            // From Android Q on, the bytes are read through the ContentResolver from the Uri;
            // earlier versions open the resolved file directly. Failures are logged and yield
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                inputStream = context.getContentResolver().openInputStream(uri);
            } else {
                inputStream = new FileInputStream(file);
            }
        } catch (IOException e) {
            Log.e(TAG, "getInputStream: ", e);
        }
        return inputStream;
    }
    /**
     * Reads the whole success or error body into memory and returns it Base64-encoded on one line;
     * returns null when there is no stream or reading fails.
     */
    private String readResponseBody(HttpURLConnection conn){
        String body = null;
        if(null == conn)
            return null;

        InputStream is = null;
        BufferedInputStream iis = null;
        ByteArrayOutputStream baos = null;
        try {

            int code = conn.getResponseCode();
            // Statuses 200, 201 and 202 read the normal stream; any other status reads the error
            // stream, which may be null.
            if (HttpURLConnection.HTTP_OK == code
                    || HttpURLConnection.HTTP_CREATED == code
                    || HttpURLConnection.HTTP_ACCEPTED == code) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            if(null == is)
                return null;

            iis = new BufferedInputStream(is);

            baos = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            while (-1 != (len = iis.read(temp))) {
                baos.write(temp, 0, len);
            }

            // Base64 lets a binary response travel as a plain String to the callback.
            body = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        } catch (IOException e) {
            Log.e(TAG, "readRspBody: ", e);
            body = null;
        } finally {
            if (null != iis) {
                try {
                    iis.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
            if (null != baos) {
                try {
                    baos.close();
                } catch (IOException e) {
                    Log.e(TAG, "readRspBody: ", e);
                }
            }
        }

        return body;
    }

    /**
     * Returns null for a null or empty URL; otherwise a POST with 10 s connect and 30 s read
     * timeouts.
     */
    private HttpURLConnection openConnection(String uploadUrl, String boundary) throws IOException {
        if(null != uploadUrl && !uploadUrl.isEmpty()){
            URL url = new URL(uploadUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunk length 0 lets HttpURLConnection choose the chunk size, so the body is streamed
            // without a known length up front.
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // This boundary must be the one passed to writeFormFields and writeFilePart, or the
            // server cannot split the parts.
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

            return conn;
        }

        return null;
    }

    /**
     * Each key in params becomes one text part; optString gives the string form of non-string
     * values.
     */
    private void writeFormFields(OutputStream os, JSONObject params, String boundary) throws IOException {
        if(null == os || null == params || null == boundary)
            return;

        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String param = params.optString(key);
            String formFieldsHeader = "--" + boundary + "\r\n";
            formFieldsHeader += "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
            formFieldsHeader += "Content-Type: text/plain; charset=UTF-8\r\n";
            formFieldsHeader += "Content-Transfer-Encoding: 8bit\r\n";
            formFieldsHeader += "\r\n";
            os.write((formFieldsHeader + param + "\r\n").getBytes());
        }
    }
    private void writeFilePart(String fileKey, File file, InputStream inputStream, OutputStream os, String boundary) throws IOException {
        // optString returns an empty string for a missing key, so a missing or empty key falls
        // back to the field name "file".
        if(null == fileKey || fileKey.isEmpty()){
            fileKey = "file";
        }

        String filePartHeader = "--" + boundary + "\r\n";
        filePartHeader += "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"\r\n";
        filePartHeader += "Content-Type: application/octet-stream; charset=UTF-8\r\n";
        filePartHeader += "Content-Transfer-Encoding: binary\r\n";
        filePartHeader += "\r\n";
        os.write(filePartHeader.getBytes());

        // available() is only an estimate; when it reports 0, the file length is used as the total
        // for progress.
        long total = inputStream.available();
        long sum = 0;

        if(0 == total){
            total = file.length();
        }

        // Progress is published at most every 500 ms, and once more when all bytes are written.
        long time = System.currentTimeMillis(), now;
        byte[] bytes = new byte[4096];
        int len;
        while (-1 != (len = inputStream.read(bytes))){
            os.write(bytes, 0, len);
            sum += len;
            // The final publish fires only when sum equals total exactly. For example, with total
            // 10000 and 4096-byte reads, sums are 4096, 8192 and 10000, and only 10000 publishes
            // without the timer.
            if(sum == total) {
                publishProgress(sum, total);
                Log.d(TAG, "writeFile: sum=" + sum + " total=" + total);
            } else {
                now = System.currentTimeMillis();
                if(now - time >= 500){
                    time = now;
                    publishProgress(sum, total);
                    Log.d(TAG, "writeFile: sum=" + sum + " total=" + total);
                }
            }
        }
        // The closing delimiter with trailing dashes ends the multipart body, so the file part
        // must be written last.
        String fileEnding = "\r\n--" + boundary + "--\r\n";
        os.write(fileEnding.getBytes());
    }

    /**
     * Request properties can only be set before connect(), which is why doInBackground calls this
     * first.
     */
    private void setHeaders(HttpURLConnection conn, JSONObject headers) {
        if(null == conn || null == headers)
            return;

        Iterator<String> iterator = headers.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            conn.setRequestProperty(key, headers.optString(key));
        }
    }

    @Override
    protected Pair<Integer, String> doInBackground(JSONObject... jsonObjects) {
        Log.d(TAG, "doInBackground: start");
        Context context = contextRef.get();
        if(null == context)
            return null;

        if(jsonObjects.length < 1)
            return null;

        JSONObject jsonObject = jsonObjects[0];

        String url = null, filePath = null, fileKey = null;
        JSONObject headers = null, params = null;

        // optString gives an empty string and optJSONObject gives null for missing keys; the empty
        // checks below and the null checks in the helpers handle both.
        if(null != jsonObject){
            url = jsonObject.optString("url");
            filePath = jsonObject.optString("path");
            fileKey = jsonObject.optString("key");
            headers = jsonObject.optJSONObject("headers");
            params = jsonObject.optJSONObject("params");
        }

        if(null == url || url.isEmpty() || null == filePath || filePath.isEmpty())
            return null;
        Uri uri = Uri.parse(filePath);
        File file = resolveFile(context, uri);
        if(null == file || !file.exists())
            return null;

        InputStream is = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;

        is = openInputStream(context, uri, file);
        if(null == is)
            return null;

        bis = new BufferedInputStream(is);

        // A random UUID makes it unlikely that the boundary text appears inside the file or field
        // values.
        String boundary = UUID.randomUUID().toString();

        try {
            conn = openConnection(url, boundary);

            if(null == conn) {
                return null;
            }

            setHeaders(conn, headers);
            conn.connect();
            os = conn.getOutputStream();

            if(null == os)
                return null;
            bos = new BufferedOutputStream(os);

            writeFormFields(bos, params, boundary);

            writeFilePart(fileKey, file, bis, bos, boundary);

            // Flushing pushes the buffered bytes out before getResponseCode completes the request.
            bos.flush();

            int rspCode = conn.getResponseCode();
            // readResponseBody asks for the response code again; the connection returns the status
            // already read.
            String body = readResponseBody(conn);

            return new Pair<>(rspCode, body);

        } catch (IOException e) {
            Log.e(TAG, "doInBackground: ", e);
        } finally {
            // Runs on every exit from the try, including the early returns, closing the streams
            // and then disconnecting.
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
            if (null != conn) {
                conn.disconnect();
            }
        }

        // Reached only when an IOException was caught.
        return null;
    }

    @Override
    protected void onPostExecute(Pair<Integer, String> result) {
        super.onPostExecute(result);
        MediaTaskCallback callback = mediaTaskCallbackRef.get();
        if(null == callback)
            return;

        // A null result covers every early exit and failure, reported as unsuccessful with empty
        // strings.
        if(null == result) {
            callback.onResult(callbackId, false, "", "");
        } else {
            // The body is passed even on failure, so an error response's content still reaches the
            // callback.
            callback.onResult(callbackId, HttpURLConnection.HTTP_OK == result.first
                    || HttpURLConnection.HTTP_CREATED == result.first
                    || HttpURLConnection.HTTP_ACCEPTED == result.first, "",  result.second);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);

        // Matches the publishProgress(sum, total) order used in writeFilePart.
        long sum = values[0];
        long total = values[1];

        MediaTaskCallback callback = mediaTaskCallbackRef.get();
        if(null != callback) {
            callback.onProgress(sum, total);
        }
    }
}
