/**
 * JAXB binding of APML (apml > data > peak_lists | alignment), with the optional annotation attributes that this suite reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package syvara.parsers.apml.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
