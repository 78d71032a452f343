package syvara.core.entities.views;

import com.mitaren.general.FastaParser;
import com.mitaren.general.FastaParser.FastaRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import com.mitaren.general.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;

/**
 * The relations between the peptides of a view: which longer peptides each may derive from (its sources), which
 * shorter ones may derive from it (its products), which share a protein with it (its siblings) and, with a FASTA
 * file, which proteins hold it. Each peptide of the view has an entry.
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
			Set<String> proteins = getAccessions(view.getPeptidePpids().get(peptide));
			for (String other : view.getPeptidePpids().keySet()) {
				if (other.length() > peptide.length() && other.contains(peptide)) {
					entry.possibleDerivationSources.add(other);
				} else if (other.length() < peptide.length() && peptide.contains(other)) {
					entry.possibleProducts.add(other);
				}
				Set<String> otherProteins = getAccessions(view.getPeptidePpids().get(other));
				otherProteins.retainAll(proteins);
				if (!other.equals(peptide) && !otherProteins.isEmpty()) {
					entry.siblings.add(other);
				}
			}
			for (Ppid ppid : view.getPeptidePpids().get(peptide)) {
				if (!entry.chargeStates.contains(ppid.getSource().getChargeState())) {
					entry.chargeStates.add(ppid.getSource().getChargeState());
				}
			}
			put(peptide, entry);
		}
	}

	private static Set<String> getAccessions(List<Ppid> ppids) {
		Set<String> result = new HashSet<String>();
		for (Ppid ppid : ppids) {
			for (Protein protein : ppid.proteins) {
				result.add(protein.getAccessionNum());
			}
		}
		return result;
	}

	/**
	 * The charge states that the peptide was seen at, or null for a peptide outside the view.
	 */
	public List<Integer> getPeptideChargeStateCoverage(String peptide) {
		PeptideRelationsMapEntry entry = get(peptide);
		return entry == null ? null : entry.chargeStates;
	}

	/**
	 * The best correlation of the aligned feature's expression data with those of the aligned features that carry a
	 * source or a product of the peptide.
	 * @return {the correlation, or NaN when there is none; the aligned feature it was with, or null}
	 */
	public Object[] getBestCorrelationWithSourceOrProduct(AlignedFeatureInterface feature, String peptide) {
		List<String> related = new ArrayList<String>(get(peptide).possibleDerivationSources);
		related.addAll(get(peptide).possibleProducts);
		return getBestCorrelation(feature, related, false);
	}

	/**
	 * The best correlation of the aligned feature's expression data with those of the other aligned features that
	 * carry the peptide at another charge state.
	 * @return {the correlation, or NaN when there is none; the aligned feature it was with, or null}
	 */
	public Object[] getBestCorrelationWithSelfOnOtherChargeState(AlignedFeatureInterface feature, String peptide) {
		List<String> self = new ArrayList<String>();
		self.add(peptide);
		return getBestCorrelation(feature, self, true);
	}

	/**
	 * The best correlation of the aligned feature's expression data with those of the aligned features that carry a
	 * sibling of the peptide (another peptide of one of its proteins).
	 * @return {the correlation, or NaN when there is none; the aligned feature it was with, or null}
	 */
	public Object[] getBestCorrelationWithSibling(AlignedFeatureInterface feature, String peptide) {
		return getBestCorrelation(feature, get(peptide).siblings, false);
	}

	private Object[] getBestCorrelation(AlignedFeatureInterface feature, List<String> peptides, boolean otherChargeStateOnly) {
		double best = Double.NaN;
		AlignedFeatureInterface bestFeature = null;
		for (String peptide : peptides) {
			for (AlignedFeatureInterface other : get(peptide).alignmentObjects) {
				if (other == feature || (otherChargeStateOnly && other.getChargeState() == feature.getChargeState())) {
					continue;
				}
				double correlation = MathUtils.getCorrelation(feature.getExpressionData(), other.getExpressionData(), true);
				if (Double.isNaN(best) || correlation > best) {
					best = correlation;
					bestFeature = other;
				}
			}
		}
		return new Object[] {best, bestFeature};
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
