/*
 * Keeps a bounded in-memory list of events, each converted from JSON to an immutable map. publish
 * appends under the object's lock, and getSessionData hands out a copy, so a reader never sees the
 * list change while it works.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events queued in this session, as maps for targeting ({@link #getSessionData()}); {@link EventQueue} publishes
 * every event it queues. It keeps the last 1000, the size of the event queue.
 */
final class DataProvider {
   private static final String TAG = DataProvider.class.getSimpleName();
   private static final int LIMIT = 1000;

   private final ObjectSource dbProvider;
   private final ReentrantTaskRunner sdk;
   private final LinkedList<Map<String, Object>> events = new LinkedList<Map<String, Object>>();

   DataProvider(ObjectSource dbProvider, ReentrantTaskRunner sdk) {
      this.dbProvider = dbProvider;
      this.sdk = sdk;
   }

   /** Adds a queued event. */
   synchronized void publish(JSONObject event) {
      final Map<String, Object> map = new HashMap<String, Object>();
      try {
         // A JSONException from the conversion drops the whole event after logging it, so nothing
         // partial is ever added.
         for (Map.Entry<Object, Object> entry : JsonMaps.toMap(event).entrySet()) {
            map.put((String) entry.getKey(), entry.getValue());
         }
      } catch (JSONException e) {
         Logger.error(TAG, "unreadable event", e);
         return;
      }
      // The map is wrapped unmodifiable, so callers of getSessionData cannot change a stored
      // event.
      events.addLast(Collections.unmodifiableMap(map));
      // Example: the 1001st event brings the size to 1001, the oldest is removed and 1000 remain;
      // at most one element beyond the limit ever exists, and only briefly.
      if (events.size() > LIMIT) {
         events.removeFirst();
      }
   }

   /** @return the events of this session, oldest first */
   synchronized List<Map<String, Object>> getSessionData() {
      // Returns a new list on each call; the maps inside are the stored ones, but they cannot be
      // changed.
      return new ArrayList<Map<String, Object>>(events);
   }
}
