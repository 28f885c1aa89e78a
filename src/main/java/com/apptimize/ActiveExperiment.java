/*
 * Holds one change set as a leaf of the configuration walk and converts it to and from JSON.
 * fromJson and fromJsonArray rebuild sets from objects holding an id and a changes object, and
 * toJson and toJsonArray write them back. expand flattens a list of sets into ValueChange items in
 * each set's key order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An active change set: the values (by key) one experiment entry changes while it is active.
 */
final class ActiveExperiment implements ConfigNode {
   private static final String KEY_ID = "id";
   private static final String KEY_CHANGES = "changes";

   private final long id;
   private final Map<String, Object> changes;

   ActiveExperiment(long id, Map<String, Object> changes) {
      this.id = id;
      // The map is copied into a LinkedHashMap, so later changes to the caller's map do not show
      // here and the keys keep the insertion order that expand and toJson follow.
      this.changes = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(changes));
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      // Returns the visitor's answer; there are no children to walk.
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.emptyList();
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEY_ID, id);
      json.put(KEY_CHANGES, JsonMaps.toJsonObject(changes));
      return json;
   }

   static ActiveExperiment fromJson(JSONObject json) throws JSONException {
      Map<String, Object> changes = new LinkedHashMap<String, Object>();
      // A missing or non-object changes entry gives an empty change set, but the id is required:
      // getLong throws when it is absent.
      JSONObject changesJson = json.optJSONObject(KEY_CHANGES);
      if (changesJson != null) {
         for (Map.Entry<Object, Object> entry : JsonMaps.toMap(changesJson).entrySet()) {
            changes.put((String)entry.getKey(), entry.getValue());
         }
      }
      return new ActiveExperiment(json.getLong(KEY_ID), changes);
   }

   static List<ActiveExperiment> fromJsonArray(JSONArray array) throws JSONException {
      List<ActiveExperiment> experiments = new ArrayList<ActiveExperiment>();
      for (int index = 0; index < array.length(); index++) {
         experiments.add(fromJson(array.getJSONObject(index)));
      }
      return experiments;
   }

   static JSONArray toJsonArray(List<ActiveExperiment> experiments) throws JSONException {
      JSONArray array = new JSONArray();
      for (ActiveExperiment experiment : experiments) {
         array.put(experiment.toJson());
      }
      return array;
   }

   /** All the changes of the given change sets, in order, one {@link ValueChange} per key. */
   static List<ExperimentChange> expand(List<ActiveExperiment> experiments) {
      // Duplicates are kept. Sets {a=1, b=2} and {a=3} give a=1, b=2, a=3, so a key appears once
      // per set that holds it, with later sets after earlier ones.
      List<ExperimentChange> changes = new ArrayList<ExperimentChange>();
      for (ActiveExperiment experiment : experiments) {
         for (Map.Entry<String, Object> entry : experiment.changes.entrySet()) {
            changes.add(new ValueChange(entry.getKey(), entry.getValue()));
         }
      }
      return changes;
   }
}
