/*
 * Holds one parsed experiment definition: its version, id, priority, tags and labels, a targeting
 * filter set, a range rule set, and lists of actions, notifications, conditions and extras.
 * fromJson validates the JSON and builds an instance, and toJson writes one back out. Every list
 * is copied into an unmodifiable list, so the lists do not change after construction. Derived
 * views such as variants, actions and notifications are gathered by passing a visitor to accept,
 * which fills a result list or holder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig extends StateContent implements Experiment, ConfigNode {
    private final int version;

    private final String id;

    private final int priority;

    private final List<String> tags;

    private final List<String> labels;

    /**
     * Supplies getTargetingRules and writes its own keys into the object produced by toJson.
     */
    private final FilterSet segmentRule;

    /**
     * Supplies getRangeRules and, like the segment rule, writes its own keys into toJson's output.
     */
    private final RuleSet rangeRule;

    private final List<ExperimentAction> actions;

    private final List<RevisionNotification> notifications;

    private final List<ExperimentCondition> conditions;

    private final List<ExperimentExtra> extras;

    private static final String[] keys;

    // XOR-decodes the obfuscated JSON keys and messages.
    static {
        String[] keys1 = new String[22];
        for (int n = 0; n < keys1.length; n++) {
            char[] chars = "".toCharArray();
            int index = 0;
            while (index < chars.length) {
                chars[index] ^= (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 71 : 34 : 126 : 70 : 6);
                index++;
            }
            keys1[n] = new String(chars).intern();
        }
        keys = keys1;
    }

    /**
     * Private, so fromJson is the only way to build one. The copies mean later changes to the
     * caller's lists do not reach this object, and the unmodifiable wrappers let the getters hand
     * the lists out directly.
     */
    private ExperimentConfig(
            int version,
            String id,
            int priority,
            List<String> tags,
            List<String> labels,
            FilterSet segmentRule,
            RuleSet rangeRule,
            List<ExperimentAction> actions,
            List<RevisionNotification> notifications,
            List<ExperimentCondition> conditions,
            List<ExperimentExtra> extras) {
        this.version = version;
        this.id = id;
        this.priority = priority;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.labels = Collections.unmodifiableList(new ArrayList<String>(labels));
        this.segmentRule = segmentRule;
        this.rangeRule = rangeRule;
        this.actions = Collections.unmodifiableList(new ArrayList<ExperimentAction>(actions));
        this.notifications = Collections.unmodifiableList(new ArrayList<RevisionNotification>(notifications));
        this.conditions = Collections.unmodifiableList(new ArrayList<ExperimentCondition>(conditions));
        this.extras = Collections.unmodifiableList(new ArrayList<ExperimentExtra>(extras));
    }

    /**
     * Checks run in this order: version, id, priority, optional tags, required labels, the two
     * rule sets, then optional child lists. The first failure stops parsing. A missing or mistyped
     * required key makes the org.json getter throw JSONException, and a rule broken by a value
     * throws MissingValueException. Either exception reaches the caller unchanged through
     * sneakyThrow.
     */
    public static ExperimentConfig fromJson(JSONObject experimentJSON, ReentrantTaskRunner taskRunner) {
        try {
            boolean flag = BuildFlags.flag;
            int version = experimentJSON.getInt(keys[20]);
            // Only schema version 4 is accepted. A JSON with version 3 or 5 fails here before any
            // other field is read.
            if (version != 4) {
                throw new MissingValueException(keys[21]);
            } else {
                String id = experimentJSON.getString(keys[9]);
                // An empty id is rejected. A missing id never gets here, because getString has
                // already thrown.
                if (id != null && !"".equals(id)) {
                    int priority = experimentJSON.getInt(keys[14]);
                    List<String> tags = new ArrayList<String>();
                    // Tags are optional. optJSONArray returns null when the key is absent or not
                    // an array, and in that case the list stays empty.
                    JSONArray tagsJSON = experimentJSON.optJSONArray(keys[18]);
                    readTags:
                    {
                        if (tagsJSON != null) {
                            int i = 0;
                            do {
                                // The index is compared with the length at the top of each pass,
                                // so an empty array adds nothing.
                                if (i == tagsJSON.length()) {
                                    break readTags;
                                }
                                tags.add(tagsJSON.getString(i));
                                i++;
                            } while (!flag);
                            Logger.flag = !Logger.flag;
                        }
                    }

                    List<String> labels = new ArrayList<String>();
                    // Labels are required: getJSONArray throws if the key is missing. Each label
                    // must also be non-empty, and at least one must exist. For example, ["a",""]
                    // fails at the second entry, and [] fails the size check below.
                    JSONArray labelsJSON = experimentJSON.getJSONArray(keys[11]);
                    int i = 0;
                    do {
                        if (i == labelsJSON.length()) {
                            break;
                        }
                        String label = labelsJSON.getString(i);
                        if (label == null || "".equals(label)) {
                            throw new MissingValueException(keys[13]);
                        }
                        labels.add(label);
                        i++;
                    } while (!flag);
                    if (labels.size() == 0) {
                        throw new MissingValueException(keys[12]);
                    } else {
                        // Both rule sets are read from the experiment object itself rather than
                        // from a nested object, so their keys sit beside the experiment's own
                        // keys.
                        FilterSet segmentRule = FilterSet.fromJson(experimentJSON, taskRunner);
                        RuleSet rangeRule = RuleSet.fromJson(experimentJSON, taskRunner);
                        List<ExperimentAction> actions = new ArrayList<ExperimentAction>();
                        // Actions, notifications, conditions and extras are all optional: an
                        // absent key yields an empty list. Each element must be a JSON object, or
                        // getJSONObject throws. Every element is parsed by its own type's fromJson
                        // with the same task runner.
                        JSONArray actionsJSON = experimentJSON.optJSONArray(keys[17]);
                        if (actionsJSON != null) {
                            int i0 = 0;
                            do {
                                if (i0 == actionsJSON.length()) {
                                    break;
                                }
                                actions.add(ExperimentAction.fromJson(actionsJSON.getJSONObject(i0), taskRunner));
                                i0++;
                            } while (!flag);
                        }

                        List<RevisionNotification> notifications = new ArrayList<RevisionNotification>();
                        JSONArray notificationsJSON = experimentJSON.optJSONArray(keys[19]);
                        if (notificationsJSON != null) {
                            int i0 = 0;
                            do {
                                if (i0 == notificationsJSON.length()) {
                                    break;
                                }
                                notifications.add(RevisionNotification.fromJson(notificationsJSON.getJSONObject(i0), taskRunner));
                                i0++;
                            } while (!flag);
                        }

                        List<ExperimentCondition> conditions = new ArrayList<ExperimentCondition>();
                        JSONArray conditionsJSON = experimentJSON.optJSONArray(keys[15]);
                        if (conditionsJSON != null) {
                            int i0 = 0;
                            do {
                                if (i0 == conditionsJSON.length()) {
                                    break;
                                }
                                conditions.add(ExperimentCondition.fromJson(conditionsJSON.getJSONObject(i0), taskRunner));
                                i0++;
                            } while (!flag);
                        }

                        List<ExperimentExtra> extras = new ArrayList<ExperimentExtra>();
                        JSONArray extrasJSON = experimentJSON.optJSONArray(keys[10]);
                        if (extrasJSON != null) {
                            int i0 = 0;

                            while (i0 < extrasJSON.length()) {
                                extras.add(ExperimentExtra.fromJson(extrasJSON.getJSONObject(i0), taskRunner));
                                i0++;
                                if (flag) {
                                    break;
                                }
                            }
                        }

                        return new ExperimentConfig(version, id, priority, tags, labels, segmentRule, rangeRule, actions, notifications, conditions, extras);
                    }
                } else {
                    throw new MissingValueException(keys[16]);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was caught, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a new object on each call. Version, id, priority and labels are always written. Tags,
     * actions, notifications, conditions and extras are written only when non-empty, so an
     * experiment with no actions produces no actions key at all.
     */
    @Override
    public JSONObject toJson() {
        try {
            boolean flag = BuildFlags.flag;
            JSONObject json = new JSONObject();
            json.put(keys[6], this.version);
            json.put(keys[0], this.id);
            json.put(keys[5], this.priority);
            if (!this.tags.isEmpty()) {
                JSONArray tagsJSON = new JSONArray();

                for (String tag : this.tags) {
                    tagsJSON.put(tag);
                    if (flag) {
                        break;
                    }
                }

                json.put(keys[7], tagsJSON);
            }

            JSONArray labelsJSON = new JSONArray();

            for (String label : this.labels) {
                labelsJSON.put(label);
                if (flag) {
                    break;
                }
            }

            json.put(keys[2], labelsJSON);
            // The rule sets add their own entries to the same top-level object.
            this.segmentRule.writeToJson(json);
            this.rangeRule.writeToJson(json);
            if (!this.actions.isEmpty()) {
                JSONArray actionsJSON = new JSONArray();

                for (ExperimentAction action : this.actions) {
                    actionsJSON.put(action.toJson());
                    if (flag) {
                        break;
                    }
                }

                json.put(keys[4], actionsJSON);
            }

            if (!this.notifications.isEmpty()) {
                JSONArray notificationsJSON = new JSONArray();

                for (RevisionNotification notification : this.notifications) {
                    notificationsJSON.put(notification.toJson());
                    if (flag) {
                        break;
                    }
                }

                json.put(keys[1], notificationsJSON);
            }

            if (!this.conditions.isEmpty()) {
                JSONArray conditionsJSON = new JSONArray();

                for (ExperimentCondition condition : this.conditions) {
                    conditionsJSON.put(condition.toJson());
                    if (flag) {
                        break;
                    }
                }

                json.put(keys[3], conditionsJSON);
            }

            if (!this.extras.isEmpty()) {
                JSONArray extraJSON = new JSONArray();

                for (ExperimentExtra extra : this.extras) {
                    // Extras are written with serialize(), not toJson().
                    extraJSON.put(extra.serialize());
                    if (flag) {
                        break;
                    }
                }

                json.put(keys[8], extraJSON);
            }

            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public List<String> getLabels() {
        return this.labels;
    }

    @Override
    public List<Condition> getTargetingRules() {
        return this.segmentRule.getFilters();
    }

    @Override
    public List<Condition> getRangeRules() {
        return this.rangeRule.getRules();
    }

    public List<ExperimentExtra> getExtras() {
        return this.extras;
    }

    /**
     * The AtomicReference acts as a mutable holder the visitor can fill. The result stays null
     * unless the visitor stores a match, so callers must handle null for an unknown variant id.
     */
    public ExperimentRecord findVariant(long variantId) {
        AtomicReference<ExperimentRecord> result = new AtomicReference<ExperimentRecord>();
        this.accept(new ShortCircuitVisitor(new VariantFinder(this, variantId, result)));
        return result.get();
    }

    @Override
    public List<ActiveExperiment> getActionList() {
        // Each call returns a new, modifiable list that the collector fills during the visit. The
        // same pattern is used by getVariants and getNotifications.
        List<ActiveExperiment> result = new ArrayList<ActiveExperiment>();
        this.accept(new RevisionVisitor(new ActionCollector(this, result)));
        return result;
    }

    public List<ExperimentCondition> getConditions() {
        return this.conditions;
    }

    @Override
    public List<ExperimentRecord> getVariants() {
        List<ExperimentRecord> result = new ArrayList<ExperimentRecord>();
        this.accept(new RevisionVisitor(new VariantCollector(this, result)));
        return result;
    }

    public List<NotificationItem> getNotifications() {
        List<NotificationItem> result = new ArrayList<NotificationItem>();
        this.accept(new RevisionVisitor(new NotificationCollector(this, result)));
        return result;
    }

    @Override
    public boolean accept(ConfigVisitor experimentConfigVisitor) {
        // Double dispatch: the visitor receives this object, and its boolean result is passed back
        // unchanged.
        return experimentConfigVisitor.visit(this);
    }

    @Override
    public List<ConfigNode> getAllChildren() {
        // Children are listed in a fixed order: actions, notifications, conditions, then extras. A
        // new unmodifiable list is built on each call.
        List<ConfigNode> list = new ArrayList<ConfigNode>();
        list.addAll(this.actions);
        list.addAll(this.notifications);
        list.addAll(this.conditions);
        list.addAll(this.extras);
        return Collections.unmodifiableList(list);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable is thrown as-is.
        // Because the method is declared to return RuntimeException, callers can write "throw
        // sneakyThrow(x)", and the compiler then sees that the path ends.
        throw (T) thrown;
    }
}
