/*
 * Shared pipeline state: references to the handler, context holder and filter, plus the set of
 * selected variant ids that the source fills and the mapper reads.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * State the pipeline's source, mapper and sink share: the variants selected for the user.
 */
final class PipelineContext implements VisitorPlugin {
   PipelineHandler handler;
   ContextHolder contextHolder;
   IdSetFilter filter;
   /**
    * Keyed by variant id, so selecting the same variant twice keeps one entry.
    */
   private final Set<Long> selected = new HashSet<Long>();

   PipelineContext() {
   }

   void select(ExperimentRecord variant) {
      selected.add(variant.getVariantId());
   }

   boolean isSelected(ExperimentRecord variant) {
      return selected.contains(variant.getVariantId());
   }

   /**
    * Carries no per-node state, so entering and leaving a node do nothing.
    */
   @Override
   public void enter(ConfigNode node) {
   }

   @Override
   public void leave(ConfigNode node) {
   }
}
