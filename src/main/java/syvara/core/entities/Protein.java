package syvara.core.entities;

/**
 * A protein that a peptide identification maps to: its accession number and, where known, its sequence.
 */
public class Protein {

	private String accessionNum;
	private String sequence;

	public Protein(String accessionNum, String sequence) {
		this.accessionNum = accessionNum;
		this.sequence = sequence;
	}

	public String getAccessionNum() {
		return accessionNum;
	}

	public String getSequence() {
		return sequence;
	}
}
