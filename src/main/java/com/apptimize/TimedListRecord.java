/*
 * A JsonPayload that carries an id, a timestamp and a list of ItemEncoder items. writeToJson
 * stores the items under one field through ItemEncoder.toJson, and getKind returns a fixed kind
 * string.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedListRecord extends JsonPayload{
    private List<ItemEncoder> items;

    private static final String[] strings = {decode(""), decode("")};

    public TimedListRecord(long id, double timestamp, List<ItemEncoder> items) {
        super(id, timestamp);
        // The list is kept by reference, not copied, so later changes by the caller appear in
        // getItems and in the JSON.
        this.items = items;
    }

    @Override
    protected void writeToJson(JSONObject obj) throws JSONException {
        obj.put(strings[1], ItemEncoder.toJson(items));
    }

    @Override
    protected String getKind() {
        return strings[0];
    }

    public List<ItemEncoder> getItems() {
        // This is a read-only view of the same list, so it still reflects later changes made
        // through the original reference.
        return Collections.unmodifiableList(this.items);
    }

    /** Decodes a string that is stored XOR-encoded in the class file. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
