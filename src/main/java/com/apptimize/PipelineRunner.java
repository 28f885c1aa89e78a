/*
 * A revision visitor over the pipeline chain that also holds the key PipelineHandler hashes.
 */
package com.apptimize;

/**
 * Walks a revision through the enrollment pipeline; its key seeds the assignment of variants.
 */
final class PipelineRunner extends RevisionVisitor {
   final String appKey;

   PipelineRunner(String appKey, PipelineChain root) {
      super(root);
      this.appKey = appKey;
   }
}
