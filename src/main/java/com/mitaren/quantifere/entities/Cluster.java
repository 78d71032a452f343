package com.mitaren.quantifere.entities;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.views.ProteinView;

/**
 * A cluster of the rank 1 aligned features of a protein whose expression data correlate.
 */
public class Cluster {

	private ProteinView protein;
	private List<AlignedFeature> items = new ArrayList<AlignedFeature>();

	public Cluster(ProteinView protein) {
		this.protein = protein;
	}

	public void addItem(AlignedFeature item) {
		items.add(item);
	}

	public List<AlignedFeature> getItems() {
		return items;
	}
}
