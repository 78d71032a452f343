/*
 * Checks InputUtils on APML peak lists, APML alignments with expression data and mzIdentML input.
 * It also covers source validation across several alignment files, and a write and reread through
 * OutputUtils. By the casts used, parseApmlFile returns an array whose element 0 is the Apml tree
 * and element 1 the list of annotated features. All inputs are read from fixed test data paths
 * relative to the working folder.
 */
package syvara.io;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignmentType.FeatureSourceList.Source;
import syvara.parsers.apml.jaxb.Apml;

public class InputUtilsTest extends TestCase {

	/**
	 * The trailing slash matters because file names are appended directly.
	 */
	private String dataPath = "test/data/syvara/";

	/**
	 * The cast is unchecked, so a wrong element type would only fail later, as a
	 * ClassCastException when a list element is used.
	 */
	@SuppressWarnings("unchecked")
	private List<AnnotatedFeatureCoordinate> features(Object[] parsed) {
		// Element 1 of parseApmlFile's result holds the features.
		return (List<AnnotatedFeatureCoordinate>) parsed[1];
	}

	public void test_parseApmlFile_peak_lists() throws Exception {
		List<AnnotatedFeatureCoordinate> features = features(InputUtils.parseApmlFile(dataPath + "peaks.apml"));
		// Features keep file order: the first comes from run1, the third from run2, and the middle
		// one carries no annotations.
		assertEquals(3, features.size());
		assertEquals("run1.mzML", features.get(0).sourceName);
		assertEquals("run2.mzML", features.get(2).sourceName);
		assertEquals(0, features.get(1).getAnnotations().size());

		Ppid ppid = features.get(0).getAnnotations().get(0);
		// assertSame requires the annotation to point back to the very feature object that holds
		// it, not to an equal copy.
		assertSame(features.get(0), ppid.getSource());
		assertEquals("LVNELTEFAK", ppid.peptideSequence);
		assertEquals("45.2", ppid.ms2SearchScores.get(0).value);
		// The expected score key is the score name followed by the search software in parentheses.
		assertEquals("hyperscore (X!Tandem)", InputUtils.getScoreKey(ppid.ms2SearchScores.get(0)));
		// The statistical measure's plain name is "expect", without the software suffix that
		// getScoreKey adds.
		assertEquals("expect", ppid.ms2SearchStatisticalMeasures.get(0).name);
		assertEquals("P02769", ppid.proteins.get(0).getAccessionNum());
		assertEquals("run1_ms2.mzML", ppid.getAnnotationSource());
		assertEquals(582.32, ppid.getAnnotationSourcePrecursorMz(), 1e-9);
		assertEquals(5.5, ppid.getAnnotationCorrectedDeltaRt(), 1e-9);
	}

	public void test_parseApmlFile_alignment_and_expression_data() throws Exception {
		Object[] parsed = InputUtils.parseApmlFile(dataPath + "alignment.apml");
		Apml apml = (Apml) parsed[0];
		List<AnnotatedFeatureCoordinate> features = features(parsed);
		assertEquals(3, features.size());
		AnnotatedFeatureCoordinate annotated = features.get(0);
		assertEquals("sample3", annotated.sourceName);
		assertEquals(10, ((AlignedFeatureType) annotated.alignmentRef).getId().intValue());
		// For features from an alignment, the corrected delta RT is NaN, unlike the peak list case
		// above, where it is 5.5.
		assertTrue(Double.isNaN(annotated.getAnnotations().get(0).getAnnotationCorrectedDeltaRt()));

		List<Source> sources = apml.getData().getAlignment().getFeatureSourceList().getSource();
		// Sample names follow the order of the feature source list, which is also the index order
		// of the expression arrays.
		assertEquals("[sample1, sample2, sample3]", InputUtils.getSampleNames(sources).toString());
		Map<Object, double[]> expression = InputUtils.organizeExpressionDataIntoMap(sources, features);
		// Three features give a single entry, keyed by the alignmentRef object of the first
		// feature.
		assertEquals(1, expression.size());
		double[] values = expression.get(annotated.alignmentRef);
		assertEquals(0.1, values[0], 1e-6);
		// The second sample's value is checked exactly, with a delta of 0.
		assertEquals(0, values[1], 0);
		assertEquals(0.3, values[2], 1e-6);
	}

