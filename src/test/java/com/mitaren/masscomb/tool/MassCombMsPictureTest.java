/*
 * Drives the MSPICTURE action end to end through MassCombMain.main, building the same argument
 * arrays a command line would pass. The cases cover a single mzML input, a config rewritten to
 * point at a relative tool location, a file set written as a zip, and apml inputs. Some only check
 * that main completes without throwing; others inspect the produced files.
 */
package com.mitaren.masscomb.tool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

public class MassCombMsPictureTest extends TestCase { 
    
    /**
     * Passes as long as main throws nothing; no output is inspected.
     */
    public void test_basic() throws Exception {
		// run the MS picture visualization
		String parametersFile = "test/data/msPicture/test_config.xml";
		String outputFile = "test/data/msPicture/msData_picture.png";
		String inputFile = "test/data/msPicture/S3_1.mzML";
		String picturesPath = "test/data/msPicture/";
	    String[] args = new String[] {"-action", MassCombMain.ACTION_MSPICTURE, "-parametersFile", parametersFile, "-outputFile", outputFile, "-picturesPath", picturesPath, "-inputFile", inputFile, "-fileGrouping", DBSearchResultConverter.FILE_TYPE_SINGLE, "-inputFormat", "mzML"};	
	    MassCombMain.main(args);
	}

    /*
     * TEST mspicture in a tool location relative to the working folder
     */
    public void test_relative_toolLocation() throws Exception {
		String config = new String(Files.readAllBytes(Paths.get("test/data/msPicture/test_config.xml")));
		// Every value="" in the config becomes value="stubs/mspicture", and the copy is written
		// under target so the source config stays unchanged.
		Files.write(Paths.get("target/relative_config.xml"), config.replace("value=\"\"", "value=\"stubs/mspicture\"").getBytes());
	    String[] args = new String[] {"-action", MassCombMain.ACTION_MSPICTURE, "-parametersFile", "target/relative_config.xml", "-outputFile", "target/relative_pictures.html", "-picturesPath", "target/", "-inputFile", "test/data/msPicture/S3_1.mzML", "-fileGrouping", DBSearchResultConverter.FILE_TYPE_SINGLE, "-inputFormat", "mzML"};
	    MassCombMain.main(args);
	    // Expects a non-empty image in picturesPath; File.length is 0 for a missing file, so
	    // absence also fails.
	    assertTrue(new File("target/S3_1.mzML.image..ftms.png").length() > 0);
	}
    
    public void test_fileSet() throws Exception {
		// run the MS picture visualization
		String parametersFile = "test/data/msPicture/filesetTest/test_config.xml";
		String outputFile = "test/data/msPicture/filesetTest/msData_pictures.zip";
		String inputFile = "test/data/msPicture/filesetTest/Galaxy6-[OpenMS_FileFormat_Converter_(v1.7)_on_data_1].mscfileset"; 
	    // No -inputFormat is passed, which MassCombMain allows only because the grouping is
	    // FILE_TYPE_SET.
	    String[] args = new String[] {"-action", MassCombMain.ACTION_MSPICTURE, "-parametersFile", parametersFile, "-outputFile", outputFile, "-picturesPath", "test/data/msPicture/filesetTest/", "-inputFile", inputFile, "-fileGrouping", DBSearchResultConverter.FILE_TYPE_SET};	
	    MassCombMain.main(args);
	}
    
    public void test_ownPlot() throws Exception {
		// run the MS picture visualization
		String parametersFile = "test/data/msPicture/own_visu/test_config.xml";
		String outputFile = "test/data/msPicture/own_visu/result/test.htm";
		String inputFile = "test/data/msPicture/own_visu/DDA_Genencor13.apml"; 
	    String[] args = new String[] {"-action", MassCombMain.ACTION_MSPICTURE, "-parametersFile", parametersFile, "-outputFile", outputFile, "-picturesPath", "test/data/msPicture/own_visu/result/", "-inputFile", inputFile, "-fileGrouping", DBSearchResultConverter.FILE_TYPE_SINGLE, "-inputFormat", "apml"};	
	    MassCombMain.main(args);
	    String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(outputFile)));
	    // Counts img tags as pieces minus one, e.g. two tags split the page into three pieces,
	    // giving 2.
	    assertEquals(2, html.split("<img").length - 1);
	    assertFalse(html.contains("ERROR"));
	}
    
    /**
     * Uses the same config and result folder as test_ownPlot with an MSE input, and asserts
     * nothing about the output.
     */
    public void test_ownPlot_mse() throws Exception {
		// run the MS picture visualization
		String parametersFile = "test/data/msPicture/own_visu/test_config.xml";
		String outputFile = "test/data/msPicture/own_visu/result/test_MSE.htm";
		String inputFile = "test/data/msPicture/own_visu/MSE_Genencor13.apml"; 
	    String[] args = new String[] {"-action", MassCombMain.ACTION_MSPICTURE, "-parametersFile", parametersFile, "-outputFile", outputFile, "-picturesPath", "test/data/msPicture/own_visu/result/", "-inputFile", inputFile, "-fileGrouping", DBSearchResultConverter.FILE_TYPE_SINGLE, "-inputFormat", "apml"};	
	    MassCombMain.main(args);
	}
}
