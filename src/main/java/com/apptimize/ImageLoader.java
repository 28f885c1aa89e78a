/*
 * Resolves the image URIs named by the value changes of active experiments, fetches those not yet
 * cached, and runs a callback when the batch is ready. resolveUris passes each value change with a
 * known key through its converter into a shared UriDrawableTracker, then reads back the URIs that
 * tracker holds. startFetch opens a numbered request: URIs already in drawableCache are skipped,
 * and the others enter pendingUris and are routed by scheme. Each loaded bitmap leaves pendingUris
 * through cacheBitmap. finishRequest posts a BatchRunner once the set is empty for the current
 * request number, and a newer request clears the pending set and callbacks of an older one.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"PMD.AutoboxVariable","PMD.SuspiciousOctalEscape","PMD.SimplifyStartsWith","PMD.SingularField","PMD.AbstractNaming","PMD.BrokenNullCheck"})
public class ImageLoader implements Dispatcher, SyncService {
    // Fixed table read by index for log messages, URI scheme comparisons and payload keys.
    private static String[] strings = new String[25];
    static {
        // Each entry is XOR-decoded with a repeating five-value key
        for (int i = 0; i < 25; i++) {
            char[] chars = "".toCharArray();
            for (int keyIdx = 0; keyIdx < chars.length; keyIdx++) {
                switch (keyIdx % 5) {
                    case 0:
                        chars[keyIdx] ^= 106;
                        break;
                    case 1:
                        chars[keyIdx] ^= 18;
                        break;
                    case 2:
                        chars[keyIdx] ^= 107;
                        break;
                    case 3:
                        chars[keyIdx] ^= 71;
                        break;
                    default:
                        chars[keyIdx] ^= 99;
                        break;
                }
            }
            strings[i] = new String(chars).intern();
        }
    }

    static final String TAG = ImageLoader.class.getSimpleName();

    private final Context appContext;
    // Receives a BatchRunner each time the current request's pending set empties.
    private final TaskQueue dispatcher;
    final BitmapFetcher bitmapFetcher;
    final DiskCache diskCache;
    // Handles URIs of one scheme; when it is null, those URIs are left in pendingUris and no fetch
    // is started for them.
    ImageListener listener;

    // Shared sink for the converters; resolveUris clears it before every resolution and then reads
    // its URIs.
    private UriDrawableTracker requestState;
    // One converter per known key, each created from requestState.
    private Map<String, Converter<?, ?>> converters;

    final ReentrantTaskRunner taskRunner;

    ScriptInvoker startHook;
    Reporter stopHook;

    private static final Set<String> KNOWN_KEYS =
            Collections.unmodifiableSet(new StringPairSet());

    public static boolean isKnownKey(String key){
        return KNOWN_KEYS.contains(key);
    }

    // Decoded drawables by URI; a URI found here is not fetched again.
    Map<URI, Drawable> drawableCache = new HashMap<URI, Drawable>();
    // Weak keys let an entry drop once nothing else holds its drawable.
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();

    // URIs of the current request still waiting for a bitmap; the request completes when this set
    // is empty.
    private Set<URI> pendingUris = new HashSet<URI>();
    // Request number recorded for each URI handed to the listener, so handleBitmapPayload can tie
    // a later payload to its request.
    private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
    // Raised by each startFetch; only the request with the latest number may post its callbacks.
    private int requestCounter = 0;
    // Concurrent because BatchRunner reads and removes entries on the dispatcher without holding
    // the loader's lock.
    Map<Integer, List<Runnable>> callbacksById = new ConcurrentHashMap<Integer, List<Runnable>>();

    // SyncService hooks with nothing to do here; checksum is a constant zero.
    @Override
    public long checksum() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    public ImageLoader(Context context, TaskQueue dispatcher, ExecutorService executor, NetworkMonitor networkMonitor, ReentrantTaskRunner taskRunner){
        this.diskCache = new DiskCache(this);
        this.appContext = context.getApplicationContext();
        this.dispatcher = dispatcher;
        this.taskRunner = taskRunner;

        try {
            // Exposes requestUri and evict as hooks that run on the task runner's executor; a
            // failed method lookup is logged and leaves that hook, and any hook built after it,
            // null.
            this.startHook = new ProxyBuilder(this)
                    .addMethod(strings[8], ImageLoader.class.getDeclaredMethod("requestUri", String.class))
                    .build(taskRunner.getExecutor());
            this.stopHook = new MethodBinder(this)
                    .addMethod(strings[7], ImageLoader.class.getDeclaredMethod("evict", String.class))
                    .build(taskRunner.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[9], e);
        }

        // FetchCallbacks gives the fetcher a view of pendingUris through isCanceled.
        bitmapFetcher = new BitmapFetcher(new FetchCallbacks(), context, executor, networkMonitor, diskCache);

        requestState = new UriDrawableTracker(this);

        this.converters = new HashMap<String, Converter<?, ?>>();

        // Every known key gets its own converter, and all of them share requestState.
        for(String key : KNOWN_KEYS){
            this.converters.put(key, ConverterFactory.create(requestState));
        }

        // instanceCount is only counted while debug logging is on.
        if(Logger.debugEnabled) {
            ++instanceCount;
        }
    }

    public Resources getResources(){
        return appContext.getResources();
    }

    public void setListener(ImageListener listener){
        this.listener = listener;
    }

    // Target whose prepare is empty, so preparing it with any converter changes nothing.
    private class ImageTarget implements Target {
        @Override
        public void prepare(Converter<?, ?> converters) {
        }
    }

    public Target createTarget(){
        return new ImageTarget();
    }

    class FetchCallbacks {
        /**
         * A URI counts as canceled once it is no longer pending, whether it was loaded, dropped or
         * cleared by a newer request; requestId is not consulted.
         */
        public boolean isCanceled(URI uri, long requestId){
            if(!pendingUris.contains(uri)) {
                return true;
            }
            return false;
        }
    }

    // Hands the value on only when it is an instance of the converter's input type; any other
    // value throws JSONException with the value in its message. The converted result is discarded.
    private static <S, T> void deliverValue(Converter<S, T> converter, Object value) throws JSONException {
        if(converter.inputType().isInstance(value)) {
            converter.convert(converter.inputType().cast(value));

            return;
        }
        throw new JSONException(strings[6] + value);
    }

    private synchronized List<URI> resolveUris(List<ActiveExperiment> experiments){
        List<ExperimentChange> changes = ActiveExperiment.expand(experiments);

        // Cleared first, so URIs from an earlier resolution do not carry over.
        this.requestState.clear();

        // The catches sit outside the loop, so one failing change abandons the remaining ones, but
        // the URIs gathered before it are still returned.
        try {
            for(ExperimentChange change : changes){
                // Only value changes whose key has a converter are delivered.
                if(!(change instanceof ValueChange)) {
                    continue;
                }
                ValueChange value = (ValueChange) change;
                if(!this.converters.containsKey(value.getKey())){
                    continue;
                }
                deliverValue(converters.get(value.getKey()), value.getValue());
            }
        } catch (JSONException e) {
            Logger.warn(TAG, strings[23], e);
        } catch (UnsupportedApiException e) {
            Logger.warn(TAG, strings[24], e);
        }

        return this.requestState.getUris();
    }

    // resolveUris and startFetch each take the lock separately, so another call can run between
    // them.
    public void load(List<ActiveExperiment> experiments, final Runnable runnable){
        List<URI> uris = resolveUris(experiments);

        // With no URIs, the callback runs at once on the caller's thread and no request number is
        // used.
        if(uris.isEmpty()){
            runnable.run();
            return;
        }

        startFetch(uris, runnable);
    }

    private synchronized void startFetch(List<URI> uris, final Runnable runnable){
        // A new number makes any earlier request stale, because finishRequest ignores older
        // numbers.
        ++requestCounter;

        // Clearing both drops the previous request's pending URIs and callbacks, so those
        // callbacks will not run.
        pendingUris.clear();
        callbacksById.clear();

        for(URI uri : uris){
            if(drawableCache.containsKey(uri)){
                continue;
            } else {
                Logger.debug(TAG, strings[4]+uri);
            }

            pendingUris.add(uri);
            String scheme = uri.getScheme();

            // One scheme goes to the listener with the request number recorded, two are fetched by
            // bitmapFetcher, one is removed again because it needs no load, and any other scheme
            // is logged and stays pending.
            if (scheme.equals(strings[3])) {
                if (listener != null) {
                    requestIds.put(uri, requestCounter);
                    listener.onRequest(uri);
                }
            } else if (scheme.equals(strings[5]) || scheme.equals(strings[1])) {
                bitmapFetcher.fetch(uri, requestCounter);
            } else if (scheme.equals(strings[2])) {
                pendingUris.remove(uri);
            } else {
                Logger.info(TAG, strings[0]+uri);
            }
        }

        // The callback is registered before finishRequest; for example, when every URI is cached,
        // pendingUris is empty and the BatchRunner is posted right away.
        callbacksById.put(requestCounter, new ArrayList<Runnable>());
        callbacksById.get(requestCounter).add(runnable);
        finishRequest(requestCounter);
    }

    private synchronized void finishRequest(int requestId){
        // For example, a bitmap for request 3 that arrives after request 4 began does nothing
        // here.
        if(requestId != requestCounter){
            return;
        }

        if(pendingUris.isEmpty()){
            Runnable runnable = new BatchRunner(requestId);
            dispatcher.post(runnable);
            // The disk cache is flushed only when a whole batch completes.
            diskCache.flush();
        }
    }

    // Moves a URI from pending to cached: it wraps the bitmap, drops the URI's disk cache entry
    // and records the pair in both maps.
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap){
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.remove(uri);
        drawableCache.put(uri, drawable);
        uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    // Holding the lock keeps caching and the completion check together; the nested synchronized
    // calls re-enter the same monitor.
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId){
        Logger.verbose(TAG, strings[21]+uri);
        cacheBitmap(uri, bitmap);
        finishRequest(requestId);
    }

    // Rejects text without the expected prefix with an IOException, then Base64-decodes what
    // follows the first strings[19].length() characters.
    private byte[] decodeDataUri(String dataUri) throws IOException, JSONException {
        if (!dataUri.startsWith(strings[18])) {
            throw new IOException(strings[20] + dataUri);
        }
        return Base64Encoder.decode(dataUri.substring(strings[19].length()));
    }

    // The payload carries image data and its URI under fixed keys; each failure is logged and the
    // payload is dropped.
    public void handleBitmapPayload(JSONObject payload) {
        try {
            byte[] rawImageData = decodeDataUri(payload.getString(strings[12]));

            Bitmap imageData = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length);
            URI imageUri = new URI(payload.getString(strings[17]));

            // The bytes are stored whether or not a request is waiting for them.
            diskCache.store(imageUri, rawImageData);
            // A stale request number still caches the bitmap and removes it from the current
            // pending set; only the completion check is skipped.
            if (requestIds.containsKey(imageUri)) {
                int requestId = requestIds.get(imageUri);
                onBitmapLoaded(imageUri, imageData, requestId);
            } else {
                Logger.verbose(TAG, strings[13] + imageUri);
            }
        } catch (JSONException e) {
            Logger.error(TAG, strings[14], e);
        } catch (IOException e) {
            Logger.error(TAG, strings[16], e);
        } catch (URISyntaxException e) {
            Logger.error(TAG, strings[15], e);
        }
    }

    private class BatchRunner implements Runnable {
        private final int requestId;

        public BatchRunner(int requestId){
            this.requestId = requestId;
        }
        @Override
        public void run(){
            // A missing entry means a newer request has cleared this one, so nothing runs.
            List<Runnable> callbacks = callbacksById.get(requestId);
            if (callbacks == null) {
                return;
            }

            for(Runnable callback : callbacks){
                callback.run();
            }
            // Removal after running means a second run for the same number finds nothing.
            callbacksById.remove(requestId);
        }
    }

    @Override
    public void dispatchLater(StateContent content, final Runnable runnable) {
        this.load(content.getActionList(), runnable);
    }

    // Synchronous path that uses only bitmaps the fetcher already holds, logs and skips missing
    // ones, and runs the callback on the caller's thread without opening a request.
    @Override
    public void dispatch(StateContent content, final Runnable runnable) {
        List<URI> uris = resolveUris(content.getActionList());
        for(URI uri : uris){
            Bitmap bitmap = bitmapFetcher.getBitmap(uri);
            if(bitmap == null) {
                Logger.info(TAG, String.format(strings[10], uri));
                continue;
            }
            cacheBitmap(uri, bitmap);
        }

        runnable.run();
    }

    // Public static counter, raised by the constructor only while debug logging is on.
    public static int instanceCount = 0;

    // True when every resolved URI already has a drawable, including when none resolve; it also
    // clears and refills requestState as a side effect.
    public synchronized boolean isCached(List<ActiveExperiment> experiments){
        for(URI uri : resolveUris(experiments)){
            if(!drawableCache.containsKey(uri)){
                return false;
            }
        }
        return true;
    }

    // Reached through stopHook; an unparsable string is logged and ignored, otherwise only the
    // disk cache entry is removed and drawableCache is left as it is.
    private void evict(String uriString){
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[22], e);
        }
        if(uri == null){
            return;
        }
        diskCache.remove(uri);
    }

    private void requestUri(String uriString){
        // The executor is drained before the string is parsed, even when parsing then fails.
        taskRunner.getExecutor().drain();
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            Logger.warn(TAG, strings[11], e);
        }
        if(uri == null){
            return;
        }
        List<URI> uris = new LinkedList<URI>();
        uris.add(uri);
        // This single-URI request replaces any request in progress and drops its callbacks.
        startFetch(uris, new CompletionRunnable(uriString));
    }

    private class CompletionRunnable implements Runnable {
        private final String uriString;

        CompletionRunnable(String uriString) {
            this.uriString = uriString;
        }

        @Override
        public void run() {
            // When the fetch completes, evict for the same string is scheduled through stopHook
            // with a delay argument of 1000.
            stopHook.schedule(1000, uriString);
        }
    }

}
