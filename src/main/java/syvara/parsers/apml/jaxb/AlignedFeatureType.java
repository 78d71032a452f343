package syvara.parsers.apml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An aligned feature: its consensus coordinate and the features of the sources that were aligned into it.
 */
@XmlType(name = "AlignedFeatureType", propOrder = {"features"})
public class AlignedFeatureType extends FeatureType {

    @XmlElement(required = true)
    protected Features features;

    public Features getFeatures() {
        return features;
    }

    @XmlType(name = "")
    public static class Features {

        protected List<Feature> feature;
        @XmlAttribute(name = "count")
        protected Integer count;

        public List<Feature> getFeature() {
            if (feature == null) {
                feature = new ArrayList<Feature>();
            }
            return feature;
        }

        /**
         * The feature of one source (the location of a feature_source_list source).
         */
        @XmlType(name = "")
        public static class Feature extends FeatureType {

            @XmlAttribute(name = "source", required = true)
            protected String source;

            public String getSource() {
                return source;
            }

            public void setSource(String value) {
                this.source = value;
            }
        }
    }
}
