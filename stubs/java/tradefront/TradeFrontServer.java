package tradefront;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Stand-in for the broker's trading front (a server that can't be had here). It listens on
 * 127.0.0.1 and speaks the websocket protocol of FemasTradeApi on any path (the app's trade, query
 * and condition URLs, each with ?wsToken=TOKEN; any non-empty token is taken): JSON frames with
 * func_id, request_id and data. It checks logins against the accounts it holds (the password comes
 * encrypted with the public key of asset pub_trade_login.pem; this class holds the private half),
 * keeps each account's funds, positions and stop orders, answers the queries from them and
 * answers the heartbeat (func_id 999).
 * Start: java -cp CLASSPATH tradefront.TradeFrontServer PORT BROKER_ID USER_ID PASSWORD
 */
public class TradeFrontServer implements Closeable {
    private static final String PRIVATE_KEY = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCfl0jg7F1sca97"
            + "FArFVH0M7Nd4J9OosvKTuHijA1izv4IqKdxwVf/WLka6oJ75DRx/LdlkvZvQoTDq"
            + "8yWL3490Ic6cptVxSf7xqlUK9xFA6Vxq/n/zEJoKZoQe9vVgxkO1keeFXhf5KJCE"
            + "xYaCZYVEfTdWKVvdNB+hvX216mqY9ZlzrUQeSDvYXfDLEg6kbPVDhnu2uaSZz9pq"
            + "1WRlp9Q8CbxEtCRuIxUpoKC1BufrBQWzm4qtNlXmWoE+KYqX8tt1Mxd/GVRLNlSz"
            + "mL9lW9dkJY9zTYUeDqEPmGFCldMwIhK9wT+TZIhdTSjTlkEUwEA1fd8AAFfjeKSE"
            + "7YW2irztAgMBAAECggEAJTKicoa1Wd7/u2zW+9qvERGtQVzrGUGoh+Tx/XD8vlzP"
            + "bpt2PZrV+Gqt4rcohr1XHI+nwbLuPAkuOT02Ta1spvFwUpQSYQcRzOtaSiV/WIVs"
            + "HKY4VYPTm8P8XKlMVWOxCYO6FpxxcwpQ8RmHOiKGlwmmmccnGd6Z1t2vjPTYJtGN"
            + "1I9t25vTJ7DKeBzaMfclngOWXjIgxBR9a7ZGGXmRIawzmfsMEBptZqIU3zobiVJB"
            + "o7jd3RkDiVNm/EsRAZvnyM3lElK3hVdiLFndNUqRWUaf3zB2+uEtcCeI8ab4Yd3z"
            + "uk5fyNsSiEWyH/q9ltb1iOr9VTPFTA7tMv1ef5axAQKBgQDOtMmFzwDzfsvzhG+E"
            + "SKqynyfhKrYeT1l+gTcupcIOZDU6eeHAYabAhP7SdQSqt5SjeY/Msa2a3yyREwUt"
            + "WMioEwGPvwIxLS2Ncic/MKtmeHhHASbW+lWHWcwrtBJdItzb/6N2Y8LmIQ8bChkj"
            + "j2XINXorTp2oKJFVjtWuoBLEbQKBgQDFpihWuxw7qcVNZK2c57kd8iK3xywwysOP"
            + "CDdn55rZvX8Q03vSepEAq/sp8OP32HeMfAzwXmFC3qQKgHXmQ6Y5+YO+Mj0QqjLZ"
            + "6abEkiyFeDeXZmfnI5g/a5+YcHDxKCM5q8465B5L4Sd28ixR1zpeh1VfPeYAIjOQ"
            + "uXd//h+KgQKBgBX3xrcO0eYO4rQFrihb5LBJE97tQB+mhTdZmji96wrGgZWuYFym"
            + "xCcPu1k4kH9oNUbOY4b4lx+vejgM0m8IUYLzSiYxwZTiXUX8DMm9bWndgcLiD3On"
            + "dTGGTJmUcKMvUlObLo8leRAmEUnpX9SUp9eIP2yc1UqKzS9Pl8wQPQ5dAoGAQifL"
            + "eLxIRvAcSjtYoRwuqgdR95GDCRHVQxrM8Mpk2lzDGy6uU1UTE9Z8yx0GMP8ThMJA"
            + "0nPEuk0rOxikXd5m1SDfJ9pI9jsBqk66szD6FfKXKOXuAT+4xgGP+cYpB48Xu0X2"
            + "UV/phBxoyTdl/j68GsfRm39sbL8F43swtHaquAECgYEAhgZwTIgTuQyIMQIkk9N/"
            + "rsd8CtC2aQhP6df9NYF5js4Avcacf4y98c5uYX9fAtb3ICcIAIFOZu0HXlfRsTtJ"
            + "SvulY3AW5qk69/VC5gKdXQo5DyM/1FVp7OIyLWgrHi33neIFiHF0H5Up8o/1zAhq"
            + "whQ6uLTGbdpqpoSz9o5na6A=";
    /** Margin per lot is the price times this. */
    private static final double MARGIN_PER_PRICE = 1.0;

