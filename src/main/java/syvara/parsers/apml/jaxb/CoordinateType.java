/*
 * JAXB binding of a feature's coordinate attributes.
 */
package syvara.parsers.apml.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The coordinate of a feature: m/z, retention time, intensities and charge.
 */
@XmlType(name = "CoordinateType")
public class CoordinateType {

    /**
     * mz and rt are primitives, so a missing attribute reads as 0 rather than null.
     */
    @XmlAttribute(name = "mz", required = true)
    protected double mz;
    @XmlAttribute(name = "rt", required = true)
    protected double rt;
    /**
     * The optional numbers are boxed so that an absent attribute is null. ApmlInput maps a null
     * intensity or charge to 0.
     */
    @XmlAttribute(name = "intensity")
    protected Float intensity;
    @XmlAttribute(name = "apex_intensity")
    protected Float apexIntensity;
    @XmlAttribute(name = "normalized_intensity")
    protected Float normalizedIntensity;
    @XmlAttribute(name = "charge")
    protected Integer charge;

    public double getMz() {
        return mz;
    }

    public double getRt() {
        return rt;
    }

    public Float getIntensity() {
        return intensity;
    }

    public Float getApexIntensity() {
        return apexIntensity;
    }

    public Float getNormalizedIntensity() {
        return normalizedIntensity;
    }

    public Integer getCharge() {
        return charge;
    }
}
