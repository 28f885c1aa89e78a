/*
 * Builds a type-13 event named sync whose body has no fields; create is the only way to get one,
 * and self returns this for chaining.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The sync marker ({@link EventQueue#sync}).
 */
final class SyncBuilder extends Event<SyncBuilder, BuildConfig> {
   static final int TYPE = 13;

   private SyncBuilder() {
      super(TYPE, "sync");
   }

   static SyncBuilder create() {
      return new SyncBuilder();
   }

   @Override
   SyncBuilder self() {
      return this;
   }

   @Override
   void writeBody(JSONObject body) {
      // a marker has no fields of its own
   }
}
