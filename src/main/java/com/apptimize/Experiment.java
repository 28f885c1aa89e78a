/*
 * Read-only view of one revision, exposing its labels, targeting and range rules, and action
 * items.
 */
package com.apptimize;

import java.util.List;

/** A revision of the experiments: its labels, its two rule lists and its action items. */
interface Experiment {

   List<String> getLabels();

   List<Condition> getTargetingRules();

   List<Condition> getRangeRules();

   List<ActiveExperiment> getActionList();
}
