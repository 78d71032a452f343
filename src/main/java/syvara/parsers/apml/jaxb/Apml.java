/*
 * JAXB binding of an APML root element. Its data element holds peak lists, an alignment, or both.
 * Each child is null when absent, which ApmlInput checks before reading. The lists nested below
 * are created lazily by their getters.
 */
package syvara.parsers.apml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element of an APML file: its data hold peak lists or an alignment.
 */
@XmlRootElement(name = "apml")
@XmlType(name = "")
public class Apml {

    @XmlElement(required = true)
    protected Data data;
    @XmlAttribute(name = "version")
    protected String version;

    /**
     * The field stays null when the element is missing from the file, since JAXB does not enforce
     * required by itself.
     */
    public Data getData() {
        return data;
    }

    /**
     * propOrder writes peak_lists before alignment.
     */
    @XmlType(name = "", propOrder = {"peakLists", "alignment"})
    public static class Data {

        @XmlElement(name = "peak_lists")
        protected PeakLists peakLists;
        protected AlignmentType alignment;

        public PeakLists getPeakLists() {
            return peakLists;
        }

        public AlignmentType getAlignment() {
            return alignment;
        }

        @XmlType(name = "")
        public static class PeakLists {

            @XmlElement(name = "peak_list")
            protected List<PeakList> peakList;

            public List<PeakList> getPeakList() {
                if (peakList == null) {
                    peakList = new ArrayList<PeakList>();
                }
                return peakList;
            }

            @XmlType(name = "")
            public static class PeakList {

                @XmlElement(required = true)
                protected Features features;
                /**
                 * Optional. ApmlInput gives it to every feature of the list as its source name
                 * unless the constructor override is set, so features can end up with a null
                 * source.
                 */
                @XmlAttribute(name = "source")
                protected String source;

                public Features getFeatures() {
                    return features;
                }

                public String getSource() {
                    return source;
                }

                @XmlType(name = "")
                public static class Features {

                    protected List<FeatureType> feature;
                    @XmlAttribute(name = "count")
                    protected Integer count;

                    /**
                     * A lazy, live list that is never null; an empty features element gives an
                     * empty list.
                     */
                    public List<FeatureType> getFeature() {
                        if (feature == null) {
                            feature = new ArrayList<FeatureType>();
                        }
                        return feature;
                    }
                }
            }
        }
    }
}
