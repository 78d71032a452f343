/*
 * JAXB binding of a feature's ppids element and of each peptide identification in it. Repeated
 * children are lists created lazily by their getters. The proteins and modifications wrappers are
 * single objects that stay null when absent. Optional numeric attributes are boxed, so a missing
 * attribute is null, and ApmlInput replaces such nulls with 0 or NaN.
 */
package syvara.parsers.apml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The peptide identifications (ppids) of a feature.
 */
@XmlType(name = "PpidCollectionType", propOrder = {"ppid"})
public class PpidCollectionType {

    protected List<Ppid> ppid;
    @XmlAttribute(name = "count")
    protected Integer count;

    // Never null. The returned list is live, so adding to it adds ppids to the element.
    public List<Ppid> getPpid() {
        if (ppid == null) {
            ppid = new ArrayList<Ppid>();
        }
        return ppid;
    }

    // count is not derived from the list; it is written only as set here.
    public void setCount(Integer value) {
        this.count = value;
    }

    /**
     * A peptide identification: the peptide, its scores, proteins and modifications and, optionally, where the
     * annotation came from (the MS/MS source, its type, precursor m/z, charge, scan rt and corrected delta rt).
     */
    @XmlType(name = "", propOrder = {"ms2SearchScore", "ms2SearchStatisticalMeasure", "proteins", "modifications"})
    public static class Ppid {

        // Scores and statistical measures share the Ms2SearchScore class and differ only in their
        // element names.
        @XmlElement(name = "ms2_search_score")
        protected List<Ms2SearchScore> ms2SearchScore;
        @XmlElement(name = "ms2_search_statistical_measure")
        protected List<Ms2SearchScore> ms2SearchStatisticalMeasure;
        // Unlike the score lists, these wrappers are plain fields, so callers must check for null,
        // as ApmlInput does.
        protected Proteins proteins;
        protected Modifications modifications;
        // The only required attribute. ApmlInput filters ppids on it and copies it to the
        // identification.
        @XmlAttribute(name = "peptide_sequence", required = true)
        protected String peptideSequence;
        // Optional. ApmlInput turns a null theoretical m/z into 0, and a null charge makes the
        // identification fall back to the feature's charge.
        @XmlAttribute(name = "theoretical_mz")
        protected Double theoreticalMz;
        @XmlAttribute(name = "charge")
        protected Integer charge;
        // The annotation_source attributes describe where the identification came from. Each is
        // optional and is null when absent.
        @XmlAttribute(name = "annotation_source")
        protected String annotationSource;
        @XmlAttribute(name = "annotation_source_type")
        protected String annotationSourceType;
        @XmlAttribute(name = "annotation_source_precursor_mz")
        protected Double annotationSourcePrecursorMz;
        @XmlAttribute(name = "annotation_source_charge")
        protected Integer annotationSourceCharge;
        @XmlAttribute(name = "annotation_source_scan_rt")
        protected Double annotationSourceScanRt;
        @XmlAttribute(name = "annotation_corrected_delta_rt")
        protected Double annotationCorrectedDeltaRt;

        // Created lazily and live, like the other list getters here.
        public List<Ms2SearchScore> getMs2SearchScore() {
            if (ms2SearchScore == null) {
                ms2SearchScore = new ArrayList<Ms2SearchScore>();
            }
            return ms2SearchScore;
        }

        public List<Ms2SearchScore> getMs2SearchStatisticalMeasure() {
            if (ms2SearchStatisticalMeasure == null) {
                ms2SearchStatisticalMeasure = new ArrayList<Ms2SearchScore>();
            }
            return ms2SearchStatisticalMeasure;
        }

        public Proteins getProteins() {
            return proteins;
        }

        // Takes a wrapper such as the one OutputUtils.getApmlProteinHits builds, and replaces any
        // earlier proteins of the ppid.
        public void setProteins(Proteins value) {
            this.proteins = value;
        }

        public Modifications getModifications() {
            return modifications;
        }

        public String getPeptideSequence() {
            return peptideSequence;
        }

        public void setPeptideSequence(String value) {
            this.peptideSequence = value;
        }

        public Double getTheoreticalMz() {
            return theoreticalMz;
        }

        public Integer getCharge() {
            return charge;
        }

        public String getAnnotationSource() {
            return annotationSource;
        }

        public String getAnnotationSourceType() {
            return annotationSourceType;
        }

        public Double getAnnotationSourcePrecursorMz() {
            return annotationSourcePrecursorMz;
        }

        public Integer getAnnotationSourceCharge() {
            return annotationSourceCharge;
        }

        public Double getAnnotationSourceScanRt() {
            return annotationSourceScanRt;
        }

        public Double getAnnotationCorrectedDeltaRt() {
            return annotationCorrectedDeltaRt;
        }

        /**
         * A score of the MS/MS search (or a statistical measure, e.g. expect), with the type of search that gave it.
         */
        @XmlType(name = "")
        public static class Ms2SearchScore {

            @XmlAttribute(name = "name", required = true)
            protected String name;
            /**
             * Kept as text and never parsed here, so non-numeric values pass through unchanged.
             */
            @XmlAttribute(name = "value", required = true)
            protected String value;
            /**
             * The optional type of the search that gave the value; null when absent.
             */
            @XmlAttribute(name = "type")
            protected String type;

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }

            public String getType() {
                return type;
            }
        }

        @XmlType(name = "")
        public static class Proteins {

            protected List<Protein> protein;

            /**
             * Never null once called, even when the file had an empty proteins element.
             */
            public List<Protein> getProtein() {
                if (protein == null) {
                    protein = new ArrayList<Protein>();
                }
                return protein;
            }

            @XmlType(name = "")
            public static class Protein {

                @XmlAttribute(name = "accession_num", required = true)
                protected String accessionNum;
                /**
                 * Optional and null when the file gives no sequence. OutputUtils writes a null
                 * sequence back as an absent attribute.
                 */
                @XmlAttribute(name = "sequence")
                protected String sequence;

                public String getAccessionNum() {
                    return accessionNum;
                }

                public void setAccessionNum(String value) {
                    this.accessionNum = value;
                }

                public String getSequence() {
                    return sequence;
                }

                public void setSequence(String value) {
                    this.sequence = value;
                }
            }
        }

        @XmlType(name = "")
        public static class Modifications {

            protected List<Modification> modification;

            public List<Modification> getModification() {
                if (modification == null) {
                    modification = new ArrayList<Modification>();
                }
                return modification;
            }

            @XmlType(name = "")
            public static class Modification {

                /**
                 * The position is text rather than an index, and ApmlInput copies it as-is into
                 * Ppid.Modification.
                 */
                @XmlAttribute(name = "position")
                protected String position;
                /**
                 * Boxed; ApmlInput uses a mass of 0 when the attribute is absent.
                 */
                @XmlAttribute(name = "mass")
                protected Double mass;

                public String getPosition() {
                    return position;
                }

                public Double getMass() {
                    return mass;
                }
            }
        }
    }
}
