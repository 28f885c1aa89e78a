/*
 * Builds the state-change event from the states set by withStates, writing them into the event's
 * JSON body under the "states" key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A state change: the states a data source reported ({@link EventQueue#trackState}).
 */
final class StateBuilder extends Event<StateBuilder, BuildConfig> {
   static final int TYPE = 6;
   static final String KEY_STATES = "states";

   private List<StateEntry> states;

   private StateBuilder() {
      super(TYPE, "state");
   }

   static StateBuilder create() {
      return new StateBuilder();
   }

   @Override
   StateBuilder self() {
      return this;
   }

   StateBuilder withStates(List<StateEntry> states) {
      // The list is kept by reference, so changes made to it before writeBody runs appear in the
      // written body.
      this.states = states;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      JSONArray array = new JSONArray();
      // With no states set, an empty array is still written, so the key is always present.
      if (states != null) {
         for (StateEntry state : states) {
            array.put(state.toJson());
         }
      }
      body.put(KEY_STATES, array);
   }
}
