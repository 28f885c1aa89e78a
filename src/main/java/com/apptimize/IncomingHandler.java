/*
 * Dispatches each incoming message by its what code to the matching MessengerHub method, one at a
 * time on the looper given to the constructor.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages the processes send to the hub, on the hub's looper thread.
 */
final class IncomingHandler extends Handler {

   /** codes of the messages sent to the hub (the hub's answers use 1 to 5, see MessengerHub) */
   static final int REGISTER = 1;
   static final int UPDATE = 2;
   static final int STORE = 3;
   static final int LOCK = 4;
   static final int UNLOCK = 5;
   /**
    * STOP passes no message to the hub; it only triggers notifyStopped.
    */
   static final int STOP = 6;

   private final MessengerHub hub;

   IncomingHandler(MessengerHub hub, Looper looper) {
      super(looper);
      this.hub = hub;
   }

   @Override
   public void handleMessage(Message msg) {
      switch (msg.what) {
         case REGISTER:
            hub.handleRegister(msg);
            break;
         case UPDATE:
            hub.handleUpdate(msg);
            break;
         case STORE:
            hub.handleStore(msg);
            break;
         case LOCK:
            hub.handleLock(msg);
            break;
         case UNLOCK:
            hub.handleUnlock(msg);
            break;
         case STOP:
            hub.notifyStopped();
            break;
         // Unknown codes fall through to Handler's own handleMessage, which does nothing, so they
         // never reach the hub.
         default:
            super.handleMessage(msg);
            break;
      }
   }
}
