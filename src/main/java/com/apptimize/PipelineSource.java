/*
 * Selects variants into the shared context as experiments are visited.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Pipeline walker that selects, for each experiment, the user's variant: the forced variants when the filter has
 * ids; otherwise one variant of each experiment that has several, assigned by the handler. (An experiment with a
 * single variant is a rollout, collected by the FetchSource.)
 */
final class PipelineSource extends ConfigWalker {
   ContextHolder contextHolder;
   IdSetFilter filter;
   PipelineContext context;

   PipelineSource() {
   }

   @Override
   public boolean visit(ExperimentAction experiment) {
      if (!contextHolder.isEnabled()) {
         // When disabled, nothing is selected for this experiment, but the walk continues.
         return true;
      }
      // Only direct children that are variants count; other children are ignored.
      List<ExperimentRecord> variants = new ArrayList<ExperimentRecord>();
      for (ConfigNode child : experiment.getAllChildren()) {
         if (child instanceof ExperimentRecord) {
            variants.add((ExperimentRecord)child);
         }
      }
      // With forced ids, every matching variant is selected, even in a single-variant experiment.
      // Several variants in one experiment may be selected this way.
      if (filter.hasIds()) {
         for (ExperimentRecord variant : variants) {
            if (filter.matches(variant)) {
               context.select(variant);
            }
         }
      } else if (variants.size() > 1) {
         context.select(variants.get(context.handler.pick(experiment.getId(), variants.size())));
      }
      return true;
   }
}
