/*
 * Static helpers that query the running Android app and device: package info, install and version
 * changes, CPU ABI, process names, the current activity, signing certificates and threading. Most
 * lookups go through getPackageInfo, which a debug countdown can force to throw, so callers catch
 * RuntimeException along with NameNotFoundException and fall back to a default. The ABI, the
 * version-change flags and the debuggable result are computed on first use and then held in static
 * fields. All literal text comes from stringTable, which the first static block builds before the
 * later static blocks read it.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironment
{
    /**
     * Holds every literal string the class uses, looked up by index; entries are filled once
     * during class initialization and never reassigned.
     */
    final static String[] stringTable;

    /**
     * Java runs static initializers in textual order, so this block must stay first: the
     * signatureCharSet block below reads stringTable and would see null if it ran earlier.
     */
    static
    {
        // Each entry is stored with its characters XORed against a repeating five-value key; the
        // loop below reverses that per character.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
        };
        // The size must match the number of entries in encoded, or encoded[idx] throws
        // ArrayIndexOutOfBoundsException during class initialization.
        String[] mTable = new String[55];
        for (int idx = 0; idx < mTable.length; idx++)
        {
            char[] encodedChars = encoded[idx].toCharArray();
            int limit = encodedChars.length;
            int i = 0;
            while (i < limit)
            {
                int key;
                // The key depends only on the character's position modulo 5, so positions 0, 5, 10
                // share one key, positions 1, 6, 11 the next, and so on; XOR with the same key
                // restores the stored character.
                switch (i % 5)
                {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 67;
                        break;
                }
                encodedChars[i] = (char) (encodedChars[i] ^ key);
                i++;
            }
            // Interning lets equal table entries share one String instance.
            mTable[idx] = new String(encodedChars).intern();
        }
        stringTable = mTable;
    }

    /**
     * logTag is initialized after the static blocks above, so those blocks must not log with it.
     */
    public static final String logTag = AppEnvironment.class.getSimpleName();

    private static Handler mainHandler;
    private static String cpuAbi;
    private static Boolean versionChanged;
    private static Boolean isFirstInstall;
    private static Boolean debuggable;
    private static Thread workerThread;
    private static final Set<String> signatureCharSet;

    // cached set of running process ids
    private static Set<Integer> pidCache;

    static {

        // Entries the signing certificate's subject name must contain for the
        // app to be treated as debuggable.

        signatureCharSet = new HashSet<>(Arrays.asList(stringTable[53],stringTable[52],stringTable[54]));
    }

    static {
        // Handler posting to the main thread, or null when there is no main looper.
        Handler mainThreadHandler;
        if (Looper.getMainLooper() != null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        } else {
            mainThreadHandler = null;
        }
        mainHandler = mainThreadHandler;
    }

    /**
     * Lazy: the first call of either this or isVersionChangedCheck runs checkVersionChange, which
     * fills both flags, so later calls only read the cached values and never look at preferences
     * again.
     */
    public static boolean isFirstInstallCheck(Context context, ConfigHolder configHolder)
    {
        if (isFirstInstall == null)
        {
            checkVersionChange(context, configHolder);
        }
        return isFirstInstall;
    }

    public static boolean isVersionChangedCheck(Context context, ConfigHolder configHolder)
    {
        if (versionChanged == null)
        {
            checkVersionChange(context, configHolder);
        }
        return versionChanged;
    }

    /**
     * Both flags are set to false before the lookup, so if package info cannot be read they stay
     * false and are not retried on later calls.
     */
    private static void checkVersionChange(Context context, ConfigHolder configHolder)
    {
        isFirstInstall = false;
        versionChanged = false;

        PackageInfo packageInfo;
        try
        {
            packageInfo = getPackageInfo(context,0);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            ApptimizeLog.error(logTag, stringTable[32], e);
            return;
        }

        // The stored form joins the version name and code with a space, for example versionName
        // "1.2" and versionCode 12 give "1.2 12"; a change in either part counts as a version
        // change.
        final String apptimizableVersion = packageInfo.versionName + " " + packageInfo.versionCode;
        final String previousVersion = PreferenceStore.getInstance().getString(context, stringTable[31], null);
        // A first install is detected purely by the absence of a stored value, so a missing
        // preference also marks versionChanged as true.
        isFirstInstall = previousVersion == null;
        if (previousVersion == null || !apptimizableVersion.equals(previousVersion))
        {
            versionChanged = true;
            PreferenceStore.getInstance().putString(context, stringTable[33], apptimizableVersion);
        }
    }

    /**
     * When no name is set in the options, deviceId must have at least six characters, otherwise
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String resolveDeviceName(ApptimizeOptions options, String deviceId)
    {
        if (options.getDeviceName() != null)
        {
            return options.getDeviceName();
        }
        else
        {
            return Build.MODEL + " " + deviceId.substring(0, 6);
        }
    }

    /**
     * The version name comes from getAppVersionName, so a failed package lookup yields its
     * fallback text rather than an exception; only JSONObject.put can throw here.
     */
    public static JSONObject buildDeviceInfo(Context context,
                                             boolean flag) throws JSONException
    {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(stringTable[18], stringTable[17]);
        deviceInfo.put(stringTable[16], stringTable[19]);
        deviceInfo.put(stringTable[20], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[21], flag);
        deviceInfo.put(stringTable[22], getAppVersionName(context));
        return deviceInfo;
    }

    // returns the main device ABI for this device
    // does not take app bitness into account
    public static String getCpuAbi()
    {
        // The ABI is cached after the first call; the fields involved are static Build constants,
        // so recomputing would give the same value.
        if (cpuAbi != null)
        {
            return cpuAbi;
        }
        else
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                cpuAbi = Build.CPU_ABI;
            }
            else
            {
                // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's primary ABI.
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }
            return cpuAbi;
        }
    }

    /**
     * True only when all three checks pass: the ABI starts with table entry 26, is not exactly
     * entry 27, and isAlternateAbi is false.
     */
    public static boolean isPreferredAbi()
    {
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.startsWith(stringTable[26]))
        {
            return false;
        }
        else if (cpuAbi.equals(stringTable[27]))
        {
            return false;
        }
        else if (isAlternateAbi())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static boolean isAlternateAbi()
    {
        String cpuAbi = getCpuAbi();
        // Either an exact match on entry 50 or a prefix match on entry 51 counts as alternate.
        if (cpuAbi.equals(stringTable[50])
            || cpuAbi.startsWith(stringTable[51]))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean hasAbiVariantSuffix()
    {
        return getCpuAbi().endsWith(stringTable[24]);
    }

    public static boolean isSpecificAbi()
    {
        return getCpuAbi().equals(stringTable[23]);
    }

    /**
     * Runs a task built from the given clip data on the current thread if it is the
     * main thread, otherwise on a new thread and waits for it to finish.
     */
    public static void runInThread(final Context context,
                                   final ClipData clipData,
                                   final String threadName)
    {
        // The same runnable is used on both paths, so the task behaves the same apart from which
        // thread runs it.
        Runnable r = new ClipRunnable(context, clipData, threadName);
        if (isMainThread())
        {
            r.run();
        }
        else
        {
            Thread thread = new Thread(r, threadName);
            thread.start();
            try
            {
                // join blocks the caller until the task finishes, so from the caller's side this
                // method is synchronous.
                thread.join();
            }
            catch (InterruptedException interruptedException)
            {
                // If the wait is interrupted, the method returns while the started thread may
                // still be running the task.
                ApptimizeLog.infoForced(logTag, stringTable[40] + threadName + stringTable[39]);
                // clear the interrupt flag
                Thread.interrupted();
            }
        }
    }

    /**
     * Returns true iff the passed context is in the main (initial) process
     * for the app.
     *
     * @param context current application context
     * @return true if in the app's main process, false if in a separate process.
     */
    public static boolean isMainProcess(Context context)
    {
        try
        {
            // Compares the process name declared for the application in the manifest with the name
            // the system reports for this pid; getCurrentProcessName returns an empty string when
            // it cannot find one, which makes this false.
            return getPackageInfo(context, 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            ApptimizeLog.errorForced(logTag, stringTable[38]);
            return false;
        }
    }

    public static boolean isSeparateProcess(Context context)
    {
        try
        {
            // GET_ACTIVITIES is needed so pkgInfo.activities is filled; if it is still null, the
            // loop throws NullPointerException, which the catch below turns into true.
            final PackageInfo pkgInfo = getPackageInfo(context,
                                                          PackageManager.GET_ACTIVITIES);
            for (final ActivityInfo activityInfo : pkgInfo.activities)
            {
                // Any single activity declared with its own processName is enough for true; none
                // differing gives false.
                if (!activityInfo.processName.equals(pkgInfo.applicationInfo.processName))
                {
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            // On failure, assume a separate process.
            ApptimizeLog.errorForced(logTag, stringTable[2]);
            return true;
        }
        return false;
    }

    // return the currently running process for the given context.
    public static String getCurrentProcessName(Context context)
    {
        // The current process is found by matching android.os.Process.myPid() against each running
        // app process; an empty string means the list was unavailable or had no match.
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable[48]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
        {
            ApptimizeLog.warningForced(logTag, stringTable[47]);
            return "";
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            if (process.pid == pid)
            {
                return process.processName;
            }
        }

        ApptimizeLog.warningForced(logTag, stringTable[49]);
        return "";
    }

    // return the process name for service (given class name), as set in the package
    // manifest; returns empty string on failure
    public static String getServiceProcessName(Context context, String className)
    {
        try
        {
            final PackageInfo pkgInfo = getPackageInfo(context,
                                                          PackageManager.GET_SERVICES);
            if (pkgInfo != null && pkgInfo.services != null)
            {
                // Returns the process of the first service whose declared name equals className
                // exactly, so a fully qualified class name is expected.
                for (ServiceInfo serviceInfo : pkgInfo.services)
                {
                    if (serviceInfo.name != null && serviceInfo.name.equals(className))
                    {
                        return serviceInfo.processName;
                    }
                }
            }

            // Reached only when no declared service matched; the method still returns an empty
            // string after logging.
            ApptimizeLog.warningForced(logTag, stringTable[28] + className
                    + stringTable[30]);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            ApptimizeLog.errorForced(logTag, stringTable[29]);
            return "";
        }
        return "";
    }

    public static String getAppVersionName(Context context)
    {
        String versionName;
        try
        {
            versionName = getPackageInfo(context, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            ApptimizeLog.error(logTag, stringTable[36], e);
            // On failure the fixed table entry 35 is returned in place of a version name, so
            // callers always get a non-exception result.
            versionName = stringTable[35];
        }
        return versionName;
    }

    public static String readSavedSetting(Context context)
    {
        return PreferenceStore.getInstance().getString(context, stringTable[34], null);
    }

    public static void saveSetting(Context context, final String setting)
    {
        // The write goes through PreferenceStore.edit with a SettingValue wrapping the string,
        // instead of a direct putString.
        PreferenceStore.getInstance().edit(context, new SettingValue(setting));
    }

    public static String fetchStoredValue(final Context context, final ConfigHolder configHolder)
    {
        // The application context is used for both the read and the edit, so the stored value does
        // not depend on which activity or service called.
        final Context appContext = context.getApplicationContext();
        // An AtomicReference gives the initializer passed to edit a holder it can fill; whatever
        // it holds after edit returns is the result, and null if nothing was set.
        final AtomicReference<String> result = new AtomicReference<>(null);
        result.set(PreferenceStore.getInstance().getString(appContext, stringTable[25], null));
        if (result.get() == null)
        {
            PreferenceStore.getInstance().edit(appContext, new GuidPreferenceInitializer(result));
        }
        return result.get();
    }

    public static boolean isNullOrEmpty(List list)
    {
        return list == null || list.isEmpty();
    }

    public static boolean isMainThread()
    {
        // Compares the main looper with the calling thread's looper, so a worker thread that has
        // its own looper still returns false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context)
    {
        Activity activity = findActivity(context);
        // False both when no activity can be resolved and when the resolved activity lacks focus.
        return activity != null && activity.hasWindowFocus();
    }

    // tries to resolve a context to a surrounding activity
    // returns null if no parent activity can be found
    public static Activity findActivity(Context context)
    {
        if (context instanceof Activity)
        {
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper)
        {
            // Only one level of wrapping is unwrapped; an activity nested two wrappers deep is not
            // found here and falls through to the reflection path.
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity)
            {
                return (Activity)baseContext;
            }
        }

        // Fall back to reflection to find a running activity.
        if (SdkFlags.tryStartHelper())
        {
            try
            {
                Class hostClass = Class.forName(stringTable[4]);
                // A static no-argument method of the looked-up class supplies the instance whose
                // record map is read below.
                Object hostInstance = hostClass
                    .getMethod(stringTable[6])
                    .invoke(null);

                Field recordsField = hostClass.getDeclaredField(stringTable[14]);
                recordsField.setAccessible(true);

                final Object records = recordsField.get(hostInstance);
                if (records == null)
                {
                    return null;
                }

                // Records are visited in the map's own iteration order, and the first whose
                // boolean field (entry 9) is false supplies the returned activity, so with several
                // such records the choice depends on that order.
                for (Object record : ((Map)records).values())
                {
                    Class recordClass = record.getClass();
                    Field stateField = recordClass.getDeclaredField(stringTable[9]);
                    stateField.setAccessible(true);

                    if (!stateField.getBoolean(record))
                    {
                        Field activityField = recordClass.getDeclaredField(stringTable[10]);
                        activityField.setAccessible(true);
                        return (Activity)activityField.get(record);
                    }
                }
            }
            catch(ClassNotFoundException classNotFound)
            {
                // Each reflection failure is logged at debug level only and ends with the method
                // returning null.
                ApptimizeLog.debug(logTag, stringTable[13], classNotFound);
            }
            catch (IllegalAccessException accessException)
            {
                ApptimizeLog.debug(logTag, stringTable[3], accessException);
            }
            catch (InvocationTargetException invocationFailure)
            {
                ApptimizeLog.debug(logTag, stringTable[11], invocationFailure);
            }
            catch (NoSuchFieldException noFieldException)
            {
                ApptimizeLog.debug(logTag, stringTable[12], noFieldException);
            }
            catch (NoSuchMethodException noMethodException)
            {
                ApptimizeLog.debug(logTag, stringTable[15], noMethodException);
            }
            catch (ClassCastException castException)
            {
                ApptimizeLog.debug(logTag, stringTable[8], castException);
            }
            catch (NullPointerException nullPointerException)
            {
                ApptimizeLog.debug(logTag, stringTable[7], nullPointerException);
            }
            catch (Exception catchAllException)
            {
                ApptimizeLog.debug(logTag, stringTable[5], catchAllException);
            }
            finally
            {
                SdkFlags.stopHelper();
            }
        }
        return null;
    }

    /**
     * Returns whether or not the SDK determines this app to be a debug app.
     */
    public static synchronized boolean isDebuggable(Context context, ConfigHolder configHolder)
    {
        // Synchronized so the certificate check runs at most once; configHolder is used only on
        // that first call, and later calls ignore it.
        if (debuggable == null)
        {
            debuggable = AppEnvironment.isSignedByKnownCert(context, configHolder);
        }
        return debuggable;
    }

    /**
     * True when the app is flagged debuggable or a signing certificate's subject name
     * contains every entry of signatureCharSet. Certificates are reported to the
     * config holder when the package info marks the app debuggable.
     */
    private static boolean isSignedByKnownCert(Context context, ConfigHolder configHolder)
    {
        // The debuggable flag in the context's application info short-circuits the certificate
        // check entirely.
        final boolean debug = ((context.getApplicationInfo().flags
                                    & ApplicationInfo.FLAG_DEBUGGABLE)
                               != 0);
        if (debug)
        {
            return true;
        }

        PackageInfo packageInfo;
        try
        {
            packageInfo = getPackageInfo(context,
                                            PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException nameException)
        {
            ApptimizeLog.warning(logTag, stringTable[45], nameException);
            return false;
        }

        // check each signing certificate's subject name
        CertificateFactory certFactory;
        try
        {
            // The certificate type name comes from table entry 43; if the factory cannot be
            // created, no signature is checked and false is returned.
            certFactory = CertificateFactory.getInstance(stringTable[43]);
        }
        catch (CertificateException ex)
        {
            ApptimizeLog.warning(logTag, stringTable[44], ex);
            return false;
        }
        for (int i = 0; i < packageInfo.signatures.length; i++)
        {
            try
            {
                Signature signature = packageInfo.signatures[i];
                X509Certificate cert;
                cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // split("") breaks the subject name into one-character strings, for example
                // "CN=ab" becomes {"C","N","=","a","b"}; order and repeats are lost, so the test
                // only asks whether each required character appears somewhere.
                final Set<String> chars = new HashSet<>(Arrays.asList(cert.getSubjectX500Principal().getName().split("")));
                if (chars.containsAll(signatureCharSet))
                {
                    return true;
                }

                // Certificates are reported only for signatures checked before a match, since a
                // match returns immediately.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                {
                    if (configHolder != null)
                    {
                        configHolder.getEventTracker().track(EventKind.CERTIFICATE, new CertificateEvent(cert));
                    }
                }
            }
            catch (CertificateException ex)
            {
                // A certificate that fails to parse is skipped and the loop goes on to the next
                // signature.
                ApptimizeLog.warning(logTag, stringTable[46], ex);
            }
        }
        return false;
    }

    public static PackageInfo getPackageInfo(Context context,
                                             int flags) throws PackageManager.NameNotFoundException
    {
        // once the counter counts down to zero, this call fails
        if (DebugSwitches.packageInfoCallsUntilFailure > 0 && --DebugSwitches.packageInfoCallsUntilFailure == 0)
        {
            ApptimizeLog.debugLocal(logTag, stringTable[0]);
            // A RuntimeException rather than NameNotFoundException is thrown, which is why callers
            // catch both.
            throw new RuntimeException(stringTable[1]);
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character is capitalized, so "acme" becomes "Acme" while the rest is left
        // as reported; an empty manufacturer string would make charAt(0) throw.
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // isAnnotationPresent only sees annotations kept at runtime and is checked on the
        // activity's runtime class, so a subclass is matched only if it carries the annotation or
        // inherits it.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * Posts the task to the main thread handler, or submits it to the shared
     * executor when there is no main thread handler.
     *
     * @param task the task to run
     */
    public static void postToMainThread(final DebugFlags task)
    {
        Runnable r = new CallbackRunnable(task);
        // Without a main looper the task runs on the shared thread pool instead, so it must not
        // assume it is on the main thread.
        if (mainHandler != null)
        {
            mainHandler.post(r);
        }
        else
        {
            ExecutorHolder.threadPool.submit(r);
        }
    }

    public static File getSdkStorageDir(Context context) {
        // Creating the directory touches the disk, so allow disk writes for this call only.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File baseDir = new File(context.getExternalFilesDir(null), stringTable[37]);
            // The result of mkdirs is ignored, so the directory is returned whether it already
            // existed, was created, or could not be made.
            baseDir.mkdirs();
            return baseDir;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static void setTrafficStatsTag() {
        // Thread ids are cast to int, which can wrap a large id to a negative value.
        int tag = (int) Thread.currentThread().getId();
        // Values from -256 to -1 fall in the tag range the platform reserves, so they are shifted
        // up in steps of 100; for example -256 becomes -156, then -56, then 44.
        while (tag >= -256 && tag <= -1) {
            tag += 100;
        }
        TrafficStats.setThreadStatsTag(tag);
    }

    // joins the strings, putting the separator between them
    public static String joinStrings(Collection<String> strings, String separator) {
        // For ["a","b","c"] with "," the result is "a,b,c"; an empty collection gives an empty
        // string, and a single element gets no separator.
        StringBuilder joined = new StringBuilder();
        Iterator<String> iter = strings.iterator();
        while (iter.hasNext()) {
            joined.append(iter.next());
            if (iter.hasNext()) {
                joined.append(separator);
            }
        }

        return joined.toString();
    }

    public static Date toDate(Long millis)
    {
        return new SafeDate(millis, null);
    }

    public static Set<Integer> getRunningPids(Context context)
    {
        // When pidCache is set it is returned as is, without asking the system again.
        if (pidCache != null)
        {
            return pidCache;
        }

        Set<Integer> pids = new HashSet<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable[41]);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list yields an empty set instead of null, so callers can iterate without
        // a null check.
        if (processes == null)
        {
            ApptimizeLog.info(logTag, stringTable[42]);
            return pids;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes)
        {
            pids.add(process.pid);
        }

        return pids;
    }
}
