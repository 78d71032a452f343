/*
 * Gathers, for one peptide sequence within one alignment, the evidence used to rank that
 * annotation. This evidence is the matched MS1 peaks, delta retention time and delta mass
 * statistics in standardised and raw form, annotation source types, and the best protein coverage.
 * fillRankingAttributes converts this evidence into RankingAttribute entries, one per recognised
 * metadata name. The names are listed in getValidRankingAttributeNames and must match those
 * strings exactly. The parent alignment reference is passed to PeptideRelationsMap to find the
 * best correlating related features.
 */
package com.mitaren.msfilt.entities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.views.AlignedFeatureInterface;
import syvara.core.entities.views.PeptideRelationsMap;

public class PeptideAnnotationDetails extends PeptideDetails {

	/**
	 * Its size divided by alignmentSize gives the alignment coverage attribute.
	 */
	private List<AnnotatedFeatureCoordinate> listOfMs1Peaks = new ArrayList<AnnotatedFeatureCoordinate>(); 
	
	/**
	 * The means of these standardised values become ranking values. The raw statistics declared
	 * below supply the matching raw info. With no values added, SummaryStatistics gives a NaN
	 * mean.
	 */
	private SummaryStatistics annotationCorrectedDeltaRts = new SummaryStatistics();
	private SummaryStatistics deltaMassAnnotations = new SummaryStatistics();
	List<String> annotationSourceTypes = new ArrayList<String>();

	private int alignmentSize;

	private double bestProteinAnnotationCoverage = 0;
	/**
	 * Stays NaN until setBestProteinAnnotationCoverageInSd is called, so that attribute is NaN
	 * otherwise.
	 */
	private double bestProteinAnnotationCoverageInSd = Double.NaN;
	private double maxDeltaRt = 0;
	List<AnnotatedFeatureCoordinate.Ms2SearchScore> highestScoresList = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();

	List<AnnotatedFeatureCoordinate.Ppid.Modification> bestMs2SearchScoreMods;

	private SummaryStatistics rawAnnotationCorrectedDeltaRt = new SummaryStatistics();
	private SummaryStatistics rawAnnotationSourceCharge = new SummaryStatistics();
	private SummaryStatistics rawAnnotationSourcePrecursorMz = new SummaryStatistics();
	private SummaryStatistics rawDeltaMassAnnotations = new SummaryStatistics();

	public AnnotationsMap.AlignmentAnnotationDetails getAlignmentAnnotationDetailsParentRef() {
		return alignmentAnnotationDetails;
	}

	public List<String> getAnnotationSourceTypes() {
		return annotationSourceTypes;
	}

	public List<AnnotatedFeatureCoordinate> getListOfMs1Peaks() {
		return listOfMs1Peaks;
	}

	private AnnotationsMap.AlignmentAnnotationDetails alignmentAnnotationDetails;

	/**
	 * Returns a new list on each call. Each entry must equal a name tested in
	 * fillRankingAttributes, or it produces no attribute.
	 */
	public static List<String> getValidRankingAttributeNames() {
		List<String> list = new ArrayList<String>();
		list.add("delta rt (standard score)");
		list.add("delta mass annotation (standard score)");
		list.add("alignment coverage (fraction)");
		list.add("peptide's best proteinAnnotCoverage (standard score)");
		list.add("annotation sources (count)");
		list.add("best correlation with source or product peptide (correl)");
		list.add("best correlation with other charge state (correl)");
		list.add("best correlation with other sibling peptide (correl)");
		return list;
	}

	/**
	 * alignmentSize is the divisor for coverage: for example, 3 peaks in an alignment of 12 gives
	 * 0.25.
	 */
	public PeptideAnnotationDetails(AnnotationsMap.AlignmentAnnotationDetails alignmentAnnotationDetails, String peptideSequence, int alignmentSize, int totalNrScoreTypes) {
		super(peptideSequence, totalNrScoreTypes);
		this.alignmentAnnotationDetails = alignmentAnnotationDetails;
		this.alignmentSize = alignmentSize;
	}

