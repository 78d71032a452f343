/*
 * Writes protein inference and quantification results held in an ERContainer to several CSV
 * reports, and computes per-sample series for plots. writeToOutput drives the run: an optional
 * annotation file is read and summarised, then the per-protein summary, the detailed inference log
 * and the per-group summarized log are written in that order. Most methods share a map from
 * accession to ProteinGroup that getProteinsAndGroupsIndex builds on first use and then reuses.
 * Per-sample peptide quantities all come from getSumOfIntensitiesForPeptide, which adds up the
 * expression data of the aligned features where the peptide is the rank-1 annotation, either raw
 * or autoscaled per feature.
 */
package com.mitaren.quantifere.tool;

import com.mitaren.general.CsvReader;
import com.mitaren.general.CsvWriter;
import com.mitaren.general.MathUtils;
import com.mitaren.general.Utils;
import com.mitaren.quantifere.entities.AlignedFeature;
import com.mitaren.quantifere.entities.Annotation;
import com.mitaren.quantifere.entities.ERContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;

public class QuantifereOutput {
	private ERContainer dataInErFormat;
	private CorrelationCache correlationCache;
	/**
	 * Stays null until getProteinsAndGroupsIndex fills it; after that the same map is returned on
	 * every call.
	 */
	Map<String, ProteinGroup> proteinsAndGroupsIndex = null;

	/**
	 * Summing modes for getSumOfIntensitiesForPeptide; any value other than SUM_NORMAL takes the
	 * autoscaled branch there.
	 */
	public static final int SUM_NORMAL = 2;
	public static final int SUM_AUTOSCALED = 3;

	public QuantifereOutput(ERContainer erData,
			CorrelationCache correlationCache) {
		this.dataInErFormat = erData;
		this.correlationCache = correlationCache;
	}

	/**
	 * 
	 * @param annotationFile
	 *            - file with functional annotations for proteins
	 * @param summaryOutputFile
	 *            - file where to write a summarized inference output (one line
	 *            per protein)
	 * @param inferenceLogFileBase
	 *            - base of the file where to write the detailed inference log
	 *            (all observable peptides, peptides inferred, ...)
	 * @param functionalSummaryFile
	 *            - file where to write summaries on functional annotations
	 */
	public void writeToOutput(String annotationFile, String summaryOutputFile,
			String inferenceLogFileBase, String functionalSummaryFile)
			throws Exception {
		// Stays null when no annotation file is given; the writers below read null as "no
		// annotation data" and write empty annotation fields.
		Map<String, String> accessionAnnotationMap = null;
		if (annotationFile != null) {
			// The functional summary file is only written when annotations exist; otherwise
			// functionalSummaryFile is not used.
			accessionAnnotationMap = getAccessionAnnotationMap(annotationFile);
			writeSummaryForFunctionalAnnotation(accessionAnnotationMap,
					functionalSummaryFile);
		}
		writeSummaryCSV(accessionAnnotationMap, summaryOutputFile);
		// The detailed log gets the "_detailed.csv" suffix, while the summarized log below is
		// written to the base name exactly as given.
		writeInferenceLogCSV(inferenceLogFileBase + "_detailed.csv");
		writeSummarizedInferenceLogCSV(inferenceLogFileBase,
				accessionAnnotationMap);
	}

	private Map<String, String> getAccessionAnnotationMap(String annotationFile)
			throws IOException {
		CsvReader csvReader = new CsvReader(annotationFile, 1);
		try {
			Map<String, String> accessionAnnotationMap = new HashMap<String, String>();
			while (csvReader.hasMoreLines()) {
				String line = csvReader.getNextLine();
				// Fields are looked up by the column names "accession" and "annotation"; commas in
				// the annotation become semicolons so the text stays one field when later joined
				// into comma-separated lines. A repeated accession keeps the annotation of its
				// last line.
				accessionAnnotationMap.put(
						csvReader.getFieldValue(line, "accession"),
						csvReader.getFieldValue(line, "annotation").replace(
								',', ';'));
			}
			return accessionAnnotationMap;
		} finally {
			// Closed in finally so the reader is released even when a line fails to parse.
			csvReader.close();
		}
	}

