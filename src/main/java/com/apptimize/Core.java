/*
 * Wraps one Sink, fixed at construction, through which values are reported either as a Long or as
 * a String.
 */
package com.apptimize;

/**
 * Where the view tree reports what happened on it: the ids of the changes and behaviours that applied.
 */
final class Core {

   /** The receiver of the reported values. */
   interface Sink {
      void setLong(Long value);

      void setString(String value);
   }

   final Sink sink;

   Core(Sink sink) {
      this.sink = sink;
   }
}
