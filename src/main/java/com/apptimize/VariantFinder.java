/*
 * Walk callback that stores the first variant with the wanted id in the shared AtomicReference and
 * stops the walk; the caller reads the reference once the walk ends.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the variant with a given variant id; returns false (stop) once found. */
class VariantFinder extends ConfigWalker {
   final ExperimentConfig experimentConfig;
   final long variantId;
   final AtomicReference<ExperimentRecord> result;

   VariantFinder(ExperimentConfig experimentConfig, long variantId, AtomicReference<ExperimentRecord> result) {
      this.experimentConfig = experimentConfig;
      this.variantId = variantId;
      this.result = result;
   }

   @Override
   public boolean collect(ExperimentRecord variant) {
      // With no match, every variant is visited and result keeps its prior value.
      if (variant.getVariantId() == this.variantId) {
         this.result.set(variant);
         return false;
      }
      return true;
   }
}
