/*
 * Converts between Float values and their Number storage form, using floatValue() to read back any
 * Number subtype.
 */
package com.apptimize;

public class NumberFloatConverter implements Converter<Number, Float> {
  @Override
  public Number serialize(final Float f) {
    return f;
  }

  @Override
  public Float deserialize(final Number n) {
    return n.floatValue();
  }

  @Override
  public Class<Number> getType() {
    return Number.class;
  }

  @Override
  public Class<Float> getValueType() {
    return Float.class;
  }
}