	private void writeSummaryCSV(Map<String, String> accessionAnnotationMap,
			String summaryOutputFile) throws Exception {
		CsvWriter csvWriter = new CsvWriter(summaryOutputFile);
		try {
			// The seven per-sample column blocks and the final stddev column must stay in the same
			// order as the values returned by getProteinQuantification.
			csvWriter
					.writeHeader("protein group,group size,protein,classification,inference,inference score,nr inference peptides,nr quantified peptides,nr peptides,coverage,functional annotation,functional annotations in group,"
							+ getQuantificationColumnNames("ps_peps_")
							+ getQuantificationColumnNames("all_peps_")
							+ getQuantificationColumnNames("top3_all_peps_")
							+ getQuantificationColumnNames("STDZ_ps_peps_")
							+ getQuantificationColumnNames("NORM_ps_peps_")
							+ getQuantificationColumnNames("NORM_all_peps_")
							+ getQuantificationColumnNames("NORM_top3_all_peps_")
							+ "variation in ps_peps_ values (stddev)");
			for (ProteinView protView : dataInErFormat.getProteins()) {
				// Every protein has an entry, because the index is built from this same
				// getProteins list.
				ProteinGroup group = getProteinsAndGroupsIndex().get(
						protView.getAccessionNum());

				String proteinGroupName = group.getGroupName();
				// Only "Secondary" proteins get a computed score and result; every other protein
				// is written with score 0 and inference "Selected".
				double inferenceScore = 0;
				String inferenceResult = "Selected";
				if (protView.getClassification().equals("Secondary")) {
					inferenceScore = protView
							.getInferenceScore(dataInErFormat,
									correlationCache);
					inferenceResult = protView.getInferenceResult();
				}
				int protInGroupsCount = group.getProteins().size();
				String classification = protView.getClassification();
				// Relabels for output: "Indistinguishable" becomes "Primary_group", and
				// "Secondary" becomes "Secondary_group" when its group has more than one member
				// (e.g. 3 members gives "Secondary_group", 1 member keeps "Secondary").
				if (classification.equals("Indistinguishable"))
					classification = "Primary_group";
				else if (classification.equals("Secondary"))
					classification += protInGroupsCount == 1 ? "" : "_group";

				// With a null map the field is the empty string; with a map, an accession it lacks
				// gets "UNKNOWN" below.
				String annotation = accessionAnnotationMap == null ? ""
						: accessionAnnotationMap.get(protView.getAccessionNum());
				String annotationsInGroup = accessionAnnotationMap == null ? ""
						: Utils.listToString(getGroupAnnotations(group,
								accessionAnnotationMap), "/");
				if (annotation == null)
					annotation = "UNKNOWN";
				csvWriter
						.writeLine(proteinGroupName
								+ ","
								+ protInGroupsCount
								+ ","
								+ protView.getAccessionNum().replaceAll(",",
										"_")
								+ ","
								+ classification
								+ ","
								+ inferenceResult
								+ ","
								+ inferenceScore
								+ ","
								+ protView
										.getInferencePeptides()
										.size()
								+ ","
								+ protView.getQuantifiedPeptides(dataInErFormat)
										.size() + "," + protView.getPeptides().size()
								+ "," + protView.getCoverage()
								+ "," + annotation + ","
								+ annotationsInGroup + ","
								+ getProteinQuantification(protView));
			}
		} finally {
			csvWriter.close();
		}
	}

	/**
	 * For each protein, its proteospecific peptides that have quantification and non-zero, non-NaN
	 * sums are summed per feature in autoscaled form, autoscaled again across samples, and
	 * collected per sample. The per-sample variance across those peptides is then averaged over
	 * proteins, giving rows of [sample index, mean variance].
	 */
	public double[][] getAveragePatternDeviationForProteSpecificPeptides(
			String getterName) {
		List<String> sampleNames = dataInErFormat.getSampleNames();
		SummaryStatistics[] stdDevForTotalPeptides = new SummaryStatistics[sampleNames
				.size()];
		int countPeptidesTotal = 0;
		for (ProteinView protView : dataInErFormat.getProteins()) {
			SummaryStatistics[] stdDevForProtein = new SummaryStatistics[sampleNames
					.size()];
			int countPeptidesForProt = 0;
			for (PeptideView peptide : getProteospecificPeptides(false,
					protView)) {
				if (dataInErFormat.hasQuantification(peptide)) {
					double[] vals = getSumOfIntensitiesForPeptide(peptide,
							getterName, SUM_AUTOSCALED);
					if (!Utils.allZerosOrNaN(vals)) {
						countPeptidesForProt++;
						vals = MathUtils.autoscale(vals, true, 2);
						for (int i = 0; i < vals.length; i++) {
							// Slots are created lazily; each vals has one entry per sample, so all
							// slots are filled once a peptide passes.
							if (stdDevForProtein[i] == null)
								stdDevForProtein[i] = new SummaryStatistics();
							stdDevForProtein[i].addValue(vals[i]);
						}
					}
				}
			}
			// Proteins with a single qualifying peptide are left out, since the variance of one
			// value carries no spread across peptides.
			if (countPeptidesForProt > 1) {
				countPeptidesTotal += countPeptidesForProt; // only the peptides of the proteins that enter the statistics
				for (int i = 0; i < stdDevForProtein.length; i++) {
					if (stdDevForTotalPeptides[i] == null)
						stdDevForTotalPeptides[i] = new SummaryStatistics();
					stdDevForTotalPeptides[i]
							.addValue(stdDevForProtein[i].getVariance());
				}
			}
		}
		double[][] data = new double[sampleNames.size()][2];
		// If no protein qualified, every row stays [0, 0], including the sample index column.
		if (countPeptidesTotal > 0) {
			for (int i = 0; i < stdDevForTotalPeptides.length; i++) {
				// The x value is the 1-based sample position.
				data[i][0] = i + 1;
				data[i][1] = stdDevForTotalPeptides[i].getMean();
			}
		}
		return data;
	}

