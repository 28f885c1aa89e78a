/*
 * Resolves files in the app's internal files directory and reads flag data through a
 * FlagFileReader run on the task runner's executor. fetch and fetchAndReset differ only in the
 * reset flag passed to the reader.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class StorageUtils {

     public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getFile(Context context, String name) {
        return new File(getFilesDir(context), name);
    }

    public static FlagInfo fetch(Context context, ReentrantTaskRunner taskRunner, String fileName) {
        return fetchInternal(context, taskRunner, fileName, false);
    }

    public static FlagInfo fetchAndReset(Context context, ReentrantTaskRunner taskRunner,String fileName) {
        return fetchInternal(context, taskRunner, fileName, true);
    }

    private static FlagInfo fetchInternal(Context context, ReentrantTaskRunner taskRunner, String fileName, boolean reset) {
        AtomicReference<FlagInfo> atomicRef = new AtomicReference<>(null);
        FlagFileReader fetchRunnable = new FlagFileReader(context, fileName, atomicRef, reset);
        // The result is read as soon as execute returns, so it holds whatever the reader has
        // stored by then. It is null if nothing has been stored.
        taskRunner.getExecutor().execute(fetchRunnable);
        return atomicRef.get();

    }
}
