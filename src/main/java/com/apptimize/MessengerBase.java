/*
 * Abstract contract shared by hub and stub. It covers the messenger the processes send to,
 * replaying updates, storing bundles for every process and broadcasting checksums.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Link between the app's processes: the hub in the process that hosts it, a stub otherwise.
 */
abstract class MessengerBase {

   /**
    * The constructor is package-private, so only classes in this package can subclass it.
    */
   MessengerBase() {
   }

   /** the messenger that accepts the messages of the processes */
   public abstract Messenger getMessenger();

   /** an operation applied in one process, to replay here */
   public abstract void handleUpdate(Message msg);

   /** a bundle to hand to every process, kept for the processes that register later */
   public abstract void handleStore(Message msg);

   /** sends a component's checksum to the other processes */
   public abstract void broadcastValue(String key, long value);
}
