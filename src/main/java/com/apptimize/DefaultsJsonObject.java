/*
 * Builds a JSON object that starts with one entry: the version of the refresh task's host, stored
 * under a fixed key that is built once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"PMD.SingularField"})
class DefaultsJsonObject extends JSONObject {
    final DefaultsRefresh refreshTask;

    DefaultsJsonObject(DefaultsRefresh obj) throws JSONException {
        refreshTask = obj;
        // KEY is assigned in the static initializer, which completes before any instance can be
        // built, so this put sees its final value; a JSONException from put propagates to the
        // caller.
        put(KEY, refreshTask.host.version);
    }

    private static final String KEY;
    static {
        // XOR-decoded with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 79;
                    break;
                case 1:
                    chars[i] ^= 36;
                    break;
                case 2:
                    chars[i] ^= 45;
                    break;
                case 3:
                    chars[i] ^= 14;
                    break;
                default:
                    chars[i] ^= 112;
                    break;
            }
        }
        // Interning makes equal key strings share a single instance.
        KEY = new String(chars).intern();
    }
}
