/*
 * Runs protein inference from the command line. main reads the named parameters and hands them to
 * runQuantifere, which parses the APML alignment into an ERContainer, clusters the features,
 * infers the secondary proteins, then writes the outputs and the report. One CorrelationCache is
 * shared by all these steps. Inference must come after clustering because it reads the clusters
 * stored for each protein; with none stored, every quantified peptide of a secondary protein
 * becomes an inference peptide scoring 1.
 */
package com.mitaren.quantifere.tool;

import com.mitaren.general.Utils;
import com.mitaren.quantifere.entities.ERContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.views.ProteinView;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.Apml;

/**
 * The start of Quantifere: classifies the proteins of an annotated APML alignment, clusters the expression data of
 * their features, infers the secondary proteins, and writes the summary, the inference logs and the report.
 */
public class QuantifereTool {

	public static void main(String[] args) throws Exception {
		// With no arguments at all, the usage is printed and the run fails with an exception
		// rather than a normal exit.
		if (args.length == 0) {
			System.err.println("Usage: java -cp Quantifere.jar com.mitaren.quantifere.tool.QuantifereTool "
					+ "-alignmentFile filename "
					+ "-correlationThreshold value "
					+ "-summaryOutputFile filename "
					+ "-inferenceLogFileBase filename "
					+ "[-annotationFile filename -functionalSummaryFile filename] "
					+ "-outReport filename -outReportPicturesPath path");
			throw new RuntimeException("wrong arguments");
		}
		Date start = new Date();

		String alignmentFile = Utils.getCmdParameter(args, "alignmentFile", true);
		double correlationThreshold = Double.parseDouble(Utils.getCmdParameter(args, "correlationThreshold", true));
		String summaryOutputFile = Utils.getCmdParameter(args, "summaryOutputFile", true);
		String inferenceLogFileBase = Utils.getCmdParameter(args, "inferenceLogFileBase", true);
		String annotationFile = Utils.getCmdParameter(args, "annotationFile", false);
		// An empty value or "None" in any case means no annotation file, and then the functional
		// summary file is optional too.
		if ("".equals(annotationFile) || "None".equalsIgnoreCase(annotationFile)) {
			annotationFile = null;
		}
		String functionalSummaryFile = Utils.getCmdParameter(args, "functionalSummaryFile", annotationFile != null);
		String outReport = Utils.getCmdParameter(args, "outReport", true);
		String outReportPicturesPath = Utils.getCmdParameter(args, "outReportPicturesPath", true);

		runQuantifere(alignmentFile, correlationThreshold, summaryOutputFile, inferenceLogFileBase, annotationFile,
				functionalSummaryFile, outReport, outReportPicturesPath);

		Date end = new Date();
		// Milliseconds are divided as longs, so the seconds are truncated, e.g. 2999 ms prints 0
		// and 3500 ms prints 3.
		System.out.println("Took " + (end.getTime() - start.getTime()) / 1000 + " seconds");
	}

	@SuppressWarnings("unchecked")
	public static void runQuantifere(String alignmentFile, double correlationThreshold, String summaryOutputFile,
			String inferenceLogFileBase, String annotationFile, String functionalSummaryFile, String outReport,
			String outReportPicturesPath) throws Exception {
		Object[] parsed = InputUtils.parseApmlFile(alignmentFile);
		// The constructor ranks the annotations of each aligned feature, drops the proteins
		// without quantified peptides and classifies the rest.
		ERContainer dataInErFormat = new ERContainer((Apml) parsed[0], (List<AnnotatedFeatureCoordinate>) parsed[1]);
		CorrelationCache correlationCache = new CorrelationCache();

		new CorrelationClusterer(dataInErFormat, correlationCache).clusterFeatures(correlationThreshold);
		dataInErFormat.inferSecondaryProteins(correlationCache);

		QuantifereOutput output = new QuantifereOutput(dataInErFormat, correlationCache);
		output.writeToOutput(annotationFile, summaryOutputFile, inferenceLogFileBase, functionalSummaryFile);

		// The list is a new copy, so removing the kept proteins leaves only the filtered-out ones
		// and does not change the container.
		List<ProteinView> excludedProteins = dataInErFormat.getProteinsAsList(true);
		excludedProteins.removeAll(dataInErFormat.getProteins());
		List<String> logsAndWarnings = new ArrayList<String>();
		logsAndWarnings.add("Correlation threshold: " + correlationThreshold);
		new QuantifereReport(outReport, outReportPicturesPath, dataInErFormat, correlationCache, output, excludedProteins,
				logsAndWarnings).writeReport();
	}
}
