/*
 * Supplies the current test-info map from the Apptimize runtime while holding Apptimize.lock. It
 * returns an empty map if the log monitor intercepts its verbose message, and null if the runtime
 * is not set up yet. Otherwise it runs an options check with SyncReason.CHECK and then returns the
 * runtime's map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class TestInfoProvider implements TestInfoSource<Map<String, ApptimizeTestInfo>> {

    final ApptimizeOptions options;

    /**
     * Two log messages: the first goes to the log monitor, the second to Logger.info when there is
     * no runtime.
     */
    private static final String[] lookupKeys;

    // Decodes the string table.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 77;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        lookupKeys = decoded;
    }

    TestInfoProvider(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> getTestInfo() {
        synchronized (Apptimize.lock) {
            if (Apptimize.logMonitor != null && Apptimize.logMonitor.intercept(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, lookupKeys[0])) {
                // Callers can get an empty map here but null below, so they must handle both.
                return new HashMap<>();
            }
            if (Apptimize.runtime == null) {
                Logger.info(Apptimize.logTag, lookupKeys[1]);
                return null;
            }

            // Options are checked before the runtime is read, within the same lock.
            Apptimize.checkOptions(options, SyncReason.CHECK);
            return Apptimize.runtime.getTestInfo();
        }
    }
}
