package com.mitaren.quantifere.entities;

import com.mitaren.general.Constants;
import com.mitaren.general.MathUtils;
import com.mitaren.general.Utils;
import com.mitaren.quantifere.tool.CorrelationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideRelationsMap;
import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;
import syvara.parsers.apml.jaxb.Apml;

/**
 * The expression data of an annotated alignment, organized for protein inference: the aligned features with their
 * ranked annotations, the proteins and peptides (the proteins without quantified peptides left out) with their
 * classification, the clusters of each protein's features and the inference of the secondary proteins.
 */
public class ERContainer {

	private List<String> sampleNames;
	private IdentificationsView identificationsView = new IdentificationsView();
	private PeptideRelationsMap peptideRelationsMap;
	private List<AlignedFeature> alignedFeatures = new ArrayList<AlignedFeature>();
	private List<ProteinView> allProteins = new ArrayList<ProteinView>();
	private List<ProteinView> proteins = new ArrayList<ProteinView>();
	private List<PeptideView> peptides;
	private Map<ProteinView, List<Cluster>> proteinClusters = new HashMap<ProteinView, List<Cluster>>();

	/**
	 * @param features the features of the alignment, as InputUtils.parseApmlFile reads them
	 */
	public ERContainer(Apml apml, List<AnnotatedFeatureCoordinate> features) {
		List<Source> sources = apml.getData().getAlignment().getFeatureSourceList().getSource();
		sampleNames = InputUtils.getSampleNames(sources);
		identificationsView.initProteinStatsAndMatchMaps(features, false);
		peptideRelationsMap = new PeptideRelationsMap(identificationsView, null);

		Map<String, PeptideView> peptideViews = new TreeMap<String, PeptideView>();
		allProteins.addAll(new TreeMap<String, ProteinView>(identificationsView.getProteinViewMap()).values());
		for (ProteinView protein : allProteins) {
			for (PeptideView peptide : protein.getPeptides()) {
				peptideViews.put(peptide.getPeptideSequence(), peptide);
			}
		}
		peptides = new ArrayList<PeptideView>(peptideViews.values());

		// the best standard score of each peptide on each annotated aligned feature
		Map<AlignedFeatureType, Map<PeptideView, Double>> bestScores = new LinkedHashMap<AlignedFeatureType, Map<PeptideView, Double>>();
		for (AnnotatedFeatureCoordinate feature : features) {
			for (Ppid ppid : feature.getAnnotations()) {
				PeptideView peptide = peptideViews.get(ppid.peptideSequence);
				if (peptide == null || feature.alignmentRef == null) {
					continue;
				}
				Map<PeptideView, Double> scores = bestScores.get(feature.alignmentRef);
				if (scores == null) {
					scores = new LinkedHashMap<PeptideView, Double>();
					bestScores.put((AlignedFeatureType) feature.alignmentRef, scores);
				}
				if (scores.get(peptide) == null || peptide.getStdScore(ppid) > scores.get(peptide)) {
					scores.put(peptide, peptide.getStdScore(ppid));
				}
			}
		}
		for (Map.Entry<AlignedFeatureType, Map<PeptideView, Double>> entry : bestScores.entrySet()) {
			AlignedFeature alignedFeature = new AlignedFeature(entry.getKey(), sources);
			List<Map.Entry<PeptideView, Double>> ranked = new ArrayList<Map.Entry<PeptideView, Double>>(entry.getValue().entrySet());
			Collections.sort(ranked, (e1, e2) -> Double.compare(e2.getValue(), e1.getValue()));
			for (int i = 0; i < ranked.size(); i++) {
				alignedFeature.getAnnotations().add(new Annotation(ranked.get(i).getKey(), i + 1, alignedFeature));
			}
			alignedFeatures.add(alignedFeature);
		}

		for (ProteinView protein : allProteins) {
			if (protein.hasQuantificationData(this)) {
				proteins.add(protein);
			} else {
				for (PeptideView peptide : protein.getPeptides()) {
					peptide.getProteins().remove(protein);
				}
			}
		}
		classifyProteins();
	}

	/**
	 * Proteins with the same peptides form a group. A protein with a peptide that no other group has is primary, or
	 * indistinguishable when its group holds more proteins; the others are secondary.
	 */
	private void classifyProteins() {
		for (ProteinView protein : proteins) {
			String group = protein.getDistinctPeptideListAsString();
			int groupSize = 0;
			for (ProteinView other : proteins) {
				if (other.getDistinctPeptideListAsString().equals(group)) {
					groupSize++;
				}
			}
			boolean hasGroupSpecificPeptide = false;
			for (PeptideView peptide : protein.getPeptides()) {
				boolean groupSpecific = true;
				for (ProteinView other : peptide.getProteins()) {
					groupSpecific &= other.getDistinctPeptideListAsString().equals(group);
				}
				hasGroupSpecificPeptide |= groupSpecific;
			}
			if (!hasGroupSpecificPeptide) {
				protein.setClassification(Constants.CLASSIFICATION_SECONDARY);
			} else if (groupSize > 1) {
				protein.setClassification(Constants.CLASSIFICATION_INDISTINGUISHABLE);
			} else {
				protein.setClassification(Constants.CLASSIFICATION_PRIMARY);
			}
		}
	}

