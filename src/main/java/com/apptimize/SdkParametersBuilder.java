package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder of a {@link PlatformDefaults}: starts from a parameter set, merges others into it and stamps the key.
 */
final class SdkParametersBuilder {
   private String key;
   private final Map<String, Object> attributes = new HashMap<String, Object>();

   SdkParametersBuilder(PlatformDefaults base) {
      this.key = base.getKey();
      this.attributes.putAll(base.getAttributes());
   }

   static SdkParametersBuilder create() {
      return new SdkParametersBuilder(PlatformDefaults.EMPTY);
   }

   SdkParametersBuilder setKey(String key) {
      this.key = key;
      return this;
   }

   /** Adds the parameters of the given set over the current ones; {@link PlatformDefaults#RESET} clears them. */
   SdkParametersBuilder merge(PlatformDefaults parameters) {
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
