package com.talsaza.femas.common.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the business server behind FemasBaseApi.getBusinessHost() (a plain JDK HttpServer
 * on 127.0.0.1, not the real service). It answers BusinessApi's calls from the files under its
 * data folder (default stubs/data/business):
 * <ul>
 * <li>GET /{module}/link_config.json: the market addresses, link_config.json with "{base}"
 * replaced by this server's address;</li>
 * <li>POST /{module}/service/key/sslCertificateManagerService/getCertificate (form version): the
 * PEM files under certificates/ (file name = domain), sent only when the caller's version is older
 * than the newest file's time stamp;</li>
 * <li>POST .../advertisementService/getAll: ads.json with picture paths made absolute (no file: an
 * empty list);</li>
 * <li>POST .../versionManagerService/get and .../klineSubChartManager/getVersion: the newest file
 * under hotupdate/ or poster/ (version = its name without extension, url = its download URL);</li>
 * <li>GET /files/...: the file itself (download, ad pictures, packages); another path: the JSON
 * file at that path;</li>
 * <li>POST /upload (multipart): stores each part under uploads/ and lists name, url and size.</li>
 * </ul>
 * Run: java ... com.talsaza.femas.common.server.BusinessServer PORT [DATA_DIR]
 */
public class BusinessServer {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final File dataDir;

    public BusinessServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data/business");
        BusinessServer server = new BusinessServer(port, dir);
        System.out.println("business server stand-in on " + server.getBaseUrl() + " serving " + dir.getAbsolutePath());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/files/")) {
                File file = safeFile(path.substring("/files/".length()));
                if (file == null || !file.isFile()) {
                    sendJson(ex, 404, error("404"));
                } else {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                sendJson(ex, 200, upload(contentType, body));
            } else if (path.endsWith("/link_config.json")) {
                File file = new File(dataDir, "link_config.json");
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", text.replace("{base}", getBaseUrl()).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/service/key/sslCertificateManagerService/getCertificate")) {
                sendJson(ex, 200, certificates(form(body).get("version")));
            } else if (path.endsWith("/service/key/advertisementService/getAll")) {
                sendJson(ex, 200, pictures("ads.json"));
            } else if (path.endsWith("/service/key/versionManagerService/get")) {
                sendJson(ex, 200, newest("hotupdate"));
            } else if (path.endsWith("/service/key/klineSubChartManager/getVersion")) {
                sendJson(ex, 200, newest("poster"));
            } else {
                File file = safeFile(path.substring(1));
                if (file != null && file.isFile()) {
                    send(ex, 200, "application/json", Files.readAllBytes(file.toPath()));
                } else {
                    sendJson(ex, 404, error("404"));
                }
            }
        } catch (Exception e) {
            sendJson(ex, 500, error(String.valueOf(e.getMessage())));
        }
    }

    /**
     * The PEM files under certificates/ (named domain.pem). Their version is the newest file's
     * modification time in seconds; a caller already holding it gets no certificate.
     */
    private Map<String, Object> certificates(String versionText) {
        File[] pems = new File(dataDir, "certificates").listFiles((d, n) -> n.endsWith(".pem"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sslActive", pems != null && pems.length > 0);
        if (pems != null && pems.length > 0) {
            Arrays.sort(pems);
            int version = 0;
            List<Map<String, String>> domains = new ArrayList<>();
            for (File pem : pems) {
                version = Math.max(version, (int) (pem.lastModified() / 1000));
                Map<String, String> domain = new LinkedHashMap<>();
                domain.put("domain", pem.getName().substring(0, pem.getName().length() - ".pem".length()));
                domain.put("certificate", readText(pem));
                domains.add(domain);
            }
            int known = versionText == null ? -1 : Integer.parseInt(versionText.trim());
            if (known < version) {
                Map<String, Object> certificate = new LinkedHashMap<>();
                certificate.put("version", version);
                certificate.put("domains", domains);
                data.put("certificate", certificate);
            }
        }
        return ok(data);
    }

    /**
     * The items of ads.json ("{base}" replaced by this server's address) with each relative
     * picUrl made a URL of this server.
     */
    private Map<String, Object> pictures(String name) throws IOException {
        File file = new File(dataDir, name);
        List<Map<String, Object>> items = new ArrayList<>();
        if (file.isFile()) {
            items = GSON.fromJson(readText(file).replace("{base}", getBaseUrl()), new TypeToken<List<Map<String, Object>>>() {
            }.getType());
            for (Map<String, Object> item : items) {
                Object pic = item.get("picUrl");
                if (pic instanceof String && !((String) pic).startsWith("http")) {
                    item.put("picUrl", getBaseUrl() + "files/" + pic);
                }
            }
        }
        return ok(items);
    }

    /**
     * The newest file of a folder: its name without extension as the version, and its URL.
     */
    private Map<String, Object> newest(String folder) {
        File[] files = new File(dataDir, folder).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return error("404");
        }
        File latest = files[0];
        for (File f : files) {
            if (f.lastModified() > latest.lastModified()) {
                latest = f;
            }
        }
        String fileName = latest.getName();
        int dot = fileName.lastIndexOf('.');
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", dot > 0 ? fileName.substring(0, dot) : fileName);
        data.put("url", getBaseUrl() + "files/" + folder + "/" + fileName);
        return ok(data);
    }

    /**
     * Stores each part of a multipart body under uploads/ (by its file name, else its field name).
     */
    private Map<String, Object> upload(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        File dir = new File(dataDir, "uploads");
        dir.mkdirs();
        List<Map<String, Object>> stored = new ArrayList<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = attribute(headers, "filename");
            if (name == null) {
                name = attribute(headers, "name");
            }
            if (name == null) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            File target = new File(dir, new File(name).getName());
            Files.write(target.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", target.getName());
            item.put("url", getBaseUrl() + "files/uploads/" + target.getName());
            item.put("size", target.length());
            stored.add(item);
        }
        return ok(stored);
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(key + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 2;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private File safeFile(String relative) throws IOException {
        File file = new File(dataDir, URLDecoder.decode(relative, "UTF-8"));
        return file.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) ? file : null;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> map = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> error(String code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errorCode", code);
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, Object reply) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
