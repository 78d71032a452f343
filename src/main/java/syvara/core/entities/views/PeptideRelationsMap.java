package syvara.core.entities.views;

import com.mitaren.general.FastaParser;
import com.mitaren.general.FastaParser.FastaRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

/**
 * The relations between the peptides of a view: which longer peptides each may derive from and, with a FASTA file,
 * which proteins hold it. Each peptide of the view has an entry.
 */
public class PeptideRelationsMap extends HashMap<String, PeptideRelationsMapEntry> {

	private static final long serialVersionUID = 1L;

	private String fastaFile;

	/**
	 * @param fastaFile the proteins for getPossibleProteinDerivationSources, or null
	 */
	public PeptideRelationsMap(IdentificationsView view, String fastaFile) {
		this.fastaFile = fastaFile;
		for (String peptide : view.getPeptidePpids().keySet()) {
			PeptideRelationsMapEntry entry = new PeptideRelationsMapEntry();
			for (String other : view.getPeptidePpids().keySet()) {
				if (other.length() > peptide.length() && other.contains(peptide)) {
					entry.possibleDerivationSources.add(other);
				}
			}
			put(peptide, entry);
		}
	}

	/**
	 * The longer peptides of the view that contain the peptide of this identification.
	 */
	public List<String> getPossibleDerivationSources(Ppid ppid) {
		return get(ppid.peptideSequence).possibleDerivationSources;
	}

	/**
	 * Finds, for each peptide of the view, the proteins of the FASTA file that hold it.
	 */
	public void initializeAllRelations() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(fastaFile));
		String firstLine;
		try {
			firstLine = reader.readLine();
		} finally {
			reader.close();
		}
		// the accession is the second word of UniProt's headers (>sp|P62894|CYC_BOVIN), else the first
		boolean uniProtHeaders = firstLine != null && firstLine.matches(">(sp|tr)\\|.*");
		List<FastaRecord> records = new FastaParser(uniProtHeaders ? 2 : 1).parseFile(fastaFile);
		for (String peptide : keySet()) {
			List<FastaRecord> proteins = new ArrayList<FastaRecord>();
			for (FastaRecord record : records) {
				if (record.getSequence().contains(peptide)) {
					proteins.add(record);
				}
			}
			get(peptide).possibleProteinDerivationSources = proteins;
		}
	}

	/**
	 * The proteins of the FASTA file that hold the peptide of this identification, in the order of the file
	 * (initializeAllRelations must have run).
	 * @param logMatches whether the proteins found are written to the log
	 * @param log where they are written, or null
	 */
	public List<FastaRecord> getPossibleProteinDerivationSources(Ppid ppid, boolean logMatches, Writer log) throws IOException {
		List<FastaRecord> proteins = get(ppid.peptideSequence).possibleProteinDerivationSources;
		if (logMatches && log != null) {
			for (FastaRecord protein : proteins) {
				log.append(ppid.peptideSequence + " in " + protein.getAccessionCode() + "\n");
			}
		}
		return proteins;
	}
}
