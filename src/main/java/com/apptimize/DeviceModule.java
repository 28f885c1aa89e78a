/*
 * For each dispatched ExperimentConfig, walks the revision with an SdkParametersVisitor that fills
 * a fresh builder, then stores the built parameters. Any other content only runs the callback.
 */
package com.apptimize;

/**
 * The observer of new revisions that keeps the SDK parameters: it collects the revision's SDK parameters into an
 * SdkParametersBuilder and hands the result to the ExperimentStore.
 */
class DeviceModule implements Dispatcher {
   // Obfuscation leftover: a plain counter that only steers branches; it stays 0.
   static int counter;

   private final ExperimentStore experimentStore;

   DeviceModule(ExperimentStore experimentStore) {
      this.experimentStore = experimentStore;
   }

   @Override
   public void dispatch(StateContent content, Runnable r) {
      if (content instanceof ExperimentConfig) {
         SdkParametersBuilder bucket = SdkParametersBuilder.create();
         ((ExperimentConfig) content).accept(new RevisionVisitor(new SdkParametersVisitor(this, bucket)));
         this.experimentStore.update(bucket.build());
      }
      // The callback always runs, and only after the store update, so it sees the new parameters.
      r.run();
   }

   @Override
   public void dispatchLater(StateContent content, Runnable r) {
      // No deferral: the work runs at once on the caller's thread.
      this.dispatch(content, r);
   }
}
