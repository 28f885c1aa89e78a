/*
 * Holds the current SdkParameters snapshot for one key. On each update it rebuilds the snapshot
 * with that key forced in, notifies the single registered listener, and forwards the call through
 * a proxy-based invoker built with the task runner's executor. The checksum comes from the
 * snapshot's JSON form. Snapshot, update, reload and listener methods synchronize on the instance,
 * while the lifecycle and flush callbacks do nothing.
 */
package com.apptimize;

import org.json.JSONException;

public class ExperimentStore implements SyncService {
    private static final String TAG;
    private String key;
    private DataStore listener;
    private SdkParameters snapshot;
    private ReentrantTaskRunner taskRunner;
    private ScriptInvoker invoker;
    /**
     * Filled once by the static block. By use, index 0 is the duplicate-listener warning, 1 the
     * name passed to invoke, 2 the proxy-setup error message, and 3 the name that update is
     * registered under.
     */
    private static final String[] names;

    static {
        // Decodes the message strings.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // Each character is XORed with a mask chosen by its position modulo 5, so the five
            // masks repeat in a fixed cycle.
            while (i < chars.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            decoded[n] = new String(chars).intern();
        }
        names = decoded;
        TAG = ExperimentStore.class.getSimpleName();
    }

    public ExperimentStore(ReentrantTaskRunner runner, String key) {
        this.taskRunner = runner;
        this.key = key;

        // Starts from the empty parameters so that a new store already carries its own key before
        // any update arrives.
        SdkParametersBuilder builder = new SdkParametersBuilder(SdkParameters.EMPTY);
        builder.setKey(this.key);
        this.snapshot = builder.build();

        try {
            // Registers update(SdkParameters) with the proxy under names[3], looked up
            // reflectively by name and parameter type.
            this.invoker = new ProxyBuilder(this)
                    .addMethod(names[3], ExperimentStore.class.getDeclaredMethod(
                            "update", SdkParameters.class))
                    .build(runner.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, names[2], e);
        }
    }

    @Override
    public long checksum() {
        try {
            // The snapshot is serialized, reparsed into a map and checksummed. A parse failure is
            // reported to the runner's store as INVALID_JSON and yields 0.
            return CryptoUtil.checksum(JsonMaps.parse(this.snapshot.toJson()));
        } catch (JSONException e) {
            this.taskRunner.getStore().report(ErrorCode.INVALID_JSON, e);
            return 0;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void flush() {

    }

    /**
     * Merges the RESET parameters over the current snapshot and sends the result through update,
     * so the listener and invoker see a reload like any other change.
     */
    public synchronized void reload() {
        SdkParametersBuilder builder = new SdkParametersBuilder(this.snapshot);
        builder.merge(SdkParameters.RESET);
        builder.setKey(this.key);
        update(builder.build());
    }

    /**
     * The key is reapplied on every update, so incoming parameters never replace this store's key.
     * The listener is notified only after the new snapshot is in place, and the invoker gets that
     * snapshot's checksum together with latest as it was passed in.
     */
    public synchronized void update(SdkParameters latest) {
        SdkParametersBuilder builder = new SdkParametersBuilder(latest);
        builder.setKey(this.key);
        this.snapshot = builder.build();

        if (this.listener != null) {
            this.listener.notifyChanged();
        }

        this.invoker.invoke(names[1], checksum(), new Object[]{latest});
    }

    public synchronized SdkParameters getSnapshot() {
        return snapshot;
    }

    /**
     * Only one listener is kept: registering while one is set logs a warning and replaces it, and
     * passing null stops notifications from update.
     */
    public synchronized void setListener(DataStore listener) {
        if (this.listener != null) {
            Logger.warn(TAG, names[0]);
        }
        this.listener = listener;
    }
}
