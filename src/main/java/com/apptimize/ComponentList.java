package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<Event> {
   final Event rootComponent;
   final ComponentInspector owner;

   ComponentList(ComponentInspector owner, Event rootComponent) {
      this.owner = owner;
      this.rootComponent = rootComponent;
      this.add(this.rootComponent);
   }
}
