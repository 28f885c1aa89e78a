/*
 * Two callbacks: one reports participation by experiment id, the other a tracked event with its
 * name, kind and property map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Listener of the {@link SessionManager}'s tracking: told when an experiment's participation is recorded and when
 * an event is tracked.
 */
interface TrackingListener {
   void onParticipated(long experimentId);

   void onEvent(String eventName, EventProperties eventProperties, Map<String, Object> properties);
}
