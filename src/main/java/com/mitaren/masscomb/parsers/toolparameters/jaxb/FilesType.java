package com.mitaren.masscomb.parsers.toolparameters.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FilesType complex type.
 *
 * <pre>
 * &lt;complexType name="FilesType">
 *   &lt;sequence>
 *     &lt;element name="File" type="FileType" maxOccurs="unbounded" minOccurs="0"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilesType", propOrder = {
    "file"
})
public class FilesType {

    @XmlElement(name = "File")
    protected List<FileType> file;

}
