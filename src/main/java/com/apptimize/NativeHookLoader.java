/*
 * Builds one init task for the native library and hands it to ThreadHelper. It finds the entry
 * class by name and reads this process's memory map for the address ranges of three libraries.
 * Along with those ranges it passes the dispatcher's and logger's method names, the target SDK,
 * UnsafeOffsets.read() and the logging switch. NativeBridge is marked ready only if
 * nativeInitResult is 0 once the task has been handed over.
 */
package com.apptimize;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the native method-hook library. It loads the library's Java entry, a class that a start
 * setting names (none: no hooks), and hands the library's init where the runtime's libraries lie, the
 * memory layout, and the callback that its trampolines call ({@link BoxedDispatcher#dispatch}). Once
 * that init succeeds, {@link NativeBridge} hands the library the methods to hook.
 */
class NativeHookLoader {
    static final String TAG = NativeHookLoader.class.getSimpleName();
    // The crash reporter's library is a hidden string, like the rest of the code's.
    private static final String CRASH_LIBRARY = "";

    /**
     * Static and boxed: it stays null until set, and only the value 0 counts as success.
     */
    static Integer nativeInitResult;
    final Object callbackTarget = BoxedDispatcher.class;

    NativeHookLoader(Context context, String libraryClass) {
        // With no class named, the library is never loaded, and NativeBridge stays not ready.
        if (libraryClass == null) {
            return;
        }
        try {
            Class<?> library = Class.forName(libraryClass);
            List<String> maps = readMaps();
            long[] art = range(maps, "libart.so");
            long[] compiler = range(maps, "libart-compiler.so");
            long[] crash = range(maps, CRASH_LIBRARY);
            ThreadHelper.runOn(TAG, new NativeInitTask(this, findMethod(library, "initNative"),
                    art[0], art[1], art[2], compiler[0], compiler[1], compiler[2], crash[0], crash[1],
                    BoxedDispatcher.class.getName(), "dispatch", ApptimizeLog.class.getName(), "debug",
                    context.getApplicationInfo().targetSdkVersion, UnsafeOffsets.read(), ApptimizeLog.enabled));
            // Comparing from Integer.valueOf(0) handles a result that is still null.
            if (Integer.valueOf(0).equals(nativeInitResult)) {
                NativeBridge.setLibrary(library);
            }
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            ApptimizeLog.debug(TAG, e.toString());
        }
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        // Returns the first public method with this name, inherited ones included, whatever its
        // parameters.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static List<String> readMaps() {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            ApptimizeLog.debug(TAG, e.toString());
        }
        return lines;
    }

    /** Where a library is mapped: its start, its end, and the end of its executable part. */
    private static long[] range(List<String> maps, String library) {
        long[] range = new long[3];
        for (String line : maps) {
            // Matches the path's last segment, so "/libart.so" does not match a line ending in
            // "/libart-compiler.so".
            if (library.isEmpty() || !line.endsWith("/" + library)) {
                continue;
            }
            // A maps line reads "start-end perms offset dev inode path", with the bounds in hex.
            String[] fields = line.split("\\s+");
            String[] bounds = fields[0].split("-");
            long start = Long.parseUnsignedLong(bounds[0], 16);
            long end = Long.parseUnsignedLong(bounds[1], 16);
            range[0] = range[0] == 0 ? start : Math.min(range[0], start);
            range[1] = Math.max(range[1], end);
            // A perms field such as "r-xp" marks an executable mapping, whose end extends
            // range[2].
            if (fields[1].indexOf('x') >= 0) {
                range[2] = Math.max(range[2], end);
            }
        }
        return range;
    }
}
