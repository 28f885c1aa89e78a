package com.apptimize;

/**
 * Pipeline walker that merges the SDK parameters of the enabled revision settings into the bucket.
 */
final class PipelineSink extends ConfigWalker {
   private final Bucket bucket;
   PipelineContext context;

   PipelineSink(Bucket bucket) {
      this.bucket = bucket;
   }

   @Override
   public boolean visit(SdkParameter parameter) {
      if (context.contextHolder.isEnabled()) {
         bucket.merge(parameter.getValue());
      }
      return true;
   }
}
