package com.mitaren.msfilt.tool;

import com.mitaren.msfilt.entities.AnnotationsMap.AlignmentAnnotationDetails;
import com.mitaren.msfilt.entities.PeptideAnnotationDetails;
import com.mitaren.msfilt.entities.RankingMetadata;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;
import syvara.parsers.apml.jaxb.Apml;

public class MsFiltToolTest extends TestCase {

	private String annotationsFile = "test/data/msfilt/annotated_alignment.apml";
	/**
	 * Entries are separated by ';' and each holds a display name, an alias and a number, joined by
	 * '='.
	 */
	private String rankingAttributes = "alignment coverage (fraction)=coverage=1;best peptide score (standard score)=score=1;"
			+ "best correlation with source or product peptide (correl)=corrSP=1";

	/**
	 * The tests below overwrite entries by index: 1 is the annotations file, 7 the FP criterion,
	 * 13 the report. Reordering this array breaks them.
	 */
	private String[] args(String rankingAttributes) {
		return new String[] {"-annotationsFile", annotationsFile, "-rankingAttributes", rankingAttributes,
				"-statisticalMeasures", "expect=expect=X!Tandem=min", "-fpCriteriaAnnotations", "coverage __lt__ 0.5",
				"-hasReplicas", "true", "-outputFile", "target/msfilt_filtered.apml",
				"-outReport", "target/msfilt/report.html", "-outReportPicturesPath", "target/msfilt/pictures/"};
	}

	/*
	 * TEST the filtering of an alignment of three samples with two scoring types: EDLIAYLK, seen in one sample only
	 * (twice: alone and beside TGPNLHGLFGR), is FP; the counts of the filtered APML say what remains
	 */
	public void test_filter_annotations() throws Exception {
		MsFiltTool.main(args(rankingAttributes));
		String apml = new String(Files.readAllBytes(Paths.get("target/msfilt_filtered.apml")));
		assertFalse(apml.contains("peptide_sequence=\"EDLIAYLK\""));
		assertEquals(4, apml.split("<aligned_feature ").length - 1);
		// 11 ppid entries spread over the 4 remaining aligned features.
		assertEquals(3 + 3 + 2 + 3, apml.split("<ppid ").length - 1);
		assertTrue(apml.contains("<aligned_features count=\"4\">"));
		// The feature that held EDLIAYLK beside TGPNLHGLFGR keeps only TGPNLHGLFGR once the FP
		// annotation is removed.
		assertTrue(apml.contains("<ppids count=\"1\">\n<ppid peptide_sequence=\"TGPNLHGLFGR\""));

		String report = new String(Files.readAllBytes(Paths.get("target/msfilt/report.html")));
		assertTrue(report.contains("<tr><td>Nr alignments: </td><td>6</td>"));
		assertTrue(report.contains("<tr><td>Nr annotated alignments: </td><td>5</td>"));
		assertTrue(report.contains("<tr><td>Nr filtered out annotations: </td><td>2</td>"));
		assertTrue(report.contains("<tr><td>Nr filtered out unannotated alignments: </td><td>1</td>"));
		assertTrue(report.contains("<tr><td>Original nr unique peptides: </td><td>4</td>"));
		assertTrue(report.contains("<tr><td>Remaining nr unique peptides: </td><td>3</td>"));
		assertTrue(report.contains("<tr><td>Number of MS/MS scoring types found (in annotations): </td><td>2</td>"));
		assertFalse(report.contains("ERROR"));
		List<String> pictures = new ArrayList<String>();
		for (String part : report.split("src='")) {
			pictures.add(part.substring(0, part.indexOf("'")));
		}
		// The first piece is the text before the first src=' and names no picture.
		pictures.remove(0);
		// coverage, delta mass annotation and psm, delta rt, two scores, expect; the coverage against expect scatter plot
		assertEquals(8, pictures.size());
		for (String picture : pictures) {
			assertTrue(new File("target/msfilt/pictures/" + picture).length() > 0);
		}
	}

