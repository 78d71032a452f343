/*
 * Runs one search-result conversion on its own thread and records any failure as a message instead
 * of letting it escape run. The caller joins the thread and then checks succeeded and getError.
 */
package com.mitaren.masscomb.tool;

import uk.ac.liv.mzidconverters.Tandem2mzid;

public class DBSearchResultConverterThread extends Thread {
    /**
     * Empty means no failure; run overwrites it with the exception message.
     */
    private String threadError = "";
    private String searchResultsFormat, inputFile, outputFile;
    private boolean isMs2SpectrumIdStartingAtZero;

    public DBSearchResultConverterThread(String searchResultsFormat, String inputFile, String outputFile, boolean isMs2SpectrumIdStartingAtZero) {
	this.searchResultsFormat = searchResultsFormat;
	this.inputFile = inputFile;
	this.outputFile = outputFile;
	this.isMs2SpectrumIdStartingAtZero = isMs2SpectrumIdStartingAtZero;
    }
    
    public final static String RESULTS_FORMAT_XTANDEM = "xtandem";
    public final static String RESULTS_FORMAT_OMSSA = "omssa";

    /**
     * Converts through the Tandem2mzid constructor with fixed arguments. Any exception is printed
     * and rethrown as a plain Exception carrying only the original message.
     */
    public static void convertXTandem2MzIdentML(String xTandemFile, String resultFile, boolean isMs2SpectrumIdStartingAtZero)
		    throws Exception {
		try {		
		    new Tandem2mzid(xTandemFile, resultFile, "MS:1001348", "MS:1000584", isMs2SpectrumIdStartingAtZero, true); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error while trying to convert from XTandem to mzIdentML: " + e.getMessage() );
		}
    }

    @Override
    public void run() {
	try {
		    // Only RESULTS_FORMAT_XTANDEM is handled; every other format, RESULTS_FORMAT_OMSSA
		    // included, ends as an error.
		    if (searchResultsFormat.equals(RESULTS_FORMAT_XTANDEM)) {
			convertXTandem2MzIdentML(inputFile, outputFile, isMs2SpectrumIdStartingAtZero);
		    } else {
			throw new Exception("The search results format [" + searchResultsFormat + "] is not supported");
		    }
	} catch (Exception e) {
		    threadError = e.getMessage();
	}
    }
    
    /**
     * Success is judged only by threadError still being empty after run.
     */
    public boolean succeeded() {
	if (threadError.length()==0) {
	    return true;
	} else {
	    return false;
	}
    }
    
    public String getError() {
	return "Error processing file " + inputFile + " . Error details: " + threadError;
    }
    
    public String getConvertedOutputFile() {
	return outputFile;
    }

}
