/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a .wav file under the activity's
 * external cache, and can POST that file as multipart form data; hybrid plugin actions drive both
 * steps. Action "1001" checks permissions, ends any earlier session with stopRecording, then
 * startRecording creates an AudioRecord and a writer thread. That thread copies samples to the
 * file while the volatile recording flag is true. Action "1002" calls stopRecording, which clears
 * the flag, stops the recorder, joins the writer thread and releases the recorder, then replies
 * with the file path or uploads the file. audioRecord, recordThread and outputPath are read and
 * swapped under lock, and results reach the page through PluginContext.callback.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import app.resource.StringRes;

public class AudioPlugin implements INativePlugin {
  // 保护录音状态的锁
  private final Object lock = new Object();
  private AudioRecord audioRecord;
  private Thread recordThread;
  /**
   * Set by the controlling thread and read by the writer loop on every pass. Being volatile, the
   * false set in stopRecording becomes visible to the loop, which then ends.
   */
  private volatile boolean recording;
  /**
   * Path of the latest recording. It stays set after a stop so "1002" can return it, and it is
   * cleared only when startRecording fails.
   */
  private String outputPath;

  /**
   * Also works when nothing is recording: it then returns the last outputPath (null before any
   * recording) and touches nothing. The snapshot and the flag change happen under the lock. The
   * slow stop, join and release happen outside it, so the lock is not held while waiting for the
   * writer.
   */
  private String stopRecording() {
    AudioRecord record;
    Thread thread;
    boolean interrupted = false;
    synchronized (lock) {
      record = audioRecord;
      thread = recordThread;
      if (record == null) {
        return outputPath;
      }
      recording = false;
    }

    try {
      // stop is called only while the recorder reports RECORDSTATE_RECORDING. A failure is logged
      // and release still runs.
      if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
        record.stop();
      }
    } catch (Exception e) {
      Log.w("AudioPlugin", "", e);
    }

