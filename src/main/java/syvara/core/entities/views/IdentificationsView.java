package syvara.core.entities.views;

import com.mitaren.general.CustomDescriptiveStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;

/**
 * A view of a set of identifications (the annotations of a list of features): the identifications of each peptide
 * and the coverage of each protein by the view's peptides.
 */
public class IdentificationsView {

	private Map<String, List<Ppid>> peptidePpids = new HashMap<String, List<Ppid>>();
	private Map<String, ProteinTemplateInfo> proteinCoverageMap = new HashMap<String, ProteinTemplateInfo>();
	private CustomDescriptiveStatistics proteinCoverageStatistics = new CustomDescriptiveStatistics();

	/**
	 * @param includeOtherChargeStateCopies whether the copies of features at other charge states (see
	 *        InputUtils.addFeatureToResult) count too
	 */
	public void initProteinStatsAndMatchMaps(List<AnnotatedFeatureCoordinate> features, boolean includeOtherChargeStateCopies) {
		for (AnnotatedFeatureCoordinate feature : features) {
			if (feature.generatedFromOtherChargeState && !includeOtherChargeStateCopies) {
				continue;
			}
			for (Ppid ppid : feature.getAnnotations()) {
				List<Ppid> ppids = peptidePpids.get(ppid.peptideSequence);
				if (ppids == null) {
					ppids = new ArrayList<Ppid>();
					peptidePpids.put(ppid.peptideSequence, ppids);
				}
				ppids.add(ppid);
				for (Protein protein : ppid.proteins) {
					ProteinTemplateInfo info = proteinCoverageMap.get(protein.getAccessionNum());
					if (info == null) {
						info = new ProteinTemplateInfo(protein.getSequence());
						proteinCoverageMap.put(protein.getAccessionNum(), info);
					}
					info.addPeptide(ppid.peptideSequence);
				}
			}
		}
		for (ProteinTemplateInfo info : proteinCoverageMap.values()) {
			proteinCoverageStatistics.addValue(info.getProteinCoverage());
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
	 * The statistics of the coverages of the view's proteins.
	 */
	public CustomDescriptiveStatistics getProteinCoverageStatistics() {
		return proteinCoverageStatistics;
	}
}
