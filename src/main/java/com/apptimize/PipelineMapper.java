/*
 * For each selected variant reached in the walk, this walker records the variant's id as active
 * and keeps its cached result or starts an empty one. It also indexes the variant's variables by
 * name together with the variant id, and adds its change sets to the active experiments. All
 * outputs are caller-owned collections filled in place. converter and context must be set before
 * the walk.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pipeline walker that turns each selected variant into the snapshot's outputs: its id, its result record (the
 * cached one, or a new empty one), its variables by name (with the variant id each came from) and its change sets.
 */
final class PipelineMapper extends ConfigWalker {
   private final Map<Long, ResultValue> cachedValues;
   private final Map<Long, ResultValue> currentValues;
   private final Set<Long> activeIds;
   private final Map<String, ExperimentValue> values;
   private final Map<String, Long> keyToVariantId;
   private final List<ActiveExperiment> activeExperiments;
   private final ReentrantTaskRunner taskRunner;
   IdentityRecordConverter converter;
   PipelineContext context;

   PipelineMapper(Map<Long, ResultValue> cachedValues, Map<Long, ResultValue> currentValues, Set<Long> activeIds,
         Map<String, ExperimentValue> values, Map<String, Long> keyToVariantId,
         List<ActiveExperiment> activeExperiments, ReentrantTaskRunner taskRunner) {
      this.cachedValues = cachedValues;
      this.currentValues = currentValues;
      this.activeIds = activeIds;
      this.values = values;
      this.keyToVariantId = keyToVariantId;
      this.activeExperiments = activeExperiments;
      this.taskRunner = taskRunner;
   }

   @Override
   public boolean collect(ExperimentRecord node) {
      // The variant comes from the converter's current value, not from the node argument. Null or
      // unselected variants are passed over.
      ExperimentRecord variant = converter.getValue();
      if (variant == null || !context.isSelected(variant)) {
         return true;
      }
      long id = variant.getVariantId();
      activeIds.add(id);
      ResultValue cached = cachedValues.get(id);
      // A variant without a cached result starts with an empty map of values.
      currentValues.put(id, cached != null ? cached : new ResultValue(id, Collections.<String, Double>emptyMap()));
      for (Value value : variant.getValues()) {
         if (value instanceof ExperimentValue) {
            ExperimentValue variable = (ExperimentValue)value;
            // Names are shared across variants. When two variants both define a variable, the one
            // collected later replaces the earlier one in both maps.
            values.put(variable.getName(), variable);
            keyToVariantId.put(variable.getName(), id);
         } else {
            // A value that is not an ExperimentValue is reported under the variant's name and left
            // out.
            taskRunner.getStore().report(ErrorCode.INVALID_JSON, variant.getVariantName());
         }
      }
      activeExperiments.addAll(variant.getChangeSets());
      // Always returns true, so the walk continues past each variant.
      return true;
   }
}
