package syvara.core.entities.views;

/**
 * The part of a protein's sequence that the peptides of a view cover.
 */
public class ProteinTemplateInfo {

	private String sequence;
	private boolean[] covered;

	/**
	 * @param sequence the protein's sequence, or null when unknown (its coverage is then 0)
	 */
	public ProteinTemplateInfo(String sequence) {
		this.sequence = sequence;
		this.covered = new boolean[sequence != null ? sequence.length() : 0];
	}

	/**
	 * Marks the residues of each occurrence of the peptide in the sequence as covered.
	 */
	public void addPeptide(String peptide) {
		if (sequence == null) {
			return;
		}
		for (int start = sequence.indexOf(peptide); start >= 0; start = sequence.indexOf(peptide, start + 1)) {
			for (int i = start; i < start + peptide.length(); i++) {
				covered[i] = true;
			}
		}
	}

	/**
	 * The fraction of the sequence that is covered.
	 */
	public double getProteinCoverage() {
		int count = 0;
		for (boolean residue : covered) {
			if (residue) {
				count++;
			}
		}
		return covered.length == 0 ? 0 : count / (double) covered.length;
	}
}
