/*
 * Stand-in for xtandem-parser's Spectrum (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

/**
 * A spectrum that X!Tandem assigned peptides to (a group of type "model").
 */
public class Spectrum {

	private int spectrumNumber;
	private int spectrumId;
	private int precursorCharge;
	private double precursorMh;

	public Spectrum(int spectrumNumber, int spectrumId, int precursorCharge, double precursorMh) {
		this.spectrumNumber = spectrumNumber;
		this.spectrumId = spectrumId;
		this.precursorCharge = precursorCharge;
		this.precursorMh = precursorMh;
	}

	/** the number of the spectrum in the file, from 1 */
	public int getSpectrumNumber() {
		return spectrumNumber;
	}

	/** the id that X!Tandem gave the spectrum */
	public int getSpectrumId() {
		return spectrumId;
	}

	public int getPrecursorCharge() {
		return precursorCharge;
	}

	/** the (M+H)+ mass of the precursor */
	public double getPrecursorMh() {
		return precursorMh;
	}
}
