/*
 * Parses targeting conditions from JSON into a tree of Condition objects, writes them back to
 * JSON, and evaluates them against a ConfigSnapshot with three-valued results: TRUE, FALSE, or
 * null when the answer is unknown or the input is unusable. fromJson picks a ValueProvider from
 * whichever provider key is present. It maps the operator to a ValueType through the static
 * operatorTypes table and shapes the stored operand to match, recursing for compound children.
 * evaluate dispatches on that ValueType: provider-backed types resolve a value from the snapshot
 * and compare it, compound types combine child results, and attribute types query the snapshot's
 * source. Static helpers fill URL templates from a map, append a version query parameter, and
 * compare version strings piece by piece.
 */
package com.apptimize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Gives the operand shape each Operator expects. It is filled once in the static block and
     * read only through typeFor, where any operator missing from it, including UNKNOWN, becomes
     * INVALID.
     */
    private static final Map<Operator, ValueType> operatorTypes;
    /**
     * Compiled once. compareVersions calls find() on it repeatedly, and each match must be text
     * that Integer.parseInt accepts.
     */
    private static final Pattern versionPattern;
    /**
     * Kept from fromJson; the same runner is handed to ListProvider and to every recursively
     * parsed child.
     */
    private ReentrantTaskRunner taskRunner;
    /**
     * Set from typeFor(operator) at parse time; it selects the evaluate branch and the JSON shape
     * toJson writes.
     */
    private ValueType valueType;
    private ValueProvider valueProvider;
    private Operator operator;
    /**
     * Runtime type depends on valueType: an unmodifiable List<Condition> for COMPOUND, an
     * unmodifiable List of String, Number or null for LIST, an unmodifiable Set<String> for SET,
     * an unmodifiable Map for MAP, a String, Number or null for SCALAR and ATTRIBUTE, and the raw
     * opt result for INVALID.
     */
    private Object value;
    public static boolean debugMode;
    static final String LOG_TAG = Condition.class.getSimpleName();
    /**
     * Message and JSON-key table used by index throughout the class. Field initializers run in
     * source order during class initialization, so every entry exists before any static method can
     * read it.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    static {
        operatorTypes = new HashMap<>();
        // All the comparison operators and IS_TRUE take a single scalar operand that compareValues
        // checks.
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES_MAP, ValueType.MAP);
        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        // IS_NULL and IS_NOT_NULL sit with AND, OR and NOT because they also take a list of child
        // conditions rather than a plain value.
        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_NULL, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.COMPOUND);
        // These operators take an attribute name as the operand and are answered from the
        // snapshot's source, never through a value provider.
        operatorTypes.put(Operator.ATTRIBUTE_IS_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.ATTRIBUTE_IS_NOT_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.ATTRIBUTE_EXISTS, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.ATTRIBUTE_MISSING, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.VALID_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.INVALID_OPERATOR, ValueType.ATTRIBUTE);
        versionPattern = Pattern.compile(decode(""));
    }

    /**
     * Private, so fromJson is the only place instances are built; with no setters in the class,
     * fields keep their parsed values.
     */
    private Condition(ValueType valueType, ValueProvider valueProvider, Operator operator, Object obj, ReentrantTaskRunner reentrantTaskRunner) {
        this.valueType = valueType;
        this.valueProvider = valueProvider;
        this.operator = operator;
        this.value = obj;
        this.taskRunner = reentrantTaskRunner;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        // toCharArray returns a copy, so the XOR happens in that buffer; because XOR is its own
        // inverse, applying decode twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Provider keys are read in a fixed order and each one present replaces the provider chosen
     * before it, so if several are present the last in this order wins, with LookupAttribute last.
     */
    public static Condition fromJson(JSONObject jSONObject, ReentrantTaskRunner reentrantTaskRunner) throws JSONException {
        ValueProvider valueProvider = null;
        // The null default lets a missing key be told apart from a present one, so a provider is
        // created only for keys that are set.
        String optString = jSONObject.optString(strings[36], null);
        if (optString != null) {
            valueProvider = new StringProvider(optString);
        }
        String optString2 = jSONObject.optString(strings[30], null);
        if (optString2 != null) {
            valueProvider = new NumberProvider(optString2);
        }
        String optString3 = jSONObject.optString(strings[22], null);
        if (optString3 != null) {
            valueProvider = new BooleanProvider(optString3);
        }
        String optString4 = jSONObject.optString(strings[31], null);
        if (optString4 != null) {
            valueProvider = new ListProvider(optString4, reentrantTaskRunner);
        }
        String optString5 = jSONObject.optString(strings[27], null);
        if (optString5 != null) {
            valueProvider = new LookupAttribute(optString5);
        }
        // An unrecognized operator is logged by parseOperator and comes back as UNKNOWN, which
        // typeFor turns into INVALID because UNKNOWN has no entry in operatorTypes.
        Operator parseOperator = parseOperator(jSONObject.optString(strings[25]));
        ValueType typeFor = typeFor(parseOperator);
        Object obj;
        // Each child is parsed recursively. A child that throws for any reason is kept as a null
        // entry so positions are preserved, and evaluateCompound treats that entry as an unknown
        // result.
        if (typeFor == ValueType.COMPOUND) {
            JSONArray optJSONArray = jSONObject.optJSONArray(strings[29]);
            if (optJSONArray == null) {
                obj = null;
            } else {
                List<Condition> arrayList = new ArrayList<>();
                for (int i = 0; i != optJSONArray.length(); i++) {
                    try {
                        arrayList.add(fromJson(optJSONArray.getJSONObject(i), reentrantTaskRunner));
                    } catch (Exception e) {
                        arrayList.add(null);
                    }
                }
                obj = Collections.unmodifiableList(arrayList);
            }
        } else if (typeFor == ValueType.LIST) {
            JSONArray optJSONArray = jSONObject.optJSONArray(strings[28]);
            if (optJSONArray == null) {
                obj = null;
            } else {
                List<Object> arrayList = new ArrayList<>();
                for (int i = 0; i != optJSONArray.length(); i++) {
                    // JSON nulls and any item that is neither a String nor a Number, such as a
                    // boolean or nested array, are stored as null; evaluateList then treats those
                    // entries as unknown.
                    if (optJSONArray.isNull(i)) {
                        arrayList.add(null);
                        continue;
                    }
                    Object item = optJSONArray.get(i);
                    if (item instanceof String || item instanceof Number) {
                        arrayList.add(optJSONArray.get(i));
                    } else {
                        arrayList.add(null);
                    }
                }
                obj = Collections.unmodifiableList(arrayList);
            }
        } else if (typeFor == ValueType.SET && parseOperator == Operator.INTERSECTS) {
            JSONArray optJSONArray = jSONObject.optJSONArray(strings[35]);
            if (optJSONArray == null) {
                obj = null;
            } else {
                Set<String> hashSet = new HashSet<>();
                for (int i = 0; i != optJSONArray.length(); i++) {
                    if (optJSONArray.isNull(i)) {
                        hashSet.add(null);
                        continue;
                    }
                    Object item = optJSONArray.get(i);
                    if (item instanceof String) {
                        hashSet.add((String) optJSONArray.get(i));
                    } else if (item instanceof Integer || item instanceof Number) {
                        hashSet.add(optJSONArray.get(i).toString());
                    } else {
                        hashSet.add(null);
                    }
                }
                obj = Collections.unmodifiableSet(hashSet);
            }
        } else if (typeFor == ValueType.MAP && parseOperator == Operator.MATCHES_MAP) {
            JSONObject optJSONObject = jSONObject.optJSONObject(strings[26]);
            if (optJSONObject == null) {
                obj = null;
            } else {
                // The nested object is turned into a plain Map and wrapped so it cannot be changed
                // afterwards.
                obj = Collections.unmodifiableMap(Clock.castMap((Map) JsonMaps.toMap(optJSONObject), String.class));
            }
        } else if (typeFor == ValueType.SCALAR || typeFor == ValueType.ATTRIBUTE) {
            // Only a String or Number operand survives; booleans, objects and arrays become null.
            // A boolean comparison therefore always gets its expected value as text, which
            // compareValues translates.
            if (jSONObject.isNull(strings[32])) {
                obj = null;
            } else {
                obj = jSONObject.get(strings[33]);
                if (!(obj instanceof String || obj instanceof Number)) {
                    obj = null;
                }
            }
        } else {
            // For an INVALID type the raw value is kept uninterpreted; evaluate returns null for
            // it, and toJson writes it back unchanged.
            Logger.info(LOG_TAG, strings[24]);
            obj = jSONObject.opt(strings[34]);
        }
        // This check runs after children and operands are fully parsed, so nested conditions are
        // built even when this object is then rejected.
        if (Clock.countNonNull(optString, optString2, optString4, null) > 1) {
            throw new JSONException(strings[23]);
        }
        return new Condition(typeFor, valueProvider, parseOperator, obj, reentrantTaskRunner);
    }

    /**
     * The provider writes its own keys first, then the operator. A null value emits nothing more,
     * which matches fromJson's treatment of a missing operand key as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        if (this.valueProvider != null) {
            this.valueProvider.toJson(jSONObject);
        }
        jSONObject.put(strings[4], operatorName(this.operator));
        if (this.value == null) {
            return jSONObject;
        }
        if (this.valueType == ValueType.COMPOUND) {
            JSONArray jSONArray = new JSONArray();
            for (Condition condition : (List<Condition>) this.value) {
                if (condition == null) {
                    // A null child is written as JSON null. On reading it back, getJSONObject
                    // throws, and fromJson stores null again, so the placeholder survives a round
                    // trip.
                    jSONArray.put(JSONObject.NULL);
                } else {
                    jSONArray.put(condition.toJson());
                }
            }
            jSONObject.put(strings[7], jSONArray);
            return jSONObject;
        }
        if (this.valueType == ValueType.LIST) {
            JSONArray jSONArray2 = new JSONArray();
            for (Object item : (List<?>) this.value) {
                jSONArray2.put(item);
            }
            jSONObject.put(strings[9], jSONArray2);
            return jSONObject;
        }
        if (this.valueType == ValueType.SET) {
            JSONArray jSONArray3 = new JSONArray();
            for (Object item : (Set<?>) this.value) {
                jSONArray3.put(item);
            }
            jSONObject.put(strings[6], jSONArray3);
            return jSONObject;
        }
        if (this.valueType == ValueType.MAP && this.operator == Operator.MATCHES_MAP) {
            jSONObject.put(strings[8], new JSONObject((Map) this.value));
            return jSONObject;
        }
        // SCALAR, ATTRIBUTE and INVALID values all fall through to this single plain key.
        jSONObject.put(strings[5], this.value);
        return jSONObject;
    }

    /**
     * Every element must be non-null, since toJson is called on each one directly.
     */
    public static JSONArray toJsonArray(List<Condition> list) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : list) {
            jSONArray.put(condition.toJson());
        }
        return jSONArray;
    }

    /**
     * Only SCALAR and LIST conditions are reported; other types return null, which
     * toJsonArrayWithValues skips. If resolveValue yields null, JSONObject.put with a null value
     * leaves that key absent.
     */
    public JSONObject toJsonWithValue(ConfigSnapshot clientInfo) throws JSONException {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        if (this.valueProvider != null) {
            json.put(strings[17], resolveValue(clientInfo));
        }
        return json;
    }

    /**
     * Only a strict TRUE is kept; FALSE and unknown (null) are both left out. Condition does not
     * override equals or hashCode, so the set de-duplicates by instance identity.
     */
    public static Set<Condition> filterMatching(List<Condition> list, ConfigSnapshot clientInfo) {
        Set<Condition> hashSet = new HashSet<>();
        for (Condition condition : list) {
            Boolean evaluate = condition.evaluate(clientInfo);
            if (evaluate != null && evaluate) {
                hashSet.add(condition);
            }
        }
        return hashSet;
    }

    /**
     * The result holds every condition that evaluated to FALSE or null. Each condition is
     * evaluated exactly once, inside filterMatching.
     */
    public static Set<Condition> filterNotMatching(List<Condition> list, ConfigSnapshot clientInfo) {
        Set<Condition> hashSet = new HashSet<>(list);
        hashSet.removeAll(filterMatching(list, clientInfo));
        return hashSet;
    }

    public static JSONArray toJsonArrayWithValues(Collection<Condition> collection, ConfigSnapshot clientInfo) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        for (Condition condition : collection) {
            JSONObject jsonWithValue = condition.toJsonWithValue(clientInfo);
            if (jsonWithValue != null) {
                jSONArray.put(jsonWithValue);
            }
        }
        return jSONArray;
    }

    /**
     * INVALID is rejected before anything else. Provider-backed types need a non-null provider,
     * and isVersion is read before the value is resolved so the comparison knows whether to treat
     * strings as versions.
     */
    public Boolean evaluate(ConfigSnapshot clientInfo) {
        if (this.valueType == ValueType.INVALID) {
            Logger.info(LOG_TAG, strings[56]);
            return null;
        }
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST
                || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            if (this.valueProvider == null) {
                Logger.error(LOG_TAG, strings[54]);
                return null;
            }
            boolean isVersion = this.valueProvider.isVersion(clientInfo);
            Object resolveValue = resolveValue(clientInfo);
            // resolveValue has already reported the missing value, so returning null marks the
            // result as unknown.
            if (resolveValue == null) {
                return null;
            }
            if (this.valueType == ValueType.SCALAR) {
                return evaluateWithValue(resolveValue, isVersion);
            }
            if (this.valueType == ValueType.LIST) {
                return evaluateList(resolveValue, isVersion);
            }
            if (this.valueType == ValueType.SET) {
                return evaluateSet(resolveValue);
            }
            // MAP is the only provider-backed type left at this point.
            return evaluateMap(resolveValue);
        }
        if (this.valueType == ValueType.COMPOUND) {
            return evaluateCompound(clientInfo);
        }
        if (this.valueType == ValueType.ATTRIBUTE) {
            // Attribute checks ignore valueProvider entirely and query the snapshot's source by
            // the attribute name stored in value.
            return evaluateAgainst(clientInfo.getSource());
        }
        // Any ValueType not handled above ends up here and yields unknown.
        Logger.warn(LOG_TAG, strings[55] + this.valueType);
        return null;
    }

    private Boolean evaluateWithValue(Object obj, boolean z) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (obj == null) {
            Logger.info(LOG_TAG, strings[58]);
            return null;
        }
        return compareValues(obj, this.operator, this.value, z);
    }

    /**
     * Mixed types are coerced toward numbers first. A Number against "3.0" compares 3.0
     * numerically, and "10" against Number 9 becomes 10.0 > 9. Text that does not parse stays a
     * String, then fails the type check below and yields null.
     */
    private static Boolean compareValues(Object obj, Operator operator, Object obj2, boolean z) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Number && obj2 instanceof String) {
            try {
                obj2 = Double.valueOf((String) obj2);
            } catch (NumberFormatException e) {
                // not numeric; compared as is
            }
        }
        if (obj instanceof String && obj2 instanceof Number) {
            try {
                obj = Double.valueOf((String) obj);
            } catch (NumberFormatException e) {
                // not numeric; compared as is
            }
        }
        // Strings are compared only with strings; a null or non-string operand is logged and
        // yields unknown.
        if (obj instanceof String) {
            if (obj2 == null) {
                Logger.error(LOG_TAG, strings[82]);
                return null;
            }
            if (!(obj2 instanceof String)) {
                Logger.error(LOG_TAG, strings[88] + obj2 + strings[89] + obj2.getClass() + strings[80]);
                return null;
            }
            return compareStrings((String) obj, operator, (String) obj2, z);
        }
        if (obj instanceof Number) {
            if (obj2 == null) {
                Logger.error(LOG_TAG, strings[86]);
                return null;
            }
            if (!(obj2 instanceof Number)) {
                Logger.error(LOG_TAG, strings[84] + obj2 + strings[79] + obj2.getClass() + strings[87]);
                return null;
            }
            return compareDoubles(((Number) obj).doubleValue(), operator, ((Number) obj2).doubleValue());
        }
        // IS_TRUE with no operand simply returns the resolved Boolean.
        if (obj instanceof Boolean && obj2 == null && operator == Operator.IS_TRUE) {
            return (Boolean) obj;
        }
        if (!(obj instanceof Boolean)) {
            return null;
        }
        // A Boolean is compared only with a String operand. That operand must exactly equal one of
        // the two table entries for true and false; any other text is logged and yields null.
        // Non-scalar resolved values, such as lists, also give null.
        if (!(obj2 instanceof String)) {
            return null;
        }
        if (obj2.equals(strings[83])) {
            obj2 = true;
        } else if (obj2.equals(strings[81])) {
            obj2 = false;
        } else {
            Logger.error(LOG_TAG, strings[85] + obj2);
            return null;
        }
        return compareBooleans(((Boolean) obj).booleanValue(), operator, ((Boolean) obj2).booleanValue());
    }

    /**
     * Booleans support only EQUALS; every other operator, NOT_EQUALS included, is logged and
     * returns null.
     */
    private static Boolean compareBooleans(boolean z, Operator operator, boolean z2) {
        Logger.verbose(LOG_TAG, strings[47] + operatorName(operator) + strings[46] + z + strings[45] + z2);
        if (operator != Operator.EQUALS) {
            Logger.error(LOG_TAG, strings[48] + operator);
            return null;
        }
        return z == z2;
    }

    /**
     * Comparisons use a tolerance of 1e-8. For example, 0.1+0.2 against 0.3 differs by about
     * 5.5e-17 and counts as EQUALS, and 2.999999999 against 3 satisfies GREATER_THAN_OR_EQUAL
     * because -1e-9 > -1e-8. Operators with no numeric meaning return null.
     */
    private static Boolean compareDoubles(double d, Operator operator, double d2) {
        Logger.verbose(LOG_TAG, strings[38] + operatorName(operator) + strings[39] + d + strings[37] + d2);
        double d3 = d - d2;
        double d4 = 1e-08;
        if (operator == Operator.EQUALS) {
            return Math.abs(d3) < d4;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(d3) > d4;
        }
        if (operator == Operator.GREATER_THAN) {
            return d3 > d4;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return d3 > -d4;
        }
        if (operator == Operator.LESS_THAN) {
            return d3 < -d4;
        }
        if (operator != Operator.LESS_THAN_OR_EQUAL) {
            return null;
        }
        return d3 < d4;
    }

    /**
     * MATCHES and NOT_MATCHES use a regex whether or not the value is a version. Other operators
     * on plain strings allow only case-insensitive EQUALS and NOT_EQUALS, and ordering operators
     * give null. Version strings go through compareVersions instead.
     */
    private static Boolean compareStrings(String str, Operator operator, String str2, boolean z) {
        Logger.verbose(LOG_TAG, strings[0] + operatorName(operator) + strings[3] + str + strings[1] + str2);
        if (operator == Operator.MATCHES) {
            return matchesRegex(str, str2);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean matchesRegex = matchesRegex(str, str2);
            if (matchesRegex == null) {
                return null;
            }
            return !matchesRegex;
        }
        if (!z) {
            if (operator == Operator.EQUALS) {
                // toLowerCase uses the default locale, so case folding follows the device's locale
                // rules.
                return str.toLowerCase().equals(str2.toLowerCase());
            }
            if (operator != Operator.NOT_EQUALS) {
                return null;
            }
            return !str.toLowerCase().equals(str2.toLowerCase());
        }
        // version comparison
        try {
            if (operator == Operator.EQUALS) {
                return compareVersions(str, str2) == 0;
            }
            if (operator == Operator.NOT_EQUALS) {
                return compareVersions(str, str2) != 0;
            }
            if (operator == Operator.GREATER_THAN) {
                return compareVersions(str, str2) > 0;
            }
            if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return compareVersions(str, str2) >= 0;
            }
            if (operator == Operator.LESS_THAN) {
                return compareVersions(str, str2) < 0;
            }
            if (operator != Operator.LESS_THAN_OR_EQUAL) {
                return null;
            }
            return compareVersions(str, str2) <= 0;
        } catch (NumberFormatException e) {
            Logger.error(LOG_TAG, strings[2], e);
            return null;
        }
    }

    /**
     * The whole input must match, because matches() is used rather than find(), and case is
     * ignored. For example, "abc" matches "A.*" but not "b". The pattern is compiled on every
     * call, and invalid syntax is logged and yields null.
     */
    private static Boolean matchesRegex(String str, String str2) {
        try {
            return Pattern.compile(str2, Pattern.CASE_INSENSITIVE).matcher(str).matches();
        } catch (PatternSyntaxException e) {
            Logger.error(LOG_TAG, strings[78] + str2);
            return null;
        }
    }

    /**
     * Only LookupAttribute providers produce a value here. The attribute read by the provider's
     * key is cast to String, and a missing key or missing value throws MissingValueException
     * before any URL work starts.
     */
    private String resolveKeyValue(ConfigSnapshot clientInfo) throws IOException, MissingValueException {
        String str = null;
        if (!(this.valueProvider instanceof LookupAttribute)) {
            return null;
        }
        String key = ((LookupAttribute) this.valueProvider).key;
        if (key != null) {
            str = (String) clientInfo.getSdkParameters().getAttributes().get(key);
        }
        if (str == null) {
            throw new MissingValueException(strings[51]);
        }
        return buildUrl(str, clientInfo.getExtras(), clientInfo.getVersion());
    }

    /**
     * Returns null when the template has a placeholder with no entry in map. Otherwise it appends
     * a query parameter carrying the version number, and MalformedURLException is thrown if the
     * filled text is not a valid URL.
     */
    public static String buildUrl(String str, Map<String, Object> map, int i) throws MalformedURLException, UnsupportedEncodingException {
        String substitutePlaceholders = substitutePlaceholders(str, map);
        if (substitutePlaceholders == null) {
            return null;
        }
        return appendQuery(new URL(substitutePlaceholders), strings[57], Integer.toString(i)).toString();
    }

    /**
     * Group 1 of each match is the map key. The value's toString is URL-encoded with the charset
     * from the table, and any placeholder without a map entry makes the whole result null.
     */
    static String substitutePlaceholders(String str, Map<String, Object> map) throws UnsupportedEncodingException {
        String str2 = str;
        Pattern pattern = Pattern.compile(strings[15]);
        Matcher matcher = pattern.matcher(str2);
        while (matcher.find()) {
            Object obj = map.get(matcher.group(1));
            if (obj == null) {
                return null;
            }
            String encode = URLEncoder.encode(obj.toString(), strings[16]);
            str2 = matcher.replaceFirst(encode);
            // continue searching after the inserted text
            int start = matcher.start(0) + encode.length();
            matcher = pattern.matcher(str2);
            matcher.region(start, str2.length());
        }
        return str2;
    }

    /**
     * The name and value are each URL-encoded before being added to the URL's full text, and the
     * result is parsed again as a URL.
     */
    static URL appendQuery(URL url, String str, String str2) throws MalformedURLException, UnsupportedEncodingException {
        String query = url.getQuery();
        String prefix = query != null && query.length() != 0 ? "" : "";
        String suffix = prefix + URLEncoder.encode(str.toString(), strings[10]) + "" + URLEncoder.encode(str2.toString(), strings[11]);
        return new URL(url.toString() + suffix);
    }

    /**
     * Returns an empty set when the provider is not a LookupAttribute, when a placeholder cannot
     * be filled, or when the built URL is empty; otherwise it returns a one-element set. A missing
     * attribute propagates as MissingValueException.
     */
    public Set<String> resolveAsSet(ConfigSnapshot clientInfo) throws IOException, MissingValueException {
        Set<String> hashSet = new HashSet<>();
        String resolveKeyValue = resolveKeyValue(clientInfo);
        if (resolveKeyValue == null || "".compareTo(resolveKeyValue) == 0) {
            return hashSet;
        }
        hashSet.add(resolveKeyValue);
        return hashSet;
    }

    /**
     * Pieces are compared pairwise as ints. Once one string runs out of matches its pieces count
     * as 0, so pieces 1,2 and 1,2,0 compare equal, while 1,10 beats 1,9 numerically. The loop
     * stops only after both matchers fail, and the result is always -1, 0 or 1.
     */
    static int compareVersions(String str, String str2) {
        Matcher matcher = versionPattern.matcher(str);
        Matcher matcher2 = versionPattern.matcher(str2);
        boolean z = true;
        boolean z2 = true;
        while (z || z2) {
            int parseInt = 0;
            z = matcher.find();
            if (z) {
                parseInt = Integer.parseInt(matcher.group());
            }
            int parseInt2 = 0;
            z2 = matcher2.find();
            if (z2) {
                parseInt2 = Integer.parseInt(matcher2.group());
            }
            if (parseInt < parseInt2) {
                return -1;
            }
            if (parseInt > parseInt2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Any match makes the result TRUE and stops the loop. Otherwise a null entry or an unknown
     * comparison anywhere makes it null; only a clean miss gives FALSE. For example, with entries
     * [null, "a"], "a" gives TRUE and "b" gives null. NOT_IN negates TRUE or FALSE but leaves null
     * as null.
     */
    private Boolean evaluateList(Object obj, boolean z) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List list = (List) this.value;
        if (obj == null) {
            Logger.info(LOG_TAG, strings[71]);
            return null;
        }
        Logger.verbose(LOG_TAG, strings[72] + operatorName(this.operator) + strings[68] + obj + strings[70] + list);
        Boolean bool = Boolean.FALSE;
        for (Object next : list) {
            if (next == null) {
                bool = null;
                Logger.verbose(LOG_TAG, strings[65] + obj + strings[67]);
                continue;
            }
            if (obj.equals(next)) {
                bool = Boolean.TRUE;
                Logger.verbose(LOG_TAG, strings[66] + obj + strings[69] + next);
                break;
            }
            // The fallback comparison catches cross-type matches that equals misses, such as
            // resolved "5" against entry 5, or Integer 5 against Double 5.0.
            Boolean compareValues = compareValues(obj, Operator.EQUALS, next, z);
            if (compareValues == null) {
                bool = null;
                continue;
            }
            if (compareValues) {
                bool = Boolean.TRUE;
                break;
            }
        }
        if (bool == null) {
            return null;
        }
        if (this.operator == Operator.NOT_IN) {
            return !bool;
        }
        if (this.operator == Operator.IN) {
            return bool;
        }
        return null;
    }

    /**
     * The resolved value must be a Set. The operand is copied before retainAll so the stored
     * unmodifiable set is not changed; an empty operand set gives FALSE, and null members can
     * match each other.
     */
    private Boolean evaluateSet(Object obj) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        Set set = (Set) this.value;
        if (obj == null) {
            Logger.info(LOG_TAG, strings[61]);
            return null;
        }
        Logger.verbose(LOG_TAG, strings[60] + operatorName(this.operator) + strings[59] + obj + strings[62] + set);
        Set set2 = (Set) obj;
        Set hashSet = new HashSet(set);
        hashSet.retainAll(set2);
        return new Boolean(!hashSet.isEmpty());
    }

    /**
     * The resolved value must be a List of Maps. The result is TRUE as soon as MapMatcher.compare
     * returns a non-negative value for any element, and FALSE for an empty list or when none
     * qualifies.
     */
    private Boolean evaluateMap(Object obj) {
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (this.operator != Operator.MATCHES_MAP) {
            Logger.error(LOG_TAG, strings[41] + this.operator);
            return null;
        }
        if (this.value == null) {
            return null;
        }
        Map map = (Map) this.value;
        List list = (List) obj;
        if (obj == null) {
            Logger.info(LOG_TAG, strings[43]);
            return null;
        }
        Logger.verbose(LOG_TAG, strings[42] + operatorName(this.operator) + strings[44] + obj + strings[40] + map);
        MapMatcher pattern = new MapMatcher(map);
        for (Map map2 : (List<Map>) list) {
            if (pattern.compare(new MapMatcher(map2), new CompareOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty child list is unknown. AND returns FALSE on the first false child even if earlier
     * children were unknown, so [unknown, false] is FALSE while [true, unknown] is null. OR
     * mirrors this with TRUE.
     */
    private Boolean evaluateCompound(ConfigSnapshot clientInfo) {
        if (this.valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List list = (List) this.value;
        if (list.size() < 1) {
            Logger.debug(LOG_TAG, strings[74]);
            return null;
        }
        if (this.operator == Operator.AND) {
            Boolean bool = Boolean.TRUE;
            for (Condition condition : (List<Condition>) list) {
                if (condition == null) {
                    bool = null;
                    continue;
                }
                Boolean evaluate = condition.evaluate(clientInfo);
                if (evaluate == null) {
                    bool = null;
                    continue;
                }
                if (!evaluate) {
                    return Boolean.FALSE;
                }
            }
            return bool;
        }
        if (this.operator == Operator.OR) {
            Boolean bool2 = Boolean.FALSE;
            for (Condition condition4 : (List<Condition>) list) {
                if (condition4 == null) {
                    bool2 = null;
                    continue;
                }
                Boolean evaluate4 = condition4.evaluate(clientInfo);
                if (evaluate4 == null) {
                    bool2 = null;
                    continue;
                }
                if (evaluate4) {
                    return Boolean.TRUE;
                }
            }
            return bool2;
        }
        // NOT needs exactly one child, and an unknown child stays unknown rather than being
        // negated.
        if (this.operator == Operator.NOT) {
            if (list.size() != 1) {
                Logger.warn(LOG_TAG, strings[76]);
                return null;
            }
            Condition condition3 = (Condition) list.get(0);
            if (condition3 == null) {
                return null;
            }
            Boolean evaluate3 = condition3.evaluate(clientInfo);
            if (evaluate3 == null) {
                return null;
            }
            return !evaluate3;
        }
        if (this.operator != Operator.IS_NULL && this.operator != Operator.IS_NOT_NULL) {
            return null;
        }
        // IS_NULL and IS_NOT_NULL ask whether the single child's result is unknown. A null
        // placeholder or a null result counts as null, while TRUE and FALSE both count as not
        // null.
        if (list.size() != 1) {
            Logger.warn(LOG_TAG, strings[73] + operatorName(this.operator) + strings[75]);
            return null;
        }
        Condition condition2 = (Condition) list.get(0);
        if (condition2 == null) {
            return this.operator == Operator.IS_NULL;
        }
        Boolean evaluate2 = condition2.evaluate(clientInfo);
        if (evaluate2 == null) {
            return this.operator == Operator.IS_NULL;
        }
        return this.operator != Operator.IS_NULL;
    }

    /**
     * value holds the attribute name. ATTRIBUTE_IS_NULL is also true when the key exists but its
     * value is null or the lookup throws. The operator checks test whether the name text parses as
     * an Operator.
     */
    private Boolean evaluateAgainst(AttributeLookup attributeLookup) {
        if (this.value != null && this.value instanceof String) {
            if (this.operator == Operator.ATTRIBUTE_IS_NULL) {
                return lookupValue((String) this.value, attributeLookup) == null;
            }
            if (this.operator == Operator.ATTRIBUTE_IS_NOT_NULL) {
                return lookupValue((String) this.value, attributeLookup) != null;
            }
            if (this.operator == Operator.ATTRIBUTE_EXISTS) {
                return hasKey((String) this.value, attributeLookup);
            }
            if (this.operator == Operator.ATTRIBUTE_MISSING) {
                return !hasKey((String) this.value, attributeLookup);
            }
            if (this.operator == Operator.VALID_OPERATOR) {
                return parseOperator((String) this.value) != Operator.UNKNOWN;
            }
            if (this.operator == Operator.INVALID_OPERATOR) {
                return parseOperator((String) this.value) == Operator.UNKNOWN;
            }
            Logger.error(LOG_TAG, strings[50] + operatorName(this.operator));
            return null;
        }
        // When value is null or a Number there is no name to look up, so the negative checks
        // answer TRUE and the positive ones FALSE.
        if (this.operator == Operator.ATTRIBUTE_IS_NULL || this.operator == Operator.ATTRIBUTE_MISSING
                || this.operator == Operator.INVALID_OPERATOR) {
            return Boolean.TRUE;
        }
        if (this.operator == Operator.ATTRIBUTE_IS_NOT_NULL || this.operator == Operator.ATTRIBUTE_EXISTS
                || this.operator == Operator.VALID_OPERATOR) {
            return Boolean.FALSE;
        }
        Logger.error(LOG_TAG, strings[49] + operatorName(this.operator));
        return null;
    }

    /**
     * The caller must ensure valueProvider is non-null, as evaluate and toJsonWithValue both do.
     * Every null resolution calls reportMissing, so repeated evaluations report again each time.
     */
    private Object resolveValue(ConfigSnapshot clientInfo) {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST
                && this.valueType != ValueType.MAP && this.valueType != ValueType.SET) {
            throw new IllegalStateException(strings[77]);
        }
        Object resolved = this.valueProvider.resolve(clientInfo);
        if (resolved == null) {
            this.valueProvider.reportMissing();
        }
        return resolved;
    }

    /**
     * Returns null when the key is absent, when the stored value is null, or when getValue throws
     * a RuntimeException, which is logged.
     */
    private static Object lookupValue(String str, AttributeLookup attributeLookup) {
        if (!hasKey(str, attributeLookup)) {
            return null;
        }
        try {
            Object found = attributeLookup.getValue(str);
            if (found == null) {
                Logger.debug(LOG_TAG, strings[12] + str);
            }
            return found;
        } catch (RuntimeException e) {
            Logger.error(LOG_TAG, strings[14] + str, e);
            Logger.debug(LOG_TAG, strings[13] + str);
            return null;
        }
    }

    private static boolean hasKey(String str, AttributeLookup attributeLookup) {
        boolean exists = attributeLookup.hasKey(str);
        if (!exists) {
            Logger.debug(LOG_TAG, strings[64] + str + strings[63]);
        }
        return exists;
    }

    /**
     * UNKNOWN is logged but still returned, so callers decide how to treat it.
     */
    static Operator parseOperator(String str) {
        Operator operator = Operator.fromString(str);
        if (operator == Operator.UNKNOWN) {
            Logger.error(LOG_TAG, strings[21] + str + strings[20]);
        }
        return operator;
    }

    /**
     * UNKNOWN is logged, but its toString is returned anyway, so serialization goes on.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.error(LOG_TAG, strings[52] + operator + strings[53]);
        }
        return operator.toString();
    }

    /**
     * Any operator without a table entry is logged and falls back to INVALID, which evaluate
     * answers as unknown.
     */
    static ValueType typeFor(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        Logger.error(LOG_TAG, strings[18] + operator + strings[19]);
        return ValueType.INVALID;
    }
}
