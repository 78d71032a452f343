package syvara.io;

import com.mitaren.general.MzUtils;
import com.mitaren.general.Utils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeatureType.Features.Feature;
import syvara.parsers.apml.jaxb.AlignmentType;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;

/**
 * Utility methods for reading the data, especially in APML or MZID format.
 *
 */
public class InputUtils {
	public final static String INPUT_FORMAT_APML = "APML";
	public final static String INPUT_FORMAT_MZIDENTML = "MZID";
	public final static String INPUT_FORMAT_MPL = "MPL";
	
    /**
     * These are getter names, passed as apmlIntensityType and resolved by reflection in
     * getValuesForApmlIntensityType.
     */
    public final static String INTENSITY_NORMALIZED = "getNormalizedIntensity";
    public final static String INTENSITY_INTEGRATED = "getIntensity";
    public final static String INTENSITY_APEX = "getApexIntensity";
    
	/**
	 * Adds the input coordinate to the result list of annotated features and, if it has a charge state, also a copy of it
	 * for each other possible charge state.
	 * @param result a list of annotated features found so far.
	 * @param coordinate the annotated feature currently to be added to the result list.
	 * @param possibleChargeStates an integer array specifying all the possible charge states. For each of them that differs from
	 * the charge state of this annotated feature, a new similar feature will be created.
	 */
	public static void addFeatureToResult(List<AnnotatedFeatureCoordinate> result, AnnotatedFeatureCoordinate coordinate,
			int[] possibleChargeStates) {
		result.add(coordinate);
		// A charge state of 0 or below produces no copies, and neither does a null array. The
		// original is always added, and always first.
		if (coordinate.getChargeState() > 0 && possibleChargeStates != null) {
			// Every other charge state's m/z is derived from this single mhp value, so all copies
			// describe the same species.
			double mhp = MzUtils.getMhp(coordinate.mz, coordinate.getChargeState());
			int initialChargeState = coordinate.getChargeState();
			double[] mzForEachChargeState = MzUtils.getMzValues(mhp, possibleChargeStates);
			// Index i addresses both mzForEachChargeState and possibleChargeStates, so the m/z
			// array must have the same length and order as the charge-state array.
			for (int i = 0; i < mzForEachChargeState.length; i++) {
				int otherChargeState = possibleChargeStates[i];
				// This skips the feature's own charge so the original is not duplicated. A charge
				// listed twice in possibleChargeStates yields two copies.
				if (otherChargeState == initialChargeState) {
					continue;
				}
				// The clone carries mz, rt, charge state, sourceName and annotations only.
				// inputRef is set below, and other fields keep their defaults.
				AnnotatedFeatureCoordinate f = cloneAnnotatedFeature(coordinate);
				f.setChargeState(otherChargeState);
				f.mz = mzForEachChargeState[i];
				f.inputRef = coordinate.inputRef;
				// Each annotation's theoretical m/z is converted from its own charge state to the
				// new one, keeping annotation and feature on the same charge.
				for (int j = 0; j < f.getAnnotations().size(); j++) {
					Ppid ppid = f.getAnnotations().get(j);
					ppid.theoreticalMz = MzUtils.convertMzToNewChargeState(ppid.theoreticalMz, ppid.getChargeStateTheoreticalMz(), otherChargeState);
					ppid.setChargeStateTheoreticalMz(otherChargeState);
				}
				// This marks the copy as derived, so it can be told apart from features read from
				// input.
				f.generatedFromOtherChargeState = true;
				result.add(f);
			}
		}
	}

