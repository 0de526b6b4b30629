package com.apptimize;

/**
 * A numeric JSON type, with the kind of number that a property's int value is written as.
 */
final class NumberModifiers extends Modifiers<Number> {
    static final NumberModifiers INTEGER = new NumberModifiers(Integer.class);
    static final NumberModifiers FLOAT = new NumberModifiers(Float.class);
    // A color: its 32 ARGB bits written as an unsigned number.
    static final NumberModifiers COLOR = new NumberModifiers(Long.class);

    private final Class<? extends Number> numberType;

    private NumberModifiers(Class<? extends Number> numberType) {
        super(Number.class);
        this.numberType = numberType;
    }

    Class<? extends Number> getNumberType() {
        return numberType;
    }
}
