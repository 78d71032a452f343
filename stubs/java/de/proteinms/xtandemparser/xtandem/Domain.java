/*
 * Stand-in for xtandem-parser's Domain (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

/**
 * A peptide match (a domain of X!Tandem's output): the peptide, its flanking residues, scores and protein.
 */
public class Domain {

	private String domainSequence;
	private String upFlankSequence;
	private String downFlankSequence;
	private int missedCleavages;
	private double domainHyperScore;
	private double domainExpect;
	private double domainMh;
	private String proteinKey;

	public Domain(String domainSequence, String upFlankSequence, String downFlankSequence, int missedCleavages,
			double domainHyperScore, double domainExpect, double domainMh, String proteinKey) {
		this.domainSequence = domainSequence;
		this.upFlankSequence = upFlankSequence;
		this.downFlankSequence = downFlankSequence;
		this.missedCleavages = missedCleavages;
		this.domainHyperScore = domainHyperScore;
		this.domainExpect = domainExpect;
		this.domainMh = domainMh;
		this.proteinKey = proteinKey;
	}

	public String getDomainSequence() {
		return domainSequence;
	}

	public String getUpFlankSequence() {
		return upFlankSequence;
	}

	public String getDownFlankSequence() {
		return downFlankSequence;
	}

	public int getMissedCleavages() {
		return missedCleavages;
	}

	public double getDomainHyperScore() {
		return domainHyperScore;
	}

	public double getDomainExpect() {
		return domainExpect;
	}

	/** the calculated (M+H)+ mass of the peptide */
	public double getDomainMh() {
		return domainMh;
	}

	public String getProteinKey() {
		return proteinKey;
	}
}
