/*
 * Routes the SDK's log calls to up to three outputs: the remote reporter, an optional app-supplied
 * monitor, and Android logcat. Each public method fixes two flags. "Forced" lets a call through
 * while the static enabled switch is off. "Local" skips the remote report. The two private
 * logInternal overloads then apply the same order of steps: gate on enabled, send the remote
 * report, apply the level threshold, offer the message to the monitor, and write to logcat. The
 * static level, monitor and suppression settings are shared by every caller.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public class ApptimizeLog {
    /**
     * Fixed text built once at class load. Single entries serve as the replacement tag used while
     * logging is disabled and as the per-level prefixes put in front of logcat messages.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[12];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        strings = decoded;
    }

    // Reverses the xor applied to the string constants
    private static String decode(String s) {
        // The key is chosen by the character's position modulo 5, so the key pattern repeats every
        // five characters. Applying the same xor twice restores a character, so one routine covers
        // both directions. The result is interned so equal entries share one String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Minimum level for logcat and monitor output, checked only while enabled is false. VERBOSE
     * has the lowest ordinal, so by default every level passes.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Held in an AtomicReference so that setLogMonitor can swap it while notifyMonitor reads it
     * once per message into a local variable.
     */
    private static AtomicReference<Apptimize.LogMonitor> logMonitor = new AtomicReference<>(null);
    /**
     * When false, non-forced calls produce no output at all, and forced calls use a fixed tag,
     * face the level threshold and may have their throwables trimmed. When true, every call passes
     * with the caller's own tag.
     */
    public static boolean enabled;
    /**
     * When true and a monitor is set, a message given to the monitor is not also written to
     * logcat.
     */
    private static boolean suppressLogcat = false;

    static public void setLogLevel(ApptimizeOptions.LogLevel logLevel) {
        ApptimizeLog.logLevel = logLevel;
    }

    static public void setLogMonitor(Apptimize.LogMonitor logMonitor, final boolean suppressLogcat) {
        ApptimizeLog.logMonitor.set(logMonitor);
        // Suppression is stored only together with a non-null monitor, so clearing the monitor
        // always brings back logcat output.
        ApptimizeLog.suppressLogcat = suppressLogcat && logMonitor != null;
    }

    /**
     * Rebuilds the cause chain recursively from the innermost cause outward. Each link becomes a
     * plain Throwable that keeps only the message and the top stack frame, or no frame if the
     * original had none. Example: an exception with 20 frames caused by one with 5 frames becomes
     * two Throwables of one frame each. A null input, or the end of the chain, yields null.
     */
    private static Throwable trimThrowable(final Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        Throwable trimmed = new Throwable(throwable.getMessage(), trimThrowable(throwable.getCause()));
        if (throwable.getStackTrace().length == 0) {
            trimmed.setStackTrace(new StackTraceElement[0]);
        } else {
            trimmed.setStackTrace(new StackTraceElement[] {throwable.getStackTrace()[0]});
        }
        return trimmed;
    }

    /**
     * Delegates to Android's Log formatting of the whole throwable, including its causes.
     */
    public static String stackTraceToString(final Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    /**
     * The plain variants do nothing at all while enabled is false, not even the remote report.
     */
    static public void debug(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    static public void debug(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    static public void error(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    static public void error(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    static public void info(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    static public void info(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    static public void verbose(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    static public void warning(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    static public void warning(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    // Methods that still log when internal mode is off

    static public void debugForced(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    static public void errorForced(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    static public void errorForced(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    static public void infoForced(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    static public void infoForced(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    static public void verboseForced(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    static public void warningForced(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    static public void warningForced(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    // Methods for handling local-only output to logcat and monitor

    static public void debugLocal(final String tag, final String message) {
        // The local variants never call RemoteReporter, but they still produce nothing while
        // enabled is false.
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    static public void debugLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    static public void errorLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    static public void errorLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    static public void infoLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    static public void infoLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    static public void warningLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    static public void warningLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    // Methods for handling local-only forced output to logcat and monitor

    static public void debugForcedLocal(final String tag, final String message) {
        // The forced local variants reach only the monitor and logcat, and they do so even while
        // enabled is false, subject to the level threshold.
        logInternal(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    static public void errorForcedLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    static public void errorForcedLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    static public void infoForcedLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    static public void verboseForcedLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    static public void warningForcedLocal(final String tag, final String message) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    static public void warningForcedLocal(final String tag, final String message, final Throwable throwable) {
        logInternal(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    /**
     * Returns true only when a monitor exists, has been given the message, and logcat suppression
     * is on. A false result tells the caller to continue on to logcat.
     */
    private static boolean notifyMonitor(ApptimizeOptions.LogLevel level, String tag, String message, Throwable t) {
        final Apptimize.LogMonitor monitorInstance = logMonitor.get();

        if (monitorInstance == null) {
            return false;
        }

        monitorInstance.log(level, tag, message, t);
        return suppressLogcat;
    }

    // Base function for emitting logcat and monitor messages
    private static void logInternal(ApptimizeOptions.LogLevel level,
                                    final boolean forcedLog, boolean localOnly, String tag, final String message) {

        // A disabled, non-forced call stops here, before anything is reported or written.
        if (!enabled) {
            if (!forcedLog) {
                return;
            }
            // Forced output while disabled is always labelled with one fixed tag, not the caller's
            // tag.
            tag = strings[7];
        }

        // The remote report comes before the level check, so a forced message below the threshold
        // is still reported even though logcat never sees it.
        if (!localOnly) {
            RemoteReporter.report(level.getTag(), tag, message, null);
        }

        // Example: with logLevel WARNING (ordinal 3), a forced DEBUG message (ordinal 1) stops
        // here because 3 > 1, while ERROR (ordinal 4) goes on. When enabled is true this check is
        // skipped.
        if (!enabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, message, null)) {
            return;
        }

        // Each level writes through the matching Log method with its own prefix from the string
        // table put before the message.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[11] + message);
                break;
            case ERROR:
                Log.e(tag, strings[8] + message);
                break;
            case INFO:
                Log.i(tag, strings[9] + message);
                break;
            case VERBOSE:
                Log.v(tag, strings[6] + message);
                break;
            case WARNING:
                Log.w(tag, strings[10] + message);
                break;
        }
    }

    // Base function for emitting logcat and monitor messages with an associated throwable
    private static void logInternal(ApptimizeOptions.LogLevel level, final boolean forcedLog,
                                    boolean localOnly, String tag, final String message, Throwable t) {

        if (!enabled) {
            if (!forcedLog) {
                return;
            }
            // The throwable variant uses a different table entry for the forced tag than the
            // variant without a throwable.
            tag = strings[0];
        }

        // Trimming happens before the remote report, so the report, the monitor and logcat all
        // receive the same shortened chain. The original throwable is used only when enabled is
        // true or the flag is off.
        if (SdkFlags.shouldTrimStackTraces() && !enabled) {
            t = trimThrowable(t);
        }

        if (!localOnly) {
            RemoteReporter.report(level.getTag(), tag, message, t);
        }

        if (!enabled && logLevel.ordinal() > level.ordinal()) {
            return;
        }

        if (notifyMonitor(level, tag, message, t)) {
            return;
        }

        // Passing t to the Log method makes Android append its stack trace after the prefixed
        // message.
        switch (level) {
            case DEBUG:
                Log.d(tag, strings[3] + message, t);
                break;
            case ERROR:
                Log.e(tag, strings[4] + message, t);
                break;
            case INFO:
                Log.i(tag, strings[2] + message, t);
                break;
            case VERBOSE:
                Log.v(tag, strings[5] + message, t);
                break;
            case WARNING:
                Log.w(tag, strings[1] + message, t);
                break;
        }
    }
}
