/*
 * Builds an enrollment event of type 4 from a set of cohort ids and a list of entries, plus
 * metadata passed through the Event base class. writeBody encodes both collections as JSON arrays
 * with the static toJson helpers, which other code can also call to encode the same shapes.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The enrolled set, recorded when the user or the attributes change ({@link EventQueue#trackConfig}).
 */
final class ConfigBuilder extends Event<ConfigBuilder, BuildConfig> {
   static final int TYPE = 4;
   static final String KEY_COHORTS = "cohorts";
   static final String KEY_ENTRIES = "entries";

   private Set<Long> cohorts;
   private List<EnrollmentEntry> entries;

   private ConfigBuilder() {
      super(TYPE, "enrollment");
   }

   static ConfigBuilder create() {
      return new ConfigBuilder();
   }

   @Override
   ConfigBuilder self() {
      return this;
   }

   ConfigBuilder withCohorts(Set<Long> cohorts) {
      this.cohorts = cohorts;
      return this;
   }

   ConfigBuilder withEntries(List<EnrollmentEntry> entries) {
      this.entries = entries;
      return this;
   }

   /** The attributes the enrolled set was computed for. */
   ConfigBuilder withMetadata(Map<String, Object> metadata) {
      // Delegates to the base class's setMetadata and returns its result, so the call still
      // chains.
      return setMetadata(metadata);
   }

   /**
    * A null set gives an empty array, never JSON null; the array follows the set's iteration
    * order, which for a HashSet is unspecified.
    */
   static JSONArray toJson(Set<Long> cohorts) {
      JSONArray array = new JSONArray();
      if (cohorts != null) {
         for (Long cohort : cohorts) {
            array.put(cohort);
         }
      }
      return array;
   }

   /**
    * Each entry serializes itself, and a JSONException from any one entry aborts the whole array;
    * a null list gives an empty array.
    */
   static JSONArray toJson(List<EnrollmentEntry> entries) throws JSONException {
      JSONArray array = new JSONArray();
      if (entries != null) {
         for (EnrollmentEntry entry : entries) {
            array.put(entry.toJson());
         }
      }
      return array;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      // Both keys are always written, as empty arrays when nothing was set.
      body.put(KEY_COHORTS, toJson(cohorts));
      body.put(KEY_ENTRIES, toJson(entries));
   }
}