	/**
	 * Total ion current per sample: raw sums of every peptide are added up, and peptides without
	 * rank-1 features add only zeros. Returns rows of [1-based sample index, total].
	 */
	public double[][] getSampleTIC(String getterName) {
		List<String> sampleNames = dataInErFormat.getSampleNames();
		double[] tic = new double[sampleNames.size()];
		for (PeptideView peptide : dataInErFormat.getPeptides()) {
			tic = MathUtils.sum(
					tic,
					getSumOfIntensitiesForPeptide(peptide, getterName,
							SUM_NORMAL));
		}
		double[][] plotData = new double[sampleNames.size()][2];
		for (int i = 0; i < tic.length; i++) {
			plotData[i][0] = i + 1;
			plotData[i][1] = tic[i];
		}
		return plotData;
	}

	/**
	 * Builds the quantification part of a summary line: proteospecific sums, sums over all
	 * peptides of the protein and the top-3 peptide sums, each in raw and normalized form, plus
	 * the autoscaled proteospecific sums and their standard deviation.
	 */
	private String getProteinQuantification(ProteinView proteinView) {
		List<String> sampleNames = dataInErFormat.getSampleNames();
		double[] sumIntenties = new double[sampleNames.size()],
				sumNormIntenties = new double[sampleNames.size()];
		// Proteospecific here means not shared with evidenced proteins of other groups
		// (groupSpecific false).
		for (PeptideView pepView : getProteospecificPeptides(false, proteinView)) {
			sumIntenties = MathUtils.sum(sumIntenties,
					getSumOfIntensitiesForPeptide(pepView, "getIntensity",
							SUM_NORMAL));
			sumNormIntenties = MathUtils.sum(sumNormIntenties,
					getSumOfIntensitiesForPeptide(pepView,
							"getNormalizedIntensity", SUM_NORMAL));
		}

		// These accumulate over every peptide of the protein, shared or not, and fill the
		// all_peps_ columns.
		double[] sumIntentiesPS = new double[sampleNames.size()], sumNormIntentiesPS = new double[sampleNames
				.size()];
		List<PeptideAndQuantif> peptidesAndQuantif = new ArrayList<PeptideAndQuantif>();
		List<PeptideAndQuantif> peptidesAndNormQuantif = new ArrayList<PeptideAndQuantif>();
		for (PeptideView pepView : proteinView.getPeptides()) {
			double[] pepsSumIntends = getSumOfIntensitiesForPeptide(pepView,
					"getIntensity", SUM_NORMAL);
			double[] pepsSumNormIntends = getSumOfIntensitiesForPeptide(
					pepView, "getNormalizedIntensity", SUM_NORMAL);
			PeptideAndQuantif pepQuant = new PeptideAndQuantif(pepView,
					pepsSumIntends);
			PeptideAndQuantif pepNormQuant = new PeptideAndQuantif(pepView,
					pepsSumNormIntends);
			peptidesAndQuantif.add(pepQuant);
			peptidesAndNormQuantif.add(pepNormQuant);
			sumIntentiesPS = MathUtils.sum(sumIntentiesPS, pepsSumIntends);
			sumNormIntentiesPS = MathUtils.sum(sumNormIntentiesPS,
					pepsSumNormIntends);
		}
		// Each list is sorted by its own totals, so the top three raw and the top three normalized
		// peptides can be different peptides.
		Collections.sort(peptidesAndQuantif, new PeptideQuantComparator());
		Collections.sort(peptidesAndNormQuantif, new PeptideQuantComparator());

		double[] sumIntentiesPSTop3Peps = new double[sampleNames.size()];
		int countPepAll = 0;
		// Adds the first three of the descending list; with fewer than three peptides all are
		// added. Example: totals 50, 20, 90, 10 sort to 90, 50, 20, 10, and the peptides with 90,
		// 50 and 20 are added.
		for (PeptideAndQuantif pepAndQuantif : peptidesAndQuantif) {
			sumIntentiesPSTop3Peps = MathUtils.sum(sumIntentiesPSTop3Peps,
					pepAndQuantif.peptideIntensities);
			countPepAll++;
			if (countPepAll == 3)
				break;
		}

		double[] sumIntentiesPSTop3PepsNorm = new double[sampleNames.size()];
		int countPepNormAll = 0;
		for (PeptideAndQuantif pepAndQuantif : peptidesAndNormQuantif) {
			sumIntentiesPSTop3PepsNorm = MathUtils.sum(
					sumIntentiesPSTop3PepsNorm,
					pepAndQuantif.peptideIntensities);
			countPepNormAll++;
			if (countPepNormAll == 3)
				break;
		}
		// Order matches the header blocks ps_peps_, all_peps_, top3_all_peps_, STDZ_ps_peps_,
		// NORM_ps_peps_, NORM_all_peps_, NORM_top3_all_peps_; the standard deviation closes the
		// line.
		return Utils.doubleArray2CSVString(sumIntenties)
				+ Utils.doubleArray2CSVString(sumIntentiesPS)
				+ Utils.doubleArray2CSVString(sumIntentiesPSTop3Peps)
				+ Utils.doubleArray2CSVString(MathUtils.autoscale(
						sumIntenties, true, 2))
				+ Utils.doubleArray2CSVString(sumNormIntenties)
				+ Utils.doubleArray2CSVString(sumNormIntentiesPS)
				+ Utils.doubleArray2CSVString(sumIntentiesPSTop3PepsNorm)
				+ MathUtils.getStandardDeviation(sumIntenties, 2);
	}

