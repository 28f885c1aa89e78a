/*
 * Acts as the runtime facade of the SDK. It holds the session store, sync manager, task runner,
 * app context and configuration, and forwards event tracking and attribute writes to the session
 * store, telling the sync manager after each attribute change. Variable reads are checked against
 * the stored value's type and nested type before the key is activated. Test code blocks are run by
 * reflection, and any failure falls back to the test's baseline. Static helpers validate and read
 * a configuration Properties object; validateAndTrim should run first, because the readers parse
 * values without trimming them. Every log text, property key and key prefix comes from the
 * lookupStrings table, which is built once when the class loads.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeRuntime {
    /**
     * Log tag passed to every Logger call in the class; it is set in the static block to the
     * class's simple name.
     */
    private static final String TAG;
    /**
     * Holds 71 entries filled by the static block, read by fixed index. Swapping or reordering
     * entries changes which text each call site logs or which key it reads.
     */
    private static final String[] lookupStrings;
    public static String decodedDefault = decodeString(prepareChars(""));
    /**
     * Keys that validateAndTrim accepts, held as an unmodifiable view. Ten strings are added, so
     * it holds at most ten, or fewer if two of them decode to the same text.
     */
    static final Set<String> SUPPORTED_PROPERTY_KEYS;
    /**
     * Maps an allowed property value to the string resolveSocketUrl returns; lookupMappedValue
     * throws for any value that is not a key here.
     */
    static final Map<String, String> PRIMARY_MAPPED_VALUES;
    /**
     * Plays the same role for resolveApiUrl and, through it, for the two fetch-interval readers.
     */
    static final Map<String, String> SECONDARY_MAPPED_VALUES;

    private final ServerSyncManager serverSyncManager;
    private final SessionManager dataStore;
    private final ReentrantTaskRunner taskRunner;
    private final Context context;
    private final String appKey;
    /**
     * Supplies the object that resetHolders resets, together with secondaryHolder.
     */
    private final ObjectSource primaryHolder;
    private final ObjectSource secondaryHolder;
    private final ApptimizeOptions options;
    private final Properties properties;

    static {
        // Each entry is decoded into a local array and assigned to lookupStrings only after all 71
        // slots are set. Each prepareChars call takes a fresh array from toCharArray, which
        // decodeString then overwrites in place.
        String[] tmpLookupStrings = new String[71];
        tmpLookupStrings[0] = decodeString(prepareChars(""));
        tmpLookupStrings[1] = decodeString(prepareChars(""));
        tmpLookupStrings[2] = decodeString(prepareChars(""));
        tmpLookupStrings[3] = decodeString(prepareChars(""));
        tmpLookupStrings[4] = decodeString(prepareChars(""));
        tmpLookupStrings[5] = decodeString(prepareChars(""));
        tmpLookupStrings[6] = decodeString(prepareChars(""));
        tmpLookupStrings[7] = decodeString(prepareChars(""));
        tmpLookupStrings[8] = decodeString(prepareChars(""));
        tmpLookupStrings[9] = decodeString(prepareChars(""));
        tmpLookupStrings[10] = decodeString(prepareChars(""));
        tmpLookupStrings[11] = decodeString(prepareChars(""));
        tmpLookupStrings[12] = decodeString(prepareChars(""));
        tmpLookupStrings[13] = decodeString(prepareChars(""));
        tmpLookupStrings[14] = decodeString(prepareChars(""));
        tmpLookupStrings[15] = decodeString(prepareChars(""));
        tmpLookupStrings[16] = decodeString(prepareChars(""));
        tmpLookupStrings[17] = decodeString(prepareChars(""));
        tmpLookupStrings[18] = decodeString(prepareChars(""));
        tmpLookupStrings[19] = decodeString(prepareChars(""));
        tmpLookupStrings[20] = decodeString(prepareChars(""));
        tmpLookupStrings[21] = decodeString(prepareChars(""));
        tmpLookupStrings[22] = decodeString(prepareChars(""));
        tmpLookupStrings[23] = decodeString(prepareChars(""));
        tmpLookupStrings[24] = decodeString(prepareChars(""));
        tmpLookupStrings[25] = decodeString(prepareChars(""));
        tmpLookupStrings[26] = decodeString(prepareChars(""));
        tmpLookupStrings[27] = decodeString(prepareChars(""));
        tmpLookupStrings[28] = decodeString(prepareChars(""));
        tmpLookupStrings[29] = decodeString(prepareChars(""));
        tmpLookupStrings[30] = decodeString(prepareChars(""));
        tmpLookupStrings[31] = decodeString(prepareChars(""));
        tmpLookupStrings[32] = decodeString(prepareChars(""));
        tmpLookupStrings[33] = decodeString(prepareChars(""));
        tmpLookupStrings[34] = decodeString(prepareChars(""));
        tmpLookupStrings[35] = decodeString(prepareChars(""));
        tmpLookupStrings[36] = decodeString(prepareChars(""));
        tmpLookupStrings[37] = decodeString(prepareChars(""));
        tmpLookupStrings[38] = decodeString(prepareChars(""));
        tmpLookupStrings[39] = decodeString(prepareChars(""));
        tmpLookupStrings[40] = decodeString(prepareChars(""));
        tmpLookupStrings[41] = decodeString(prepareChars(""));
        tmpLookupStrings[42] = decodeString(prepareChars(""));
        tmpLookupStrings[43] = decodeString(prepareChars(""));
        tmpLookupStrings[44] = decodeString(prepareChars(""));
        tmpLookupStrings[45] = decodeString(prepareChars(""));
        tmpLookupStrings[46] = decodeString(prepareChars(""));
        tmpLookupStrings[47] = decodeString(prepareChars(""));
        tmpLookupStrings[48] = decodeString(prepareChars(""));
        tmpLookupStrings[49] = decodeString(prepareChars(""));
        tmpLookupStrings[50] = decodeString(prepareChars(""));
        tmpLookupStrings[51] = decodeString(prepareChars(""));
        tmpLookupStrings[52] = decodeString(prepareChars(""));
        tmpLookupStrings[53] = decodeString(prepareChars(""));
        tmpLookupStrings[54] = decodeString(prepareChars(""));
        tmpLookupStrings[55] = decodeString(prepareChars(""));
        tmpLookupStrings[56] = decodeString(prepareChars(""));
        tmpLookupStrings[57] = decodeString(prepareChars(""));
        tmpLookupStrings[58] = decodeString(prepareChars(""));
        tmpLookupStrings[59] = decodeString(prepareChars(""));
        tmpLookupStrings[60] = decodeString(prepareChars(""));
        tmpLookupStrings[61] = decodeString(prepareChars(""));
        tmpLookupStrings[62] = decodeString(prepareChars(""));
        tmpLookupStrings[63] = decodeString(prepareChars(""));
        tmpLookupStrings[64] = decodeString(prepareChars(""));
        tmpLookupStrings[65] = decodeString(prepareChars(""));
        tmpLookupStrings[66] = decodeString(prepareChars(""));
        tmpLookupStrings[67] = decodeString(prepareChars(""));
        tmpLookupStrings[68] = decodeString(prepareChars(""));
        tmpLookupStrings[69] = decodeString(prepareChars(""));
        tmpLookupStrings[70] = decodeString(prepareChars(""));
        lookupStrings = tmpLookupStrings;
        TAG = ApptimizeRuntime.class.getSimpleName();

        Set<String> supportedKeys = new HashSet<>();
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        supportedKeys.add(decodeString(prepareChars("")));
        // Wrapping makes later add calls throw UnsupportedOperationException, so new keys must be
        // added in this block.
        SUPPORTED_PROPERTY_KEYS = Collections.unmodifiableSet(supportedKeys);

        Map<String, String> primaryValues = new HashMap<>();
        // A later put with an equal key replaces the earlier pair, so each map holds at most four
        // pairs.
        primaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        primaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        primaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        primaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        PRIMARY_MAPPED_VALUES = Collections.unmodifiableMap(primaryValues);

        Map<String, String> secondaryValues = new HashMap<>();
        secondaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        secondaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        secondaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        secondaryValues.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        SECONDARY_MAPPED_VALUES = Collections.unmodifiableMap(secondaryValues);
    }

    /**
     * Keeps the references it is given. The Properties object is the caller's own instance, so
     * trimming done on it by validateAndTrim before or after construction is what getProperties
     * returns.
     */
    public ApptimizeRuntime(SessionManager dataStore, ServerSyncManager serverSyncManager, ReentrantTaskRunner taskRunner, Context context,
                            String appKey, ObjectSource primaryHolder, ObjectSource secondaryHolder,
                            ApptimizeOptions options, Properties properties) {
        boolean flag = ReentrantTaskRunner.breakOnFirst;
        this.dataStore = dataStore;
        this.serverSyncManager = serverSyncManager;
        this.taskRunner = taskRunner;
        this.context = context;
        this.appKey = appKey;
        this.primaryHolder = primaryHolder;
        this.secondaryHolder = secondaryHolder;
        this.options = options;
        this.properties = properties;
        if (flag) {
            Logger.controlFlag = !Logger.controlFlag;
        }
    }

    /**
     * Runs one no-arg public method of the test by reflection. The result is null when the method
     * ran, or when a failure was handled by running baseline. Otherwise it is the RuntimeException
     * that the method or baseline threw, returned rather than thrown. With a null codeBlock, the
     * method name at index 41 is used and no key is activated.
     */
    public static RuntimeException runCodeBlock(ApptimizeTest test, CodeBlockValue codeBlock, String name, SessionManager store) {
        boolean flag = ReentrantTaskRunner.breakOnFirst;
        String methodName = lookupStrings[41];
        try {
            if (codeBlock != null) {
                methodName = codeBlock.getMethodName();
            }
            Method method;
            try {
                // getMethod sees only public methods with no parameters, inherited ones included;
                // an overload that takes arguments is not found.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                method = null;
                String alternateName = null;
                String reportedName = methodName;
                // On a miss, one alternate spelling is built by string replacement and looked up.
                // In the second branch the alternate name is the one named in the warning.
                if (methodName.contains(lookupStrings[37])) {
                    alternateName = methodName.replace(lookupStrings[57], lookupStrings[38]);
                } else if (methodName.contains(lookupStrings[59])) {
                    alternateName = methodName.replace(lookupStrings[34], lookupStrings[43]);
                    reportedName = alternateName;
                }
                if (alternateName != null) {
                    try {
                        method = test.getClass().getMethod(alternateName);
                        methodName = alternateName;
                    } catch (NoSuchMethodException e1) {
                        method = null;
                    }
                }
                // When neither name resolves, the method falls back: it logs a warning, runs
                // baseline and returns null, so the caller still gets a control path.
                if (method == null) {
                    Logger.warn(TAG, lookupStrings[53] + reportedName + lookupStrings[50] + name + lookupStrings[63]);
                    methodName = lookupStrings[49];
                    test.baseline();
                    return null;
                }
            }
            if (codeBlock != null) {
                Logger.debug(TAG, lookupStrings[47] + name + lookupStrings[64] + methodName + lookupStrings[40]);
            }
            // Only methods that declare unchecked exceptions may be run
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            int length = exceptionTypes.length;
            int i = 0;
            while (i < length) {
                Class<?> exceptionType = exceptionTypes[i];
                // isAssignableFrom accepts RuntimeException and its subclasses. A method declaring
                // a checked exception, such as IOException, is never invoked and baseline runs in
                // its place.
                if (!RuntimeException.class.isAssignableFrom(exceptionType)) {
                    Logger.warn(TAG, lookupStrings[54] + methodName + lookupStrings[58] + name + lookupStrings[35]);
                    methodName = lookupStrings[48];
                    test.baseline();
                    return null;
                }
                i++;
                if (flag) {
                    break;
                }
            }
            // Activates the key only when a code block and a store are both given;
            // runCodeBlockWithMethod always supplies both.
            if (codeBlock != null && store != null) {
                store.activateByName(KeyUtils.buildKey(lookupStrings[33], null, name));
            }
            try {
                // Passes no arguments, which matches the no-parameter lookup above.
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, lookupStrings[45] + methodName + lookupStrings[62] + name + lookupStrings[46], e);
                methodName = lookupStrings[56];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException from inside the test method is unwrapped and handed back.
                // Baseline is not run, because the chosen method already started.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, lookupStrings[52] + methodName + lookupStrings[44] + name + lookupStrings[51], e);
                    return (RuntimeException) e.getCause();
                }
                // Any other cause, such as an Error, is logged and swallowed, and baseline is not
                // run.
                Logger.error(TAG, lookupStrings[39] + methodName + lookupStrings[61] + name + lookupStrings[36], e);
                return null;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, lookupStrings[60] + methodName + lookupStrings[55] + name + lookupStrings[42], e);
            return e;
        }
    }

    /**
     * Looks up the variable stored for this code-block name. A stored value that is not a
     * CodeBlockValue leaves codeBlock null, so runCodeBlock then uses its default method name and
     * activates nothing.
     */
    public RuntimeException runCodeBlockForName(String name, ApptimizeTest test) {
        CodeBlockValue codeBlock = null;
        try {
            String key = KeyUtils.buildKey(lookupStrings[5], null, name);
            ExperimentValue value = dataStore.getVariable(key);
            if (value == null) {
                Logger.verbose(TAG, lookupStrings[6] + name + lookupStrings[9]);
            }
            if (value != null || ReentrantTaskRunner.breakOnFirst) {
                if (value instanceof CodeBlockValue) {
                    codeBlock = (CodeBlockValue) value;
                } else {
                    Logger.debug(TAG, lookupStrings[4] + name + lookupStrings[7]);
                }
            }
        } catch (Exception e) {
            // If the store lookup throws, baseline runs right away. A RuntimeException from
            // baseline is returned, in the same form runCodeBlock uses.
            Logger.error(TAG, lookupStrings[8], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e1) {
                return e1;
            }
        }
        return runCodeBlock(test, codeBlock, name, dataStore);
    }

    public SessionManager getSessionManager() {
        return dataStore;
    }

    public ServerSyncManager getServerSyncManager() {
        return serverSyncManager;
    }

    public UserState getRuntimeState() {
        return taskRunner.getClock();
    }

    public void trackEvent(String name) {
        dataStore.logCountEvent(name);
    }

    /**
     * Goes to recordMetric; trackMetric below goes to recordMetricSum, so the two look alike to
     * callers but reach different store methods.
     */
    public void trackEventWithValue(String name, double value) {
        dataStore.recordMetric(name, value);
    }

    public void trackMetric(String name, double value) {
        dataStore.recordMetricSum(name, value);
    }

    public void recordEvent(String name, EventProperties kind, Map<String, Object> attributes) {
        // Copies the attributes so that later changes to the caller's map do not reach the logged
        // event; a null map throws NullPointerException here.
        HashMap<String, Object> attributesCopy = new HashMap<>(attributes);
        dataStore.logEvent(name, kind, attributesCopy);
    }

    /**
     * Returns the variable's own default on every failed check: when no value is stored, when the
     * type differs, or when the nested type differs. Each mismatch is also reported to the task
     * runner's store as VARIABLE_MISMATCH, but a missing value is not.
     */
    public <T> T getVariableValue(ApptimizeVar<T> var) {
        boolean flag = ReentrantTaskRunner.breakOnFirst;
        T defaultValue = VariableUtils.getDefaultValue(var);
        String key = VariableUtils.getFullName(var);
        ExperimentValue value = dataStore.getVariable(key);
        if (value == null) {
            Logger.verbose(TAG, lookupStrings[30] + KeyUtils.describeKey(key) + lookupStrings[22]);
            return defaultValue;
        }
        if (!value.getType().equals(VariableUtils.getType(var))) {
            Logger.warn(TAG, lookupStrings[32] + KeyUtils.describeKey(key) + lookupStrings[29] + value.getType() + lookupStrings[24]);
            taskRunner.getStore().report(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }
        // Only variables with a nested type, such as the element type of a list, get this second
        // check. A stored value without one fails it.
        String expectedNestedType = VariableUtils.getNestedType(var);
        if (expectedNestedType != null) {
            if (!(value instanceof NestedTypeValue)) {
                Logger.warn(TAG, lookupStrings[25] + KeyUtils.describeKey(key) + lookupStrings[31]);
                taskRunner.getStore().report(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
            String actualNestedType = ((NestedTypeValue) value).getNestedType();
            // A null nested type on the stored value also fails, since equals(null) is false.
            if (!expectedNestedType.equals(actualNestedType)) {
                Logger.warn(TAG, lookupStrings[28] + KeyUtils.describeKey(key) + lookupStrings[23] + actualNestedType + lookupStrings[27]);
                taskRunner.getStore().report(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }
        }
        // Activation happens only after every check passes, so a mismatched or missing variable is
        // never marked active.
        dataStore.activateByName(key);
        Object result;
        // A stored value flagged as default gives back the variable's local default rather than
        // the stored payload.
        if (value.isDefault()) {
            result = defaultValue;
            if (flag) {
                result = value.getValue();
            }
        } else {
            result = value.getValue();
        }
        Logger.debug(TAG, lookupStrings[21] + KeyUtils.describeKey(key) + lookupStrings[26] + result + "");
        if (!Logger.controlFlag) {
            return (T) result;
        }
        ReentrantTaskRunner.breakOnFirst = !flag;
        return (T) result;
    }

    public void setAttribute(String name, Object value) {
        dataStore.setUserAttribute(name, value);
        ServerSyncManager syncer = getServerSyncManager();
        // The sync manager may be null; attributes are still written to the store and only the
        // change notice is skipped. The scoped setters below follow the same rule.
        if (syncer != null) {
            syncer.onAttributesChanged();
        }
    }

    public void setScopedAttribute(AttributeScope scope, String name, Object value) {
        dataStore.setAttribute(scope, name, value);
        ServerSyncManager syncer = getServerSyncManager();
        if (syncer != null) {
            syncer.onAttributesChanged();
        }
    }

    public void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        dataStore.setAttributes(scope, attributes);
        ServerSyncManager syncer = getServerSyncManager();
        if (syncer != null) {
            syncer.onAttributesChanged();
        }
    }

    public void clearScopedAttributes(AttributeScope scope) {
        dataStore.clearAttributes(scope);
        ServerSyncManager syncer = getServerSyncManager();
        if (syncer != null) {
            syncer.onAttributesChanged();
        }
    }

    public Map<String, Object> getScopedAttributes(AttributeScope scope) {
        return dataStore.getAttributesOf(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return dataStore.getExperimentInfos();
    }

    public Map<Long, Map<String, Object>> getEntriesById() {
        return dataStore.getAllVariantData();
    }

    public String getUserId() {
        // Objects.toString with a null fallback returns null rather than the text "null" when the
        // store has no user id.
        return java.util.Objects.toString(dataStore.getUserId(), null);
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.setRunListener(listener);
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.addProcessedListener(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.removeProcessedListener(listener);
    }

    /**
     * Rejects the whole set on the first bad entry. It also trims each value in place, so later
     * readers such as getFetchInterval see values without surrounding whitespace.
     */
    public static void validateAndTrim(Properties properties) {
        boolean flag = ReentrantTaskRunner.breakOnFirst;
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            // propertyNames includes keys from the defaults table; a key that is not a String
            // throws ClassCastException.
            String key = (String) propertyNames.nextElement();
            String value = properties.getProperty(key);
            // getProperty returns null for a value that is not a String, so such an entry fails in
            // the same way as an unsupported key and the exception names the key.
            if (value == null || !SUPPORTED_PROPERTY_KEYS.contains(key)) {
                throw new ConfigurationException(lookupStrings[65] + key);
            }
            properties.setProperty(key, value.trim());
            if (flag) {
                break;
            }
        }
    }

    public static String resolveSocketUrl(Properties properties) {
        // When the key at index 17 is present, its property is returned as is and not mapped;
        // otherwise the key at index 18 goes through PRIMARY_MAPPED_VALUES.
        if (properties.containsKey(lookupStrings[17])) {
            return properties.getProperty(lookupStrings[19]);
        }
        return lookupMappedValue(properties, lookupStrings[18], PRIMARY_MAPPED_VALUES);
    }

    public static String resolveApiUrl(Properties properties) {
        // Same pattern as resolveSocketUrl, using SECONDARY_MAPPED_VALUES. A null result here
        // turns both fetch-interval readers off.
        if (properties.containsKey(lookupStrings[16])) {
            return properties.getProperty(lookupStrings[15]);
        }
        return lookupMappedValue(properties, lookupStrings[14], SECONDARY_MAPPED_VALUES);
    }

    public static String getConditionalSetting(Properties properties) {
        if (properties.containsKey(lookupStrings[70])) {
            return properties.getProperty(lookupStrings[69]);
        }
        return null;
    }

    /**
     * Returns null when the key is absent. When the key is present, its value must be one of the
     * map's keys, or a ConfigurationException names both the key and the value.
     */
    private static String lookupMappedValue(Properties properties, String key, Map<String, String> map) {
        // containsKey checks only this table and not the Properties defaults, while getProperty
        // also checks the defaults, so a key set only as a default is treated as absent.
        if (properties.containsKey(key)) {
            String value = properties.getProperty(key);
            if (!map.containsKey(value)) {
                throw new ConfigurationException(lookupStrings[1] + key + lookupStrings[2] + value);
            }
            return map.get(value);
        }
        return null;
    }

    /**
     * Returns null when the API setting resolves to null or the interval key is absent. Otherwise
     * it returns the parsed interval with a floor of 3000.
     */
    public static Long getDeveloperFetchInterval(Properties properties) {
        if (resolveApiUrl(properties) == null) {
            return null;
        }
        String value = properties.getProperty(lookupStrings[10]);
        if (value != null) {
            try {
                // parseLong does not accept whitespace, so " 5000" fails unless validateAndTrim
                // ran first. "500" becomes 3000 after the floor below, while "10000" is kept as
                // is.
                Long interval = Long.parseLong(value);
                if (interval == null) {
                    return null;
                }
                // Values below the minimum are raised to it
                if (interval < 3000L) {
                    interval = 3000L;
                    Logger.info(TAG, lookupStrings[12]);
                }
                return interval;
            } catch (NumberFormatException e) {
                // A non-numeric value becomes a ConfigurationException; the NumberFormatException
                // is not attached to it.
                throw new ConfigurationException(lookupStrings[11]);
            }
        }
        return null;
    }

    /**
     * Same as getDeveloperFetchInterval, but it reads the key at index 66 and uses its own log and
     * error texts.
     */
    public static Long getFetchInterval(Properties properties) {
        if (resolveApiUrl(properties) == null) {
            return null;
        }
        String value = properties.getProperty(lookupStrings[66]);
        if (value != null) {
            try {
                Long interval = Long.parseLong(value);
                if (interval == null) {
                    return null;
                }
                // Values below the minimum are raised to it
                if (interval < 3000L) {
                    interval = 3000L;
                    Logger.info(TAG, lookupStrings[68]);
                }
                return interval;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(lookupStrings[67]);
            }
        }
        return null;
    }

    /**
     * Gives three states: null when the key is absent, TRUE for "true" in any letter case, and
     * FALSE for anything else, including an untrimmed " true".
     */
    public static Boolean getUseHttpCharset(Properties properties) {
        String value = properties.getProperty(lookupStrings[13]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return null;
    }

    public static String getConfiguredAppKey(Properties properties) {
        return properties.getProperty(lookupStrings[0]);
    }

    /**
     * An absent key gives false. isSecondaryFlagSet below follows the same rule.
     */
    public static boolean isDeveloperModeForced(Properties properties) {
        String value = properties.getProperty(lookupStrings[3]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public static boolean isSecondaryFlagSet(Properties properties) {
        String value = properties.getProperty(lookupStrings[20]);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void resetHolders() {
        // Resets the primary holder's current object before the secondary one; if the first reset
        // throws, the second does not run.
        primaryHolder.get().reset();
        secondaryHolder.get().reset();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getSdkVersion() {
        return SdkDefaults.sdkVersion;
    }

    public RuntimeException runCodeBlockWithMethod(ApptimizeTest test, String name, String methodName) {
        // Wraps the explicit method name in a CodeBlockValue, so runCodeBlock takes its code-block
        // path, logs the chosen method and activates the key through dataStore.
        return runCodeBlock(test, new CodeBlockValue(name, methodName, false, null, null), name, dataStore);
    }

    // Single-character strings get an extra XOR before decoding
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            // Any length other than one, zero included, returns at once, so the loop body runs
            // only once.
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // The single character is changed in place. decodeString then also XORs it with 51, the
        // key for index 0: 'a' (0x61) becomes 0 here and then 51, which is '3'.
        chars[0] ^= 0x61;
        return chars;
    }

    // XOR with a five-key cycle
    private static String decodeString(char[] chars) {
        // Works on the given array in place. The key comes from the index modulo 5, so index 7
        // uses 7 % 5 = 2, which is key 116. XOR is its own inverse, so running the loop twice
        // restores the input.
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal results share one String instance across the static tables.
        return new String(chars).intern();
    }
}
