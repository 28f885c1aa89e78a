/*
 * Wraps one key and its value in a map, so a single attribute can go where a map of attributes is
 * taken.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * A one-entry attribute map (key to value) for {@code SessionManager.setAttributes}.
 */
final class AttributeTask extends HashMap<String, Object> {
   private static final long serialVersionUID = 1L;

   AttributeTask(SessionManager manager, String key, Object value) {
      put(key, value);
   }
}
