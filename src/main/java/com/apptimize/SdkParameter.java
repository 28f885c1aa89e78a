/*
 * A leaf ConfigNode wrapping SdkParameters: fromJson and toJson delegate to it, and accept hands
 * this node to the visitor. getAllChildren returns an empty list, so a RevisionVisitor walk ends
 * here.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A set of SDK parameters a revision gives (merged by DeviceModule into the ExperimentStore's parameters). */
class SdkParameter implements ConfigNode {
   private final SdkParameters value;

   SdkParameter(SdkParameters value) {
      this.value = value;
   }

   static SdkParameter fromJson(JSONObject json) throws JSONException {
      return new SdkParameter(SdkParameters.fromJson(json));
   }

   JSONObject toJson() throws JSONException {
      return this.value.toJson();
   }

   SdkParameters getValue() {
      return this.value;
   }

   @Override
   public boolean accept(ConfigVisitor visitor) {
      return visitor.visit(this);
   }

   @Override
   public List<ConfigNode> getAllChildren() {
      // This is the shared immutable empty list, so adding to it throws
      // UnsupportedOperationException.
      return Collections.emptyList();
   }
}
