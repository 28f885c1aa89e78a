/*
 * A fieldless event that marks a flush point in the queue.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The flush marker ({@link EventQueue#flush}); while it is the last event enqueued, state changes are not tracked.
 */
final class FlushBuilder extends Event<FlushBuilder, BuildConfig> {
   static final int TYPE = 14;

   private FlushBuilder() {
      super(TYPE, "flush");
   }

   static FlushBuilder create() {
      return new FlushBuilder();
   }

   @Override
   FlushBuilder self() {
      return this;
   }

   @Override
   void writeBody(JSONObject body) {
      // a marker has no fields of its own
   }
}
