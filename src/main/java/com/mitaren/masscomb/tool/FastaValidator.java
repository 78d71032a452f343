/*
 * Checks a FASTA file line by line and writes a plain-text report. The report opens with a header
 * listing each named regular expression, then has one entry per over-long sequence line and one
 * per line an expression hits. The constructor parses the expressions string once into
 * description/regex pairs, and runTool reuses them for every line.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/*
 * 
 * Simple fasta line validator
 * 
 */
public class FastaValidator {
	
	private String fastaFile;
	private String outputFile;
	private String[][] expressionsList;
	/**
	 * Zero or a negative value turns the length check off.
	 */
	private int maxLengthSequenceLine = 0;

	public FastaValidator(String fastaFile, String outputFile, String expressions, int maxLengthSequenceLine) {
		super();
		this.fastaFile = fastaFile;
		this.outputFile = outputFile;
		this.expressionsList = processExpressions(expressions);
		this.maxLengthSequenceLine = maxLengthSequenceLine;
	}

	/**
	 * Entries are split on ",description=", then each on "Xregex=". For example,
	 * "description=AXregex=x,description=BXregex=y" gives [A, x] and [B, y], with the regex part
	 * unescaped. An entry without "Xregex=" throws ArrayIndexOutOfBoundsException.
	 */
	private String[][] processExpressions(String expressions) {
		String[] expressionSet= expressions.split(",description=");
		String[][] result = new String[expressionSet.length][2];
		for (int i = 0; i < expressionSet.length; i++) {
			result[i][0] = expressionSet[i].split("Xregex=")[0];
			result[i][0] = result[i][0].replaceAll("description=", "");
			result[i][1] = expressionSet[i].split("Xregex=")[1];
			result[i][1] = Utils.unescapeGalaxyString(result[i][1]);
		}
		return result;
	}

	public void runTool() throws IOException {
		BufferedReader reader = null;
		FileWriter fileOut = null;
		try {
			reader = new BufferedReader(new FileReader(fastaFile));
			fileOut = new FileWriter(outputFile);
			writeHeaderOut(fileOut);
			String line;
			// Line numbers in the report are 1-based and count header lines too.
			int lineCount = 1;
			while ((line = reader.readLine()) != null) {
				// if max sequence line > 0 then process all lines that do
				// not start with ">" and check the length
				if (maxLengthSequenceLine > 0 && !line.startsWith(">")) {
					if (line.length() > maxLengthSequenceLine) {
						fileOut
								.write("Sequence line ["
										+ lineCount + "] has a length above given max length: \n"
										+ "Length: " + line.length() + "\n"
										+ "Line: \n" + line + "\n\n");

					}
				}
				// process all expressions
				for (int i = 0; i < expressionsList.length; i++) {
					String regexDescription = expressionsList[i][0];
					String regex = expressionsList[i][1];
					// The split test only counts a hit that leaves text after it. With regex x,
					// line axb splits into two pieces and is reported, while line ax yields one
					// piece and is reported only if matches succeeds. A line is reported once per
					// expression it hits.
					if (line.matches(regex)			// works when regex
													// defines if a line
													// complies
							|| line.split(regex).length > 1) // works when regex
																// defines what
																// not to split
					{
						fileOut.write("Line [" + lineCount
								+ "] matches the expression: \n"
								+ "Description: " + regexDescription + "\n"
								+ "Line: " + "\n" + line + "\n\n");
					}
				}
				lineCount = lineCount + 1;
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (fileOut != null) {
				fileOut.close();
			}
		}
	}

	/**
	 * The header lists each description with its unescaped regex, in the order the expressions
	 * were given.
	 */
	private void writeHeaderOut(FileWriter fileOut) throws IOException {
		fileOut.write("Verified lines on the presense of the following items: \n\n");
		for (int i = 0; i < expressionsList.length; i++) {
			String regexDescription = expressionsList[i][0];
			String regex = expressionsList[i][1];
			fileOut.write("> " + regexDescription + "\t\t\t(" + regex + ")" + " \n");
		}
		fileOut.write("\n======================== Result ========================\n\n");
	}
}
