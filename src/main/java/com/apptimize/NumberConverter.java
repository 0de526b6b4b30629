/*
 * Maps an int property value to a JSON number and back, treating the bits as unsigned when the
 * declared kind is Long.
 */
package com.apptimize;

/**
 * Converts a property's int value to the JSON number of a declared kind and back.
 */
final class NumberConverter implements Converter<Number, Integer> {
    private final Class<? extends Number> numberType;

    NumberConverter(Class<? extends Number> numberType) {
        this.numberType = numberType;
    }

    @Override
    public Number serialize(Integer value) {
        // For Long, the bits are read as unsigned: -1 (0xffffffff) becomes 4294967295. Other kinds
        // keep the Integer unchanged.
        return numberType == Long.class ? Long.valueOf(value & 0xffffffffL) : value;
    }

    @Override
    public Integer deserialize(Number serialized) {
        // intValue keeps the low 32 bits, so 4294967295 comes back as -1, and a float is truncated
        // toward zero.
        return serialized.intValue();
    }

    @Override
    public Class<Number> getType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
