/*
 * Static helpers that build ViewSelector instances for views and for fragments; the class cannot
 * be instantiated.
 */
package com.apptimize;

/**
 * Builds the selectors (path elements) of the view tree.
 */
final class SelectorFactory {

   private SelectorFactory() {
   }

   /** The selector of a view: its class, the kind of element and its position in its parent. */
   static ViewSelector create(Class<?> type, String kind, Integer index) {
      // Views get no tag, and a null index is passed through unchanged.
      return new ViewSelector(kind, type, null, index);
   }

   /** The selector of a non-view element (a fragment): the kind, its class, an optional tag and its position. */
   static ViewSelector create(String kind, Class<?> type, String tag, int index) {
      // The int position is boxed so both factories call the same constructor.
      return new ViewSelector(kind, type, tag, Integer.valueOf(index));
   }
}
