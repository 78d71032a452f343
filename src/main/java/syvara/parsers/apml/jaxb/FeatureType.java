/*
 * JAXB binding of a feature with its coordinate and optional ppids. Aligned features and
 * per-source features extend it.
 */
package syvara.parsers.apml.jaxb;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A feature: its coordinate and the peptide identifications (ppids) that annotate it.
 */
@XmlType(name = "FeatureType", propOrder = {"coordinate", "ppids"})
@XmlSeeAlso({AlignedFeatureType.class, AlignedFeatureType.Features.Feature.class})
public class FeatureType {

    @XmlElement(required = true)
    protected CoordinateType coordinate;
    // Null when the feature has no ppids element; ApmlInput checks this before reading it.
    protected PpidCollectionType ppids;
    @XmlAttribute(name = "id")
    protected BigInteger id;

    public CoordinateType getCoordinate() {
        return coordinate;
    }

    public PpidCollectionType getPpids() {
        return ppids;
    }

    public BigInteger getId() {
        return id;
    }
}
