/*
 * Gathers facts about the running Android app and device for the rest of the SDK: whether the
 * build counts as debuggable, the CPU ABI family, process and service process names, the version
 * name and a small JSON device summary. A static string table, filled once at class load, supplies
 * the preference keys, log messages, JSON keys and comparison values the methods use, so it must
 * be ready before any other static field is built. The debuggable flag and the CPU ABI are
 * computed on first use and then cached in static fields for the life of the process. Key
 * verification checks preferences, runs a verifier task on a shared executor and blocks the caller
 * until it finishes.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment {
    /**
     * Table read by fixed index throughout the class; slot numbers, not names, tie each use to its
     * text, so reordering entries changes behaviour everywhere.
     */
    private static final String[] strings;

    public static final String TAG = AppEnvironment.class.getSimpleName();

    // Decode the obfuscated string table: each entry is XORed with a repeating 5-byte key.
    static {
        String[] value = new String[35];
        String key = "";
        int index = 0;
        int lastValueIndex = -1;
        // Each pass transforms the current key, stores it in value[index] and moves on;
        // lastValueIndex starts at -1, so the default case fills slot 0 first, case k then fills
        // slot k+1, and case 33 fills slot 34 and leaves the loop, giving 35 passes for 35 slots.
        decode:
        while (true) {
            char[] C = key.toCharArray();
            for (int I = 0, L = C.length; I < L; ++I) {
                // The mask depends only on the character's position modulo 5, so position 7 gets
                // the same mask as position 2 (7 % 5 = 2).
                switch (I % 5) {
                    case 0: {
                        C[I] ^= 0x2b;
                        break;
                    }
                    case 1: {
                        C[I] ^= 0x3;
                        break;
                    }
                    case 2: {
                        C[I] ^= 0x29;
                        break;
                    }
                    case 3: {
                        C[I] ^= 0x43;
                        break;
                    }
                    default: {
                        C[I] ^= 0x10;
                        break;
                    }
                }
            }

            // intern() makes each stored entry the JVM's canonical instance for its contents.
            key = new String(C).intern();

            switch (lastValueIndex) {
                case 0: {
                    value[index] = key;
                    index = 2;
                    key = "";
                    lastValueIndex = 1;
                    break;
                }
                case 1: {
                    value[index] = key;
                    index = 3;
                    key = "";
                    lastValueIndex = 2;
                    break;
                }
                case 2: {
                    value[index] = key;
                    index = 4;
                    key = "";
                    lastValueIndex = 3;
                    break;
                }
                case 3: {
                    value[index] = key;
                    index = 5;
                    key = "";
                    lastValueIndex = 4;
                    break;
                }
                case 4: {
                    value[index] = key;
                    index = 6;
                    key = "";
                    lastValueIndex = 5;
                    break;
                }
                case 5: {
                    value[index] = key;
                    index = 7;
                    key = "";
                    lastValueIndex = 6;
                    break;
                }
                case 6: {
                    value[index] = key;
                    index = 8;
                    key = "";
                    lastValueIndex = 7;
                    break;
                }
                case 7: {
                    value[index] = key;
                    index = 9;
                    key = "";
                    lastValueIndex = 8;
                    break;
                }
                case 8: {
                    value[index] = key;
                    index = 10;
                    key = "";
                    lastValueIndex = 9;
                    break;
                }
                case 9: {
                    value[index] = key;
                    index = 11;
                    key = "";
                    lastValueIndex = 10;
                    break;
                }
                case 10: {
                    value[index] = key;
                    index = 12;
                    key = "";
                    lastValueIndex = 11;
                    break;
                }
                case 11: {
                    value[index] = key;
                    index = 13;
                    key = "";
                    lastValueIndex = 12;
                    break;
                }
                case 12: {
                    value[index] = key;
                    index = 14;
                    key = "";
                    lastValueIndex = 13;
                    break;
                }
                case 13: {
                    value[index] = key;
                    index = 15;
                    key = "";
                    lastValueIndex = 14;
                    break;
                }
                case 14: {
                    value[index] = key;
                    index = 16;
                    key = "";
                    lastValueIndex = 15;
                    break;
                }
                case 15: {
                    value[index] = key;
                    index = 17;
                    key = "";
                    lastValueIndex = 16;
                    break;
                }
                case 16: {
                    value[index] = key;
                    index = 18;
                    key = "";
                    lastValueIndex = 17;
                    break;
                }
                case 17: {
                    value[index] = key;
                    index = 19;
                    key = "";
                    lastValueIndex = 18;
                    break;
                }
                case 18: {
                    value[index] = key;
                    index = 20;
                    key = "";
                    lastValueIndex = 19;
                    break;
                }
                case 19: {
                    value[index] = key;
                    index = 21;
                    key = "";
                    lastValueIndex = 20;
                    break;
                }
                case 20: {
                    value[index] = key;
                    index = 22;
                    key = "";
                    lastValueIndex = 21;
                    break;
                }
                case 21: {
                    value[index] = key;
                    index = 23;
                    key = "";
                    lastValueIndex = 22;
                    break;
                }
                case 22: {
                    value[index] = key;
                    index = 24;
                    key = "";
                    lastValueIndex = 23;
                    break;
                }
                case 23: {
                    value[index] = key;
                    index = 25;
                    key = "";
                    lastValueIndex = 24;
                    break;
                }
                case 24: {
                    value[index] = key;
                    index = 26;
                    key = "";
                    lastValueIndex = 25;
                    break;
                }
                case 25: {
                    value[index] = key;
                    index = 27;
                    key = "";
                    lastValueIndex = 26;
                    break;
                }
                case 26: {
                    value[index] = key;
                    index = 28;
                    key = "";
                    lastValueIndex = 27;
                    break;
                }
                case 27: {
                    value[index] = key;
                    index = 29;
                    key = "";
                    lastValueIndex = 28;
                    break;
                }
                case 28: {
                    value[index] = key;
                    index = 30;
                    key = "";
                    lastValueIndex = 29;
                    break;
                }
                case 29: {
                    value[index] = key;
                    index = 31;
                    key = "";
                    lastValueIndex = 30;
                    break;
                }
                case 30: {
                    value[index] = key;
                    index = 32;
                    key = "";
                    lastValueIndex = 31;
                    break;
                }
                case 31: {
                    value[index] = key;
                    index = 33;
                    key = "";
                    lastValueIndex = 32;
                    break;
                }
                case 32: {
                    value[index] = key;
                    index = 34;
                    key = "";
                    lastValueIndex = 33;
                    break;
                }
                case 33: {
                    value[index] = key;
                    break decode;
                }
                default: {
                    value[index] = key;
                    index = 1;
                    key = "";
                    lastValueIndex = 0;
                    break;
                }
            }
        }
        // Published only after all 35 slots are set; static fields declared further down, such as
        // expectedSubjectChars, are initialized after this block in textual order and so can read
        // the table.
        strings = value;
    }

    /**
     * Returns the id already saved in the preference store, or otherwise whatever the registered
     * callback has stored by the time addCallback returns.
     */
    public static String getCachedId(Context context, ReentrantTaskRunner reentrantTaskRunner) {
        // The preference store and the callback receive the application context, not the caller's
        // possibly short-lived one.
        context = context.getApplicationContext();

        // check the preference store for a cached id
        final AtomicReference<String> cachedId = new AtomicReference<String>(null);
        cachedId.set(PreferenceStore.getInstance().getString(context, strings[25], null));
        if (cachedId.get() != null) {
            return cachedId.get();
        } else {
            // register a callback that stores the id once it is available
            PreferenceStore.getInstance().addCallback(context, new ResultCallback<String>() {
                @Override
                public void handle(String result) {
                    // keep the delivered id
                    cachedId.set(result);
                }
            });

            // Read straight after registration, so this is null unless addCallback invoked handle
            // synchronously before returning.
            return cachedId.get();
        }
    }

    /**
     * A thread without a Looper has myLooper() null, which never equals the main looper, so such
     * threads report false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Null means not yet computed; once set it keeps the first answer for the whole process.
     */
    private static Boolean debuggableCache = null;
    /**
     * Synchronized so that concurrent first calls run computeDebuggable only once; the context and
     * runner of that first call decide the result and any report, and later arguments are ignored.
     */
    public static synchronized boolean isDebuggable(Context context, ReentrantTaskRunner taskRunner) {
        if (debuggableCache == null) {
            debuggableCache = computeDebuggable(context, taskRunner);
        }

        return debuggableCache;
    }

    /**
     * Returns true if the app is marked debuggable or is signed with a certificate whose
     * subject contains all of the expected development subject parts.
     */
    private static boolean computeDebuggable(Context context, ReentrantTaskRunner reentrantTaskRunner) {
        // The manifest debuggable flag wins outright; certificates are examined only when it is
        // clear.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info there are no signatures to inspect, so the app is treated as
            // not debuggable.
            Logger.error(TAG, strings[29], e);
            return false;
        }

        CertificateFactory cf;
        try {
            // A missing certificate factory also ends the check with false rather than throwing.
            cf = CertificateFactory.getInstance(strings[31]);
        } catch (CertificateException e) {
            Logger.error(TAG, strings[30], e);
            return false;
        }

        // Each signing certificate is tried in turn; the first match returns true, and a
        // certificate that fails to parse is logged and skipped instead of aborting the loop.
        for (int i = 0; i < packageInfo.signatures.length; i++) {
            Signature signature = packageInfo.signatures[i];
            try {
                X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // Splitting the subject name on the empty pattern yields one-character strings, so
                // the test passes when each of the three expected entries appears among those
                // characters.
                if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(expectedSubjectChars)) {
                    return true;
                } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && reentrantTaskRunner != null) {
                    // report non-debug cert used to sign a debuggable build
                    reentrantTaskRunner.getStore().report(ErrorCode.DEBUGGABLE_BUILD_CERTIFICATE, new CertificateInfo(x509Certificate));
                }
            } catch (CertificateException ce) {
                // Parse failures only warn, so a malformed signature cannot make the method throw.
                Logger.warn(TAG, strings[28], ce);
            }
        }
        return false;
    }
    /**
     * Built from table slots 32 to 34, which is only possible because the static block above has
     * already run.
     */
    private static final Set<String> expectedSubjectChars = new HashSet<String>(
            Arrays.asList(strings[33], strings[32], strings[34]));

    /**
     * An explicit name in the options takes precedence; otherwise the model is joined with the
     * first six id characters, e.g. model "X1" and id "abcdef123" give "X1 abcdef". deviceId must
     * have at least six characters or substring throws.
     */
    public static String getDeviceName(ApptimizeOptions opts, String deviceId) {
        if (opts.getDeviceName() != null) {
            return opts.getDeviceName();
        } else {
            return Build.MODEL + " " + deviceId.substring(0, 6);
        }
    }

    /**
     * Produces a five-entry object: two fixed table values, the OS release string, the caller's
     * realtime flag and the app version name; getVersionName handles its own lookup failure, so
     * only JSONException can escape.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean realtimeInitValue) throws JSONException {

        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[7], strings[5]);
        deviceInfo.put(strings[6], strings[1]);
        deviceInfo.put(strings[3], Build.VERSION.RELEASE);
        deviceInfo.put(strings[2], realtimeInitValue);
        deviceInfo.put(strings[4], getVersionName(context));

        return deviceInfo;
    }

    /**
     * Cached after the first call; the ABI cannot change while the process runs.
     */
    private static String cpuAbiCache = null;

    public static String getCpuAbi() {
        if (cpuAbiCache != null) {
            return cpuAbiCache;
        }
        // Before API 21 only the single CPU_ABI field exists; from API 21 the first SUPPORTED_ABIS
        // entry is the device's most preferred ABI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbiCache = Build.CPU_ABI;
        } else {
            cpuAbiCache = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbiCache;
    }

    /**
     * Requires the prefix match, excludes one exact value, and also rejects anything isX86Abi
     * accepts, so an ABI string matching both tests counts as x86.
     */
    public static boolean isArmDevice() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.startsWith(strings[21]) &&
                !cpuAbi.equals(strings[22]) &&
                !isX86Abi();
    }

    /**
     * True for one exact ABI string or any ABI with the given prefix.
     */
    public static boolean isX86Abi() {
        String cpuAbi = getCpuAbi();
        return cpuAbi.equals(strings[26]) ||
                cpuAbi.startsWith(strings[27]);
    }

    public static boolean is64BitAbi() {
        return getCpuAbi().endsWith(strings[17]);
    }

    public static boolean isArmeabiAbi() {
        return getCpuAbi().equals(strings[16]);
    }

    /**
     * Starts from settings with an empty app key; on API 14 and up the clipboard reader returns
     * the settings object that is used instead, which may carry a different key.
     */
    public static SdkSettings createSdkSettings(Context context) {
        SdkSettings settings = new SdkSettings();
        settings.appKey = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings = ClipboardReader.applyClipboardText(context, settings);
        }
        return settings;
    }

    /**
     * Returns true early from a stored preference flag, otherwise verifies the clipboard key
     * against the configured key and, on success, records a preference flag.
     */
    public static boolean verifyAndSync(final Context context,
                                        final String configuredKey,
                                        final SdkSettings clipboardSettings,
                                        final ApiClient apiClient,
                                        final ReentrantTaskRunner reentrantTaskRunner) {
        // Reads the key in slot 11, while a successful verification below writes the key in slot
        // 9.
        if (PreferenceStore.getInstance().getBoolean(context, strings[11], false)) {
            Logger.info(TAG, strings[12]);
            return true;
        }

        String appKeyChecksum = clipboardSettings.appKey;
        // The clipboard value needs at least 12 characters, and the configured key must end with
        // its first 12, e.g. clipboard "ABCDEFGHIJKLxyz" passes against a configured key ending in
        // "ABCDEFGHIJKL".
        if (appKeyChecksum.length() < 12 || !configuredKey.endsWith(appKeyChecksum.substring(0, 12))) {
            return false;
        }

        final AtomicBoolean verified = new AtomicBoolean(false);
        // The task gets the shared AtomicBoolean and is the only code here that can set it; it is
        // read only after the task completes.
        Future<?> future = ThreadPools.executor.submit(new KeyVerifierTask(appKeyChecksum, apiClient, context, reentrantTaskRunner, verified));
        // Wait for the verification task to finish.
        try {
            // Blocks the calling thread until the task ends; interruption restores the thread's
            // interrupt flag before wrapping, and a task failure is rethrown unchecked.
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (verified.get()) {
            PreferenceStore.getInstance().putBoolean(context, strings[9], true);
            return true;
        } else {
            // The rejected clipboard value is appended to the warning text.
            Logger.warn(TAG, strings[10] + appKeyChecksum);
            return false;
        }
    }

    /**
     * Compares the manifest's application process name with the name of the running PID; when
     * getCurrentProcessName finds nothing it returns an empty string, which fails the comparison.
     */
    public static boolean isMainProcess(Context context) {
        try {
            String processName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName;
            return processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is reported as not the main process.
            Logger.error(TAG, strings[8]);
            return false;
        }
    }

    /**
     * Checks for activities whose manifest entries declare a process name different
     * from the application's process.
     */
    public static boolean hasForeignActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // A package with no declared activities has a null array and cannot have a foreign
            // activity.
            if (packageInfo.activities == null) {
                return false;
            }
            // Stops at the first activity whose process name differs from the application's
            // process name.
            for (ActivityInfo info : packageInfo.activities) {
                if (!info.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[0]);
            // Lookup failure answers true, the same as finding a foreign activity.
            return true;
        }
        return false;
    }

    /**
     * Get the process name for the current process (PID), or an empty string if it can't be found.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        // The system service is looked up by a table name, and the result is cast to
        // ActivityManager.
        ActivityManager manager = (ActivityManager) context.getSystemService(strings[18]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, in which case the empty default is returned
        // after a debug log.
        if (processes == null) {
            Logger.debug(TAG, strings[19]);
            return processName;
        }

        // Matches on PID alone, taking the first entry with the same PID.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                processName = process.processName;
                return processName;
            }
        }
        // Reached when no running process has this PID; the empty name is still returned.
        Logger.debug(TAG, strings[20]);
        return processName;
    }

    /**
     * Get process name for a service, or empty string if it's not registered.
     */
    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            // Only services are requested; null package info or a null service array falls through
            // to the not-found log.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    // Needs an exact match on the fully qualified class name stored in the
                    // manifest entry.
                    if (info.name != null && info.name.equals(serviceClassName)) {
                        return info.processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup failure also returns empty, but logs an error instead of the not-registered
            // debug message.
            Logger.error(TAG, strings[13]);
            return "";
        }
        // The requested class name sits between two table fragments in the log message.
        Logger.debug(TAG, strings[15] + serviceClassName + strings[14]);
        return "";
    }

    /**
     * Returns the app's version name, or a fallback value if the package can't be found.
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Flags 0 ask only for basic package data, which includes versionName.
            return manager.getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(TAG, strings[24], e);
        }
        // Reached only when the package lookup throws; the fallback comes from the table.
        return strings[23];
    }

    public static String getDeviceDescription() {
        String manufacturer = android.os.Build.MANUFACTURER;
        // Capitalises only the first character, e.g. "acme" with model "X1" gives "Acme X1";
        // charAt(0) requires a non-empty manufacturer string.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + android.os.Build.MODEL;
    }

    public static String getSdkVersion() {
        // The numeric API level as text, e.g. 21 gives "21".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isActivityExplicitlyEnabled(Activity activity) {
        // A null activity returns false; otherwise the annotation is looked up on the activity's
        // runtime class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }
}
