/*
 * Static accessors that read an ApptimizeVar's default value, name, type and nested type directly,
 * plus a full name that BuildFlags formats from type, nested type and name, in that order.
 */
package com.apptimize;

/**
 * Provides access to fields of {@link ApptimizeVar}.
 */
public class VariableUtils {
    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    public static String getFullName(ApptimizeVar<?> var) {
        return BuildFlags.formatName(var.type, var.nestedType, var.name);
    }
}
