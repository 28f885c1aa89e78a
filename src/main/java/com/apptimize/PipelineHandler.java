/*
 * Picks a variant index by hashing the runner's key with the experiment id, so the result repeats
 * across calls.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Pipeline plugin that assigns variants: the same key and experiment always give the same variant.
 */
final class PipelineHandler implements VisitorPlugin {
   PipelineRunner runner;

   PipelineHandler() {
   }

   /** The index, in [0, count), of the variant assigned in the experiment. */
   int pick(long experimentId, int count) {
      CRC32 crc = new CRC32();
      // Needs runner set first. The CRC32 is taken over "appKey:experimentId" in UTF-8. Its value
      // runs from 0 to 2^32-1, so the remainder lies in [0, count): a value of 10 with count 3
      // gives 1. A count of 0 throws ArithmeticException.
      crc.update((runner.appKey + ':' + experimentId).getBytes(Charset.forName("UTF-8")));
      return (int)(crc.getValue() % count);
   }

   @Override
   public void enter(ConfigNode node) {
   }

   @Override
   public void leave(ConfigNode node) {
   }
}
