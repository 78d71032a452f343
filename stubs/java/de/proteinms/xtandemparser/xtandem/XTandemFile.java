/*
 * Stand-in for xtandem-parser's XTandemFile (de.proteinms.xtandemparser), which no registry here serves: reads the
 * output XML of X!Tandem for the members that MassComb calls. Written for this suite, not the library's code.
 */
package de.proteinms.xtandemparser.xtandem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An X!Tandem output file: its spectra (the groups of type "model"), their peptides, domains and proteins, their
 * fragment ion spectra and the input and performance parameters of the search (such as the searched database,
 * "list path, sequence source #1").
 */
public class XTandemFile {

	private List<Spectrum> spectra = new ArrayList<Spectrum>();
	private Map<Integer, SupportData> supportData = new HashMap<Integer, SupportData>();
	private PeptideMap peptideMap = new PeptideMap();
	private ProteinMap proteinMap = new ProteinMap();
	private InputParams inputParameters = new InputParams();

	public XTandemFile(String fileName) throws SAXException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(new File(fileName));
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException("Could not read the X!Tandem file " + fileName, e);
		}
		int spectrumNumber = 0;
		for (Element group : children(document.getDocumentElement(), "group")) {
			if ("model".equals(group.getAttribute("type"))) {
				spectrumNumber++;
				readModel(group, spectrumNumber);
			} else if ("input parameters".equals(group.getAttribute("label")) || "performance parameters".equals(group.getAttribute("label"))) {
				for (Element note : children(group, "note")) {
					inputParameters.values.put(note.getAttribute("label"), note.getTextContent().trim());
				}
			}
		}
	}

	private void readModel(Element group, int spectrumNumber) {
		spectra.add(new Spectrum(spectrumNumber, Integer.parseInt(group.getAttribute("id")),
				Integer.parseInt(group.getAttribute("z")), Double.parseDouble(group.getAttribute("mh"))));
		ArrayList<Peptide> peptides = new ArrayList<Peptide>();
		for (Element proteinElement : children(group, "protein")) {
			String description = "";
			for (Element note : children(proteinElement, "note")) {
				if ("description".equals(note.getAttribute("label"))) {
					description = note.getTextContent().trim();
				}
			}
			String proteinKey = proteinElement.getAttribute("id");
			proteinMap.proteins.put(proteinKey, new Protein(proteinElement.getAttribute("label"), description));
			for (Element peptideElement : children(proteinElement, "peptide")) {
				List<Domain> domains = new ArrayList<Domain>();
				for (Element domain : children(peptideElement, "domain")) {
					List<Domain.Modification> modifications = new ArrayList<Domain.Modification>();
					for (Element aa : children(domain, "aa")) {
						modifications.add(new Domain.Modification(aa.getAttribute("type"), Integer.parseInt(aa.getAttribute("at")),
								Double.parseDouble(aa.getAttribute("modified"))));
					}
					domains.add(new Domain(domain.getAttribute("seq"), domain.getAttribute("pre"), domain.getAttribute("post"),
							Integer.parseInt(domain.getAttribute("missed_cleavages")), Double.parseDouble(domain.getAttribute("hyperscore")),
							Double.parseDouble(domain.getAttribute("expect")), Double.parseDouble(domain.getAttribute("mh")), proteinKey,
							Integer.parseInt(domain.getAttribute("start")), modifications));
				}
				StringBuilder sequence = new StringBuilder();
				for (Node node = peptideElement.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeType() == Node.TEXT_NODE) {
						sequence.append(node.getNodeValue());
					}
				}
				peptides.add(new Peptide(sequence.toString().trim(), domains));
			}
		}
		peptideMap.peptides.put(spectrumNumber, peptides);

		for (Element support : children(group, "group")) {
			if ("fragment ion mass spectrum".equals(support.getAttribute("label"))) {
				NodeList values = support.getElementsByTagNameNS("*", "values");
				supportData.put(spectrumNumber, new SupportData(numbers(values.item(0).getTextContent()), numbers(values.item(1).getTextContent())));
			}
		}
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static ArrayList<Double> numbers(String text) {
		ArrayList<Double> result = new ArrayList<Double>();
		for (String value : text.trim().split("\\s+")) {
			if (value.length() > 0) {
				result.add(Double.parseDouble(value));
			}
		}
		return result;
	}

	/**
	 * The spectra that X!Tandem assigned peptides to, numbered from 1 in the order of the file.
	 */
	public ArrayList<Spectrum> getSpectraList() {
		return new ArrayList<Spectrum>(spectra);
	}

	public SupportData getSupportData(int spectrumNumber) {
		return supportData.get(spectrumNumber);
	}

	public PeptideMap getPeptideMap() {
		return peptideMap;
	}

	public ProteinMap getProteinMap() {
		return proteinMap;
	}

	public InputParams getInputParameters() {
		return inputParameters;
	}

	/**
	 * The peptides of each spectrum.
	 */
	public static class PeptideMap {

		private Map<Integer, ArrayList<Peptide>> peptides = new HashMap<Integer, ArrayList<Peptide>>();

		public ArrayList<Peptide> getAllPeptides(int spectrumNumber) {
			ArrayList<Peptide> result = peptides.get(spectrumNumber);
			return result != null ? result : new ArrayList<Peptide>();
		}
	}

	/**
	 * The proteins, by the key that their domains name.
	 */
	public static class ProteinMap {

		private Map<String, Protein> proteins = new HashMap<String, Protein>();

		public Protein getProtein(String proteinKey) {
			return proteins.get(proteinKey);
		}
	}

	/**
	 * The input parameters of the search, as X!Tandem wrote them.
	 */
	public static class InputParams {

		private Map<String, String> values = new HashMap<String, String>();

		public String getValue(String label) {
			return values.get(label);
		}

		public double getSpectrumMonoIsoMassError() {
			return Double.parseDouble(values.get("spectrum, fragment monoisotopic mass error"));
		}

		public String getSpectrumMonoIsoMassErrorUnits() {
			return values.get("spectrum, fragment monoisotopic mass error units");
		}

		public String getProteinCleavageSite() {
			return values.get("protein, cleavage site");
		}
	}
}