	public void test_written_apml_reads_back_the_same() throws Exception {
		Object[] parsed = InputUtils.parseApmlFile(dataPath + "peaks.apml");
		String written = "target/peaks_written.apml";
		// The Apml tree from element 0 is written unchanged and then parsed again with the same
		// method.
		OutputUtils.marshalApmlToFile((Apml) parsed[0], written);
		List<AnnotatedFeatureCoordinate> original = features(parsed);
		List<AnnotatedFeatureCoordinate> reread = features(InputUtils.parseApmlFile(written));
		// The reread file must give as many features as the original, each with the same
		// coordinates, source and annotation count.
		assertEquals(original.size(), reread.size());
		for (int i = 0; i < original.size(); i++) {
			assertEquals(original.get(i).mz, reread.get(i).mz);
			assertEquals(original.get(i).rt, reread.get(i).rt);
			assertEquals(original.get(i).sourceName, reread.get(i).sourceName);
			assertEquals(original.get(i).getAnnotations().size(), reread.get(i).getAnnotations().size());
		}
		Ppid ppid = reread.get(0).getAnnotations().get(0);
		assertEquals("LVNELTEFAK", ppid.peptideSequence);
		// Statistical measure values are kept as strings, so "0.0001" must survive the round trip
		// character for character.
		assertEquals("0.0001", ppid.ms2SearchStatisticalMeasures.get(0).value);
		// Only the end of the protein sequence is checked: it must end with the matched peptide.
		assertTrue(ppid.proteins.get(0).getSequence().endsWith("LVNELTEFAK"));
	}

	public void test_parseMs2Features_mzid() throws Exception {
		// The first array element pairs the mzid file with its mzML file, separated by "|", and
		// the second names the format.
		List<AnnotatedFeatureCoordinate> features = InputUtils.parseMs2Features(
				new String[] {dataPath + "x.mzid|" + dataPath + "x.mzML", "MZID"}, false, false);
		assertEquals(1, features.size());
		AnnotatedFeatureCoordinate feature = features.get(0);
		assertEquals(1230.0, feature.rt, 1e-9);
		assertEquals(582.32, feature.mz, 1e-9);
		assertEquals(2, feature.getChargeState());
		Ppid ppid = feature.getAnnotations().get(0);
		assertEquals("LVNELTEFAK", ppid.peptideSequence);
		assertEquals("hyperscore (X!Tandem)", InputUtils.getScoreKey(ppid.ms2SearchScores.get(0)));
		// Only the hyperscore stays among the scores; expect is listed as a statistical measure.
		assertEquals(1, ppid.ms2SearchScores.size());
		assertEquals("expect (X!Tandem)", InputUtils.getScoreKey(ppid.ms2SearchStatisticalMeasures.get(0)));
		assertEquals("MKWVTFISLLLLFSSAYSLVNELTEFAK", ppid.proteins.get(0).getSequence());
	}

	public void test_alignments_of_other_samples_fail_validation() throws Exception {
		String[] files = {dataPath + "alignment.apml", "test/data/msfilt/annotated_alignment.apml"};
		try {
			// The two files list different samples, so validation must fail.
			InputUtils.parseAndValidateListOfSourcesInAlignmentFiles(files, null);
			fail("alignments of other samples must fail");
		} catch (RuntimeException e) {
			// The validation message is carried by the cause of the RuntimeException, not by the
			// exception itself.
			assertTrue(e.getCause().getMessage().startsWith("The alignment files do not refer to the same samples."));
		}
		// The same file given twice refers to the same samples, so validation passes and returns
		// that file's sources.
		List<Source> sources = InputUtils.parseAndValidateListOfSourcesInAlignmentFiles(new String[] {files[1], files[1]}, new String[] {"x"});
		assertEquals("[s1, s2, s3]", InputUtils.getSampleNames(sources).toString());
	}

	public void test_parseMs2Features_unknown_format() throws Exception {
		try {
			InputUtils.parseMs2Features(new String[] {"x.csv", "CSV"}, false, false);
			fail("an unknown format must fail");
		} catch (RuntimeException e) {
			// Unlike validation, an unknown format fails with the message on the RuntimeException
			// itself.
			assertEquals("Datatype [CSV] not supported. Expected APML or MZID", e.getMessage());
		}
	}
}
