/*
 * Builds Retrofit clients for BusinessApi and uses them to stream downloads, save downloads to
 * files and send multipart uploads, reporting results to listener callbacks. createApi sets up an
 * OkHttpClient with signed headers, no-cache GETs, debug header logging and extra interceptors.
 * Given an SSLFactory, it also adds custom trust and, if the factory has a pinner, public-key
 * pins. loadSSLFactory builds that factory from X.509 certificates read from raw resources or PEM
 * text, deriving a host for each one. enqueue is the shared call path: beforeRequest, then
 * onResponse once the call ends, then onSuccess or onFailure.
 */
package com.talsaza.femas.common.api;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.resource.SaltedHasher;
import tracking.CallTracker;

public class FmFundRequest {
    /**
     * Overrides the client's 10-second timeouts for each call chain. The values are in seconds, so
     * the 300 that uploadFiles passes gives five minutes each for connect, read and write.
     */
    public static class TimeoutInterceptor implements Interceptor {
        private final int connectTimeout, readTimeout, writeTimeout;

        public TimeoutInterceptor(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Each with* call returns a new chain, so the result must be reassigned. Proceeding on
            // the old chain would keep the default timeouts.
            chain = chain.withConnectTimeout(connectTimeout, TimeUnit.SECONDS);
            chain = chain.withReadTimeout(readTimeout, TimeUnit.SECONDS);
            chain = chain.withWriteTimeout(writeTimeout, TimeUnit.SECONDS);
            return chain.proceed(request);
        }
    }

    /**
     * Holds the TLS pieces that createApi installs. The two-argument constructor leaves
     * certificates and certificatePinner null, so createApi then installs trust but no pinning.
     */
    public static class SSLFactory {
        public SSLContext sslContext;
        public X509TrustManager trustManager;
        public CertificatePinner certificatePinner;
        public List<MyCertificate> certificates;

        public SSLFactory(List<MyCertificate> certificates, SSLContext sslContext, X509TrustManager trustManager,
                          CertificatePinner certificatePinner) {
            this.sslContext = sslContext;
            this.trustManager = trustManager;
            this.certificatePinner = certificatePinner;
            this.certificates = certificates;
        }

        public SSLFactory(SSLContext sslContext, X509TrustManager trustManager) {
            this.sslContext = sslContext;
            this.trustManager = trustManager;
        }
    }

    /**
     * One trusted certificate. alias is its key-store entry name, and hostName is the pattern its
     * public key is pinned to.
     */
    public static class MyCertificate {
        public X509Certificate ca;
        public String alias;
        public String hostName;

        public MyCertificate(String alias, String hostName, X509Certificate ca) {
            this.alias = alias;
            this.hostName = hostName;
            this.ca = ca;
        }
    }

