/*
 * Base for a WebSocket client that keeps the connection alive with timed heartbeats and delayed
 * reconnects, all posted to the main thread. Each heartbeat sends a message and arms a pong
 * timeout that cancels the socket unless scheduleHeartbeat clears it first. A reconnect calls the
 * subclass's reconnect once per scheduling.
 */
package app.resource;

import android.os.Handler;
import android.os.Looper;

import okhttp3.WebSocket;

public abstract class WsHeartbeatClient {
    protected boolean connected;
    protected boolean reconnecting;
    protected Handler handler;
    protected WebSocket webSocket;
    /**
     * All three delays are in milliseconds, as Handler.postDelayed expects.
     */
    protected int heartbeatDelay = 8000;
    protected int pongTimeout = 8000;
    protected int reconnectDelay = 2000;
    protected Runnable reconnectTask;
    public WsHeartbeatClient(){
        handler = new Handler(Looper.getMainLooper());
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                // Re-checking the flag means a close() between scheduling and running suppresses
                // the reconnect.
                if(reconnecting){
                    reconnect();
                }
            }
        };
    }
    private final Runnable cancelTask = () -> cancelSocket();
    private final Runnable heartbeatTask = () -> { heartbeat(); };
    protected abstract void reconnect();
    private void cancelSocket() {
        try { if (webSocket != null) webSocket.cancel(); } catch(Exception ignore) {}
    }
    protected String getHeartbeatMessage(){
        return "{\"func_id\":999 ,\"request_id\":222}";
    }
    /**
     * The timeout is posted before sending, so a reply handled through scheduleHeartbeat can clear
     * it. Each heartbeat runs once and repeats only when scheduleHeartbeat is called again.
     */
    private void heartbeat() {
        handler.postDelayed(cancelTask, pongTimeout);
        sendHeartbeatMessage();
    }
    private void sendHeartbeatMessage() {
        try { if (webSocket != null) webSocket.send(getHeartbeatMessage());     } catch(Exception ignore) {}
    }
    protected synchronized void close() {
        connected = false;
        reconnecting = false;
        try { if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }     } catch(Exception ignore) {}
        if (handler != null) {
            handler.removeCallbacks(heartbeatTask);
            handler.removeCallbacks(cancelTask);
            handler.removeCallbacks(reconnectTask);
        }
    }
    protected void scheduleHeartbeat() {
        handler.removeCallbacks(heartbeatTask);
        handler.removeCallbacks(cancelTask);
        if (webSocket == null) return;
        handler.postDelayed(heartbeatTask, heartbeatDelay);
    }
    protected void scheduleReconnect() {
        // At most one reconnect is pending at a time, and only for a socket that was connected.
        if (reconnecting || !connected || webSocket == null) return;
        reconnecting = true;
        handler.postDelayed(reconnectTask, reconnectDelay);
    }
}
