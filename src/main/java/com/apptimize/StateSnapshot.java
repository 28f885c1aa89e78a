/*
 * Holds one read-only picture of state: an EventRecord plus copies of experiment and feature value
 * maps, a counter map, an id set, a key set and a list of active experiments. The constructor
 * copies each collection and wraps it in an unmodifiable view, and the getters return those same
 * views without copying them again. getIds is the accessor SnapshotTracker uses when it records a
 * snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateSnapshot {
    public static final String TAG = StateSnapshot.class.getSimpleName();

    private final EventRecord context;
    private final Map<String, ExperimentValue> experiments;
    private final Map<String, ExperimentValue> features;
    private final Map<String, Long> counters;
    private final Set<Long> ids;
    private final Set<String> keys;
    private final List<ActiveExperiment> events;

    public StateSnapshot(EventRecord context,
                         Map<String, ExperimentValue> experiments,
                         Map<String, ExperimentValue> features,
                         Map<String, Long> counters,
                         Set<Long> ids,
                         Set<String> keys,
                         List<ActiveExperiment> events) {
        // The context is stored by reference and is not copied.
        this.context = context;
        // Copying here means later changes to the caller's collections are not seen, and writing
        // through any getter's result throws UnsupportedOperationException.
        this.experiments = Collections.unmodifiableMap(new HashMap<>(experiments));
        this.features = Collections.unmodifiableMap(new HashMap<>(features));
        this.counters = Collections.unmodifiableMap(new HashMap<>(counters));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.keys = Collections.unmodifiableSet(new HashSet<>(keys));
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
        DebugLog.log("", this.events);
        // Any null argument ends in a NullPointerException: null collections fail in their copy
        // constructors above, and a null context fails at this check.
        if (context == null || experiments == null || features == null || counters == null || ids == null || keys == null)
            throw new NullPointerException();
    }

    public List<ActiveExperiment> getActiveExperiments() {
        // Logs on every call and returns the same view each time.
        DebugLog.log("");
        return events;

    }

    public EventRecord getEvent() {
        return context;
    }

    public Map<String, ExperimentValue> getVariables() {
        return experiments;
    }

    public Map<String, ExperimentValue> getFlagVariables() {
        return features;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public Map<String, Long> getExperimentIds() {
        return counters;
    }

    public Set<Long> getIds() {
        return ids;
    }
}
