/*
 * Keeps one socket connection to a remote server and exchanges JSON messages with it. Whether the
 * connection may be open depends on three flags: shutdown, disabled and inBackground. connect(),
 * setInBackground and setDisabled check these flags before they open or close the transport.
 * Incoming commands reach handleCommand, which matches the command name against entries of the
 * strings table and passes the work to the session manager, the data store or the optional
 * CommandHandler. Outgoing messages are built as JSONObjects. Some are sent at once, and others
 * are held in pendingEvents until the ready command sets the ready flag and flushes them.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSyncManager {
    static final String logTag = ServerSyncManager.class.getSimpleName();

    /**
     * Each entry is decoded once, when the class initializes. The code refers to JSON keys,
     * command names and log texts only by their index here, so reordering entries changes what
     * every use site matches or writes.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    private final SessionManager sessionManager;
    private final DataStore dataStore;
    final String appKey;
    final String deviceId;
    final String deviceName;
    final SocketClient transport;
    ReentrantTaskRunner taskRunner;
    CommandHandler commandHandler;
    /**
     * Holds messages from sendOrQueue until the ready command arrives. It is capped at 10 entries,
     * and flushQueue empties it.
     */
    private final BoundedQueue<JSONObject> pendingEvents = new BoundedQueue<>(10);
    /**
     * In this file it is only ever set to true, by the ready command, so queueing stops for good
     * after the first ready command.
     */
    private boolean ready = false;
    /**
     * Starts true, so connect() does not open the transport until setInBackground(false) has been
     * called.
     */
    private boolean inBackground = true;
    private boolean disabled;
    /**
     * One-way: nothing here clears it, so once shutdown() runs, no later enable or foreground call
     * reconnects.
     */
    private boolean shutdown = false;
    static int callDepth;

    // stored text is XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Synchronized, because sendOrQueue may read the flag on another thread than the one handling
     * the ready command.
     */
    private synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private synchronized boolean isReady() {
        return ready;
    }

    /**
     * Only stores its arguments and registers a SyncCallback bound to this manager. It does not
     * connect: connect() must be called afterwards.
     */
    public ServerSyncManager(String appKey, String deviceId, String deviceName, SocketClient transport,
                             SessionManager sessionManager, DataStore dataStore, ReentrantTaskRunner taskRunner, boolean disabled) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.transport = transport;
        this.sessionManager = sessionManager;
        this.dataStore = dataStore;
        this.taskRunner = taskRunner;
        this.disabled = disabled;
        sessionManager.addTrackingListener(new SyncCallback(this));
    }

    /**
     * Installs a new listener each call and tells the transport whether connecting is allowed
     * right now, using the same three-flag test as connectIfAllowed.
     */
    public synchronized void connect() {
        boolean connect = !shutdown && !disabled && !inBackground;
        transport.setListener(new ServerSyncListener(this), connect);
    }

    public void registerListener(ForegroundMonitor host) {
        host.addListener(new ListenerCallback(this));
    }

    public void setCommandHandler(CommandHandler commandHandler) {
        this.commandHandler = commandHandler;
    }

    /**
     * The delegate set before setup: when it handles the dashboard's commands, it gets them.
     */
    public void setDelegate(Object delegate) {
        if (delegate instanceof CommandHandler) {
            setCommandHandler((CommandHandler) delegate);
        }
    }

    /**
     * Unlike setDisabled, it has no early return, so each repeated foreground call reaches
     * transport.connect() again when connecting is allowed.
     */
    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            disconnect();
        } else {
            connectIfAllowed();
        }
    }

    /**
     * The early return on an unchanged value avoids closing or reconnecting the transport for
     * nothing.
     */
    public synchronized void setDisabled(boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            disconnect();
        } else {
            connectIfAllowed();
        }
    }

    /**
     * Turns the dashboard connection off, for the given reason.
     */
    public synchronized void setDisabledReason(String reason) {
        // Logs the reason even when already disabled; in that case setDisabled returns early, so
        // only the warning happens.
        Logger.warn(logTag, reason);
        setDisabled(true);
    }

    /**
     * The user's attributes changed: the dashboard gets the new attribute keys.
     */
    public void onAttributesChanged() {
        // Skipped while the transport is closed; the keys are not queued for later.
        if (isConnected()) {
            sendKeys();
        }
    }

    public synchronized void shutdown() {
        // The flag is set before the transport is closed, so connectIfAllowed sees it and will not
        // reopen.
        this.shutdown = true;
        disconnect();
    }

    private void disconnect() {
        transport.forceClose();
    }

    /**
     * Called with the lock already held from the synchronized setters; the reentrant monitor lets
     * it lock again.
     */
    private synchronized void connectIfAllowed() {
        if (!shutdown && !disabled && !inBackground) {
            transport.connect();
        }
    }

    public void handleCommand(final JSONObject jsonObject, final ReentrantTaskRunner taskRunner) {
        // The command name sits under entry 30. Branches are tested in order, and any name that
        // matches none of them logs a warning and closes the transport.
        final String command = jsonObject.optString(strings[30]);
        if (command == null) {
            Logger.debug(logTag, strings[15]);
            transport.close();
            return;
        }

        if (command.equals(strings[32])) {
            // The session is reset before the handler refreshes, so the refresh sees the cleared
            // state.
            sessionManager.reset();
            if (commandHandler != null) {
                commandHandler.refresh();
            }
        } else if (command.equals(strings[39])) {
            logMessage(jsonObject);
        } else if (command.equals(strings[25])) {
            notSupported(jsonObject);
        } else if (command.equals(strings[14])) {
            resetSession();
        } else if (command.equals(strings[23])) {
            // nothing to do for this command
        } else if (command.equals(strings[24])) {
            dataStore.fetchNow();
        } else if (command.equals(strings[40])) {
            if (commandHandler != null) {
                commandHandler.a(jsonObject);
            } else {
                Logger.error(logTag, strings[18]);
            }
        } else if (command.equals(strings[37])) {
            if (commandHandler != null) {
                commandHandler.e(jsonObject);
            } else {
                Logger.error(logTag, strings[22]);
            }
        } else if (command.equals(strings[19])) {
            if (commandHandler != null) {
                commandHandler.b(jsonObject);
            } else {
                Logger.error(logTag, strings[36]);
            }
        } else if (command.equals(strings[38])) {
            if (commandHandler != null) {
                commandHandler.d(jsonObject);
            } else {
                Logger.error(logTag, strings[12]);
            }
        } else if (command.equals(strings[16])) {
            if (commandHandler != null) {
                // f runs before refresh, so the refresh reflects what f changed.
                commandHandler.f(jsonObject);
                commandHandler.refresh();
            } else {
                Logger.error(logTag, strings[31]);
            }
        } else if (command.equals(strings[44])) {
            // The flag is set first so that sendOrQueue stops queueing from here on; flushQueue
            // then sends what was held earlier.
            setReady(true);
            SyncState.onReady();
            flushQueue();
        } else if (command.equals(strings[34])) {
            if (commandHandler != null) {
                commandHandler.c(jsonObject);
            } else {
                Logger.error(logTag, strings[43]);
            }
        } else if (command.equals(strings[28])) {
            try {
                // Parses the object under entry 35, applies it to the session, and replies with
                // the records built from its notifications. The ConfigSnapshot captures the
                // current session state with SdkParameters.EMPTY and -1. Either exception type is
                // logged and no reply is sent.
                ExperimentConfig serverResponse = ExperimentConfig.fromJson(jsonObject.getJSONObject(strings[35]), taskRunner);
                sessionManager.applyUserData(serverResponse);
                sendRecords(serverResponse.getNotifications(), new ConfigSnapshot(sessionManager.getParticipantProvider(), sessionManager.getCustomAttributes(), sessionManager.getDeviceAttributes(), sessionManager.getSettings(), sessionManager.getSessionData(), sessionManager.getGroups(), SdkParameters.EMPTY, -1));
            } catch (MissingValueException e) {
                Logger.error(logTag, strings[42], e);
            } catch (JSONException e) {
                Logger.error(logTag, strings[17], e);
            }
        } else if (command.equals(strings[11])) {
            sendKeys();
        } else if (command.equals(strings[27])) {
            // optInt gives 0 when the field is absent, so a missing code takes the else branch,
            // which only closes the transport; code 8 shuts the manager down.
            final int code = jsonObject.optInt(strings[33]);
            if (code == 8) {
                shutdown();
                // When the transport URL equals entry 13, the log omits the URL; otherwise it
                // appends entry 20 followed by the URL.
                final String url = strings[13].equals(transport.getUrl()) ? "" : (strings[20] + transport.getUrl());
                Logger.error(logTag, strings[26] + url + strings[41]);
            } else {
                Logger.warn(logTag, strings[21] + jsonObject);
                transport.close();
            }
        } else {
            Logger.warn(logTag, strings[29] + jsonObject);
            transport.close();
        }
    }

    public boolean isConnected() {
        return transport.isOpen();
    }

    /**
     * Wraps the payload under entry 8, next to the fixed pair of entries 9 and 10, and sends it at
     * once whatever the ready flag is. On a JSON error the message is logged and dropped.
     */
    public void send(JSONObject jsonObject) {
        JSONObject object = new JSONObject();
        try {
            object.put(strings[9], strings[10]);
            object.put(strings[8], jsonObject);
            transport.send(object);
        } catch (JSONException e) {
            Logger.info(logTag, strings[7], e);
        }
    }

    public void sendOrQueue(JSONObject object) {
        if (isReady()) {
            send(object);
        } else {
            pendingEvents.add(object);
        }
    }

    private void flushQueue() {
        // drain empties the queue and returns its contents, so each held message is sent once.
        for (JSONObject jsonObject : pendingEvents.drain()) {
            send(jsonObject);
        }
    }

    public void logMessage(JSONObject jsonObject) {
        try {
            // getString throws when the key is missing, and that case is logged instead of
            // propagating.
            String message = jsonObject.getString(strings[1]);
            Logger.info(logTag, strings[2] + message);
        } catch (JSONException e) {
            Logger.info(logTag, strings[0], e);
        }
    }

    private void notSupported(JSONObject jObject) {
        // The exception is not caught in handleCommand, so it reaches whoever delivered the
        // command.
        throw new UnsupportedOperationException(strings[45]);
    }

    private void resetSession() {
        sessionManager.reset();
    }

    public void sendEvent(String name, EventProperties category, Map<String, Object> metadata) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(strings[49], strings[48]);
            jsonObject.put(strings[46], name);
            jsonObject.put(strings[50], category.getKey());

            // Builds a new JSONObject from the metadata map's entries. The event goes through
            // send, not the queue, so it is sent even before ready.
            JSONObject meta = new JSONObject(metadata);
            jsonObject.put(strings[47], meta);

            send(jsonObject);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[51]);
        }
    }

    public void sendNotice(String notice) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(strings[3], strings[4]);
            jsonObject.put(strings[5], notice);

            // Goes through the queue, so a notice made before the ready command waits for it.
            sendOrQueue(jsonObject);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[6]);
        }
    }

    public void sendParticipation(long experimentId) {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(strings[61], strings[60]);
            jsonObject.put(strings[62], experimentId);

            sendOrQueue(jsonObject);
            // Logged right after sendOrQueue, whether the message was sent or only queued.
            Analytics.logStep(strings[64]);

        } catch (JSONException e) {
            Logger.debug(logTag, strings[63]);
        }
    }

    public void sendRecords(List<NotificationItem> records, ConfigSnapshot clientinfo) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[54], strings[52]);
            JSONArray data = new JSONArray();
            for (NotificationItem experimentRecord : records) {
                // Records whose getExpirationTime is null are skipped. An empty or fully skipped
                // list still sends an empty array under entry 55.
                Long variantId = experimentRecord.getExpirationTime();
                if (variantId != null) {
                    data.put(new VariableEntry(this, variantId, experimentRecord, clientinfo));
                }
            }
            object.put(strings[55], data);
            send(object);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[53]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[68], strings[66]);
            JSONArray data = new JSONArray();
            // Only the attribute names of the current identity are sent, not their values. The
            // message goes straight to the transport, without send's envelope or the ready queue.
            for (String key : sessionManager.getAttributesOf(Identity.current()).keySet()) {
                data.put(key);
            }
            object.put(strings[65], data);
            transport.send(object);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[67]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[58], strings[57]);
            JSONArray data = new JSONArray();
            for (Object list : VariableRegistry.getVariables().values()) {
                // Each registry value is cast to a list of variables; every variable is sent with
                // its type and default value, straight to the transport like sendKeys.
                for (ApptimizeVar var : (List<ApptimizeVar>) list) {
                    String type = VariableUtils.getType(var);
                    Object value = VariableUtils.getDefaultValue(var);
                    data.put(new VariableJson(this, var, type, value));
                }
            }
            object.put(strings[56], data);
            transport.send(object);
        } catch (JSONException e) {
            Logger.debug(logTag, strings[59]);
        }
    }

}
