/*
 * A notification read from JSON: filter and rule sets, a label, an optional expiration time and a
 * list of items. fromJson builds it and toJson writes it back, taking every JSON key from STRINGS,
 * which the static block fills once through decode. The constructor pushes the expiration time
 * into the schedule entries of every ScheduledFlag item. As a ConfigNode, its children are those
 * items, so visitors walk through them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisionNotification implements NotificationItem, ConfigElement, ConfigNode {
   private FilterSet filters;
   private RuleSet rules;
   private String label;
   private Long expirationTime;
   private List<? extends BuildFlags> items;
   private static final String[] STRINGS;

   static {
      // Each entry is decoded once at class load, and the rest of the class picks entries by
      // position, so the order of this array decides which key each use gets.
      STRINGS = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String encoded) {
      // Each char is XORed with a key that repeats every five positions, chosen by index mod 5.
      // The result is interned, so equal results share one String.
      char[] chars = encoded.toCharArray();
      int index = 0;
      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 83;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 17;
            break;
         case 3:
            key = 29;
            break;
         default:
            key = 119;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   public RevisionNotification(FilterSet filters, RuleSet rules, String label, Long expirationTime, List<? extends BuildFlags> items) {
      // When BuildFlags.breakFlag is true, each loop in this class stops after its first element.
      boolean breakFlag = BuildFlags.breakFlag;
      this.filters = filters;
      this.rules = rules;
      this.label = label;
      this.expirationTime = expirationTime;
      this.items = items;
      // propagate the expiration time to every schedule entry of scheduled items
      for(BuildFlags item : items) {
         if(item instanceof ScheduledFlag) {
            // These are the entries the schedule itself holds, so the change shows through every
            // reference to that schedule. A null expirationTime is written too, which clears any
            // earlier value.
            Iterator entries = ((ScheduledFlag)item).getSchedule().entries.iterator();
            do {
               if(!entries.hasNext()) {
                  break;
               }

               ((ScheduleEntry)entries.next()).setExpirationTime(expirationTime);
            } while(!breakFlag);
         }

         if(breakFlag) {
            break;
         }
      }

   }

   public static RevisionNotification fromJson(JSONObject object, ReentrantTaskRunner taskRunner) throws JSONException {
      FilterSet filters = FilterSet.fromJson(object, taskRunner);
      RuleSet rules = RuleSet.fromJson(object, taskRunner);
      String label = object.optString(STRINGS[6]);
      // optString gives an empty string for a missing key, so a missing label and an empty label
      // both fall back to STRINGS[8].
      if(label == null || "".equals(label)) {
         label = STRINGS[8];
      }

      // -1 marks a missing key, so an explicit -1 in the JSON also gives no expiration time
      // (null).
      Long rawExpiration = Long.valueOf(object.optLong(STRINGS[7], -1L));
      Long expirationTime = null;
      if(rawExpiration.longValue() != -1L) {
         expirationTime = rawExpiration;
      }

      // Items from the array under STRINGS[5] come first, then those under STRINGS[4]; a missing
      // array adds nothing.
      ArrayList items = new ArrayList();
      addItemsFromJson(items, object, STRINGS[5], taskRunner);
      addItemsFromJson(items, object, STRINGS[4], taskRunner);
      return new RevisionNotification(filters, rules, label, expirationTime, items);
   }

   private static void addItemsFromJson(List<BuildFlags> items, JSONObject object, String key, ReentrantTaskRunner taskRunner) throws JSONException {
      boolean breakFlag = BuildFlags.breakFlag;
      JSONArray array = object.optJSONArray(key);
      if(array != null) {
         // getJSONObject throws JSONException for an element that is not an object, which aborts
         // the whole fromJson.
         for(int index = 0; index != array.length(); ++index) {
            items.add(BuildFlags.fromJson(array.getJSONObject(index), taskRunner));
            if(breakFlag) {
               return;
            }
         }
      }

   }

   public JSONObject toJson() throws JSONException {
      boolean breakFlag = BuildFlags.breakFlag;
      JSONObject object = new JSONObject();
      this.filters.writeToJson(object);
      this.rules.writeToJson(object);
      if(!this.label.equals(STRINGS[2])) {
         object.put(STRINGS[1], this.label);
      }

      if(this.expirationTime != null) {
         object.put(STRINGS[3], this.expirationTime.longValue());
      }

      // An empty item list writes no array key at all, rather than an empty array.
      if(!this.items.isEmpty()) {
         JSONArray array = new JSONArray();
         Iterator iterator = this.items.iterator();

         while(true) {
            if(iterator.hasNext()) {
               BuildFlags item = (BuildFlags)iterator.next();
               array.put(item.toJson());
               if(!breakFlag) {
                  continue;
               }
            }

            object.put(STRINGS[0], array);
            break;
         }
      }

      return object;
   }

   @Override
   public List<Condition> getFilterConditions() {
      return this.filters.getFilters();
   }

   @Override
   public List<Condition> getRuleConditions() {
      return this.rules.getRules();
   }

   public List<? extends BuildFlags> getItems() {
      return this.items;
   }

   public String getLabel() {
      return this.label;
   }

   @Override
   public Long getExpirationTime() {
      return this.expirationTime;
   }

   @Override
   public JSONArray getMatchingFilters(ConfigSnapshot snapshot) throws JSONException {
      // Both methods split the same filter conditions against the snapshot and serialize either
      // the matching or the non-matching ones, together with their snapshot values.
      return Condition.toJsonArrayWithValues(Condition.filterMatching(this.getFilterConditions(), snapshot), snapshot);
   }

   @Override
   public JSONArray getNonMatchingFilters(ConfigSnapshot snapshot) throws JSONException {
      return Condition.toJsonArrayWithValues(Condition.filterNotMatching(this.getFilterConditions(), snapshot), snapshot);
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      // Returns whatever the visitor's visit returns.
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      // A fresh read-only copy on each call, so visitors cannot change the items list.
      return Collections.unmodifiableList(new ArrayList<>(this.getItems()));
   }
}
