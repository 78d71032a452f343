/*
 * Checks the CSV reader and writer of the package against small files written under target/:
 * quoted fields that run over line ends, a header longer than its file, and a header followed by
 * one line.
 */
package com.mitaren.general;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

public class CsvTest extends TestCase {

	private String write(String name, String text) throws IOException {
		FileWriter writer = new FileWriter("target/" + name);
		writer.write(text);
		writer.close();
		return "target/" + name;
	}

	/*
	 * TEST a quoted field that goes on over the next line, also on the last line, and a file shorter than its header
	 */
	public void test_read_quoted_lines() throws Exception {
		// Three records over four physical lines: the PRIM annotation spans a line break, and the
		// SEC1 quote is never closed before the end of the file.
		String file = write("quoted.csv", "\"accession\",\"annotation\"\n\"PRIM\",\"glyco\nlysis\"\n\"SEC1\",\"transport");
		CsvReader reader = new CsvReader(file, 1);
		// The line break inside the quotes comes back as a space.
		assertEquals("glyco lysis", reader.getFieldValue(reader.getNextLine(), "annotation"));
		assertEquals("transport", reader.getFieldValue(reader.getNextLine(), "annotation"));
		assertFalse(reader.hasMoreLines());
		reader.close();
		try {
			new CsvReader(file, 4);
			fail("a file shorter than its header must fail");
		} catch (RuntimeException e) {
			assertEquals("Unnexpected end of file during the parsing of the header lines!", e.getMessage());
		}
	}

	public void test_write_line_after_header_array() throws Exception {
		CsvWriter writer = new CsvWriter("target/written.csv");
		writer.writeHeader(new String[] {"accession", "annotation"}, ",");
		writer.writeLine("PRIM", "glycolysis");
		writer.close();
		assertEquals("accession,annotation\nPRIM,glycolysis\n", new String(Files.readAllBytes(Paths.get("target/written.csv"))));
	}
}
