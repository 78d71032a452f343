/*
 * Reads the command-line arguments, parses an APML alignment with its annotations and, optionally,
 * identification files, and hands them to AnnotationsProcessor, which holds per-alignment peptide
 * details. Each peptide whose classification under the annotation criteria is false positive is
 * removed from the APML feature ppids, and aligned features then left with no ppid at all are
 * dropped from the alignment. Counts of alignments, features, filtered annotations and unique
 * peptides and proteins before and after removal are gathered into one ReportStats. The trimmed
 * APML is written first and the report last, from the processor's maps and the same statistics.
 */
package com.mitaren.msfilt.tool;

import com.mitaren.general.Utils;
import com.mitaren.msfilt.entities.AnnotationsMap.AlignmentAnnotationDetails;
import com.mitaren.msfilt.entities.PeptideAnnotationDetails;
import com.mitaren.msfilt.entities.PeptideDetails;
import com.mitaren.msfilt.entities.RankingMetadata;
import com.mitaren.msfilt.entities.StatisticalMeasuresMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.io.InputUtils;
import syvara.io.OutputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeatureType.Features.Feature;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.PpidCollectionType;

/**
 * The start of MsFilt: ranks and classifies the annotations of an APML alignment (and, optionally, of the
 * identifications) by their quality measures, removes the false positive annotations and writes the filtered
 * alignment and the report.
 */
