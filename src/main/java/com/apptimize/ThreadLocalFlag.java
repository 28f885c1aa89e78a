/*
 * A flag per thread that starts as FALSE on each thread and keeps a reference to its reentrant
 * task runner.
 */
package com.apptimize;

class ThreadLocalFlag extends ThreadLocal<Boolean> {
   final ReentrantTaskRunner reentrantTaskRunner;

   ThreadLocalFlag(ReentrantTaskRunner reentrantTaskRunner) {
      this.reentrantTaskRunner = reentrantTaskRunner;
   }

   @Override
   protected Boolean initialValue() {
      return Boolean.FALSE;
   }
}