    // 调用stop之后有可能在读的过程中，因此需要等待线程正常结束后再做釋放
    if (thread != null && thread != Thread.currentThread()) {
      try {
        // An interrupt ends join early, so join is repeated until the thread is dead. The check
        // above keeps the thread from joining itself, which would never return. The interrupt is
        // remembered and restored on this thread afterwards so callers can still see it.
        while (thread.isAlive()) {
          try {
            thread.join();
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
      } finally {
        if (interrupted) {
          Thread.currentThread().interrupt();
          Log.w("AudioPlugin", "");
        }
      }
    }

    try {
      record.release();
    } catch (Exception e) {
      Log.w("AudioPlugin", "", e);
    }
    synchronized (lock) {
      // The fields are cleared only if they still hold the recorder stopped here. If another start
      // stored a new recorder meanwhile, its fields are left alone.
      if (audioRecord == record) {
        audioRecord = null;
        recordThread = null;
      }
    }

    Log.d("AudioPlugin", "");
    return outputPath;
  }

  private void uploadAudio(
      final Context context,
      final String url,
      final List<UploadBean.FileItem> fileArray,
      final JSONObject headers,
      final AudioUploadFilesListener listener) {
    // Turns the header JSON into a string map, skipping keys whose value is null.
    HashMap<String, String> urlHeaders = new HashMap<>();
    if (null != headers) {
      Iterator<String> keys = headers.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object value = headers.opt(key);
        if (value != null) {
          urlHeaders.put(key, value.toString());
        }
      }
    }
    // The timeout interceptor gets 5 * 60 = 300 for each of its three values. If createApi returns
    // null, the listener gets onFailure at once and no request is made.
    AudioBusinessApi api =
        FmFundRequest.createApi(
            url,
            AudioBusinessApi.class,
            new Interceptor[] {
              new FmFundRequest.TimeoutInterceptor(5 * 60, 5 * 60, 5 * 60),
              new HeaderInterceptor(urlHeaders)
            });
    if (api == null) {
      listener.onFailure(new NullPointerException());
      return;
    }
    MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
    // Items whose path does not resolve to a File, or that end up with no name, are skipped
    // instead of failing the upload. Every part uses the form field name "file".
    for (int i = 0; i < fileArray.size(); i++) {
      UploadBean.FileItem item = fileArray.get(i);
      File file = FmFileUtil.getFileFromUrl(context, item.getFilePath());
      if (file == null) {
        continue;
      }
      String fileName = item.getFileName();
      if (FmStringUtil.isNullOrEmpty(fileName)) {
        fileName = file.getName();
      }
      if (FmStringUtil.isNullOrEmpty(fileName)) {
        continue;
      }
      String fileType = item.getFileType();
      String mimeType;
      if ("wav".equalsIgnoreCase(fileType)) {
        mimeType = "audio/wav";
      } else {
        mimeType = FmFileUtil.getMimeType(file.getPath());
      }
      if (FmStringUtil.isNullOrEmpty(mimeType)) {
        if ("image".equalsIgnoreCase(fileType)) {
          mimeType = "image/*";
        } else if ("video".equalsIgnoreCase(fileType)) {
          mimeType = "video/*";
        } else {
          mimeType = "file/*";
        }
      }
      RequestBody requestBody = RequestBody.create(MediaType.parse(mimeType), file);
      builder.addFormDataPart("file", fileName, requestBody);
    }
    MultipartBody multipartBody = builder.build();
    // The multipart body is wrapped so that writes report bytes sent and the total to
    // notifyProgress. The result or failure reaches the listener through FmFundRequest.enqueue.
    Call<ResponseBody> call =
        api.audioUpload(
            url,
            new FmFileRequestBody(
                multipartBody, (size, total) -> notifyProgress(listener, size, total)));
    FmFundRequest.enqueue(
        call,
        new FmFundCallBack<ResponseBody>() {
          @Override
          public void onSuccess(Call<ResponseBody> call, ResponseBody body) {
            listener.onFinished(body);
          }

          @Override
          public void onFailure(Call<ResponseBody> call, Throwable t) {
            listener.onFailure(t);
          }
        });
  }

  private void recordAudio(
      final AudioRecord record, final File outputFile, final int bufferSize) {
    // Body of the recorder thread; the thread ends when writeAudioToFile returns.
    writeAudioToFile(record, outputFile, bufferSize);
  }

  private static void notifyProgress(
      final AudioUploadFilesListener listener, final long bytesWritten, final long contentLength) {
    // The percentage is computed in float, then truncated: 512 of 2048 bytes gives 0.25 * 100 =
    // 25. With contentLength 0 the division gives NaN or Infinity, which the int cast turns into 0
    // or Integer.MAX_VALUE.
    final int percent = (int) (1f * bytesWritten / contentLength * 100);
    listener.onProgress(percent, bytesWritten, contentLength);
  }