	/**
	 * Infers each secondary protein: a quantified peptide of it none of whose rank 1 features lies in the largest
	 * cluster of a primary or indistinguishable protein that shares it is an inference peptide of it. A peptide that is
	 * an inference peptide of several proteins stays with its best scoring one. A secondary protein is then inferred
	 * with inference peptides, not evidenced without, and unknown without quantified peptides.
	 */
	public void inferSecondaryProteins(CorrelationCache correlationCache) {
		for (ProteinView protein : proteins) {
			if (!protein.getClassification().equals(Constants.CLASSIFICATION_SECONDARY)) {
				continue;
			}
			for (PeptideView peptide : protein.getQuantifiedPeptides(this)) {
				boolean inLargestCluster = false;
				for (Cluster cluster : getLargestClustersOfSharingProteins(peptide)) {
					for (AlignedFeature feature : getAlignedFeatureItemsWherePeptideIsRank1(peptide)) {
						inLargestCluster |= feature.getClusters().contains(cluster);
					}
				}
				if (!inLargestCluster) {
					peptide.setInferenceScore(protein, getPeptideInferenceScore(peptide, correlationCache));
					protein.getInferencePeptides().add(peptide);
				}
			}
		}
		for (PeptideView peptide : peptides) {
			for (ProteinView protein : peptide.keepBestInferredProteinOnly()) {
				protein.getInferencePeptides().remove(peptide);
			}
		}
		for (ProteinView protein : proteins) {
			if (protein.getClassification().equals(Constants.CLASSIFICATION_SECONDARY)) {
				protein.setInferenceResult(protein.getQuantifiedPeptides(this).isEmpty() ? Constants.INFERENCE_UNKNOWN
						: protein.getInferencePeptides().isEmpty() ? Constants.INFERENCE_NOTEVIDENCED : Constants.INFERENCE_INFERRED);
			}
		}
	}

	/**
	 * 1 minus the best correlation of the peptide's rank 1 features with the largest clusters of the primary and
	 * indistinguishable proteins that share it (1 without such clusters).
	 */
	public double getPeptideInferenceScore(PeptideView peptide, CorrelationCache correlationCache) {
		double best = 0;
		boolean found = false;
		for (Cluster cluster : getLargestClustersOfSharingProteins(peptide)) {
			for (AlignedFeature feature : getAlignedFeatureItemsWherePeptideIsRank1(peptide)) {
				double correlation = correlationCache.getCorrelation(Collections.singletonList(feature), cluster.getItems());
				best = found ? Math.max(best, correlation) : correlation;
				found = true;
			}
		}
		return 1 - best;
	}

	private List<Cluster> getLargestClustersOfSharingProteins(PeptideView peptide) {
		List<Cluster> result = new ArrayList<Cluster>();
		for (ProteinView protein : peptide.getProteins()) {
			List<Cluster> clusters = proteinClusters.get(protein);
			if (protein.getClassification().equals(Constants.CLASSIFICATION_SECONDARY) || clusters == null) {
				continue;
			}
			Cluster largest = clusters.get(0);
			for (Cluster cluster : clusters) {
				if (cluster.getItems().size() > largest.getItems().size()) {
					largest = cluster;
				}
			}
			result.add(largest);
		}
		return result;
	}

	public List<String> getSampleNames() {
		return sampleNames;
	}

	public IdentificationsView getIdentificationsView() {
		return identificationsView;
	}

	public PeptideRelationsMap getPeptideRelationsMap() {
		return peptideRelationsMap;
	}

	/**
	 * The proteins with quantified peptides, by accession.
	 */
	public List<ProteinView> getProteins() {
		return proteins;
	}

	/**
	 * @param includeFilteredOut whether the proteins without quantified peptides are included
	 */
	public List<ProteinView> getProteinsAsList(boolean includeFilteredOut) {
		return new ArrayList<ProteinView>(includeFilteredOut ? allProteins : proteins);
	}

	public List<PeptideView> getPeptides() {
		return peptides;
	}

	/**
	 * Whether the peptide is rank 1 on a feature whose expression data are not all zero.
	 */
	public boolean hasQuantification(PeptideView peptide) {
		for (AlignedFeature feature : getAlignedFeatureItemsWherePeptideIsRank1(peptide)) {
			if (!Utils.allZerosOrNaN(feature.getExpressionData())) {
				return true;
			}
		}
		return false;
	}

	public List<AlignedFeature> getAlignedFeatureItemsWherePeptideIsRank1(PeptideView peptide) {
		return getActiveRank1AlignedFeatureItems(Collections.singletonList(peptide));
	}

	/**
	 * The aligned features whose rank 1 annotation is one of the peptides.
	 */
	public List<AlignedFeature> getActiveRank1AlignedFeatureItems(List<PeptideView> rank1Peptides) {
		List<AlignedFeature> result = new ArrayList<AlignedFeature>();
		for (AlignedFeature feature : alignedFeatures) {
			for (Annotation annotation : feature.getActiveAnnotations()) {
				if (rank1Peptides.contains(annotation.getPeptide()) && !result.contains(feature)) {
					result.add(feature);
				}
			}
		}
		return result;
	}

	public void setClustersForProtein(ProteinView protein, List<Cluster> clusters) {
		proteinClusters.put(protein, clusters);
	}

	public void registerClustersForAlignedFeatures(List<Cluster> clusters) {
		for (Cluster cluster : clusters) {
			for (AlignedFeature feature : cluster.getItems()) {
				feature.getClusters().add(cluster);
			}
		}
	}

	/**
	 * The best correlation of the annotation's aligned feature with the rank 1 features of the siblings of its
	 * peptide (0 without such features).
	 */
	public double getBestSiblingCorrelation(Annotation annotation) {
		double best = 0;
		boolean found = false;
		for (PeptideView sibling : annotation.getPeptide().getSiblings(peptideRelationsMap)) {
			for (AlignedFeature feature : getAlignedFeatureItemsWherePeptideIsRank1(sibling)) {
				double correlation = MathUtils.getCorrelation(annotation.getAlignedFeature().getExpressionData(), feature.getExpressionData(), true);
				best = found ? Math.max(best, correlation) : correlation;
				found = true;
			}
		}
		return best;
	}
}
