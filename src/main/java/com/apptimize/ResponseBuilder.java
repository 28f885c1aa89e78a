/*
 * A chained builder for one event. create gives an instance with all three numbers at -1, and each
 * setter returns this so calls can be chained. writeBody puts the three values into the event body
 * under the KEY_ constants. self returns this as ResponseBuilder, the type argument the Event base
 * is declared with.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The acknowledgement of an upload: the Date header of the answer (-1 when absent) and the sequence range
 * uploaded. Written in the transaction that deletes the uploaded events.
 */
final class ResponseBuilder extends Event<ResponseBuilder, BuildConfig> {
   static final int TYPE = 7;
   static final String KEY_HEADER_TIME = "headerTime";
   static final String KEY_MIN_SEQUENCE = "minSequence";
   static final String KEY_MAX_SEQUENCE = "maxSequence";

   /**
    * Any field a setter never touched is written as -1, so a builder made by create() alone writes
    * -1 three times.
    */
   private long headerTime = -1;
   private long minSequence = -1;
   private long maxSequence = -1;

   private ResponseBuilder() {
      super(TYPE, "uploaded");
   }

   static ResponseBuilder create() {
      return new ResponseBuilder();
   }

   @Override
   ResponseBuilder self() {
      return this;
   }

   ResponseBuilder setHeaderTime(long headerTime) {
      this.headerTime = headerTime;
      return this;
   }

   ResponseBuilder setMinSequence(long minSequence) {
      this.minSequence = minSequence;
      return this;
   }

   ResponseBuilder setMaxSequence(long maxSequence) {
      this.maxSequence = maxSequence;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      body.put(KEY_HEADER_TIME, headerTime);
      body.put(KEY_MIN_SEQUENCE, minSequence);
      body.put(KEY_MAX_SEQUENCE, maxSequence);
   }
}
