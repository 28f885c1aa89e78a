/*
 * Resolves a named property of one view. The matcher finds the property binding for the key, a
 * value in the overrides map takes precedence, and otherwise the binding reads the value from the
 * view. Unknown keys resolve to Boolean false, while read failures are logged with the key and
 * view and resolve to null.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

public class ViewValueResolver implements PropertyResolver {
    private final static String TAG;
    private ViewMatcher matcher;
    private View view;
    private Map<Property<?, ?, ?>, Object> overrides;
    /**
     * Format strings for the two error logs, each taking the key and the view: index 0 for
     * unsupported API, index 1 for JSON failures.
     */
    private static final String[] names;

    static {
        // Decodes the message strings.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 71;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        names = decoded;
        // The log tag is taken from the PropertyResolver interface rather than this class.
        TAG = PropertyResolver.class.getSimpleName();
    }

    public ViewValueResolver(ViewMatcher matcher, View v, Map<Property<?, ?, ?>, Object> overrides) {
        this.matcher = matcher;
        this.view = v;
        this.overrides = overrides;
    }

    @Override
    public Object resolveValue(String key) {
        Property<?, ?, ?> binding = this.matcher.findProperty(this.view, key);

        try {
            if (binding != null) {
                // Uses containsKey rather than a null check on get, so an override mapped to null
                // still wins over reading the view.
                if (this.overrides.containsKey(binding)) {
                    return this.overrides.get(binding);
                } else {
                    return binding.read(this.view);
                }
            } else {
                // A key with no matching property yields false, which differs from the null
                // returned when a read fails.
                return false;
            }
        } catch (JSONException e) {
            // Both exception paths log and return null instead of propagating, so a failing read
            // never reaches the caller as an exception.
            Logger.error(TAG, String.format(names[1], key, this.view), e);
            return null;
        } catch (UnsupportedApiException ae) {
            Logger.error(TAG, String.format(names[0], key, this.view), ae);
            return null;
        }
    }
}
