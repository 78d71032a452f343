package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Very simple implementation of parser for FASTA files.
 */
public class FastaParser
{
	private String headerPrefix;
	private int accessionCodePosition;

	
	public FastaParser(int accessionCodePosition)
	{
		this(">", accessionCodePosition);
	}

	public FastaParser(String headerPrefix, int accessionCodePosition) 
	{
		this.headerPrefix = headerPrefix;
		this.accessionCodePosition = accessionCodePosition;
	}

	/**
	 * Parses the given file, and returns a List of FastaRecord entries, using the header prefix and the
	 * accession code position of this parser.
	 * @param filePath
	 * @return
	 * @throws IOException 
	 */
	public List<FastaRecord> parseFile(String filePath) throws IOException
	{
		BufferedReader fastaReader = null;
		List<FastaRecord> records = new ArrayList<FastaRecord>();
		int currentLineNumber = 1;
		try 
		{
			fastaReader = new BufferedReader(new FileReader(filePath));
			String line;
			String currentHeaderLine = null;
			String accessionCode = null;
			String sequenceSoFar = "";
			
			Map<String, String> accessionCodeDuplicationMap = new HashMap<String, String>();
			
			while((line = fastaReader.readLine()) != null)
			{
				if(line.startsWith(this.headerPrefix))
				{
					// header line! we can check if we already found that entry:
					if(line.equals(currentHeaderLine))
					{
						// it is duplicated, we should throw an exception.
						throw new RuntimeException("Duplicated entry at line " + currentLineNumber + " : " + line);
					}
					// A record is emitted when the next header starts. Any sequence text before
					// the first header is not reset, so it becomes the start of the first record's
					// sequence.
					if(currentHeaderLine != null)
					{
						records.add(new FastaRecord(currentHeaderLine, accessionCode, sequenceSoFar));
						sequenceSoFar = "";
					}
					
					currentHeaderLine = line;
					String headerContent = line.substring(this.headerPrefix.length());
					// Splits on non-word characters, and underscores count as word characters.
					// ">sp|P12345|NAME_HUMAN x" gives [sp, P12345, NAME_HUMAN, x], so position 2
					// selects P12345.
					String[] parts = headerContent.split("\\W"); 
					
					// accessionCodePosition is 1-based.
					if(parts.length < this.accessionCodePosition)
					{
						throw new RuntimeException("Unexpected header format at line " + currentLineNumber + " : " + line);
					}
					
					accessionCode = parts[accessionCodePosition - 1];
					
					// put returns the previous value, which is non-null only for an accession code
					// already seen.
					if(accessionCodeDuplicationMap.put(accessionCode, "") != null)
					{
						// it is duplicated, we should throw an exception.
						throw new RuntimeException("Duplicated accessionCode entry at line " + currentLineNumber + " : " + line);
					}
				}
				else	// then it is a sequence line => simply concatenate to the sequence of the last parsed header
				{
					sequenceSoFar += line.trim();
				}
				currentLineNumber++;
			}
			
			// adding to records the last record found:
			records.add(new FastaRecord(currentHeaderLine, accessionCode, sequenceSoFar));
			return records;
		}
		catch(Exception e)
		{
			// Every failure, including I/O errors and the duplicate checks, is rethrown unchecked
			// with the line counter.
			throw new RuntimeException("Error at line " + currentLineNumber + " : ", e);
		}
		finally
		{
			if(fastaReader != null)
				fastaReader.close();
		}
	}

	public static class FastaRecord
	{
		private String headerLine;
		private String accessionCode;
		private String sequence;

		public FastaRecord(String headerLine, String accessionCode,
				String sequence) throws Exception
		{
			// A header followed directly by another header has an empty sequence and is rejected.
			if(headerLine == null || accessionCode == null || sequence == null || headerLine.trim().length() == 0 ||
					accessionCode.trim().length() == 0 || sequence.trim().length() == 0)
			{
				throw new Exception("Invalid record : " + headerLine);
			}
			this.headerLine = headerLine;
			this.accessionCode = accessionCode;
			this.sequence = sequence;
		}

		public String getHeaderLine() {
			return headerLine;
		}

		public String getAccessionCode() {
			return accessionCode;
		}

		public String getSequence() {
			return sequence;
		}
	}
}
