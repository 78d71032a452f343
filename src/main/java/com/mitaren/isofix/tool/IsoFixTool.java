/*
 * Marks peptide identifications in an APML file that may derive from longer identified peptides,
 * rewrites them and saves the result. main reads the command-line parameters and calls
 * runIsoFixTool. That method parses the file, runs identifyInSourceDecays and then, when a FASTA
 * file is given, identifyGeneralSources, and ends with writeToApml. The two identify passes record
 * their findings in each Ppid's decaySource or generalSource field, and the second pass skips any
 * Ppid the first already set, so their order matters. writeToApml reads those fields back to
 * change sequences and protein hits in the parsed APML tree before marshalling it.
 */
package com.mitaren.isofix.tool;

import com.mitaren.general.FastaParser.FastaRecord;
import com.mitaren.general.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideRelationsMap;
import syvara.io.InputUtils;
import syvara.io.OutputUtils;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType;

public class IsoFixTool {

	public static void main(String[] args) throws Exception {
		// With no arguments it prints the usage and aborts with an exception rather than returning
		// normally.
		if (args.length == 0) {
            System.err.println("Usage: java -jar IsoFix.jar "
                    + "-identificationsFile filename "
                    + "-format [apml|mzid] "
                    + "-outputFile filename "
                    + "[-logfile filename]");
            throw new RuntimeException("wrong arguments");
		}
		Date start = new Date();
		
        final String identificationsFile = Utils.getCmdParameter(args, "identificationsFile", true);
        final String format = Utils.getCmdParameter(args, "format", true);
        final String outputFile = Utils.getCmdParameter(args, "outputFile", true);
        String logFile = Utils.getCmdParameter(args, "logFile", false);
        // An empty value or "None", in any case, both mean that no log file is written.
        if ("".equals(logFile) || "None".equalsIgnoreCase(logFile)) {
        	logFile = null;
        }
		// rtTol is required and must parse as an int, otherwise NumberFormatException is thrown.
		final int rtTol = Integer.parseInt(Utils.getCmdParameter(args, "rtTol", true));
		String fastaFile = Utils.getCmdParameter(args, "fastaFile", false);
		// As with the log file, an empty value or "None" gives null, which makes runIsoFixTool
		// skip the general-source pass.
		if ("".equals(fastaFile) || "None".equalsIgnoreCase(fastaFile)) {
			fastaFile = null;
		}
		
		int count = runIsoFixTool(identificationsFile, format, rtTol, fastaFile, outputFile, logFile);
		
		Date end = new Date();
		System.out.println("Identified [" + count + "] in-source decay products");
		// Integer division truncates to whole seconds, e.g. 2500 ms prints 2.
		System.out.println("Took " + (end.getTime() - start.getTime()) / 1000 + " seconds");
	}

	/**
	 * @param fastaFile if null, only in-source decays are identified
	 */
	public static int runIsoFixTool(String identificationsFile, String format,
			int rtTol, String fastaFile, String outputFile, String logFile) throws JAXBException, IOException {
		// Only APML is processed; any other format falls through to the RuntimeException at the
		// end.
		if (format.equalsIgnoreCase("APML")) {
			// parseApmlFile returns a pair: index 0 is the JAXB root and index 1 the feature
			// coordinates, whose inputRef fields writeToApml later uses to reach back into that
			// root.
			Object[] res = InputUtils.parseApmlFile(identificationsFile);
			Object apml = res[0];
			List<AnnotatedFeatureCoordinate> afcs = (List<AnnotatedFeatureCoordinate>) res[1];
			FileWriter fileWriter = null;
			if (logFile != null) {
				fileWriter = new FileWriter(logFile);
			}
			// The finally block closes the log writer whether processing succeeds or throws.
			try {
				// This pass has to run first, because identifyGeneralSources skips Ppids that
				// already have a decaySource.
				int inSourceDecayCount = identifyInSourceDecays(afcs, rtTol, fileWriter);
				
				int generalSourceCount = 0;
				if (fastaFile != null) {
					generalSourceCount = identifyGeneralSources(afcs, fastaFile, fileWriter);
				}
				if (format.equalsIgnoreCase("APML")) {
					writeToApml((Apml) apml, afcs, outputFile);
				}
				// The total counts Ppids given either kind of source, and none is counted twice
				// because of that skip.
				return inSourceDecayCount + generalSourceCount;
				
			} finally {
				if (fileWriter != null) {
					fileWriter.close();
				}
			}
		}
		throw new RuntimeException("mzidentml not supported yet here");
	}
	

