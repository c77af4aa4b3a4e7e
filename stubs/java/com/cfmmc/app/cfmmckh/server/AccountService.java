package com.cfmmc.app.cfmmckh.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the account-opening service (a plain JDK HttpServer on 127.0.0.1, not the vendor's
 * service). GET /route?brokerId=B answers the route the SDK's ManagerUtil asks for: flag "5" with
 * the account page URL for a broker that opens accounts online; else a non-zero sysStatus with a
 * sysInfo text.
 * GET /open/... serves the account page. Run: java ... AccountService PORT BROKER_ID...
 */
public class AccountService {
    /** The account page: its buttons call the account screen's "khy" bridge, which answers into the page. */
    private static final String ACCOUNT_PAGE = "<html><body><h3>开户</h3>"
            + "<button onclick=\"khy.photo('idcard_front',0)\">身份证</button>"
            + "<button onclick=\"khy.photo('sign',2)\">签名</button>"
            + "<button onclick=\"khy.qrCode()\">扫码</button>"
            + "<button onclick=\"khy.close(0,'ok')\">完成</button><p id=\"r\"></p><script>"
            + "function onPhotoResult(t,r){document.getElementById('r').innerText='图片 '+r.image.length}"
            + "function onQrCodeResult(t){document.getElementById('r').innerText=t}</script></body></html>";
    private final HttpServer server;
    private final Set<String> openBrokers;

    public AccountService(int port, Set<String> openBrokers) throws IOException {
        this.openBrokers = openBrokers;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/route", this::route);
        server.createContext("/open/", ex -> send(ex, "text/html", ACCOUNT_PAGE));
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String brokerId = q.getOrDefault("brokerId", "");
        Map<String, String> reply = new LinkedHashMap<>();
        if (openBrokers.contains(brokerId)) {
            reply.put("flag", "5");
            reply.put("url", getBaseUrl() + "/open/index.html?brokerId=" + brokerId);
            reply.put("isIPV6", "false");
            reply.put("sysStatus", "0");
        } else {
            reply.put("flag", "0");
            reply.put("sysStatus", "1");
            reply.put("sysInfo", "期货公司" + brokerId + "暂未开通网上开户");
        }
        send(ex, "application/json", new Gson().toJson(reply));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AccountService service = new AccountService(Integer.parseInt(args[0]),
                new HashSet<>(Arrays.asList(args).subList(1, args.length)));
        System.out.println("account service on " + service.getBaseUrl());
    }
}
