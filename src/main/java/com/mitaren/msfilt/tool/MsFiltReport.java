/*
 * Builds an HTML quality report for a filtering run: it renders R density plots of global
 * coverage, score, measure, delta mass and delta RT statistics, and pairwise FP-versus-TP scatter
 * plots for the quality measures (QMs) named in the false-positive criteria expressions. It then
 * writes summary tables, plot thumbnails and the accumulated log into one file. writeReport drives
 * the work: it first asks the plot builders for lists of image file names or ERROR-prefixed
 * messages, and only then calls writeHTML. The plot builders append warnings to the shared
 * logAndWarnings text, which writeHTML prints last. Each plot is prepared as an RWrapperThread and
 * submitted to a MultiThreadJob, and results are collected only after every submission.
 * ReportStats carries the counters shown in the tables.
 */
package com.mitaren.msfilt.tool;

import com.mitaren.general.CustomDescriptiveStatistics;
import com.mitaren.general.MathUtils;
import com.mitaren.general.MultiThreadJob;
import com.mitaren.general.RWrapper;
import com.mitaren.general.RWrapperThread;
import com.mitaren.general.Utils;
import com.mitaren.msfilt.entities.AnnotationsMap;
import com.mitaren.msfilt.entities.MeasuresMetadata;
import com.mitaren.msfilt.entities.PeptideDetails;
import com.mitaren.msfilt.entities.RankingMetadata;
import com.mitaren.msfilt.entities.StatisticalMeasuresMetadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * All inputs are fixed at construction. Each writeReport call rebuilds the plots and rewrites the
 * report file, while logAndWarnings keeps growing across calls.
 */
public class MsFiltReport {
	
	/**
	 * Prefix that marks a plot-list entry as an error message instead of an image file name.
	 * writeHTML tests each entry with startsWith on it to choose between a text paragraph and an
	 * image link.
	 */
	private static final String ERROR = "ERROR";
	/**
	 * Passed as the type argument to getGlobalDistributionPlots to pick the annotation statistics
	 * maps, and also embedded in plot titles, file names and log lines.
	 */
	private static final String TYPE_ANNOTATION = "Annotation";
	/**
	 * Picks the identification statistics. With this type the delta mass annotation and delta RT
	 * iterators are empty, so those plots are never produced.
	 */
	private static final String TYPE_IDENTIFICATION = "Identification";
	
	/**
	 * workingDir is derived in the constructor as the absolute folder containing outReport.
	 * picturesPath is the folder handed to R for the images.
	 */
	private String outReport, workingDir, picturesPath;
	private AnnotationsProcessor annotationsProcessor;
	/**
	 * This field is changed while plots are built, because getGlobalDistributionPlots appends INFO
	 * and missing-value lines to it. The text printed by writeHTML includes those lines only
	 * because the plots are built first.
	 */
	private String logAndWarnings;
	private ReportStats reportStats;
	private List<RankingMetadata> rankingMetadataItems;
	private List<StatisticalMeasuresMetadata> smMetadataItems;
	private AnnotationsMap annotationsMap;
	/**
	 * Keyed by feature coordinate, with each value mapping a string key to peptide details. A null
	 * map disables identification scatter plots in writeReport.
	 */
	private Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap;
	/**
	 * A null expression disables the matching control-plot section.
	 */
	private String fpCriteriaExpressionForAnnotations, fpCriteriaExpressionForIds;
	
