/*
 * Checks command-line parameter lookup, command execution with a timeout, unescaping of Galaxy
 * strings and evaluation of a JavaScript expression over named values.
 */
package com.mitaren.general;

import com.mitaren.general.JavaScriptEngine.ObjectNameMapping;

import junit.framework.TestCase;

public class UtilsTest extends TestCase {

	public void test_getCmdParameter() {
		String[] args = {"-action", "FASTAVALIDATOR", "-fastaFile", "x.fasta"};
		assertEquals("x.fasta", Utils.getCmdParameter(args, "fastaFile", true));
		// An absent optional parameter yields the empty string, while an absent required one
		// throws and names the parameter.
		assertEquals("", Utils.getCmdParameter(args, "outReport", false));
		try {
			Utils.getCmdParameter(args, "outputFile", true);
			fail("a missing required parameter must fail");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("outputFile"));
		}
	}

	public void test_execCommand_timeout() throws Exception {
		assertEquals("x\n", Utils.execCommand("echo x", null, true, 5));
		long start = System.currentTimeMillis();
		try {
			Utils.execCommand("sleep 10", null, true, 1);
			fail("a command past its timeout must fail");
		} catch (RuntimeException e) {
			assertEquals("Command timed out: sleep 10", e.getMessage());
		}
		// Finishing well under the ten-second sleep shows the command was stopped at its limit,
		// not waited out.
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	public void test_unescapeGalaxyString() {
		// The tokens map back as __ob__ to [, __cb__ to ], PIPE to |, SLASH to \ and DOLLAR to $.
		assertEquals("^[0-9]|^[a-zA-Z]+.*[0-9]", Utils.unescapeGalaxyString("^__ob__0-9__cb__PIPE^__ob__a-zA-Z__cb__+.*__ob__0-9__cb__"));
		assertEquals(".*\\s$", Utils.unescapeGalaxyString(".*SLASHsDOLLAR"));
	}

	public void test_evalScript() throws Exception {
		ObjectNameMapping[] mappings = {new ObjectNameMapping(0.5, "score"), new ObjectNameMapping(2.0, "deltaMass")};
		// With score 0.5 and deltaMass 2.0, the first expression holds, and 0.5 > 2.0 is false.
		assertEquals(Boolean.TRUE, JavaScriptEngine.evalScript("score < 1 && deltaMass > 1", mappings));
		assertEquals(Boolean.FALSE, JavaScriptEngine.evalScript("score > deltaMass", mappings));
	}
}