	/**
	 * 
	 * @return list of peptides of this protein that are not shared with
	 *         proteins of another group. If groupSpecific is false, competing
	 *         proteins that are "Not evidenced" are ignored and nothing is
	 *         returned for a protein that is itself "Not evidenced"
	 */
	public List<PeptideView> getProteospecificPeptides(boolean groupSpecific,
			ProteinView protView) {
		// Groups are compared by name, so members of protView's own group never count as
		// competitors.
		List<PeptideView> uniquePeptides = new ArrayList<PeptideView>();
		ProteinGroup group = getProteinsAndGroupsIndex().get(
				protView.getAccessionNum());

		for (PeptideView peptide : protView.getPeptides()) {
			if (groupSpecific) {
				int countCompeetitors = 0;
				for (ProteinView competitorProtein : peptide.getProteins()) {
					ProteinGroup compGroup = getProteinsAndGroupsIndex().get(
							competitorProtein.getAccessionNum());
					if (!group.getGroupName().equals(compGroup.getGroupName()))
						countCompeetitors++;
				}
				// groupSpecific: the peptide is kept only if every protein carrying it belongs to
				// protView's group. Example: a peptide shared by A in group G1 and B in G2 is
				// dropped for A.
				if (countCompeetitors == 0)
					uniquePeptides.add(peptide);
			} else {
				int countCompeetitors = 0;
				for (ProteinView competitorProtein : peptide.getProteins()) {
					ProteinGroup compGroup = getProteinsAndGroupsIndex().get(
							competitorProtein.getAccessionNum());
					if (!"Not evidenced"
							.equals(competitorProtein.getInferenceResult())
							&& !group.getGroupName().equals(
									compGroup.getGroupName()))
						countCompeetitors++;
				}
				// Non-group-specific: in the example above, if B is "Not evidenced" the peptide is
				// kept for A, but nothing is kept at all when protView itself is "Not evidenced".
				if (countCompeetitors == 0
						&& !"Not evidenced"
								.equals(protView.getInferenceResult()))
					uniquePeptides.add(peptide);
			}
		}
		return uniquePeptides;
	}

	/**
	 * Collects Primary and Indistinguishable proteins that share at least one peptide with a
	 * protein whose inference result is "Not evidenced"; each protein is added once.
	 */
	public List<ProteinView> getListOfPrimaryProteinsLinkedToNotEvidencedSecondaryProteins() {
		List<ProteinView> relatedProtein = new ArrayList<ProteinView>();
		for (ProteinView protView : dataInErFormat.getProteins()) {
			if (protView.getClassification().equals("Primary")
					|| protView.getClassification().equals("Indistinguishable"))
				for (PeptideView peptide : protView.getPeptides()) {
					// Peptides held by a single protein cannot link to a neighbour, so they are
					// skipped.
					if (peptide.getProteins().size() > 1)
						for (ProteinView protNeighbour : peptide.getProteins()) {
							if ("Not evidenced"
									.equals(protNeighbour
											.getInferenceResult())) {
								if (!relatedProtein.contains(protView))
									relatedProtein.add(protView);
							}
						}
				}
		}
		return relatedProtein;
	}

