package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature (an MS1 peak, or the precursor of an identified spectrum) with the peptide identifications that annotate it.
 */
public class AnnotatedFeatureCoordinate {

	public double mz;
	public double rt;
	public double intensity;
	public String sourceName;
	/** the object that this feature was read from, e.g. the JAXB feature of an APML file */
	public Object inputRef;
	/** the aligned feature (AlignedFeatureType) that this feature belongs to; alignments only */
	public Object alignmentRef;
	public boolean generatedFromOtherChargeState = false;

	private int chargeState;
	private List<Ppid> annotations = new ArrayList<Ppid>();

	public List<Ppid> getAnnotations() {
		return annotations;
	}

	public int getChargeState() {
		return chargeState;
	}

	public void setChargeState(int chargeState) {
		this.chargeState = chargeState;
	}

	/**
	 * Adds the annotations to this feature, with the owner as the feature that each of them annotates.
	 * @param copy when true, copies of the annotations are added, so that changing them leaves the originals as they were
	 */
	public void addParsedAnnotations(List<Ppid> ppids, AnnotatedFeatureCoordinate owner, boolean copy) {
		for (Ppid ppid : ppids) {
			Ppid added = copy ? new Ppid(ppid) : ppid;
			added.source = owner;
			annotations.add(added);
		}
	}

	/**
	 * A peptide identification: the peptide, its scores and proteins and where the annotation came from.
	 */
	public static class Ppid {

		public String peptideSequence;
		public double theoreticalMz;
		public List<Ms2SearchScore> ms2SearchScores = new ArrayList<Ms2SearchScore>();
		public List<Ms2SearchScore> ms2SearchStatisticalMeasures = new ArrayList<Ms2SearchScore>();
		public List<Protein> proteins = new ArrayList<Protein>();
		public List<Modification> modifications = new ArrayList<Modification>();
		/** IsoFix: the longer peptide that this one is an in-source decay product of */
		public Ppid decaySource;
		/** IsoFix: the longer peptide that this one derives from, found through the proteins of a FASTA file */
		public Ppid generalSource;

		private int chargeStateTheoreticalMz;
		private AnnotatedFeatureCoordinate source;
		private String annotationSource;
		private String annotationSourceType;
		private double annotationSourcePrecursorMz;
		private int annotationSourceCharge;
		private double annotationSourceScanRt;
		private double annotationCorrectedDeltaRt;

		/**
		 * @param annotationSource the MS/MS data that the annotation came from, or null
		 * @param annotationSourcePrecursorMz 0 when unknown
		 * @param annotationSourceCharge 0 when unknown
		 * @param annotationSourceScanRt NaN when unknown
		 * @param annotationCorrectedDeltaRt NaN when unknown
		 */
		public Ppid(AnnotatedFeatureCoordinate source, String annotationSource, String annotationSourceType,
				double annotationSourcePrecursorMz, int annotationSourceCharge, double annotationSourceScanRt,
				double annotationCorrectedDeltaRt) {
			this.source = source;
			this.annotationSource = annotationSource;
			this.annotationSourceType = annotationSourceType;
			this.annotationSourcePrecursorMz = annotationSourcePrecursorMz;
			this.annotationSourceCharge = annotationSourceCharge;
			this.annotationSourceScanRt = annotationSourceScanRt;
			this.annotationCorrectedDeltaRt = annotationCorrectedDeltaRt;
		}

		private Ppid(Ppid other) {
			this(other.source, other.annotationSource, other.annotationSourceType, other.annotationSourcePrecursorMz,
					other.annotationSourceCharge, other.annotationSourceScanRt, other.annotationCorrectedDeltaRt);
			peptideSequence = other.peptideSequence;
			theoreticalMz = other.theoreticalMz;
			chargeStateTheoreticalMz = other.chargeStateTheoreticalMz;
			ms2SearchScores.addAll(other.ms2SearchScores);
			ms2SearchStatisticalMeasures.addAll(other.ms2SearchStatisticalMeasures);
			proteins.addAll(other.proteins);
			modifications.addAll(other.modifications);
		}

		/**
		 * The feature that this identification annotates.
		 */
		public AnnotatedFeatureCoordinate getSource() {
			return source;
		}

		public int getChargeStateTheoreticalMz() {
			return chargeStateTheoreticalMz;
		}

		public void setChargeStateTheoreticalMz(int chargeStateTheoreticalMz) {
			this.chargeStateTheoreticalMz = chargeStateTheoreticalMz;
		}

		public String getAnnotationSource() {
			return annotationSource;
		}

		public String getAnnotationSourceType() {
			return annotationSourceType;
		}

		public double getAnnotationSourcePrecursorMz() {
			return annotationSourcePrecursorMz;
		}

		public int getAnnotationSourceCharge() {
			return annotationSourceCharge;
		}

		public double getAnnotationSourceScanRt() {
			return annotationSourceScanRt;
		}

		public double getAnnotationCorrectedDeltaRt() {
			return annotationCorrectedDeltaRt;
		}

		/**
		 * A modification of the peptide: its position (a residue number or one of the Constants.MODIFICATION_POSITION_CODE_*) and mass.
		 */
		public static class Modification {

			public String position;
			public double mass;

			public Modification(String position, double mass) {
				this.position = position;
				this.mass = mass;
			}
		}
	}

	/**
	 * A score of an MS/MS search (or a statistical measure such as expect): its name, value and the type of search that gave it.
	 */
	public static class Ms2SearchScore {

		public String name;
		public String value;
		private String type;

		public Ms2SearchScore(String name, String value, String type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}
}
