/*
 * GET-style request that fetches JSON for ApiClient.fetchJson. The constructor builds the URL from
 * the base URL, the client's API key, a fixed separator and a random non-negative number, and sets
 * the extra key header and log name. parseResponse delegates to the client's ResponseParser and
 * rethrows parse failures as IOException, so ApiClient.execute reports them through onError.
 */
package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonApiRequest extends ApiRequest<JSONObject> {

    /**
     * Separator placed after the API key in the URL and the request name used in logs, decoded
     * once by the same XOR cycle.
     */
    private static final String[] STRINGS;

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
                    mask = 115;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 95;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    final ApiClient apiClient;

    public JsonApiRequest(ApiClient apiClient, String baseUrl, String key) {
        super(apiClient, null);
        this.apiClient = apiClient;
        // Widening to long before Math.abs keeps the result non-negative even for
        // Integer.MIN_VALUE: -2147483648 becomes 2147483648, whereas int abs would stay negative.
        this.url = baseUrl + apiClient.apiKey + STRINGS[0] + Math.abs((long) apiClient.random.nextInt());
        this.key = key;
        this.name = STRINGS[1];
        // Counts toward ApiClient.requestCount only when request counting is switched on.
        if (Logger.countRequests) {
            ApiClient.requestCount++;
        }
    }

    @Override
    public JSONObject parseResponse(InputStream input) throws IOException {
        try {
            return apiClient.client.parse(input);
        } catch (ResponseParseException e) {
            // IOException only takes a cause from API level 9 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                throw IoExceptions.wrap(e);
            }
            // Below API level 9 the parse failure is dropped and a bare IOException is thrown
            // instead.
            throw new IOException();
        }
    }
}