	/**
	 * Writes one row per distinct annotation, sorted alphabetically, counting entries of
	 * proteinGroups whose members carry that annotation, classified by each group's best protein.
	 */
	private void writeSummaryForFunctionalAnnotation(
			Map<String, String> annotationMap, String functionalSummaryFile)
			throws Exception {
		CsvWriter csvWriter = new CsvWriter(functionalSummaryFile);
		try {
			csvWriter
					.writeHeader("annotation,count primary, count infered < avg. inference score, count infered >= avg. inference score,total count,count primary+infered>=avg.inference score");
			Map<String, List<String>> invertedAnnotationMap = Utils
					.invertMap(annotationMap);
			String[] uniqueAnnotations = invertedAnnotationMap.keySet()
					.toArray(new String[1]);
			Arrays.sort(uniqueAnnotations);
			// Computed once and used as the threshold for every annotation row.
			double avgInferenceScore = getAvgInferenceScore();
			List<ProteinGroup> proteinGroups = (List<ProteinGroup>) Utils
					.mapValuesToUniqueListOfObjects(getProteinsAndGroupsIndex());
			for (String annotation : uniqueAnnotations) {
				int countProtPrimary = 0, countProtInferedLow = 0, countProtInferedHigh = 0;
				for (ProteinGroup group : proteinGroups) {
					if (getGroupAnnotations(group, annotationMap).contains(
							annotation)) {
						ProteinView bestProtein = group.getBestProteinInGroup();
						// Primary or Indistinguishable counts as primary; "Inferred" splits into
						// below-average (low) and at-or-above-average (high) scores; any other
						// best protein is not counted in any column.
						if (bestProtein.getClassification().equals("Primary")
								|| bestProtein.getClassification().equals(
										"Indistinguishable"))
							countProtPrimary++;
						else {
							if (bestProtein.getInferenceResult() != null
									&& bestProtein
											.getInferenceResult()
											.equals("Inferred"))
								if (bestProtein.getInferenceScore(
										dataInErFormat, correlationCache) < avgInferenceScore)
									countProtInferedLow++;
								else
									countProtInferedHigh++;
						}
					}
				}

				// Total is primary + low + high; the last column leaves out low-scoring
				// inferences. Example: 4 primary, 1 low, 2 high gives total 7 and last column 6.
				csvWriter.writeLine(annotation + "," + countProtPrimary + ","
						+ countProtInferedLow + "," + countProtInferedHigh
						+ "," + (countProtPrimary + countProtInferedLow +
						countProtInferedHigh) + "," +
						(countProtPrimary + countProtInferedHigh));
			}
			// The threshold is appended as a final free-text line after the table.
			csvWriter.writeLine("Avg. inference score: " + avgInferenceScore);
		} finally {
			csvWriter.close();
		}
	}

	/**
	 * Mean inference score over proteins whose result is "Inferred", or 0 when there are none.
	 * Example: scores 0.4 and 0.8 give 0.6.
	 */
	private double getAvgInferenceScore() throws Exception {
		double totalInferenceScore = 0;
		int inferedProteins = 0;
		for (ProteinView protView : dataInErFormat.getProteins()) {
			if (protView.getInferenceResult() != null
					&& protView.getInferenceResult().equals(
							"Inferred")) {
				inferedProteins++;
				totalInferenceScore += protView.getInferenceScore(
						dataInErFormat, correlationCache);
			}

		}
		return inferedProteins > 0 ? totalInferenceScore / inferedProteins : 0;
	}

	/**
	 * Returns the distinct annotations of the group's members in member order; members without an
	 * annotation are skipped.
	 */
	private List<String> getGroupAnnotations(ProteinGroup group,
			Map<String, String> annotationMap) {
		List<String> annotations = new ArrayList<String>();

		for (ProteinView protInGroup : group.getProteins()) {
			String groupAnnotation = annotationMap.get(protInGroup
					.getAccessionNum());
			if (groupAnnotation != null
					&& !annotations.contains(groupAnnotation))
				annotations.add(groupAnnotation);
		}
		return annotations;
	}

	/**
	 * Pairs a peptide with its per-sample sums and caches their total, which is the sort key of
	 * PeptideQuantComparator.
	 */
	public static class PeptideAndQuantif {
		private PeptideView peptide;
		public double[] peptideIntensities;
		private double quantif;

		public PeptideAndQuantif(PeptideView peptide, double[] peptideIntensities) {
			this.peptide = peptide;
			this.peptideIntensities = peptideIntensities;
			this.quantif = MathUtils.sum(peptideIntensities);
		}
	}

	public static class PeptideQuantComparator implements
			Comparator<PeptideAndQuantif> {

		/**
		 * Orders by descending total; equal totals return 0, and since Collections.sort is stable
		 * they keep their input order.
		 */
		public int compare(PeptideAndQuantif o1, PeptideAndQuantif o2) {
			return o1.quantif > o2.quantif ? -1
					: o1.quantif < o2.quantif ? 1 : 0;
		}

	}

