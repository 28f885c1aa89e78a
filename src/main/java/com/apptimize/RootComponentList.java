package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<ModelEvent> {
    final ModelEvent rootComponent;

    final ExperienceManager owner;

    RootComponentList(ExperienceManager manager, ModelEvent rootComponent) {
        this.owner = manager;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
