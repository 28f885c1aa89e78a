package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the dashboard socket for a {@link ServerSyncManager}: introduces the device when the socket opens
 * (its app key, device id and name, then the declared variables and the attribute keys) and hands each message
 * of the dashboard to {@link ServerSyncManager#handleCommand}.
 */
final class ServerSyncListener implements ConnectionListener {
   private static final String TAG = ServerSyncListener.class.getSimpleName();

   final ServerSyncManager owner;

   ServerSyncListener(ServerSyncManager owner) {
      this.owner = owner;
   }

   @Override
   public void onOpen() {
      try {
         JSONObject hello = new JSONObject();
         hello.put("type", "hello");
         hello.put("appKey", owner.appKey);
         hello.put("deviceId", owner.environment);
         hello.put("deviceName", owner.userIdentifier);
         owner.transport.send(hello);
      } catch (JSONException e) {
         Logger.error(TAG, "Could not build the hello message", e);
      }
      owner.sendVariables();
      owner.sendKeys();
   }

   @Override
   public void onMessage(JSONObject message) {
      owner.handleCommand(message, owner.configuration);
   }

   @Override
   public void onClose() {
      Logger.info(TAG, "Dashboard socket closed");
   }
}