	/**
	 * Two passes: the first collects proteins with the same distinct-peptide string into one list
	 * and picks the one with the highest coverage as best, the second maps each accession to a
	 * ProteinGroup over that list and best protein.
	 */
	public Map<String, ProteinGroup> getProteinsAndGroupsIndex() {
		if (proteinsAndGroupsIndex == null) {
			Map<String, List<ProteinView>> identicalPeptidesPattern = new HashMap<String, List<ProteinView>>();
			Map<String, ProteinView> pattern2BestProtein = new HashMap<String, ProteinView>();
			for (ProteinView protView : dataInErFormat.getProteins()) {
				String distinctPepsStr = protView.getDistinctPeptideListAsString();
				List<ProteinView> set = identicalPeptidesPattern
						.get(distinctPepsStr);

				if (set == null) {
					set = new ArrayList<ProteinView>();
					identicalPeptidesPattern.put(distinctPepsStr, set);
					// The first protein of a pattern is seeded as best so the coverage comparison
					// always has a value to beat.
					pattern2BestProtein.put(distinctPepsStr, protView);
				}
				set.add(protView);

				// Strict comparison, so on equal coverage the protein seen first stays best.
				// Example: A (0.3) then B (0.5) with the same peptides give best B and group name
				// "B_and_alikes".
				if (protView.getCoverage() > pattern2BestProtein.get(
						distinctPepsStr).getCoverage())
					pattern2BestProtein.put(distinctPepsStr, protView);
			}

			Map<String, ProteinGroup> proteinsAndGroupsIndex = new HashMap<String, ProteinGroup>();
			for (ProteinView protView : dataInErFormat.getProteins()) {
				String distinctPepsStr = protView.getDistinctPeptideListAsString();
				ProteinView bestProtein = pattern2BestProtein
						.get(distinctPepsStr);
				List<ProteinView> set = identicalPeptidesPattern
						.get(distinctPepsStr);
				// Each accession gets its own ProteinGroup object, but members of a pattern share
				// the same list and best protein; a repeated accession keeps the later entry.
				proteinsAndGroupsIndex.put(protView.getAccessionNum(),
						new ProteinGroup(set, bestProtein));
			}

			this.proteinsAndGroupsIndex = proteinsAndGroupsIndex;

		}
		return proteinsAndGroupsIndex;
	}

	/**
	 * Inner class, so getBestInferenceScore scores members with the outer instance's container and
	 * correlation cache.
	 */
	public class ProteinGroup {
		private String groupName;
		private List<ProteinView> proteins;
		private ProteinView bestProteinInGroup;

		/**
		 * The name is the best protein's accession, with "_and_alikes" when the list has more than
		 * one member, and commas become underscores so the name stays one CSV field.
		 */
		public ProteinGroup(List<ProteinView> set, ProteinView bestProtein) {
			String nameOfGroup = bestProtein.getAccessionNum();
			if (set.size() > 1)
				nameOfGroup += "_and_alikes";
			this.groupName = nameOfGroup.replaceAll(",", "_");
			this.bestProteinInGroup = bestProtein;
			this.proteins = set;
		}

		public String getGroupName() {
			return groupName;
		}

		public List<ProteinView> getProteins() {
			return proteins;
		}

		public String toString() {
			return this.groupName;
		}

		public ProteinView getBestProteinInGroup() {
			return this.bestProteinInGroup;
		}

		/**
		 * Highest member score, starting from 0, so the result is never negative.
		 */
		public double getBestInferenceScore() throws Exception {
			double maxScore = 0.0;
			for (ProteinView groupMember : getProteins())
				if (groupMember.getInferenceScore(dataInErFormat,
						correlationCache) > maxScore)
					maxScore = groupMember.getInferenceScore(dataInErFormat,
							correlationCache);
			return maxScore;
		}

		/**
		 * For each peptide of the first member, takes the standard deviation across members of how
		 * many locations it covers, and sums these; members were grouped by the same
		 * distinct-peptide string, so the first member's peptides are used for all.
		 */
		public double getPeptideCopyNumberVariation() {
			double standardDevTotal = 0;
			for (PeptideView peptide : proteins.get(0).getPeptides()) {
				double[] occurencesCount = new double[getProteins().size()];
				for (int i = 0; i < getProteins().size(); i++)
					occurencesCount[i] = getProteins().get(i)
							.getNrDifferentLocationsCovered(peptide);
				standardDevTotal += MathUtils.getStandardDeviation(
						occurencesCount, 2);
			}
			return standardDevTotal;
		}

		public double getAvgPeptideCopyNumber() {
			int sumOccurrences = 0;
			for (ProteinView protein : getProteins())
				for (PeptideView peptide : protein.getPeptides())
					sumOccurrences += protein
							.getNrDifferentLocationsCovered(peptide);
			// Total covered locations over all members and peptides divided by (peptides of the
			// first member × members). Example: 2 members, 3 peptides, 8 locations give 8 / 6 ≈
			// 1.33. A first member with no peptides makes the divisor 0.0, giving NaN or Infinity
			// rather than an exception.
			return sumOccurrences
					/ (proteins.get(0).getPeptides().size()
							* getProteins().size() * 1.0);
		}

		/**
		 * Largest number of locations any member covers for the peptide; 0 when no member covers
		 * it.
		 */
		public int getMaxDifferentLocationsCovered(PeptideView peptide) {
			int maxOccurences = 0;
			for (ProteinView protItem : getProteins())
				if (protItem.getNrDifferentLocationsCovered(peptide) > maxOccurences)
					maxOccurences = protItem
							.getNrDifferentLocationsCovered(peptide);
			return maxOccurences;
		}
	}

