/*
 * A list of view selectors tied to one experience manager, created with its root selector as
 * element zero.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ViewSelector> {
   final ViewSelector rootComponent;
   final ExperienceManager owner;

   ComponentList(ExperienceManager owner, ViewSelector rootComponent) {
      this.owner = owner;
      this.rootComponent = rootComponent;
      this.add(this.rootComponent);
   }
}
