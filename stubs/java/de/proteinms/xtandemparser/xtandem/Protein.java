/*
 * Stand-in for xtandem-parser's Protein (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

/**
 * A protein of X!Tandem's output: its label (the FASTA header's first word), description and key.
 */
public class Protein {

	private String label;
	private String description;
	private String key;

	public Protein(String label, String description, String key) {
		this.label = label;
		this.description = description;
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getKey() {
		return key;
	}
}
