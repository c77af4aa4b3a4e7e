/*
 * Drives FemasTradeApi end to end against a TradeFrontServer on a free local port that is seeded
 * with one account and two counters. setUp clears both API singletons, starts the server, opens
 * the trade, query and condition sockets, and blocks until all three report open. tearDown closes
 * the sockets and then the server. A call that takes a listener is made blocking through call,
 * while pushed responses and open or reopen notices land in two queues that the tests drain. The
 * tests cover login and logout, placing orders, the account queries, reconnecting with heartbeats,
 * and a login refused before sending.
 */
package com.talsaza.femas.deep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.deep.api.FemasDeepApi;
import com.talsaza.femas.deep.api.FemasTradeApi;
import com.talsaza.femas.deep.api.IFmTradeListener;
import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmPosition;
import com.talsaza.femas.deep.bean.trade.FmSuperPriceResp;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.FmTradeResp;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmSuperPriceQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.resource.WsHeartbeatClient;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocketListener;
import trade.ConnectionCallback;
import tradefront.TradeFrontServer;

/** FemasTradeApi against the trading-front stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TradeFrontTest {
    /**
     * Broker and user ids shared by the seeded account and by every order and query the tests
     * build.
     */
    private static final String BROKER = "9999";
    private static final String USER = "80001";

    private TradeFrontServer server;
    private FemasTradeApi api;
    private Activity activity;
    /**
     * Connection notices from the callback, one string per socket, such as "open" followed by the
     * socket type number. They are added on socket threads and polled on the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Every response pushed to the connection callback. Tests clear it before placing an order so
     * that the next poll returns that order's acknowledgement.
     */
    private final BlockingQueue<FmTradeResp> pushes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // Both APIs are singletons. Clearing their static instance fields gives each test a new
        // client rather than one still bound to the previous test's closed server.
        ReflectionHelpers.setStaticField(FemasTradeApi.class, "instance", null);
        ReflectionHelpers.setStaticField(FemasDeepApi.class, "instance", null);
        // Port 0 lets the server choose a free port, which is read back through getPort to build
        // the socket URLs.
        server = new TradeFrontServer(0);
        server.addAccount(BROKER, USER, "s3cret", 100000);
        // Two counters for the same broker. counter() always takes the first one returned, which
        // the counter test expects to have platform type "432".
        server.addCounter(7, BROKER, "Stand-in Futures", "432", "app-7");
        server.addCounter(8, BROKER, "Stand-in Futures", "ctp", "app-8");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        String base = "ws://127.0.0.1:" + server.getPort();
        api = FemasTradeApi.getInstance();
        // All three socket paths sit on the same server and are passed in trade, query, condition
        // order.
        api.init(app, base + "/trade", base + "/query", base + "/condition");
        // The callback only records notices and pushes, so every assertion runs on the test thread
        // and none runs inside a socket callback.
        api.initAllConnect(null, new ConnectionCallback() {
            @Override
            public void onOpen(byte socketType) {
                events.add("open" + socketType);
            }

            @Override
            public void onReconnectOpen(byte socketType) {
                events.add("reopen" + socketType);
            }

            @Override
            public void onResponse(byte socketType, FmTradeResp response) {
                pushes.add(response);
            }
        });
        // There are three sockets, so three open notices are awaited, each for up to ten seconds.
        // On a timeout poll returns null, and the startsWith call then throws and fails setup.
        for (int i = 0; i < 3; i++) {
            assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("open"));
        }
    }

    @After
    public void tearDown() throws Exception {
        api.closeAllConnect();
        server.close();
    }

    /**
     * Turns a listener-style API call into a blocking one. The listener completes a future with
     * {ok, data}, and get waits ten seconds before throwing TimeoutException. If the listener is
     * called more than once, only the first call counts.
     */
    private static Object[] call(Consumer<IFmTradeListener> request) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        request.accept((ok, data) -> result.complete(new Object[]{ok, data}));
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns the first counter in the list and fails the test if the query reports failure. An
     * empty list would throw IndexOutOfBoundsException.
     */
    private FmCounter counter() throws Exception {
        Object[] r = call(l -> api.queryCounter(l));
        assertEquals(true, r[0]);
        return (FmCounter) ((List<?>) r[1]).get(0);
    }

    /**
     * Each login queries the counters again first, so a login goes over the query socket as well
     * as the trade socket.
     */
    private Object[] login(String password) throws Exception {
        FmCounter counter = counter();
        return call(l -> api.tradeLogin(activity, USER, password, counter, l));
    }

    @Test
    public void loginChecksThePasswordAndSavesTheUser() throws Exception {
        // A wrong password must fail with the server's message and must not create TRADE_USER in
        // the app's files directory. The correct login afterwards does create it.
        Object[] wrong = login("guess");
        assertEquals(false, wrong[0]);
        assertEquals("invalid user or password", wrong[1]);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TRADE_USER");
        assertFalse(saved.exists());

        Object[] ok = login("s3cret");
        assertEquals(true, ok[0]);
        // The reply data is JSON text. The message argument prints the whole reply if the user id
        // is not in it.
        assertTrue(String.valueOf(ok[1]), String.valueOf(ok[1]).contains("\"UserID\":\"" + USER + "\""));
        assertTrue(saved.exists());
    }

    @Test
    public void counterAndPositionQueriesShowAPlacedOrder() throws Exception {
        Object[] counters = call(l -> api.queryCounter(l));
        // Both seeded counters come back, and the first one is checked for its broker and platform
        // type.
        assertEquals(2, ((List<?>) counters[1]).size());
        FmCounter counter = (FmCounter) ((List<?>) counters[1]).get(0);
        assertEquals(BROKER, counter.getBrokerID());
        assertEquals("432", counter.getPlatformType());
        assertEquals(true, login("s3cret")[0]);
        FmTradeQuery query = new FmTradeQuery(USER, BROKER, null);
        // Before any order, the position query fails with "no position" rather than succeeding
        // with an empty list.
        Object[] before = call(l -> api.queryOption(query, l));
        assertEquals(false, before[0]);
        assertEquals("no position", before[1]);

        pushes.clear();
        // With a null listener, the order's only visible result is the push to the connection
        // callback, which is why pushes was cleared just before.
        api.tradeOrder(new FmTradeOrder(USER, BROKER, "cu2601", "0", "0", 70000, 1), null);
        FmTradeResp ack = pushes.poll(10, TimeUnit.SECONDS);
        assertNotNull(ack);
        // The acknowledgement is expected to carry function id 1003 and error id 0.
        assertEquals(1003, ack.getFunc_id());
        assertEquals(0, ack.getError_id());

        Object[] after = call(l -> api.queryOption(query, l));
        assertEquals(true, after[0]);
        FmPosition position = (FmPosition) ((List<?>) after[1]).get(0);
        // Comparing the exact JSON from FmGsonUtil checks that the position holds only instrument,
        // direction and volume, in that field order.
        assertEquals("{\"InstrumentID\":\"cu2601\",\"Direction\":\"0\",\"Volume\":1}", FmGsonUtil.toJson(position));
        // an order placed with a listener hears its result
        Object[] order = call(l -> api.tradeOrder(new FmTradeOrder(USER, BROKER, "cu2601", "0", "0", 100, 1), l));
        assertEquals(true, order[0]);
        // The reply data must contain an OrderSysID field.
        assertTrue(String.valueOf(order[1]), String.valueOf(order[1]).contains("\"OrderSysID\""));
    }

    @Test
    public void orderLimitStopCloseAndTickQueriesAnswerFromTheAccount() throws Exception {
        // The stop order and the tick are added on the server before login, so the stop-loss and
        // tick queries each have exactly one entry to return.
        server.addStopOrder(BROKER, USER, "cu2601", 69000);
        server.setSuperTick("cu2601", 3);
        assertEquals(true, login("s3cret")[0]);
        pushes.clear();
        // An order of two lots is placed first, so the close-yesterday-first and max-order queries
        // answer for an account that already holds a position.
        api.tradeOrder(new FmTradeOrder(USER, BROKER, "cu2601", "0", "0", 100, 2), null);
        assertEquals(0, pushes.poll(10, TimeUnit.SECONDS).getError_id());

        Object[] max = call(l -> api.queryMaxOrderNum(new FmMaxOrderNumQuery(USER, BROKER, "cu2601", "0", 100), l));
        assertEquals(true, max[0]);
        assertEquals(998, max[1]);
        // The query filters by stop type: FEMAS_FULL_STOP_TYPE_DONE finds nothing, while
        // FEMAS_FULL_STOP_TYPE_NO returns the one stop order added above.
        Object[] done = call(l -> api.queryStopLoss(new FmFullStopQuery(USER, BROKER, FmFullStopQuery.FEMAS_FULL_STOP_TYPE_DONE), l));
        assertEquals(false, done[0]);
        Object[] waiting = call(l -> api.queryStopLoss(new FmFullStopQuery(USER, BROKER, FmFullStopQuery.FEMAS_FULL_STOP_TYPE_NO), l));
        assertEquals(1, ((List<?>) waiting[1]).size());
        Object[] offsets = call(l -> api.queryCloseYesterdayFirst(new FmTradeQuery(USER, BROKER, "cu2601"), l));
        assertEquals(1, ((List<?>) offsets[1]).size());
        Object[] ticks = call(l -> api.querySuperPriceTick(new FmSuperPriceQuery("cu2601"), l));
        assertEquals(1, ((FmSuperPriceResp) ticks[1]).getSuperList().size());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        assertEquals(true, login("s3cret")[0]);
        FmCounter counter = counter();
        Object[] out = call(l -> api.tradeLogout(USER, counter, l));
        assertEquals(true, out[0]);
        assertEquals("退出登录成功", out[1]);
        // Logout deletes the TRADE_USER file that login wrote.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TRADE_USER").exists());
        // After logout the server answers "not logged in" instead of "no position", so the session
        // ended on the server and not only on the client.
        Object[] query = call(l -> api.queryOption(new FmTradeQuery(USER, BROKER, null), l));
        assertEquals(false, query[0]);
        assertEquals("not logged in", query[1]);
    }

    @Test
    public void droppedConnectionsReconnectAndTheHeartbeatGoesOn() throws Exception {
        // The server closes all three sockets, and the clients must reconnect on their own.
        server.dropConnections();
        int reopened = 0;
        long end = System.currentTimeMillis() + 15000;
        // The loop runs for at most 15 seconds. Each pass sleeps 300 ms for the socket threads,
        // advances the main looper by two seconds so timers posted there fire, and then drains the
        // notices, each of which must be a reopen. It stops after three reopens.
        while (reopened < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String event;
            while ((event = events.poll(500, TimeUnit.MILLISECONDS)) != null) {
                assertTrue(event, event.startsWith("reopen"));
                reopened++;
            }
        }
        assertEquals(3, reopened);
        // There are two rounds. In each one the server's heartbeat count must rise by at least
        // three, one per socket, from its value at the start of that round.
        for (int round = 0; round < 2; round++) {
            int before = server.getHeartbeats();
            // A second of clock at a time, letting the answers reach the sockets in between, until
            // each socket has sent its next heartbeat.
            for (int step = 0; step < 20 && server.getHeartbeats() < before + 3; step++) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // A last short sleep lets heartbeats already in flight reach the server before the
            // count is checked.
            Thread.sleep(300);
            assertTrue(server.getHeartbeats() >= before + 3);
        }
        // Answered heartbeats keep the sockets: nothing reconnected.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closingDropsAPendingReconnect() throws Exception {
        // A one-element array, so the anonymous subclass can change the count from inside.
        int[] reconnects = {0};
        // An anonymous WsHeartbeatClient whose initializer sets its protected fields directly. It
        // opens a real socket to the server, marks itself connected, schedules a reconnect and
        // closes at once. reconnect is overridden only to count its calls.
        new WsHeartbeatClient() {
            {
                webSocket = new OkHttpClient().newWebSocket(new Request.Builder()
                        .url("ws://127.0.0.1:" + server.getPort() + "/trade").build(), new WebSocketListener() { });
                connected = true;
                scheduleReconnect();
                close();
            }

            @Override
            protected void reconnect() {
                reconnects[0]++;
            }
        };
        // If close had left the reconnect posted, five seconds of main-looper time would be
        // expected to run it, so the count must stay at zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, reconnects[0]);
    }

    @Test
    public void loginWithAnEmptyAccountIsRefusedBeforeAnythingIsSent() throws Exception {
        FmCounter counter = counter();
        // An empty user id makes login fail in the client with a prompt to complete the login
        // details.
        Object[] r = call(l -> api.tradeLogin(activity, "", "s3cret", counter, l));
        assertEquals(false, r[0]);
        assertEquals("请输入完整的登录信息", r[1]);
        // Pushes with function id 1020 are allowed, but any other push would mean something was
        // sent for the refused login.
        assertTrue(pushes.isEmpty() || pushes.stream().allMatch(p -> p.getFunc_id() == 1020));
    }
}
