/*
 * Runs one WebSocket connection through a SocketState machine guarded by this object's lock.
 * connect moves it from CLOSED to CONNECTING and starts the executor with connectCallback to
 * request a session. openConnection moves it to HANDSHAKING, onOpen to OPEN, and close, fail or
 * scheduleRetry move it through CLOSING and WAITING_TO_RECONNECT, with a reconnect timer 3000 ms
 * later that leads back to openConnection. Incoming text frames, and gzip-compressed binary
 * frames, are parsed as JSON and passed to the single listener; send gzips outgoing JSON.
 * WebSocketCallbacks and the task objects are each handed this client.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
    static final String TAG = SocketClient.class.getSimpleName();

    /**
     * Created once and installed on the executor again by each requestSession call.
     */
    private final ExecutorCallback connectCallback = new ConnectCallback(this);

    private final String url;
    private final ServiceProvider settings;
    final DelayedTask sessionRetry;
    private final UserState timers;
    private final WebSocketConnection socket;

    private ConnectionListener listener;

    private Timer reconnectTimer = null;
    SocketState state = SocketState.CLOSED;
    /**
     * Limits handshake-failure logging to one message until onOpen resets it after a successful
     * open.
     */
    private boolean failureLogged = false;

    /**
     * Creates a new client for the given server URL.
     *
     * @param url Server URL.
     */
    public SocketClient(String url, WebSocketFactory socketFactory, ServiceProvider settings) {
        int variant = BuildFlags.variant;
        this.url = url;
        this.settings= settings;
        this.timers = settings.getClock();
        List<String> protocols = Collections.emptyList();
        WebSocketCallbacks websocketListener = new WebSocketCallbacks(this);
        this.socket = socketFactory.create(URI.create(url), websocketListener, protocols);
        // The delayed task comes from the clock's factory and wraps a SessionRetryTask bound to
        // this client.
        this.sessionRetry = this.settings.getClock().createDelayedTask(new SessionRetryTask(this));
        // Non-default build variants flip the shared logger flag.
        if (variant != 0) {
            Logger.flag = !Logger.flag;
        }
    }

    public void setListener(ConnectionListener listener, boolean connect) {
        synchronized(this) {
            // A listener can be set only once; a second call throws IllegalStateException, even
            // with the same listener.
            if (this.listener != null) {
                throw new IllegalStateException("");
            }
            this.listener = listener;

            if (connect) {
                // connect takes the same lock again, which Java monitors allow because they are
                // reentrant.
                connect();
            }
        }
    }

    /**
     * Open a connection to the server immediately.
     */
    final void openConnection() {
        synchronized(this) {
            // The reconnect timer is the expected caller; other states are warned about but still
            // proceed, except CLOSED.
            if (this.state != SocketState.WAITING_TO_RECONNECT) {
                Logger.warn(TAG, "" + this.state);
            }
            // In CLOSED, for example after forceClose, a timer that fires late opens nothing.
            if (this.state == SocketState.CLOSED) {
                Logger.debug(TAG, "");
                return;
            }

            this.state = SocketState.HANDSHAKING;

            this.socket.connect();
        }
    }

    final void onOpen() {
        synchronized(this) {
            // A socket that finishes opening after the client was set to CLOSED is shut at once;
            // in CLOSING, the close already requested stands and the listener is not told.
            if (this.state == SocketState.CLOSED) {
                this.socket.close();
                return;
            } else if (this.state == SocketState.CLOSING) {
                return;
            } else if (this.state != SocketState.HANDSHAKING) {
                Logger.warn(TAG, "" + this.state);
            }

            // A successful open makes the next handshake failure worth logging again.
            this.failureLogged = false;
            this.state = SocketState.OPEN;
            DebugLog.markConnected();
        }

        Logger.info(TAG, "");

        // The listener runs after the lock is released, so its work does not hold up other
        // threads' state checks.
        this.listener.onOpen();
    }

    void onTextMessage(String message) {
        synchronized(this) {
            // The state is checked under the lock but the message is handled after release, so a
            // close that lands in between does not stop a message already accepted.
            if (this.state != SocketState.OPEN) {
                Logger.debug(TAG, "" + message);
                return;
            }
        }

        try {
            JSONObject decoded = new JSONObject(message);
            DebugLog.log("", decoded);
            this.listener.onMessage(decoded);
        } catch (JSONException jsonException) {
            Logger.error(TAG, "", jsonException);
        }
    }

    void onBinaryMessage(byte[] message) {
        synchronized(this) {
            if (this.state != SocketState.OPEN) {
                Logger.debug(TAG, "");
                return;
            }
        }

        try {
            // A frame that fails to decompress is dropped with a verbose log; one that
            // decompresses to invalid JSON is logged as an error.
            String json = CryptoUtil.gzipDecompress(message);
            JSONObject decoded = new JSONObject(json);
            DebugLog.log("", decoded);
            this.listener.onMessage(decoded);
        } catch (IOException e) {
            Logger.verbose(TAG, "");
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
    }

    private synchronized void logDisconnect() {
        // Intended closes and a closed client log nothing; handshake failures log once until a
        // successful open, while a drop from OPEN always logs and sets the flag.
        if (this.state == SocketState.CLOSING) {
            return;
        }
        if (this.state == SocketState.CLOSED) {
            return;
        }
        if (this.failureLogged && this.state == SocketState.HANDSHAKING) {
            return;
        }
        this.failureLogged = true;

        String message;
        if (this.state == SocketState.HANDSHAKING) {
            message = "";
            if (BuildFlags.variant != 0) {
                message = "";
            }
        } else {
            message = "";
        }
        Logger.info(TAG, message + "");
    }

    void scheduleRetry(int code, String reason) {
        ConnectionListener listener = null;
        try {
            synchronized(this) {
                // The listener is captured under the lock and told in the finally block, so
                // onClose fires on every call with a listener set, including the CLOSED branch
                // that only stops the session.
                listener = this.listener;

                if (this.state == SocketState.CLOSED) {
                    this.stopSession();
                    return;
                } else {
                    this.logDisconnect();

                    this.state = SocketState.WAITING_TO_RECONNECT;
                    // Cancelling the old timer keeps at most one reconnect pending; a fresh Timer
                    // is armed each time.
                    if (this.reconnectTimer != null) {
                        this.reconnectTimer.cancel();
                    }
                    this.reconnectTimer = this.timers.newTimer();
                    this.reconnectTimer.schedule(new ReconnectTimerTask(this), 3000);
                }
            }
        } finally {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    final void onTimerFired() {
        synchronized(this) {
            // The timer that just fired is cancelled and cleared before reconnecting, and
            // Timer.cancel ends its background thread.
            if (this.reconnectTimer != null) {
                this.reconnectTimer.cancel();
            }
            this.reconnectTimer = null;
            this.openConnection();
        }
    }

    private synchronized void handleError(Exception exception) {
        // An error during an intended close or after closing is logged at info; during a handshake
        // it is logged once, and in any other state it is logged as an error.
        if (this.state == SocketState.CLOSING) {
            Logger.info(TAG, "", exception);
            return;
        }
        if (this.state == SocketState.CLOSED) {
            Logger.info(TAG, "", exception);
            return;
        }
        if (this.state == SocketState.HANDSHAKING) {
            if (failureLogged) {
                return;
            }
            failureLogged = true;
            Logger.info(TAG, "");
            return;
        }

        Logger.error(TAG, "", exception);
    }

    final void fail(Exception exception) {
        // Logging happens before close so that it sees the state the error arrived in, before
        // close changes it.
        handleError(exception);
        this.close();
    }

    public boolean isOpen() {
        // Reads the state without the lock, so the answer may already be stale when the caller
        // acts on it.
        return this.state == SocketState.OPEN;
    }

    /**
     * Close the socket connection. No-op if it's already closed.
     */
    public void close() {
        int variant = BuildFlags.variant;
        synchronized(this) {
            if (this.state == SocketState.CLOSED) {
                // Socket was already closed. This is fine.
                return;
            }
            if (this.state == SocketState.HANDSHAKING) {
                DebugLog.markDisconnected();
                // Trace for a close during a handshake: the state becomes CLOSING, scheduleRetry
                // sees it is not CLOSED, so logDisconnect returns silently and the state becomes
                // WAITING_TO_RECONNECT with a timer set for 3000 ms; a reconnect still follows,
                // and onClose runs while this lock is held.
                this.state = SocketState.CLOSING;
                this.scheduleRetry(-1234567, "");
                if (variant == 0) {
                    return;
                }
            }
            if (this.state == SocketState.OPEN) {
                DebugLog.markDisconnected();
                // From OPEN, only the socket close is requested here; the state stays CLOSING
                // until a later callback changes it.
                this.state = SocketState.CLOSING;
                this.socket.close();
                if (variant == 0) {
                    return;
                }
            }
            // Reached in the default variant from CONNECTING, CLOSING or WAITING_TO_RECONNECT,
            // which close leaves unchanged, so a reconnect timer that is already set still fires.
            Logger.debug(TAG, "");
        }
    }

    /**
     * Close the socket immediately, skipping retry logic.
     */
    public void forceClose() {
        synchronized(this) {
            // Sets CLOSED from any state without cancelling reconnectTimer; openConnection's
            // CLOSED check is what stops a pending reconnect.
            DebugLog.markDisconnected();
            this.socket.close();
            this.state = SocketState.CLOSED;
        }
    }

    /**
     * Open a socket connection.
     */
    public void connect() {
        synchronized(this) {
            // Only a CLOSED client can start connecting, so calls in any other state are warned
            // about and ignored.
            if (this.state != SocketState.CLOSED) {
                Logger.warn(TAG, "");
                return;
            }
            this.state = SocketState.CONNECTING;
            this.requestSession();
        }
    }

    final void requestSession() {
        // The callback is installed before start so that the executor has it when it begins.
        this.settings.getExecutor().setCallback(this.connectCallback);
        this.settings.getExecutor().start();
    }

    /**
     * Stop the current session.
     */
    final void stopSession() {
        this.settings.getExecutor().stop();
    }

    public void send(JSONObject data) {
        synchronized(this) {
            // Data sent while not OPEN is dropped, and the whole payload is written to the warning
            // log.
            if (this.state != SocketState.OPEN) {
                Logger.warn(TAG, "" + data.toString());
                return;
            }
        }
        DebugLog.log("", data);
        try {
            // Outgoing data is gzipped and sent as binary, the mirror of onBinaryMessage.
            byte[] compressed = CryptoUtil.gzipCompress(data.toString());
            this.socket.send(compressed);
        } catch (IOException exception) {
            Logger.error(TAG, "", exception);
        }
    }

    String getUrl() {
        return this.url;
    }
}
