/*
 * Stand-in for xtandem-parser's SupportData (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

import java.util.ArrayList;

/**
 * The fragment ion mass spectrum of a spectrum: its m/z and intensity values.
 */
public class SupportData {

	private ArrayList<Double> xValues;
	private ArrayList<Double> yValues;

	public SupportData(ArrayList<Double> xValues, ArrayList<Double> yValues) {
		this.xValues = xValues;
		this.yValues = yValues;
	}

	public ArrayList<Double> getXValuesFragIonMass2Charge() {
		return xValues;
	}

	public ArrayList<Double> getYValuesFragIonMass2Charge() {
		return yValues;
	}
}