	@Override
	public void fillRankingAttributes(List<RankingMetadata> metadataList, boolean includeRawInfo, PeptideRelationsMap peptideRelationsMap) throws IOException {

		super.fillRankingAttributes(metadataList, includeRawInfo, peptideRelationsMap);

		for (RankingMetadata metadata: metadataList) {

			// Stays null for names this class does not handle, so they add nothing here.
			RankingAttribute attribute = null;

			if (metadata.getName().equals("delta rt (standard score)")) {
				attribute = new RankingAttribute(metadata, getAnnotationCorrectedDeltaRts().getMean());
				// Setting rawInfoTitleSuffix changes the shared metadata object, so every peptide
				// ranked with the same list sees the same suffix.
				if (includeRawInfo) { attribute.setRawInfo(getRawAnnotationCorrectedDeltaRt().getMean() + ""); metadata.rawInfoTitleSuffix="(-abs in seconds)"; }
			} else if (metadata.getName().equals("delta mass annotation (standard score)")) {
				attribute = new RankingAttribute(metadata, getDeltaMassAnnotations().getMean());
				if (includeRawInfo) { attribute.setRawInfo(getRawDeltaMassAnnotations().getMean() + ""); metadata.rawInfoTitleSuffix="DMA (-abs in ppm)"; }
			} else if (metadata.getName().equals("alignment coverage (fraction)")) {
				attribute = new RankingAttribute(metadata, (double)listOfMs1Peaks.size() / alignmentSize);
				if (includeRawInfo) { attribute.setRawInfo(listOfMs1Peaks.size() + ""); metadata.rawInfoTitleSuffix="alignCov (nr features)"; }
			} else if (metadata.getName().equals("peptide's best proteinAnnotCoverage (standard score)")) {
				attribute = new RankingAttribute(metadata, getBestProteinAnnotationCoverageInSd());
				if (includeRawInfo) { attribute.setRawInfo(getBestProteinAnnotationCoverage() + ""); metadata.rawInfoTitleSuffix="pepBestProtAnnotCov (fraction)"; }
			} else if (metadata.getName().equals("annotation sources (count)")) {
				attribute = new RankingAttribute(metadata, annotationSourceTypes.size());
				// Marks this metadata as having no raw column, since the count is already the raw
				// value.
				metadata.hasRaw=false;
			} else if (metadata.getName().equals("best correlation with source or product peptide (correl)")) {

				// Element 0 is the correlation as a Double and element 1 is the related feature or
				// null. The raw info is set only when a feature exists, but the title suffix is
				// set either way.
				Object[] bestCorrelationWithSourceOrProduct = peptideRelationsMap.getBestCorrelationWithSourceOrProduct(getAlignmentAnnotationDetailsParentRef(), getPeptideSequence());
				attribute = new RankingAttribute(metadata, (Double)bestCorrelationWithSourceOrProduct[0]);
				if (includeRawInfo) { if (bestCorrelationWithSourceOrProduct[1] != null) { attribute.setRawInfo(((AlignedFeatureInterface)bestCorrelationWithSourceOrProduct[1]).getAlignmentId() + ""); } metadata.rawInfoTitleSuffix="best correlating source or product (alignmentId)"; }

			} else if (metadata.getName().equals("best correlation with other charge state (correl)")) {

				Object[] bestCorrelationWithSelfOnOtherChargeState = peptideRelationsMap.getBestCorrelationWithSelfOnOtherChargeState(getAlignmentAnnotationDetailsParentRef(), getPeptideSequence());
				attribute = new RankingAttribute(metadata, (Double)bestCorrelationWithSelfOnOtherChargeState[0]);
				if (includeRawInfo) { if (bestCorrelationWithSelfOnOtherChargeState[1] != null) { attribute.setRawInfo(((AlignedFeatureInterface)bestCorrelationWithSelfOnOtherChargeState[1]).getAlignmentId() + ""); } metadata.rawInfoTitleSuffix="best correlating other charge state (alignmentId)"; }

			} else if (metadata.getName().equals("best correlation with other sibling peptide (correl)")) {

				Object[] bestCorrelationWithSibling = peptideRelationsMap.getBestCorrelationWithSibling(getAlignmentAnnotationDetailsParentRef(), getPeptideSequence());
				attribute = new RankingAttribute(metadata, (Double)bestCorrelationWithSibling[0]);
				if (includeRawInfo) { if (bestCorrelationWithSibling[1] != null) { attribute.setRawInfo(((AlignedFeatureInterface)bestCorrelationWithSibling[1]).getAlignmentId() + ""); } metadata.rawInfoTitleSuffix="best correlating sibling (alignmentId)"; }

			}

			if (attribute != null) {
				// rankingAttributes is the list inherited from PeptideDetails, which the
				// superclass call above filled first.
				rankingAttributes.add(attribute);
			}

	    }

	}

	public double getAnnotationScore() {
		return getScore();
	}

	public double getMaxDeltaRt() {
		return maxDeltaRt;
	}

	public void setMaxDeltaRt(double maxDeltaRt) {
		this.maxDeltaRt = maxDeltaRt;
	}

	public double getMaxDeltaMassAnnotations(){
		// Raw delta masses are stored as negative absolute values, so the minimum is the largest
		// error. For example, values -2 and -5 give 5.
		return -1 * getRawDeltaMassAnnotations().getMin();
	}

	public SummaryStatistics getAnnotationCorrectedDeltaRts() {
		return annotationCorrectedDeltaRts;
	}

	public SummaryStatistics getRawAnnotationCorrectedDeltaRt() {
		return rawAnnotationCorrectedDeltaRt;
	}

	public SummaryStatistics getRawAnnotationSourceCharge() {
		return rawAnnotationSourceCharge;
	}

	public SummaryStatistics getDeltaMassAnnotations() {
		return deltaMassAnnotations;
	}

	public SummaryStatistics getRawDeltaMassAnnotations() {
		return rawDeltaMassAnnotations;
	}

	public SummaryStatistics getRawAnnotationSourcePrecursorMz() {
		return rawAnnotationSourcePrecursorMz;
	}

	public double getBestProteinAnnotationCoverage() {
		return bestProteinAnnotationCoverage;
	}

	public void setBestProteinAnnotationCoverage(
			double bestProteinAnnotationCoverage) {
		this.bestProteinAnnotationCoverage = bestProteinAnnotationCoverage;
	}

	public double getBestProteinAnnotationCoverageInSd() {
		return bestProteinAnnotationCoverageInSd;
	}

	public void setBestProteinAnnotationCoverageInSd(
			double bestProteinAnnotationCoverageInSd) {
		this.bestProteinAnnotationCoverageInSd = bestProteinAnnotationCoverageInSd;
	}

}
