package com.mitaren.quantifere.entities;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.views.AlignedFeatureInterface;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;

/**
 * An annotated aligned feature of the alignment: its expression data in each sample, its annotations by rank and
 * the clusters it was put in.
 */
public class AlignedFeature implements AlignedFeatureInterface {

	private AlignedFeatureType alignedFeature;
	private List<Source> sources;
	private List<Annotation> annotations = new ArrayList<Annotation>();
	private List<Cluster> clusters = new ArrayList<Cluster>();

	public AlignedFeature(AlignedFeatureType alignedFeature, List<Source> sources) {
		this.alignedFeature = alignedFeature;
		this.sources = sources;
	}

	public int getAlignmentId() {
		return alignedFeature.getId().intValue();
	}

	public int getChargeState() {
		Integer charge = alignedFeature.getCoordinate().getCharge();
		return charge != null ? charge : 0;
	}

	/**
	 * The normalized intensities, in the order of the samples.
	 */
	public double[] getExpressionData() {
		return getExpressionData(InputUtils.INTENSITY_NORMALIZED);
	}

	/**
	 * The intensities that the getter (e.g. InputUtils.INTENSITY_INTEGRATED) reads, in the order of the samples.
	 */
	public double[] getExpressionData(String getter) {
		try {
			return InputUtils.organizeExpressionDataIntoArray(sources, alignedFeature, getter);
		} catch (Exception e) {
			throw new RuntimeException("Error reading the expression data of aligned feature " + getAlignmentId(), e);
		}
	}

	/**
	 * The annotations, rank 1 first.
	 */
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	/**
	 * The annotations of rank 1.
	 */
	public List<Annotation> getActiveAnnotations() {
		List<Annotation> result = new ArrayList<Annotation>();
		for (Annotation annotation : annotations) {
			if (annotation.getRank() == 1) {
				result.add(annotation);
			}
		}
		return result;
	}

	public List<Cluster> getClusters() {
		return clusters;
	}
}
