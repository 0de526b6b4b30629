package com.apptimize;

public class NumberFloatConverter implements Converter<Number, Float> {
  @Override
  public Number toNumber(final Float f) {
    return f;
  }

  @Override
  public Float toFloat(final Number n) {
    return n.floatValue();
  }

  @Override
  public Class<Number> numberClass() {
    return Number.class;
  }

  @Override
  public Class<Float> floatClass() {
    return Float.class;
  }
}