	/**
	 * 
	 * @param annotationMap
	 *            - is null if no annotation data available
	 */
	private void writeSummarizedInferenceLogCSV(String summaryFileBase,
			Map<String, String> annotationMap) throws Exception {
		// Written to summaryFileBase exactly as given, without a suffix.
		CsvWriter csvWriter = new CsvWriter(summaryFileBase);
		List<ProteinGroup> proteinGroups = (List<ProteinGroup>) Utils
				.mapValuesToUniqueListOfObjects(getProteinsAndGroupsIndex());
		try {
			csvWriter
					.writeHeader("matchId,protein group,group size,classification,inference,best coverage,protein inference score,(min)protein length,functional annotations in group,nr inference peptides,nr peptides,peptide copy number variation,avg peptide copy number,peptide,nr identifications,avg qm score peptide,best qm score peptide,pep length,is inference peptide,was inference peptide (before refine),is inference for this protein,peptide inference score,"
							+ getQuantificationColumnNames("std_z_")
							+ getQuantificationColumnNames("raw_")
							+ getQuantificationColumnNames("scaled_raw_")
							+ "has quantification");
			// Running row id across all groups; each copy of a repeated row gets its own id.
			int matchId = 1;
			for (ProteinGroup group : proteinGroups) {
				ProteinView bestProtein = group.getBestProteinInGroup();
				int countProteinsInGroup = group.getProteins().size();
				String classification = bestProtein.getClassification();
				if (classification.equals("Indistinguishable"))
					classification = "Primary_group";
				else if (classification.equals("Secondary"))
					classification += countProteinsInGroup == 1 ? ""
							: "_group";
				String annotationsInGroup = annotationMap == null ? ""
						: Utils
								.listToString(
										getGroupAnnotations(group, annotationMap),
										"/");

				// Group-level fields shared by every peptide row of the group; the trailing comma
				// joins them to the peptide fields.
				String proteinAnnotation = group.getGroupName()
						+ ","
						+ countProteinsInGroup
						+ ","
						+ classification
						+ ","
						+ bestProtein.getInferenceResult()
						+ ","
						+ group.getBestProteinInGroup().getCoverage()
						+ ","
						+ group.getBestInferenceScore()
						+ ","
						+ bestProtein.getLength()
						+ ","
						+ annotationsInGroup
						+ ","
						+ bestProtein
								.getInferencePeptides().size()
						+ ","
						+ bestProtein.getPeptides().size()
						+ ","
						+ group.getPeptideCopyNumberVariation()
						+ ","
						+ group.getAvgPeptideCopyNumber()
						+ ",";
				// Only peptides of the group's best protein are listed.
				for (PeptideView peptide : bestProtein.getPeptides()) {
					String statsStr = peptide.getPeptideSequence()
							+ ","
							+ peptide.getNrIdentifications()
							+ ","
							+ peptide.getAvgStdScore()
							+ ","
							+ peptide.getBestStdScore()
							+ ","
							+ peptide.getPeptideSequence().length()
							+ ","
							+ (peptide.getInferedProteins().size() > 0)
							+ ","
							+ peptide.getWasInferencePeptide()
							+ ","
							+ bestProtein.getInferencePeptides().contains(
									peptide) + ","
							+ peptide.getInferenceScore(bestProtein) + ",";

					String line = proteinAnnotation + statsStr;
					// std_z_ columns use normalized intensities autoscaled per feature and then
					// across samples; raw_ holds raw sums; scaled_raw_ holds those raw sums
					// autoscaled.
					double[] peptideQuantif = getSumOfIntensitiesForPeptide(
							peptide, "getNormalizedIntensity", SUM_AUTOSCALED);
					line += Utils.doubleArray2CSVString(MathUtils.autoscale(
							peptideQuantif, true, 2));
					peptideQuantif = getSumOfIntensitiesForPeptide(peptide,
							"getIntensity", SUM_NORMAL);
					line += Utils.doubleArray2CSVString(peptideQuantif);
					line += Utils.doubleArray2CSVString(MathUtils.autoscale(
							peptideQuantif, true, 2));
					if (dataInErFormat.hasQuantification(peptide)) {
						line += "true,";
					} else
						line += "false,";
					csvWriter.writeLine(matchId + "," + line);
					matchId++;

					// one extra copy of the line per additional location of
					// the peptide
					if (group.getMaxDifferentLocationsCovered(peptide) > 1) {
						int countSoFarCopies = 1;
						while (countSoFarCopies < group
								.getMaxDifferentLocationsCovered(peptide)) {
							csvWriter.writeLine(matchId + "," + line);
							matchId++;
							countSoFarCopies++;
						}
					}
				}
			}
		} finally {
			csvWriter.close();
		}
	}

