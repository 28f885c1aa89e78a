/*
 * Builds a clock-jump event of type 8 that carries the previous and the current timestamps in its
 * JSON body, under previousTime and currentTime. The setters return this, so calls chain from
 * create(); the Event base class handles the common fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A backward jump of the wall clock, recorded when an event is stamped a minute or more before the last event
 * time.
 */
final class ClockJumpBuilder extends Event<ClockJumpBuilder, BuildConfig> {
   static final int TYPE = 8;
   static final String KEY_PREVIOUS_TIME = "previousTime";
   static final String KEY_CURRENT_TIME = "currentTime";

   private long previousTime;
   private long currentTime;

   private ClockJumpBuilder() {
      super(TYPE, "clockJump");
   }

   static ClockJumpBuilder create() {
      return new ClockJumpBuilder();
   }

   @Override
   ClockJumpBuilder self() {
      return this;
   }

   ClockJumpBuilder setPreviousTime(long previousTime) {
      this.previousTime = previousTime;
      return this;
   }

   ClockJumpBuilder setCurrentTime(long currentTime) {
      this.currentTime = currentTime;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      body.put(KEY_PREVIOUS_TIME, previousTime);
      body.put(KEY_CURRENT_TIME, currentTime);
   }
}
