/*
 * Caches the mean and standard deviation of a commons-math DescriptiveStatistics. addValue marks
 * both as stale, and the next getter call computes the value once and reuses it until another
 * value is added.
 */
package com.mitaren.general;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class CustomDescriptiveStatistics extends DescriptiveStatistics
{
	private static final long serialVersionUID = -4895657498618068154L;
	
	/**
	 * Both flags start true, so the first getter call always computes. An empty instance yields
	 * NaN, which is then cached.
	 */
	private boolean recalculateMean = true;
	private double mean = 0;
	
	private boolean recalculateStddev = true;
	private double stddev = 0;
	
	public CustomDescriptiveStatistics()
	{}

	@Override
	public void addValue(double value)
	{
		recalculateMean = true;
		recalculateStddev = true;
		super.addValue(value);
	}
	
	@Override
	public double getMean()
	{
		if(recalculateMean)
		{
			mean = super.getMean();
			recalculateMean = false;
		}
		
		return mean;
	}
	
	@Override
	public double getStandardDeviation()
	{
		if(recalculateStddev)
		{
			stddev = super.getStandardDeviation();
			recalculateStddev = false;
		}
		
		return stddev;
	}
	
}
