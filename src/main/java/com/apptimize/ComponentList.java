package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ModelEvent> {
   final ModelEvent rootComponent;
   final ExperienceManager owner;

   ComponentList(ExperienceManager owner, ModelEvent rootComponent) {
      this.owner = owner;
      this.rootComponent = rootComponent;
      this.add(this.rootComponent);
   }
}
