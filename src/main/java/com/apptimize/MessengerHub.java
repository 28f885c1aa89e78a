/*
 * Relays messages between the app's processes over Android Messengers from a handler on its own
 * looper thread. Registered processes are kept by pid with their reply messengers. Store bundles
 * are remembered and replayed to processes that register later. A per-key set of pids keeps an
 * update from being echoed back to its sender, and ownerPid acts as a single cross-process lock.
 * The message codes sent are 1 for a value broadcast, 2 for a store, 3 for a lock reply, 4 for a
 * registration acknowledgement and 5 for stopped.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hub class for communication between the app's processes
 */
class MessengerHub extends MessengerBase {
    private final UserState clock;
    private final int myPid;
    private final Context context;
    private final ConfigRegistry configRegistry;
    static final String tag = MessengerHub.class.getSimpleName();

    /** pids of all registered processes */
    private Set<Integer> pids = new HashSet<Integer>();

    /** messengers associated with registered pids */
    private Map<Integer, Messenger> messengers = new HashMap<Integer, Messenger>();

    /** stored bundles by config id and key, replayed to newly registered processes */
    private Map<String, Bundle> bundles = new HashMap<String, Bundle>();

    /** messenger to accept incoming messages */
    private Messenger messenger = null;

    /** worker thread that will handle the messages */
    private LooperThread looperHolder;

    /** flag to indicate stopped state */
    private boolean stopped = false;

    /** map used to track dispatched ops - pids that already have op are not notified */
    private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

    /** pid that currently holds the lock, 0 if none */
    private int ownerPid = 0;


    public MessengerHub(ConfigRegistry configRegistry, Context context, UserState clock) {
        super();
        this.configRegistry = configRegistry;
        this.context = context;
        this.clock = clock;
        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The looper thread and messenger are created on the first call only. Later calls return
        // the same messenger.
        if (this.messenger == null) {

            this.looperHolder = LooperThread.create();

            // handler for incoming messages
            Handler handler = new IncomingHandler(this, this.looperHolder.getLooper());
            this.messenger = new Messenger(handler);
        }
        return this.messenger;
    }

