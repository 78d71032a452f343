/*
 * Converts database search results to mzIdentML through DBSearchResultConverterThread workers, for
 * either one file or every file of a file set. For a set, all workers start before any is joined,
 * so the files convert in parallel. Their results are then collected in start order into an output
 * FileSet, which is flushed to a zip. The finally block joins every worker before both file sets
 * are cleaned up.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBSearchResultConverter {
	
	public final static String FILE_TYPE_SINGLE = "single";
	public final static String FILE_TYPE_SET = "fileSet";

	/**
	 * Any fileGrouping other than FILE_TYPE_SINGLE takes the file-set branch, not only
	 * FILE_TYPE_SET; a null grouping throws NullPointerException.
	 */
	public static void convert2MzIdentML(String searchResultsFormat, String inputFile, String outputFile, String fileGrouping, boolean isMs2SpectrumIdStartingAtZero) throws Exception {
		if (fileGrouping.equals(FILE_TYPE_SINGLE)) {
			DBSearchResultConverterThread searchResultConverterThread = new DBSearchResultConverterThread(searchResultsFormat, inputFile, outputFile, isMs2SpectrumIdStartingAtZero);
			searchResultConverterThread.start();
			searchResultConverterThread.join();
			if (!searchResultConverterThread.succeeded()) {
				throw new RuntimeException(searchResultConverterThread.getError());
			}
		} else {
			List<DBSearchResultConverterThread> searchResultConverterThreads = new ArrayList<DBSearchResultConverterThread>(); 
			FileSet inputFileSet = new FileSet(inputFile);
			// leave out the fileSetFile.xml file
			inputFileSet.excludeFileName("fileSetFile.xml"); 
			FileSet outputFileSet = new FileSet(new File(outputFile));
			try {
				for (int i = 0; i < inputFileSet.getFileNames().size(); i++) {
					String currentFile = inputFileSet.getFileNames().get(i);
					// Each output sits next to its input with a suffix, e.g. input a.xml gives
					// a.xml_converted.mzid.
					String convertedOutputFile = currentFile + "_converted.mzid";
					DBSearchResultConverterThread searchResultConverterThread = new DBSearchResultConverterThread(searchResultsFormat, currentFile, convertedOutputFile, isMs2SpectrumIdStartingAtZero);
					searchResultConverterThreads.add(searchResultConverterThread);
					searchResultConverterThread.start();
				}
				for (int i = 0; i < searchResultConverterThreads.size(); i++) {
					DBSearchResultConverterThread searchResultConverterThread = searchResultConverterThreads.get(i);
					searchResultConverterThread.join();
					// The first failed worker in start order aborts the loop, so outputs of later
					// workers are never added.
					if (!searchResultConverterThread.succeeded()) {
						throw new RuntimeException(searchResultConverterThread.getError());
					}
					outputFileSet.addFile(searchResultConverterThread.getConvertedOutputFile());
				}
				outputFileSet.flushToZip();
				System.out.println("Successfully converted " + searchResultConverterThreads.size() + " identification files to mzIdentML");
			} finally {	
				for (DBSearchResultConverterThread searchResultConverterThread : searchResultConverterThreads)
					searchResultConverterThread.join();
				// clean up the output and input file sets, once no thread uses them
				outputFileSet.cleanUp();
				inputFileSet.cleanUp();
			}
		}
	}
}
