/*
 * Parses, holds and writes back one experiment of a revision, passing its id, name and cycle down
 * to each variant it reads. As a config-tree node, its children are its variants, so visitors
 * reach them through getAllChildren.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An experiment of a revision: its id, name and cycle, and its variants (the node's children). */
class ExperimentAction implements ConfigNode {
   private static final String[] KEYS = {"", "", "", ""};

   private final long id;
   private final String name;
   private final int cycle;
   private final List<ExperimentRecord> variants;

   private ExperimentAction(long id, String name, int cycle, List<ExperimentRecord> variants) {
      this.id = id;
      this.name = name;
      this.cycle = cycle;
      // The caller's list is copied, so later changes to it do not reach this immutable node.
      this.variants = Collections.unmodifiableList(new ArrayList<ExperimentRecord>(variants));
   }

   static ExperimentAction fromJson(JSONObject json, ReentrantTaskRunner taskRunner) throws JSONException {
      // The id is required, since getLong throws JSONException when it is missing; name and cycle
      // are optional, and cycle defaults to 0.
      long id = json.getLong(KEYS[0]);
      String name = json.optString(KEYS[1]);
      int cycle = json.optInt(KEYS[2], 0);
      List<ExperimentRecord> variants = new ArrayList<ExperimentRecord>();
      JSONArray variantsJson = json.optJSONArray(KEYS[3]);
      if (variantsJson != null) {
         for (int i = 0; i < variantsJson.length(); i++) {
            // Each variant is tagged with this experiment's id, name and cycle.
            variants.add(ExperimentRecord.fromJson(variantsJson.getJSONObject(i), id, name, cycle, taskRunner));
         }
      }
      return new ExperimentAction(id, name, cycle, variants);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEYS[0], this.id);
      json.put(KEYS[1], this.name);
      json.put(KEYS[2], this.cycle);
      // An empty variant list writes no key, and fromJson reads a missing key as empty, so a round
      // trip keeps the list.
      if (!this.variants.isEmpty()) {
         JSONArray variantsJson = new JSONArray();
         for (ExperimentRecord variant : this.variants) {
            variantsJson.put(variant.toJson());
         }
         json.put(KEYS[3], variantsJson);
      }
      return json;
   }

   long getId() {
      return this.id;
   }

   String getName() {
      return this.name;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.<ConfigNode>unmodifiableList(this.variants);
   }
}