    /**
     * Returns null for null or empty input or when any step throws. createApi treats a null
     * factory as keeping OkHttp's default trust.
     */
    private static SSLFactory createSSLFactory(List<MyCertificate> certificates) {
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }
        try {
            // 创建默认的KeyStore实例
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, and the store must be loaded
            // before entries can be set.
            keyStore.load(null, null);
            // 手动将证书添加到keystore
            for (MyCertificate mc : certificates) {
                // Entries with equal aliases replace one another. The loaders name them "ca" plus
                // an index or a resource id.
                keyStore.setCertificateEntry(mc.alias, mc.ca);
            }
            // 初始化TrustManagerFactory使用这个KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // 注意：由于我们使用了多个证书，选择第一个作为可信管理器提供者
            X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
            // 创建 CertificatePinner 实例
            CertificatePinner certificatePinner = createCertificatePinner(certificates);
            Log.i("FmFundRequest", "loadSSLFactory success.");
            // 配置SSLSocketFactory
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The trust anchors for this context are only the certificates loaded above. Null key
            // managers means no client certificate is offered.
            sslContext.init(null, trustManagers, new SecureRandom());
            return new SSLFactory(certificates, sslContext, x509TrustManager, certificatePinner);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a new client and Retrofit instance on every call, so the nonce, timestamp and sign
     * are computed once here, when the API object is created. Returns null if building Retrofit
     * throws, for example on an unparsable base URL. The callers in this class report that as a
     * NullPointerException failure.
     */
    public static <T> T createApi(final String baseUrl, Class<T> clazz, SSLFactory factory,
                                  Interceptor ...extraInterceptors) {
        HashMap<String, String> header = new HashMap<>();
        long time = System.currentTimeMillis();
        String uuid = FmStringUtil.generateNonce(time);
        // If signing throws, the empty string is still sent as the sign header, so creating the
        // API does not fail here.
        String sign = "";
        try {
            // The signed input is the nonce, then the timestamp in milliseconds, then a fixed
            // suffix, joined with no separators.
            sign =  SaltedHasher.sign(uuid + time + "abc123##");
        } catch (Exception e) {
            e.printStackTrace();
        }

        header.put("nonce", uuid);
        header.put("timestamp", String.valueOf(time));
        header.put("sign", sign);

        Interceptor headerInterceptor = new HeaderInterceptor(header);
        NoCacheInterceptor noCacheInterceptor = new NoCacheInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .addInterceptor(headerInterceptor)
                .addInterceptor(noCacheInterceptor);
        // Without a factory the client keeps OkHttp's default trust. A factory from the
        // two-argument constructor installs trust but skips the pinner branch.
        if (factory != null) {
            builder.sslSocketFactory(factory.sslContext.getSocketFactory(), factory.trustManager);
            if (factory.certificatePinner != null) {
                builder.certificatePinner(factory.certificatePinner);
            }
        }
        // Logs headers only, never bodies, and only when debug is enabled on FemasBaseApi.
        if (FemasBaseApi.getInstance().isEnableDebug()) {
            HttpLoggingInterceptor loggingInterceptor =  new HttpLoggingInterceptor(FmFundRequest::logDebug);
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(loggingInterceptor);
        }
        // 添加额外的拦截器
        if (extraInterceptors != null) {
            // Extra interceptors are added after the header, no-cache and logging interceptors, in
            // the order given, so they see those headers. Null entries are skipped.
            for (Interceptor extraInterceptor : extraInterceptors) {
                if (extraInterceptor == null) {
                    continue;
                }
                builder.addInterceptor(extraInterceptor);
            }
        }

        // Retrofit requires a base URL path ending in "/", so a slash is inserted before any
        // query. For example, "a/b?x=1" becomes "a/b/?x=1" and "a/b" becomes "a/b/". Null or empty
        // input passes through unchanged, and the catch below turns Retrofit's rejection of it
        // into a null return.
        String normalizedBaseUrl = baseUrl;
        if (FmStringUtil.isNotEmpty(baseUrl)) {
            String[] parts = baseUrl.split("\\?", 2); // 分割URL
            if (parts.length > 1) {
                if (!parts[0].endsWith("/")) {
                    // 如果路径部分不以'/'结尾，则添加'/'
                    normalizedBaseUrl = parts[0] + "/?" + parts[1]; // 重新组合URL
                }
            } else {
                // 如果没有查询参数，检查URL是否以'/'结尾
                if (!baseUrl.endsWith("/")) {
                    normalizedBaseUrl = baseUrl + "/"; // 如果没有，则添加'/'
                }
            }
        }

        OkHttpClient okHttpClient = builder.build();
        try {
            // Each client gets its own single-thread callback executor, so listener callbacks run
            // on that background thread rather than the Android main thread.
            Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(normalizedBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .build();
            return retrofit.create(clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T createApi(final String baseUrl, Class<T> clazz, Interceptor ...extraInterceptors) {
        return createApi(baseUrl, clazz, null, extraInterceptors);
    }

    /**
     * Only GET requests get the header, and other methods pass through untouched. header()
     * replaces any Cache-Control the request already had instead of adding a second one.
     */
    private static class NoCacheInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // GET 请求禁用缓存
            if ("GET".equalsIgnoreCase(request.method())) {
                request = request.newBuilder()
                        .header("Cache-Control", "no-cache, no-store, must-revalidate")
                        .build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Splits the subject name on commas and returns the value of the first CN entry, or null if
     * there is none. For example, "CN=host1,O=Org" gives "host1".
     */
    private static String getCommonName(X509Certificate certificate) {
        for (String nv : certificate.getSubjectX500Principal().getName().split(",")) {
            String name = nv.trim();
            if (name.startsWith("CN=")) {
                return name.substring("CN=".length());
            }
        }
        return null;
    }

    /**
     * Pins each certificate's SHA-256 public-key hash to its hostName, in the "sha256/<base64>"
     * form OkHttp expects. An exception on any certificate drops all pins and returns null, and
     * createApi then installs trust without pinning.
     */
    private static CertificatePinner createCertificatePinner(List<MyCertificate> certificates) {
        if (certificates == null || certificates.isEmpty()) {
            return null;
        }
        CertificatePinner.Builder cpBuilder = new CertificatePinner.Builder();
        try {
            for (MyCertificate mc : certificates) {
                PublicKey publicKey = mc.ca.getPublicKey();
                byte[] encodedPublicKey = publicKey.getEncoded();
                // 应用SHA-256哈希
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The hash covers the DER-encoded public key rather than the whole certificate, so
                // the pin still matches a reissued certificate that keeps the same key.
                byte[] hash = digest.digest(encodedPublicKey);
                // 将哈希结果进行Base64编码
                String sha256Pin = Base64.encodeToString(hash, Base64.NO_WRAP);
                // 将固定的公钥哈希添加到CertificatePinner（按证书的主机名）
                cpBuilder.add(mc.hostName, "sha256/" + sha256Pin);
            }
            Log.i("FmFundRequest", "loadTrustedPinner success.");
            return cpBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first DNS-type entry in the order the certificate lists them. It returns null
     * when there are no alternative names, none is a DNS name, or reading them throws.
     */
    private static String getDnsSubjectAltName(X509Certificate certificate) {
        try {
            Collection<List<?>> collection = certificate.getSubjectAlternativeNames();
            if (collection != null) {
                for (List<?> list : collection) {
                    Integer type = (Integer) list.get(0);
                    String value = (String) list.get(1);
                    if (type == 2) {
                        // 2表示DNS名称
                        return value;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result becomes the pin pattern, so only the first DNS name is pinned even when the
     * certificate lists several.
     */
    private static String getHostName(X509Certificate certificate) {
        String hostName = getDnsSubjectAltName(certificate);
        if (hostName == null) {
            hostName = getCommonName(certificate);
        }
        return hostName;
    }

    public static void download(final String url, final FmFundCallBack.FmDownloadListener listener) {
        BusinessApi api = createApi(url, BusinessApi.class);
        if (api == null) {
            // A null api means createApi failed. The failure is reported synchronously, before any
            // request is made.
            listener.onFailure(new NullPointerException());
            return;
        }
        enqueue(api.download(url), new FmFundCallBack<ResponseBody>() {

            @Override
            public void beforeRequest() {
                CallTracker.begin(this);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }

            @Override
            public void onResponse() {
                CallTracker.end(this);
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody data) {
                listener.onSuccess(data);
            }
        });
    }

    /**
     * If the target file cannot be set up, the listener hears the failure.
     */
    public static void downloadFile(Context context, String url, String fileName,
                                    FmFundCallBack.FmDownloadFileListener listener) {
        try {
            File file = FmFileUtil.setExternalFile(context, Environment.DIRECTORY_DOWNLOADS, fileName);
            downloadFile(url, file, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e);
        }
    }

    /**
     * Overwrites the file with the body and reports progress after every chunk. onFinished
     * receives the absolute path only after the whole stream has been copied.
     */
    public static void downloadFile(final String url, final File file,
                                    final FmFundCallBack.FmDownloadFileListener listener) {
        BusinessApi api = createApi(url, BusinessApi.class);
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        enqueue(api.download(url), new FmFundCallBack<ResponseBody>() {

            @Override
            public void beforeRequest() {
                CallTracker.begin(this);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }

            @Override
            public void onResponse() {
                CallTracker.end(this);
            }

            @Override
            public void onSuccess(Call<ResponseBody> call, ResponseBody data) {
                // This copy runs on the client's callback thread, so the blocking file I/O happens
                // off the thread that started the download.
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    long total = data.contentLength();
                    long current = 0;
                    is = data.byteStream();
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        current += len;
                        fos.write(buf, 0, len);
                        // The float math avoids integer truncation. For example, 512 of 2048 bytes
                        // gives 25. Without a known length (-1) the progress stays 0.
                        listener.onProgress(total > 0 ? (int)(current * 1.0f / total * 100.0f) : 0, current, total);
                    }
                    // onFinished is called inside the try, so a read or write error before it
                    // leads to onFailure instead.
                    listener.onFinished(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(e);
                } finally {
                    // Errors while closing are only logged. By this point the listener has already
                    // received onFinished or onFailure.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Does nothing at all, not even beforeRequest, if either argument is null. Otherwise
     * beforeRequest runs before the call is queued, and onResponse runs when the call ends on
     * either path, ahead of the outcome callback.
     */
    public static <T> void enqueue(final Call<T> call, final FmFundCallBack<T> callback) {
        if (call == null || callback == null) {
            return;
        }
        callback.beforeRequest();
        call.enqueue(new Callback<T>() {

            @Override
            public void onFailure(Call<T> cc, Throwable t) {
                callback.onResponse();
                t.printStackTrace();
                callback.onFailure(cc, t);
            }

            @Override
            public void onResponse(Call<T> cc, retrofit2.Response<T> response) {
                // onResponse comes first on both paths, so it runs before onSuccess or onFailure.
                callback.onResponse();
                if (response == null) {
                    callback.onFailure(cc, new NullPointerException());
                    return;
                }
                T data = response.body();
                // A 2xx whose body converts to null, such as a 204, has no error body, so it ends
                // as a NullPointerException failure. Exceptions thrown by onSuccess are caught and
                // logged and are not passed to onFailure.
                if (data != null && response.isSuccessful()) { // SUCCESS
                    try {
                        callback.onSuccess(cc, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.errorBody() != null) {
                    try {
                        // For non-2xx responses the server's error text becomes the exception
                        // message. For example, a 500 with the body "busy" gives
                        // Exception("busy"). If reading that text throws, the exception is only
                        // logged.
                        callback.onFailure(cc, new Exception(response.errorBody().string()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.onFailure(cc, new NullPointerException());
                }
            }
        });
    }

    /**
     * Parses each raw resource as one X.509 certificate, named "ca0", "ca1" and so on in array
     * order. A single bad resource, or a null array, makes the whole result null.
     */
    private static List<MyCertificate> loadCertificatesFromRawIds(Context context, int[] caIds) {
        List<MyCertificate> certificates = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < caIds.length; i++) {
                InputStream caInput = context.getResources().openRawResource(caIds[i]);
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();
                String hostName = getHostName(ca);
                certificates.add(new MyCertificate("ca" + i, hostName, ca));
            }
            return certificates;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Here the map key, not the certificate, supplies the host pattern to pin. Aliases are "ca"
     * plus the resource id.
     */
    private static List<MyCertificate> loadCertificatesByAlias(Context context, Map<String, Integer> maps) {
        List<MyCertificate> list = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Map.Entry<String, Integer> entry : maps.entrySet()) {
                int id = entry.getValue();
                String key = entry.getKey();
                InputStream caInput = context.getResources().openRawResource(id);
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();
                list.add(new MyCertificate("ca" + id, key, ca));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each argument may hold several concatenated PEM blocks. The lookbehind split cuts after
     * every END marker and keeps the marker with its block. For example, two blocks followed by a
     * newline give three pieces, and the third is empty after stripping, so it is skipped.
     */
    private static List<MyCertificate> parseCertificatesFromPem(String ...certificates) {
        List<MyCertificate> list = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<String> pems = new ArrayList<>();
            for (String str : certificates) {
                String[] parts = str.split("(?<=-----END CERTIFICATE-----)");
                Collections.addAll(pems, parts);
            }

            for (int i = 0; i < pems.size(); i++) {
                String pemContent = pems.get(i);
                // After the markers and all whitespace are removed, only bare Base64 should
                // remain, so the input must contain nothing but PEM blocks and whitespace. Any
                // decoding or parsing exception makes the whole result null.
                pemContent = pemContent.replace("-----BEGIN CERTIFICATE-----", "")
                        .replace("-----END CERTIFICATE-----", "").replaceAll("\\s", "");
                // Skip empty content
                if (pemContent.isEmpty()) {
                    continue;
                }
                // Decode the Base64 encoded certificate
                byte[] decoded = Base64.decode(pemContent, Base64.DEFAULT);
                InputStream caInput = new ByteArrayInputStream(decoded);
                X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                caInput.close();

                // Host name from the DNS subject alternative name, else from the CN
                String hostName = getHostName(ca);
                // The index also counts skipped empty pieces, so aliases can jump, for example
                // "ca0" then "ca2", but they stay unique.
                list.add(new MyCertificate("ca" + i, hostName, ca));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All three overloads return null when loading fails or finds no certificates. Passing that
     * null to createApi keeps the default trust.
     */
    public static SSLFactory loadSSLFactory(Context context, int[] caIds) {
        List<MyCertificate> certificates = loadCertificatesFromRawIds(context, caIds);
        return createSSLFactory(certificates);
    }

    public static SSLFactory loadSSLFactory(Context context, Map<String, Integer> maps) {
        List<MyCertificate> certificates = loadCertificatesByAlias(context, maps);
        return createSSLFactory(certificates);
    }

    /**
     * With no arguments, or only blank strings, the list is empty and the result is null.
     */
    public static SSLFactory loadSSLFactory(String ...pems) {
        List<MyCertificate> certificates = parseCertificatesFromPem(pems);
        return createSSLFactory(certificates);
    }

    /**
     * Sends every usable item as a "file" form part of a single multipart POST to baseUrl, with
     * five-minute timeouts. An item is skipped when FmFileUtil cannot resolve its path to a file
     * or no file name can be found. fileItems must not be null.
     */
    public static void uploadFiles(Context context, final String baseUrl, List<UploadBean.FileItem> fileItems,
                                   final FmFundCallBack.FmUploadFilesListener listener) {
        BusinessApi api = createApi(baseUrl, BusinessApi.class, new TimeoutInterceptor(300, 300, 300));
        if (api == null) {
            listener.onFailure(new NullPointerException());
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fileItems.size(); i++) {
            UploadBean.FileItem item = fileItems.get(i);
            File newFile = FmFileUtil.getFileFromUrl(context, item.getFilePath());
            if (newFile == null) {
                continue;
            }
            String fileName = item.getFileName();
            if (FmStringUtil.isNullOrEmpty(fileName)) {
                fileName = newFile.getName();
            }
            if (FmStringUtil.isNullOrEmpty(fileName)) {
                continue;
            }
            // 获取文件的 MIME 类型，取不到时按条目的文件类型推断
            String fileType = FmFileUtil.getMimeType(newFile.getPath());
            if (FmStringUtil.isNullOrEmpty(fileType)) {
                fileType = item.getFileType();
                if ("image".equalsIgnoreCase(fileType)) {
                    fileType = "image/*";
                } else if ("video".equalsIgnoreCase(fileType)) {
                    fileType = "video/*";
                } else {
                    fileType = "file/*";
                }
            }
            builder.addFormDataPart(
                    "file",
                    fileName,
                    RequestBody.create(MediaType.parse(fileType), newFile));
        }
        // OkHttp's build() throws when no part was added, which happens when every item was
        // skipped; the listener hears it as a failure.
        MultipartBody body;
        try {
            body = builder.build();
        } catch (IllegalStateException e) {
            listener.onFailure(e);
            return;
        }
        // Progress reported by the wrapper is passed to notifyUploadProgress as bytes written and
        // total length.
        FmFileRequestBody fileRequestBody =
                new FmFileRequestBody(body, (progress, total) -> notifyUploadProgress(listener, progress, total));
        // baseUrl is both the client base and the @Url target, so the POST goes to exactly that
        // address.
        enqueue(api.upload(baseUrl, fileRequestBody), new FmFundCallBack<UploadBean.Response>() {

            @Override
            public void beforeRequest() {
                CallTracker.begin(this);
            }

            @Override
            public void onFailure(Call<UploadBean.Response> call, Throwable t) {
                listener.onFailure(t);
            }

            @Override
            public void onResponse() {
                CallTracker.end(this);
            }

            @Override
            public void onSuccess(Call<UploadBean.Response> call, UploadBean.Response data) {
                listener.onFinished(data);
            }
        });
    }

    /**
     * Converts the counts to a whole percent using float division, so 300 of 1200 bytes gives 25.
     * With a contentLength of 0 the division gives NaN or infinity, which the int cast turns into
     * 0 or Integer.MAX_VALUE.
     */
    private static void notifyUploadProgress(FmFundCallBack.FmUploadFilesListener listener, long bytesWritten,
                                             long contentLength) {
        int value = (int) (bytesWritten * 1.0F / contentLength * 100.0F);
        listener.onProgress(value, bytesWritten, contentLength);
    }

    /**
     * Receives each header line from HttpLoggingInterceptor and writes it at debug level under the
     * "OkHttp" tag.
     */
    private static void logDebug(String message) {
        Log.d("OkHttp", message);
    }
}
