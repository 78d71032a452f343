/*
 * Turns MS annotations and MS identifications into per-peptide statistics that later ranking steps
 * use. The constructor checks the ranking attribute names first. It then processes identifications
 * and after that annotations, so that the annotation pass can look up protein coverage in the
 * identification view. Each pass has three stages. First, one sweep over all inputs fills the
 * global per-key statistics held in the fields. Second, each peptide's raw values are turned into
 * standard scores against those globals. Last, once every peptide has been collected, ranking
 * attributes and statistical measures are filled. Results and global statistics stay in fields and
 * are read through the getters.
 */
package com.mitaren.msfilt.tool;

import com.mitaren.general.CustomDescriptiveStatistics;
import com.mitaren.general.MathUtils;
import com.mitaren.msfilt.entities.AnnotationsMap;
import com.mitaren.msfilt.entities.AnnotationsMap.AlignmentAnnotationDetails;
import com.mitaren.msfilt.entities.PeptideAnnotationDetails;
import com.mitaren.msfilt.entities.PeptideDetails;
import com.mitaren.msfilt.entities.RankingMetadata;
import com.mitaren.msfilt.entities.StatisticalMeasuresMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;
import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideRelationsMap;
import syvara.core.entities.views.PeptideRelationsMapEntry;
import syvara.core.entities.views.ProteinTemplateInfo;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.AlignedFeatureType;

public class AnnotationsProcessor {

	private static final String TYPE_ANNOTATION = "Annotation";
	private static final String TYPE_IDENTIFICATION = "Identification";
	
	/**
	 * Global score statistics for annotations and for identifications, keyed by
	 * InputUtils.getScoreKey. The matching missing-value maps count the values that parsed to 0 or
	 * failed to parse.
	 */
	private Map<String, CustomDescriptiveStatistics> globalAnnotationScoreStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private Map<String, CustomDescriptiveStatistics> globalIdentificationScoreStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private Map<String, Integer> globalAnnotationScoreMissingValues = new HashMap<String, Integer>();
	private Map<String, Integer> globalIdentificationScoreMissingValues = new HashMap<String, Integer>();
	
	/**
	 * Same layout as the score maps, but built from each Ppid's ms2SearchStatisticalMeasures
	 * instead of its ms2SearchScores.
	 */
	private Map<String, CustomDescriptiveStatistics> globalAnnotationStatisticalMeasureStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private Map<String, CustomDescriptiveStatistics> globalIdentificationStatisticalMeasureStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private Map<String, Integer> globalAnnotationStatisticalMeasureMissingValues = new HashMap<String, Integer>();
	private Map<String, Integer> globalIdentificationStatisticalMeasureMissingValues = new HashMap<String, Integer>();
	
	
	/**
	 * Keyed by annotation source name. It holds the ppm gap between the annotation source
	 * precursor m/z and the feature's own m/z. Only the annotation pass fills it.
	 */
	private Map<String, CustomDescriptiveStatistics> globalDeltaMassAnnotationStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	/**
	 * PSM delta-mass statistics per source: theoretical m/z against the observed precursor m/z.
	 * One map serves annotations and one serves identifications. globalDeltaRtStatistics is filled
	 * only for annotations.
	 */
	private Map<String, CustomDescriptiveStatistics> globalAnnotationDeltaMassPsmStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	
	private Map<String, CustomDescriptiveStatistics> globalIdentificationDeltaMassPsmStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private Map<String, CustomDescriptiveStatistics> globalDeltaRtStatistics = new HashMap<String, CustomDescriptiveStatistics>();
	private AnnotationsMap annotationsMap;
	/**
	 * Keyed by the identified feature object. Each entry maps a peptide sequence to its details,
	 * so repeats of a sequence within one feature merge into one entry.
	 */
	private Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap;
	private int alignmentSize;
	private PeptideRelationsMap globalAnnotationPeptideRelationsMap;
	private PeptideRelationsMap globalIdentificationPeptideRelationsMap;
	
	/**
	 * Expression vectors keyed by the aligned-feature object. They are read only in the annotation
	 * pass, through the feature's alignmentRef.
	 */
	private Map<Object, double[]> expressionDataMap;
	private List<RankingMetadata> rankingMetadataItems;
	private List<StatisticalMeasuresMetadata> smMetadataItems;
	
	/**
	 * Accumulates newline-terminated warnings, each distinct message at most once.
	 */
	private String logAndWarnings = "";
	
