/*
 * Stand-in for xtandem-parser's Peptide (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

import java.util.List;

/**
 * A peptide element of X!Tandem's output: the sequence of its protein and the domains (peptide matches) in it.
 */
public class Peptide {

	private String sequence;
	private List<Domain> domains;

	public Peptide(String sequence, List<Domain> domains) {
		this.sequence = sequence;
		this.domains = domains;
	}

	/** the sequence of the protein, as X!Tandem wrote it (with white space) */
	public String getSequence() {
		return sequence;
	}

	public List<Domain> getDomains() {
		return domains;
	}
}
