/*
 * Adds each experiment record passed to collect into the caller's list and returns true.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends ConfigWalker {
   final List variants;
   final ExperimentConfig experimentConfig;

   VariantCollector(ExperimentConfig experimentConfig, List variants) {
      this.experimentConfig = experimentConfig;
      this.variants = variants;
   }

   @Override
   public boolean collect(ExperimentRecord variant) {
      // Records go straight into the list given to the constructor, and duplicates are kept.
      this.variants.add(variant);
      return true;
   }
}