	private IdentificationsView annotationsView;
	private IdentificationsView identificationsView;
	
	
	/**
	 * rankingMetadataItems must not be null, because validation iterates over it. Either list of
	 * features may be null. A side left null keeps its map, view and relations map null.
	 */
	public AnnotationsProcessor(Map<Object, double[]> expressionDataMap, List<AnnotatedFeatureCoordinate> msAnnotations, List<AnnotatedFeatureCoordinate> msIdentifications,
			List<RankingMetadata> rankingMetadataItems,
			List<StatisticalMeasuresMetadata> smMetadataItems,
			int alignmentSize, boolean hasreplicas) throws IOException {
		
		validateRankingMetadata(rankingMetadataItems);
		
		this.rankingMetadataItems = rankingMetadataItems;
		this.smMetadataItems = smMetadataItems;
		
		
		if (msIdentifications != null) {
			identificationsView = new IdentificationsView();
			identificationsView.initProteinStatsAndMatchMaps(msIdentifications, false);
			// Identifications are built first so that identificationsView exists when annotations
			// are processed. When msIdentifications is null, the annotation pass receives a null
			// view and skips identification coverage.
			identificationsMap = organizeStatisticsIntoIdentificationsMap(msIdentifications, hasreplicas, identificationsView);
		}
		
		if (msAnnotations != null) {
			this.expressionDataMap = expressionDataMap;
			this.alignmentSize = alignmentSize;
			
			annotationsView = new IdentificationsView();
			annotationsView.initProteinStatsAndMatchMaps(msAnnotations, false);
			
			annotationsMap = organizeStatisticsIntoAnnotationsMap(msAnnotations, hasreplicas, annotationsView, identificationsView);
		}
	}

	/**
	 * Accepts a ranking name if either PeptideDetails or PeptideAnnotationDetails lists it as
	 * valid. The first unknown name aborts construction with a RuntimeException.
	 */
	private void validateRankingMetadata(List<RankingMetadata> rankingMetadata) {
		for (int i=0; i< rankingMetadata.size(); i++) {
			if (!PeptideDetails.getValidRankingAttributeNames().contains(rankingMetadata.get(i).getName()) && 
					!PeptideAnnotationDetails.getValidRankingAttributeNames().contains(rankingMetadata.get(i).getName()) ) {
				throw new RuntimeException("Ranking attribute name not recognized: " + rankingMetadata.get(i).getName());
			}
		}
	}

