/*
 * Forwards tracking callbacks to its ServerSyncManager: each participation sends the experiment
 * id, and each event sends its name, kind and properties unchanged.
 */
package com.apptimize;

import java.util.Map;

/**
 * Forwards the session's tracked events and participations to the dashboard.
 */
final class SyncCallback implements TrackingListener {
   final ServerSyncManager owner;

   SyncCallback(ServerSyncManager owner) {
      this.owner = owner;
   }

   @Override
   public void onParticipated(long experimentId) {
      owner.sendParticipation(experimentId);
   }

   @Override
   public void onEvent(String name, EventProperties kind, Map<String, Object> properties) {
      owner.sendEvent(name, kind, properties);
   }
}
