/*
 * Tracks the variant count of the experiment being walked, set on enter and cleared on leave.
 */
package com.apptimize;

/**
 * Fetch-pipeline plugin that knows, while the walk is inside an experiment, how many variants it has.
 */
final class PipelineStep implements VisitorPlugin {
   private int variantCount;

   PipelineStep() {
   }

   /** Whether the experiment being walked has a single variant (a rollout to every user). */
   boolean isRollout() {
      return variantCount == 1;
   }

   @Override
   public void enter(ConfigNode node) {
      if (node instanceof ExperimentAction) {
         // Counts all children of the experiment node.
         variantCount = node.getAllChildren().size();
      }
   }

   @Override
   public void leave(ConfigNode node) {
      if (node instanceof ExperimentAction) {
         // Reset to 0 so that isRollout is false outside an experiment.
         variantCount = 0;
      }
   }
}
