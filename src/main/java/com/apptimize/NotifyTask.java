/*
 * Sends the hub a store message for one operation. The message holds the data bundle
 * ConfigRegistry builds from the key, operation, local checksum and arguments, plus the key and
 * operation themselves.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

/**
 * Run by the hub when an operation replayed in its process left another checksum than in the process that sent it:
 * hands the operation to every process through the hub's store, which also replays it to processes that register later.
 */
final class NotifyTask implements Runnable {
   private final MessengerHub hub;
   private final String key;
   private final String op;
   private final Object[] args;
   private final long remoteChecksum;
   private final long localChecksum;

   NotifyTask(MessengerHub hub, String key, String op, Object[] args, long remoteChecksum, long localChecksum) {
      this.hub = hub;
      this.key = key;
      this.op = op;
      this.args = args;
      this.remoteChecksum = remoteChecksum;
      this.localChecksum = localChecksum;
   }

   @Override
   public void run() {
      // The local checksum goes into the bundle. The remote checksum is kept only for the failure
      // log.
      Bundle data = ConfigRegistry.updateData(key, op, localChecksum, args);
      data.putString(MessengerHub.strings[12], key);
      data.putString(MessengerHub.strings[11], op);
      Message msg = Message.obtain();
      // STORE makes the hub's handler keep the operation and spread it to the processes.
      msg.what = IncomingHandler.STORE;
      msg.setData(data);
      try {
         hub.getMessenger().send(msg);
      } catch (RemoteException e) {
         // A failed send is logged and dropped; it is not retried or rethrown.
         Logger.error(MessengerHub.tag, key + " " + op + " " + remoteChecksum, e);
      }
   }
}
