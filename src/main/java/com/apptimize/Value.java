/*
 * Base of snapshot values: each one is a leaf in the config walk and is rebuilt from JSON by
 * dispatching on its "kind" field.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value stored in the experiment snapshot, serialized with its kind so that {@link #fromJson} can rebuild the
 * right subtype.
 */
abstract class Value implements ConfigNode {
   static final String KEY_KIND = "kind";

   abstract String getKind();

   abstract JSONObject toJson();

   @Override
   public boolean accept(ConfigVisitor visitor) {
      // The visitor's return value goes back to the walker unchanged.
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      return Collections.emptyList();
   }

   static Value fromJson(JSONObject json, ReentrantTaskRunner runner) throws JSONException {
      // A missing "kind" throws JSONException from getString; a kind that none of the four
      // subtypes claims throws with that kind as the message.
      String kind = json.getString(KEY_KIND);
      if (FlagVariable.KIND.equals(kind)) {
         return FlagVariable.fromJson(json);
      }
      if (CodeBlockValue.KIND.equals(kind)) {
         return CodeBlockValue.fromJson(json);
      }
      if (NestedTypeValue.KIND.equals(kind)) {
         return NestedTypeValue.fromJson(json);
      }
      if (ExperimentValue.KIND.equals(kind)) {
         return ExperimentValue.fromJson(json);
      }
      throw new JSONException(kind);
   }
}
