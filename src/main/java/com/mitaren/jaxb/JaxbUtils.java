/*
 * Creates JAXB unmarshallers and marshallers bound to a given class, building a new JAXBContext on
 * every call.
 */
package com.mitaren.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JaxbUtils {
	public static Unmarshaller getNewUnmarshaller(Class objectFactoryClass, Object objectFactory)
	throws javax.xml.bind.JAXBException {
		JAXBContext context = JAXBContext.newInstance(objectFactoryClass);
		Unmarshaller jaxbUnmarshaller = context.createUnmarshaller();	
		return jaxbUnmarshaller;
	}

	public static Marshaller getNewMarshaller(Class objectFactoryClass, Object objectFactory, boolean prettyPrint)
	throws javax.xml.bind.JAXBException {
		JAXBContext context = JAXBContext.newInstance(objectFactoryClass);
		Marshaller marshaller = context.createMarshaller();
		if (prettyPrint) {
			// JAXB_FORMATTED_OUTPUT makes the marshalled XML indented and broken into lines.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		}
		return marshaller;
	}

    static Unmarshaller getNewExternalUnmarshaller(Class objectFactoryClass, Object objectFactory)
    throws javax.xml.bind.JAXBException {
        JAXBContext context = JAXBContext.newInstance(objectFactoryClass);
        Unmarshaller jaxbUnmarshaller = context.createUnmarshaller();
        // The JAXB reference implementation reads this property to build objects through the
        // supplied factory instance; other JAXB providers may reject it with a PropertyException.
        jaxbUnmarshaller.setProperty("com.sun.xml.bind.ObjectFactory", objectFactory);
        return jaxbUnmarshaller;
    }

}
