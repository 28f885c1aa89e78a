/*
 * Parses, holds and writes back one named setting of a revision, and decides whether it is on for
 * a given snapshot. Its conditions come from a RuleSet read from the same JSON object, and its SDK
 * parameters are the children that visitors walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A setting of a revision: a named toggle that is on when all its conditions hold, with the SDK parameters it gives
 * (the node's children).
 */
class ExperimentExtra implements ConfigNode {
   private static final String[] KEYS = {"", ""};

   private final String name;
   private final RuleSet conditions;
   private final List<SdkParameter> parameters;

   private ExperimentExtra(String name, RuleSet conditions, List<SdkParameter> parameters) {
      this.name = name;
      this.conditions = conditions;
      this.parameters = Collections.unmodifiableList(new ArrayList<SdkParameter>(parameters));
   }

   static ExperimentExtra fromJson(JSONObject json, ReentrantTaskRunner taskRunner) throws JSONException {
      // The name is required; a missing parameter array gives an empty list.
      String name = json.getString(KEYS[0]);
      RuleSet conditions = RuleSet.fromJson(json, taskRunner);
      List<SdkParameter> parameters = new ArrayList<SdkParameter>();
      JSONArray parametersJson = json.optJSONArray(KEYS[1]);
      if (parametersJson != null) {
         for (int i = 0; i < parametersJson.length(); i++) {
            parameters.add(SdkParameter.fromJson(parametersJson.getJSONObject(i)));
         }
      }
      return new ExperimentExtra(name, conditions, parameters);
   }

   JSONObject serialize() throws JSONException {
      JSONObject json = new JSONObject();
      json.put(KEYS[0], this.name);
      this.conditions.writeToJson(json);
      // An empty parameter list writes no key, which fromJson reads back as empty.
      if (!this.parameters.isEmpty()) {
         JSONArray parametersJson = new JSONArray();
         for (SdkParameter parameter : this.parameters) {
            parametersJson.put(parameter.toJson());
         }
         json.put(KEYS[1], parametersJson);
      }
      return json;
   }

   String getName() {
      return this.name;
   }

   /** True if all the setting's conditions hold for the snapshot (undecided counts as not holding). */
   boolean isEnabled(ConfigSnapshot snapshot) {
      // Stops at the first condition that does not hold, so later conditions are not evaluated,
      // and an empty rule list turns the setting on. Example: results true, null, false return
      // false at the second condition, and the third is never evaluated.
      for (Condition condition : this.conditions.getRules()) {
         Boolean result = condition.evaluate(snapshot);
         if (result == null || !result) {
            return false;
         }
      }
      return true;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.<ConfigNode>unmodifiableList(this.parameters);
   }
}
