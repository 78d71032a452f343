package com.mitaren.masscomb.parsers.toolparameters.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeType complex type: one parameter of a tool, with the name the tool knows it by.
 *
 * <pre>
 * &lt;complexType name="AttributeType">
 *   &lt;attribute name="attributeName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="toolSpecificName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}string" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeType")
public class AttributeType {

    @XmlAttribute(name = "attributeName")
    protected String attributeName;
    @XmlAttribute(name = "toolSpecificName")
    protected String toolSpecificName;
    @XmlAttribute(name = "value")
    protected String value;

    public String getAttributeName() {
        return attributeName;
    }

    public String getToolSpecificName() {
        return toolSpecificName;
    }

    public String getValue() {
        return value;
    }

}
