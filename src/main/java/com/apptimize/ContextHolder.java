/*
 * Typed filter whose value starts at true. For each ExperimentExtra it meets, it takes the answer
 * that extra's isEnabled gives for the snapshot held here.
 */
package com.apptimize;

/**
 * Walk plugin holding the targeting snapshot: inside a revision setting ({@link ExperimentExtra}) it tells whether
 * the setting is enabled for the snapshot; elsewhere it holds true.
 */
final class ContextHolder extends TypedFilter<ExperimentExtra, Boolean> {
   private final ConfigSnapshot snapshot;

   ContextHolder(ConfigSnapshot snapshot) {
      super(ExperimentExtra.class, Boolean.TRUE);
      this.snapshot = snapshot;
   }

   ConfigSnapshot getSnapshot() {
      return snapshot;
   }

   boolean isEnabled() {
      return getValue();
   }

   @Override
   protected Boolean matches(ExperimentExtra extra) {
      // The answer depends only on the extra and on the snapshot fixed at construction.
      return extra.isEnabled(snapshot);
   }
}
