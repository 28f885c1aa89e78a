/*
 * A ViewNode is itself a ViewParent, so each tracked view also hands state and a selector path
 * down to its own children.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONObject;

/**
 * One tracked view in the tree: it computes its state from its parent's, describes itself as JSON and keeps the
 * values of overridden properties on its view.
 */
interface ViewNode extends ViewParent {

   void update();

   void bind(ViewParent parent, Integer index);

   void freeze();

   void refresh();

   JSONObject toJson();

   void reloadChildren();

   void collectChildrenInto(Set<ViewParent> nodes);

   void updateIfAttached(boolean force, Set<ViewParent> parentChildren);

   void addProperty(Property property, Method method);

   void onAttach();

   void onDetach();
}
