package com.mitaren.general;

/**
 * Conversions between m/z values of an ion at different charge states.
 */
public class MzUtils
{
	public static final double PROTON_MASS = 1.007276;

	/**
	 * The (M+H)+ mass of an ion with the given m/z and charge.
	 */
	public static double getMhp(double mz, int charge)
	{
		return mz * charge - (charge - 1) * PROTON_MASS;
	}

	/**
	 * The m/z value of the ion with the given (M+H)+ mass at each of the charges.
	 */
	public static double[] getMzValues(double mhp, int[] charges)
	{
		double[] result = new double[charges.length];
		for(int i = 0;i < charges.length;i ++)
			result[i] = (mhp + (charges[i] - 1) * PROTON_MASS) / charges[i];
		return result;
	}

	public static double convertMzToNewChargeState(double mz, int oldCharge, int newCharge)
	{
		return getMzValues(getMhp(mz, oldCharge), new int[] {newCharge})[0];
	}
}
