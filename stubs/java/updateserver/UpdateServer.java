package updateserver;

import app.resource.SaltedHasher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the H5 update servers (a plain JDK HttpServer on 127.0.0.1, not the real services).
 * It builds the packages it offers from a folder of pages it holds:
 * - GET /api/v1/versions/latest?app_key&timestamp&nonce&signature&main_code&sub_code (HybridX's
 *   versions API): checks the SHA-1 request signature, and offers the folder as patch
 *   MAIN.SUB when the caller has the same main code and a lower sub code; the patch is a zip of
 *   www/..., signed (release.backlog) with SHA1withRSA over the zip's MD5 hex, and "desc" is its
 *   download url under /packages/.
 * - POST /{module}/service/key/versionManagerService/get (the business server's version call):
 *   checks the nonce/timestamp/sign headers and answers the hot-update package: {proxy}/... with
 *   {proxy}/build-signature.json, its version the salted hash of the file list, encrypted with
 *   the password derived from that version; served under /hot/.
 * Run: java ... updateserver.UpdateServer PORT PAGES_DIR WORK_DIR APP_KEY APP_SECRET MAIN SUB
 */
public class UpdateServer {
    private final HttpServer server;
    private final File pagesDir;
    private final File workDir;
    private final String appKey;
    private final String appSecret;
    private final int mainCode;
    private final int subCode;
    private final PrivateKey signingKey;

    public UpdateServer(int port, File pagesDir, File workDir, String appKey, String appSecret,
                        int mainCode, int subCode, File signingKeyFile) throws Exception {
        this.pagesDir = pagesDir;
        this.workDir = workDir;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.mainCode = mainCode;
        this.subCode = subCode;
        byte[] key = Base64.getDecoder().decode(new String(Files.readAllBytes(signingKeyFile.toPath()), StandardCharsets.US_ASCII).trim());
        this.signingKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/versions/latest", ex -> handle(ex, this::latest));
        server.createContext("/packages/", ex -> serveFile(ex, new File(workDir, "packages")));
        server.createContext("/hot/", ex -> serveFile(ex, new File(workDir, "hot")));
        server.createContext("/", ex -> handle(ex, this::hotVersion));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void latest(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] signed = {q.get("app_key"), appSecret, q.get("timestamp"), q.get("nonce")};
        if (!appKey.equals(q.get("app_key")) || Arrays.asList(signed).contains(null)) {
            send(ex, 401, new JSONObject().put("status", 401).put("message", "unknown app").toString());
            return;
        }
        Arrays.sort(signed);
        if (!hex(digest("SHA-1", String.join("", signed).getBytes(StandardCharsets.UTF_8))).equals(q.get("signature"))) {
            send(ex, 401, new JSONObject().put("status", 401).put("message", "bad signature").toString());
            return;
        }
        JSONObject content = new JSONObject().put("main", JSONObject.NULL).put("sub", JSONObject.NULL);
        if (String.valueOf(mainCode).equals(q.get("main_code")) && subCode > parseInt(q.get("sub_code"))) {
            try {
                String name = "www-" + mainCode + "." + subCode + ".zip";
                File zip = new File(workDir, "packages/" + name);
                if (!zip.isFile()) {
                    zip.getParentFile().mkdirs();
                    Files.write(zip.toPath(), zipPages("www/"));
                }
                byte[] bytes = Files.readAllBytes(zip.toPath());
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(signingKey);
                signature.update(hex(digest("MD5", bytes)).getBytes(StandardCharsets.UTF_8));
                JSONObject pkg = new JSONObject().put("id", subCode).put("name", name).put("size", bytes.length);
                JSONObject release = new JSONObject().put("id", subCode)
                        .put("backlog", Base64.getEncoder().encodeToString(signature.sign())).put("pkg", pkg);
                content.put("sub", new JSONObject().put("id", subCode).put("name", mainCode + "." + subCode)
                        .put("type", 2).put("mode", 0).put("mainCode", mainCode).put("subCode", subCode)
                        .put("desc", getBaseUrl() + "/packages/" + name).put("release", release));
            } catch (Exception e) {
                send(ex, 500, new JSONObject().put("status", 500).put("message", String.valueOf(e)).toString());
                return;
            }
        }
        send(ex, 200, new JSONObject().put("status", 0).put("message", "ok").put("content", content).toString());
    }

    private void hotVersion(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String suffix = "/service/key/versionManagerService/get";
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith(suffix)) {
            send(ex, 404, "{}");
            return;
        }
        String module = path.substring(1, path.length() - suffix.length());
        JSONObject reply = new JSONObject();
        try {
            String nonce = ex.getRequestHeaders().getFirst("nonce");
            String time = ex.getRequestHeaders().getFirst("timestamp");
            if (nonce == null || time == null || !SaltedHasher.sign(nonce + time + "abc123##").equals(ex.getRequestHeaders().getFirst("sign"))) {
                send(ex, 200, reply.put("errorCode", "401").toString());
                return;
            }
            // build-signature.json lists each page's MD5; the version is the salted hash of that list.
            TreeMap<String, String> files = new TreeMap<>();
            for (String rel : listPages(pagesDir, "")) {
                files.put(rel, hex(digest("MD5", Files.readAllBytes(new File(pagesDir, rel).toPath()))));
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (Map.Entry<String, String> e : files.entrySet()) {
                md5.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                md5.update(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
            String version = SaltedHasher.hash(hex(md5.digest()) + "##1a2b3c");
            File zip = new File(workDir, "hot/" + module + ".zip");
            zip.getParentFile().mkdirs();
            zip.delete();
            ZipParameters params = new ZipParameters();
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            try (ZipFile out = new ZipFile(zip, SaltedHasher.hash(version + "1a2b3c").toCharArray())) {
                for (String rel : files.keySet()) {
                    params.setFileNameInZip("www/" + rel);
                    out.addFile(new File(pagesDir, rel), params);
                }
                params.setFileNameInZip("www/build-signature.json");
                out.addStream(new java.io.ByteArrayInputStream(new JSONObject().put("files", new JSONObject(files))
                        .toString().getBytes(StandardCharsets.UTF_8)), params);
            }
            reply.put("errorCode", "0").put("data", new JSONObject().put("version", version)
                    .put("url", getBaseUrl() + "/hot/" + module + ".zip"));
        } catch (Exception e) {
            reply.put("errorCode", "500").put("errorMsg", String.valueOf(e));
        }
        send(ex, 200, reply.toString());
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static void handle(HttpExchange ex, Handler handler) throws IOException {
        try {
            handler.handle(ex);
        } catch (Exception e) {
            send(ex, 500, "{\"status\":500}");
        }
    }

    private byte[] zipPages(String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String rel : listPages(pagesDir, "")) {
                zip.putNextEntry(new ZipEntry(prefix + rel));
                zip.write(Files.readAllBytes(new File(pagesDir, rel).toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static List<String> listPages(File dir, String base) {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.addAll(listPages(child, base + child.getName() + "/"));
                } else {
                    names.add(base + child.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static void serveFile(HttpExchange ex, File dir) throws IOException {
        String name = new File(ex.getRequestURI().getPath()).getName();
        File file = new File(dir, name);
        if (!file.isFile()) {
            send(ex, 404, "{}");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3], args[4],
                Integer.parseInt(args[5]), Integer.parseInt(args[6]), new File(args.length > 7 ? args[7] : "stubs/update-server/signing-key.pk8.b64"));
        System.out.println("update server at " + s.getBaseUrl());
    }
}
