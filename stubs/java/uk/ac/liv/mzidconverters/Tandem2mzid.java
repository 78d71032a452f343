/*
 * Stand-in for mzidentml-lib's Tandem2mzid (uk.ac.liv.mzidconverters), which no registry here serves: converts an
 * X!Tandem output file to mzIdentML 1.1. Written for this suite from what MassComb and syvara's MzMLInput need.
 */
package uk.ac.liv.mzidconverters;

import de.proteinms.xtandemparser.xtandem.Domain;
import de.proteinms.xtandemparser.xtandem.Peptide;
import de.proteinms.xtandemparser.xtandem.Protein;
import de.proteinms.xtandemparser.xtandem.Spectrum;
import de.proteinms.xtandemparser.xtandem.XTandemFile;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the mzIdentML 1.1 file of an X!Tandem result: the proteins with their sequences, the peptides, the peptide
 * evidence and one result per spectrum, with X!Tandem's hyperscore and expect as the scores of its items; the searched
 * database is the "list path, sequence source #1" of X!Tandem's performance parameters.
 */
public class Tandem2mzid {

	private static final double PROTON_MASS = 1.007276;

	/**
	 * @param databaseFormat the PSI-MS accession of the format of the searched database
	 * @param spectraFormat the PSI-MS accession of the format of the spectra file
	 * @param idsStartAtZero whether X!Tandem's spectrum ids count from zero (as for mzML spectra) or from one; the mzIdentML
	 *        spectrum ids ("index=N") count from zero
	 * @param prettyPrint whether each element stands on a line of its own
	 */
	public Tandem2mzid(String xTandemFile, String mzidFile, String databaseFormat, String spectraFormat,
			boolean idsStartAtZero, boolean prettyPrint) throws Exception {
		XTandemFile xfile = new XTandemFile(xTandemFile);
		String newline = prettyPrint ? "\n" : "";
		Map<String, String> dbSequences = new LinkedHashMap<String, String>();
		Map<String, String> peptides = new LinkedHashMap<String, String>();
		Map<String, String> evidences = new LinkedHashMap<String, String>();
		StringBuilder results = new StringBuilder();

		for (Spectrum spectrum : xfile.getSpectraList()) {
			int z = spectrum.getPrecursorCharge();
			int spectrumIndex = spectrum.getSpectrumId() - (idsStartAtZero ? 0 : 1);
			results.append("<SpectrumIdentificationResult id=\"SIR_" + spectrum.getSpectrumNumber() + "\" spectrumID=\"index="
					+ spectrumIndex + "\" spectraData_ref=\"SD_1\">" + newline);
			Map<String, StringBuilder> items = new LinkedHashMap<String, StringBuilder>();
			for (Peptide peptide : xfile.getPeptideMap().getAllPeptides(spectrum.getSpectrumNumber())) {
				for (Domain domain : peptide.getDomains()) {
					Protein protein = xfile.getProteinMap().getProtein(domain.getProteinKey());
					String dbSequenceId = "DBSeq_" + escape(protein.getLabel());
					dbSequences.put(dbSequenceId, "<DBSequence id=\"" + dbSequenceId + "\" accession=\"" + escape(protein.getLabel())
							+ "\" searchDatabase_ref=\"SDB_1\"><Seq>" + peptide.getSequence().replaceAll("\\s+", "") + "</Seq>"
							+ "<cvParam cvRef=\"PSI-MS\" accession=\"MS:1001088\" name=\"protein description\" value=\""
							+ escape(protein.getDescription()) + "\"/></DBSequence>" + newline);
					// one peptide per sequence and modifications, each located in the peptide counting from 1
					String peptideKey = domain.getDomainSequence(), modifications = "";
					for (Domain.Modification modification : domain.getModifications()) {
						int location = modification.getAt() - domain.getDomainStart() + 1;
						peptideKey += "_" + location + "_" + modification.getModified();
						modifications += newline + "<Modification location=\"" + location + "\" monoisotopicMassDelta=\""
								+ modification.getModified() + "\" residues=\"" + modification.getType() + "\"/>";
					}
					String peptideId = "PEP_" + peptideKey;
					peptides.put(peptideId, "<Peptide id=\"" + peptideId + "\"><PeptideSequence>" + domain.getDomainSequence()
							+ "</PeptideSequence>" + modifications + "</Peptide>" + newline);
					String evidenceId = "PE_" + peptideKey + "_" + dbSequenceId;
					evidences.put(evidenceId, "<PeptideEvidence id=\"" + evidenceId + "\" dBSequence_ref=\"" + dbSequenceId
							+ "\" peptide_ref=\"" + peptideId + "\" pre=\"" + last(domain.getUpFlankSequence()) + "\" post=\""
							+ first(domain.getDownFlankSequence()) + "\" isDecoy=\"false\"/>" + newline);

					StringBuilder item = items.get(peptideId);
					if (item == null) {
						item = new StringBuilder("<SpectrumIdentificationItem id=\"SII_" + spectrum.getSpectrumNumber() + "_" + (items.size() + 1)
								+ "\" rank=\"1\" chargeState=\"" + z + "\" peptide_ref=\"" + peptideId + "\" calculatedMassToCharge=\""
								+ toMz(domain.getDomainMh(), z) + "\" experimentalMassToCharge=\"" + toMz(spectrum.getPrecursorMh(), z)
								+ "\" passThreshold=\"true\">" + newline);
						item.append("<cvParam cvRef=\"PSI-MS\" accession=\"MS:1001331\" name=\"X!Tandem:hyperscore\" value=\""
								+ domain.getDomainHyperScore() + "\"/>" + newline);
						item.append("<cvParam cvRef=\"PSI-MS\" accession=\"MS:1001330\" name=\"X!Tandem:expect\" value=\""
								+ domain.getDomainExpect() + "\"/>" + newline);
						items.put(peptideId, item);
					}
					item.insert(item.indexOf(">") + 1, newline + "<PeptideEvidenceRef peptideEvidence_ref=\"" + evidenceId + "\"/>");
				}
			}
			for (StringBuilder item : items.values()) {
				results.append(item).append("</SpectrumIdentificationItem>" + newline);
			}
			results.append("</SpectrumIdentificationResult>" + newline);
		}

		Writer writer = new FileWriter(mzidFile);
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newline
					+ "<MzIdentML xmlns=\"http://psidev.info/psi/pi/mzIdentML/1.1\" id=\"X!Tandem\" version=\"1.1.0\">" + newline
					+ "<AnalysisSoftwareList><AnalysisSoftware id=\"ID_software\" name=\"X!Tandem\"/></AnalysisSoftwareList>" + newline
					+ "<SequenceCollection>" + newline);
			write(writer, dbSequences);
			write(writer, peptides);
			write(writer, evidences);
			writer.write("</SequenceCollection>" + newline
					+ "<DataCollection><Inputs>" + newline
					+ "<SearchDatabase id=\"SDB_1\" location=\"" + escape(xfile.getInputParameters().getValue("list path, sequence source #1"))
					+ "\"><FileFormat><cvParam cvRef=\"PSI-MS\" accession=\"" + databaseFormat + "\"/></FileFormat></SearchDatabase>" + newline
					+ "<SpectraData id=\"SD_1\" location=\"" + escape(xfile.getInputParameters().getValue("spectrum, path"))
					+ "\"><FileFormat><cvParam cvRef=\"PSI-MS\" accession=\"" + spectraFormat + "\"/></FileFormat></SpectraData>" + newline
					+ "</Inputs><AnalysisData>" + newline
					+ "<SpectrumIdentificationList id=\"SIL_1\">" + newline);
			writer.write(results.toString());
			writer.write("</SpectrumIdentificationList></AnalysisData></DataCollection>" + newline + "</MzIdentML>" + newline);
		} finally {
			writer.close();
		}
	}

	private static void write(Writer writer, Map<String, String> elements) throws IOException {
		for (String element : elements.values()) {
			writer.write(element);
		}
	}

	private static double toMz(double mh, int z) {
		return (mh + (z - 1) * PROTON_MASS) / z;
	}

	private static String first(String flank) {
		return flank == null || flank.isEmpty() ? "-" : flank.substring(0, 1);
	}

	private static String last(String flank) {
		return flank == null || flank.isEmpty() ? "-" : flank.substring(flank.length() - 1);
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
