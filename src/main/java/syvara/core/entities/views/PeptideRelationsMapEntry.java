package syvara.core.entities.views;

import com.mitaren.general.FastaParser.FastaRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The relations of one peptide of a view: the longer peptides of the view that contain it and, with a FASTA file,
 * the proteins that hold it.
 */
public class PeptideRelationsMapEntry {

	List<String> possibleDerivationSources = new ArrayList<String>();
	List<FastaRecord> possibleProteinDerivationSources = null;
}