	public MsFiltReport(AnnotationsProcessor annotationsProcessor, String outReport, String picturesPath, String logAndWarnings,
			ReportStats reportStats, List<RankingMetadata> rankingMetadataItems, List<StatisticalMeasuresMetadata> smMetadataItems,
			AnnotationsMap annotationsMap, Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap,
			String fpCriteriaExpressionForAnnotations, String fpCriteriaExpressionForIds) {
		this.outReport = outReport;
		// Resolving outReport to an absolute file first lets getParent return a folder even for a
		// bare name such as report.html, which on its own has no parent.
		this.workingDir = new File(new File(outReport).getAbsoluteFile().getParent()).getAbsolutePath();
		this.picturesPath = picturesPath;
		this.annotationsProcessor = annotationsProcessor;
		this.logAndWarnings = logAndWarnings;
		this.reportStats = reportStats;
		this.rankingMetadataItems = rankingMetadataItems;
		this.smMetadataItems = smMetadataItems;
		this.annotationsMap = annotationsMap;
		this.identificationsMap = identificationsMap;
		this.fpCriteriaExpressionForAnnotations = fpCriteriaExpressionForAnnotations;		
		this.fpCriteriaExpressionForIds = fpCriteriaExpressionForIds;
		// Both folders are prepared here, before any plot or the report file is written.
		Utils.makeOutputFolderStructure(workingDir);
		Utils.makeOutputFolderStructure(this.picturesPath);
	}
		
	
	/**
	 * Builds up to four plot lists, each left null when its data or expression is absent. A null
	 * list suppresses its whole section, including the related summary table, while an empty list
	 * keeps the heading with no images.
	 */
	public void writeReport() throws Exception {
		List<String> plotsGlobalAnnotations = null;
		if (annotationsMap != null) { // obviously, there are annotations here
			plotsGlobalAnnotations = getGlobalDistributionPlots(TYPE_ANNOTATION);
		}
		List<String> plotsGlobalIds = null;
		if (annotationsProcessor.getGlobalProteinIdentificationCoverageStatistics() != null) { // there are identifications
			plotsGlobalIds = getGlobalDistributionPlots(TYPE_IDENTIFICATION);
		}
		List<String> plotsFpCriteriaAnnotations = null;
		if (fpCriteriaExpressionForAnnotations != null) {
			// Passing a null identifications map makes getFilterCriteriaScatterPlots take its
			// annotation branch.
			plotsFpCriteriaAnnotations = getFilterCriteriaScatterPlots(rankingMetadataItems, smMetadataItems, annotationsMap, null, fpCriteriaExpressionForAnnotations);
		}
		List<String> plotsFpCriteriaIds = null;
		if (identificationsMap != null && fpCriteriaExpressionForIds != null) {
			// Here the annotations map is passed as null, which routes data extraction to the
			// identifications map.
			plotsFpCriteriaIds = getFilterCriteriaScatterPlots(rankingMetadataItems, smMetadataItems, null, identificationsMap, fpCriteriaExpressionForIds);
		}
		// This call must come last, because the plot builders above may have appended lines to
		// logAndWarnings.
		writeHTML(plotsGlobalAnnotations, plotsGlobalIds, plotsFpCriteriaAnnotations, plotsFpCriteriaIds);
	}
	
