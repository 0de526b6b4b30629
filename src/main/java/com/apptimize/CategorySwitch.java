package com.apptimize;

// Maps category ordinals to switch case numbers.
class CategorySwitch {
    static final int[] CASES = new int[Category.values().length];

    static {
        try {
            CASES[Category.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CASES[Category.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CASES[Category.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CASES[Category.FOURTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
