/*
 * Records two kinds of history in a RecordStore, namely sets of ids stamped with a time and [min,
 * max] ranges stamped with a time, and keeps a peer in step through a ScriptInvoker proxy. After
 * each record that changes the store, the proxy is sent the store's new checksum and the record's
 * arguments; flush sends the checksum alone. The checksum folds the store's recorded map and range
 * map into one Adler32 value. The constructor wires a SyncScheduler with a SyncHandler, builds the
 * proxy, then starts the scheduler through onResume.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class SnapshotTracker implements SyncService {
    static final String TAG = SnapshotTracker.class.getSimpleName();

    private SyncScheduler scheduler;
    private ScriptInvoker proxy;
    RecordStore store = new RecordStore();
    private ServiceProvider settings;

    public SnapshotTracker(ObjectSource source, ServiceProvider settings) {
        this.settings = settings;
        scheduler = new SyncScheduler(this, source, settings);
        scheduler.register(SyncScheduler.SYNC_KEY, new SyncHandler(this));
        try {
            // The proxy is built from the two private record methods, looked up by exact
            // signature; changing their parameter types makes getDeclaredMethod throw
            // NoSuchMethodException, which is only logged.
            proxy = new ProxyBuilder(this)
                    .addMethod("", SnapshotTracker.class.getDeclaredMethod("recordIds", Set.class, long.class))
                    .addMethod("", SnapshotTracker.class.getDeclaredMethod("recordTimed", long.class, long.class, long.class))
                    .build(settings.getExecutor());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "", e);
        }
        // Scheduling starts as soon as construction ends, so callers need no separate start call.
        this.onResume();
    }

    @Override
    public synchronized long checksum() {
        Adler32 checksum = new Adler32();

        // The recorded map is folded in before the range map, so swapping these two lines changes
        // every checksum value.
        CryptoUtil.updateChecksum(checksum, CryptoUtil.mapChecksum(store.getRecorded()));
        CryptoUtil.updateChecksum(checksum, CryptoUtil.mapChecksum(store.getRanges()));

        return checksum.getValue();
    }

    @Override
    public void onPause() {
        // Pausing and flushing pass the executor's thread check rather than taking this object's
        // lock, unlike onResume.
        settings.getExecutor().verifyThread();
        scheduler.stop();
    }

    @Override
    public void flush() {
        settings.getExecutor().verifyThread();
        proxy.sync(checksum());
    }

    @Override
    public synchronized void onResume() {
        scheduler.start();
    }

    protected synchronized void recordSnapshot(StateSnapshot snapshot) {
        // A null snapshot passes null ids to the store, stamped with the current time.
        recordIds(snapshot == null ? null : snapshot.getIds(), System.currentTimeMillis());
    }

    private synchronized void recordIds(Set<Long> queryIds, long timestamp) {
        // The proxy is invoked only when the store reports a change, and checksum() runs after the
        // change, so the peer receives the post-update value.
        if (store.recordIds(queryIds, timestamp))
            proxy.invoke("", checksum(), queryIds, timestamp);
    }

    protected synchronized boolean markViewed(long min, long max) {
        return recordTimed(min, max, System.currentTimeMillis());
    }

    private synchronized boolean recordTimed(long min, long max, long timestamp) {
        // The return value tells the caller whether the range was new; only a new range is
        // forwarded to the proxy.
        boolean added = store.recordRange(min, max, timestamp);
        if (added)
            proxy.invoke("", checksum(), min, max, timestamp);
        return added;
    }

    protected synchronized boolean getViewInfo(long value) {
        return store.contains(value);
    }

    protected synchronized Map<Long, Long> getAppliedDates() {
        return store.getRecorded();
    }
}
