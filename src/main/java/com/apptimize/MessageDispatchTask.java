/*
 * Wraps one Message so the owner's processMessage can run later on whichever thread executes this
 * Runnable.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask implements Runnable {

    final MessageHandler owner;
    final Message msg;

    MessageDispatchTask(MessageHandler owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.processMessage(msg);
    }
}
