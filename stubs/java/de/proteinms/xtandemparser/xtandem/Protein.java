/*
 * Stand-in for xtandem-parser's Protein (de.proteinms.xtandemparser), which no registry here serves.
 */
package de.proteinms.xtandemparser.xtandem;

/**
 * A protein of X!Tandem's output: its label and description.
 */
public class Protein {

	private String label;
	private String description;

	public Protein(String label, String description) {
		this.label = label;
		this.description = description;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}
}
