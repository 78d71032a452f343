/*
 * Command-line entry point that reads an action and its named parameters from args and hands them
 * to the matching tool. The tools are the search-result converter, XTandemWrapper,
 * MsPictureWrapper and FastaValidator. Each branch reads only the parameters its tool needs,
 * marking each as required or optional, then runs the tool. main times the whole run.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

import javax.xml.bind.JAXBException;

public class MassCombMain {

    /**
     * Action values are matched with equals, so they are case-sensitive.
     */
    public final static String ACTION_DBSEARCHCONVERT = "DBSEARCHCONVERT";
    public final static String ACTION_XTANDEM_SEARCH = "XTANDEMSEARCH";
    public final static String ACTION_MSPICTURE = "MSPICTURE";
    public final static String ACTION_FASTA_VALIDATOR = "FASTAVALIDATOR";

    public static void main(String[] args) throws JAXBException, IOException, URISyntaxException, Exception {
		if (args.length == 0) {
		    System.err
			    .println("Usage: java -jar MassCombTool.jar -action action [parameter name/value tuples] [-parametersFile parametersFile] ");
		    // No arguments at all print the usage and fail before any parameter lookup.
		    throw new RuntimeException("wrong arguments");
		}
		Date startDate = new Date();

		readParametersAndRunRespectiveTool(args);

		Date endDate = new Date();
		// Elapsed time is truncated to whole seconds, e.g. 2500 ms prints as 2.
		System.out.println("Took "
			+ ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");
    }

    private static void readParametersAndRunRespectiveTool(String[] args) throws Exception {
    	String action = Utils.getCmdParameter(args, "action", true);

		if (action.equals(ACTION_DBSEARCHCONVERT)) {
			String inputFile = Utils.getCmdParameter(args, "inputFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			String fileGrouping = Utils.getCmdParameter(args, "fileGrouping", true);
			String searchResultsFormat = Utils.getCmdParameter(args, "searchResultsFormat", true);
			// Defaults to true. An empty value keeps the default, and any value other than exactly
			// "true", such as "TRUE", gives false.
			boolean isMs2SpectrumIdStartingAtZero = true;
			String isMs2SpectrumIdStartingAtZeroVal = Utils.getCmdParameter(args, "isMs2SpectrumIdStartingAtZero", false);
			if (!isMs2SpectrumIdStartingAtZeroVal.equals("")) {
				isMs2SpectrumIdStartingAtZero = isMs2SpectrumIdStartingAtZeroVal.equals("true");
			}
			DBSearchResultConverter.convert2MzIdentML(searchResultsFormat, inputFile, outputFile, fileGrouping, isMs2SpectrumIdStartingAtZero);
		} else if (action.equals(ACTION_XTANDEM_SEARCH)) {
			String parametersFile = Utils.getCmdParameter(args, "parametersFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			String inputFile = Utils.getCmdParameter(args, "inputFile", true);
			String fileGrouping = Utils.getCmdParameter(args, "fileGrouping", true);
			// outReport and outReportPicturesPath are optional here, while outputTsv is required.
			String outReport = Utils.getCmdParameter(args, "outReport", false);
			String outputTsv = Utils.getCmdParameter(args, "outputTsv", true);
			String outReportPicturesPath = Utils.getCmdParameter(args, "outReportPicturesPath", false);
			XTandemWrapper xTandemWrapper = new XTandemWrapper(parametersFile, inputFile, outputFile, fileGrouping, outputTsv, outReport, outReportPicturesPath);
			xTandemWrapper.runXTandem();
		} else if (action.equals(ACTION_MSPICTURE)) {
			String parametersFile = Utils.getCmdParameter(args, "parametersFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			String picturesPath = Utils.getCmdParameter(args, "picturesPath", true);
			String inputFile = Utils.getCmdParameter(args, "inputFile", true);
			String fileGrouping = Utils.getCmdParameter(args, "fileGrouping", true);
			// inputFormat is required only for FILE_TYPE_SINGLE grouping; for a file set it may be
			// left out.
			String inputFormat = Utils.getCmdParameter(args, "inputFormat", fileGrouping.equals(DBSearchResultConverter.FILE_TYPE_SINGLE));
			MsPictureWrapper msPictureWrapper = new MsPictureWrapper(parametersFile, inputFile, outputFile, picturesPath, fileGrouping, inputFormat);
			msPictureWrapper.runTool();
		} else if (action.equals(ACTION_FASTA_VALIDATOR)) {
			String fastaFile = Utils.getCmdParameter(args, "fastaFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			String expressions = Utils.getCmdParameter(args, "expressions", true);
			String maxLengthSequenceLine = Utils.getCmdParameter(args, "maxLengthSequenceLine", true);
			// A non-numeric value throws NumberFormatException here, before the validator is
			// built.
			int maxLengthSequenceLineValue = Integer.parseInt(maxLengthSequenceLine);
			FastaValidator fastaValidator = new FastaValidator(fastaFile, outputFile, expressions, maxLengthSequenceLineValue);
			fastaValidator.runTool();
		} else {
			// unknown action: look up the required parameter regardless, then fail
			Utils.getCmdParameter(args, "parametersFile", true);
			// Reached by any action string not equal to one of the four constants, e.g. lowercase
			// fastavalidator.
			throw new RuntimeException("Unknown action [" + action + "]");
		}
	}

}
