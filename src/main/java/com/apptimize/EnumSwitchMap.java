package com.apptimize;

class EnumSwitchMap
{
    static final int[] typeOrdinals;
    static final int[] categoryOrdinals;
    
    static {
        categoryOrdinals = new int[Category.values().length];
        try {
            EnumSwitchMap.categoryOrdinals[Category.PRIMARY.ordinal()] = 1;
        }
        catch ( NoSuchFieldError noSuchFieldError ) {}
        try{ EnumSwitchMap.categoryOrdinals[Category.SECONDARY.ordinal()] = 2; }catch ( NoSuchFieldError noSuchFieldError ) {}
        typeOrdinals = new int[ItemType.values().length];
        try {
            EnumSwitchMap.typeOrdinals[ItemType.PRIMARY.ordinal()] = 1;
        }
        catch ( NoSuchFieldError noSuchFieldError2 ) {}
        try {
            EnumSwitchMap.typeOrdinals[ItemType.SECONDARY.ordinal()] = 2;
        }
        catch ( NoSuchFieldError noSuchFieldError3 ) {}
        try {
            EnumSwitchMap.typeOrdinals[ItemType.TERTIARY.ordinal()] = 3;
        }
        catch ( NoSuchFieldError noSuchFieldError4 ) {}
    }
}
