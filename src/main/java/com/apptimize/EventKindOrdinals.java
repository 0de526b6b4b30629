/*
 * Maps each EventKind ordinal to a small case number (PRIMARY 1, SECONDARY 2, FALLBACK 3), leaving
 * 0 for any other constant.
 */
package com.apptimize;

class EventKindOrdinals {
	static final int[] typeOrdinals;

    static {
        typeOrdinals = new int[EventKind.values().length];
    }

	static {
		// A NoSuchFieldError for an absent constant is swallowed so the remaining mappings still
		// load.
		try {
			EventKindOrdinals.typeOrdinals[EventKind.PRIMARY.ordinal()] = 1;
		}
		catch (NoSuchFieldError error) {
			;
		}
		try {
			EventKindOrdinals.typeOrdinals[EventKind.SECONDARY.ordinal()] = 2;
		}
		catch (NoSuchFieldError error) {
			;
		}
		try {
			EventKindOrdinals.typeOrdinals[EventKind.FALLBACK.ordinal()] = 3;
		}
		catch (NoSuchFieldError error) {
			;
		}
	}
}
