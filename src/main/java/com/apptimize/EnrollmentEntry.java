/*
 * Holds one enrollment as an immutable variant id, cycle and phase, and turns it into a JSON
 * object keyed by the public KEY_ constants.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One enrollment: the variant a user is in, with the test's cycle and phase.
 */
final class EnrollmentEntry {
   static final String KEY_VARIANT_ID = "variantId";
   static final String KEY_CYCLE = "cycle";
   static final String KEY_PHASE = "phase";

   private final long variantId;
   private final int cycle;
   private final int phase;

   EnrollmentEntry(long variantId, int cycle, int phase) {
      this.variantId = variantId;
      this.cycle = cycle;
      this.phase = phase;
   }

   /** @return the variant id */
   long getId() {
      return variantId;
   }

   JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      // For example, variant 42 in cycle 3 and phase 1 gives the keys variantId 42, cycle 3 and
      // phase 1.
      json.put(KEY_VARIANT_ID, variantId);
      json.put(KEY_CYCLE, cycle);
      json.put(KEY_PHASE, phase);
      return json;
   }
}
