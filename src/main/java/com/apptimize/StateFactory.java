package com.apptimize;

/**
 * Builds the selectors (path elements) of the view tree.
 */
final class StateFactory {

   private StateFactory() {
   }

   /** The selector of a view: its class, the kind of element and its position in its parent. */
   static ModelEvent create(Class<?> type, String kind, Integer index) {
      return new ModelEvent(kind, type, null, index);
   }

   /** The selector of a non-view element (a fragment): the kind, its class, an optional tag and its position. */
   static ModelEvent create(String kind, Class<?> type, String tag, int index) {
      return new ModelEvent(kind, type, tag, Integer.valueOf(index));
   }
}