	/**
	 * Groups annotated MS1 features by their aligned feature, then by peptide sequence within that
	 * alignment. Global statistics must be complete before the loop, because each update
	 * normalizes against them.
	 */
	private AnnotationsMap organizeStatisticsIntoAnnotationsMap(List<AnnotatedFeatureCoordinate> msAnnotations, boolean hasReplicas, IdentificationsView annotationsView, IdentificationsView identificationsView) throws IOException {		
		initGlobalScoreStatisticsByNameAndType(msAnnotations, globalAnnotationScoreStatistics, globalAnnotationScoreMissingValues);
		initGlobalStatisticalMeasureStatisticsByNameAndType(msAnnotations, globalAnnotationStatisticalMeasureStatistics, globalAnnotationStatisticalMeasureMissingValues);
		initGlobalDeltaMassAndDeltaRtStatistics(msAnnotations, globalAnnotationDeltaMassPsmStatistics, globalDeltaMassAnnotationStatistics, globalDeltaRtStatistics, TYPE_ANNOTATION);
		globalAnnotationPeptideRelationsMap = new PeptideRelationsMap(annotationsView, null);
		
		AnnotationsMap alignmentDetailsMap = new AnnotationsMap();
		
		List<PeptideAnnotationDetails> peptideDetailsList = new ArrayList<PeptideAnnotationDetails>();
		for (AnnotatedFeatureCoordinate a2d : msAnnotations) {
			
			if (a2d.getAnnotations().size()<=0){
				continue; // do not include annotations-free peaks
			}
			
			// Several features can share one aligned feature. The first one seen creates the
			// AlignmentAnnotationDetails, with its expression data and charge, and later ones
			// reuse it.
			AlignedFeatureType alRef = (AlignedFeatureType)a2d.alignmentRef;
			AlignmentAnnotationDetails details = alignmentDetailsMap.get(alRef);
			if (details==null){
				details = new AlignmentAnnotationDetails(alRef.getId().intValue());
				details.setExpressionData(expressionDataMap.get(alRef));
				if (alRef.getCoordinate().getCharge()!=null){
					details.setChargeState(alRef.getCoordinate().getCharge());
				}
				alignmentDetailsMap.put(alRef, details);
			}
			
			updateAlignmentStatistics(details, a2d);
			
			for (int j = 0; j < a2d.getAnnotations().size(); j++) {
				String peptideSequence = a2d.getAnnotations().get(j).peptideSequence;
				PeptideAnnotationDetails pDetails = details.peptideSequenceMap.get(peptideSequence);
				if (pDetails == null) {
					// The peptide is sized by the alignment size and by the number of distinct
					// annotation score keys found in the global sweep.
					pDetails = new PeptideAnnotationDetails(details, peptideSequence, alignmentSize, globalAnnotationScoreStatistics.keySet().size());
					details.peptideSequenceMap.put(peptideSequence, pDetails);
					peptideDetailsList.add(pDetails);
					PeptideRelationsMapEntry peptideRelationsMapEntry = globalAnnotationPeptideRelationsMap.get(peptideSequence);
					
					// Runs once per new sequence per alignment. The relations entry therefore
					// lists each alignment at most once for a given sequence.
					peptideRelationsMapEntry.alignmentObjects.add(details);
				}
				updatePeptideStatistics(a2d, pDetails, a2d.getAnnotations().get(j), globalAnnotationScoreStatistics, globalAnnotationDeltaMassPsmStatistics, TYPE_ANNOTATION, identificationsView);
				// Generic PSM statistics come first and annotation-only statistics second. Both
				// are fed every Ppid, so a sequence annotated twice in one alignment accumulates
				// both sets of values.
				updatePeptideAnnotationSpecificStatistics(a2d, pDetails, a2d.getAnnotations().get(j));
			}
		}
		
		
		// This runs as a separate pass because fillRankingAttributes receives the relations map.
		// The loop above only finishes linking alignments to that map after every feature has been
		// seen.
		for (PeptideAnnotationDetails pDetails : peptideDetailsList) {
			pDetails.fillRankingAttributes(rankingMetadataItems, hasReplicas, globalAnnotationPeptideRelationsMap);
			
			if (smMetadataItems!=null){
				pDetails.fillStatisticalMeasures(smMetadataItems);
			}
		}
		
		return alignmentDetailsMap;
	}
	
		
	