	/**
	 * Get the names of the sources, e.g. different sub-experiment, funtional-pool names, etc if such data was provided. If not 
	 * sources are found, an empty list is returned.
	 * @param annotatedFeatures the input coordinate data containing the reference to the sources (the sources are mapped in the
	 * field sourceName of the annotated feautures).
	 * @return a list containing the names of the distinct sources. If no sources are found, returns an empty list.
	 */
	public static List<String> getSources(List<AnnotatedFeatureCoordinate> annotatedFeatures) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < annotatedFeatures.size(); i++) {
			AnnotatedFeatureCoordinate peak = annotatedFeatures.get(i);
			String sourceName = peak.sourceName;
			// The distinct names are kept in first-seen order, and a null sourceName becomes one
			// entry. An empty input yields an empty list.
			if (!result.contains(sourceName)) {
				result.add(sourceName);
			}
		}
		return result;
	}

	private static AnnotatedFeatureCoordinate cloneAnnotatedFeature(AnnotatedFeatureCoordinate f) {
		AnnotatedFeatureCoordinate result = new AnnotatedFeatureCoordinate();

		result.mz = f.mz;
		result.rt = f.rt;
		// The charge state is set before the annotations are added, so they are attached to a
		// feature that already has its charge.
		result.setChargeState(f.getChargeState());
		result.sourceName = f.sourceName;
		result.addParsedAnnotations(f.getAnnotations(), result, true);
		return result;
	}

	/**
	 * Read the desired APML files and return their aligned features as one list of JAXB objects. The first matching pattern
	 * of sourceListToReplace, if given, is removed from the source of each feature.
	 */
	public static List<AlignedFeatureType> parseAlignmentsInApmlFiles(String[] apmlFiles, String[] sourceListToReplace) throws JAXBException {
		try {
			List<AlignedFeatureType> result = new ArrayList<AlignedFeatureType>();
			for (int i = 0; i < apmlFiles.length; i++) {
				// object model to read from APML and to write to APML
				Apml apmlObjectModel = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory())
						.unmarshal(new File( apmlFiles[i]));
				List<AlignedFeatureType> parsedAligments = apmlObjectModel.getData().getAlignment().getAlignedFeatures().getAlignedFeature();
				if (sourceListToReplace != null){
					for (AlignedFeatureType alignment : parsedAligments) {
						for (Feature f : alignment.getFeatures().getFeature()) {
							// Only the first pattern contained in the source is removed, and all
							// of its occurrences are removed.
							for (String pattern : sourceListToReplace) {
								if (f.getSource().contains(pattern)){
									f.setSource(f.getSource().replace(pattern, ""));
									break;
								}
							}
						}
					}
				}
				result.addAll(parsedAligments);
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing APML file. Make sure your files are really in APML format. Error: ", e);
		}
	}

	/**
	 * Read the source lists of the desired APML files, check that all files refer to the same samples and return the
	 * sources of the last file.
	 */
	public static List<Source> parseAndValidateListOfSourcesInAlignmentFiles(String[] apmlFiles, String[] sourceListToReplace) {
		try {
			// This is overwritten for every file, so the sources of the last file are returned. It
			// is null when apmlFiles is empty.
			List<Source> points = null;
			List<String> consensusSampleList = null;
			for (int i = 0; i < apmlFiles.length; i++) {
				// object model to read from APML and to write to APML
				Apml apmlObjectModel = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory())
						.unmarshal(new File( apmlFiles[i]));

				List<String> sampleListInThisFile = null;
				try {
					points = apmlObjectModel.getData().getAlignment().getFeatureSourceList().getSource();
					sampleListInThisFile = new ArrayList<String>();
					// Only the first pattern found in a location is applied, and String.replace
					// removes every occurrence of it. Feature sources are stripped by the same
					// rule in parseAlignmentsInApmlFiles.
					if (sourceListToReplace != null){
						 for (Source source : points){
							for (String pattern : sourceListToReplace) {
								if (source.getLocation().contains(pattern)){
									source.setLocation(source.getLocation().replace(pattern, ""));
									break;
								}
							}							 
						}						
					}
					for (Source source : points){
						sampleListInThisFile.add(source.getLocation());
					}
				} catch (Exception e) {
					// This also catches a missing alignment or source list in the object model,
					// which would otherwise surface as a NullPointerException.
					throw new Exception("Error while trying to read the sample names from APML file. Check if the file is really an alignment file.");
				}
				
				if (consensusSampleList != null){ // a previous file was read, so both must refer to the same samples, in any order
					// Sorting in place makes the check ignore order. Case is ignored too, but
					// duplicate names still count.
					Collections.sort(sampleListInThisFile);
					Collections.sort(consensusSampleList);
					if (!Utils.listToString(sampleListInThisFile, ",").equalsIgnoreCase(Utils.listToString(consensusSampleList,  ","))){
						throw new Exception("The alignment files do not refer to the same samples. Check your data files. Found: \n" +
								Utils.listToString(sampleListInThisFile, ",") + "\nand\n" + Utils.listToString(consensusSampleList, ","));
					}					
				}
				// Each file is compared with the one read before it. Since the comparison is
				// transitive, all files end up agreeing.
				consensusSampleList = sampleListInThisFile;
			}
			return points;
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing and validating the APML files. Error: ", e);
		}
	}
	
	/**
	 * Parse MS2features from APML or MzIdentFiles, without restricting them to specific PPIDs.
	 * @throws JAXBException if the input files are invalid.
	 */
	public static List<AnnotatedFeatureCoordinate> parseMs2Features(
			String[] alignmentFilesWithRunNameAndSourceFile, boolean mapAllChargeStates, boolean considerModifications)
			throws JAXBException {
		return parseMs2Features(alignmentFilesWithRunNameAndSourceFile, mapAllChargeStates, considerModifications, null);
	}
	
	/**
	 * Parse MS2features from APML or MzIdentFiles. If the latter, you must provide a reference to the respective run name.
	 * @param identificationFilesConfig an even-sized string array with pairs like [annotationSource1, APML, annotationSource2|mzmlFile2, MZID]
	 * @param considerAllChargeStates
	 * @param considerModifications
	 * @param specificPpid
	 * @return a list of MS2Features parse from these files.
	 * @throws JAXBException
	 * @see AnnotatedFeatureCoordinate
	 */
	public static List<AnnotatedFeatureCoordinate> parseMs2Features(String[] identificationFilesConfig, boolean considerAllChargeStates,
			boolean considerModifications, List<String> specificPpid) throws JAXBException {
		// Entries come in pairs of (file spec, format), so an odd length cannot be split into
		// pairs.
		if (  identificationFilesConfig.length % 2 != 0){
			throw new RuntimeException("Error: in method parseMs2Features both the file name and the FILE TYPE are expected for each identificationFilesConfig entry.");
		}
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		
		for (int i = 0; i < identificationFilesConfig.length; i+=2) {

			// Format names are compared ignoring case, so "apml" is accepted.
			if (identificationFilesConfig[i+1].equalsIgnoreCase(InputUtils.INPUT_FORMAT_APML )){
				String mzml = "";
				// An APML entry may be "x|y", in which case only the part before the pipe is read
				// as the file path. Any other entry, including one with two pipes, is used whole.
				if (identificationFilesConfig[i].split("\\|").length == 2) {
					mzml = identificationFilesConfig[i].split("\\|")[0];
				} else {
					mzml = identificationFilesConfig[i];
				}		
				Object[] apmlData = parseApmlFile(mzml, specificPpid); 
				// Index 1 holds the peak list, following the layout built in parseApmlFile.
				List<AnnotatedFeatureCoordinate> peaksInThisApml = (List<AnnotatedFeatureCoordinate>) apmlData[1];
				result.addAll(peaksInThisApml);
				
			} else if (identificationFilesConfig[i+1].equalsIgnoreCase(InputUtils.INPUT_FORMAT_MZIDENTML )){
				// A MZID entry must be exactly "x|y". The part after the pipe is passed as the
				// mzML location, and the part before it as the mzIdentML location or source.
				if (identificationFilesConfig[i].split("\\|").length != 2){
					throw new RuntimeException("For annotation sources that are NOT APML (e.g. mzIdentML) the respective spectra file should also be provided.");
				}
				String runNameForThisMzml = identificationFilesConfig[i].split("\\|")[0];
				List<AnnotatedFeatureCoordinate> peaksForThisMzIdentInput = parseMzMLAndMzIdentMLFiles(
					identificationFilesConfig[i].split("\\|")[1], runNameForThisMzml, considerAllChargeStates,
						considerModifications, specificPpid); 
				result.addAll(peaksForThisMzIdentInput);
			} else {
				throw new RuntimeException("Datatype [" + identificationFilesConfig[i+1] + "] not supported. Expected " + InputUtils.INPUT_FORMAT_APML + " or " +
					InputUtils.INPUT_FORMAT_MZIDENTML);
			}
		}
		return result;
	}

	/**
	 * Parse an APML file and get the annotated features out of it.
	 * @param apmlFile the path to the APML file.
	 * @throws JAXBException
	 * @return an object array containing an Apml object followed by a list of AnnotatedFeatureCoordinate objects
	 * @see AnnotatedFeatureCoordinate
	 */
	public static Object[] parseApmlFile(String apmlFile) throws JAXBException {
		return parseApmlFile(apmlFile, null);
	}
	
	/**
	 * Parse an APML file and get the annotated features out of it, considering the given PPIDs.
	 * @return an object array containing an Apml object followed by a list of AnnotatedFeatureCoordinate objects
	 */
	public static Object[] parseApmlFile(String apmlFile, List<String> specificPpid) throws JAXBException {
		try {
			// object model to read from APML and to write to APML
			ApmlInput apmlInput = new ApmlInput(null, specificPpid);
			Apml apmlObjectModel = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, 
				new ObjectFactory()).unmarshal(new File(apmlFile));

			// parse the annotated features out of the APML object model
			List<AnnotatedFeatureCoordinate> peaks = apmlInput.parseApmlPeaks(
				apmlObjectModel, null, true);
			// Callers cast by position: index 0 is the Apml model, index 1 the List of
			// AnnotatedFeatureCoordinate.
			Object[] result = new Object[] { apmlObjectModel, peaks };
			return result;
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing APML file. Make sure your files are really in APML format. Error: ", e);
		}
	}

	/**
	 * Get the annotated features out of an APML object model.
	 * @param apmlObjectModel the parsed APML file.
	 * @throws JAXBException
	 * @see AnnotatedFeatureCoordinate
	 */
	public static List<AnnotatedFeatureCoordinate> parseApmlPeaks(Apml apmlObjectModel, List<String> specificPpid) throws JAXBException {		
		ApmlInput apmlInput = new ApmlInput(null, specificPpid);
		List<AnnotatedFeatureCoordinate> peaks = apmlInput.parseApmlPeaks(
			apmlObjectModel, null, true);
		return peaks;
	}
	
	
	/**
	 * Returns a list of AnnotatedFeatures out of the mzML and mzIdentML files.
	 * @param mzMLFileLocation the relative/absolute path to the mzML file
	 * @param mzIdentFileLocationOrSource the absolute path to the .mzid (mzIdentML format) file
	 * @param extractAllPossibleChargeStatesFitTolerances whether to extract the peptides identified in the other possible charge states
	 * @param considerAllInformationOrJustPepSeqAndModification whether to consider the full annotation information (proteils, accession, peptide sequence), or simply collapse
	 * same PSM/peptide info with different accession to one unique peptide annotation.
	 * @return a list of X entries out of this file
	 */
	public static List<AnnotatedFeatureCoordinate> parseMzMLAndMzIdentMLFiles(
			String mzMLFileLocation, String mzIdentFileLocationOrSource, boolean extractAllPossibleChargeStatesFitTolerances,
			boolean considerAllInformationOrJustPepSeqAndModification) {
		return parseMzMLAndMzIdentMLFiles(
			mzMLFileLocation, mzIdentFileLocationOrSource, extractAllPossibleChargeStatesFitTolerances, 
			considerAllInformationOrJustPepSeqAndModification, null);
	}
	/**
	 * Returns a list of AnnotatedFeatures out of the mzML and mzIdentML files, considering the given PPIDs.
	 * @param mzMLFileLocation the relative/absolute path to the mzML file
	 * @param mzIdentFileLocationOrSource the absolute path to the .mzid (mzIdentML format) file or the name of the file set
	 * @param extractAllPossibleChargeStatesFitTolerances whether to extract the peptides identified in the other possible charge states
	 * @param considerAllInformationOrJustPepSeqAndModification whether to consider the full annotation information
	 * @param specificPpid
	 * @see AnnotatedFeatureCoordinate
	 * @return a list of X entries out of this file
	 */
	public static List<AnnotatedFeatureCoordinate> parseMzMLAndMzIdentMLFiles(
			String mzMLFileLocation, String mzIdentFileLocationOrSource, boolean extractAllPossibleChargeStatesFitTolerances,
			boolean considerAllInformationOrJustPepSeqAndModification, List<String> specificPpid) {
		try {

	        MzMLInput mzmlInput = new MzMLInput(null, specificPpid);
	        
	        // returns all the features
			List<AnnotatedFeatureCoordinate> result = mzmlInput.parseAsAnnotatedPeaks(
				mzMLFileLocation, 
					mzIdentFileLocationOrSource,
					true, null,
					extractAllPossibleChargeStatesFitTolerances,
					considerAllInformationOrJustPepSeqAndModification);
			
			return result;			
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MzIdentML file. Make sure your files are " +
				"really in MzIdentML and MzML format and are packaged as mscfilesets. Error: ", e);
		}
	}

	/**
	 * Get a unique key combining the name of a score and its type.
	 * @param literalToolScore
	 * @param literalSearchType
	 * @return the key in the form "name (type)"
	 */
	public static String getScoreKey(String literalToolScore,
			String literalSearchType) {
		// For example, "Score" and "Search" give "Score (Search)". A null part shows as "null".
		return literalToolScore + " (" + literalSearchType + ")";
	}
	
	/**
	 * Get a unique key combining the name of a score and its type.
	 * @param s
	 * @return the key in the form "name (type)"
	 */
	public static String getScoreKey(Ms2SearchScore s) {
		return getScoreKey(s.name, s.getType());
	}
	
	/**
	 * Organizes the expression data (fetched from the list of Source) into an easy-to-read map. <br>
	 * @param sources the sources parsed from the XML objects
	 * @param coordinateList the list of coordinates to create the map, representing an entry in the relative expression matrix	
	 * @return a map, where the keys are the Alignment objects and the values the relative abundance values for all samples
	 */
	public static Map<Object, double[]> organizeExpressionDataIntoMap(
			List<Source> sources, List<AnnotatedFeatureCoordinate> coordinateList)
			throws Exception {
		Map<Object, double[]> result = new HashMap<Object, double[]>();
		for (Iterator iterator = coordinateList.iterator(); iterator.hasNext();) {
			AnnotatedFeatureCoordinate coordinate = (AnnotatedFeatureCoordinate) iterator.next();
			// Coordinates without annotations contribute no entry to the map.
			if (coordinate.getAnnotations().size() > 0) {
				// alignmentRef must hold an AlignedFeatureType, or this cast throws.
				AlignedFeatureType alignmentRef = (AlignedFeatureType)coordinate.alignmentRef;
				// avoid duplicated key
				if (!result.containsKey(alignmentRef)) {        
					double[] values = organizeExpressionDataIntoArray(sources, alignmentRef);
					result.put(alignmentRef, values);
				}
			}
		}
		return result;
	}
	
    /**
     * Fetch the normalized intensities of the Apml objects into an array of values following the order of the sources.
     * Each index of the resulting array corresponds to a Source in the input list. A source without a feature gets 0.
     * @param sources list of sources, indicating the order the expression data should follow
     * @param alignment the alignment object to be parsed to get the relative expression values.
     * @return the expression data following the order of the sources 
     */
	public static double[] organizeExpressionDataIntoArray(List<Source> sources, AlignedFeatureType alignment) throws Exception {
    	// This is the same getter name as INTENSITY_NORMALIZED.
    	return organizeExpressionDataIntoArray(sources, alignment, "getNormalizedIntensity");
    }
	
    /**
     * Fetch the Apml objects into an array of values following the order of the sources,
     * using the given intensity getter name.
     * @param sources
     * @param alignment
     * @param apmlColumn
     * @return the expression data following the order of the sources
     * @throws Exception
     */
	public static double[] organizeExpressionDataIntoArray(List<Source> sources, AlignedFeatureType alignment, String apmlColumn) throws Exception {
		return getValuesForApmlIntensityType(sources, alignment, apmlColumn);
	}

	/**
	 * Get the intensity values considering the given intensity column (JAXB getters).
	 * @param sources
	 * @param alignment
	 * @param apmlIntensityType
	 * @return the values following the order of the sources, 0 where no value is found
	 * @throws Exception
	 */
	public static double[] getValuesForApmlIntensityType(List<Source> sources, AlignedFeatureType alignment, String apmlIntensityType) throws Exception{
		// The result is index-aligned with sources. For example, with sources [A, B, C] and
		// features for A and C only, the result is [a, 0, c].
		double[] values = new double[sources.size()];
		for (int i = 0; i < sources.size(); i++) {
			Source objectRel = sources.get(i);
			// look up the feature belonging to this source
			double value = 0d;
			for (Iterator iterator2 = alignment.getFeatures().getFeature()
					.iterator(); iterator2.hasNext();) {
				Feature coordinate2 = (Feature) iterator2.next();
				// The match is exact and case-sensitive, so the locations stripped in
				// parseAndValidateListOfSourcesInAlignmentFiles and the feature sources stripped
				// in parseAlignmentsInApmlFiles must be cleaned with the same sourceListToReplace.
				// Otherwise no feature matches and every value stays 0.
				if (coordinate2.getSource().equals(objectRel.getLocation())) {
					// The getter is looked up by name on the coordinate, and its result is cast to
					// Float. A getter returning any other type fails here.
					Float val = (Float) Utils.getFieldValueByName(coordinate2.getCoordinate(), apmlIntensityType); 
					// A null intensity leaves the value at 0, the same as a source without a
					// feature.
					if (val != null){
						value = val;
					}
					// Only the first feature for a source is used.
					break;
				}
			}
			values[i] = value;
		}
		return values;
	}

	/**
	 * Get just the sample names (location) from the APML file format.
	 * @param featuresSources
	 * @return the locations of the sources
	 */
	public static List<String> getSampleNames(
			List<Source> featuresSources) {
		List<String> result = new ArrayList<String>();
		// The order of the sources is kept, so the names line up with the arrays from
		// organizeExpressionDataIntoArray.
		for (AlignmentType.FeatureSourceList.Source alignment : featuresSources) {
            result.add(alignment.getLocation());
		}
		return result;
	}

}
