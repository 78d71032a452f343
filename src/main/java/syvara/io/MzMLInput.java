package syvara.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.Protein;

/**
 * Reads the identifications of an mzIdentML 1.1 file, joined to the spectra of the mzML file that they identify,
 * as annotated features: one per identified spectrum, at the precursor m/z and retention time of that spectrum.
 */
public class MzMLInput {

	/** the charge states that a feature is also added at, when all possible charge states are asked for */
	public static final int[] ALL_CHARGE_STATES = {1, 2, 3, 4};

	private String sourceName;
	private List<String> specificPpid;

	/**
	 * @param sourceName the source name to give every feature, or null for the name of the mzML file
	 * @param specificPpid the peptide sequences to read, or null for all
	 */
	public MzMLInput(String sourceName, List<String> specificPpid) {
		this.sourceName = sourceName;
		this.specificPpid = specificPpid;
	}

	/**
	 * @param passThresholdOnly whether only the identifications that pass the search's threshold are read
	 * @param possibleChargeStates each feature is also added at each of these charge states, or null
	 * @param extractAllPossibleChargeStates without possibleChargeStates: whether each feature is also added at ALL_CHARGE_STATES
	 * @param considerAllInformation when false, a spectrum's identifications of the same peptide collapse into one
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String mzMLFile, String mzidFile, boolean passThresholdOnly,
			int[] possibleChargeStates, boolean extractAllPossibleChargeStates, boolean considerAllInformation) throws Exception {
		Map<String, double[]> spectra = parseSpectra(mzMLFile);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// An mzIdentML file holding a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document mzid = factory.newDocumentBuilder().parse(new File(mzidFile));

		Map<String, Protein> dbSequences = new HashMap<String, Protein>();
		// Any namespace and any depth are searched, in document order.
		for (Element dbSequence : elements(mzid.getDocumentElement(), "DBSequence")) {
			List<Element> seq = elements(dbSequence, "Seq");
			// A DBSequence without Seq gives a protein with a null sequence.
			dbSequences.put(dbSequence.getAttribute("id"), new Protein(dbSequence.getAttribute("accession"),
					seq.isEmpty() ? null : seq.get(0).getTextContent().trim()));
		}
		Map<String, Element> peptides = new HashMap<String, Element>();
		for (Element peptide : elements(mzid.getDocumentElement(), "Peptide")) {
			peptides.put(peptide.getAttribute("id"), peptide);
		}
		Map<String, Protein> peptideEvidences = new HashMap<String, Protein>();
		for (Element evidence : elements(mzid.getDocumentElement(), "PeptideEvidence")) {
			// An evidence pointing at an unknown DBSequence maps to null and is skipped when
			// proteins are attached.
			peptideEvidences.put(evidence.getAttribute("id"), dbSequences.get(evidence.getAttribute("dBSequence_ref")));
		}
		List<Element> software = elements(mzid.getDocumentElement(), "AnalysisSoftware");
		// The first software's name is the engine for every score of the file.
		String searchEngine = software.isEmpty() ? "unknown" : software.get(0).getAttribute("name");
		String source = sourceName != null ? sourceName : new File(mzMLFile).getName();
		// Explicit charge states win over the flag; with neither, the value is null.
		int[] chargeStates = possibleChargeStates != null ? possibleChargeStates : (extractAllPossibleChargeStates ? ALL_CHARGE_STATES : null);

		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		for (Element spectrumResult : elements(mzid.getDocumentElement(), "SpectrumIdentificationResult")) {
			String spectrumId = spectrumResult.getAttribute("spectrumID");
			double[] spectrum = spectra.get(spectrumId);
			if (spectrum == null) {
				// Every identified spectrum must be in the mzML file, under its id or its "index="
				// key.
				throw new RuntimeException("Spectrum [" + spectrumId + "] of " + mzidFile + " not found in " + mzMLFile);
			}
			AnnotatedFeatureCoordinate afc = new AnnotatedFeatureCoordinate();
			afc.rt = spectrum[0];
			afc.mz = spectrum[1];
			afc.intensity = spectrum[2];
			// The charge is 0 when the mzML file states none; the first kept item's charge then
			// takes its place.
			afc.setChargeState((int) spectrum[3]);
			afc.sourceName = source;
			afc.inputRef = spectrumId;

			List<Ppid> ppids = new ArrayList<Ppid>();
			List<String> sequences = new ArrayList<String>();
			for (Element item : elements(spectrumResult, "SpectrumIdentificationItem")) {
				Element peptide = peptides.get(item.getAttribute("peptide_ref"));
				String sequence = elements(peptide, "PeptideSequence").get(0).getTextContent().trim();
				// The duplicate check sees only the items kept so far, so the first item of a
				// peptide in the file's order is the one kept.
				if ((passThresholdOnly && !"true".equals(item.getAttribute("passThreshold")))
						|| (specificPpid != null && !specificPpid.contains(sequence))
						|| (!considerAllInformation && sequences.contains(sequence))) {
					continue;
				}
				// The chargeState attribute is required: an absent one gives "" and parseInt
				// throws.
				int charge = Integer.parseInt(item.getAttribute("chargeState"));
				if (afc.getChargeState() == 0) {
					afc.setChargeState(charge);
				}
				// The observed m/z and rt are the spectrum's; the theoretical m/z comes from the
				// item.
				Ppid ppid = new Ppid(afc, source, "MS2", afc.mz, charge, afc.rt, Double.NaN);
				ppid.peptideSequence = sequence;
				ppid.theoreticalMz = Double.parseDouble(item.getAttribute("calculatedMassToCharge"));
				ppid.setChargeStateTheoreticalMz(charge);
				for (Element param : elements(item, "cvParam", "userParam")) {
					if (param.hasAttribute("value")) {
						// "<engine>:<name>"; a measure of significance is a statistical measure, any other value a score
						String name = param.getAttribute("name").substring(param.getAttribute("name").indexOf(':') + 1);
						(name.toLowerCase().matches(".*(expect|e-?value|p-?value|q-?value).*") ? ppid.ms2SearchStatisticalMeasures
								: ppid.ms2SearchScores).add(new Ms2SearchScore(name, param.getAttribute("value"), searchEngine));
					}
				}
				for (Element evidenceRef : elements(item, "PeptideEvidenceRef")) {
					Protein protein = peptideEvidences.get(evidenceRef.getAttribute("peptideEvidence_ref"));
					// Several evidences of one item may reach the same protein; it is attached
					// once.
					if (protein != null && !ppid.proteins.contains(protein)) {
						ppid.proteins.add(protein);
					}
				}
				// Modifications belong to the peptide, so every item referring to it gets the same
				// list.
				for (Element modification : elements(peptide, "Modification")) {
					ppid.modifications.add(new Ppid.Modification(modification.getAttribute("location"),
							Double.parseDouble(modification.getAttribute("monoisotopicMassDelta"))));
				}
				ppids.add(ppid);
				sequences.add(sequence);
			}
			// A spectrum whose items were all filtered out adds no feature.
			if (ppids.size() > 0) {
				afc.addParsedAnnotations(ppids, afc, false);
				InputUtils.addFeatureToResult(result, afc, chargeStates);
			}
		}
		return result;
	}

	private static List<Element> elements(Element parent, String... localNames) {
		List<Element> result = new ArrayList<Element>();
		// The result holds all elements of the first name, then all of the next, not the two mixed
		// in document order.
		for (String localName : localNames) {
			NodeList nodes = parent.getElementsByTagNameNS("*", localName);
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	/**
	 * Reads each spectrum of the mzML file as {rt in seconds, precursor m/z, precursor intensity, precursor charge},
	 * under its id and under "index=" its index.
	 */
	private static Map<String, double[]> parseSpectra(String mzMLFile) throws Exception {
		Map<String, double[]> spectra = new HashMap<String, double[]>();
		InputStream in = new FileInputStream(mzMLFile);
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// With DTD support off, a file holding a DTD is not read through it.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			// Null outside a spectrum, so cvParams elsewhere are ignored; inside, those of nested
			// elements such as the precursor are read, and a later one with the same accession
			// overwrites an earlier one.
			double[] spectrum = null;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("spectrum")) {
					// A value that the spectrum does not state stays 0.
					spectrum = new double[4];
					// Both keys share one array, as an mzIdentML spectrumID may name the spectrum
					// either way, e.g. "index=41".
					spectra.put(reader.getAttributeValue(null, "id"), spectrum);
					spectra.put("index=" + reader.getAttributeValue(null, "index"), spectrum);
				} else if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("cvParam") && spectrum != null) {
					String accession = reader.getAttributeValue(null, "accession");
					String value = reader.getAttributeValue(null, "value");
					if ("MS:1000016".equals(accession)) {
						boolean minutes = "UO:0000031".equals(reader.getAttributeValue(null, "unitAccession"));
						// Minutes become seconds, e.g. 2.5 gives 150; any other unit is taken as
						// seconds.
						spectrum[0] = Double.parseDouble(value) * (minutes ? 60 : 1);
					} else if ("MS:1000744".equals(accession)) {
						spectrum[1] = Double.parseDouble(value);
					} else if ("MS:1000042".equals(accession)) {
						spectrum[2] = Double.parseDouble(value);
					} else if ("MS:1000041".equals(accession)) {
						spectrum[3] = Double.parseDouble(value);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("spectrum")) {
					spectrum = null;
				}
			}
			reader.close();
		} finally {
			in.close();
		}
		return spectra;
	}
}