	/**
	 * Sums, per sample, the expression data read through the named getter from every feature where
	 * the peptide is rank 1. Example: features [10, 20] and [30, 40] give [40, 60] with
	 * SUM_NORMAL; the other mode autoscales each feature vector first. With no such features a
	 * zero array of sample length is returned.
	 */
	public double[] getSumOfIntensitiesForPeptide(PeptideView pepView,
			String getter, int normalSummingUpScaledOneDown) {
		List<AlignedFeature> presentItems = dataInErFormat
				.getAlignedFeatureItemsWherePeptideIsRank1(pepView);
		if (presentItems.size() > 0) {
			double[] sumIntentities = new double[dataInErFormat
					.getSampleNames().size()];
			for (AlignedFeature item : presentItems) {
				// A feature may have at most one active annotation here; more stops the whole run
				// with a RuntimeException.
				if (item.getActiveAnnotations().size() > 1)
					throw new RuntimeException(
							"More than one active annotation still found for feature: "
									+ item.getAlignmentId());
				if (normalSummingUpScaledOneDown == SUM_NORMAL)
					sumIntentities = MathUtils.sum(sumIntentities,
							item.getExpressionData(getter));
				else
					sumIntentities = MathUtils.sum(sumIntentities,
							MathUtils.autoscale(item.getExpressionData(getter),
									true, 2));
			}
			return sumIntentities;
		}

		return new double[this.dataInErFormat.getSampleNames().size()];
	}

	/**
	 * Writes one row per protein, peptide and rank-1 feature; a peptide without such features gets
	 * a single row that ends after the peptide statistics.
	 */
	private void writeInferenceLogCSV(String fileOut) throws IOException {
		CsvWriter csvWriter = new CsvWriter(fileOut);
		try {
			csvWriter.writeHeader("protein,classification,inference,peptide,nr identifications,avg qm score peptide,best qm score peptide,pep length,is inference peptide,alignmentUid,annotQs,"
					+ getQuantificationColumnNames(null));
			// Pre-incremented below, so ids start at 1 and run on across all proteins.
			int matchId = 0;
			for (ProteinView protView : dataInErFormat.getProteins()) {
				String line = protView.getAccessionNum().replaceAll(",", "_")
						+ "," + protView.getClassification() + ","
						+ protView.getInferenceResult() + ",";
				for (PeptideView peptide : protView.getPeptides()) {
					String statsStr = peptide.getPeptideSequence()
							+ ","
							+ peptide.getNrIdentifications()
							+ ","
							+ peptide.getAvgStdScore()
							+ ","
							+ peptide.getBestStdScore()
							+ ","
							+ peptide.getPeptideSequence().length()
							+ ","
							+ (peptide.getInferedProteins().size() > 0) + ",";
					String peptideLine = line + statsStr;

					List<AlignedFeature> peptideInfo = dataInErFormat
							.getAlignedFeatureItemsWherePeptideIsRank1(peptide);
					if (peptideInfo.size() > 0)
						for (AlignedFeature item : peptideInfo) {
							String myLine = peptideLine; // cumulative line would write
													// it several times
							if (item.getActiveAnnotations().size() > 1)
								throw new RuntimeException(
										"More than one active annotation still found for feature: "
												+ item.getAlignmentId());
							myLine += peptide.getPeptideSequence()
									+ "_"
									+ (++matchId)
									+ "," + calculateAnnotQs(item.getActiveAnnotations().get(0)) 
									+ "," 
									+ Utils.doubleArray2CSVString(MathUtils.autoscale(item.getExpressionData(), true, 2));
							csvWriter.writeLine(myLine);
						}
					else {
						csvWriter.writeLine(peptideLine);
					}
				}
			}
		} finally {
			csvWriter.close();
		}
	}

	/**
	 * Scales the peptide's average score by a rank factor of (11 − rank) / 10 and the best sibling
	 * correlation. Example: score 2.0, rank 3 (factor 0.8), correlation 0.9 give 1.44. Rank 11
	 * gives 0 and higher ranks give negative values.
	 */
	private double calculateAnnotQs(Annotation annotation) {
		return annotation.getPeptide().getAvgStdScore()
				* (10 - (annotation.getRank() - 1)) * 1.0 / 10
				* dataInErFormat.getBestSiblingCorrelation(annotation);
	}

	/**
	 * Sample names joined by commas, each prefixed when a prefix is given; null leaves them plain,
	 * as the detailed log header uses.
	 */
	private String getQuantificationColumnNames(String prefix) {
		List<String> sampleNames = dataInErFormat.getSampleNames();
		if (prefix != null) {
			List<String> modifiedSampleNames = new ArrayList<String>();
			for (String sampleName : sampleNames)
				modifiedSampleNames.add(prefix + sampleName);
			sampleNames = modifiedSampleNames;
		}
		return Utils.listToString(sampleNames, ",");
	}

}
