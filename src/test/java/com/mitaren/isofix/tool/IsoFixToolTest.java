/*
 * Runs the in-source decay tool end to end on an APML file of identifications and checks what it
 * prints and the APML it writes. Every run shares the input, the format, the output and a
 * retention time tolerance of 30, and may add further arguments such as a FASTA file and a log
 * file.
 */
package com.mitaren.isofix.tool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

public class IsoFixToolTest extends TestCase {

	private String inputFile = "test/data/isofix/decays.apml";

	private String run(String outputFile, String... extraArgs) throws Exception {
		String[] args = {"-identificationsFile", inputFile, "-format", "apml", "-outputFile", outputFile, "-rtTol", "30"};
		String[] allArgs = new String[args.length + extraArgs.length];
		System.arraycopy(args, 0, allArgs, 0, args.length);
		System.arraycopy(extraArgs, 0, allArgs, args.length, extraArgs.length);
		// Standard output is captured so the tool's summary can be searched. It is restored in the
		// finally block even when main throws, so later tests still print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			IsoFixTool.main(allArgs);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/*
	 * TEST a product within rtTol of its source, a pair outside rtTol and a pair split over two sources
	 */
	public void test_inSourceDecays() throws Exception {
		String outputFile = "target/isofix_decays.apml";
		// One product is expected, and the TGPNLHGLFGR identification is written with a lowercase
		// hk before it.
		assertTrue(run(outputFile).contains("Identified [1] in-source decay products"));
		String apml = new String(Files.readAllBytes(Paths.get(outputFile)));
		assertTrue(apml.contains("peptide_sequence=\"hkTGPNLHGLFGR\""));
		assertFalse(apml.contains("P00004"));
		assertTrue(apml.contains("peptide_sequence=\"TLMEYLENPK\""));
		assertTrue(apml.contains("peptide_sequence=\"GFSYTDANK\""));
	}

	/*
	 * TEST a general source found through the proteins of a FASTA file
	 */
	public void test_generalSources() throws Exception {
		String outputFile = "target/isofix_general.apml";
		String logFile = "target/isofix_general.log";
		// With the FASTA file, two products are expected, and the lowercase-prefixed sequence must
		// also appear in the log.
		assertTrue(run(outputFile, "-fastaFile", "test/data/xtandem/cytc.fasta", "-logFile", logFile).contains("Identified [2]"));
		String apml = new String(Files.readAllBytes(Paths.get(outputFile)));
		assertTrue(apml.contains("peptide_sequence=\"tgqapGFSYTDANK\""));
		// TLMEYLENPK is in both proteins of the FASTA, GITWGEETLMEYLENPK in one only
		assertTrue(apml.contains("peptide_sequence=\"TLMEYLENPK\""));
		assertTrue(new String(Files.readAllBytes(Paths.get(logFile))).contains("tgqapGFSYTDANK"));
	}

	public void test_mzid_not_supported() throws Exception {
		try {
			IsoFixTool.main(new String[] {"-identificationsFile", inputFile, "-format", "mzid", "-outputFile", "target/isofix.mzid", "-rtTol", "30"});
			fail("mzid must be refused");
		} catch (RuntimeException e) {
			// Only APML is accepted; asking for mzid fails with this exact message.
			assertEquals("mzidentml not supported yet here", e.getMessage());
		}
	}
}
