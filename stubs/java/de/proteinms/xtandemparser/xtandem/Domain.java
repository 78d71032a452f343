/*
 * Stand-in for xtandem-parser's Domain (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

import java.util.List;

/**
 * A peptide match (a domain of X!Tandem's output): the peptide, its flanking residues, scores, protein, its start in
 * the protein and its modified residues.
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
	private int domainStart;
	private List<Modification> modifications;

	public Domain(String domainSequence, String upFlankSequence, String downFlankSequence, int missedCleavages,
			double domainHyperScore, double domainExpect, double domainMh, String proteinKey, int domainStart,
			List<Modification> modifications) {
		this.domainSequence = domainSequence;
		this.upFlankSequence = upFlankSequence;
		this.downFlankSequence = downFlankSequence;
		this.missedCleavages = missedCleavages;
		this.domainHyperScore = domainHyperScore;
		this.domainExpect = domainExpect;
		this.domainMh = domainMh;
		this.proteinKey = proteinKey;
		this.domainStart = domainStart;
		this.modifications = modifications;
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

	/** the position of the peptide's first residue in the protein, counted from 1 */
	public int getDomainStart() {
		return domainStart;
	}

	public List<Modification> getModifications() {
		return modifications;
	}

	/**
	 * A modified residue of the domain (an aa element): the residue, its position in the protein (counted from 1) and
	 * the mass that the modification adds.
	 */
	public static class Modification {

		private String type;
		private int at;
		private double modified;

		public Modification(String type, int at, double modified) {
			this.type = type;
			this.at = at;
			this.modified = modified;
		}

		public String getType() {
			return type;
		}

		public int getAt() {
			return at;
		}

		public double getModified() {
			return modified;
		}
	}
}
