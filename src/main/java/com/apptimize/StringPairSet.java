package com.apptimize;

import java.util.HashSet;

/**
 * A string set filled at construction with the two entries from the static table.
 */
final class StringPairSet extends HashSet<String> {
    private static final String[] names;

    // XOR-decodes the obfuscated entries.
    static {
        String[] names1 = new String[2];
        for (int n = 0; n < names1.length; n++) {
            char[] chars = "".toCharArray();
            int index = 0;
            while (index < chars.length) {
                chars[index] ^= (index % 5 != 0 ? index % 5 != 1 ? index % 5 != 2 ? index % 5 != 3 ? 12 : 91 : 63 : 62 : 44);
                index++;
            }
            names1[n] = new String(chars).intern();
        }
        names = names1;
    }

    /**
     * Entries are added from the names table, names[1] first, so the set is never empty after
     * construction.
     */
    StringPairSet() {
        add(names[1]);
        this.add(names[0]);
    }
}