    static final class Account {
        final String password;
        double available;
        boolean loggedIn;
        /** "InstrumentID|Direction" to volume. */
        final Map<String, Integer> positions = new ConcurrentHashMap<>();
        final List<JsonObject> stops = new CopyOnWriteArrayList<>();

        Account(String password, double available) {
            this.password = password;
            this.available = available;
        }
    }

    private final Gson gson = new Gson();
    private final ServerSocket serverSocket;
    private final PrivateKey privateKey;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final List<JsonObject> counters = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> superTicks = new ConcurrentHashMap<>();
    // Sockets count from their accept, so that a drop also reaches one whose upgrade answer is on its way.
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger orderSeq = new AtomicInteger();

    public TradeFrontServer(int port) throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "trade-front");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void addAccount(String brokerId, String userId, String password, double available) {
        accounts.put(brokerId + "_" + userId, new Account(password, available));
    }

    public void addCounter(int counterId, String brokerId, String brokerName, String platformType, String appId) {
        JsonObject c = new JsonObject();
        c.addProperty("CounterID", counterId);
        c.addProperty("BrokerID", brokerId);
        c.addProperty("BrokerName", brokerName);
        c.addProperty("PlatformType", platformType);
        c.addProperty("Remark", brokerName + " / " + platformType);
        c.addProperty("AppID", appId);
        counters.add(c);
    }

    public void addStopOrder(String brokerId, String userId, String instrumentId, double stopPrice) {
        JsonObject stop = new JsonObject();
        stop.addProperty("InstrumentID", instrumentId);
        stop.addProperty("StopPrice", stopPrice);
        stop.addProperty("OrderStatus", 0);
        accounts.get(brokerId + "_" + userId).stops.add(stop);
    }

    public void setSuperTick(String instrumentId, int ticks) {
        superTicks.put(instrumentId, ticks);
    }

    public int getHeartbeats() {
        return heartbeats.get();
    }

    /** Cuts every open connection, as a network drop would. */
    public void dropConnections() {
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> {
                    serve(socket);
                    sockets.remove(socket);
                }, "trade-front-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        WsConnection conn = WsConnection.accept(socket);
        if (conn == null) {
            return;
        }
        String token = conn.getQueryParameter("wsToken");
        if (token == null || token.isEmpty()) {
            conn.close();
            return;
        }
        try {
            String text;
            while ((text = conn.readText()) != null) {
                JsonObject req = JsonParser.parseString(text).getAsJsonObject();
                for (JsonObject reply : handle(req)) {
                    conn.sendText(gson.toJson(reply));
                }
            }
        } catch (Exception e) {
            // a bad frame ends the connection
        } finally {
            conn.close();
        }
    }

    private static JsonObject reply(int funcId, int requestId, int errorId, String errorMsg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("func_id", funcId);
        r.addProperty("request_id", requestId);
        r.addProperty("error_id", errorId);
        r.addProperty("error_msg", errorMsg);
        if (data != null) {
            r.add("data", data);
        }
        r.addProperty("is_last", 1);
        return r;
    }

    /** One reply per item, the last marked IsLast (the list frames' flag); one empty reply when there is none. */
    private static List<JsonObject> replyList(int funcId, int requestId, List<? extends JsonElement> items, String emptyMsg) {
        List<JsonObject> out = new ArrayList<>();
        if (items.isEmpty()) {
            out.add(reply(funcId, requestId, 0, emptyMsg, null));
        }
        for (int i = 0; i < items.size(); i++) {
            JsonObject r = reply(funcId, requestId, 0, "", items.get(i));
            r.remove("is_last");
            r.addProperty("IsLast", i == items.size() - 1 ? 1 : 0);
            out.add(r);
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private List<JsonObject> handle(JsonObject req) {
        int funcId = req.get("func_id").getAsInt();
        int requestId = req.has("request_id") ? req.get("request_id").getAsInt() : 0;
        JsonObject data = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
        List<JsonObject> out = new ArrayList<>();
        if (funcId == 999) {
            heartbeats.incrementAndGet();
            out.add(reply(999, requestId, 0, "", null));
            return out;
        }
        if (funcId == 1020) {
            return replyList(1020, requestId, counters, "no counter");
        }
        Account account = accounts.get(str(data, "BrokerID") + "_" + str(data, "UserID"));
        if (funcId == 1001) {
            out.add(login(requestId, data, account));
            return out;
        }
        if (funcId == 1174) {
            JsonArray list = new JsonArray();
            String instrument = str(data, "InstrumentID");
            for (Map.Entry<String, Integer> e : superTicks.entrySet()) {
                if (instrument.isEmpty() || instrument.equals(e.getKey())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("InstrumentID", e.getKey());
                    item.addProperty("SuperTick", e.getValue());
                    list.add(item);
                }
            }
            JsonObject body = new JsonObject();
            body.add("SuperList", list);
            out.add(reply(1174, requestId, 0, "", body));
            return out;
        }
        // Everything else is for a logged-in account; answers keep the func ids the client expects.
        int replyFunc = funcId == 1007 || funcId == 1080 ? funcId + 1000 : funcId == 1016 ? 1018 : funcId;
        if (account == null || !account.loggedIn) {
            out.add(reply(replyFunc, requestId, 24, "not logged in", null));
            return out;
        }
        synchronized (account) {
            switch (funcId) {
                case 1002:
                    account.loggedIn = false;
                    out.add(reply(1002, requestId, 0, "", null));
                    return out;
                case 1003:
                    out.add(order(requestId, data, account));
                    return out;
                case 1007:
                    return replyList(2007, requestId, positions(account, str(data, "InstrumentID")), "no position");
                case 1170: {
                    JsonObject body = new JsonObject();
                    body.add("OffsetList", gson.toJsonTree(positions(account, str(data, "InstrumentID"))));
                    out.add(reply(1170, requestId, 0, "", body));
                    return out;
                }
                case 1016: {
                    double price = data.has("LimitPrice") ? data.get("LimitPrice").getAsDouble() : 0;
                    if (price <= 0) {
                        out.add(reply(1018, requestId, 15, "bad price", null));
                        return out;
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("MaxVolume", (int) (account.available / (price * MARGIN_PER_PRICE)));
                    out.add(reply(1018, requestId, 0, "", body));
                    return out;
                }
                case 1080:
                    return replyList(2080, requestId, account.stops, "no stop order");
                default:
                    out.add(reply(funcId, requestId, 1, "unsupported function " + funcId, null));
                    return out;
            }
        }
    }

    private JsonObject login(int requestId, JsonObject data, Account account) {
        String password;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            password = new String(cipher.doFinal(Base64.getDecoder().decode(str(data, "Password"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            password = null;
        }
        if (account == null || !account.password.equals(password)) {
            return reply(1001, requestId, 3, "invalid user or password", null);
        }
        if (str(data, "CollectInfo").isEmpty()) {
            return reply(1001, requestId, 4, "terminal information missing", null);
        }
        account.loggedIn = true;
        JsonObject body = new JsonObject();
        body.addProperty("UserID", str(data, "UserID"));
        body.addProperty("BrokerID", str(data, "BrokerID"));
        body.addProperty("CounterID", data.has("CounterID") ? data.get("CounterID").getAsInt() : 0);
        return reply(1001, requestId, 0, "", body);
    }

    private JsonObject order(int requestId, JsonObject data, Account account) {
        String instrument = str(data, "InstrumentID");
        String direction = str(data, "Direction");
        boolean open = !"1".equals(str(data, "OffsetFlag"));
        int volume = data.has("Volume") ? data.get("Volume").getAsInt() : 0;
        double price = data.has("LimitPrice") ? data.get("LimitPrice").getAsDouble() : 0;
        if (instrument.isEmpty() || volume <= 0 || price <= 0) {
            return reply(1003, requestId, 15, "bad order", null);
        }
        double margin = price * MARGIN_PER_PRICE * volume;
        // Closing a buy position is a sell order and the reverse.
        String key = instrument + "|" + (open ? direction : "0".equals(direction) ? "1" : "0");
        int held = account.positions.getOrDefault(key, 0);
        if (open && margin > account.available) {
            return reply(1003, requestId, 31, "insufficient funds", null);
        }
        if (!open && held < volume) {
            return reply(1003, requestId, 30, "insufficient position", null);
        }
        account.available += open ? -margin : margin;
        account.positions.put(key, held + (open ? volume : -volume));
        JsonObject o = data.deepCopy();
        o.remove("UserID");
        o.addProperty("OrderSysID", String.valueOf(orderSeq.incrementAndGet()));
        o.addProperty("OrderStatus", "0");
        return reply(1003, requestId, 0, "", o);
    }

    private List<JsonObject> positions(Account account, String instrument) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : account.positions.entrySet()) {
            String[] k = e.getKey().split("\\|");
            if (e.getValue() <= 0 || (!instrument.isEmpty() && !instrument.equals(k[0]))) {
                continue;
            }
            JsonObject p = new JsonObject();
            p.addProperty("InstrumentID", k[0]);
            p.addProperty("Direction", k[1]);
            p.addProperty("Volume", e.getValue());
            list.add(p);
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: TradeFrontServer PORT BROKER_ID USER_ID PASSWORD");
            return;
        }
        TradeFrontServer server = new TradeFrontServer(Integer.parseInt(args[0]));
        server.addAccount(args[1], args[2], args[3], 1000000);
        server.addCounter(1, args[1], "stand-in broker", "ctp", "stand-in");
        System.out.println("trade front on ws://127.0.0.1:" + server.getPort() + "/trade, /query, /condition");
        Thread.currentThread().join();
    }
}