	/**
	 * Same flow as the annotation pass but keyed per spectrum-level feature. There is no alignment
	 * grouping, no annotation-only statistics, and no delta RT or annotation delta mass.
	 */
	private HashMap<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> organizeStatisticsIntoIdentificationsMap(List<AnnotatedFeatureCoordinate> msIdentifications, boolean hasReplicas, IdentificationsView identificationsView) throws IOException {	
		initGlobalScoreStatisticsByNameAndType(msIdentifications, globalIdentificationScoreStatistics, globalIdentificationScoreMissingValues);
		initGlobalStatisticalMeasureStatisticsByNameAndType(msIdentifications, globalIdentificationStatisticalMeasureStatistics, globalIdentificationStatisticalMeasureMissingValues);
		initGlobalDeltaMassAndDeltaRtStatistics(msIdentifications, globalIdentificationDeltaMassPsmStatistics, null, null, TYPE_IDENTIFICATION);
		globalIdentificationPeptideRelationsMap = new PeptideRelationsMap(identificationsView, null);
		
		List<PeptideDetails> peptideDetailsList = new ArrayList<PeptideDetails>();
		HashMap<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> identificationsMap = new HashMap<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>>();
		for (AnnotatedFeatureCoordinate a2d : msIdentifications) {
			Map<String, PeptideDetails> peptideDetailsMap = identificationsMap.get(a2d); // peptide details are kept at the spectrum level
			if (peptideDetailsMap == null) {
				peptideDetailsMap = new HashMap<String, PeptideDetails>();
				identificationsMap.put(a2d, peptideDetailsMap);
			}
			
			for (int j = 0; j < a2d.getAnnotations().size(); j++) {
				String peptideSequence = a2d.getAnnotations().get(j).peptideSequence;
				PeptideDetails pDetails = peptideDetailsMap.get(peptideSequence);
				if (pDetails == null) {
					// The second argument is the number of distinct identification score keys
					// gathered by the global sweep.
					pDetails = new PeptideDetails(peptideSequence, globalIdentificationScoreStatistics.keySet().size());
					peptideDetailsMap.put(peptideSequence, pDetails);
					peptideDetailsList.add(pDetails);
				}
				updatePeptideStatistics(a2d, pDetails, a2d.getAnnotations().get(j), globalIdentificationScoreStatistics, globalIdentificationDeltaMassPsmStatistics, TYPE_IDENTIFICATION, identificationsView);
			}
		}
		
		
		// Fills ranking attributes only after every identification has been folded into its
		// PeptideDetails.
		for (PeptideDetails pDetails : peptideDetailsList) {
			pDetails.fillRankingAttributes(rankingMetadataItems, hasReplicas, globalIdentificationPeptideRelationsMap);
			
			if (smMetadataItems!=null){
				pDetails.fillStatisticalMeasures(smMetadataItems);
			}
		}

		return identificationsMap;
	}
	
	
	/**
	 * Builds one statistics object and one missing counter per score key across every Ppid. A
	 * value counts as missing when it parses to exactly 0 or fails to parse, so a literal "0" is
	 * also counted as missing. If no score key is seen at all, including when the list is empty,
	 * it throws, and construction fails.
	 */
	private void initGlobalScoreStatisticsByNameAndType(List<AnnotatedFeatureCoordinate> a2ds, 
			Map<String, CustomDescriptiveStatistics> globalScoreStatistics, 
			Map<String, Integer> globalScoreMissingValues) {
		
		for (AnnotatedFeatureCoordinate a2d : a2ds) {
			for (Ppid ppid : a2d.getAnnotations()) {
				for (Ms2SearchScore score : ppid.ms2SearchScores) {
					String key = InputUtils.getScoreKey(score);
					CustomDescriptiveStatistics stats = globalScoreStatistics.get(key);
					Integer nrMissingValues = globalScoreMissingValues.get(key);
					if (stats == null) {
						stats = new CustomDescriptiveStatistics();
						nrMissingValues = 0;
						globalScoreStatistics.put(key, stats);
						globalScoreMissingValues.put(key, nrMissingValues);
					}
					double value = 0;
					try {
						value = Double.parseDouble(score.value);
					} catch (Exception e) {
						value = 0; // non-numeric values are treated as missing
					}
					if (value!=0){
						stats.addValue(value);
					} else {
						nrMissingValues++;
						globalScoreMissingValues.put(key, nrMissingValues);
					} 
					
				}
			}
		}
		
		if (globalScoreStatistics.keySet().size()==0){
			throw new RuntimeException("Unexpected error: no scoring scheme found in parsed data.");
		}
	}
	
