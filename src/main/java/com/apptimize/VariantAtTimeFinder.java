package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the variant with a given variant id; returns false (stop) once found. */
class VariantAtTimeFinder extends ConfigWalker {
   final ExperimentConfig experimentConfig;
   final long variantId;
   final AtomicReference<ExperimentRecord> result;

   VariantAtTimeFinder(ExperimentConfig experimentConfig, long variantId, AtomicReference<ExperimentRecord> result) {
      this.experimentConfig = experimentConfig;
      this.variantId = variantId;
      this.result = result;
   }

   @Override
   public boolean collect(ExperimentRecord variant) {
      if (variant.getVariantId() == this.variantId) {
         this.result.set(variant);
         return false;
      }
      return true;
   }
}
