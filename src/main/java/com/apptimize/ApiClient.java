/*
 * Runs HTTP requests described by ApiRequest objects and reports each outcome to a
 * ResponseHandler. The public methods wrap a URL in a request type and pass it to execute. execute
 * checks connectivity, opens a connection through openConnection and sets headers with setHeaders.
 * It then writes a body when the request has one and dispatches on the status code. Every public
 * entry point and execute are synchronized on the client, so one instance runs one request at a
 * time. JsonApiRequest reads the apiKey, random and client fields directly.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends HTTP requests and passes the results to response handlers.
 */
public class ApiClient {

    /**
     * Text for header names and values, request methods, the charset name and log messages,
     * indexed by position and filled once by the static block below.
     */
    private static final String[] STRINGS;

    /**
     * Log tag for this class, set from its simple name once the table is built.
     */
    static final String tag;

    // Decodes the string table.
    static {
        // Each entry is turned back into usable text by XORing every char with one of five masks,
        // picked by position modulo 5; position 7, for example, uses the mask for 7 % 5 = 2.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 6;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 114;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            // Interning lets the decoded text share the canonical String instance with equal
            // literals.
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        tag = ApiClient.class.getSimpleName();
    }

    /**
     * Shared by every client and bumped by JsonApiRequest constructors when Logger.countRequests
     * is set; execute reads it once per call.
     */
    public static int requestCount;
    private final ReentrantTaskRunner taskRunner;
    /**
     * Used by JsonApiRequest to append a random number to its URL.
     */
    final Random random;
    /**
     * Parser that JsonApiRequest.parseResponse delegates to.
     */
    final ResponseParser client;
    private final AppInfo appInfo;
    /**
     * Sent as a header on every request and also embedded in JsonApiRequest URLs.
     */
    final String apiKey;
    private final NetworkMonitor connectivity;

    /**
     * Construct a new {@link ApiClient}.
     *
     * @param client the {@link ResponseParser} to use
     * @param random the {@link Random} to use
     * @param appInfo info for the app
     * @param apiKey the API key
     * @param taskRunner the task runner
     * @param connectivity connectivity checker
     */
    public ApiClient(ResponseParser client, Random random, AppInfo appInfo, String apiKey, ReentrantTaskRunner taskRunner, NetworkMonitor connectivity) {
        this.client = client;
        this.random = random;
        this.appInfo = appInfo;
        this.apiKey = apiKey;
        this.taskRunner = taskRunner;
        this.connectivity = connectivity;
    }

    /**
     * Reads the whole stream, decodes it with the charset named in the table and parses it;
     * malformed JSON is logged and yields null, while read failures propagate as IOException.
     */
    private JSONObject parseJson(InputStream input) throws IOException {
        try {
            String json = new String(CryptoUtil.readAll(input), STRINGS[0]);
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.error(tag, STRINGS[1], e);
            return null;
        }
    }

    /**
     * Adds a header combining the app version and the current time, the API key header and two
     * fixed headers. The request's own key header is added only when key is non-null.
     */
    private void setHeaders(HttpURLConnection connection, String key) {
        String headerValue;
        headerValue = STRINGS[19] + appInfo.version + STRINGS[20] + Clock.now();
        connection.setRequestProperty(STRINGS[22], headerValue);
        connection.setRequestProperty(STRINGS[23], apiKey);
        connection.setRequestProperty(STRINGS[15], STRINGS[17]);
        connection.setRequestProperty(STRINGS[18], STRINGS[16]);
        if (key != null) {
            connection.setRequestProperty(STRINGS[21], key);
        }
    }

    /**
     * Execute a given {@link ApiRequest}, publishing the response to a given {@link ResponseHandler}.
     *
     * @param request the {@link ApiRequest} to execute
     * @param handler the {@link ResponseHandler} for the response
     * @param <T> the type of the response object
     */
    private synchronized <T> void execute(ApiRequest<T> request, ResponseHandler<T> handler) {
        // Snapshot of the shared counter, taken once so both later checks see the same value.
        int count = requestCount;
        // Offline requests never open a connection, and the handler gets onOffline rather than
        // onError.
        if (connectivity.isOffline()) {
            handler.onOffline();
            return;
        }

        Logger.debug(tag, STRINGS[7] + request.name + STRINGS[9] + request.url);
        HttpURLConnection connection = null;
        int responseCode;
        try {
            URL url = new URL(request.url);
            connection = openConnection(url);
            setHeaders(connection, request.key);
            // Default method, replaced below when a body is present; setDoOutput must come before
            // getOutputStream or the write fails.
            connection.setRequestMethod(STRINGS[12]);
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(STRINGS[3]);
                connection.setRequestProperty(STRINGS[13], STRINGS[2]);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                byte[] data = CryptoUtil.toBytes(request.body);
                // An empty encoded body is reported to the store, but it is still written and the
                // request proceeds.
                if (data.length == 0) {
                    this.taskRunner.getStore().report(ErrorCode.F);
                }
                out.write(data);
                out.flush();
                out.close();
            }
            // Sends the request if needed and blocks until the status line is read.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.verbose(tag, STRINGS[6] + request.name);
                handler.onNotModified();
                if (count == 0) {
                    return;
                }
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The connection is still open while onSuccess runs and is closed in finally
                // afterwards, so the handler must read what it needs from it inside the callback.
                InputStream input = new BufferedInputStream(connection.getInputStream());
                handler.onSuccess(request.parseResponse(input), connection);
                if (count == 0) {
                    return;
                }
            }
            // Any status that did not end the call above is logged with its code and reported
            // through onError.
            Logger.info(tag, STRINGS[5] + request.name + STRINGS[11] + responseCode);
            handler.onError();
        } catch (MalformedURLException e) {
            Logger.warn(tag, STRINGS[14] + request.name + STRINGS[8], e);
            handler.onError();
        } catch (IOException e) {
            Logger.warn(tag, STRINGS[4] + request.name + STRINGS[10], e);
            handler.onError();
        } finally {
            // Runs on every path, including the early returns; connection is still null when the
            // URL could not be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Single point where connections are created; the cast requires an http or https URL, and
     * other schemes fail with ClassCastException.
     */
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection)url.openConnection();
    }

    /**
     * Send a request synchronously.
     *
     * @return an {@link java.net.HttpURLConnection} for response inspection
     */
    public synchronized HttpURLConnection requestSync(String url, String authToken) {
        // execute calls the handler on this thread, so ref is read after it returns; it stays null
        // unless the handler stores a connection, as on offline or failed calls.
        final AtomicReference<HttpURLConnection> ref = new AtomicReference<HttpURLConnection>();
        execute(new SyncRequest(this, url, authToken), new SyncResponseHandler(this, ref));
        return ref.get();
    }

    public synchronized void fetchKeys(String url, ResponseHandler<Set<String>> handler) {
        execute(new KeysRequest(this, url), handler);
    }

    /**
     * key is sent as an extra header; the request also adds the API key and a random number to the
     * URL.
     */
    public synchronized void fetchJson(String url, String key, ResponseHandler<JSONObject> handler) {
        execute(new JsonApiRequest(this, url, key), handler);
    }

    /**
     * A non-null body makes execute switch to output mode and write it before reading the
     * response.
     */
    public synchronized void postJson(String url, String body, ResponseHandler<JSONObject> handler) {
        execute(new PostRequest(this, url, body), handler);
    }

}