	/*
	 * TEST that a run that filters nothing draws its FP/TP control plot with an empty FP series
	 */
	public void test_filter_nothing() throws Exception {
		String[] args = args(rankingAttributes);
		// A coverage fraction is never below 0, so this criterion filters nothing.
		args[7] = "coverage __lt__ 0";
		MsFiltTool.main(args);
		String report = new String(Files.readAllBytes(Paths.get("target/msfilt/report.html")));
		assertTrue(report.contains("<tr><td>Nr filtered out annotations: </td><td>0</td>"));
		assertTrue(report.contains("msfilt_fp_tp_scatter_"));
		assertFalse(report.contains("ERROR"));
	}

	/*
	 * TEST that a score and a statistical measure that are not numbers count as missing values
	 */
	public void test_non_numeric_values() throws Exception {
		String apml = new String(Files.readAllBytes(Paths.get(annotationsFile)));
		// One score and one expect value become non-numeric. The filtered count stays at 2, so
		// treating them as missing does not change the outcome.
		Files.write(Paths.get("target/msfilt_non_numeric.apml"), apml.replace("value=\"52\"", "value=\"n/a\"").replace("value=\"1e-09\"", "value=\"\"").getBytes());
		String[] args = args(rankingAttributes);
		args[1] = "target/msfilt_non_numeric.apml";
		MsFiltTool.main(args);
		String report = new String(Files.readAllBytes(Paths.get("target/msfilt/report.html")));
		assertTrue(report.contains("<tr><td>Nr filtered out annotations: </td><td>2</td>"));
	}

	/*
	 * TEST an expression that ends in an alias, and a report named without a folder
	 */
	public void test_alias_at_end_and_report_in_working_folder() throws Exception {
		String[] args = args(rankingAttributes);
		// This is the same condition as the default criterion written the other way round, so the
		// same 2 annotations are filtered.
		args[7] = "0.5 __gt__ coverage";
		args[13] = "msfilt_report.html";
		MsFiltTool.main(args);
		String report = new String(Files.readAllBytes(Paths.get("msfilt_report.html")));
		// The file is deleted before the asserts, so a failing assert does not leave it in the
		// working folder.
		new File("msfilt_report.html").delete();
		assertTrue(report.contains("<tr><td>Nr filtered out annotations: </td><td>2</td>"));
		assertTrue(report.contains("msfilt_fp_tp_scatter_"));
	}

	public void test_unknown_ranking_attribute() throws Exception {
		try {
			MsFiltTool.main(args("peptide length=length=1"));
			fail("an unknown ranking attribute must fail");
		} catch (RuntimeException e) {
			assertEquals("Ranking attribute name not recognized: peptide length", e.getMessage());
		}
	}

	/*
	 * TEST that an expression naming a measure without value marks the classification as unknown-valued
	 */
	@SuppressWarnings("unchecked")
	public void test_unknown_classification_values() throws Exception {
		Object[] parsed = InputUtils.parseApmlFile(annotationsFile);
		List<AnnotatedFeatureCoordinate> annotations = (List<AnnotatedFeatureCoordinate>) parsed[1];
		List<Source> sources = ((Apml) parsed[0]).getData().getAlignment().getFeatureSourceList().getSource();
		List<RankingMetadata> ranking = new ArrayList<RankingMetadata>();
		ranking.add(new RankingMetadata("best correlation with source or product peptide (correl)", "corrSP", 1));
		AnnotationsProcessor processor = new AnnotationsProcessor(InputUtils.organizeExpressionDataIntoMap(sources, annotations),
				annotations, null, ranking, null, sources.size(), false);
		for (AlignmentAnnotationDetails details : processor.getAnnotationsMap().values()) {
			for (PeptideAnnotationDetails pDetails : details.peptideSequenceMap.values()) {
				// Called for its side effect: the unknown-value flag read below is set by this
				// classification.
				pDetails.getClassification("corrSP < 0.5");
				// EDLIAYLK and TGQAPGFSYTDANK have no source or product peptide to correlate with
				boolean unknown = pDetails.getPeptideSequence().matches("EDLIAYLK|TGQAPGFSYTDANK");
				assertEquals(unknown, pDetails.getHasUnknownClassificationQMValues());
			}
		}
	}
}
