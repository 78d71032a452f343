/*
 * Turns an APML object model into a flat list of AnnotatedFeatureCoordinate. parseApmlPeaks walks
 * the peak lists and then the alignment, and passes each feature to addFeature with its source
 * name and, for alignment features, the enclosing aligned feature. addFeature copies the
 * coordinate, turns the kept ppids into Ppid objects through toPpid, and either drops the feature
 * or hands it to InputUtils.addFeatureToResult. The source override and the peptide filter are set
 * once in the constructor and apply to every call.
 */
package syvara.io;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeatureType.Features.Feature;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.CoordinateType;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType;

/**
 * Reads the features of an APML object model, of its peak lists or of its alignment, as annotated features.
 */
public class ApmlInput {

	private String sourceName;
	/**
	 * Checked with List.contains, so a ppid is kept only on an exact, case-sensitive sequence
	 * match.
	 */
	private List<String> specificPpid;

	/**
	 * @param sourceName the source name to give every feature, or null for the source that the file names
	 * @param specificPpid the peptide sequences to read, or null for all
	 */
	public ApmlInput(String sourceName, List<String> specificPpid) {
		this.sourceName = sourceName;
		this.specificPpid = specificPpid;
	}

	/**
	 * @param possibleChargeStates each feature is also added at each of these charge states (see InputUtils.addFeatureToResult), or null
	 * @param includeUnannotated whether the features without annotations are read too
	 * @return one annotated feature per feature of the file (with the alignment's aligned feature as alignmentRef)
	 */
	public List<AnnotatedFeatureCoordinate> parseApmlPeaks(Apml apml, int[] possibleChargeStates, boolean includeUnannotated) {
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		Apml.Data data = apml.getData();
		// Both sections are optional and are read independently. When a file holds both, the
		// peak-list features come first in the result, followed by the alignment's features.
		if (data.getPeakLists() != null) {
			for (Apml.Data.PeakLists.PeakList peakList : data.getPeakLists().getPeakList()) {
				for (FeatureType feature : peakList.getFeatures().getFeature()) {
					// Peak-list features belong to no aligned feature, so alignmentRef stays null
					// for them.
					addFeature(result, feature, peakList.getSource(), null, possibleChargeStates, includeUnannotated);
				}
			}
		}
		if (data.getAlignment() != null) {
			for (AlignedFeatureType alignedFeature : data.getAlignment().getAlignedFeatures().getAlignedFeature()) {
				for (Feature feature : alignedFeature.getFeatures().getFeature()) {
					// Here the source comes from each feature's own attribute, while in peak lists
					// it sits on the list.
					addFeature(result, feature, feature.getSource(), alignedFeature, possibleChargeStates, includeUnannotated);
				}
			}
		}
		return result;
	}

	private void addFeature(List<AnnotatedFeatureCoordinate> result, FeatureType feature, String source,
			AlignedFeatureType alignedFeature, int[] possibleChargeStates, boolean includeUnannotated) {
		CoordinateType coordinate = feature.getCoordinate();
		AnnotatedFeatureCoordinate afc = new AnnotatedFeatureCoordinate();
		afc.mz = coordinate.getMz();
		afc.rt = coordinate.getRt();
		// Absent optional attributes become 0, so a feature with no charge attribute reaches the
		// result with charge state 0.
		afc.intensity = coordinate.getIntensity() != null ? coordinate.getIntensity() : 0;
		afc.setChargeState(coordinate.getCharge() != null ? coordinate.getCharge() : 0);
		afc.sourceName = sourceName != null ? sourceName : source;
		afc.inputRef = feature;
		afc.alignmentRef = alignedFeature;

		List<Ppid> ppids = new ArrayList<Ppid>();
		if (feature.getPpids() != null) {
			for (PpidCollectionType.Ppid apmlPpid : feature.getPpids().getPpid()) {
				// Example: with specificPpid holding only "PEPTIDE", a feature annotated only with
				// "ABCK" ends up with an empty list here.
				if (specificPpid == null || specificPpid.contains(apmlPpid.getPeptideSequence())) {
					ppids.add(toPpid(apmlPpid, afc));
				}
			}
		}
		// A feature whose ppids were all filtered out counts as unannotated. It is skipped, or,
		// with includeUnannotated, it is kept with no annotations.
		if (ppids.size() == 0 && !includeUnannotated) {
			return;
		}
		afc.addParsedAnnotations(ppids, afc, false);
		InputUtils.addFeatureToResult(result, afc, possibleChargeStates);
	}

	private static Ppid toPpid(PpidCollectionType.Ppid apmlPpid, AnnotatedFeatureCoordinate afc) {
		// Missing annotation-source values default to 0 for precursor m/z and charge, and to NaN
		// for scan rt and corrected delta rt, so absent times stay distinct from a real 0.
		Ppid ppid = new Ppid(afc, apmlPpid.getAnnotationSource(), apmlPpid.getAnnotationSourceType(),
				valueOf(apmlPpid.getAnnotationSourcePrecursorMz(), 0),
				apmlPpid.getAnnotationSourceCharge() != null ? apmlPpid.getAnnotationSourceCharge() : 0,
				valueOf(apmlPpid.getAnnotationSourceScanRt(), Double.NaN),
				valueOf(apmlPpid.getAnnotationCorrectedDeltaRt(), Double.NaN));
		ppid.peptideSequence = apmlPpid.getPeptideSequence();
		ppid.theoreticalMz = valueOf(apmlPpid.getTheoreticalMz(), 0);
		// Without its own charge, the ppid takes the feature's charge state, which is itself 0
		// when the coordinate has none.
		ppid.setChargeStateTheoreticalMz(apmlPpid.getCharge() != null ? apmlPpid.getCharge() : afc.getChargeState());
		for (PpidCollectionType.Ppid.Ms2SearchScore score : apmlPpid.getMs2SearchScore()) {
			ppid.ms2SearchScores.add(new Ms2SearchScore(score.getName(), score.getValue(), score.getType()));
		}
		// Statistical measures use the same class as scores but go to a separate list, with their
		// values kept as strings.
		for (PpidCollectionType.Ppid.Ms2SearchScore measure : apmlPpid.getMs2SearchStatisticalMeasure()) {
			ppid.ms2SearchStatisticalMeasures.add(new Ms2SearchScore(measure.getName(), measure.getValue(), measure.getType()));
		}
		// The proteins and modifications wrappers can be null, unlike the score lists, whose
		// getters never return null.
		if (apmlPpid.getProteins() != null) {
			for (PpidCollectionType.Ppid.Proteins.Protein protein : apmlPpid.getProteins().getProtein()) {
				ppid.proteins.add(new Protein(protein.getAccessionNum(), protein.getSequence()));
			}
		}
		if (apmlPpid.getModifications() != null) {
			for (PpidCollectionType.Ppid.Modifications.Modification modification : apmlPpid.getModifications().getModification()) {
				ppid.modifications.add(new Ppid.Modification(modification.getPosition(), valueOf(modification.getMass(), 0)));
			}
		}
		return ppid;
	}

	private static double valueOf(Double value, double absent) {
		return value != null ? value : absent;
	}
}
