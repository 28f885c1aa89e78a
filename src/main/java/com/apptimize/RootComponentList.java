/*
 * A list of view selectors that starts with the given root component as its first element and also
 * keeps that root in a field.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<ViewSelector> {
    final ViewSelector rootComponent;

    final ExperienceManager owner;

    RootComponentList(ExperienceManager manager, ViewSelector rootComponent) {
        this.owner = manager;
        this.rootComponent = rootComponent;
        this.add(rootComponent);
    }
}
