/*
 * Holds a named value read from a notification's JSON and writes it back under the same keys.
 * fromJson picks the concrete class: an item whose schedule key holds an array becomes a
 * ScheduledFlag, any other item a plain BuildFlags. As a ConfigNode it is a leaf that hands itself
 * to the visitor and reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of a notification (RevisionNotification): a named value, read from the notification's JSON. Items that carry
 * a schedule are ScheduledFlags.
 */
class BuildFlags implements ConfigNode {
   // Obfuscation leftovers: plain flags that only steer loops; nothing sets them.
   static boolean flag;
   static boolean breakFlag;
   static int variant;

   /**
    * JSON keys by position: index 0 for the name, 1 for the value, 2 for the schedule array;
    * fromJson and toJson both index this array, so the two stay in step.
    */
   static final String[] KEYS = {"", "", ""};

   private final String name;
   private final Object value;

   BuildFlags(String name, Object value) {
      this.name = name;
      this.value = value;
   }

   static BuildFlags fromJson(JSONObject json, ReentrantTaskRunner taskRunner) throws JSONException {
      String name = json.optString(KEYS[0]);
      Object value = json.opt(KEYS[1]);
      // optJSONArray returns null when the key is missing or holds something other than an array,
      // so a malformed schedule gives a plain flag instead of an exception.
      if (json.optJSONArray(KEYS[2]) != null) {
         return new ScheduledFlag(name, value, Schedule.fromJson(json.getJSONArray(KEYS[2])));
      }
      return new BuildFlags(name, value);
   }

   /** The full name of a variable: its type, nested type and name (see KeyUtils.buildKey). */
   static String formatName(String type, String nestedType, String name) {
      return KeyUtils.buildKey(type, nestedType, name);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEYS[0], this.name);
      // The value key is left out when the value is null, so reading the JSON back through
      // fromJson gives null again.
      if (this.value != null) {
         json.put(KEYS[1], this.value);
      }
      return json;
   }

   String getName() {
      return this.name;
   }

   Object getValue() {
      return this.value;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.emptyList();
   }
}
