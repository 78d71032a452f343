package com.mitaren.quantifere.entities;

import syvara.core.entities.views.PeptideView;

/**
 * A peptide on an aligned feature, with its rank there (1 for the peptide with the best standard score).
 */
public class Annotation {

	private PeptideView peptide;
	private int rank;
	private AlignedFeature alignedFeature;

	public Annotation(PeptideView peptide, int rank, AlignedFeature alignedFeature) {
		this.peptide = peptide;
		this.rank = rank;
		this.alignedFeature = alignedFeature;
	}

	public PeptideView getPeptide() {
		return peptide;
	}

	public int getRank() {
		return rank;
	}

	public AlignedFeature getAlignedFeature() {
		return alignedFeature;
	}
}