	/**
	 * Same sweep as the score version but over statistical measures. It does not throw when no
	 * keys are found.
	 */
	private void initGlobalStatisticalMeasureStatisticsByNameAndType(List<AnnotatedFeatureCoordinate> a2ds, 
			Map<String, CustomDescriptiveStatistics> globalStatisticalMeasureStatistics, 
			Map<String, Integer> globalStatisticalMeasureMissingValues) {
		
		for (AnnotatedFeatureCoordinate a2d : a2ds) {
			for (Ppid ppid : a2d.getAnnotations()) {
				for (Ms2SearchScore score : ppid.ms2SearchStatisticalMeasures) {
					String key = InputUtils.getScoreKey(score);
					CustomDescriptiveStatistics stats = globalStatisticalMeasureStatistics.get(key);
					Integer nrMissingValues = globalStatisticalMeasureMissingValues.get(key);
					if (stats == null) {
						stats = new CustomDescriptiveStatistics();
						nrMissingValues = 0;
						globalStatisticalMeasureStatistics.put(key, stats);
						globalStatisticalMeasureMissingValues.put(key, nrMissingValues);
					}
					double value = 0;
					try {
						value = Double.parseDouble(score.value);
					} catch (Exception e) {
						value = 0; // non-numeric values are treated as missing
					}
					if (value!=0){
						stats.addValue(value);
					} else {
						nrMissingValues++;
						globalStatisticalMeasureMissingValues.put(key, nrMissingValues);
					}					
				}
			}
		}
	}

	
	/**
	 * Builds delta statistics per source name. For identifications, the two annotation maps are
	 * passed as null, and only the PSM delta mass is filled, with no delta RT.
	 */
	private void initGlobalDeltaMassAndDeltaRtStatistics(
			List<AnnotatedFeatureCoordinate> a2ds, 
			Map<String, CustomDescriptiveStatistics> globalDeltaMassPsmStatistics,
			Map<String, CustomDescriptiveStatistics> globalDeltaMassAnnotationsStatistics, 
			Map<String, CustomDescriptiveStatistics> globalDeltaRtStatistics,
			String type) {
		
		for (AnnotatedFeatureCoordinate a2d : a2ds) {
			for (Ppid ppid : a2d.getAnnotations()) {
				
				String source = null;
				double myMz = 0;
				double tolInPpm = 0;
				// Annotations measure against the annotation source's precursor m/z.
				// Identifications measure against the source spectrum's m/z. In both cases one ppm
				// of that m/z is the unit.
				if (type.equals(TYPE_ANNOTATION)){
					source = ppid.getAnnotationSource();
					myMz = ppid.getAnnotationSourcePrecursorMz();
					tolInPpm = myMz/1000000;
				} else {
					source = ppid.getSource().sourceName;
					myMz = ppid.getSource().mz;
					tolInPpm = myMz/1000000;
				}
				
				
				// Created even when no value is added, so later per-peptide normalization always
				// finds a statistics object for the source.
				CustomDescriptiveStatistics deltaMassStatsPsm = globalDeltaMassPsmStatistics.get(source);
				if (deltaMassStatsPsm == null) {
					deltaMassStatsPsm = new CustomDescriptiveStatistics();
					globalDeltaMassPsmStatistics.put(source, deltaMassStatsPsm);
				}
				
				if (ppid.theoreticalMz>0){
					// Gives the negative absolute gap in ppm, so closer matches score higher. For
					// example, theoretical 500.0005 against 500.0 gives 0.0005 / 0.0005 = -1.0.
					double deltaMass = - 1.0*Math.abs(ppid.theoreticalMz - myMz) / tolInPpm;
					deltaMassStatsPsm.addValue(deltaMass);
				}	
				
				// only process when type is annotation
				if (type.equals(TYPE_ANNOTATION)){
					CustomDescriptiveStatistics deltaMassStats = globalDeltaMassAnnotationsStatistics.get(source);
					if (deltaMassStats == null) {
						deltaMassStats = new CustomDescriptiveStatistics();
						globalDeltaMassAnnotationsStatistics.put(source, deltaMassStats);
					}
					
					if (myMz>0){
						// The gap between the annotation source precursor and the annotated
						// feature's own m/z, in ppm of the precursor. With 800.0 and 800.0016 this
						// is -0.0016 / 0.0008 = -2.0.
						double deltaMass = - 1.0*Math.abs(myMz - a2d.mz) / tolInPpm;
						deltaMassStats.addValue(deltaMass);
					}
					
					CustomDescriptiveStatistics deltaRtStats =globalDeltaRtStatistics.get(source);
					if (deltaRtStats == null) {
						deltaRtStats = new CustomDescriptiveStatistics();
						globalDeltaRtStatistics.put(source, deltaRtStats);
					}
					
					// NaN marks an annotation without a corrected RT, and it is left out. The sign
					// is flipped so that a smaller shift ranks higher.
					if (!Double.isNaN(ppid.getAnnotationCorrectedDeltaRt()) ){
						//we look for updated time if time drift correction is used
						double correctedDeltaRt = ppid.getAnnotationCorrectedDeltaRt(); 
						deltaRtStats.addValue(-1.0*Math.abs(correctedDeltaRt));
					}
				}			
			}
		}
	}
	
