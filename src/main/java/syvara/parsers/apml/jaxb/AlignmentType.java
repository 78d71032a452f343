/*
 * JAXB binding of an APML alignment: a list of sources and the aligned features, where each
 * aligned feature holds one feature per source. Both children are required elements and are
 * written in the order set by propOrder.
 */
package syvara.parsers.apml.jaxb;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An alignment: the list of its sources and the aligned features.
 */
@XmlType(name = "AlignmentType", propOrder = {"featureSourceList", "alignedFeatures"})
public class AlignmentType {

    @XmlElement(name = "feature_source_list", required = true)
    protected FeatureSourceList featureSourceList;
    @XmlElement(name = "aligned_features", required = true)
    protected AlignedFeatures alignedFeatures;

    public FeatureSourceList getFeatureSourceList() {
        return featureSourceList;
    }

    public AlignedFeatures getAlignedFeatures() {
        return alignedFeatures;
    }

    @XmlType(name = "")
    public static class FeatureSourceList {

        protected List<Source> source;
        @XmlAttribute(name = "count")
        protected Integer count;

        /**
         * Creates the list on first use, so callers never see null and can add sources straight to
         * the returned live list.
         */
        public List<Source> getSource() {
            if (source == null) {
                source = new ArrayList<Source>();
            }
            return source;
        }

        @XmlType(name = "")
        public static class Source {

            @XmlAttribute(name = "id")
            protected BigInteger id;
            @XmlAttribute(name = "location", required = true)
            protected String location;

            /**
             * The source attribute of each per-source aligned feature names one of these
             * locations.
             */
            public String getLocation() {
                return location;
            }

            public void setLocation(String value) {
                this.location = value;
            }
        }
    }

    @XmlType(name = "")
    public static class AlignedFeatures {

        @XmlElement(name = "aligned_feature")
        protected List<AlignedFeatureType> alignedFeature;
        @XmlAttribute(name = "count")
        protected Integer count;

        /**
         * The same lazy, live list as the source list; ApmlInput iterates it directly.
         */
        public List<AlignedFeatureType> getAlignedFeature() {
            if (alignedFeature == null) {
                alignedFeature = new ArrayList<AlignedFeatureType>();
            }
            return alignedFeature;
        }

        /**
         * count is a separate attribute that nothing ties to the list's size. A caller that fills
         * the list sets it here to keep the two in step.
         */
        public void setCount(Integer value) {
            this.count = value;
        }
    }
}
