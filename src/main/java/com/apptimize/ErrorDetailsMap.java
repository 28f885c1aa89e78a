/*
 * A HashMap filled with an error code and its details under two fixed keys. Both values, plus the
 * executor that created the map, are also kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object> {
    final String errorCode;

    final String details;

    final TaskExecutor owner;

    private final static String[] keys;

    // XOR-decodes the obfuscated map keys.
    static {
        String[] keys1 = new String[2];
        for (int n = 0; n < keys1.length; n++) {
            char[] chars = "".toCharArray();
            int index = 0;
            while (index < chars.length) {
                chars[index] ^= (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 71 : 7 : 5 : 40 : 47);
                index++;
            }
            keys1[n] = new String(chars).intern();
        }
        keys = keys1;
    }

    /**
     * Each value ends up both in a field and in a map entry, error under keys[0] and details under
     * keys[1]. Null values are stored as null entries, which HashMap permits.
     */
    ErrorDetailsMap(TaskExecutor owner, String error, String details) {
        this.owner = owner;
        this.errorCode = error;
        this.details = details;
        int flag = TaskExecutor.flag;
        this.put(keys[0], error);
        this.put(keys[1], details);
        if (flag != 0) {
            Logger.flag = !Logger.flag;
        }
    }
}