	/**
	 * Adds the values only annotations carry: RT shift, source charge, source precursor delta
	 * mass, maximum RT gap, source types and protein annotation coverage. Each normalized value is
	 * scored against the global statistics for the same annotation source.
	 */
	private void updatePeptideAnnotationSpecificStatistics(
			AnnotatedFeatureCoordinate annotation, PeptideAnnotationDetails pDetails, Ppid ppid) {
		
		String source = ppid.getAnnotationSource();
		
		// Keeps the peak list free of duplicates, because the same feature can annotate a sequence
		// more than once.
		if (!pDetails.getListOfMs1Peaks().contains(annotation)){
			pDetails.getListOfMs1Peaks().add(annotation);
		}
		
		
		if (!Double.isNaN(ppid.getAnnotationCorrectedDeltaRt())){
			double deltaRt =  -1.0*Math.abs(ppid.getAnnotationCorrectedDeltaRt());
			// Stored twice: as a standard score against globalDeltaRtStatistics for this source,
			// and raw in the next statement.
			double normalizedDeltaRt = MathUtils.getStandardScore(deltaRt, globalDeltaRtStatistics.get(source));
			
			pDetails.getAnnotationCorrectedDeltaRts().addValue(
					normalizedDeltaRt);		
			
			pDetails.getRawAnnotationCorrectedDeltaRt().addValue(deltaRt);
		}
		
		if (ppid.getAnnotationSourceCharge()>0){
			pDetails.getRawAnnotationSourceCharge().addValue(ppid.getAnnotationSourceCharge());
		}
		
		if (ppid.getAnnotationSourcePrecursorMz()>0){
			double tolInPpm = ppid.getAnnotationSourcePrecursorMz() / 1000000;
			double deltaMass = - 1.0*Math.abs(ppid.getAnnotationSourcePrecursorMz() - annotation.mz) / tolInPpm;
			double normalizedDeltaMass = MathUtils.getStandardScore(deltaMass, globalDeltaMassAnnotationStatistics.get(source));
			pDetails.getDeltaMassAnnotations().addValue(normalizedDeltaMass);  
						
			pDetails.getRawDeltaMassAnnotations().addValue(deltaMass);
						
			pDetails.getRawAnnotationSourcePrecursorMz().addValue(ppid.getAnnotationSourcePrecursorMz());
		}	
		
		
		// Tracks the largest absolute RT gap between the source scan and the feature. Scans with
		// RT NaN or not above 0 are skipped.
		if (!Double.isNaN(ppid.getAnnotationSourceScanRt()) && ppid.getAnnotationSourceScanRt() > 0) {
			double absDeltaRt = Math.abs(ppid.getAnnotationSourceScanRt()
					- annotation.rt);
			if (absDeltaRt > pDetails.getMaxDeltaRt()) {
				pDetails.setMaxDeltaRt(absDeltaRt);
			}
		}

		// Source types are recorded once each. Null and empty types are ignored.
		if (ppid.getAnnotationSourceType()!=null && ppid.getAnnotationSourceType().length() > 0
				&& !pDetails.getAnnotationSourceTypes().contains(ppid.getAnnotationSourceType())) {
			pDetails.getAnnotationSourceTypes().add(ppid.getAnnotationSourceType());
		}
		
		for (int i=0; i<ppid.proteins.size(); i++){
			Protein p = ppid.proteins.get(i);
			if (pDetails.getProteinsMap().get(p.getAccessionNum())==null){
				pDetails.getProteinsMap().put(p.getAccessionNum(), p);
			}
			
			// Coverage is read from the annotation view by accession. Only a strictly higher value
			// replaces the stored best and its standard score.
			double coverage = annotationsView.getProteinCoverageMap().get(ppid.proteins.get(i).getAccessionNum()).getProteinCoverage();			
			if (coverage > pDetails.getBestProteinAnnotationCoverage()){
				pDetails.setBestProteinAnnotationCoverage(coverage);
				pDetails.setBestProteinAnnotationCoverageInSd(MathUtils.getStandardScore(coverage, annotationsView.getProteinCoverageStatistics()));
			}
		}
	}
	
