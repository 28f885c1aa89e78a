/*
 * Immutable sequence with head and tail, used to walk observers recursively.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable list of observers, walked head first.
 */
final class ObserverList<T> {
   private final List<T> items;

   private ObserverList(List<T> items) {
      this.items = items;
   }

   static <T> ObserverList<T> copyOf(List<T> items) {
      // Copies the source first, so later changes to the caller's list do not reach this one.
      return new ObserverList<T>(Collections.unmodifiableList(new ArrayList<T>(items)));
   }

   boolean isEmpty() {
      return items.isEmpty();
   }

   T head() {
      // Throws IndexOutOfBoundsException when empty, so callers check isEmpty first.
      return items.get(0);
   }

   ObserverList<T> tail() {
      // Returns a view over the same items without copying: [A, B, C] gives [B, C].
      return new ObserverList<T>(items.subList(1, items.size()));
   }
}