	/**
	 * Concatenates the whole page into one String and writes it in a single call. FileWriter
	 * truncates an existing report on open, and the finally block closes the writer even when
	 * building the text throws.
	 */
	private void writeHTML(List<String> plotsGlobalAnnotations,
			List<String> plotsGlobalIds,
			List<String> plotsFpCriteriaAnnotations,
			List<String> plotsFpCriteriaIds) throws IOException {
		FileWriter w = null;
		try {
			w = new FileWriter(outReport);
			String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">";
			// annotations stats and data
			if (plotsGlobalAnnotations != null) {
				// Counts use the %,d pattern, so 1234567 prints as 1,234,567 in an English locale.
				// The feature average is cast to long, which drops the fraction: 10 features over
				// 4 alignments gives 2.5 and shows as 2. The annotation average keeps two
				// decimals, so 7 over 3 shows as 2.33.
				html += "<h3>Summary before filtering</h3>"+
						"<table style='border=0;font-size:12'>\n"+
						"<tr><td>Nr alignments: </td><td>"+String.format("%,d", reportStats.nrAlignments)+"</td><td>()</td></tr>\n"+
						"<tr><td>Nr matched alignments: </td><td>"+String.format("%,d", reportStats.nrMatchedAlignments)+"</td><td>(alignments that are flagged as 'matched' by previous annotation tool)</td></tr>\n"+
						"<tr><td>Nr annotated alignments: </td><td>"+String.format("%,d", reportStats.nrAnnotatedAlignments)+"</td><td>(alignments that are flagged as 'matched AND annotated' by previous annotation tool)</td></tr>\n"+  
						"<tr><td>Average nr of features per alignment: </td><td>"+String.format("%,d", (long)(reportStats.totalNrFeatures/(reportStats.nrAlignments*1.0)))+"</td><td>(rounded)</td></tr>\n"+
						"<tr><td>Average nr of annotations: </td><td>"+String.format("%1$,.2f", reportStats.sumNrPeptidesOnEachAlignment/(reportStats.nrAnnotatedAlignments*1.0))+"</td><td>(average nr of distinct annotations at each annotated alignment)</td></tr>\n"+
						"<tr><td>Number of MS/MS scoring types found (in annotations): </td><td>"+annotationsProcessor.getGlobalAnnotationScoreStatistics().keySet().size()+"</td><td>(nr of different MS/MS search engines found to be used)</td></tr>\n"+
						"<tr><td>Number of MS/MS statistical measures found (in annotations): </td><td>"+annotationsProcessor.getGlobalAnnotationStatisticalMeasureStatistics().keySet().size()+"</td><td>(nr of different peptide identification quality/confidence measures found to be used - e.g. p-value, e-value, etc.)</td></tr>\n"+
						"</table></br>\n";
				
				//classification statistics
				html += "<h3>Summary after filtering annotations</h3>"+
				        "<table style='border=0;font-size:12'>\n"+
					    "<tr><td>Nr alignments: </td><td>"+String.format("%,d", reportStats.nrRemainingAlignments)+"</td><td>(remaining alignments after filtering)</td></tr>\n"+
						"<tr><td>Nr annotated alignments: </td><td>"+String.format("%,d", reportStats.nrAnnotatedAlignments-reportStats.nrFilteredOutPreviouslyAnnotatedAlignments)+"</td><td>(nr of remaining alignments that have an annotation)</td></tr>\n"+
						"<tr><td>Nr filtered out unannotated alignments: </td><td>"+String.format("%,d", reportStats.nrFilteredOutUnannotatedAlignments)+"</td><td>(nr of alignments that had NO annotation and were removed)</td></tr>\n"+
						"<tr><td>Nr filtered out annotations: </td><td>"+String.format("%,d", reportStats.nrFilteredOutAnnotations)+"</td><td>(nr of annotations filtered out because of FP classification)</td></tr>\n"+
						"<tr><td>Nr filtered out (previously annotated) alignments: </td><td>"+String.format("%,d", reportStats.nrFilteredOutPreviouslyAnnotatedAlignments)+"</td><td>(nr of alignments filtered out because they were annotated solely by FP annotations)</td></tr>\n"+
						"<tr><td>Original nr unique peptides: </td><td>"+String.format("%,d", reportStats.originalNrUniquePeptides)+"</td><td>(nr of unique peptide sequences found in original annotation before filtering)</td></tr>\n"+
						"<tr><td>Original nr unique proteins: </td><td>"+String.format("%,d", reportStats.originalNrUniqueProteins)+"</td><td>(nr of unique proteins found in original annotation before filtering)</td></tr>\n"+
						"<tr><td>Remaining nr unique peptides: </td><td>"+String.format("%,d", reportStats.remainingNrUniquePeptides)+"</td><td>(nr of unique peptide sequences found in annotation after filtering)</td></tr>\n"+
						"<tr><td>Remaining nr unique proteins: </td><td>"+String.format("%,d", reportStats.remainingNrUniqueProteins)+"</td><td>(nr of unique proteins found in annotation after filtering)</td></tr>\n"+
				        "</table></br>\n";
			}
			
			// identifications stats and data
			if (plotsGlobalIds != null) {
				// This table appears whenever identification plots were built, which writeReport
				// ties to the presence of identification coverage statistics. The scoring-type and
				// measure counts are the key counts of the corresponding global statistics maps.
				html += "<h3>Summary of identifications </h3>"+
					    "<table style='border=0;font-size:12'>\n"+
						"<tr><td>Number of peptide identifications: </td><td>"+String.format("%,d", reportStats.nrIdentifications)+"</td><td>(nr of peptide identifications - not necessarily unique - found in the identification files)</td></tr>\n"+
						"<tr><td>Number of MS/MS scoring types found: </td><td>"+annotationsProcessor.getGlobalIdentificationScoreStatistics().keySet().size()+"</td><td>(nr of different MS/MS search engines found to be used)</td></tr>\n"+
						"<tr><td>Number of MS/MS statistical measures found: </td><td>"+annotationsProcessor.getGlobalIdentificationStatisticalMeasureStatistics().keySet().size()+"</td><td>(nr of different peptide identification quality/confidence measures found to be used - e.g. p-value, e-value, etc.)</td></tr>\n"+
						"<tr><td>Nr filtered out peptide identifications: </td><td>"+String.format("%,d", reportStats.nrFilteredOutIdentifications)+"</td><td>(nr of peptide identifications - not necessarily unique - filtered out because of FP classification)</td></tr>\n"+
				        "</table></br>\n";
			}
						
			// Each entry becomes either a paragraph holding the error text or a 300x300 thumbnail
			// that opens the full image in a new tab. Entries hold only file names, so the browser
			// resolves them relative to the report's folder.
			if (plotsGlobalAnnotations != null) {
				html += "<h3>Global distribution plots (ANNOTATIONS QMs related)</h3></br>\n";
				for (int i = 0; i < plotsGlobalAnnotations.size(); i ++) {
					if (plotsGlobalAnnotations.get(i).startsWith(ERROR))
						html += "<p style='font-size:12'>"+plotsGlobalAnnotations.get(i)+"</p>\n";
					else
						html += "<a href='"+plotsGlobalAnnotations.get(i)+"' target='_blank'>" +
								"<img style='border:1px solid #021a40; width: 300px; height: 300px;'" +
								" src='"+plotsGlobalAnnotations.get(i)+"'></img></a>\n";
				}
			}
			
			// Same rendering as the annotation plots above, applied to the identification
			// distribution plots.
			if (plotsGlobalIds != null) {
				html += "<h3>Global distribution plots (IDENTIFICATIONS QMs related)</h3></br>\n";
				for (int i = 0; i < plotsGlobalIds.size(); i ++) {
					if (plotsGlobalIds.get(i).startsWith(ERROR))
						html += "<p style='font-size:12'>"+plotsGlobalIds.get(i)+"</p>\n";
					else
						html += "<a href='"+plotsGlobalIds.get(i)+"' target='_blank'>" +
								"<img style='border:1px solid #021a40; width: 300px; height: 300px;'" +
								" src='"+plotsGlobalIds.get(i)+"'></img></a>\n";
				}
			}
			
			// Same rendering again, for the FP/TP scatter plots built from the annotation criteria
			// expression.
			if (plotsFpCriteriaAnnotations != null) {
				html += "<h3>Control plots for ANNOTATIONS filtering</h3></br>\n";
				for (int i = 0; i < plotsFpCriteriaAnnotations.size(); i ++) {
					if (plotsFpCriteriaAnnotations.get(i).startsWith(ERROR))
						html += "<p style='font-size:12'>"+plotsFpCriteriaAnnotations.get(i)+"</p>\n";
					else
						html += "<a href='"+plotsFpCriteriaAnnotations.get(i)+"' target='_blank'>" +
								"<img style='border:1px solid #021a40; width: 300px; height: 300px;'" +
								" src='"+plotsFpCriteriaAnnotations.get(i)+"'></img></a>\n";
				}
			}
			
			// Same rendering again, for the scatter plots built from the identification criteria
			// expression.
			if (plotsFpCriteriaIds != null) {
				html += "<h3>Control plots for IDENTIFICATIONS filtering</h3></br>\n";
				for (int i = 0; i < plotsFpCriteriaIds.size(); i ++) {
					if (plotsFpCriteriaIds.get(i).startsWith(ERROR))
						html += "<p style='font-size:12'>"+plotsFpCriteriaIds.get(i)+"</p>\n";
					else
						html += "<a href='"+plotsFpCriteriaIds.get(i)+"' target='_blank'>" +
								"<img style='border:1px solid #021a40; width: 300px; height: 300px;'" +
								" src='"+plotsFpCriteriaIds.get(i)+"'></img></a>\n";
				}
			}
			
			// Every newline in the log becomes an HTML break, so each appended warning starts its
			// own line. replaceAll treats its first argument as a regex, in which \n matches a
			// newline.
			html += "<h3>Other tool log/stats/warnings</h3></br>\n<p style='font-size:12'>\n"+logAndWarnings.replaceAll("\\n", "</br>\n")+"</p></br>\n";			
			w.write(html+"</body></html>");
		}
		finally {
			if (w != null) w.close();
		}
		
	}


