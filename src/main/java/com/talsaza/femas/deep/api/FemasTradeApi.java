/*
 * Keeps one shared set of three websocket connections to a trading backend: trade, query and
 * condition orders. It sends requests over them and routes each JSON reply to the listener of the
 * request that caused it. `init` must run before anything else, because the connect methods read
 * the stored URLs and context, and the request methods read the context. Each request method wraps
 * its body in an `FmTradeRequest` with a function id and a request id. It then registers a
 * `PendingRequest` in `pendingRequests` under that request id and sends it over one socket.
 * `socketListener` passes every message to `handleResponse`. That method forwards the reply to the
 * shared `ConnectionCallback`, finds the pending entry by request id and dispatches on the
 * function id. A successful login stores the user under `TRADE_USER`, and `buildUserKey` later
 * reads it to form the socket key.
 */
package com.talsaza.femas.deep.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import trade.ConnectionCallback;
import trade.PendingRequest;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.FmWebSocket;
import com.talsaza.femas.common.util.FmFastJsonUtil;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.util.inner.FmAuthenUtil;
import com.talsaza.femas.common.util.inner.FmLog;
import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmFullStop;
import com.talsaza.femas.deep.bean.trade.FmOffSet;
import com.talsaza.femas.deep.bean.trade.FmPosition;
import com.talsaza.femas.deep.bean.trade.FmSuperPriceResp;
import com.talsaza.femas.deep.bean.trade.FmTradeLogin;
import com.talsaza.femas.deep.bean.trade.FmTradeLogout;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.FmTradeRequest;
import com.talsaza.femas.deep.bean.trade.FmTradeResp;
import com.talsaza.femas.deep.bean.trade.FmTradeUser;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmSuperPriceQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.resource.StringRes;

public class FemasTradeApi implements IFemasTradeApi {

    private static final String TAG = FemasTradeApi.class.getSimpleName();

    /**
     * The single shared instance; `volatile` lets the double-checked lock in `getInstance` publish
     * it fully built.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static FemasTradeApi instance;

    /**
     * Set only by `configure` and always an application context, so the static instance does not
     * keep an `Activity` alive. It stays null until `init` is called, and every use of it before
     * then would fail.
     */
    private Context context;

    /**
     * Base URLs for the three sockets. The `wsToken` query parameter is appended to each when
     * connecting.
     */
    private String tradeUrl, queryUrl, conditionUrl;

    /**
     * One callback shared by all three sockets. Each connect method overwrites it with its own
     * argument, so the latest connect call decides where open, reconnect and response events go.
     */
    private ConnectionCallback callback;

    private IFmDeepListener deepListener;

    /**
     * Each socket object is created once on its first connect and reused afterwards. A reconnect
     * closes it and calls `init` on it again.
     */
    private FmWebSocket tradeSocket, querySocket, conditionSocket;
    // 交易请求
    public final byte SOCKET_TYPE_TRADE = 1;
    // 查询请求
    public final byte SOCKET_TYPE_QUERY = 2;
    // 条件单
    public final byte SOCKET_TYPE_CONDITION = 3;
    // 系统请求 ID
    private final int systemRequestId = -999;
    // 查询最大下单量 ID
    private final int maxOrderRequestId = -998;

    // 请求状态监听
    private final ConcurrentHashMap<Integer, PendingRequest> pendingRequests;

    /**
     * Private so that `getInstance` is the only way to obtain the object; the pending-request map
     * is thread-safe because replies arrive on socket callbacks.
     */
    private FemasTradeApi() {
        pendingRequests = new ConcurrentHashMap<>();
    }

    /**
     * 获取实例
     */
    public static FemasTradeApi getInstance() {
        // The check is done twice so the lock is taken only while the instance does not exist yet.
        if (null == instance) {
            synchronized (FemasTradeApi.class) {
                if (null == instance) {
                    instance = new FemasTradeApi();
                }
            }
        }
        return instance;
    }


