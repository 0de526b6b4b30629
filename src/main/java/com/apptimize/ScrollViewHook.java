/*
 * Registers a single boolean view property for ScrollView with a view handler registry. The
 * property name is the first string-table entry, its value passes through an identity Boolean
 * converter, and it is bound to the ScrollView method named by the second entry, which takes or
 * returns a boolean. The static initializer fills the table before register can run, because class
 * initialization completes before any static method call.
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewHook
{
    private static final String[] strings;
    
    public static void register(final ViewHandlerRegistry viewHandlerRegistry) {
        viewHandlerRegistry.register(ViewBinding.create(ScrollViewHook.strings[0], PropertyJsonType.BOOLEAN, IdentityConverter.of(Boolean.class), MethodRef.of(ScrollView.class, Boolean.TYPE, ScrollViewHook.strings[1])));
    }
    
    // Decodes the obfuscated string table.
    static {
        final String[] array = { "", "" };
        for (int n = 0; n < array.length; ++n) {
            final char[] chars = array[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 76;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 45;
                        break;
                    default:
                        key = 2;
                        break;
                }
                // The key cycles every five characters by position, and each character is XORed
                // with it.
                chars[i] = (char) (chars[i] ^ key);
                ++i;
            }
            array[n] = new String(chars).intern();
        }
        strings = array;
    }
}
