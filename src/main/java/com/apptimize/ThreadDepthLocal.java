/*
 * Per-thread DepthState holder that also carries a shared counter; each thread gets its own new
 * DepthState on first access.
 */
package com.apptimize;

final class ThreadDepthLocal extends ThreadLocal<DepthState> {
   final ThreadDepthCounter counter;

   ThreadDepthLocal(ThreadDepthCounter counter) {
      this.counter = counter;
   }

   @Override
   protected DepthState initialValue() {
      return new DepthState();
   }
}
