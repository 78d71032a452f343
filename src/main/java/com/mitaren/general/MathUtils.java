package com.mitaren.general;

import java.util.List;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Statistical helper methods on arrays and lists of values.
 */
public class MathUtils
{
	/**
	 * Pearson's correlation of the two series.
	 * @param zeroWhenUndefined when true, a correlation that is undefined (a constant series) is 0 instead of NaN
	 */
	public static double getCorrelation(double[] x, double[] y, boolean zeroWhenUndefined)
	{
		double correlation = new PearsonsCorrelation().correlation(x, y);
		if(zeroWhenUndefined && Double.isNaN(correlation))
			return 0;
		return correlation;
	}

	/**
	 * (value - mean) / standard deviation, 0 when the standard deviation is 0.
	 */
	public static double getStandardScore(double value, CustomDescriptiveStatistics statistics)
	{
		double sd = statistics.getStandardDeviation();
		if(sd == 0 || Double.isNaN(sd))
			return 0;
		return (value - statistics.getMean()) / sd;
	}

	public static double[] sum(double[] a, double[] b)
	{
		double[] result = new double[a.length];
		for(int i = 0;i < a.length;i ++)
			result[i] = a[i] + b[i];
		return result;
	}

	public static double sum(double[] values)
	{
		double result = 0;
		for(double value : values)
			result += value;
		return result;
	}

	/**
	 * The values centred on their mean and divided by their standard deviation.
	 * @param sample true: the sample standard deviation (n - 1), false: the population one (n)
	 * @param minValues with fewer values than this, or a standard deviation of 0, the values are only centred
	 */
	public static double[] autoscale(double[] values, boolean sample, int minValues)
	{
		DescriptiveStatistics statistics = new DescriptiveStatistics(values);
		double mean = statistics.getMean();
		double sd = values.length < minValues ? 0 : getStandardDeviation(values, sample);
		double[] result = new double[values.length];
		for(int i = 0;i < values.length;i ++)
			result[i] = sd == 0 ? values[i] - mean : (values[i] - mean) / sd;
		return result;
	}

	/**
	 * The sample standard deviation of the values.
	 * @param minValues with fewer values than this, the standard deviation is 0
	 */
	public static double getStandardDeviation(double[] values, int minValues)
	{
		return values.length < minValues ? 0 : getStandardDeviation(values, true);
	}

	private static double getStandardDeviation(double[] values, boolean sample)
	{
		double sd = new DescriptiveStatistics(values).getStandardDeviation();
		if(!sample)
			sd *= Math.sqrt((values.length - 1) / (double) values.length);
		return sd;
	}

	public static double getAvg(List<Double> values)
	{
		double sum = 0;
		for(Double value : values)
			sum += value;
		return sum / values.size();
	}

	public static double getMin(List<Double> values)
	{
		double min = Double.MAX_VALUE;
		for(Double value : values)
			min = Math.min(min, value);
		return min;
	}

	public static double getMax(List<Double> values)
	{
		double max = -Double.MAX_VALUE;
		for(Double value : values)
			max = Math.max(max, value);
		return max;
	}
}
