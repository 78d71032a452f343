package syvara.core.entities.views;

import com.mitaren.general.FastaParser.FastaRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The relations of one peptide of a view: the longer peptides of the view that contain it, the shorter ones that it
 * contains, the ones that share a protein with it, the charge states it was seen at and, with a FASTA file, the
 * proteins that hold it.
 */
public class PeptideRelationsMapEntry {

	/** the aligned features that carry the peptide (filled by the users of the map) */
	public List<AlignedFeatureInterface> alignmentObjects = new ArrayList<AlignedFeatureInterface>();

	List<String> possibleDerivationSources = new ArrayList<String>();
	List<String> possibleProducts = new ArrayList<String>();
	List<String> siblings = new ArrayList<String>();
	List<Integer> chargeStates = new ArrayList<Integer>();
	List<FastaRecord> possibleProteinDerivationSources = null;
}
