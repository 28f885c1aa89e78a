/*
 * Holds a mutable copy of one parameter set's key and attributes, lets merge overlay or clear the
 * attributes and setKey replace the key, and build freezes the current state into a new
 * SdkParameters.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder of an {@link SdkParameters}: starts from a parameter set, merges others into it and stamps the key.
 */
final class SdkParametersBuilder {
   private String key;
   private final Map<String, Object> attributes = new HashMap<String, Object>();

   SdkParametersBuilder(SdkParameters base) {
      this.key = base.getKey();
      this.attributes.putAll(base.getAttributes());
   }

   static SdkParametersBuilder create() {
      return new SdkParametersBuilder(SdkParameters.EMPTY);
   }

   SdkParametersBuilder setKey(String key) {
      this.key = key;
      return this;
   }

   /** Adds the parameters of the given set over the current ones; {@link SdkParameters#RESET} clears them. */
   SdkParametersBuilder merge(SdkParameters parameters) {
      // Compared by reference: EMPTY has the same content and equals would match it too, but only
      // the RESET instance clears, while merging EMPTY adds nothing.
      if (parameters == SdkParameters.RESET) {
         attributes.clear();
      } else {
         // Later merges win on duplicate names, and the merged set's key is never taken.
         attributes.putAll(parameters.getAttributes());
      }
      return this;
   }

   SdkParameters build() {
      return new SdkParameters(key, new HashMap<String, Object>(attributes));
   }
}
