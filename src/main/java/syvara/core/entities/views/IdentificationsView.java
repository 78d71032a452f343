package syvara.core.entities.views;

import com.mitaren.general.CustomDescriptiveStatistics;
import com.mitaren.general.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.io.InputUtils;

/**
 * A view of a set of identifications (the annotations of a list of features): the identifications of each peptide
 * with their standard scores, the coverage of each protein by the view's peptides, and the views of the proteins and
 * peptides.
 */
public class IdentificationsView {

	private Map<String, List<Ppid>> peptidePpids = new HashMap<String, List<Ppid>>();
	private Map<String, ProteinTemplateInfo> proteinCoverageMap = new HashMap<String, ProteinTemplateInfo>();
	private CustomDescriptiveStatistics proteinCoverageStatistics = new CustomDescriptiveStatistics();
	private Hashtable<String, ProteinView> proteinViewMap = new Hashtable<String, ProteinView>();
	/** the first sequence given for each accession: APML may state it on any occurrence of the protein */
	private Map<String, String> proteinSequences = new HashMap<String, String>();

	/**
	 * @param includeOtherChargeStateCopies whether the copies of features at other charge states (see
	 *        InputUtils.addFeatureToResult) count too
	 */
	public void initProteinStatsAndMatchMaps(List<AnnotatedFeatureCoordinate> features, boolean includeOtherChargeStateCopies) {
		// The sequences are gathered from every feature first, the charge-state copies too, so a
		// protein gets its sequence even when it is stated only on a feature that the next loop
		// skips.
		for (AnnotatedFeatureCoordinate feature : features) {
			for (Ppid ppid : feature.getAnnotations()) {
				for (Protein protein : ppid.proteins) {
					proteinSequences.putIfAbsent(protein.getAccessionNum(), protein.getSequence());
				}
			}
		}
		for (AnnotatedFeatureCoordinate feature : features) {
			if (feature.generatedFromOtherChargeState && !includeOtherChargeStateCopies) {
				continue;
			}
			for (Ppid ppid : feature.getAnnotations()) {
				// Each annotation is appended, so a peptide identified on several features has
				// several entries.
				List<Ppid> ppids = peptidePpids.get(ppid.peptideSequence);
				if (ppids == null) {
					ppids = new ArrayList<Ppid>();
					peptidePpids.put(ppid.peptideSequence, ppids);
				}
				ppids.add(ppid);
				for (Protein protein : ppid.proteins) {
					ProteinTemplateInfo info = proteinCoverageMap.get(protein.getAccessionNum());
					if (info == null) {
						// The sequence is null when no occurrence of the protein stated one.
						info = new ProteinTemplateInfo(proteinSequences.get(protein.getAccessionNum()));
						proteinCoverageMap.put(protein.getAccessionNum(), info);
					}
					info.addPeptide(ppid.peptideSequence);
				}
			}
		}
		for (ProteinTemplateInfo info : proteinCoverageMap.values()) {
			// One value for each protein, whatever the number of its peptides.
			proteinCoverageStatistics.addValue(info.getProteinCoverage());
		}
		// Runs after the coverage map is full, because each protein view takes its coverage entry.
		initProteinViews();
	}

	private void initProteinViews() {
		// The statistics are pooled per score key over all identifications, so each standard score
		// compares a value with the others of the same key.
		Map<String, CustomDescriptiveStatistics> scoreStatistics = new HashMap<String, CustomDescriptiveStatistics>();
		for (List<Ppid> ppids : peptidePpids.values()) {
			for (Ppid ppid : ppids) {
				for (Ms2SearchScore score : ppid.ms2SearchScores) {
					String key = InputUtils.getScoreKey(score);
					// The key is created even when none of its values parses.
					if (scoreStatistics.get(key) == null) {
						scoreStatistics.put(key, new CustomDescriptiveStatistics());
					}
					try {
						scoreStatistics.get(key).addValue(Double.parseDouble(score.value));
					} catch (Exception e) {
						// non-numeric values are treated as missing
					}
				}
			}
		}
		for (Map.Entry<String, List<Ppid>> entry : peptidePpids.entrySet()) {
			PeptideView peptide = new PeptideView(entry.getKey());
			for (Ppid ppid : entry.getValue()) {
				double sum = 0;
				for (Ms2SearchScore score : ppid.ms2SearchScores) {
					try {
						sum += MathUtils.getStandardScore(Double.parseDouble(score.value), scoreStatistics.get(InputUtils.getScoreKey(score)));
					} catch (Exception e) {
						// a missing value adds nothing
					}
				}
				// The sum is divided by all the scores, unparseable ones too, so z-scores of 1.2
				// and an unparseable value average 0.6; with no scores the value is 0.
				peptide.stdScores.put(ppid, ppid.ms2SearchScores.isEmpty() ? 0 : sum / ppid.ms2SearchScores.size());
				for (Protein protein : ppid.proteins) {
					ProteinView proteinView = proteinViewMap.get(protein.getAccessionNum());
					if (proteinView == null) {
						proteinView = new ProteinView(protein.getAccessionNum(), proteinSequences.get(protein.getAccessionNum()), proteinCoverageMap.get(protein.getAccessionNum()));
						proteinViewMap.put(protein.getAccessionNum(), proteinView);
					}
					// The check keeps each peptide and protein pair linked once even when several
					// identifications of the peptide name the same protein; both sides are updated
					// together so the links stay mutual.
					if (!peptide.getProteins().contains(proteinView)) {
						peptide.getProteins().add(proteinView);
						proteinView.getPeptides().add(peptide);
					}
				}
			}
		}
	}

	/**
	 * The identifications of each peptide sequence of the view.
	 */
	public Map<String, List<Ppid>> getPeptidePpids() {
		return peptidePpids;
	}

	/**
	 * The coverage of each protein (by accession) by the peptides of the view.
	 */
	public Map<String, ProteinTemplateInfo> getProteinCoverageMap() {
		return proteinCoverageMap;
	}

	/**
	 * The view of each protein, by accession.
	 */
	public Hashtable<String, ProteinView> getProteinViewMap() {
		return proteinViewMap;
	}

	/**
	 * The statistics of the coverages of the view's proteins.
	 */
	public CustomDescriptiveStatistics getProteinCoverageStatistics() {
		return proteinCoverageStatistics;
	}
}
