/*
 * Builds the event recorded in place of events dropped from a full queue, carrying how many were
 * dropped.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overflow marker: stands for the events not queued once the queue holds 1000.
 */
final class OverflowBuilder extends Event<OverflowBuilder, BuildConfig> {
   static final int TYPE = 12;
   static final String KEY_COUNT = "count";

   /**
    * Stays 0 unless setCount is called before the body is written.
    */
   private int count;

   private OverflowBuilder() {
      super(TYPE, "overflow");
   }

   static OverflowBuilder create() {
      return new OverflowBuilder();
   }

   @Override
   OverflowBuilder self() {
      return this;
   }

   OverflowBuilder setCount(int count) {
      this.count = count;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      // The body holds only the count. The type and name are passed to Event in the constructor.
      body.put(KEY_COUNT, count);
   }
}
