/*
 * Three shared instances differ only in the number kind they carry. The private constructor allows
 * no others, and all three declare Number as their JSON type.
 */
package com.apptimize;

/**
 * A numeric JSON type, with the kind of number that a property's int value is written as.
 */
final class NumberJsonType extends PropertyJsonType<Number> {
    static final NumberJsonType INTEGER = new NumberJsonType(Integer.class);
    static final NumberJsonType FLOAT = new NumberJsonType(Float.class);
    // A color: its 32 ARGB bits written as an unsigned number.
    static final NumberJsonType COLOR = new NumberJsonType(Long.class);

    private final Class<? extends Number> numberType;

    private NumberJsonType(Class<? extends Number> numberType) {
        super(Number.class);
        this.numberType = numberType;
    }

    Class<? extends Number> getNumberType() {
        return numberType;
    }
}
