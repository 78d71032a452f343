/*
 * Writes APML: marshals a whole Apml tree to a file, and builds a ppid's proteins element from an
 * identification's proteins.
 */
package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PpidCollectionType;

/**
 * Utility methods for writing the data in APML format.
 */
public class OutputUtils {

	public static void marshalApmlToFile(Apml apml, String outputFile) throws JAXBException {
		// A JAXBException from building the marshaller or from writing propagates to the caller.
		JaxbUtils.getNewMarshaller(Apml.class, new ObjectFactory(), true).marshal(apml, new File(outputFile));
	}

	/**
	 * The proteins of the identification, as the APML proteins element of a ppid.
	 */
	public static PpidCollectionType.Ppid.Proteins getApmlProteinHits(Ppid ppid) {
		// Builds a new element on each call. A ppid with no proteins yields an empty proteins
		// element, and a null sequence leaves that attribute out of the written XML.
		ObjectFactory factory = new ObjectFactory();
		PpidCollectionType.Ppid.Proteins result = factory.createPpidCollectionTypePpidProteins();
		for (Protein protein : ppid.proteins) {
			PpidCollectionType.Ppid.Proteins.Protein apmlProtein = factory.createPpidCollectionTypePpidProteinsProtein();
			apmlProtein.setAccessionNum(protein.getAccessionNum());
			apmlProtein.setSequence(protein.getSequence());
			result.getProtein().add(apmlProtein);
		}
		return result;
	}
}
