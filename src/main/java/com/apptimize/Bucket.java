package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder of a {@link PlatformDefaults}: starts from a parameter set, merges others into it and stamps the key.
 */
final class Bucket {
   private String key;
   private final Map<String, Object> attributes = new HashMap<String, Object>();

   Bucket(PlatformDefaults base) {
      this.key = base.getKey();
      this.attributes.putAll(base.getAttributes());
   }

   static Bucket create() {
      return new Bucket(PlatformDefaults.EMPTY);
   }

   Bucket setKey(String key) {
      this.key = key;
      return this;
   }

   /** Adds the parameters of the given set over the current ones; {@link PlatformDefaults#RESET} clears them. */
   Bucket merge(PlatformDefaults parameters) {
      if (parameters == PlatformDefaults.RESET) {
         attributes.clear();
      } else {
         attributes.putAll(parameters.getAttributes());
      }
      return this;
   }

   PlatformDefaults build() {
      return new PlatformDefaults(key, new HashMap<String, Object>(attributes));
   }
}
