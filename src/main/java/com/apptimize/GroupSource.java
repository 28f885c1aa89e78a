/*
 * Returns, on each call, a map from each group to its member ids.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Source of the user's current group memberships (group name to member ids), fed into the targeting snapshot.
 */
interface GroupSource {
   Map<String, Set<String>> getCurrent();
}
