/*
 * Records nested, timed trace events per thread and writes them as text lines to files in the
 * app's files directory. The trace entry points push a frame onto the calling thread's state
 * through enqueueEvent and pushFrame. exitMethod pops that frame and hands it to writeRecord with
 * the elapsed time, so each push must be matched by one exitMethod call on the same thread. Thread
 * states, method caches and each writer are guarded by locks on the objects themselves. An
 * exception caught in any trace entry point sets a static flag that silences tracing from then on.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodTracer
{
    /**
     * Shared tracer created lazily by getInstance; logInfo and logDebug do nothing while it is
     * still null.
     */
    public static MethodTracer instance;
    public static int counter;
    static final String tag;
    /**
     * Number of frame slots per thread. An event pushed at depth 4 or deeper is written at once
     * with elapsed -1 instead of being timed when it exits.
     */
    static int maxDepth;
    static int bufferLimit;
    /**
     * Set by handleError and never cleared here, so after one failure every trace entry point
     * returns early for the rest of the process.
     */
    private static boolean disabled;
    /**
     * Method names that isTraced rejects; a method whose name matches any of the four ignored
     * names is never traced.
     */
    private static String ignoredNameA;
    private static String ignoredNameB;
    private static String ignoredNameC;
    private static String ignoredNameD;
    /**
     * Labels that writeRecord writes for the ENTER, EXIT, THROW, VALUE and RETURN event types, in
     * that order.
     */
    private static String enterLabel;
    private static String exitLabel;
    private static String throwLabel;
    private static String valueLabel;
    private static String returnLabel;
    /**
     * ThreadTraceState per thread id, read and filled only while holding a lock on this map in
     * currentThreadState.
     */
    private final EvictingMap threadStates = new EvictingMap(this);
    /**
     * Cache of Method.toString results, so each signature string is built once per method.
     */
    private final Map<Method, String> methodStrings = new HashMap<>();
    /**
     * Cached isTraced verdict per method: 1 means traced, 0 means ignored.
     */
    private final Map<Method, Long> methodEnabled = new HashMap<>();
    /**
     * Null when tracing was off at construction or opening the file failed; every write path
     * checks for null first.
     */
    final OutputStreamWriter traceWriter;
    /**
     * Debug log writer, opened even when tracing is off; null only if opening it failed.
     */
    final OutputStreamWriter debugWriter;
    /**
     * scheduleFlush posts a FlushTask only while this is false.
     */
    boolean flushScheduled = false;
    /**
     * Bound to the main looper, so FlushTask runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Per-class result cache for callSiteOf; it stays null when Config.enabled is false, and
     * callSiteOf then returns an empty string.
     */
    private static final ConcurrentHashMap<Class<?>, String> classNameCache;
    /**
     * Baseline for every written timestamp, which is in microseconds since the tracer was
     * constructed.
     */
    private long startTime = System.nanoTime();
    private static final String[] strings;

    static {
        // Constant text indexed throughout the class, used for log messages, file names, charset
        // names and separators.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
        };
        instance = null;
        counter = 0;
        tag = MethodTracer.class.getSimpleName();
        maxDepth = 4;
        bufferLimit = 50;
        disabled = false;
        ignoredNameA = decode("");
        ignoredNameB = decode("");
        ignoredNameC = decode("");
        ignoredNameD = decode("");
        enterLabel = decode("");
        exitLabel = decode("");
        throwLabel = decode("");
        valueLabel = decode("");
        returnLabel = decode("");
        // The cache is only allocated when tracing is enabled, which is what makes callSiteOf a
        // no-op otherwise.
        classNameCache = Config.enabled ? new ConcurrentHashMap<>() : null;
    }

    // Undoes the XOR obfuscation of the string constants.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            // The key repeats every five characters, so characters 0 and 5 are XORed with 32.
            // Because XOR is its own inverse, applying it twice gives back the input.
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal constants share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * Creates the tracer from the first context passed; later calls return the same instance and
     * ignore their context.
     */
    public static MethodTracer getInstance(final Context context) {
        if (MethodTracer.instance == null) {
            MethodTracer.instance = new MethodTracer(context, Config.enabled);
        }
        return MethodTracer.instance;
    }
    
    /**
     * The trace file is opened only when enabled, but the debug file is always opened. Each file
     * is deleted first so every run starts empty, and then it is opened for appending.
     */
    private MethodTracer(final Context context, final boolean enabled) {
        OutputStreamWriter traceWriter = null;
        OutputStreamWriter debugWriter = null;
        try {
            if (enabled) {
                ApptimizeLog.infoLocal(MethodTracer.tag, MethodTracer.strings[19] + context.getFilesDir().getAbsolutePath());
                final File file = new File(context.getFilesDir().getAbsolutePath(), MethodTracer.strings[21]);
                file.delete();
                // The charset name comes from the constant table; an unknown name throws and falls
                // into the catch below.
                traceWriter = new OutputStreamWriter(new FileOutputStream(file, true), MethodTracer.strings[13]);
                System.out.println(MethodTracer.strings[12] + traceWriter + MethodTracer.strings[15] + file);
            }
            ApptimizeLog.infoForced(MethodTracer.tag, MethodTracer.strings[20] + context.getFilesDir().getAbsolutePath() + "" + MethodTracer.strings[17]);
            final File file = new File(context.getFilesDir().getAbsolutePath(), MethodTracer.strings[18]);
            file.delete();
            debugWriter = new OutputStreamWriter(new FileOutputStream(file, true), MethodTracer.strings[16]);
            System.out.println(MethodTracer.strings[14] + debugWriter + MethodTracer.strings[22] + file);
        }
        catch (final Exception ex) {
            ApptimizeLog.error(MethodTracer.tag, MethodTracer.strings[23], ex);
        }
        finally {
            // Assigning in finally keeps whatever opened before a failure. For example, if the
            // trace file opened but the debug file failed, traceWriter is set and debugWriter is
            // null.
            this.traceWriter = traceWriter;
            this.debugWriter = debugWriter;
        }
    }
    
    /**
     * Pushes an ENTER frame carrying the method's cached signature, unless its name is on the
     * ignored list.
     */
    public void traceMethod(final Method method, final int n) {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled || method == null) {
                return;
            }
            if (!this.isTraced(method)) {
                return;
            }
            this.enqueueEvent(TraceEventType.ENTER, this.methodSignature(method));
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Pushes a frame of type EXIT described by describe(o); it still needs its own exitMethod call
     * to be written.
     */
    public void traceStart(final Object o) {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled) {
                return;
            }
            this.enqueueEvent(TraceEventType.EXIT, this.describe(o));
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Pushes a frame of type THROW described by describe(o).
     */
    public void traceEnd(final Object o) {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled) {
                return;
            }
            this.enqueueEvent(TraceEventType.THROW, this.describe(o));
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Pushes a frame of type VALUE described by describe(o).
     */
    public void traceMark(final Object o) {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled) {
                return;
            }
            this.enqueueEvent(TraceEventType.VALUE, this.describe(o));
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Pushes a frame of type RETURN described by the task's trace label.
     */
    public void traceValue(final ActivityTask activityListener) {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled) {
                return;
            }
            this.enqueueEvent(TraceEventType.RETURN, this.describe(activityListener));
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Passes true, so the message goes to the debug writer and is also echoed to the verbose log.
     */
    public static void logInfo(final String message) {
        if (MethodTracer.instance != null) {
            MethodTracer.instance.writeLine(message, true);
        }
    }
    
    /**
     * Passes false, so the message goes to the trace writer, which is null when tracing is off.
     */
    public static void logDebug(final String message) {
        if (MethodTracer.instance != null) {
            MethodTracer.instance.writeLine(message, false);
        }
    }
    
    /**
     * Writes one free-form line prefixed with the caller's thread name, id, current depth and
     * microseconds since start, then schedules a flush.
     */
    private void writeLine(final String message, final boolean toDebugLog) {
        final OutputStreamWriter writer = toDebugLog ? this.debugWriter : this.traceWriter;
        if (writer != null) {
            final ThreadTraceState currentThreadState = this.currentThreadState();
            synchronized (writer) {
                try {
                    final String line = currentThreadState.threadName + "" + currentThreadState.threadId + "" + currentThreadState.depth + " " + (System.nanoTime() - this.startTime) / 1000L + MethodTracer.strings[25] + message;
                    writer.write(line + "\n");
                    if (toDebugLog) {
                        ApptimizeLog.verboseForced(MethodTracer.tag, MethodTracer.strings[24] + line);
                    }
                    this.scheduleFlush();
                }
                catch (final Exception ex) {
                    ApptimizeLog.errorForced(MethodTracer.tag, MethodTracer.strings[26], ex);
                }
            }
        }
    }
    
    /**
     * While suppression is active, nested events are only counted, so exitMethod can unwind the
     * same number of calls without writing anything.
     */
    private void enqueueEvent(final TraceEventType traceEventType, final String description) {
        final ThreadTraceState currentThreadState = this.currentThreadState();
        if (currentThreadState.suppressDepth > 0) {
            ++currentThreadState.suppressDepth;
            return;
        }
        this.pushFrame(currentThreadState, traceEventType, description, System.nanoTime());
    }
    
    /**
     * Pops the innermost frame and writes it with its duration. At depth 5 the depth drops to 4,
     * which is not below maxDepth, so nothing is written because pushFrame already wrote that
     * event. At depth 1 it drops to 0 and slot 0 is written.
     */
    public void exitMethod() {
        try {
            if (!Config.enabled) {
                return;
            }
            if (MethodTracer.disabled) {
                return;
            }
            final ThreadTraceState currentThreadState = this.currentThreadState();
            if (currentThreadState.suppressDepth > 0) {
                --currentThreadState.suppressDepth;
                return;
            }
            // An exit with no matching push is ignored, so depth never goes negative.
            if (currentThreadState.depth <= 0) {
                return;
            }
            --currentThreadState.depth;
            final int depth = currentThreadState.depth;
            if (depth >= MethodTracer.maxDepth) {
                return;
            }
            final long startNanos = currentThreadState.frames[depth].startNanos;
            final long elapsedNanos = System.nanoTime() - currentThreadState.frames[depth].startNanos;
            this.writeRecord(currentThreadState.threadName, currentThreadState.threadId, currentThreadState.frames[depth].eventType, currentThreadState.frames[depth].description, depth, startNanos, elapsedNanos);
        }
        catch (final Exception ex) {
            this.handleError(ex);
        }
    }
    
    /**
     * Frame objects are reused per slot to avoid allocating on every call. Depth is incremented
     * even past maxDepth so that exits stay paired with their pushes.
     */
    private void pushFrame(final ThreadTraceState threadState, final TraceEventType traceEventType, final String description, final long startNanos) {
        final int depth = threadState.depth;
        if (depth < MethodTracer.maxDepth) {
            if (threadState.frames[depth] == null) {
                threadState.frames[depth] = new TraceFrame(this, null);
            }
            threadState.frames[depth].eventType = traceEventType;
            threadState.frames[depth].description = description;
            threadState.frames[depth].startNanos = startNanos;
        }
        else {
            // An event beyond the slots is written immediately with elapsed -1, which becomes 0
            // microseconds after integer division in writeRecord.
            this.writeRecord(threadState.threadName, threadState.threadId, traceEventType, description, depth, System.nanoTime(), -1L);
        }
        ++threadState.depth;
    }
    
    /**
     * Returns the calling thread's state, creating it on first use. The thread name is captured
     * then, so a later rename is not reflected.
     */
    private ThreadTraceState currentThreadState() {
        final Long threadId = Thread.currentThread().getId();
        synchronized (this.threadStates) {
            ThreadTraceState threadState = this.threadStates.get(threadId);
            if (threadState == null) {
                threadState = new ThreadTraceState(this, threadId, Thread.currentThread().getName());
                this.threadStates.put(threadId, threadState);
            }
            return threadState;
        }
    }
    
    private String methodSignature(final Method method) {
        synchronized (this.methodStrings) {
            String signature = this.methodStrings.get(method);
            if (signature == null) {
                signature = method.toString();
                this.methodStrings.put(method, signature);
            }
            return signature;
        }
    }
    
    /**
     * Chooses the text by the object's type, and any other object gets the signature of a
     * reflected method. Any exception, including the NullPointerException from o.getClass() on
     * null, yields a fixed fallback string.
     */
    private String describe(final Object o) {
        String description;
        try {
            description = ((o instanceof DebugFlags) ? ((DebugFlags) o).describeForTrace() : ((o instanceof Flags) ? ((Flags) o).traceName() : ((o instanceof ActivityTask) ? ((ActivityTask) o).traceLabel() : o.getClass().getMethod(MethodTracer.strings[3]).toString())));
        }
        catch (final Exception ex) {
            description = MethodTracer.strings[4];
        }
        return description;
    }
    
    /**
     * The name check runs once per Method object, and its result is cached in methodEnabled.
     */
    private boolean isTraced(final Method method) {
        synchronized (this.methodEnabled) {
            Long traced = this.methodEnabled.get(method);
            if (traced == null) {
                final String name = method.getName();
                traced = ((DeviceIds.equal(MethodTracer.ignoredNameA, name) || DeviceIds.equal(MethodTracer.ignoredNameB, name) || DeviceIds.equal(MethodTracer.ignoredNameC, name) || DeviceIds.equal(MethodTracer.ignoredNameD, name)) ? 0L : 1L);
                this.methodEnabled.put(method, traced);
            }
            return traced == 1L;
        }
    }
    
    /**
     * Writes one record: thread name, id, depth, start in microseconds since construction, elapsed
     * in microseconds, event label and description. For example, an elapsed time of 2,500,000 ns
     * is written as 2500.
     */
    private void writeRecord(final String threadName, final long threadId, final TraceEventType traceEventType, final String description, final int depth, final long startNanos, final long elapsedNanos) {
        if (this.traceWriter != null) {
            synchronized (this.traceWriter) {
                try {
                    // An event type outside the five known types falls back to a constant from the
                    // table.
                    this.traceWriter.write(threadName + "" + threadId + "" + depth + " " + (startNanos - this.startTime) / 1000L + MethodTracer.strings[8] + elapsedNanos / 1000L + MethodTracer.strings[9] + ((traceEventType == TraceEventType.ENTER) ? MethodTracer.enterLabel : ((traceEventType == TraceEventType.EXIT) ? MethodTracer.exitLabel : ((traceEventType == TraceEventType.THROW) ? MethodTracer.throwLabel : ((traceEventType == TraceEventType.VALUE) ? MethodTracer.valueLabel : ((traceEventType == TraceEventType.RETURN) ? MethodTracer.returnLabel : MethodTracer.strings[10]))))) + " " + description + "\n");
                    this.scheduleFlush();
                }
                catch (final Exception ex) {
                    ApptimizeLog.errorForced(MethodTracer.tag, MethodTracer.strings[11], ex);
                }
            }
        }
    }
    
    /**
     * Posts at most one FlushTask, 5000 ms later; writes made before flushScheduled is reset add
     * no further tasks.
     */
    private void scheduleFlush() {
        if (!this.flushScheduled) {
            this.handler.postDelayed(new FlushTask(this), 5000L);
            this.flushScheduled = true;
        }
    }
    
    /**
     * Sets the disabled flag before anything else, so tracing stops even if reporting the error
     * fails. The error and its stack trace are flushed to the trace file at once, and failures
     * while logging are swallowed.
     */
    private void handleError(final Exception ex) {
        MethodTracer.disabled = true;
        try {
            if (this.traceWriter != null) {
                synchronized (this.traceWriter) {
                    try {
                        this.traceWriter.write(MethodTracer.strings[1] + ex.getMessage() + " " + ApptimizeLog.stackTraceToString(ex) + "\n");
                        this.traceWriter.flush();
                    }
                    catch (final Exception ex2) {
                        ApptimizeLog.errorForced(MethodTracer.tag, MethodTracer.strings[2], ex2);
                    }
                }
            }
            ApptimizeLog.errorForced(MethodTracer.tag, MethodTracer.strings[0], ex);
        }
        catch (final Exception ex3) {}
    }
    
    // Builds a call-site description from the current stack trace; results are cached per class.
    public static String callSiteOf(final Object o) {
        if (MethodTracer.classNameCache == null) {
            return "";
        }
        // The cache is keyed by the object's class, so the call site found for the first instance
        // of a class is reused for every later instance.
        String callSite = MethodTracer.classNameCache.get(o.getClass());
        if (callSite == null) {
            try {
                callSite = MethodTracer.strings[5];
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                for (int index = 0; index < stackTrace.length; index++) {
                    // Skips frames until the first one whose file name equals a constant from the
                    // table. The frame two below that one becomes the call site, given as its file
                    // name and line number.
                    if (!stackTrace[index].getFileName().equals(MethodTracer.strings[7])) {
                        continue;
                    }
                    if (index + 2 < stackTrace.length) {
                        callSite = stackTrace[index + 2].getFileName() + "" + stackTrace[index + 2].getLineNumber();
                        final String fileName = stackTrace[index + 2].getFileName();
                        // Looks further down the stack, in the same file, for the first class that
                        // is not anonymous, and prefixes its simple name and method to the call
                        // site.
                        for (int frameIndex = index + 3; frameIndex < stackTrace.length; frameIndex++) {
                            if (!DeviceIds.equal(fileName, stackTrace[frameIndex].getFileName())) {
                                continue;
                            }
                            String className = stackTrace[frameIndex].getClassName();
                            if (className == null || isAnonymousClass(className)) {
                                continue;
                            }
                            final int lastIndex = className.lastIndexOf("");
                            if (lastIndex != -1) {
                                className = className.substring(lastIndex + 1);
                            }
                            callSite = "" + className + "" + stackTrace[frameIndex].getMethodName() + "" + callSite;
                            break;
                        }
                    }
                    break;
                }
                // A fallback result is cached too when no frame matched, but a result from an
                // exception is not cached, so a later call retries.
                MethodTracer.classNameCache.put(o.getClass(), callSite);
                return callSite;
            }
            catch (final Exception ex) {
                callSite = MethodTracer.strings[6];
            }
        }
        return callSite;
    }
    
    private static boolean isAnonymousClass(final String className) {
        int separatorIndex;
        for (int i = 0; i < className.length(); i = separatorIndex + 1) {
            separatorIndex = className.indexOf("", i);
            if (separatorIndex < 0 || separatorIndex == className.length() - 1) {
                return false;
            }
            if (className.charAt(separatorIndex + 1) >= '0' && className.charAt(separatorIndex + 1) <= '9') {
                return true;
            }
        }
        return false;
    }
}
