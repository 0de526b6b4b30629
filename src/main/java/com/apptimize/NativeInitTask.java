package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a reflected static initialization method once, passing arguments gathered at construction.
 * These are eight long bounds named after library start and end points, callback and logger class
 * and method names, the target SDK level, five values from UnsafeOffsets, a QA logging flag and
 * BucketManager.isPartial(). The handler's callbackTarget and isPartial are read when run
 * executes, not at construction. The returned Integer goes into the static
 * NativeHookLoader.nativeInitResult. Either reflection failure is logged instead and leaves that
 * field unchanged.
 */
class NativeInitTask extends DebugFlags {


    /**
     * It is invoked with a null receiver, so it must be static, and its parameters must match the
     * 21 arguments passed in run, in that order.
     */
    final Method initNative;
    final long libArtStart;
    final long libArtEnd;
    final long libArtEndX;
    final long libArtCompilerStart;
    final long libArtCompilerEnd;
    final long libArtCompilerEndX;
    final long libCrashReportStart;
    final long libCrashReportEnd;
    final String callbackClassName;
    final String callbackMethodName;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final UnsafeOffsets unsafeOffsets;
    final boolean enableQALogs;
    final NativeHookLoader handler;

    NativeInitTask(NativeHookLoader handler, final Method initNative,
                   final long libArtStart, final long libArtEnd, final long libArtEndX,
                   final long libArtCompilerStart, final long libArtCompilerEnd, final long libArtCompilerEndX,
                   final long libCrashReportStart, final long libCrashReportEnd,
                   final String callbackClassName, final String callbackMethodName,
                   final String nativeLoggerClassName, final String nativeLoggerMethodName, final int targetSdkVersion,
                   final UnsafeOffsets unsafeOffsets, boolean enableQALogs)
    {
        this.handler = handler;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.libArtEnd = libArtEnd;
        this.libArtEndX = libArtEndX;
        this.libArtCompilerStart = libArtCompilerStart;
        this.libArtCompilerEnd = libArtCompilerEnd;
        this.libArtCompilerEndX = libArtCompilerEndX;
        this.libCrashReportStart = libCrashReportStart;
        this.libCrashReportEnd = libCrashReportEnd;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
    }

    @Override
    public void run()
    {
        try {
            // Primitive arguments are boxed into the varargs array, and reflection unboxes them to
            // fit the method's parameter types. The return value is cast to Integer, so the method
            // must return an int or Integer.
            NativeHookLoader.nativeInitResult = (Integer) initNative.invoke(null,
                                            libArtStart, libArtEnd, libArtEndX,
                                            libArtCompilerStart, libArtCompilerEnd, libArtCompilerEndX,
                                            libCrashReportStart, libCrashReportEnd,
                                            callbackClassName, callbackMethodName, handler.callbackTarget,
                                            nativeLoggerClassName, nativeLoggerMethodName, targetSdkVersion,
                                            unsafeOffsets.arrayBaseOffset, unsafeOffsets.arrayIndexScale,
                                            unsafeOffsets.addressSize, unsafeOffsets.pageSize,
                                            unsafeOffsets.artMethodOffset, enableQALogs, BucketManager.isPartial());
        } catch (IllegalAccessException ex) {
            // An IllegalAccessException means the method could not be accessed through reflection.
            // It is logged with its message.
            ApptimizeLog.errorForced(NativeHookLoader.TAG, ILLEGAL_ACCESS, ex);
        } catch (InvocationTargetException ite) {
            // An InvocationTargetException wraps whatever the invoked method threw. Neither of
            // these two failures is rethrown from run.
            ApptimizeLog.errorForced(NativeHookLoader.TAG, INVOCATION_TARGET, ite);
        }
    }

    /**
     * Index 0 holds the illegal-access message and index 1 the invocation-target message, matching
     * the two constants below.
     */
    private static final String[] nativeErrorMessages = { decode(""), decode("") };
    private static final String INVOCATION_TARGET = nativeErrorMessages[1];
    private static final String ILLEGAL_ACCESS = nativeErrorMessages[0];

    // XOR-decodes an obfuscated string literal
    private static String decode(final String encoded)
    {
        // Each character is XORed with one of five keys chosen by i % 5, so index 5 wraps back to
        // case 0 (85).
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
