/*
 * Parses, holds and writes back one variant of an experiment. fromJson takes the experiment's id,
 * name and cycle as arguments rather than reading them, and toJson writes none of them. Optional
 * fields get sentinel defaults (phase -1, timestamp null, empty lists) that toJson leaves out, so
 * a read followed by a write keeps the same shape. As a config node, its children are its values
 * followed by its change sets.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of an experiment, as a revision defines it: its ids and names, the experiment's cycle, its phase, the time
 * it was set up, and its variable values and change sets (the node's children).
 */
public class ExperimentRecord implements ConfigNode {
   private static final String[] KEYS = {"", "", "", "", "", ""};

   private final long variantId;
   private final String variantName;
   private final long experimentId;
   private final String experimentName;
   private final int cycle;
   private final int phase;
   private final Long timestamp;
   private final List<Value> values;
   private final List<ActiveExperiment> changeSets;

   ExperimentRecord(long variantId, String variantName, long experimentId, String experimentName, int cycle, int phase,
                    Long timestamp, List<Value> values, List<ActiveExperiment> changeSets) {
      this.variantId = variantId;
      this.variantName = variantName;
      this.experimentId = experimentId;
      this.experimentName = experimentName;
      this.cycle = cycle;
      this.phase = phase;
      this.timestamp = timestamp;
      // Both lists are copied and wrapped read-only, so the getters can hand them out directly.
      this.values = Collections.unmodifiableList(new ArrayList<Value>(values));
      this.changeSets = Collections.unmodifiableList(new ArrayList<ActiveExperiment>(changeSets));
   }

   /** Reads a variant of the experiment with the given id, name and cycle. */
   static ExperimentRecord fromJson(JSONObject json, long experimentId, String experimentName, int cycle,
                                    ReentrantTaskRunner taskRunner) throws JSONException {
      long variantId = json.getLong(KEYS[0]);
      String variantName = json.optString(KEYS[1]);
      // A missing phase becomes -1, the value that toJson treats as absent.
      int phase = json.optInt(KEYS[2], -1);
      // Absent and JSON-null timestamps both become null; a timestamp is read only when a value is
      // present.
      Long timestamp = json.has(KEYS[3]) && !json.isNull(KEYS[3]) ? Long.valueOf(json.getLong(KEYS[3])) : null;
      List<Value> values = new ArrayList<Value>();
      JSONArray valuesJson = json.optJSONArray(KEYS[4]);
      if (valuesJson != null) {
         for (int i = 0; i < valuesJson.length(); i++) {
            // Values are parsed in array order, each with the shared task runner.
            values.add(Value.fromJson(valuesJson.getJSONObject(i), taskRunner));
         }
      }
      JSONArray changeSetsJson = json.optJSONArray(KEYS[5]);
      // A missing change-set array gives an empty list instead of null.
      List<ActiveExperiment> changeSets = changeSetsJson == null
            ? new ArrayList<ActiveExperiment>() : ActiveExperiment.fromJsonArray(changeSetsJson);
      return new ExperimentRecord(variantId, variantName, experimentId, experimentName, cycle, phase, timestamp,
            values, changeSets);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      // Variant id and name are always written; a name that was missing on read comes back as the
      // empty string from optString.
      json.put(KEYS[0], this.variantId);
      json.put(KEYS[1], this.variantName);
      // Skipped for -1, so a variant read without a phase is written without one.
      if (this.phase != -1) {
         json.put(KEYS[2], this.phase);
      }
      if (this.timestamp != null) {
         json.put(KEYS[3], this.timestamp.longValue());
      }
      if (!this.values.isEmpty()) {
         JSONArray valuesJson = new JSONArray();
         for (Value value : this.values) {
            valuesJson.put(value.toJson());
         }
         json.put(KEYS[4], valuesJson);
      }
      if (!this.changeSets.isEmpty()) {
         json.put(KEYS[5], ActiveExperiment.toJsonArray(this.changeSets));
      }
      return json;
   }

   public long getVariantId() {
      return this.variantId;
   }

   public String getVariantName() {
      return this.variantName;
   }

   public long getExperimentId() {
      return this.experimentId;
   }

   public String getExperimentName() {
      return this.experimentName;
   }

   public int getCycle() {
      return this.cycle;
   }

   /** The phase, or -1 if the experiment has none. */
   public int getPhase() {
      return this.phase;
   }

   /** When the variant was set up, or null. */
   public Long getTimestamp() {
      return this.timestamp;
   }

   /** The variant's variable values. */
   public List<Value> getValues() {
      return this.values;
   }

   /** The variant's change sets. */
   public List<ActiveExperiment> getChangeSets() {
      return this.changeSets;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      // A new list is built on each call, values first and then change sets; for example, two
      // values and one change set give three children in that order.
      List<ConfigNode> children = new ArrayList<ConfigNode>(this.values);
      children.addAll(this.changeSets);
      return Collections.unmodifiableList(children);
   }
}
