package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The content of a stored state: one revision of the experiment configuration, ordered by its priority
 * (the revision number).
 */
public abstract class StateContent {

   public abstract int getPriority();

   public abstract JSONObject toJson();

   /** The variants of this revision that results are reported for. */
   public abstract List<ExperimentRecord> getVariants();

   /** The active change sets (actions) of this revision. */
   public abstract List<ActiveExperiment> getActionList();
}