	/**
	 * Shared by both passes. type selects which m/z and source name the PSM delta mass uses.
	 * Scores are normalized per key against globalScoreStatistics, and identification coverage is
	 * looked up when a view is given.
	 */
	private void updatePeptideStatistics(AnnotatedFeatureCoordinate annotation, PeptideDetails pDetails, Ppid ppid, 
			Map<String, CustomDescriptiveStatistics> globalScoreStatistics, Map<String, CustomDescriptiveStatistics> globalDeltaMassStatistics,
			String type,
			IdentificationsView identificationView) {
		
		if (ppid.theoreticalMz>0){
			String source = null;
			double myMz = 0;
			
			if (type.equals(TYPE_ANNOTATION)){
				source = ppid.getAnnotationSource();
				myMz = ppid.getAnnotationSourcePrecursorMz();
			} else {
				source = ppid.getSource().sourceName;
				myMz = ppid.getSource().mz;
			}
						
			// One ppm of the observed m/z is the unit. The raw gap is then normalized against the
			// PSM delta-mass statistics for the same source.
			double tolInPpm = myMz / 1000000;
			double deltaMass = - 1.0*Math.abs(ppid.theoreticalMz - myMz) / tolInPpm;
			double normalizedDeltaMass = MathUtils.getStandardScore(deltaMass, globalDeltaMassStatistics.get(source));
			pDetails.getDeltaMassPsms().addValue(normalizedDeltaMass);
			pDetails.getRawDeltaMassPsms().addValue(deltaMass);
			
			pDetails.getRawTheoreticalMz().addValue(ppid.theoreticalMz);
		} 
		
		
		
		for (int i=0; i<ppid.ms2SearchScores.size(); i++){
			double value = 0;
			try{
				value = Double.parseDouble(ppid.ms2SearchScores.get(i).value);
			} catch (Exception e){
				value = 0; // non-numeric values are treated as missing
			}
			

			String scoreKey = InputUtils.getScoreKey(ppid.ms2SearchScores.get(i));
			
			SummaryStatistics stats = pDetails.getPeptideScoreTypeStatistics().get(scoreKey);
			if (stats == null){
				stats = new SummaryStatistics();
				pDetails.getPeptideScoreTypeStatistics().put(scoreKey, stats);
			}
			
			CustomDescriptiveStatistics descriptiveStats = globalScoreStatistics.get(scoreKey);
			double sdValue = 0;
			// A missing or unparseable score contributes 0 rather than a normalized value. It is
			// still added, so the per-key count includes it.
			if (value!=0){
				sdValue = MathUtils.getStandardScore(value, descriptiveStats);
			} 
			
			
			stats.addValue(sdValue);
			pDetails.getScores().addValue(sdValue);
			
			// sdValue was just added to the pooled scores, so this passes when it matches the
			// largest pooled so far. A later tie therefore replaces the earlier best modifications
			// and score details.
			if (sdValue >= pDetails.getScores().getMax()){ //in case there is more than 1 peptide per alignment, only the highest score matters
				pDetails.setBestMs2SearchScoreMods(ppid.modifications);
				pDetails.setBestScoreDetails(ppid.ms2SearchScores.get(i)); // the value used as global ranking is kept
			}
		}
		
		for (int i=0; i<ppid.ms2SearchStatisticalMeasures.size(); i++) {
			double value = 0;
			try {
				value = Double.parseDouble(ppid.ms2SearchStatisticalMeasures.get(i).value);
			} catch (Exception e) {
				value = 0;
			}

			String scoreKey = InputUtils.getScoreKey(ppid.ms2SearchStatisticalMeasures.get(i));

			SummaryStatistics stats = pDetails.getPeptideStatisticalMeasuresStatistics().get(scoreKey);
			if (stats == null) {
				stats = new SummaryStatistics();
				pDetails.getPeptideStatisticalMeasuresStatistics().put(scoreKey, stats);
			}

			// Statistical measures are stored raw, without normalization. Unparseable values enter
			// as 0.
			stats.addValue(value); // calculating non-sd scores
		}
		
		for (int j=0; j<ppid.proteins.size(); j++){
			Protein p = ppid.proteins.get(j);
			if (pDetails.getProteinsMap().get(p.getAccessionNum())==null){
				pDetails.getProteinsMap().put(p.getAccessionNum(), p);
			}
			
			// This only runs when identifications were given. For identifications themselves,
			// every accession normally comes from the same view, so the warning branch applies
			// mainly to annotations.
			if (identificationView != null) {
				// check if a protein in annotations is not present in the global identification files
				ProteinTemplateInfo coverageObject = identificationView.getProteinCoverageMap().get(ppid.proteins.get(j).getAccessionNum());									
				if (coverageObject == null){
					String warnmsg = "WARNING: protein found in annotation but NOT in given identification files [" + ppid.proteins.get(j).getAccessionNum() + "] \n";
					// The substring check over the accumulated log keeps each accession's warning
					// to a single occurrence.
					if (!logAndWarnings.contains(warnmsg)){
						logAndWarnings += warnmsg;
					}
				} else {
					double coverage = coverageObject.getProteinCoverage();
					if (coverage > pDetails.getBestProteinIdentificationCoverage()){
						pDetails.setBestProteinIdentificationCoverage(coverage);	
						pDetails.setBestProteinIdentificationCoverageInSd(MathUtils.getStandardScore(coverage, identificationView.getProteinCoverageStatistics()));
					}	
				}
			}
		}
	}
	
	/**
	 * Counts MS1 features with and without annotations per alignment. It is called once per
	 * feature.
	 */
	private void updateAlignmentStatistics(AlignmentAnnotationDetails details,
			AnnotatedFeatureCoordinate a2d) {		
		
			
		if (a2d.getAnnotations().size()>0){
			details.nrMs1PeaksWithAnnotation++;
			
		} else{
			details.nrMs1PeaksWithNoAnnotation++;
		}
	}

	
	
	public IdentificationsView getAnnotationsView() {
		return annotationsView;
	}

