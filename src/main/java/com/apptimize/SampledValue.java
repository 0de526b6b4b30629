/*
 * Timestamped value that also carries a nullable Double sample, fixed at construction.
 */
package com.apptimize;

public class SampledValue extends TimestampedValue
{
	private final Double value;

	public SampledValue(long epoch, double aux, Double value)
	{
		super(epoch, aux);

		this.value = value;
	}

	public Double getValue()
	{
		return value;
	}
}
