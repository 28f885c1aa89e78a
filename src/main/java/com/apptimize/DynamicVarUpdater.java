/*
 * Runnable that stores a value for one ApptimizeVar in the shared Apptimize.dynamicVars map while
 * holding Apptimize.lock. A log monitor can intercept its verbose message and cancel the store.
 */
package com.apptimize;

final class DynamicVarUpdater implements Runnable {

    final ApptimizeVar dynVar;
    final Object value;

    /**
     * Message handed to the log monitor, decoded once by the same five-mask XOR cycle.
     */
    private static final String logTag;

    // Decodes the log text.
    static {
        char[] chars = "".toCharArray();
        int position = 0;
        while (position < chars.length) {
            int mask;
            switch (position % 5) {
            case 0:
                mask = 117;
                break;
            case 1:
                mask = 29;
                break;
            case 2:
                mask = 123;
                break;
            case 3:
                mask = 10;
                break;
            default:
                mask = 108;
                break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        }
        logTag = new String(chars).intern();
    }

    DynamicVarUpdater(ApptimizeVar v, Object value) {
        this.dynVar = v;
        this.value = value;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // An installed monitor that intercepts this message makes run return without storing
            // the value.
            if (Apptimize.logMonitor != null && Apptimize.logMonitor.intercept(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logTag)) {
                return;
            }
            // Replaces any earlier value stored for the same variable.
            Apptimize.dynamicVars.put(dynVar, value);
        }
    }
}