    /**
     * Creates the key's set on first use, so callers can add or clear it without null checks. A
     * cleared set stays in the map.
     */
    private Set<Integer> getPidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }
        return pidsByKey.get(key);
    }

    /**
     * Makes at most three attempts. It sleeps 30 ms and retries only on API 15 or later and only
     * when the exception is the Compat retryable type. Other failures are logged once and the
     * message is dropped. A third retryable failure ends the loop without logging.
     */
    private void sendWithRetry(Messenger messenger, Message msg) {
        int retries = 0;
        boolean needRetry = true;
        while (needRetry && retries < 3) {
            needRetry = false;
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && Compat.retryableExceptionClass.isAssignableFrom(ex.getClass())) {
                    needRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {

                    }
                } else {
                    Logger.error(MessengerHub.tag, strings[4], ex);
                }
            }
            retries++;
        }
    }

    /**
     * Stores the reply messenger under the sender's pid, replacing any earlier one, and always
     * acknowledges with what=4. If the hub has stopped, it sends what=5 and returns. Otherwise it
     * replays every stored bundle as what=2 so the new process catches up.
     */
    public void handleRegister(Message msg) {
        int pid = msg.getData().getInt(strings[13]);
        pids.add(pid);
        messengers.put(pid, msg.replyTo);
        Message reply = Message.obtain();
        reply.what = 4;
        sendWithRetry(msg.replyTo, reply);
        if (stopped) {
            Message stopMessage = Message.obtain();
            stopMessage.what = 5;
            sendWithRetry(msg.replyTo, stopMessage);
            return;
        }
        for (Map.Entry<String, Bundle> entry : bundles.entrySet()) {
            Message notify = Message.obtain();
            notify.what = 2;
            notify.setData(entry.getValue());
            sendWithRetry(msg.replyTo, notify);
        }
    }

    @Override
    public void handleUpdate(Message msg) {
        Bundle data = msg.getData();
        String key = data.getString(strings[8]);
        String op = data.getString(strings[7]);
        long remoteChecksum = data.getLong(strings[10]);
        Object[] args = (Object[]) data.getSerializable(strings[6]);
        ScriptInvoker invoker = configRegistry.getInvoker(key);
        int pid = data.getInt(strings[5]);

        // remember which pids sent an update for this key
        // to protect against send loops
        getPidsFor(key).add(pid);

        // Updates from this process were already applied here, so they only get the flush below.
        if (pid != myPid) {
            // update from another process, notify the other processes
            long localChecksum = invoker.apply(op, args);
            // A resend is scheduled only when the sender is the sole pid recorded for the key and
            // the checksums differ. Example: pid 200 sends checksum 7, the local apply yields 9,
            // and the set is {200}, so the task warns and posts a NotifyTask. Adding myPid makes
            // the size 2, so further updates for the key do not post again until broadcastValue
            // clears the set.
            if (getPidsFor(key).size() == 1 && remoteChecksum != localChecksum) {
                getPidsFor(key).add(myPid); // we're already notifying them
                Logger.warn(MessengerHub.tag, String.format(strings[9],
                        op, key, Arrays.toString(args), remoteChecksum, localChecksum));
                clock.post(ThreadPools.worker, new NotifyTask(this,
                        key, op, args, remoteChecksum, localChecksum));
            }
        }
        invoker.getStore().flush();
    }

    @Override
    public void handleStore(Message msg) {
        // Message.obtain(msg) copies the incoming message with its data, so every live registered
        // process, including the sender, receives the store as what=2.
        Message reply = Message.obtain(msg);
        reply.what = 2;
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            sendWithRetry(entry.getValue(), reply);
        }
        Bundle data = msg.getData();
        String key = data.getString(strings[12]);
        String configId = data.getString(strings[11]);
        // Keyed by config id followed by key. A later store for the same pair replaces the bundle
        // that handleRegister replays.
        bundles.put(configId + "" + key, data);
    }

    /**
     * The lock is granted (arg1 = 1) when it is free or already held by the requesting pid in
     * arg1, and refused (arg1 = 0) otherwise. Example: with no owner, pid 300 gets it; pid 400 is
     * then refused. Repeat grants are not counted.
     */
    final void handleLock(Message msg) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (ownerPid == msg.arg1 || ownerPid == 0) {
            ownerPid = msg.arg1;
            reply.arg1 = 1;
        }
        sendWithRetry(msg.replyTo, reply);
    }

    final void handleUnlock(Message msg) {
        // Only the holder can release the lock. Unlocks from other pids are ignored, and one
        // unlock frees the lock however many grants preceded it.
        if (ownerPid == msg.arg1) {
            ownerPid = 0;
        }
    }

    final void notifyStopped() {
        // Only the first call sends what=5. Processes that register afterwards receive it from
        // handleRegister instead.
        if (!stopped) {
            stopped = true;
            Message reply = Message.obtain();
            reply.what= 5;
            for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
                sendWithRetry(entry.getValue(), reply);
            }
        }
    }

    /**
     * Drops registered pids and their messengers when ActivityManager no longer lists them. If the
     * process list is null, it logs and removes nothing. The pidsByKey sets are not touched.
     */
    private void pruneDeadProcesses() {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(strings[3]);
        List<ActivityManager.RunningAppProcessInfo> procInfos =
                activityManager.getRunningAppProcesses();
        if (procInfos == null) {
            Logger.warn(MessengerHub.tag, strings[2]);
            return;
        }
        Set<Integer> activePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            activePids.add(processInfo.pid);
        }
        Iterator<Integer> iterator = pids.iterator();
        while (iterator.hasNext()) {
            Integer pid = iterator.next();
            if (!activePids.contains(pid)) {
                iterator.remove();
                messengers.remove(pid);
            }
        }
    }

    private boolean isOwnedOnlyBy(int pid, String key) {
        return getPidsFor(key).size() == 1 && getPidsFor(key).contains(pid);
    }

    /**
     * Sends the key and value as what=1 to every live registered process except this one and
     * except a pid that alone sent updates for the key. Example: with set {200}, pid 200 is
     * skipped and 300 receives it; with set {200, myPid}, both receive it. The set is then cleared
     * so the next update starts fresh.
     */
    @Override
    public void broadcastValue(String key, long value) {
        pruneDeadProcesses();

        Bundle data = new Bundle();
        data.putString(strings[1], key);
        data.putLong(strings[0], value);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        // skip this process and a process that alone sent the update for this key
        for (Map.Entry<Integer, Messenger> entry : messengers.entrySet()) {
            if (!entry.getKey().equals(myPid)
                    && !isOwnedOnlyBy(entry.getKey(), key)) {
                sendWithRetry(entry.getValue(), msg);
            }
        }
        getPidsFor(key).clear();
    }

    static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("")};

    /** Decodes a string that is stored XOR-encoded in the class file. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
