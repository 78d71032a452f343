package syvara.core.entities.views;

import com.mitaren.general.Constants;
import com.mitaren.quantifere.entities.AlignedFeature;
import com.mitaren.quantifere.entities.ERContainer;
import com.mitaren.quantifere.tool.CorrelationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A protein of a view: its peptides, its coverage by them and, after classification and inference, its class
 * (Constants.CLASSIFICATION_*), its inference result (Constants.INFERENCE_*, none for non-secondary proteins) and
 * its inference peptides.
 */
public class ProteinView {

	private String accessionNum;
	private String sequence;
	private ProteinTemplateInfo coverage;
	private List<PeptideView> peptides = new ArrayList<PeptideView>();
	private String classification = null;
	private String inferenceResult = null;
	private List<PeptideView> inferencePeptides = new ArrayList<PeptideView>();

	ProteinView(String accessionNum, String sequence, ProteinTemplateInfo coverage) {
		this.accessionNum = accessionNum;
		this.sequence = sequence;
		this.coverage = coverage;
	}

	public String getAccessionNum() {
		return accessionNum;
	}

	public List<PeptideView> getPeptides() {
		return peptides;
	}

	public double getCoverage() {
		return coverage.getProteinCoverage();
	}

	/**
	 * The length of the sequence, 0 when it is unknown.
	 */
	public int getLength() {
		return sequence != null ? sequence.length() : 0;
	}

	/**
	 * The distinct peptide sequences of the protein, sorted and separated by ";".
	 */
	public String getDistinctPeptideListAsString() {
		List<String> sequences = new ArrayList<String>();
		for (PeptideView peptide : peptides) {
			sequences.add(peptide.getPeptideSequence());
		}
		Collections.sort(sequences);
		return String.join(";", sequences);
	}

	/**
	 * The number of places of the sequence that the peptide covers (1 when the sequence is unknown).
	 */
	public int getNrDifferentLocationsCovered(PeptideView peptide) {
		if (sequence == null) {
			return 1;
		}
		int count = 0;
		for (int start = sequence.indexOf(peptide.getPeptideSequence()); start >= 0;
				start = sequence.indexOf(peptide.getPeptideSequence(), start + 1)) {
			count++;
		}
		return count;
	}

	public List<PeptideView> getQuantifiedPeptides(ERContainer er) {
		List<PeptideView> result = new ArrayList<PeptideView>();
		for (PeptideView peptide : peptides) {
			if (er.hasQuantification(peptide)) {
				result.add(peptide);
			}
		}
		return result;
	}

	public boolean hasQuantificationData(ERContainer er) {
		return getQuantifiedPeptides(er).size() > 0;
	}

	/**
	 * The sum of the expression data of the features where a peptide of the protein, shared or not, is rank 1.
	 */
	public double[] getUncorrectedProteinIntensityPattern(ERContainer er) {
		double[] result = new double[er.getSampleNames().size()];
		for (PeptideView peptide : peptides) {
			for (AlignedFeature feature : er.getAlignedFeatureItemsWherePeptideIsRank1(peptide)) {
				double[] data = feature.getExpressionData();
				for (int i = 0; i < result.length; i++) {
					result[i] += data[i];
				}
			}
		}
		return result;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	/**
	 * Constants.INFERENCE_INFERRED, _NOTEVIDENCED or _UNKNOWN for a secondary protein, null for the others.
	 */
	public String getInferenceResult() {
		return inferenceResult;
	}

	public void setInferenceResult(String inferenceResult) {
		this.inferenceResult = inferenceResult;
	}

	/**
	 * Whether the protein stands: primary, indistinguishable or inferred.
	 */
	public boolean isValidated() {
		return !Constants.CLASSIFICATION_SECONDARY.equals(classification) || Constants.INFERENCE_INFERRED.equals(inferenceResult);
	}

	public List<PeptideView> getInferencePeptides() {
		return inferencePeptides;
	}

	/**
	 * The mean of the inference scores of the protein's inference peptides, 0 without inference peptides.
	 */
	public double getInferenceScore(ERContainer er, CorrelationCache correlationCache) {
		return inferencePeptides.isEmpty() ? 0 : getSumInferenceScores(er, correlationCache) / inferencePeptides.size();
	}

	public double getSumInferenceScores(ERContainer er, CorrelationCache correlationCache) {
		double sum = 0;
		for (PeptideView peptide : inferencePeptides) {
			sum += er.getPeptideInferenceScore(peptide, correlationCache);
		}
		return sum;
	}
}