public class MsFiltTool {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: java -cp MsFilt.jar com.mitaren.msfilt.tool.MsFiltTool "
					+ "-annotationsFile filename "
					+ "[-identificationFiles x.apml,APML,y.mzid|y.mzML,MZID] "
					+ "-rankingAttributes name=alias=weight;... "
					+ "[-statisticalMeasures name=alias=type=mode;...] "
					+ "[-fpCriteriaAnnotations expression] "
					+ "[-fpCriteriaIdentifications expression] "
					+ "-hasReplicas [true|false] "
					+ "-outputFile filename "
					+ "-outReport filename -outReportPicturesPath path");
			throw new RuntimeException("wrong arguments");
		}
		Date start = new Date();

		String annotationsFile = Utils.getCmdParameter(args, "annotationsFile", true);
		String identificationFiles = getOptionalParameter(args, "identificationFiles");
		List<RankingMetadata> rankingMetadataItems = new ArrayList<RankingMetadata>();
		// Items are name=alias=weight, split on ';' and then '='; for example 'score=S=0.5' gives
		// RankingMetadata("score", "S", 0.5). Fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric weight throws NumberFormatException.
		for (String item : Utils.getCmdParameter(args, "rankingAttributes", true).split(";")) {
			String[] parts = item.split("=");
			rankingMetadataItems.add(new RankingMetadata(parts[0], parts[1], Double.parseDouble(parts[2])));
		}
		// Stays null, not empty, when no statistical measures are given; each item needs four
		// '='-separated parts.
		List<StatisticalMeasuresMetadata> smMetadataItems = null;
		String statisticalMeasures = getOptionalParameter(args, "statisticalMeasures");
		if (statisticalMeasures != null) {
			smMetadataItems = new ArrayList<StatisticalMeasuresMetadata>();
			for (String item : statisticalMeasures.split(";")) {
				String[] parts = item.split("=");
				smMetadataItems.add(new StatisticalMeasuresMetadata(parts[0], parts[1], parts[2], parts[3]));
			}
		}
		String fpCriteriaAnnotations = getOptionalParameter(args, "fpCriteriaAnnotations");
		String fpCriteriaIdentifications = getOptionalParameter(args, "fpCriteriaIdentifications");
		boolean hasReplicas = Boolean.parseBoolean(Utils.getCmdParameter(args, "hasReplicas", true));
		String outputFile = Utils.getCmdParameter(args, "outputFile", true);
		String outReport = Utils.getCmdParameter(args, "outReport", true);
		String outReportPicturesPath = Utils.getCmdParameter(args, "outReportPicturesPath", true);

		runMsFilt(annotationsFile, identificationFiles, rankingMetadataItems, smMetadataItems,
				fpCriteriaAnnotations == null ? null : Utils.unescapeGalaxyString(fpCriteriaAnnotations),
				fpCriteriaIdentifications == null ? null : Utils.unescapeGalaxyString(fpCriteriaIdentifications),
				hasReplicas, outputFile, outReport, outReportPicturesPath);

		Date end = new Date();
		// Integer division keeps whole seconds only, so 1999 ms prints 1.
		System.out.println("Took " + (end.getTime() - start.getTime()) / 1000 + " seconds");
	}

	private static String getOptionalParameter(String[] args, String name) {
		String value = Utils.getCmdParameter(args, name, false);
		// An empty value or 'None' in any letter case counts as absent.
		return value.equals("") || value.equalsIgnoreCase("None") ? null : value;
	}

	@SuppressWarnings("unchecked")
	public static void runMsFilt(String annotationsFile, String identificationFiles, List<RankingMetadata> rankingMetadataItems,
			List<StatisticalMeasuresMetadata> smMetadataItems, String fpCriteriaAnnotations, String fpCriteriaIdentifications,
			boolean hasReplicas, String outputFile, String outReport, String outReportPicturesPath) throws Exception {
		// The casts rely on parseApmlFile's array order: index 0 the Apml tree, index 1 the
		// annotation list.
		Object[] parsed = InputUtils.parseApmlFile(annotationsFile);
		Apml apml = (Apml) parsed[0];
		List<AnnotatedFeatureCoordinate> annotations = (List<AnnotatedFeatureCoordinate>) parsed[1];
		List<Source> sources = apml.getData().getAlignment().getFeatureSourceList().getSource();
		Map<Object, double[]> expressionDataMap = InputUtils.organizeExpressionDataIntoMap(sources, annotations);
		List<AnnotatedFeatureCoordinate> identifications = null;
		if (identificationFiles != null) {
			// The whole comma-split list, file names and format words alike, goes to
			// parseMs2Features as one array, in the pairs shown in the usage line.
			identifications = InputUtils.parseMs2Features(identificationFiles.split(","), false, false);
		}

		AnnotationsProcessor processor = new AnnotationsProcessor(expressionDataMap, annotations, identifications,
				rankingMetadataItems, smMetadataItems, sources.size(), hasReplicas);

		MsFiltReport.ReportStats stats = new MsFiltReport.ReportStats();
		Set<String> fpPeptides = new HashSet<String>();
		// Each false positive is keyed as alignment id, a space and the peptide sequence, so a
		// peptide is removed only from alignments where it was classified FP; the removal loop
		// below rebuilds the same key.
		for (AlignmentAnnotationDetails details : processor.getAnnotationsMap().values()) {
			stats.sumNrPeptidesOnEachAlignment += details.peptideSequenceMap.size();
			for (PeptideAnnotationDetails pDetails : details.peptideSequenceMap.values()) {
				if (pDetails.getClassification(fpCriteriaAnnotations).equals(PeptideDetails.CLASSIFICATION_FP)) {
					fpPeptides.add(details.getAlignmentId() + " " + pDetails.getPeptideSequence());
				}
			}
		}
		// Identifications classified false positive are only counted; nothing is removed from
		// them.
		if (processor.getIdentificationsMap() != null) {
			stats.nrIdentifications = processor.getTotalNrPeptideIdentifications();
			for (Map<String, PeptideDetails> peptideDetailsMap : processor.getIdentificationsMap().values()) {
				for (PeptideDetails pDetails : peptideDetailsMap.values()) {
					if (pDetails.getClassification(fpCriteriaIdentifications).equals(PeptideDetails.CLASSIFICATION_FP)) {
						stats.nrFilteredOutIdentifications++;
					}
				}
			}
		}

		// remove the FP annotations, and the aligned features that are left without annotations
		Set<String> originalPeptides = new HashSet<String>(), originalProteins = new HashSet<String>();
		Set<String> remainingPeptides = new HashSet<String>(), remainingProteins = new HashSet<String>();
		for (AnnotatedFeatureCoordinate feature : annotations) {
			AlignedFeatureType alignedFeature = (AlignedFeatureType) feature.alignmentRef;
			for (Ppid ppid : feature.getAnnotations()) {
				boolean fp = fpPeptides.contains(alignedFeature.getId() + " " + ppid.peptideSequence);
				// Every ppid counts toward the original totals whether or not it is removed; the
				// sets collapse repeated sequences and accessions.
				countPeptide(ppid, originalPeptides, originalProteins);
				if (fp) {
					// Removal edits the APML Feature held in inputRef, so the written file
					// changes, not only the in-memory annotation list.
					removeApmlPpid((Feature) feature.inputRef, ppid.peptideSequence);
					stats.nrFilteredOutAnnotations++;
				} else {
					countPeptide(ppid, remainingPeptides, remainingProteins);
				}
			}
		}
		// This pass must follow the ppid removal, since hasAnnotations reads the lists that
		// removal just emptied; the iterator's remove drops the aligned feature from the list that
		// gets written.
		for (Iterator<AlignedFeatureType> it = apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature().iterator(); it.hasNext();) {
			AlignedFeatureType alignedFeature = it.next();
			stats.nrAlignments++;
			stats.totalNrFeatures += alignedFeature.getFeatures().getFeature().size();
			boolean annotated = processor.getAnnotationsMap().containsKey(alignedFeature);
			if (annotated) {
				stats.nrAnnotatedAlignments++;
			}
			// For example, an aligned feature whose three features all have null or empty ppids is
			// removed, and counted as previously annotated or unannotated by the map check above.
			if (!hasAnnotations(alignedFeature)) {
				it.remove();
				if (annotated) {
					stats.nrFilteredOutPreviouslyAnnotatedAlignments++;
				} else {
					stats.nrFilteredOutUnannotatedAlignments++;
				}
			}
		}
		stats.nrMatchedAlignments = stats.nrAnnotatedAlignments;
		stats.nrRemainingAlignments = apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature().size();
		// The count attribute follows the list size after removal, so it matches the remaining
		// entries.
		apml.getData().getAlignment().getAlignedFeatures().setCount(stats.nrRemainingAlignments);
		stats.originalNrUniquePeptides = originalPeptides.size();
		stats.originalNrUniqueProteins = originalProteins.size();
		stats.remainingNrUniquePeptides = remainingPeptides.size();
		stats.remainingNrUniqueProteins = remainingProteins.size();

		// Written before the report, so the output file exists even if the report fails.
		OutputUtils.marshalApmlToFile(apml, outputFile);

		new MsFiltReport(processor, outReport, outReportPicturesPath, processor.getLogAndWarnings(), stats, rankingMetadataItems,
				smMetadataItems, processor.getAnnotationsMap(), processor.getIdentificationsMap(), fpCriteriaAnnotations,
				fpCriteriaIdentifications).writeReport();
	}

	private static void countPeptide(Ppid ppid, Set<String> peptides, Set<String> proteins) {
		peptides.add(ppid.peptideSequence);
		for (Protein protein : ppid.proteins) {
			proteins.add(protein.getAccessionNum());
		}
	}

	/**
	 * Removes every ppid with exactly that sequence, not only the first, and then resets the count
	 * to the new list size.
	 */
	private static void removeApmlPpid(Feature feature, String peptideSequence) {
		for (Iterator<PpidCollectionType.Ppid> it = feature.getPpids().getPpid().iterator(); it.hasNext();) {
			if (it.next().getPeptideSequence().equals(peptideSequence)) {
				it.remove();
			}
		}
		feature.getPpids().setCount(feature.getPpids().getPpid().size());
	}

	/**
	 * True at the first feature with a non-null, non-empty ppid list; a feature without a Ppids
	 * element counts as unannotated.
	 */
	private static boolean hasAnnotations(AlignedFeatureType alignedFeature) {
		for (Feature feature : alignedFeature.getFeatures().getFeature()) {
			if (feature.getPpids() != null && feature.getPpids().getPpid().size() > 0) {
				return true;
			}
		}
		return false;
	}
}