  /**
   * Action "1001" uses this same array both to check and to request permissions.
   */
  private static final String[] PERMISSIONS =
      new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      };

  @Override
  public void execute(final PluginContext context, String action, final String params) {
    // Actions other than "1001" and "1002" fall through without any callback.
    switch (action) {
      case "1001": {
        if (!FmPermissionHelper.hasPermissions(context.getActivity(), PERMISSIONS)) {
          // When permissions are missing, the request is started and the call answers false right
          // away, so the page must send "1001" again after the user grants them.
          FmPermissionHelper.requestForcePermissions(
              context.getActivity(), PERMISSIONS, context.getActivity().getString(StringRes.permission_tip), (FmPermissionHelper.PermissionInterface) null);
          context.callback(false, "");
          return;
        }
        // Any session still running is stopped and released first, so at most one recorder and one
        // writer thread belong to this plugin at a time.
        stopRecording();
        startRecording(context);
        break;
      }
      case "1002": {
        // The stop comes before params are read, so the recording ends even when the params lead
        // to an error reply.
        String path = stopRecording();
        JSONObject data = FmGsonUtil.fromJson(params);
        boolean isUpload = data.optBoolean("isUpload", false);
        String uploadUrl = data.optString("uploadUrl", "");
        JSONObject headers = data.optJSONObject("headers");
        if (!isUpload) {
          // Without upload the reply is the path, which is null if nothing was ever recorded or
          // the last start failed. With upload, an empty url and a missing file are each answered
          // false with a message.
          context.callback(true, path);
          return;
        }
        if (FmStringUtil.isNullOrEmpty(uploadUrl)) {
          context.callback(false, "上传地址为空");
          return;
        }
        if (FmStringUtil.isNullOrEmpty(path) || !new File(path).isFile()) {
          context.callback(false, "录音文件不存在");
          return;
        }
        upload(context, uploadUrl, path, headers);
        break;
      }
    }
  }

  @Override
  public String executeSync(final PluginContext context, String action, final String params) {
    return INativePlugin.super.executeSync(context, action, params);
  }

  /**
   * Prepares the femas_audio folder in external cache and empties it, so only the newest recording
   * stays. It then sizes the buffer, opens the recorder and starts the writer thread. The page
   * gets true only after the thread has started, and any exception, including a recorder that
   * fails to initialize, leads to the failure branch below.
   */
  private void startRecording(final PluginContext context) {
    AudioRecord record = null;
    try {
      // 获取缓存目录
      File cacheDir = context.getActivity().getExternalCacheDir();
      if (cacheDir == null) {
        context.callback(false, "文件存储失败");
        return;
      }
      File cacheFile = new File(cacheDir, "femas_audio");
      if (!cacheFile.exists() && !cacheFile.mkdirs()) {
        context.callback(false, "文件存储失败");
        return;
      }
      clearDirectory(cacheFile);
      // 缓冲区用 getMinBufferSize
      int minBuf =
          AudioRecord.getMinBufferSize(
              16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // getMinBufferSize returns a negative error code when the device cannot record with these
      // parameters; zero is rejected the same way.
      if (minBuf <= 0) {
        context.callback(false, "");
        return;
      }
      // 16000 samples per second times 2 bytes gives 32000 bytes per second. For example, minBuf
      // 1280 gives max(2560, 32000) = 32000, and the writer reuses this size for its read buffer.
      int bufferSize = Math.max(minBuf * 2, 32_000); // 至少 1s
      // 临时文件用后缀 .wav
      File outputFile = new File(cacheFile, "voice_" + System.currentTimeMillis() + ".wav");

      record =
          new AudioRecord(
              MediaRecorder.AudioSource.MIC,
              16000,
              AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT,
              bufferSize);
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IllegalStateException("AudioRecord initialization failed");
      }
      final AudioRecord recorder = record;
      final File targetFile = outputFile;
      Thread thread = new Thread(() -> recordAudio(recorder, targetFile, bufferSize), "AudioPlugin-Recorder");

      // The fields are stored before startRecording and thread.start, so if either throws, the
      // failure branch finds this recorder in audioRecord. recording is set true before the thread
      // starts so the writer loop does not exit on its first check.
      synchronized (lock) {
        audioRecord = record;
        recordThread = thread;
        outputPath = targetFile.getAbsolutePath();
        recording = true;
        record.startRecording();
        thread.start();
      }

      context.callback(true, "");
      Log.d("AudioPlugin", "startRecording: 开始录音");

      return; // 正常进入录音阶段
    } catch (Exception e) {
      Log.e("AudioPlugin", "startRecording: 录音失败", e);
    }

    // 出错的处理分支
    boolean ownsPendingRecord;
    // ownsPendingRecord decides who releases. If the fields hold this recorder, stopRecording
    // releases it; otherwise it was never stored and is released directly below, so it is released
    // once either way.
    synchronized (lock) {
      ownsPendingRecord = audioRecord == record;
    }
    stopRecording();
    synchronized (lock) {
      // Cleared so a later "1002" does not reply with the path of the failed start.
      outputPath = null;
    }
    if (record != null && !ownsPendingRecord) {
      try {
        record.release();
      } catch (Exception ignored) {
      }
    }

    context.callback(false, "");
  }

  private void upload(
      final PluginContext context, final String url, final String outputPath, JSONObject headers) {
    // Wraps the one recording as a wav item. Progress is ignored. On success the reply is the
    // response body text (empty for a null body) and the body is closed; a read error replies
    // false with the exception message, and a network failure replies with a fixed message.
    List<UploadBean.FileItem> fileArray = new ArrayList<>();
    UploadBean.FileItem item = new UploadBean.FileItem();
    item.setFilePath(outputPath);
    item.setFileType("wav");
    fileArray.add(item);
    uploadAudio(
        context.getActivity(),
        url,
        fileArray,
        headers,
        new AudioUploadFilesListener() {
          @Override
          public void onProgress(int completed, long bytesWritten, long contentLength) {}

          @Override
          public void onFinished(ResponseBody body) {
            try {
              String json = body != null ? body.string() : "";
              Log.d("AudioPlugin", "onFinished body: " + json);
              context.callback(true, json);
            } catch (Exception e) {
              Log.e("AudioPlugin", "onFinished read body failed", e);
              context.callback(false, e.getMessage());
            } finally {
              if (body != null) {
                body.close();
              }
            }
          }

          @Override
          public void onFailure(Throwable throwable) {
            context.callback(false, "上传失败，请稍后再试");
          }
        });
  }

  /**
   * Writes a header with data size 0 first, then appends raw PCM chunks while recording is true,
   * counting them in dataBytes, and finally hands the count to updateWavHeader. The finally block
   * sets recording false, so a loop ended by an error or exception also leaves the flag cleared.
   */
  private void writeAudioToFile(
      final AudioRecord record, final File file, final int minBufferSize) {
    long dataBytes = 0L;
    try (FileOutputStream fos = new FileOutputStream(file)) {
      writeWavHeader(fos, 0); // 占位

      byte[] buffer = new byte[minBufferSize];
      int read;

      while (recording) {
        // A read of 0 bytes just loops again. A negative value is an AudioRecord error code and
        // ends the loop.
        read = record.read(buffer, 0, buffer.length);
        if (read > 0) {
          fos.write(buffer, 0, read);
          dataBytes += read;
        } else if (read < 0) {
          Log.e("AudioPlugin", "writeAudioDataToFile: AudioRecord read failed: " + read);
          break;
        }
      }
      fos.flush();
    } catch (Exception e) {
      Log.e("AudioPlugin", "writeAudioDataToFile: 写入 WAV 失败", e);
    } finally {
      recording = false;
      try {
        updateWavHeader(file, dataBytes);
      } catch (IOException | IllegalArgumentException e) {
        // RandomAccessFile rejects the header's blank file mode with IllegalArgumentException: the recorder thread must not die on it
        Log.e("AudioPlugin", "writeAudioDataToFile: 更新 WAV 文件头失败", e);
      }
    }
  }

  /**
   * Recurses into subdirectories first, because File.delete can remove a directory only once it is
   * empty.
   */
  private void clearDirectory(File dir) {
    if (dir == null || !dir.exists() || !dir.isDirectory()) {
      return;
    }
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isFile()) {
        file.delete();
      } else if (file.isDirectory()) {
        clearDirectory(file);
        file.delete();
      }
    }
  }

  private static void updateWavHeader(final File file, long dataBytes) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(file, "")) {
      raf.seek(4);
      writeIntLE(raf, 36 + dataBytes); // ChunkSize
      raf.seek(40);
      writeIntLE(raf, dataBytes); // Subchunk2Size
    }
  }

  /** 写入 WAV 文件头（小端） */
  private static void writeWavHeader(final OutputStream os, long dataBytes) throws IOException {
    final int channels = 1; // 单声道
    final int bitsPerSample = 16;
    // PCM 16-bit
    final int sampleRate = 16000;
    // byteRate is 16000 * 1 * 16 / 8 = 32000 bytes per second, and blockAlign is 1 * 16 / 8 = 2
    // bytes per sample frame.
    final int byteRate = sampleRate * channels * bitsPerSample / 8;
    final int blockAlign = channels * bitsPerSample / 8;

    os.write(new byte[] {});
    writeIntLE(os, 36 + dataBytes);
    os.write(new byte[] {});
    os.write(new byte[] {});
    writeIntLE(os, 16); // Subchunk1Size(PCM)
    writeShortLE(os, (short) 1); // AudioFormat: PCM=1
    writeShortLE(os, (short) channels);
    writeIntLE(os, sampleRate);
    writeIntLE(os, byteRate);
    writeShortLE(os, (short) blockAlign);
    writeShortLE(os, (short) bitsPerSample);
    os.write(new byte[] {});
    writeIntLE(os, dataBytes); // Subchunk2Size
  }

  /**
   * Writes the low 32 bits of v with the least significant byte first. For example, 36 becomes 24
   * 00 00 00 in hex and 32036 (0x7D24) becomes 24 7D 00 00.
   */
  private static void writeIntLE(final OutputStream os, long v) throws IOException {
    os.write((int) (v & 0xFF));
    os.write((int) ((v >> 8) & 0xFF));
    os.write((int) ((v >> 16) & 0xFF));
    os.write((int) ((v >> 24) & 0xFF));
  }

  /**
   * Writes two bytes, low first; the masks keep each byte in 0..255 even when a negative short is
   * sign-extended. For example, 16 becomes 10 00.
   */
  private static void writeShortLE(final OutputStream os, short v) throws IOException {
    os.write(v & 0xFF);
    os.write((v >> 8) & 0xFF);
  }

  // RandomAccessFile 重载
  private static void writeIntLE(final RandomAccessFile raf, long v) throws IOException {
    // Same byte order as the stream version, written at the file's current position.
    raf.write((int) (v & 0xFF));
    raf.write((int) ((v >> 8) & 0xFF));
    raf.write((int) ((v >> 16) & 0xFF));
    raf.write((int) ((v >> 24) & 0xFF));
  }

  @Override
  public void destroy() {
    // Stops any recording and waits for the writer thread, so the recorder is released when the
    // plugin is torn down.
    stopRecording();
  }

  // 辅助类
  interface AudioBusinessApi {
    @POST
    Call<ResponseBody> audioUpload(
        @Url final String url, @Body final RequestBody body);
  }

  interface AudioUploadFilesListener {
    /**
     * completed is the percentage from notifyProgress; after progress the upload ends in
     * onFinished with the body or in onFailure.
     */
    void onProgress(int completed, long bytesWritten, long contentLength);

    void onFinished(ResponseBody body);

    void onFailure(Throwable throwable);
  }

  /**
   * Serializable holder whose fields are read only through getters; the class has no setters or
   * constructor that fill them.
   */
  static class AudioResponse implements Serializable {
    private AudioResBean data;
    private String errorCode;

    public AudioResBean getData() {
      return data;
    }

    public String getErrorCode() {
      return errorCode;
    }

    static class AudioResBean implements Serializable {
      private AudioResBeanParam parameters;
      private String page_id;

      public String getPage_id() {
        return page_id;
      }

      public AudioResBeanParam getParameters() {
        return parameters;
      }

      static class AudioResBeanParam implements Serializable {
        private String ticker;

        public String getTicker() {
          return ticker;
        }
      }
    }
  }
}
