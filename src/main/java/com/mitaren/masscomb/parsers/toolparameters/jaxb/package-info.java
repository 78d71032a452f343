/**
 * Places the JAXB types of this package in the toolparameters XML namespace.
 */
@XmlSchema(namespace = "http://masscomb.mitaren.com/toolparameters/")
package com.mitaren.masscomb.parsers.toolparameters.jaxb;

import javax.xml.bind.annotation.XmlSchema;
