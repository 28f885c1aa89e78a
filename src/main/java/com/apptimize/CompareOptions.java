/*
 * Holds comparison options; the no-argument constructor always sets case-sensitive matching.
 */
package com.apptimize;

/** Options of a MapMatcher comparison. */
class CompareOptions {
   /** Text values match regardless of case. */
   final boolean ignoreCase;

   CompareOptions() {
      this.ignoreCase = false;
   }
}
