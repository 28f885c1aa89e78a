package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overflow marker: stands for the events not queued once the queue holds 1000.
 */
final class BatchBuilderImpl extends Event<BatchBuilderImpl, BuildConfig> {
   static final int TYPE = 12;
   static final String KEY_COUNT = "count";

   private int count;

   private BatchBuilderImpl() {
      super(TYPE, "overflow");
   }

   static BatchBuilderImpl create() {
      return new BatchBuilderImpl();
   }

   @Override
   BatchBuilderImpl self() {
      return this;
   }

   BatchBuilderImpl setCount(int count) {
      this.count = count;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      body.put(KEY_COUNT, count);
   }
}
