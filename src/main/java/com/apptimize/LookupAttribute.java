/*
 * Resolves a value by reading the attribute named by key from a config snapshot's SDK parameters,
 * building a URL from it with the snapshot's extras and version through Condition.buildUrl, and
 * returning the group stored under that URL. The key set by the constructor is the only state;
 * resolve reads it, and toJson writes it out. Every lookup failure it catches gives null.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class LookupAttribute extends ValueProvider {
    String key;

    @SuppressWarnings("unchecked")
    @Override
    public Object resolve(ConfigSnapshot clientInfo) {
        // With no groups there is nothing to look up, so the URL is never built.
        if (clientInfo.getGroups() == null || clientInfo.getGroups().isEmpty()) {
            return null;
        }
        try {
            // The cast accepts a String or null; an attribute of any other type throws
            // ClassCastException, which this method does not catch.
            String url = Condition.buildUrl((String) clientInfo.getSdkParameters().getAttributes().get(key),
                    clientInfo.getExtras(), clientInfo.getVersion());
            // The result is whatever the groups map holds for the built URL, which is null when
            // that URL is absent.
            return clientInfo.getGroups().get(url);
        } catch (MalformedURLException e) {
            Logger.debug(Condition.LOG_TAG, strings[1], e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Logger.debug(Condition.LOG_TAG, strings[2], e);
            return null;
        }
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        if (key != null && !key.equals("")) {
            json.put(strings[0], key);
        }
    }

    @Override
    public void reportMissing() {}

    public LookupAttribute(String groupName) {
        // Passes null to the ValueProvider constructor. The group name given here becomes the
        // attribute key that resolve reads.
        super(null);
        key = groupName;
    }

    /**
     * Table of three strings, assigned once at the end of the static initializer and indexed 0 to
     * 2 above.
     */
    private static final String[] strings;
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            // State -1 stores slot 0 and state 0 stores slot 1. State 1 stores slot 2, publishes
            // the array and leaves the loop.
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // A string of one character is XOR-ed before the length check.
            boolean xorNext = length == 1;
            // Every character is XOR-ed once with a mask chosen by its position modulo 5. For
            // example, position 3 gives 3 % 5 = 3, which selects the mask 14.
            while (true) {
                if (xorNext) {
                    int mask;
                    switch (position % 5) {
                        case 0:
                            mask = 124;
                            break;
                        case 1:
                            mask = 5;
                            break;
                        case 2:
                            mask = 127;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        default:
                            mask = 2;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ mask);
                    position++;
                    xorNext = false;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (currentState) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                xorNext = true;
            }
        }
    }
}
