package com.apptimize;

public class SampledValue extends TimestampedValue
{
	private final Double value;

	public SampledValue(long epoch, double aux, Double val)
	{
		super(epoch, aux);

		this.value = val;
	}

	public Double getValue()
	{
		return value;
	}
}