	// type can be annotation or identification
	private List<String> getGlobalDistributionPlots(String type) throws IOException, InterruptedException, ExecutionException {
		// Returns one entry per submitted plot: the image file name without folders on success, or
		// ERROR followed by the thread's error. Plots are submitted in this order: protein
		// coverage first, then delta mass annotation keys, delta mass PSM keys, delta RT keys,
		// score keys and finally measure keys, with one plot per key.
		List<String> generatedPlots = new ArrayList<String>();
		MultiThreadJob job = new MultiThreadJob();
		
		// Iterators and maps are picked once by type. For identifications the delta mass
		// annotation and delta RT iterators are empty lists, so their branches below never run.
		Iterator<String> scoreKeys = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationScoreStatistics().keySet().iterator() : annotationsProcessor.getGlobalIdentificationScoreStatistics().keySet().iterator());
		Map<String, CustomDescriptiveStatistics> globalScoreStatistics = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationScoreStatistics() : annotationsProcessor.getGlobalIdentificationScoreStatistics());
		Iterator<String> measureKeys = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationStatisticalMeasureStatistics().keySet().iterator() : annotationsProcessor.getGlobalIdentificationStatisticalMeasureStatistics().keySet().iterator());
		Map<String, CustomDescriptiveStatistics> globalMeasureStatistics = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationStatisticalMeasureStatistics(): annotationsProcessor.getGlobalIdentificationStatisticalMeasureStatistics());
		Iterator<String> deltaMassAnnotationKeys = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalDeltaMassAnnotationStatistics().keySet().iterator() : Collections.<String>emptyList().iterator());
		Iterator<String> deltaMassPsmKeys = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationDeltaMassPsmStatistics().keySet().iterator() : annotationsProcessor.getGlobalIdentificationDeltaMassPsmStatistics().keySet().iterator());
		Iterator<String> deltaRtKeys = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalDeltaRtStatistics().keySet().iterator() : Collections.<String>emptyList().iterator());

		// the first plot is the protein coverage distribution
		int i = 0;
		// generate all stats
		while ( i == 0 || scoreKeys.hasNext() || measureKeys.hasNext() || deltaMassAnnotationKeys.hasNext() ||
				deltaMassPsmKeys.hasNext() || deltaRtKeys.hasNext()) {
			// The i == 0 clause forces a first pass for the coverage plot even when every key set
			// is empty. Later passes run only while some iterator still has keys, so one branch
			// below always assigns thread. i also numbers the output files, so the third pass for
			// annotations is named stat_3_plot_Annotation.
			i++;
			try {
				List<RWrapper.RSeries> series = new ArrayList<RWrapper.RSeries>();
				RWrapper.RSeries distributionSeries = new RWrapper.RSeries();
				distributionSeries.type = 2;
				distributionSeries.color = "black";
				series.add(distributionSeries);
				// A fresh RWrapper is made per plot because each one gets its own file naming and
				// coloring and is handed to its own RWrapperThread.
				RWrapper r = new RWrapper(workingDir, picturesPath, "R"); 
				r.showZscoreColoring = true; 
				r.setPlotSize(400, 400);
				r.setLegendPosition(2);
				r.setPlotType(1);
				r.setPlotFileNaming("stat_"+i+"_plot_"+type);
				RWrapperThread thread = null;
				
				// check all stats and check which plot we need to generate
				if (i == 1) {
					// Coverage values come from the coverage statistics that match type.
					// writeReport requests the identification type only when those statistics are
					// non-null.
					distributionSeries.dataFile = Utils.printArray((type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalProteinAnnotationCoverageStatistics().getValues() : annotationsProcessor.getGlobalProteinIdentificationCoverageStatistics().getValues()), "", true);
					thread = new RWrapperThread(r, series, "Protein coverage distribution in "+type+" files", "coverage", "density");
					distributionSeries.legendLabel = "Protein coverage ";
				}
				else if (deltaMassAnnotationKeys.hasNext()) {
					String deltaMassStatKey = deltaMassAnnotationKeys.next();
					distributionSeries.dataFile = Utils.printArray(annotationsProcessor.getGlobalDeltaMassAnnotationStatistics().get(deltaMassStatKey).getValues(), "", true);
					// The \n in the title moves the statistics key onto a second title line.
					thread = new RWrapperThread(r, series, "-abs(Delta mass annotation distribution) \n["+deltaMassStatKey+"]", "(-1)*abs(delta mass (ppm))", "density");
					distributionSeries.legendLabel = "Delta mass annotations";
				}
				else if (deltaMassPsmKeys.hasNext()) {
					String deltaMassStatKey = deltaMassPsmKeys.next();
					// here we get either Annotation or Identification stats
					distributionSeries.dataFile = Utils.printArray((type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationDeltaMassPsmStatistics().get(deltaMassStatKey).getValues() : annotationsProcessor.getGlobalIdentificationDeltaMassPsmStatistics().get(deltaMassStatKey).getValues()), "", true);
					thread = new RWrapperThread(r, series, "-abs(Delta mass PSM distribution) \n["+deltaMassStatKey+"]", "(-1)*abs(delta mass (ppm))", "density");
					distributionSeries.legendLabel = "Delta mass PSM";
				}
				else if (deltaRtKeys.hasNext()) {
					String deltaRtKey = deltaRtKeys.next();
					double[] rtValues = annotationsProcessor.getGlobalDeltaRtStatistics().get(deltaRtKey).getValues();
					// no delta RT values: log it and skip this plot
					if (rtValues.length == 0) {
						logAndWarnings += "\nINFO: no Delta RT information in "+type+" datasets";
						// continue skips submitTask, so this key yields neither a plot nor an
						// ERROR entry. Because i was already incremented, the file numbering
						// leaves a gap.
						continue;
					}
					distributionSeries.dataFile = Utils.printArray(rtValues, "", true);
					thread = new RWrapperThread(r, series, "-abs(Delta Rt distribution) \n["+deltaRtKey+"]", "(-1)*abs(delta Rt (seconds))", "density");
					distributionSeries.legendLabel = "Delta Rt ";
				}
				else if (scoreKeys.hasNext()) {
					String scoreKey = scoreKeys.next();
					// Score plots keep the z-score coloring that was switched on above.
					distributionSeries.dataFile = Utils.printArray(globalScoreStatistics.get(scoreKey).getValues(), "", true);
					thread = new RWrapperThread(r, series, "Score distribution for \n" + scoreKey, "score", "density");
					distributionSeries.legendLabel = "Score";
					// this logs warning information about absent values
					Integer missingValuesThis = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationScoreMissingValues().get(scoreKey) : annotationsProcessor.getGlobalIdentificationScoreMissingValues().get(scoreKey));
					// A warning line is added only when the missing-value count for this key is
					// positive. The count is looked up in the missing-value map that matches type.
					if (missingValuesThis > 0)
						logAndWarnings += "\nScore type: "+scoreKey+"; Absent (0 score) values in this type (in "+type+"s): "+missingValuesThis;
				}
				else if (measureKeys.hasNext()) {
					String measureKey = measureKeys.next();
					CustomDescriptiveStatistics stat = globalMeasureStatistics.get(measureKey);
					// Measure plots turn off z-score coloring on this RWrapper before the thread
					// is created from it.
					r.showZscoreColoring = false;
					distributionSeries.dataFile = Utils.printArray(stat.getValues(), "", true);
					thread = new RWrapperThread(r, series, "Distribution for \n" + measureKey, "score", "density");
					distributionSeries.legendLabel = "Measure";
					// this logs warning information about absent values
					Integer missingValuesThis = (type.equals(TYPE_ANNOTATION) ? annotationsProcessor.getGlobalAnnotationStatisticalMeasureMissingValues().get(measureKey) : annotationsProcessor.getGlobalIdentificationStatisticalMeasureMissingValues().get(measureKey));
					if (missingValuesThis > 0)
						logAndWarnings += "\nMeasure type: "+measureKey+"; Absent (0 value) values in this type (in "+type+"s): "+missingValuesThis;
				}
				
				// submit task to queue
				job.submitTask(thread);
			} catch (Throwable t) {
				// Any failure while preparing data or a thread aborts the whole report. ERROR
				// entries come only from threads that fail when run.
				throw new RuntimeException(
						"Error while initializing R plots data: ", t);
			}
		}
		
		// get the results
		for (Runnable jobResult : job.getResults()) {
			// Each result is one of the RWrapperThreads submitted above, and succeeded and
			// getError report how its R run ended.
			RWrapperThread jobThread = (RWrapperThread)jobResult;
			String histoPlotName = "";
			if (jobThread.succeeded()) {
				histoPlotName = jobThread.getGeneratedPlotFile();
				// Only the bare file name is kept, to match the relative links written into the
				// HTML.
				generatedPlots.add(new File(histoPlotName).getName());
			}
			else generatedPlots.add(ERROR+jobThread.getError());
		}
		
		return generatedPlots;
	}	


	/**
	 * Draws one scatter plot for every unordered pair of relevant QMs, with red FP points against
	 * green TP points. With QMs A, B and C it submits A vs B, A vs C and B vs C, named
	 * msfilt_fp_tp_scatter_1_2, _1_3 and _2_3. A non-null annotationsMap selects annotation data,
	 * otherwise identificationsMap is used.
	 */
	private List<String> getFilterCriteriaScatterPlots(List<RankingMetadata> rankingMetadataItems, List<StatisticalMeasuresMetadata> smMetadataItems,
			AnnotationsMap annotationsMap, Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap,
			String fpCriteriaExpression) throws Exception {
		// first get the list of QMs that are included in the fpCriteriaExpression
		List<MeasuresMetadata> qmsIncludedIn = getRelevantQMs(rankingMetadataItems, smMetadataItems, fpCriteriaExpression);
		// The list is empty only when there are no statistical measures and no ranking alias
		// appears in the expression, because getRelevantQMs keeps every statistical measure. The
		// thrown Exception aborts writeReport.
		if (qmsIncludedIn.size()==0) throw new Exception("FP Criteria Expression does not include any QM");
		
		// get the 'data' values for each relevant QM so that the scatterplot can be drawn
		Map<String, List<Double>> fpDataArrays, tpDataArrays;
		if (annotationsMap != null) {
			// FP and TP values are gathered in two separate passes, one per classification, each
			// returning lists keyed by QM alias.
			fpDataArrays = getAnnotationsMeasureDataArrays(annotationsMap, qmsIncludedIn, "FP");
			tpDataArrays = getAnnotationsMeasureDataArrays(annotationsMap, qmsIncludedIn, "TP");
		}
		else {
			fpDataArrays = getIdentificationsMeasureDataArrays(identificationsMap, qmsIncludedIn, "FP");
			tpDataArrays = getIdentificationsMeasureDataArrays(identificationsMap, qmsIncludedIn, "TP");
		}
		
		List<String> imgs = new ArrayList<String>();
		MultiThreadJob job = new MultiThreadJob();
		for (int i = 0; i < qmsIncludedIn.size(); i ++) {
			MeasuresMetadata qmIncluded1 = qmsIncludedIn.get(i);
			// x values come from QM i and y values from QM j. The inner loop starts at i+1, so no
			// QM is paired with itself and no pair is drawn twice. A single QM yields an empty
			// list.
			List<Double> fpXValues = fpDataArrays.get(qmIncluded1.getAlias()), tpXValues = tpDataArrays.get(qmIncluded1.getAlias());
			for (int j = i+1; j < qmsIncludedIn.size(); j ++) {
				MeasuresMetadata qmIncluded2 = qmsIncludedIn.get(j);
				List<Double> fpYValues = fpDataArrays.get(qmIncluded2.getAlias()), tpYValues = tpDataArrays.get(qmIncluded2.getAlias());

				double ratio = 0;
				try {
					RWrapper.RSeries series = null;
					List<RWrapper.RSeries> localseries1 = new ArrayList<RWrapper.RSeries>();
					series = new RWrapper.RSeries();
					// Each series file pairs x and y values index by index. This relies on
					// updateQmDataArrays appending one value for every QM from the same peptide in
					// the same order.
					series.dataFile = Utils.printLists("FP_points", true, true, fpXValues, fpYValues);
					series.type = 3;
					series.legendLabel = "FP points";
					series.color = "red";
					localseries1.add(series);
					series = new RWrapper.RSeries();
					series.dataFile = Utils.printLists("TP_points", true, true, tpXValues, tpYValues);
					series.type = 3;
					series.legendLabel = "TP points";
					series.color = "green";
					localseries1.add(series);
					RWrapper r = new RWrapper(workingDir, picturesPath, "R");
					r.setLegendPosition(2);
					r.setAxisLabelsTextSize(2);
					r.setTitleTextSize(1);
					r.setPlotSize(700, 700);
					r.setPlotType(2);
					r.setPlotFileNaming("msfilt_fp_tp_scatter_"+(i+1)+"_"+(j+1));
					// FP points strictly inside the TP bounding box are divided by the number of
					// TP points. For example, 3 such FP points against 12 TP points gives 0.25,
					// which the title shows as FP/TP=0.25.
					ratio = getCountInRegion(fpXValues, fpYValues, tpXValues, tpYValues)/(tpYValues.size()*1.0);
					String QM1 = qmIncluded1.getName();
					String QM2 = qmIncluded2.getName();
					// Statistical measures get their type appended in parentheses in titles and
					// axis labels, so measures sharing a name but differing in type stay distinct.
					if (qmIncluded1 instanceof StatisticalMeasuresMetadata)
						QM1 = qmIncluded1.getName()+"("+((StatisticalMeasuresMetadata)qmIncluded1).getType()+")";
					if (qmIncluded2 instanceof StatisticalMeasuresMetadata)
						QM2 = qmIncluded2.getName()+"("+((StatisticalMeasuresMetadata)qmIncluded2).getType()+")";
					RWrapperThread rwrapperthread = new RWrapperThread(r, localseries1, QM1 + " vs \n" + QM2+"\n"+"FP/TP="+String.format("%1$,.2f", ratio) , QM1,QM2); 
					// submit task to queue
					job.submitTask(rwrapperthread);
				} 
				catch (Throwable t) {
					throw new RuntimeException(
							"Error while initializing R plots data: ", t);
				}
			}				
		}
		
		// process result
		for (Runnable jobResult : job.getResults()) {
			RWrapperThread jobThread = (RWrapperThread)jobResult;
			String histoPlotName = "";
			if (jobThread.succeeded()) {
				histoPlotName = jobThread.getGeneratedPlotFile();
				// As for the distribution plots, failures become ERROR entries and successes keep
				// only the file name.
				imgs.add(new File(histoPlotName).getName());
			}
			else imgs.add(ERROR+jobThread.getError());
		}
		
		return imgs;
	}

	
	// counts the FP points lying strictly inside the bounding box of the TP points
	private int getCountInRegion(List<Double> xFpValues, List<Double> yFpValues, List<Double> xTpValues, List<Double> yTpValues) {
		// Bounds come from TP values only. With TP x between 1 and 5 and y between 2 and 8, an FP
		// point at (3, 4) counts but one at (5, 4) does not, because both comparisons are strict.
		double minX = MathUtils.getMin(xTpValues), maxX = MathUtils.getMax(xTpValues);
		double minY = MathUtils.getMin(yTpValues), maxY = MathUtils.getMax(yTpValues);
		
		int countInRegion = 0;
		// FP x and y are read at the same index, so both lists must be the same length and built
		// from the same peptides.
		for (int i = 0; i < xFpValues.size(); i ++) {
			Double currX = xFpValues.get(i), currY = yFpValues.get(i);
			if (minX < currX && currX < maxX) {
				if (minY < currY && currY < maxY) {
					countInRegion++;
				}
			}
		}
		
		return countInRegion;
	}
	
	/**
	 * Collects, per QM alias, the values of every peptide carrying the given classification across
	 * all alignments in the annotations map. The order follows the map's iteration.
	 */
	private Map<String, List<Double>> getAnnotationsMeasureDataArrays(
			AnnotationsMap annotationsMap, List<MeasuresMetadata> qmsIncludedIn, String classification) {
		HashMap<String, List<Double>> result = new HashMap<String, List<Double>>();
		for (Map.Entry<?, AnnotationsMap.AlignmentAnnotationDetails> alignmentEntry : annotationsMap.entrySet()) {
			AnnotationsMap.AlignmentAnnotationDetails alignmentDetails = alignmentEntry.getValue();
			updateQmDataArrays(result, qmsIncludedIn, alignmentDetails.peptideSequenceMap, classification);			
		}		
		return result;
	}

	/**
	 * Same collection for identifications, where each coordinate maps directly to its peptide
	 * details.
	 */
	private Map<String, List<Double>> getIdentificationsMeasureDataArrays(
			Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap,
			List<MeasuresMetadata> qmsIncludedIn, String classification) {
		HashMap<String, List<Double>> result = new HashMap<String, List<Double>>();
		for (Map.Entry<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> alignmentEntry : identificationsMap.entrySet()) {
			Map<String, PeptideDetails> peptideSequenceMap = alignmentEntry.getValue();
			updateQmDataArrays(result, qmsIncludedIn, peptideSequenceMap, classification);			
		}		
		return result;
	}

	/**
	 * Fills result in place. For each peptide whose classification equals the label, one value per
	 * QM is added, so all lists grow together and index k refers to the same peptide in each.
	 */
	private void updateQmDataArrays(HashMap<String, List<Double>> result,
			List<MeasuresMetadata> qmsIncludedIn, Map<String, ?> peptideSequenceMap, String classification) {
		for (Map.Entry<String, ?> peptidesEntry : peptideSequenceMap.entrySet()) {
			PeptideDetails currDetails = (PeptideDetails) peptidesEntry.getValue();
			for (int i = 0; i < qmsIncludedIn.size(); i ++) {
				MeasuresMetadata qm = qmsIncludedIn.get(i);
				List<Double> qmValues = result.get(qm.getAlias());
				// A list is created for every alias as soon as any peptide is visited, even one
				// with the other classification. Callers therefore get an empty list rather than
				// null for a QM with no matching peptide.
				if (qmValues == null) {
					qmValues = new ArrayList<Double>();
					result.put(qm.getAlias(), qmValues);
				}
				// classification here: FP or TP
				if (currDetails.getClassification().equals(classification)) {
					// Statistical measures and ranking attributes are read through separate
					// accessors, both looked up by QM name rather than alias.
					if (qm instanceof StatisticalMeasuresMetadata) {
						qmValues.add(currDetails.getStatisticalMeasure(qm.getName()).getValue());
					}
					else {
						qmValues.add(currDetails.getRankingAttribute(qm.getName()).getValue());
					}
				}				
			}						
		}				
	}


	// keeps all statistical measures and only the ranking QMs whose alias occurs in fpCriteriaExpression
	private List<MeasuresMetadata> getRelevantQMs(List<RankingMetadata> rankingMetadataItems,
			List<StatisticalMeasuresMetadata> smMetadataItems, String fpCriteriaExpression) {
		// Starts from all statistical measures followed by all ranking QMs, then removes ranking
		// QMs whose alias is absent. This order fixes the pair numbers used in the scatter file
		// names.
		List<MeasuresMetadata> includedIn = new ArrayList<MeasuresMetadata>();
		if (smMetadataItems != null) includedIn.addAll(smMetadataItems);
		includedIn.addAll(rankingMetadataItems);
		for (RankingMetadata currQM : rankingMetadataItems) {
			if (!qmIsPartOfExpression(currQM, fpCriteriaExpression)) {
				// remove drops the first element equal to currQM, leaving the rest of the order
				// unchanged.
				includedIn.remove(currQM);
			}
		}
		
		return includedIn;
	}


	/**
	 * An alias counts as present only when a non-word character sits on both sides. In "rank_a >
	 * 3" the alias rank_a matches, while an alias rank does not, because it is followed by the
	 * word character _.
	 */
	private boolean qmIsPartOfExpression(RankingMetadata currQM, String fpCriteriaExpression) {
		boolean included = true;
		// pad with spaces so that an alias at the start or end is also flanked by non-word characters
		String strFpCriteriaExpression = " "+fpCriteriaExpression+" ";
		// With limit -1, split keeps trailing empty strings, so a match at the very end still
		// yields two parts, and any match gives at least two.
		String[] split = strFpCriteriaExpression.split("\\W"+currQM.getAlias()+"\\W", -1);
		if (split.length < 2) return false; // alias not found flanked by non-word characters
		
		return included;
	}

	
	/**
	 * Counter holder whose package-private fields are set by code in the same package before
	 * writeReport. The tables print the fields directly, and the averages divide by nrAlignments
	 * and nrAnnotatedAlignments.
	 */
	public static class ReportStats {
		int nrAlignments;
		int nrAnnotatedAlignments;
		int totalNrFeatures;
		/**
		 * Sum of distinct annotation counts over annotated alignments, divided by
		 * nrAnnotatedAlignments for the average shown.
		 */
		int sumNrPeptidesOnEachAlignment;
		int nrMatchedAlignments;
		int nrRemainingAlignments;
		int nrFilteredOutAnnotations;
		int nrFilteredOutIdentifications;
		/**
		 * Subtracted from nrAnnotatedAlignments to show the remaining annotated alignments, so 100
		 * annotated with 15 filtered out shows 85.
		 */
		int nrFilteredOutPreviouslyAnnotatedAlignments;
		int nrFilteredOutUnannotatedAlignments;
		int originalNrUniquePeptides;
		int originalNrUniqueProteins;
		int remainingNrUniquePeptides;
		int remainingNrUniqueProteins;
		int nrIdentifications;
	}
	
}