	/**
	 * For each Ppid of each feature, stores the result of getDecaySource in decaySource when it
	 * differs from the Ppid, and returns how many were set; the relations map here is built with a
	 * null FASTA path.
	 */
	private static int identifyInSourceDecays(List<AnnotatedFeatureCoordinate> afcs, int rtTol, FileWriter fileWriter) throws IOException {
		int count = 0;
		
		IdentificationsView identificationsView = new IdentificationsView();
		identificationsView.initProteinStatsAndMatchMaps(afcs, false);
		PeptideRelationsMap peptideRelationsMap = new PeptideRelationsMap(identificationsView, null);
		
		for (AnnotatedFeatureCoordinate afc : afcs) {
			List<Ppid> ppids = afc.getAnnotations();
			for (Ppid ppid : ppids) {
				Ppid inSourceDecaySource = getDecaySource(ppid, identificationsView, peptideRelationsMap, rtTol);
				// getDecaySource returns the same Ppid when nothing qualifies, so inequality means
				// a source was found.
				if (inSourceDecaySource.equals(ppid) == false) {
					ppid.decaySource = inSourceDecaySource;
					count++;
					if (fileWriter != null) {
						// Each log line shows the merged sequence, then the retention time and
						// source-name hash first of the Ppid and then of its source.
						fileWriter.append(Utils.mergeSubSequence(ppid.peptideSequence, inSourceDecaySource.peptideSequence) 
								+ "(" + ppid.getSource().rt + ", " + ppid.getSource().sourceName.hashCode() + ") <- "
								+ "(" + inSourceDecaySource.getSource().rt + ", " + inSourceDecaySource.getSource().sourceName.hashCode() + ") "
								+ inSourceDecaySource.peptideSequence + "\n");
					}

				}
			}
		}
		return count;
	}
	
	
	/**
	 * Like identifyInSourceDecays, but candidates must share protein hits instead of retention
	 * time and file; the relations map is built from the FASTA file and initializeAllRelations
	 * runs before any lookup, and one memo map serves every call in this pass.
	 */
	private static int identifyGeneralSources(List<AnnotatedFeatureCoordinate> afcs, String fastaFile, FileWriter fileWriter) throws IOException {
		int count = 0;
		IdentificationsView identificationsView = new IdentificationsView();
		identificationsView.initProteinStatsAndMatchMaps(afcs, false);
		PeptideRelationsMap peptideRelationsMap = new PeptideRelationsMap(identificationsView, fastaFile);
		if (fileWriter != null) {
			fileWriter.append("initializing protein/peptide relations...." + new Date() + "\n");
		}
		peptideRelationsMap.initializeAllRelations();
		if (fileWriter != null) {
			fileWriter.append("done initializing protein/peptide relations...." + new Date() + "\n");
		}
		
		Map<Ppid, Ppid> memoizationGeneralIdentitiesMap = new HashMap<Ppid, Ppid>();
		for (AnnotatedFeatureCoordinate afc : afcs) {
			List<Ppid> ppids = afc.getAnnotations();
			for (Ppid ppid : ppids) {
				// Ppids already given a decay source are left unchanged.
				if (ppid.decaySource == null) {
					Ppid generalSource = getGeneralSource(ppid, identificationsView, peptideRelationsMap, 
							memoizationGeneralIdentitiesMap, fileWriter);
					if (generalSource.equals(ppid) == false) {
						ppid.generalSource = generalSource;
						count++;
						if (fileWriter != null) {
							// Unlike the decay log, this one identifies each Ppid by its own
							// hashCode.
							fileWriter.append(Utils.mergeSubSequence(ppid.peptideSequence, generalSource.peptideSequence) + "(" + ppid.getSource().rt + ", " + ppid.hashCode() + ") <- "
									+ "(" + generalSource.getSource().rt + ", " + generalSource.hashCode() + ") "
									+ generalSource.peptideSequence + "\n");
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Recursively looks for the longest peptide from which this one may derive, considering only
	 * candidates from the same source file within rtTol of its retention time.
	 * Returns the ppid itself if there is none.
	 */
	private static Ppid getDecaySource(Ppid ppid, IdentificationsView identificationsView,
			PeptideRelationsMap peptideRelationsMap, int rtTol) throws IOException {
		List<Ppid> sources = new ArrayList<AnnotatedFeatureCoordinate.Ppid>();
		List<String> possibleSources = peptideRelationsMap.getPossibleDerivationSources(ppid);
		for (String possibleSource : possibleSources) {
			List<Ppid> possibleSourcePpids = identificationsView.getPeptidePpids().get(possibleSource);
			for (Ppid possibleSourcePpid: possibleSourcePpids) {
				// A candidate qualifies only if its retention time differs by strictly less than
				// rtTol and its source name is equal; e.g. rt 100 against 103 with rtTol 5 passes,
				// 100 against 105 does not.
				if (Math.abs(possibleSourcePpid.getSource().rt - ppid.getSource().rt) < rtTol
						&& possibleSourcePpid.getSource().sourceName.equals(ppid.getSource().sourceName)) {
					// The recursion adds the source found for the candidate rather than the
					// candidate itself, so the chain is followed as far as it qualifies.
					sources.add(getDecaySource(possibleSourcePpid, identificationsView, peptideRelationsMap, rtTol));
				}
			}
		}
		
		if (sources.size() == 0) {
			return ppid;
		} else {
			// pick longest
			int maxLength = 0;
			Ppid bestPpid = null;
			for (Ppid ppidSource : sources) {
				// Strict > keeps the first of several equally long sources in list order;
				// maxLength starts at 0, so any non-empty sequence replaces the initial null.
				if (ppidSource.peptideSequence.length() > maxLength) {
					maxLength = ppidSource.peptideSequence.length();
					bestPpid = ppidSource;
				}
			}
			return bestPpid;
		}
	}
	
	/**
	 * Recursively looks for the longest peptide from which this one may derive, considering only
	 * candidates with the same protein hits. Results are memoized.
	 */
	private static Ppid getGeneralSource(Ppid ppid, IdentificationsView identificationsView, 
			PeptideRelationsMap peptideRelationsMap, 
			Map<Ppid, Ppid> memoizationGeneralIdentitiesMap, FileWriter fileWriter) throws IOException {
		
		// The lookup relies on Ppid's equals and hashCode; only Ppids that found a source are
		// stored, so those without one are recomputed on every visit.
		Ppid memoizedSource = memoizationGeneralIdentitiesMap.get(ppid);
		if (memoizedSource != null) {
			return memoizedSource;
		}
		
		List<Ppid> sources = new ArrayList<AnnotatedFeatureCoordinate.Ppid>();
		List<String> possibleSources = peptideRelationsMap.getPossibleDerivationSources(ppid);
		for (String possibleSource : possibleSources) {
			List<Ppid> possibleSourcePpids = identificationsView.getPeptidePpids().get(possibleSource);
			for (Ppid possibleSourcePpid: possibleSourcePpids) {
				// Retention time and source file play no part here, unlike in getDecaySource.
				if (proteinHitsAreEqual(possibleSourcePpid, ppid, peptideRelationsMap, fileWriter)) {
					sources.add(getGeneralSource(possibleSourcePpid, identificationsView, peptideRelationsMap, memoizationGeneralIdentitiesMap, fileWriter));
				}
			}
		}
		
		if (sources.size() == 0) {
			return ppid;
		} else {
			// pick longest
			int maxLength = 0;
			Ppid bestPpid = null;
			for (Ppid ppidSource : sources) {
				if (ppidSource.peptideSequence.length() > maxLength) {
					maxLength = ppidSource.peptideSequence.length();
					bestPpid = ppidSource;
				}
			}
			memoizationGeneralIdentitiesMap.put(ppid, bestPpid);
			return bestPpid;
		}
	}

	private static boolean proteinHitsAreEqual(Ppid possibleSourcePpid,
			Ppid ppid, PeptideRelationsMap peptideRelationsMap, FileWriter fileWriter) throws IOException {
		// Both lists are compared position by position, so they must name the same proteins in the
		// same order.
		List<FastaRecord> thisPpidTargets = peptideRelationsMap.getPossibleProteinDerivationSources(ppid, false, fileWriter);
		List<FastaRecord> ppidTargets = peptideRelationsMap.getPossibleProteinDerivationSources(possibleSourcePpid, false, fileWriter);
		// An empty list on either side counts as no match, even when both are empty.
		if (ppidTargets.size() != thisPpidTargets.size() || ppidTargets.size() == 0 || thisPpidTargets.size() == 0) {
			return false;
		}
		for (int i = 0; i < ppidTargets.size(); i++) {
			FastaRecord tgt1 = ppidTargets.get(i);
			FastaRecord tgt2 = thisPpidTargets.get(i);
			if (tgt1.getAccessionCode().equalsIgnoreCase(tgt2.getAccessionCode()) == false) {
				return false;
			}
			// Each Ppid is counted in a record from its own list; since the accessions matched,
			// both counts refer to the same protein.
			if (getNrHits(ppid, tgt2) != getNrHits(possibleSourcePpid, tgt1)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts occurrences through replaceAll, which treats the peptide as a regular expression; the
	 * result is the count negated, e.g. protein "PEPXPEP" and peptide "PEP" give (1 - 7) / 3 = -2,
	 * and proteinHitsAreEqual only compares such values for equality.
	 */
	private static int getNrHits(Ppid ppid, FastaRecord tgt1) {
		String orig = tgt1.getSequence();
		int origLength = orig.length();
		return (orig.replaceAll(ppid.peptideSequence, "").length() - origLength) / ppid.peptideSequence.length();
	}

	/**
	 * @param afcs with source information set 
	 */
	private static void writeToApml(Apml apml,
			List<AnnotatedFeatureCoordinate> afcs, String outputFile) throws JAXBException {
		// Each inputRef must be the FeatureType the coordinate was parsed from, so this works only
		// on lists from parseApmlFile.
		for (int i = 0; i < afcs.size(); i++) {
			AnnotatedFeatureCoordinate afc = afcs.get(i);
			FeatureType apmlFeature = (FeatureType) afc.inputRef;
			List<Ppid> ppids = afc.getAnnotations();
			for (Ppid ppid : ppids) {
				// decaySource takes precedence over generalSource; Ppids with neither keep their
				// APML entry as it is.
				if (ppid.decaySource != null) {
					PpidCollectionType.Ppid apmlPpid = findApmlPpid(apmlFeature.getPpids().getPpid(), ppid.peptideSequence);
					apmlPpid.setPeptideSequence(Utils.mergeSubSequence(ppid.peptideSequence, ppid.decaySource.peptideSequence));
					resetProteins(apmlPpid, ppid.decaySource);
				} else if (ppid.generalSource != null) {
					PpidCollectionType.Ppid apmlPpid = findApmlPpid(apmlFeature.getPpids().getPpid(), ppid.peptideSequence);
					apmlPpid.setPeptideSequence(Utils.mergeSubSequence(ppid.peptideSequence, ppid.generalSource.peptideSequence));
					resetProteins(apmlPpid, ppid.generalSource);
				} 
			}
		}
		// The whole tree is marshalled, including features with no changes.
		OutputUtils.marshalApmlToFile(apml, outputFile);
	}

	private static PpidCollectionType.Ppid findApmlPpid(
			List<PpidCollectionType.Ppid> apmlPpids, String peptideSequence) {
		// Returns the first Ppid with exactly the same sequence, case-sensitive; having none
		// throws instead of skipping the Ppid.
		for (PpidCollectionType.Ppid ppid : apmlPpids) {
			if (ppid.getPeptideSequence().equals(peptideSequence)) {
				return ppid;
			}
		}
		throw new RuntimeException("Unexpected error: peptideSequence [" + peptideSequence 
				+ "] not found in ppids list of expected apml Feature");
	}

	private static void resetProteins(PpidCollectionType.Ppid apmlPpid, Ppid source) {
		// The Ppid's protein list is replaced outright with the hits of the source Ppid.
		apmlPpid.setProteins(OutputUtils.getApmlProteinHits(source));
	}

	
}
