/*
 * Holds an immutable list of conditions read from a JSON object that also carries a RuleSet, and
 * writes the list back into such an object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The second list of conditions of a JSON object, next to its RuleSet (the targeting filters). */
public class FilterSet {
   private static final String[] KEYS = {"", ""};

   private final List<Condition> filters;

   public FilterSet(List<Condition> filters) {
      // Copied and wrapped read-only, so getFilters can return it directly.
      this.filters = Collections.unmodifiableList(new ArrayList<Condition>(filters));
   }

   static FilterSet fromJson(JSONObject jsonObject, ReentrantTaskRunner taskRunner) throws JSONException {
      List<Condition> filters = new ArrayList<Condition>();
      // A missing array yields an empty set; each element must be an object, or getJSONObject
      // throws.
      JSONArray filtersJson = jsonObject.optJSONArray(KEYS[0]);
      if (filtersJson != null) {
         for (int i = 0; i < filtersJson.length(); i++) {
            filters.add(Condition.fromJson(filtersJson.getJSONObject(i), taskRunner));
         }
      }
      return new FilterSet(filters);
   }

   void writeToJson(JSONObject json) throws JSONException {
      // An empty set writes nothing into the object.
      if (!this.filters.isEmpty()) {
         json.put(KEYS[1], Condition.toJsonArray(this.filters));
      }
   }

   List<Condition> getFilters() {
      return this.filters;
   }
}
