/*
 * Children obtain their inherited TreeState and their selector prefix from these two calls.
 */
package com.apptimize;

import java.util.List;

/**
 * A place in the tracked view tree that children hang from: the state it hands down and the selector path that
 * leads to it from the activity's root.
 */
interface ViewParent {

   TreeState getState();

   /** A fresh, mutable list of the selectors from the root down to this node. */
   List<ViewSelector> getSelectorPath();
}