    /**
     * 初始化
     *
     * @param context      上下文
     * @param tradeUrl     交易接口地址
     * @param queryUrl     查询接口地址
     * @param conditionUrl 条件接口地址
     */
    public void init(Context context, String tradeUrl, String queryUrl, String conditionUrl) {
        configure(context, tradeUrl, queryUrl, conditionUrl);
    }

    /**
     * Synchronized so that concurrent `init` calls do not interleave their field writes. Empty or
     * null URLs leave the earlier value in place. A later `init` can therefore change one URL
     * without repeating the others.
     */
    private synchronized void configure(Context context, String tradeUrl, String queryUrl, String conditionUrl) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        this.context = context.getApplicationContext();
        if (FmStringUtil.isNotEmpty(tradeUrl)) {
            this.tradeUrl = tradeUrl;
        }

        if (FmStringUtil.isNotEmpty(queryUrl)) {
            this.queryUrl = queryUrl;
        }

        if (FmStringUtil.isNotEmpty(conditionUrl)) {
            this.conditionUrl = conditionUrl;
        }
    }

    /**
     * Resolves the token once and shares it across the three connections. The user key is passed
     * through as given, and each connect builds its own key when this one is empty.
     */
    public void initAllConnect(String userKey, ConnectionCallback callback) {
        String token = resolveToken();
        connectTrade(token, userKey, callback);
        connectQuery(token, userKey, callback);
        connectCondition(token, userKey, callback);
    }

    // 业务 token 为空时使用默认 token
    private String resolveToken() {
        // A non-empty business token from `FemasBaseApi` wins; otherwise the fixed fallback token
        // is used.
        String useToken = FemasBaseApi.getInstance().getBusinessToken();
        if (FmStringUtil.isNotEmpty(useToken)) {
            return useToken;
        }
        return "YOUR_DEFAULT_WS_TOKEN";
    }

    /**
     * Null or empty arguments are filled in here, so `initTradeConnect` can pass nulls. The same
     * steps appear in `connectQuery` and `connectCondition`, which differ only in the URL, socket
     * and socket type.
     */
    private void connectTrade(String token, String userKey, ConnectionCallback callback) {
        if (FmStringUtil.isNullOrEmpty(token)) {
            token = resolveToken();
        }
        if (FmStringUtil.isNullOrEmpty(userKey)) {
            userKey = buildUserKey();
        }
        // Closes any open connection before `init` is called again on the same object, so one
        // socket never holds two sessions.
        closeTradeSocket();
        if (null == tradeSocket) {
            tradeSocket = new FmWebSocket();
        }
        this.callback = callback;
        // With base URL `U` and token `T` the result is `U?wsToken=T`. A null `tradeUrl` from a
        // missing `init` becomes the text "null".
        String url = String.format("%s?wsToken=%s", tradeUrl, token);
        // The key is the token and the user key joined by a comma, e.g. `T,u1_b2_3_D`.
        String key = token + "," + userKey;
        tradeSocket.init(SOCKET_TYPE_TRADE, url, key, socketListener);
    }

    private void connectQuery(String token, String userKey, ConnectionCallback callback) {
        if (FmStringUtil.isNullOrEmpty(token)) {
            token = resolveToken();
        }
        if (FmStringUtil.isNullOrEmpty(userKey)) {
            userKey = buildUserKey();
        }
        closeQuerySocket();
        if (null == querySocket) {
            querySocket = new FmWebSocket();
        }
        this.callback = callback;
        String url = String.format("%s?wsToken=%s", queryUrl, token);
        String key = token + "," + userKey;
        querySocket.init(SOCKET_TYPE_QUERY, url, key, socketListener);
    }

    private void connectCondition(String token, String userKey, ConnectionCallback callback) {
        if (FmStringUtil.isNullOrEmpty(token)) {
            token = resolveToken();
        }
        if (FmStringUtil.isNullOrEmpty(userKey)) {
            userKey = buildUserKey();
        }
        closeConditionSocket();
        if (null == conditionSocket) {
            conditionSocket = new FmWebSocket();
        }
        this.callback = callback;
        String url = String.format("%s?wsToken=%s", conditionUrl, token);
        String key = token + "," + userKey;
        conditionSocket.init(SOCKET_TYPE_CONDITION, url, key, socketListener);
    }

    /**
     * Returns "" when no user was saved. That happens before the first successful login, or after
     * a successful logout if the stored data lived in the file deleted by case 1002.
     */
    private String buildUserKey() {
        String result = "";
        String js = FmStorageManager.read(context, "TRADE_USER");
        if (FmStringUtil.isNotEmpty(js)) {
            JSONObject json = FmGsonUtil.fromJson(js);
            // With UserID "u1", BrokerID "b2", CounterID 3 and device id D this yields
            // `u1_b2_3_D`. A missing CounterID is read as 0 by `optInt`.
            result = json.optString("UserID") + "_"
                    + json.optString("BrokerID") + "_"
                    + json.optInt("CounterID") + "_"
                    + FmSystemInfoUtil.getDeviceId(context);
        }
        return result;
    }


    /**
     * 初始化交易连接
     */
    public void initTradeConnect() {
        // All three arguments are null, so the token and user key are resolved inside. The shared
        // callback field is set to null as well.
        connectTrade(null, null, null);
    }

    /**
     * 初始化查询连接
     */
    public void initQueryConnect() {
        connectQuery(null, null, null);
    }

    /**
     * 初始化条件单连接
     */
    public void initConditionConnect() {
        connectCondition(null, null, null);
    }


    /**
     * Shared by the three sockets; the `socketType` byte tells them apart in every event.
     */
    private final IFmSocketListener socketListener = new IFmSocketListener() {

        @Override
        public void onOpen(byte socketType) {
            FmLog.d(TAG, "onOpen: " + socketType);
            if (null != callback) {
                callback.onOpen(socketType);
            }
        }

        @Override
        public void onReconnectOpen(byte socketType) {
            FmLog.d(TAG, "onReconnectOpen: " + socketType);
            if (null != callback) {
                callback.onReconnectOpen(socketType);
            }
        }

        @Override
        public void onMessage(byte socketType, String text) {
            // Any exception while handling a reply is logged and swallowed, so one bad message
            // does not reach the socket's own code.
            try {
                handleResponse(socketType, text);
            } catch (Exception e) {
                FmLog.d(TAG, "onMessage: " + socketType + " / " + e.getMessage());
            }

        }
    };

    /**
     * The order of steps matters. Heartbeats are dropped first. Every other reply then goes to the
     * connection callback, whether or not a request is waiting for it, and only then is a pending
     * listener looked up.
     */
    private void handleResponse(byte socketType, String text) {
        FmTradeResp tradeResp = FmFastJsonUtil.parseObject(text, FmTradeResp.class);
        if (null == tradeResp) {
            return;
        }
        int functionId = tradeResp.getFunc_id();
        // 心跳
        if (999 == functionId) {
            // Heartbeats go neither to the connection callback nor to any listener.
            return;
        }

        if (null != callback) {
            callback.onResponse(socketType, tradeResp);
        }
        int requestId = tradeResp.getRequest_id();
        // Login and max-order replies are matched by the fixed ids their requests were registered
        // under, not by the `request_id` in the reply. Only one of each can be outstanding,
        // because a second `put` replaces the first entry.
        if (1001 == functionId) {
            requestId = systemRequestId;
        }

        if (1018 == functionId) {
            requestId = maxOrderRequestId;
        }
        // Replies with no waiting request end here, e.g. one whose request was never tracked or
        // was already answered.
        if (!pendingRequests.containsKey(requestId)) {
            return;
        }
        PendingRequest pendingRequest = pendingRequests.get(requestId);
        // A stale entry without a listener is dropped so it does not stay in the map.
        if (null == pendingRequest || null == pendingRequest.getListener()) {
            pendingRequests.remove(requestId);
            return;
        }

        IFmTradeListener listener = pendingRequest.getListener();
        // `payload` is the failure value given to listeners: the error code, or the error message
        // when the code is empty.
        String errorCode = tradeResp.getErrorCode();
        Object payload = errorCode;
        if (FmStringUtil.isNullOrEmpty(errorCode)) {
            payload = tradeResp.getError_msg();
        }

        // A payload of "-1", from either the code or the message, ends the request at once with
        // the localized "unable" text, before any function-specific handling.
        if ("-1".equals(payload)) {
            listener.callBack(false, context.getString(StringRes.femas_tips_deep_unable));
            pendingRequests.remove(requestId);
            return;
        }

        FmLog.d(TAG, "parseRespData: 111111111111111111111111 / " + requestId + " / " + functionId);
        String data = tradeResp.getData();
        // `result` depends only on `error_id` being 0, not on `errorCode`.
        boolean result = 0 == tradeResp.getError_id();
        switch (functionId) {
            case 1001: {
                // 登录
                if (result) {
                    // `extra` is the `FmTradeUser` that `tradeLogin` attached. Reply fields
                    // override it, and missing fields keep the local values.
                    Object object = pendingRequest.getExtra();
                    if (object instanceof FmTradeUser) {
                        FmTradeUser user = (FmTradeUser) object;
                        JSONObject json = FmGsonUtil.fromJson(data);
                        user.setUserID(json.optString("UserID", user.getUserID()));
                        user.setBrokerID(json.optString("BrokerID", user.getBrokerID()));
                        user.setCounterID(json.optInt("CounterID", user.getCounterID()));
                        // This saved JSON is what `buildUserKey` reads for later socket keys.
                        FmStorageManager.save(context, "TRADE_USER", FmGsonUtil.toJson(user));
                    }
                }
                listener.callBack(result, result ? data : payload);
                // This is the same entry as `requestId`, because 1001 replies were mapped to
                // `systemRequestId` above.
                pendingRequests.remove(systemRequestId);
                break;
            }
            case 1018: {
                // 查询最大下单量
                int maxVolume = 0;
                if (result) {
                    JSONObject json = FmGsonUtil.fromJson(data);
                    // On success a missing `MaxVolume` field yields 0, the same as a real maximum
                    // of 0.
                    maxVolume = json.optInt("MaxVolume");
                }
                listener.callBack(result, result ? maxVolume : payload);
                pendingRequests.remove(requestId);
                break;
            }
            case 2007:
            case 2080: {
                // 查询持仓
                // 查询条件单
                if (result) {
                    // Each message carries one item. Function 2007 adds a position; 2080 adds a
                    // condition order after filtering it.
                    if (2007 == functionId) {
                        FmPosition position = FmGsonUtil.fromJson(data, FmPosition.class);
                        if (null != position) {
                            pendingRequest.getDataList().add(position);
                        }
                    } else {
                        FmFullStop fullStop = FmGsonUtil.fromJson(data, FmFullStop.class);
                        if (null != fullStop) {
                            // Without an `FmFullStopQuery` in `extra` no condition order is
                            // collected. `queryStopLoss` always sets one.
                            Object requestData = pendingRequest.getExtra();
                            if (requestData instanceof FmFullStopQuery) {
                                FmFullStopQuery query = (FmFullStopQuery) requestData;
                                int type = query.getType(),
                                        stopType = fullStop.getOrderStatus();
                                // With type ALL every item is kept. Otherwise only status 0
                                // matches NO and status 1 matches DONE. For example, a status-1
                                // item under a NO query is dropped.
                                if (type != FmFullStopQuery.FEMAS_FULL_STOP_TYPE_ALL) {
                                    if (stopType == 0 && type == FmFullStopQuery.FEMAS_FULL_STOP_TYPE_NO) {
                                        pendingRequest.getDataList().add(fullStop);
                                    } else if (stopType == 1 && type == FmFullStopQuery.FEMAS_FULL_STOP_TYPE_DONE) {
                                        pendingRequest.getDataList().add(fullStop);
                                    }
                                } else {
                                    pendingRequest.getDataList().add(fullStop);
                                }
                            }
                        }
                    }
                }
                // Multi-part replies stay pending, adding one item per message, until either
                // isLast or is_last equals 1. Returning here keeps the entry in the map.
                // 未到最后一条时继续等待
                if (1 != tradeResp.getIsLast() && 1 != tradeResp.getIs_last()) {
                    return;
                }
                // The list lives in the pending request, so it is shared across all the messages
                // of one reply.
                boolean isEmpty = pendingRequest.getDataList().isEmpty();
                if (!isEmpty) {
                    payload = pendingRequest.getDataList();
                }
                // Success means at least one item was collected. With an empty list the listener
                // gets payload, which is the error code or message, and may be null.
                listener.callBack(!isEmpty, payload);
                pendingRequests.remove(requestId);
                break;
            }
            case 1170: {
                // 查询平仓校验
                Object object = null;
                if (result) {
                    JSONObject json = FmGsonUtil.fromJson(data);
                    // `OffsetList` arrives as a JSON string inside `data` and is parsed a second
                    // time into a list of `FmOffSet`.
                    String temp = json.optString("OffsetList");
                    object = FmGsonUtil.fromJson(temp, new TypeToken<List<FmOffSet>>() {
                    }.getType());
                }
                // Success needs only a non-null list, so an empty parsed list still counts as
                // success.
                boolean isEmpty = null == object;
                if (!isEmpty) {
                    payload = object;
                }
                listener.callBack(!isEmpty, payload);
                pendingRequests.remove(requestId);
                break;
            }
            case 1174: {
                // 查询限制涨跌
                FmSuperPriceResp superPriceResp = null;
                if (result) {
                    superPriceResp = FmGsonUtil.fromJson(data, FmSuperPriceResp.class);
                }
                // A reply without `superList` is a failure even when `error_id` is 0, and the
                // listener then gets `payload`.
                boolean isEmpty = null == superPriceResp || null == superPriceResp.getSuperList();
                if (!isEmpty) {
                    payload = superPriceResp;
                }
                listener.callBack(!isEmpty, payload);
                pendingRequests.remove(requestId);
                break;
            }
            case 1002: {
                // 退出
                if (result) {
                    // Removes the app-private file named `TRADE_USER` only on a successful logout.
                    context.deleteFile("TRADE_USER");
                }
                // Both outcomes replace payload with a localized message, so the server's error text
                // is not passed on.
                payload = context.getString(result ? StringRes.femas_tips_logout_success : StringRes.femas_tips_logout_fail);
                listener.callBack(result, payload);
                pendingRequests.remove(requestId);
                break;
            }
            case 1020: {
                // 查询柜台
                if (result) {
                    // Counters come one per message and are gathered like positions until the last
                    // flag arrives.
                    FmCounter counter = FmGsonUtil.fromJson(data, FmCounter.class);
                    if (null != counter) {
                        pendingRequest.getDataList().add(counter);
                    }
                }
                // 未到最后一条时继续等待
                if (1 != tradeResp.getIsLast() && 1 != tradeResp.getIs_last()) {
                    return;
                }
                boolean isEmpty = pendingRequest.getDataList().isEmpty();
                if (!isEmpty) {
                    payload = pendingRequest.getDataList();
                }
                listener.callBack(!isEmpty, payload);
                pendingRequests.remove(requestId);
                break;
            }
            default: {
                // Any other reply, such as an order's (1003): its data on success, else payload.
                listener.callBack(result, result ? data : payload);
                break;
            }
        }
        // This drops the entry of the default case. For the other cases this second remove has no
        // effect.
        pendingRequests.remove(requestId);
        FmLog.d(TAG, "parseRespData: 22222222222222222222 / " + requestId + " / " + functionId);
    }

    /**
     * 退出并释放长连接
     */
    public void closeAllConnect() {
        // The sockets are closed first and then every pending entry is discarded. Listeners still
        // waiting are never called.
        closeTradeSocket();
        closeQuerySocket();
        closeConditionSocket();
        pendingRequests.clear();
    }

    private void closeTradeSocket() {
        if (null != tradeSocket) {
            tradeSocket.close();
        }
    }

    private void closeQuerySocket() {
        if (null != querySocket) {
            querySocket.close();
        }
    }

    private void closeConditionSocket() {
        if (null != conditionSocket) {
            conditionSocket.close();
        }
    }


    private void sendTradeRequest(FmTradeRequest request, PendingRequest pendingRequest) {
        // When this connection was never opened the request is dropped with no listener call.
        if (null == tradeSocket) {
            return;
        }
        // The request is tracked only when it was sent and has a listener. If the socket is null
        // or sending fails, the listener is never called.
        // Registered before sending, so a reply that arrives at once still finds it.
        boolean track = null != pendingRequest.getListener();
        if (track) {
            pendingRequests.put(pendingRequest.getRequestId(), pendingRequest);
        }
        boolean isSend = tradeSocket.sendRequest(request);
        // On a failed send the entry is taken back out, so a later reply with the same id cannot
        // reach the listener.
        if (!isSend && track) {
            pendingRequests.remove(pendingRequest.getRequestId());
        }
    }

    private void sendQueryRequest(FmTradeRequest request, PendingRequest pendingRequest) {
        if (null == querySocket) {
            return;
        }
        // Registered before sending, so a reply that arrives at once still finds it.
        boolean track = null != pendingRequest.getListener();
        if (track) {
            pendingRequests.put(pendingRequest.getRequestId(), pendingRequest);
        }
        boolean isSend = querySocket.sendRequest(request);
        // Same tracking rule as the trade socket: registered only when a listener exists and
        // removed again when the send fails.
        if (!isSend && track) {
            pendingRequests.remove(pendingRequest.getRequestId());
        }
    }

    private void sendConditionRequest(FmTradeRequest request, PendingRequest pendingRequest) {
        if (null == conditionSocket) {
            return;
        }
        // Registered before sending, so a reply that arrives at once still finds it.
        boolean track = null != pendingRequest.getListener();
        if (track) {
            pendingRequests.put(pendingRequest.getRequestId(), pendingRequest);
        }
        boolean isSend = conditionSocket.sendRequest(request);
        // Same rule for the condition socket. A stop-loss query whose send fails leaves its
        // listener uncalled.
        if (!isSend && track) {
            pendingRequests.remove(pendingRequest.getRequestId());
        }
    }

    @Override
    public void tradeLogin(Activity activity, String account, String password, FmCounter counter, IFmTradeListener listener) {
        // Needs `context`, so `init` must have run even for this rejection path.
        if (FmStringUtil.isNullOrEmpty(account) || FmStringUtil.isNullOrEmpty(password) || null == counter) {
            if (null != listener) {
                listener.callBack(false, context.getString(StringRes.femas_tips_login_info));
            }
            return;
        }
        // The login request is sent only after getDeepInfo succeeds. Otherwise its message goes
        // straight to the listener.
        // FemasDeepApi holds its listener weakly, so this one is kept here until it answers.
        FemasDeepApi.getInstance(context).getDeepInfo(activity, counter.getPlatformType(), deepListener = (result, msg, supervise) -> {
            if (result) {
                // The password is encrypted with the key text read from the asset
                // `pub_trade_login.pem` before it is placed in the request.
                String encrypt = FmAuthenUtil.encrypt(password, FmFileUtil.getAssetFileContent(context, "pub_trade_login.pem"));
                FmTradeLogin fmTradeLogin = new FmTradeLogin(account, encrypt,
                        counter.getCounterID(),
                        FmSystemInfoUtil.getDeviceId(context),
                        counter.getBrokerID(), supervise.getIp(), supervise.getMac(), counter.getAppID(),
                        supervise.getCollectInfo(), "android", FmSystemInfoUtil.getVersionName(context), 147);
                // Uses the fixed system id, which matches how `handleResponse` maps every 1001
                // reply. An earlier login still waiting is therefore replaced.
                PendingRequest pendingRequest = new PendingRequest(systemRequestId, 1001, listener);
                FmTradeUser tradeUser = new FmTradeUser(account, counter.getCounterID(), counter.getBrokerID(), counter.getBrokerName(),
                        counter.getRemark(), counter.getPlatformType());
                // The user attached here is updated from the reply and saved on success.
                pendingRequest.setExtra(tradeUser);
                FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), fmTradeLogin);
                sendTradeRequest(request, pendingRequest);
            } else {
                if (null != listener) {
                    listener.callBack(false, msg);
                }
            }
        });

    }

    @Override
    public void tradeLogout(String accountId, FmCounter counter, IFmTradeListener listener) {
        if (FmStringUtil.isNullOrEmpty(accountId) || null == counter) {
            if (null != listener) {
                listener.callBack(false, context.getString(StringRes.femas_tips_login_info));
            }
            return;
        }
        FmTradeLogout logout = new FmTradeLogout(accountId, counter.getCounterID(), FmSystemInfoUtil.getDeviceId(context),
                counter.getBrokerID());
        // Logout, counter, option and order requests draw fresh ids from
        // `FmStringUtil.getAtomicId`, so several can be pending at once.
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1002, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), logout);
        sendTradeRequest(request, pendingRequest);
    }

    @Override
    public void queryCounter(IFmTradeListener listener) {
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1020, listener);
        // Sent with a null body over the trade socket. The reply may span several messages,
        // collected in case 1020.
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), null);
        sendTradeRequest(request, pendingRequest);
    }

    @Override
    public void queryOption(FmTradeQuery tradeQuery, IFmTradeListener listener) {
        // Goes over the query socket. Unless the reply's function id has its own case, the
        // listener gets the raw `data` or `payload` through the default branch.
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1007, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), tradeQuery);
        sendQueryRequest(request, pendingRequest);
    }

    @Override
    public void queryTaoLiOption(FmTradeQuery tradeQuery, IFmTradeListener listener) {
        // Same flow as `queryOption` with function id 1027.
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1027, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), tradeQuery);
        sendQueryRequest(request, pendingRequest);

    }

    @Override
    public void queryMaxOrderNum(FmMaxOrderNumQuery maxOrderNum, IFmTradeListener listener) {
        // Registered under the fixed `maxOrderRequestId` with function 1016. `handleResponse`
        // routes 1018 replies to this id, so only one such query can be outstanding.
        PendingRequest pendingRequest = new PendingRequest(maxOrderRequestId, 1016, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), maxOrderNum);
        sendQueryRequest(request, pendingRequest);

    }

    @Override
    public void queryStopLoss(FmFullStopQuery stopQuery, IFmTradeListener listener) {
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1080, listener);
        // The query is attached as `extra` because the 2080 branch reads its type to filter the
        // collected condition orders.
        pendingRequest.setExtra(stopQuery);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), stopQuery);
        sendConditionRequest(request, pendingRequest);
    }

    @Override
    public void queryCloseYesterdayFirst(FmTradeQuery tradeQuery, IFmTradeListener listener) {
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1170, listener);
        // Replies with function 1170 are parsed from the `OffsetList` field. A non-null list
        // counts as success.
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), tradeQuery);
        sendQueryRequest(request, pendingRequest);

    }

    @Override
    public void querySuperPriceTick(FmSuperPriceQuery superPriceQuery, IFmTradeListener listener) {
        // A reply with function 1174 succeeds only when `superList` is present.
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1174, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), superPriceQuery);
        sendQueryRequest(request, pendingRequest);
    }

    @Override
    public void tradeOrder(FmTradeOrder orderInfo, IFmTradeListener listener) {
        // Orders use the trade socket. A 1003 reply falls into the default branch, which passes
        // `data` on success and `payload` otherwise.
        PendingRequest pendingRequest = new PendingRequest(FmStringUtil.getAtomicId(), 1003, listener);
        FmTradeRequest request = new FmTradeRequest(pendingRequest.getFuncId(), pendingRequest.getRequestId(), orderInfo);
        sendTradeRequest(request, pendingRequest);
    }

}
