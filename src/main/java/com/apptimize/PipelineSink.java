/*
 * Merges each SDK parameter into the builder while the context holder is enabled.
 */
package com.apptimize;

/**
 * Pipeline walker that merges the SDK parameters of the enabled revision settings into the builder.
 */
final class PipelineSink extends ConfigWalker {
   private final SdkParametersBuilder bucket;
   PipelineContext context;

   PipelineSink(SdkParametersBuilder bucket) {
      this.bucket = bucket;
   }

   @Override
   public boolean visit(SdkParameter parameter) {
      if (context.contextHolder.isEnabled()) {
         bucket.merge(parameter.getValue());
      }
      // Returns true either way, so skipped parameters do not stop the walk.
      return true;
   }
}
