/*
 * Unmarshals a sample XTandem parameters file into the JAXB Program tree, then checks the
 * Parameters element and the name of its third Attribute.
 */
package com.mitaren.masscomb.parsers;

import com.mitaren.jaxb.JaxbUtils;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.ObjectFactory;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.Program;

import java.io.File;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import junit.framework.TestCase;

public class ToolParametersParserTest extends TestCase {

    /**
     * Resolved against the working directory the tests run in.
     */
    private String xtandemParametersFileName = "test/XTandem/test_config.xml";

    public ToolParametersParserTest() {
    }
    
    public void test_xtandem_parameters() throws JAXBException {
    Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Program.class,
							   new ObjectFactory());
    	Program program = (Program) unmarshaller.unmarshal(new File(xtandemParametersFileName));
    	assertTrue(program.getParameters()!=null);
    	// Index 2 is the third Attribute element in document order; fewer than three throws
    	// IndexOutOfBoundsException.
    	assertTrue(program.getParameters().getAttribute().get(2).getToolSpecificName().equals("spectrum, parent monoisotopic mass error minus"));
    }

}
