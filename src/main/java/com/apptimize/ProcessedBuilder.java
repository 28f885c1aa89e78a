/*
 * Builds the experiments-processed event from a version number, a set of cohort ids and a list of
 * enrollment entries. Each is given through a chained setter before the body is written.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiments-processed event: the config version it was processed for (-1 for a new user) and the
 * enrolled set ({@link EventQueue#sendBatch}).
 */
final class ProcessedBuilder extends Event<ProcessedBuilder, BuildConfig> {
   static final int TYPE = 5;
   static final String KEY_VERSION = "version";

   /**
    * Written under the version key, not as a size.
    */
   private int size;
   private Set<Long> cohorts;
   private List<EnrollmentEntry> entries;

   private ProcessedBuilder() {
      super(TYPE, "processed");
   }

   static ProcessedBuilder create() {
      return new ProcessedBuilder();
   }

   @Override
   ProcessedBuilder self() {
      return this;
   }

   ProcessedBuilder withSize(int size) {
      this.size = size;
      return this;
   }

   ProcessedBuilder withCohorts(Set<Long> cohorts) {
      this.cohorts = cohorts;
      return this;
   }

   ProcessedBuilder withEntries(List<EnrollmentEntry> entries) {
      this.entries = entries;
      return this;
   }

   @Override
   void writeBody(JSONObject body) throws JSONException {
      // Example: withSize(-1) for a new user writes -1 as the version.
      body.put(KEY_VERSION, size);
      // Cohorts and entries are converted with ConfigBuilder's toJson and stored under
      // ConfigBuilder's keys.
      body.put(ConfigBuilder.KEY_COHORTS, ConfigBuilder.toJson(cohorts));
      body.put(ConfigBuilder.KEY_ENTRIES, ConfigBuilder.toJson(entries));
   }
}
