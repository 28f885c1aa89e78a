/*
 * Reads and writes a conditional change set whose any-filters, all-rules and change set all live
 * in one JSON object, with each condition set reading its own keys from it. To visitors, the
 * change set is the only child.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conditional change set of a revision: its change set is active if any of its "any" conditions holds, or if all
 * of its "all" conditions and the revision's targeting rules hold. The change set is the node's child.
 */
class ExperimentCondition implements ConfigNode {
   private static final String[] KEYS = {""};

   private final FilterSet anyConditions;
   private final RuleSet allConditions;
   private final ActiveExperiment activeExperiment;

   private ExperimentCondition(FilterSet anyConditions, RuleSet allConditions, ActiveExperiment activeExperiment) {
      this.anyConditions = anyConditions;
      this.allConditions = allConditions;
      this.activeExperiment = activeExperiment;
   }

   static ExperimentCondition fromJson(JSONObject json, ReentrantTaskRunner taskRunner) throws JSONException {
      // Both condition sets read from this same object, not from nested objects.
      FilterSet anyConditions = FilterSet.fromJson(json, taskRunner);
      RuleSet allConditions = RuleSet.fromJson(json, taskRunner);
      // The change set's object is required; getJSONObject throws JSONException when it is
      // missing, and the whole condition then fails to parse.
      ActiveExperiment activeExperiment = ActiveExperiment.fromJson(json.getJSONObject(KEYS[0]));
      return new ExperimentCondition(anyConditions, allConditions, activeExperiment);
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      // Writing follows the reading order: the two condition sets first, then the change set under
      // its key.
      this.anyConditions.writeToJson(json);
      this.allConditions.writeToJson(json);
      json.put(KEYS[0], this.activeExperiment.toJson());
      return json;
   }

   List<Condition> getAnyConditions() {
      // Returns the set's own list, which FilterSet has already wrapped read-only.
      return this.anyConditions.getFilters();
   }

   List<Condition> getAllConditions() {
      return this.allConditions.getRules();
   }

   ActiveExperiment getActiveExperiment() {
      return this.activeExperiment;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.<ConfigNode>singletonList(this.activeExperiment);
   }
}
