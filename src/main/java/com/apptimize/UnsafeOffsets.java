/*
 * Reads, through sun.misc.Unsafe by reflection, the runtime's object array layout, its address and
 * page sizes, and the offset of Executable's artMethod field. read fills the fields in order and
 * stops at the first reflective failure, so earlier fields keep their values and later ones stay
 * -1.
 */
package com.apptimize;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;

/**
 * The memory layout that the native hook library needs, as {@code sun.misc.Unsafe} gives it: object
 * arrays, addresses, pages, and where a reflected method keeps its runtime method. -1 where unknown.
 */
final class UnsafeOffsets {
    int arrayBaseOffset = -1;
    int arrayIndexScale = -1;
    int addressSize = -1;
    int pageSize = -1;
    long artMethodOffset = -1;

    static UnsafeOffsets read() {
        UnsafeOffsets offsets = new UnsafeOffsets();
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            // The Unsafe instance is taken from its private static field, since the class gives no
            // public way to get it.
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            // The array base and index scale are measured for Object[], whose elements are
            // references.
            offsets.arrayBaseOffset = (Integer) unsafeClass.getMethod("arrayBaseOffset", Class.class).invoke(unsafe, Object[].class);
            offsets.arrayIndexScale = (Integer) unsafeClass.getMethod("arrayIndexScale", Class.class).invoke(unsafe, Object[].class);
            offsets.addressSize = (Integer) unsafeClass.getMethod("addressSize").invoke(unsafe);
            offsets.pageSize = (Integer) unsafeClass.getMethod("pageSize").invoke(unsafe);
            // The offset of the artMethod field inside a reflected method object; getDeclaredField
            // throws NoSuchFieldException where Executable has no such field.
            offsets.artMethodOffset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Executable.class.getDeclaredField("artMethod"));
        } catch (ReflectiveOperationException e) {
            // Logged only at debug level; the caller gets a partly filled result rather than an
            // exception.
            ApptimizeLog.debug(NativeHookLoader.TAG, e.toString());
        }
        return offsets;
    }
}
