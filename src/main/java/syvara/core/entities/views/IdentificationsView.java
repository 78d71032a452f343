package syvara.core.entities.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

/**
 * A view of a set of identifications (the annotations of a list of features): the identifications of each peptide.
 */
public class IdentificationsView {

	private Map<String, List<Ppid>> peptidePpids = new HashMap<String, List<Ppid>>();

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
			}
		}
	}

	/**
	 * The identifications of each peptide sequence of the view.
	 */
	public Map<String, List<Ppid>> getPeptidePpids() {
		return peptidePpids;
	}
}