	public IdentificationsView getIdentificationsView() {
		return identificationsView;
	}

	public AnnotationsMap getAnnotationsMap() {
		return annotationsMap;
	}

	public Map<AnnotatedFeatureCoordinate, Map<String, PeptideDetails>> getIdentificationsMap() {
		return identificationsMap;
	}
	
	/**
	 * Sums the distinct sequences per spectrum, so a sequence found in two spectra counts twice.
	 * Returns 0 when no identifications were given.
	 */
	public int getTotalNrPeptideIdentifications(){
		int n = 0;
		if (getIdentificationsMap() != null){
			for (AnnotatedFeatureCoordinate a2d : getIdentificationsMap().keySet()) {
				n += getIdentificationsMap().get(a2d).values().size();
			}
		}
		return n;
	}
	
	public Map<String, CustomDescriptiveStatistics> getGlobalAnnotationScoreStatistics() {
		return globalAnnotationScoreStatistics;
	}

	public Map<String, Integer> getGlobalAnnotationScoreMissingValues() {
		return globalAnnotationScoreMissingValues;
	}

	public Map<String, CustomDescriptiveStatistics> getGlobalAnnotationStatisticalMeasureStatistics() {
		return globalAnnotationStatisticalMeasureStatistics;
	}

	public Map<String, Integer> getGlobalAnnotationStatisticalMeasureMissingValues() {
		return globalAnnotationStatisticalMeasureMissingValues;
	}

	public Map<String, CustomDescriptiveStatistics> getGlobalDeltaMassAnnotationStatistics() {
		return globalDeltaMassAnnotationStatistics;
	}
	
	
	public Map<String, CustomDescriptiveStatistics> getGlobalAnnotationDeltaMassPsmStatistics() {
		return globalAnnotationDeltaMassPsmStatistics;
	}


	public Map<String, CustomDescriptiveStatistics> getGlobalIdentificationScoreStatistics() {
		return globalIdentificationScoreStatistics;
	}
	
	public Map<String, Integer> getGlobalIdentificationScoreMissingValues() {
		return globalIdentificationScoreMissingValues;
	}

	public Map<String, CustomDescriptiveStatistics> getGlobalIdentificationStatisticalMeasureStatistics() {
		return globalIdentificationStatisticalMeasureStatistics;
	}

	public Map<String, Integer> getGlobalIdentificationStatisticalMeasureMissingValues() {
		return globalIdentificationStatisticalMeasureMissingValues;
	}

	public Map<String, CustomDescriptiveStatistics> getGlobalIdentificationDeltaMassPsmStatistics() {
		return globalIdentificationDeltaMassPsmStatistics;
	}
	
	public Map<String, CustomDescriptiveStatistics> getGlobalDeltaRtStatistics() {
		return globalDeltaRtStatistics;
	}
	
	/**
	 * This and the three following getters return null when the matching input list was null and
	 * its view was never built.
	 */
	public CustomDescriptiveStatistics getGlobalProteinAnnotationCoverageStatistics() {
		if (annotationsView==null){
			return null;
		} else {
			return annotationsView.getProteinCoverageStatistics();
		}
	}
	
	public CustomDescriptiveStatistics getGlobalProteinIdentificationCoverageStatistics() {
		if (identificationsView==null){
			return null;
		} else {
			return identificationsView.getProteinCoverageStatistics();
		}		
	}
	
	public Map<String, ProteinTemplateInfo> getGlobalProteinAnnotationCoverageMap() {
		if (annotationsView==null){
			return null;
		} else {
			return annotationsView.getProteinCoverageMap();
		}		
	}
	
	public Map<String, ProteinTemplateInfo> getGlobalProteinIdentificationCoverageMap() {
		if (identificationsView==null){
			return null;
		} else {
			return identificationsView.getProteinCoverageMap();
		}		
	}
	
	public PeptideRelationsMap getGlobalAnnotationPeptideRelationsMap(){
		return globalAnnotationPeptideRelationsMap;
	}

	public PeptideRelationsMap getGlobalIdentificationPeptideRelationsMap(){
		return globalIdentificationPeptideRelationsMap;
	}

	public List<RankingMetadata> getRankingMetadataItems(){
		return rankingMetadataItems;
	}
	
	public List<StatisticalMeasuresMetadata> getStatisticalMeasuresMetadataItems(){
		return smMetadataItems;
	}


	public String getLogAndWarnings() {
		return logAndWarnings;
	}
}
