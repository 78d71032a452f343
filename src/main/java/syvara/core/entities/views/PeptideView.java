package syvara.core.entities.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

/**
 * A peptide of a view: its identifications with their standard scores, its proteins and, after protein inference,
 * the proteins that it is an inference peptide of, with its inference score for each.
 */
public class PeptideView {

	private String peptideSequence;
	private List<ProteinView> proteins = new ArrayList<ProteinView>();
	Map<Ppid, Double> stdScores = new HashMap<Ppid, Double>();
	private Map<ProteinView, Double> inferenceScores = new HashMap<ProteinView, Double>();
	private boolean wasInferencePeptide = false;

	PeptideView(String peptideSequence) {
		this.peptideSequence = peptideSequence;
	}

	public String getPeptideSequence() {
		return peptideSequence;
	}

	/**
	 * The proteins of the peptide (a live list: removing a protein leaves it out of the peptide's relations).
	 */
	public List<ProteinView> getProteins() {
		return proteins;
	}

	public int getNrIdentifications() {
		return stdScores.size();
	}

	/**
	 * The standard score of the identification: the mean of its scores' standard scores within their score types.
	 */
	public double getStdScore(Ppid ppid) {
		return stdScores.get(ppid);
	}

	public double getAvgStdScore() {
		double sum = 0;
		for (double score : stdScores.values()) {
			sum += score;
		}
		return sum / stdScores.size();
	}

	public double getBestStdScore() {
		return Collections.max(stdScores.values());
	}

	/**
	 * The peptides of the map's view that share a protein with this one.
	 */
	public List<PeptideView> getSiblings(PeptideRelationsMap peptideRelationsMap) {
		List<PeptideView> result = new ArrayList<PeptideView>();
		for (String sibling : peptideRelationsMap.get(peptideSequence).siblings) {
			for (ProteinView protein : proteins) {
				for (PeptideView peptide : protein.getPeptides()) {
					if (peptide.getPeptideSequence().equals(sibling) && !result.contains(peptide)) {
						result.add(peptide);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The accessions of the peptide's proteins, sorted and separated by ";".
	 */
	public String getProteinsListAsString() {
		return getAccessions(false);
	}

	/**
	 * The accessions of the peptide's validated proteins (primary, indistinguishable or inferred), sorted and separated by ";".
	 */
	public String getValidatedProteinsListAsString() {
		return getAccessions(true);
	}

	private String getAccessions(boolean validatedOnly) {
		List<String> accessions = new ArrayList<String>();
		for (ProteinView protein : proteins) {
			if (!validatedOnly || protein.isValidated()) {
				accessions.add(protein.getAccessionNum());
			}
		}
		Collections.sort(accessions);
		return String.join(";", accessions);
	}

	/**
	 * Makes this peptide an inference peptide of the protein, with the given score.
	 */
	public void setInferenceScore(ProteinView protein, double score) {
		inferenceScores.put(protein, score);
		wasInferencePeptide = true;
	}

	/**
	 * Leaves this peptide an inference peptide of its best scoring protein only, and returns the others.
	 */
	public List<ProteinView> keepBestInferredProteinOnly() {
		List<ProteinView> removed = new ArrayList<ProteinView>();
		ProteinView best = null;
		for (ProteinView protein : getInferedProteins()) {
			if (best == null || inferenceScores.get(protein) > inferenceScores.get(best)) {
				best = protein;
			}
		}
		for (ProteinView protein : getInferedProteins()) {
			if (protein != best) {
				inferenceScores.remove(protein);
				removed.add(protein);
			}
		}
		return removed;
	}

	/**
	 * The proteins that this peptide is an inference peptide of.
	 */
	public List<ProteinView> getInferedProteins() {
		List<ProteinView> result = new ArrayList<ProteinView>(inferenceScores.keySet());
		Collections.sort(result, (p1, p2) -> p1.getAccessionNum().compareTo(p2.getAccessionNum()));
		return result;
	}

	/**
	 * Whether the peptide was an inference peptide of some protein before the inference was refined.
	 */
	public boolean getWasInferencePeptide() {
		return wasInferencePeptide;
	}

	/**
	 * The inference score of this peptide for the protein, or NaN when it is no inference peptide of it.
	 */
	public double getInferenceScore(ProteinView protein) {
		Double score = inferenceScores.get(protein);
		return score != null ? score : Double.NaN;
	}
}
