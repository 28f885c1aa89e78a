/*
 * Implemented by the caller; it is read key by key, and getAttributes gives the whole set.
 */
package com.apptimize;

import java.util.Map;

/**
 * A lazy lookup of the device's and participant's properties, read by the ATTRIBUTE_* operators. Getters may throw a
 * RuntimeException, which callers catch.
 */
public interface AttributeLookup {

   boolean hasKey(String key);

   Object getValue(String key);

   Map<String, Object> getAttributes();
}
