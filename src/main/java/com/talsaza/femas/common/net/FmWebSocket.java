/*
 * Keeps one OkHttp WebSocket open to a configured url, forwards text and binary frames to a
 * listener tagged with a channel id, and reconnects after a close or failure. init stores the url,
 * optional subprotocol and listener, then calls connect. The socket callbacks call
 * scheduleReconnect, which posts retryConnect, which calls connect again. In this class the
 * inherited connected flag acts as a "reconnect pending" marker: scheduleReconnect sets it,
 * connect clears it, and connect uses its old value to choose between onOpen and onReconnectOpen.
 * close clears url, protocol and listener, so a retry still queued stops at connect's url check.
 */
package com.talsaza.femas.common.net;

import android.util.Log;

import com.talsaza.femas.common.interfaces.IFmSocketListener;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import app.resource.WsHeartbeatClient;

/**
 * <br/>
 * Description : websocket封装
 */
public class FmWebSocket extends WsHeartbeatClient {
  private static final String TAG = "FmWebSocket";
  private String url;
  private String protocol;
  private byte channelId;
  private IFmSocketListener listener;

  /**
   * Runs for the first connection from init and for each retry from retryConnect. Every call
   * builds a fresh OkHttpClient with 5-second connect, read and write timeouts and no proxy.
   */
  private void connect() {
    if (FmStringUtil.isNullOrEmpty(this.url)) {
      return;
    }
    // 如果不是断线重连，但是又已建立连接，不再重连
    if (webSocket != null && !connected) {
      return;
    }
    // Captures the pending flag before it is cleared. It is true when reached from retryConnect
    // and false on a first connect, and onOpen later uses it to pick onReconnectOpen or onOpen.
    boolean reconnectOpen = connected;
    // The pending reconnect is used up before the new socket starts, so that its quick failure schedules the next one.
    connected = false;
    OkHttpClient client =
        new OkHttpClient.Builder()
            .retryOnConnectionFailure(true) // 失败重发
            .readTimeout(5L, TimeUnit.SECONDS) // 读超时
            .writeTimeout(5L, TimeUnit.SECONDS) // 写超时
            .connectTimeout(5L, TimeUnit.SECONDS) // 连接超时
            .proxy(Proxy.NO_PROXY)
            .build();

    Request request =
        new Request.Builder()
            .url(this.url)
            .build();

    // The subprotocol header is added only for a non-empty protocol; otherwise the plain request
    // built above is used.
    if (FmStringUtil.isNotEmpty(this.protocol)) {
      request =
          new Request.Builder()
              .url(this.url)
              .header("Sec-WebSocket-Protocol", this.protocol)
              .build();
    }

    // These callbacks run on OkHttp's own threads, while retries are posted through handler.
    webSocket =
        client.newWebSocket(
            request,
            new WebSocketListener() {
              @Override
              public void onClosed(
                  WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d(TAG, "onClosed: code = " + code + ",reason = " + reason);
                // 断开连接后，安排重连
                scheduleReconnect();
              }

              @Override
              public void onClosing(
                  WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.d(TAG, "onClosing: code = " + code + ",reason = " + reason);
                // 应答服务端的关闭，再安排重连
                webSocket.close(1000, null);
                scheduleReconnect();
              }

              @Override
              public void onFailure(
                  final WebSocket webSocket,
                  final Throwable t,
                  final Response response) {
                super.onFailure(webSocket, t, response);
                Log.d(
                    TAG,
                    "onFailure: response = " + response + "" + t.getMessage());
                // 断开连接后，安排重连
                scheduleReconnect();
              }

              @Override
              public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                if (null != listener) {
                  listener.onMessage(channelId, text);
                }
                // Only text frames reschedule the heartbeat; binary frames below are forwarded
                // without it.
                scheduleHeartbeat();
              }

              @Override
              public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                if (null != listener) {
                  listener.onMessage(channelId, bytes);
                }
              }

              @Override
              public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                reconnecting = false;
                // Removes any pending post of the base class's reconnectTask once a socket is
                // open.
                handler.removeCallbacks(reconnectTask);
                // 连接已打开，取消重连
                if (null != listener) {
                  if (reconnectOpen) {
                    listener.onReconnectOpen(channelId);
                  } else {
                    listener.onOpen(channelId);
                  }
                }
                scheduleHeartbeat();
              }
            });

    // Shut down the dispatcher's executor
    client.dispatcher().executorService().shutdown();
  }

  /**
   * Runs from the handler after reconnectDelay. It goes on only while the flag set by
   * scheduleReconnect is still true and a socket exists. It calls the base scheduleReconnect
   * before connect, and connect then clears the flag.
   */
  private void retryConnect() {
    if (!connected || null == webSocket) {
      return;
    }

    super.scheduleReconnect();

    connect();
  }

  @Override
  public synchronized void close() {
    // After the base close, listener, url and protocol are cleared. Later callbacks therefore
    // deliver nothing, and a queued retry's connect returns at its url check.
    super.close();
    this.listener = null;
    this.url = null;
    this.protocol = null;
  }

  @Override
  protected void scheduleReconnect() {
    // Deduplicates retries. The first close, closing or failure callback sets connected true and
    // posts one retryConnect, and further calls return until connect clears the flag. Without a
    // socket there is nothing to retry.
    if (connected || null == webSocket) {
      return;
    }
    connected = true;
    handler.postDelayed(this::retryConnect, reconnectDelay);
  }

  @Override
  protected void reconnect() {
    // This override does not connect; it only asks the listener to show a disconnect tip for this
    // channel.
    if (null != listener) {
      listener.showDisconnectTip(channelId);
    }
  }

  public void init(
      final byte channelId,
      final String url,
      final String protocol,
      final IFmSocketListener listener) {
    // channelId tags every listener callback, so it is stored before the shared init runs.
    this.channelId = channelId;
    init(url, protocol, listener);
  }

  /**
   * 初始化WS，加连接
   *
   * @param url 地址
   * @param protocol 头信息
   * @param listener 事件监听器
   */
  public synchronized void init(
      final String url, final String protocol, final IFmSocketListener listener) {
    // An empty url returns before anything changes, so the previous url, protocol, listener and
    // socket are kept.
    if (FmStringUtil.isNullOrEmpty(url)) {
      return;
    }
    super.close();
    this.url = url;
    this.protocol = protocol;
    if (this.listener != null) {
      if (this.listener != listener) {
        this.listener = null;
      }
    }
    // Whatever the checks above find, the field ends up holding the listener passed in, which may
    // be null.
    this.listener = listener;

    connect();
  }

  /**
   * Serializes req to JSON with FmGsonUtil and passes it to the socket. It returns false for a
   * null req, no socket, null JSON or any exception.
   */
  public synchronized boolean sendRequest(final Object req) {
    if (null == req) {
      return false;
    }
    try {
      String text = FmGsonUtil.toJson(req);
      if (null == webSocket || text == null) {
        return false;
      }
      webSocket.send(text);
      return true;
    } catch (Exception ignored) {
    }

    return false;
  }
}
