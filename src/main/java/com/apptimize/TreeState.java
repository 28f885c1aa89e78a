/*
 * Carries view-tree rules down one level at a time: for each child, applyNode advances or drops
 * every pending rule, and rules whose paths end at that child give it their changes and
 * behaviours. applyNode leaves the current state as it is and builds fresh lists.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * What a node of the view tree inherits from its parent: the rules whose selector paths are still being matched,
 * the changes and behaviours that matched at this node, and the id of the state.
 */
final class TreeState {

   /**
    * A rule: a selector path from the root, the property values each path element must have, and the change and
    * behaviours that apply to the node at the end of the path.
    */
   static final class Rule {
      /**
       * conditions.get(i) applies to path.get(i), and a null entry means no condition, so
       * conditions needs at least as many entries as path.
       */
      final List<ViewSelector> path;
      final List<Map<String, Object>> conditions;
      final StateChange change;
      final List<Behavior> behaviors;

      Rule(List<ViewSelector> path, List<Map<String, Object>> conditions, StateChange change, List<Behavior> behaviors) {
         this.path = path;
         this.conditions = conditions;
         this.change = change;
         this.behaviors = behaviors;
      }

      /** The same rule with its first path element consumed. */
      Rule rest() {
         // subList returns views onto the same lists, not copies; a path [A, B, C] becomes [B, C],
         // then [C].
         return new Rule(path.subList(1, path.size()), conditions.subList(1, conditions.size()), change, behaviors);
      }
   }

   /**
    * Returned whenever nothing is pending, so a child reached that way gets a null id.
    */
   private static final TreeState EMPTY = new TreeState(null, Collections.<Rule>emptyList(),
         Collections.<StateChange>emptyList(), Collections.<Behavior>emptyList());

   private final Integer id;
   private final List<Rule> pending;
   private final List<StateChange> changes;
   private final List<Behavior> behaviors;

   TreeState(Integer id, List<Rule> pending, List<StateChange> changes, List<Behavior> behaviors) {
      this.id = id;
      this.pending = pending;
      this.changes = changes;
      this.behaviors = behaviors;
   }

   static TreeState empty() {
      return EMPTY;
   }

   /**
    * True when this state carries nothing to apply (no pending rule, no change, no behaviour), so that replacing
    * one such state by another changes nothing.
    */
   boolean isEmpty() {
      return pending.isEmpty() && changes.isEmpty() && behaviors.isEmpty();
   }

   Collection<StateChange> changes() {
      return changes;
   }

   List<Behavior> getBehaviors() {
      return behaviors;
   }

   Integer getId() {
      return id;
   }

   /**
    * The state of a child node: every pending rule whose next selector is the child's and whose conditions hold for
    * the child's values moves one step on; the rules that end there give the child its changes and behaviours.
    */
   TreeState applyNode(ViewSelector selector, PropertyResolver values) {
      if (pending.isEmpty()) {
         return EMPTY;
      }
      List<Rule> next = new ArrayList<Rule>();
      List<StateChange> matched = new ArrayList<StateChange>();
      List<Behavior> matchedBehaviors = new ArrayList<Behavior>();
      for (Rule rule : pending) {
         // A rule that fails here is dropped, so a path must match at consecutive levels. For
         // example, pending [A, B] at node A passes [B] down; that rule completes at a child B and
         // vanishes at a child C.
         if (rule.path.isEmpty() || !rule.path.get(0).equals(selector) || !holds(rule.conditions.get(0), values)) {
            continue;
         }
         // The path ends at this node, so the rule's change (if any) and its behaviours apply here
         // and the rule is not passed further.
         if (rule.path.size() == 1) {
            if (rule.change != null) {
               matched.add(rule.change);
            }
            matchedBehaviors.addAll(rule.behaviors);
         } else {
            next.add(rule.rest());
         }
      }
      // The id passes down unchanged.
      return new TreeState(id, next, matched, matchedBehaviors);
   }

   private static boolean holds(Map<String, Object> conditions, PropertyResolver values) {
      if (conditions == null) {
         return true;
      }
      for (Map.Entry<String, Object> condition : conditions.entrySet()) {
         try {
            // One mismatch, or a JSONException while resolving, rejects the node.
            if (!JsonMaps.equivalent(values.resolveValue(condition.getKey()), condition.getValue())) {
               return false;
            }
         } catch (JSONException e) {
            return false;
         }
      }
      return true;
   }
}
