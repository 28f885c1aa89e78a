/*
 * A no-op MessengerBase that returns a lazily created Messenger on a new Handler and ignores
 * updates, stores and broadcasts.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerStub extends MessengerBase {

    private Messenger messenger = null;

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void handleUpdate(Message msg) { }

    @Override
    public void handleStore(Message msg) { }

    @Override
    public void broadcastValue(String key, long value) { }
}
