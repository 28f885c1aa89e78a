/*
 * Builds one participation event. create starts it, withId and withEntry fill its fields, and
 * writeBody puts them into the JSON body under the type and name the constructor hands to the base
 * class.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A participation: the user took part in a variant ({@link EventQueue#trackAction}).
 */
final class ActionBuilder extends Event<ActionBuilder, BuildConfig> {
   static final int TYPE = 3;
   static final String KEY_ID = "id";
   static final String KEY_ENTRY = "entry";

   private long id;
   private EnrollmentEntry entry;

   private ActionBuilder() {
      super(TYPE, "participation");
   }

   static ActionBuilder create() {
      return new ActionBuilder();
   }

   @Override
   ActionBuilder self() {
      return this;
   }

   ActionBuilder withId(long id) {
      this.id = id;
      return this;
   }

   ActionBuilder withEntry(EnrollmentEntry entry) {
      this.entry = entry;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      body.put(KEY_ID, id);
      if (entry != null) {
         body.put(KEY_ENTRY, entry.toJson());
      }
   }
}
