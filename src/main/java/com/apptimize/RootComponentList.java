package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Event> {
    final Event rootComponent;

    final ExperienceManager owner;

    RootComponentList(ExperienceManager manager, Event rootComponent) {
        this.owner = manager;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
