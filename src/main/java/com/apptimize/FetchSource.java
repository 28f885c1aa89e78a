/*
 * Walks variants in the fetch pipeline and gathers the values and change sets of rollout steps
 * into the maps and list the caller passes in. The step and contextHolder fields are set from
 * outside and must be set before collect is called.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Fetch-pipeline walker that collects the feature values: the variables and change sets of the experiments that
 * have a single variant (rollouts to every user), where the context is enabled.
 */
final class FetchSource extends ConfigWalker {
   private final Map<String, ExperimentValue> featureValues;
   private final Map<String, Long> keyToVariantId;
   private final List<ActiveExperiment> activeExperiments;
   private final ReentrantTaskRunner taskRunner;
   PipelineStep step;
   ContextHolder contextHolder;

   FetchSource(Map<String, ExperimentValue> featureValues, Map<String, Long> keyToVariantId,
         List<ActiveExperiment> activeExperiments, ReentrantTaskRunner taskRunner) {
      this.featureValues = featureValues;
      this.keyToVariantId = keyToVariantId;
      this.activeExperiments = activeExperiments;
      this.taskRunner = taskRunner;
   }

   @Override
   public boolean collect(ExperimentRecord variant) {
      // When the step is not a rollout or the context is disabled, nothing is added, yet true is
      // still returned, as it is on every path.
      if (!step.isRollout() || !contextHolder.isEnabled()) {
         return true;
      }
      for (Value value : variant.getValues()) {
         if (value instanceof ExperimentValue) {
            ExperimentValue variable = (ExperimentValue)value;
            // A later variant with the same variable name replaces the earlier entry in both maps.
            featureValues.put(variable.getName(), variable);
            keyToVariantId.put(variable.getName(), variant.getVariantId());
         } else {
            // Values that are not variables are reported as invalid JSON under the variant's name
            // and skipped.
            taskRunner.getStore().report(ErrorCode.INVALID_JSON, variant.getVariantName());
         }
      }
      activeExperiments.addAll(variant.getChangeSets());
      return true;
   }
}
