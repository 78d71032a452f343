/*
 * Runs QuantifereTool end to end through its main method on a test alignment. It then reads back
 * the summary CSV, the inference logs, the functional summary and the HTML report to check protein
 * classes, counts and pictures. Each test writes into its own folder under target, except the
 * last, which writes its report into the working folder and deletes it again.
 */
package com.mitaren.quantifere.tool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class QuantifereToolTest extends TestCase {

	/*
	 * TEST a primary protein, an indistinguishable pair, a secondary protein whose shared peptide follows another
	 * pattern than its primary (inferred, twice) and one whose shared peptide follows its primary's (not evidenced), and a
	 * protein without quantification (filtered out); SEC3's sequence stands on its second occurrence only
	 */
	public void test_inference() throws Exception {
		// The trailing slash matters because every output path below is built by plain string
		// concatenation.
		String out = "target/quantifere/";
		// Arguments go in as flag and value pairs; the output folders used here are not created by
		// the test, so main must make or accept them.
		QuantifereTool.main(new String[] {"-alignmentFile", "test/data/quantifere/alignment.apml", "-correlationThreshold", "0.8",
				"-summaryOutputFile", out + "summary.csv", "-inferenceLogFileBase", out + "inference_log.csv",
				"-annotationFile", "test/data/quantifere/annotations.csv", "-functionalSummaryFile", out + "functional.csv",
				"-outReport", out + "report/report.html", "-outReportPicturesPath", out + "report/pictures/"});

		List<String> lines = Files.readAllLines(Paths.get(out + "summary.csv"));
		Map<String, String> classAndInference = new HashMap<String, String>();
		// The sublist starts at index 1 to skip the header row; column 2 holds the protein name,
		// and columns 3 and 4 hold its class and inference status.
		for (String line : lines.subList(1, lines.size())) {
			String[] fields = line.split(",");
			// The map keeps one entry per protein name, so a later row for the same name would
			// overwrite an earlier one.
			classAndInference.put(fields[2], fields[3] + "," + fields[4]);
			if (fields[2].equals("SEC3")) {
				// Only SEC3's row is checked here: its tenth column must equal 8/11, about 0.7273,
				// within 1e-9.
				assertEquals(8 / 11.0, Double.parseDouble(fields[9]), 1e-9);
			}
		}
		// Exactly six distinct names must remain, so the unquantified protein must not appear in
		// the summary at all.
		assertEquals(6, classAndInference.size());
		assertEquals("Primary,Selected", classAndInference.get("PRIM"));
		assertEquals("Primary_group,Selected", classAndInference.get("IND1"));
		assertEquals("Primary_group,Selected", classAndInference.get("IND2"));
		assertEquals("Secondary,Inferred", classAndInference.get("SEC1"));
		assertEquals("Secondary,Not evidenced", classAndInference.get("SEC2"));
		assertEquals("Secondary,Inferred", classAndInference.get("SEC3"));

		// the group IND1_and_alikes once, with its two peptides
		int groupLines = 0;
		for (String line : Files.readAllLines(Paths.get(out + "inference_log.csv"))) {
			// The commas on both sides make the name match only as a whole inner field, not as
			// part of a longer name or at the start or end of a line.
			groupLines += line.contains(",IND1_and_alikes,") ? 1 : 0;
		}
		// Two matching lines, which is one line for each of the group's two peptides.
		assertEquals(2, groupLines);
		// File.length() returns 0 for a missing file, so this also proves the detailed log, named
		// by appending a suffix to the base, was written.
		assertTrue(new File(out + "inference_log.csv_detailed.csv").length() > 0);
		List<String> functional = Files.readAllLines(Paths.get(out + "functional.csv"));
		// List.contains compares whole lines, so each functional row must match exactly, including
		// every count.
		assertTrue(functional.contains("glycolysis,1,0,1,2,2"));
		assertTrue(functional.contains("transport,1,0,0,1,1"));

		String report = new String(Files.readAllBytes(Paths.get(out + "report/report.html")));
		assertTrue(report.contains("<tr><td>Nr of infered secondary proteins: </td><td>2</td>"));
		assertTrue(report.contains("<tr><td>Nr of filtered out proteins: </td><td>1</td>"));
		// Splitting on src=' gives one more piece than there are occurrences, so six pieces after
		// the first means six picture references.
		String[] pictures = report.split("src='");
		assertEquals(6, pictures.length - 1);
		for (int i = 1; i < pictures.length; i++) {
			// Each piece starts with the file name up to its closing quote, resolved here against
			// the pictures folder.
			assertTrue(new File(out + "report/pictures/" + pictures[i].substring(0, pictures[i].indexOf("'"))).length() > 0);
		}
	}

	/*
	 * TEST proteins with one quantified peptide each: the report shows the plots that such data cannot give as errors
	 */
	public void test_one_peptide_per_protein() throws Exception {
		String apml = new String(Files.readAllBytes(Paths.get("test/data/quantifere/alignment.apml")));
		String out = "target/quantifere_one/";
		// Files.write does not create parent folders, so the folder must exist first.
		new File(out).mkdirs();
		// Cutting after the first closing aligned_feature tag and closing the enclosing elements
		// keeps only the first aligned feature, which is well-formed APML.
		Files.write(Paths.get(out + "alignment.apml"), (apml.substring(0, apml.indexOf("</aligned_feature>"))
				+ "</aligned_feature>\n</aligned_features>\n</alignment>\n</data>\n</apml>\n").getBytes());
		// No annotation or functional summary arguments are given, so this run must also work
		// without them.
		QuantifereTool.main(new String[] {"-alignmentFile", out + "alignment.apml", "-correlationThreshold", "0.8",
				"-summaryOutputFile", out + "summary.csv", "-inferenceLogFileBase", out + "inference_log.csv",
				"-outReport", out + "report.html", "-outReportPicturesPath", out + "pictures/"});
		String report = new String(Files.readAllBytes(Paths.get(out + "report.html")));
		// The report must still reference this picture even though the reduced data gives one
		// peptide per protein.
		assertTrue(report.contains("src='pattern_deviation_per_sample.png'"));
	}

	/*
	 * TEST a report named without a folder
	 */
	public void test_report_in_working_folder() throws Exception {
		// The report name has no folder part, so it is resolved against the working folder.
		QuantifereTool.main(new String[] {"-alignmentFile", "test/data/quantifere/alignment.apml", "-correlationThreshold", "0.8",
				"-summaryOutputFile", "target/quantifere_bare/summary.csv", "-inferenceLogFileBase", "target/quantifere_bare/inference_log.csv",
				"-outReport", "quantifere_report.html", "-outReportPicturesPath", "target/quantifere_bare/"});
		String report = new String(Files.readAllBytes(Paths.get("quantifere_report.html")));
		// Cleanup runs before the assertion so that a failing check doesn't leave files in the
		// working folder; delete just returns false when a file is absent.
		new File("quantifere_report.html").delete();
		// The tool's temporary distances file is expected by this name in the working folder, next
		// to a report named without a folder.
		new File("outReport_distances_tmp_quantifere_report.html.txt").delete();
		assertTrue(report.contains("<tr><td>Nr of infered secondary proteins: </td><td>2</td>"));
	}
}
