/*
 * Holds one immutable stored enrollment state, with a JSON round trip. toJson writes only the set
 * values, and fromJson reads them back with defaults: null for missing strings, content and
 * userState, 0 for missing times, and an empty set for missing ids. The with-methods copy every
 * field except the one they replace, and the content object is shared between copies. The public
 * constructor always leaves userState unset; only withUserState or fromJson set it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored enrollment state: the revision the user was enrolled with, the event and connection type that
 * brought it, the forced experiment ids and the times. Immutable; the with-methods return changed copies.
 */
final class EventRecord {
   private static final String KEY_DEVICE_ID = "deviceId";
   private static final String KEY_EVENT_NAME = "eventName";
   private static final String KEY_CONNECTION_TYPE = "connectionType";
   private static final String KEY_TIME = "time";
   private static final String KEY_CONTENT = "content";
   private static final String KEY_FORCED_IDS = "forcedIds";
   private static final String KEY_CREATED = "created";
   private static final String KEY_USER_STATE = "userState";

   private final String deviceId;
   private final String eventName;
   private final String connectionType;
   private final long time;
   private final StateContent content;
   private final Set<Long> forcedIds;
   private final long created;
   /**
    * Null means no user state; getUserId returns this value.
    */
   private final Long userState;

   EventRecord(String deviceId, String eventName, String connectionType, long time, StateContent content,
         Set<Long> forcedIds, long created) {
      this(deviceId, eventName, connectionType, time, content, forcedIds, created, null);
   }

   private EventRecord(String deviceId, String eventName, String connectionType, long time, StateContent content,
         Set<Long> forcedIds, long created, Long userState) {
      this.deviceId = deviceId;
      this.eventName = eventName;
      this.connectionType = connectionType;
      this.time = time;
      this.content = content;
      // Copied, so later changes to the caller's set do not show; null becomes an empty set.
      this.forcedIds = Collections.unmodifiableSet(forcedIds == null ? new HashSet<Long>() : new HashSet<Long>(forcedIds));
      this.created = created;
      this.userState = userState;
   }

   StateContent getContent() {
      return content;
   }

   String getEventName() {
      return eventName;
   }

   String getConnectionType() {
      return connectionType;
   }

   /** The device the record was made on. */
   String getIdentifier() {
      return deviceId;
   }

   /** A modifiable copy of the forced ids. */
   Set<Long> getForcedIds() {
      // A new copy on every call, so callers may change it without touching the record.
      return new HashSet<Long>(forcedIds);
   }

   Long getUserId() {
      return userState;
   }

   EventRecord withForcedIds(Set<Long> ids) {
      return new EventRecord(deviceId, eventName, connectionType, time, content, ids, created, userState);
   }

   EventRecord withUserState(long state) {
      return new EventRecord(deviceId, eventName, connectionType, time, content, forcedIds, created, state);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEY_DEVICE_ID, deviceId);
      json.put(KEY_EVENT_NAME, eventName);
      json.put(KEY_CONNECTION_TYPE, connectionType);
      json.put(KEY_TIME, time);
      // org.json drops a key whose value is null, so a missing content or a null string field is
      // left out, and fromJson reads it back as null.
      json.put(KEY_CONTENT, content == null ? null : content.toJson());
      JSONArray ids = new JSONArray();
      for (Long id : forcedIds) {
         ids.put(id);
      }
      json.put(KEY_FORCED_IDS, ids);
      json.put(KEY_CREATED, created);
      // Written only when set; fromJson tests for the key, so an absent user state comes back as
      // null, not 0.
      if (userState != null) {
         json.put(KEY_USER_STATE, userState.longValue());
      }
      return json;
   }

   static EventRecord fromJson(JSONObject json, ReentrantTaskRunner runner) throws JSONException, MissingValueException {
      JSONObject contentJson = json.optJSONObject(KEY_CONTENT);
      // The content is parsed by ExperimentConfig.fromJson with the runner, and any
      // MissingValueException is passed on.
      StateContent content = contentJson == null ? null : ExperimentConfig.fromJson(contentJson, runner);
      Set<Long> ids = new HashSet<Long>();
      JSONArray idsJson = json.optJSONArray(KEY_FORCED_IDS);
      if (idsJson != null) {
         for (int index = 0; index < idsJson.length(); index++) {
            // getLong throws JSONException on an entry that is not a number, which fails the whole
            // parse.
            ids.add(idsJson.getLong(index));
         }
      }
      Long userState = json.has(KEY_USER_STATE) ? Long.valueOf(json.getLong(KEY_USER_STATE)) : null;
      // For example, {"time":5,"forcedIds":[7,9]} gives a null device id, event name and
      // connection type, time 5, created 0, forced ids {7, 9} and no user state.
      return new EventRecord(json.optString(KEY_DEVICE_ID, null), json.optString(KEY_EVENT_NAME, null),
            json.optString(KEY_CONNECTION_TYPE, null), json.optLong(KEY_TIME), content, ids,
            json.optLong(KEY_CREATED), userState);
   }
}
