/*
 * Keeps a map from toggle name to boolean in the StateStore under one key. The map is loaded on
 * first use and cached in memory afterwards. applyExtras adds only names not yet present, so an
 * extra's first evaluation against a snapshot is the one kept. It writes the whole map back only
 * when something was added. getToggles hands out a read-only copy, so callers never see later
 * additions, and both methods are synchronized, which also guards the lazy load.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's persisted toggles: each revision extra is evaluated against the targeting snapshot the first time it
 * is seen, and its result is kept in the database, so the user keeps the same toggle from then on.
 */
final class IdentityProvider {
   private static final String TAG = IdentityProvider.class.getSimpleName();
   private static final String KEY = "toggles";

   private final ObjectSource source;
   private final ReentrantTaskRunner runner;
   private Map<String, Boolean> toggles;

   IdentityProvider(ObjectSource source, ReentrantTaskRunner runner) {
      this.source = source;
      this.runner = runner;
   }

   synchronized Map<String, Boolean> getToggles() {
      return Collections.unmodifiableMap(new HashMap<String, Boolean>(load()));
   }

   synchronized void applyExtras(List<ExperimentExtra> extras, ConfigSnapshot snapshot) {
      Map<String, Boolean> current = load();
      boolean changed = false;
      for (ExperimentExtra extra : extras) {
         if (!current.containsKey(extra.getName())) {
            current.put(extra.getName(), extra.isEnabled(snapshot));
            changed = true;
         }
      }
      if (changed) {
         StateStore.write(source.get(), KEY, new JSONObject(current).toString());
      }
   }

   /**
    * Reads at most once because toggles is set before parsing: a missing row gives an empty map,
    * and a JSON error leaves whatever keys were read before it, logged and reported, with no
    * retry.
    */
   private Map<String, Boolean> load() {
      if (toggles == null) {
         toggles = new HashMap<String, Boolean>();
         String stored = StateStore.read(source.get(), KEY);
         if (stored != null) {
            try {
               JSONObject json = new JSONObject(stored);
               Iterator<String> keys = json.keys();
               while (keys.hasNext()) {
                  String key = keys.next();
                  toggles.put(key, json.getBoolean(key));
               }
            } catch (JSONException e) {
               Logger.warn(TAG, e.toString());
               runner.getStore().report(ErrorCode.INVALID_JSON, e);
            }
         }
      }
      return toggles;
   }
}
