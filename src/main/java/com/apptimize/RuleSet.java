/*
 * Holds an immutable, ordered list of Conditions that can be read from and written to JSON.
 * fromJson builds one Condition per element of an optional array. writeToJson omits the array when
 * there are no rules. EMPTY is a shared instance with no rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSet {

    public final static RuleSet EMPTY = new RuleSet(Collections.<Condition>emptyList());
    private final List<Condition> rules;

    public RuleSet(List<Condition> rules) {
        // The list is copied before it is wrapped, so later changes to the argument do not affect
        // this set, and callers of getRules cannot modify it.
        this.rules = Collections.unmodifiableList(new ArrayList<Condition>(rules));
    }

    static RuleSet fromJson(JSONObject jsonObject, ReentrantTaskRunner taskRunner) throws JSONException {
        List<Condition> rules = new ArrayList<Condition>();
        // A missing or non-array field gives an empty RuleSet. A non-object element makes
        // getJSONObject throw JSONException, which aborts the whole parse.
        JSONArray rulesJson = jsonObject.optJSONArray(RuleSet.strings[0]);
        if (rulesJson != null) {
            for (int i = 0; i < rulesJson.length(); i++) {
                JSONObject ruleJson = rulesJson.getJSONObject(i);
                rules.add(Condition.fromJson(ruleJson, taskRunner));
            }
        }
        return new RuleSet(rules);
    }

    void writeToJson(JSONObject json) throws JSONException {
        // An empty set leaves json unchanged rather than writing an empty array.
        if (!rules.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Condition cond : rules) {
                array.put(cond.toJson());
            }
            json.put(RuleSet.strings[1], array);
        }
    }

    List<Condition> getRules() {
        return rules;
    }

    private static final String[] strings = {decode(""), decode("")};

    /** Decodes a string that is stored XOR-encoded in the class file. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters by position, and applying decode twice gives
            // back the input.
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
