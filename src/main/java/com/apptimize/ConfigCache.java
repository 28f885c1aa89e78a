/*
 * Decides at startup whether the SDK in this process runs or stays paused. It uses a leftover
 * per-process cache file, two stored config records, and device-ID sets kept in PreferenceStore.
 * The constructor resolves the process name, which keys every file and record name, then loads the
 * configs and consumes any leftover file. In three cases it marks cachedData and records the
 * device ID. Afterwards applyServerLists may pause and shut down, intercept reroutes log lines
 * while paused, and flushPending reports what the constructor found; paused and blocked are shared
 * across threads under the instance lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache {

    private static final String TAG = ConfigCache.class.getSimpleName();

    /**
     * Filled once by the static block below; its slots serve as preference keys, file and record
     * names, log text and report keys, always looked up by index.
     */
    private static final String[] STRINGS = new String[38];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // Both arrays hold 38 slots, so every STRINGS index gets a value before any constructor or
        // static method reads it.
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value sequence.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The key cycles with position, so index 7 uses case 2 (7 % 5) and index 10 starts
            // over at case 0.
            switch (i % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Fixed in the constructor: true when the device ID is in the stored disabled set, false for
     * secondary processes that skip storage.
     */
    private final boolean disabled;
    /**
     * Read and written under the instance lock through isPaused, setPaused and applyServerLists;
     * isEnabled also reads it.
     */
    private boolean paused;
    private final boolean isMainProcess;

    /**
     * Stays empty unless the lookup finds this process, in which case the name builders add it to
     * every file and record name.
     */
    private String processName = "";

    private final File cacheFile;

    private final Context appContext;
    private boolean blocked;

    /**
     * Cleared by flushPending after it is reported, so it is reported once.
     */
    FlagInfo cachedConfig = null;
    FlagInfo freshConfig = null;
    /**
     * Non-null marks a reason found at startup, either the leftover file content or a fixed
     * marker; flushPending reports it when non-empty.
     */
    private String cachedData = null;


    @SuppressWarnings("all")
    public ConfigCache(Context context, ReentrantTaskRunner reentrantTaskRunner, boolean needsProcessName, boolean isMainProcess) {
        paused = false;
        blocked = false;
        // Assigned to Clock.context before any Clock.getId call below.
        appContext = context.getApplicationContext();
        Clock.context = appContext;
        this.isMainProcess = isMainProcess;

        // A secondary process that needs no name gets no cache file, reads no storage, and starts
        // paused but not disabled.
        if (!isMainProcess && !needsProcessName) {
            cacheFile = null;
            disabled = false;
            cachedData = null;
            blocked = false;
            paused = true;
            return;
        }

        // Matches this PID against the running processes; with no match or any exception,
        // processName stays empty and the default names are used.
        if (needsProcessName) {
            try {
                int myPID = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context
                        .getSystemService(STRINGS[24]);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager
                        .getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                    if (runningAppProcess.pid == myPID) {
                        processName = runningAppProcess.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // the process name stays empty
            }
        }

        // Must follow the process-name lookup, because the record name depends on processName.
        cachedConfig = StorageUtils.fetch(context, reentrantTaskRunner, buildConfigName());
        if (cachedConfig != null) {
            Logger.verbose(TAG, STRINGS[31] + cachedConfig.getDate().getTime() + " " + cachedConfig.getDate() + STRINGS[23] + cachedConfig.getValue());
        }

        freshConfig = StorageUtils.fetchAndReset(context, reentrantTaskRunner, buildFreshConfigName());
        if (freshConfig != null) {
            Logger.verbose(TAG, STRINGS[22] + freshConfig.getDate().getTime() + " " + freshConfig.getDate());
        }

        // One file per process name and device ID, in the app cache directory.
        cacheFile = new File(context.getCacheDir(), buildCacheFileName());

        cachedData = readCacheFile();

        // A leftover file counts as a reason: the device ID is recorded and the file deleted, so a
        // later start sees it only if written again.
        if (cachedData != null) {
            recordDeviceId();
            cacheFile.delete();
        }

        if (cachedConfig != null && cachedConfig.getValue() != null && cachedConfig.getValue().length() > 0) {
            String[] split = cachedConfig.getValue().split("");
            if (split.length > 0 && split[0].equals(STRINGS[30])) {
                cachedData = STRINGS[21];
                recordDeviceId();
            }
        }

        // Only when no earlier reason was found. Example: cached date 1,000,000 ms, fresh 950,000
        // gives 1,000,000 < 1,010,000, so it is marked; a cached date of 1,020,000 is not.
        if (cachedData == null && cachedConfig != null && freshConfig != null &&
                cachedConfig.getDate().getTime() < freshConfig.getDate().getTime() + 60000) {
            cachedData = STRINGS[26];
            recordDeviceId();
        }

        Set<String> set = loadSet(STRINGS[28]);
        disabled = set.contains(Clock.getId());
        Logger.verbose(TAG, STRINGS[29] + disabled + STRINGS[27] + set);

        Set<String> blockedSet = loadSet(STRINGS[25]);
        blocked = blockedSet.contains(Clock.getId());
        // Overrides the initial false, so a blocked device starts paused.
        paused = blocked;
    }

    /**
     * Returns the text up to the first delimiter match, or null when the file is missing or
     * reading fails; an empty file makes next() throw and also returns null.
     */
    public String readCacheFile() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, STRINGS[36]);
            return scanner.useDelimiter(STRINGS[37]).next();
        } catch (Exception e) {
            Logger.verbose(TAG, STRINGS[35] + e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }

    /**
     * Adds this device ID to a stored set and writes the set back as a JSON array; an ID already
     * present stays once.
     */
    private void recordDeviceId() {
        String testId = Clock.getId();
        Logger.info(TAG, STRINGS[8] + cachedData);
        Set<String> set = loadSet(STRINGS[7]);
        set.add(testId);
        saveValue(STRINGS[6], new JSONArray(set).toString());
    }

    /**
     * The finally block makes the disabled check run even when parsing or saving the blocked list
     * throws. Shutdown is requested only on the move from unpaused to paused, and outside the
     * lock.
     */
    public void applyServerLists(JSONObject json) {
        Set<String> disabledDevices = parseSet(json, STRINGS[3]);
        try {
            Set<String> blockedDevices = parseSet(json, STRINGS[4]);
            saveValue(STRINGS[5], new JSONArray(blockedDevices).toString());
        } finally {
            if (disabledDevices.contains(Clock.getId())) {
                boolean allowKill = true;
                synchronized (this) {
                    if (paused) {
                        allowKill = false;
                    }
                    paused = true;
                    blocked = true;
                }
                if (allowKill) {
                    Apptimize.shutdownIfPaused();
                }
            }
        }
    }

    private String buildCacheFileName() {
        // With processName "p" and ID "d" this yields STRINGS[9] + "pd"; with no name, STRINGS[10]
        // + "d".
        return processName.equals("") ? STRINGS[10] + Clock.getId() : STRINGS[9] + processName + "" + Clock.getId();
    }

    private String buildConfigName() {
        return processName.equals("") ? STRINGS[12] : STRINGS[11] + processName;
    }

    private String buildFreshConfigName() {
        return processName.equals("") ? STRINGS[1] : STRINGS[0] + processName;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public String getCachePath(Context context) {
        return StorageUtils.getFile(context, buildConfigName()).getAbsolutePath();
    }

    public synchronized void setPaused(boolean b) {
        paused = b;
    }

    /**
     * While paused, prefixes the message with a reason: the blocked text with the device ID, or
     * else a main- or secondary-process text. It re-logs at the same level and returns true; an
     * unlisted level logs nothing but still returns true.
     */
    public boolean intercept(ApptimizeOptions.LogLevel level, String tag, String msg) {
        if (isPaused()) {
            String toLog = blocked
                    ? STRINGS[15] + Clock.getId() + STRINGS[13]
                    : isMainProcess ? STRINGS[14] : STRINGS[16];
            msg = toLog + msg;
            switch (level) {
                case VERBOSE:
                    Logger.verbose(tag, msg);
                    break;
                case DEBUG:
                    Logger.debug(tag, msg);
                    break;
                case INFO:
                    Logger.info(tag, msg);
                    break;
                case WARN:
                    Logger.warn(tag, msg);
                    break;
                case ERROR:
                    Logger.error(tag, msg);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the write and the close both succeed; a failed close returns false even
     * after a full write.
     */
    public synchronized boolean writeCacheFile(String config) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cacheFile);
            byte[] bytes = config.getBytes(STRINGS[20]);
            fileOutputStream.write(bytes, 0, bytes.length);
            fileOutputStream.flush();
        } catch (IOException e) {
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized void deleteCacheFile() {
        cacheFile.delete();
    }

    /**
     * False when either disabled or paused.
     */
    public synchronized boolean isEnabled() {
        return !(disabled || paused);
    }

    @SuppressWarnings("all")
    private synchronized Set<String> loadSet(String key) {
        Set<String> set = new HashSet<>();
        String encodedSet = PreferenceStore.getInstance().getString(appContext, key, null);
        if (encodedSet != null) {
            try {
                JSONArray array = new JSONArray(encodedSet);
                for (int i = 0; i < array.length(); i++) {
                    String s = array.getString(i);
                    set.add(s);
                }
            } catch (JSONException e) {
                Logger.info(TAG, STRINGS[2], e);
            }
        }
        return set;
    }

    private synchronized void saveValue(String key, String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    @SuppressWarnings("all")
    private static Set<String> parseSet(JSONObject json, String key) {
        Set<String> set = new HashSet<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    String s = array.getString(i);
                    set.add(s);
                } catch (JSONException e) {
                    Logger.info(TAG, STRINGS[19], e);
                }
            }
        }
        return set;
    }

    /**
     * Reports the cached config once, with its value when non-empty. A non-empty cachedData is
     * then reported and returns early, so the plain disabled report runs only without one.
     */
    public void flushPending(ReentrantTaskRunner reentrantTaskRunner) {
        if (cachedConfig != null) {
            Map<String, String> list = new HashMap<>();
            if (cachedConfig.getValue() != null && cachedConfig.getValue().length() > 0) {
                list.put(STRINGS[17], cachedConfig.getValue());
            }
            reentrantTaskRunner.getStore().report(ErrorCode.CACHED_CONFIG_READ, list);
            cachedConfig = null;
        }

        if (cachedData != null && cachedData.length() != 0) {
            Map<String, String> list = new HashMap<>();
            list.put(STRINGS[18], cachedData);
            reentrantTaskRunner.getStore().report(ErrorCode.CACHE_DISCARDED, list);
            return;
        }

        if (disabled) {
            reentrantTaskRunner.getStore().report(ErrorCode.CACHE_DISCARDED);
        }
    }

    /**
     * Passes every file in the files directory whose name starts with any of three prefixes to
     * StorageUtils.fetch, ignoring the result; a null listing is skipped.
     */
    public static void clearStaleFiles(Context context, ReentrantTaskRunner reentrantTaskRunner) {
        File[] files = StorageUtils.getFilesDir(context).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().startsWith(STRINGS[34]) ||
                        file.getName().startsWith(STRINGS[33]) ||
                        file.getName().startsWith(STRINGS[32])) {
                    StorageUtils.fetch(context, reentrantTaskRunner, file.getName());
                }
            }
        }
    }
}
