/*
 * Connects socket callbacks to its ServerSyncManager: an open pushes the variables and then the
 * keys, each message goes to handleCommand together with the owner's task runner, and a close is
 * only logged.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Listens to the dashboard socket for a {@link ServerSyncManager}: sends the declared variables and the attribute
 * keys when the socket opens, and hands each message of the dashboard to {@link ServerSyncManager#handleCommand}.
 */
final class ServerSyncListener implements ConnectionListener {
   private static final String TAG = ServerSyncListener.class.getSimpleName();

   final ServerSyncManager owner;

   ServerSyncListener(ServerSyncManager owner) {
      this.owner = owner;
   }

   @Override
   public void onOpen() {
      // Variables are sent before keys on every open.
      owner.sendVariables();
      owner.sendKeys();
   }

   @Override
   public void onMessage(JSONObject message) {
      owner.handleCommand(message, owner.taskRunner);
   }

   @Override
   public void onClose() {
      Logger.info(TAG, "Dashboard socket closed");
   }
}
