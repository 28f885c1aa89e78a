/*
 * Walks a configuration and appends every ActiveExperiment it meets to the caller's list, in visit
 * order. The list is never cleared, so items already in it stay ahead of the new ones.
 */
package com.apptimize;

import java.util.List;

/** Collects the revision's action items: the change sets of its variants and of its conditional entries. */
class ActionCollector extends ConfigWalker {
   final List<ActiveExperiment> actions;
   final ExperimentConfig experimentConfig;

   ActionCollector(ExperimentConfig experimentConfig, List<ActiveExperiment> actions) {
      this.experimentConfig = experimentConfig;
      this.actions = actions;
   }

   @Override
   public boolean visit(ActiveExperiment action) {
      this.actions.add(action);
      return true;
   }
}
