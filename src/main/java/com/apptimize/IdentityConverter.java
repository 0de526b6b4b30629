/*
 * Converter whose serialize and deserialize both return their argument unchanged, null included;
 * the class given to of is reported as both the type and the value type.
 */
package com.apptimize;

/**
 * The converter of a property whose value is kept in JSON as it is.
 */
final class IdentityConverter<T> implements Converter<T, T> {
    private final Class<T> type;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override
    public T serialize(T value) {
        return value;
    }

    @Override
    public T deserialize(T serialized) {
        return serialized;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public Class<T> getValueType() {
        return type;
    }
}
