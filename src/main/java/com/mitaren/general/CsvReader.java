package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for CSV files. Introduces various utility methods for managing the information in the file.
 * Provides a getNextLine() method which provides a "line builder" for the cases that the "fields"
 * can span more than one line.
 */
public class CsvReader
{
	private BufferedReader reader;
	/**
	 * Holds one line read ahead by hasMoreLines(). getNextLine() uses it before touching the
	 * stream, so no other code may read from reader directly.
	 */
	private String prefetched = null;

	private String[][] headerFields; 
	private String[] headerLines;
	private String separator;
	/**
	 * When true, getFieldValue trims before its empty check, so a whitespace-only cell comes back
	 * as null.
	 */
	public boolean trimValues = true;

	public CsvReader(String fileName, String separator, int numberOfHeaderLines) throws IOException
	{
		this.reader = new BufferedReader(new FileReader(fileName));
		this.separator = separator;
		// Header parsing failures close the file here, since the caller never receives an instance
		// to close.
		try
		{
			parseHeaders(numberOfHeaderLines);
		}
		catch(IOException | RuntimeException e)
		{
			reader.close();
			throw e;
		}
	}

	/**
	 * This constructor should be used only for the light-weight methods : getFieldValue, getArrayOfValues, getArrayOfHeaderNames,
	 * getHeaderLine, getFieldPosition or simillar ones. 
	 * @param fileName
	 * @param numberOfHeaderLines
	 * @throws IOException
	 */
	public CsvReader(String fileName, int numberOfHeaderLines) throws IOException
	{
		// The separator is detected in its own pass, which closes that file, so this reader still
		// starts at line one.
		this.separator = findSeparatorType(fileName);	
		this.reader = new BufferedReader(new FileReader(fileName));

		try
		{
			parseHeaders(numberOfHeaderLines);
		}
		catch(IOException | RuntimeException e)
		{
			reader.close();
			throw e;
		}
	}

	private String findSeparatorType(String fileName) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		String firstLine;
		try
		{
			firstLine = reader.readLine();
			// An empty file defaults to comma. parseHeaders then fails if any header lines were
			// requested.
			if(firstLine == null)
				return ",";

			// The quoted form is tried first because a line like "a","b" also contains plain
			// commas.
			String[] arr = firstLine.split("\",\"");
			if(arr.length > 1)
				return "\",\"";

			arr = firstLine.split("\\t");
			if(arr.length > 1)
				return "\t";			

			return ",";	
		}
		finally
		{
			reader.close();
		}
	}

	public void close() throws IOException
	{
		reader.close();
	}

	public int getNumberOfHeaderLines()
	{
		return this.headerFields.length;
	}

	private void parseHeaders(int numberOfHeaderLines) throws IOException
	{
		headerFields = new String[numberOfHeaderLines][];
		headerLines = new String[numberOfHeaderLines];

		for(int i = 0;i < numberOfHeaderLines;i++)
		{   // parse the header lines

			String line = getNextLine();   
			headerLines[i] = line;

			if(line == null)
			{
				// too early end-of-line
				throw new RuntimeException("Unnexpected end of file during the parsing of the header lines!");
			}

			// found the header line, now fill out the column title names

			String[] arr = splitOnSeparator(line, true);

			headerFields[i] = new String[arr.length];
			for(int j = 0;j < headerFields[i].length;j ++)
				headerFields[i][j] = arr[j];
			
			// Every header line must have as many columns as the one before it.
			if(i != 0 && headerFields[i].length != headerFields[i - 1].length)
				throw new RuntimeException("All lines in CSV should have same number of colums");
		}
	}

	public boolean hasMoreLines() throws IOException
	{
		if(prefetched == null)
		{
			prefetched = reader.readLine();
		}
		if(prefetched != null)
			return true;
		else
			return false;
	}

	public String getNextLine() throws IOException
	{
		String line;
		if(prefetched == null)
		{
			line = reader.readLine();	
		}
		else
			line = prefetched;

		prefetched = null;
		// In quote-separated files, a line that does not end with a quote is taken as a field
		// broken across lines. It is joined to the next line with a space, repeating until a line
		// ends with a quote or the file ends.
		if(line != null && this.separator.equals("\",\"") && !line.endsWith("\",") && !line.endsWith("\"") && hasMoreLines())
		{   // try to append the next line also
			line = line + " " + getNextLine();
		}
		return line;
	}

	public String getFieldValue(String line, String fieldName)
	{
		return getFieldValue(line, fieldName, false);
	}

	public String getFieldValue(String line, String fieldName, boolean optionalField)
	{
		// The name is looked up in the last header line, not the first.
		int fieldNumber = getFieldPosition(fieldName, this.headerFields.length, optionalField);
		if(fieldNumber == -1)
			return null;
		String val = getFieldValue(line, fieldNumber);
		if(val == null && optionalField == false)
			throw new RuntimeException("Mandatory field with name " + fieldName + " found empty ");
		return val;
	}

	public String getFieldValue(String line, int fieldNumber)
	{
		String[] arr = splitOnSeparator(line, true);

		String value;

		if(trimValues)
			value = arr[fieldNumber].trim();
		else
			value = arr[fieldNumber];

		// Empty cells come back as null, never as an empty string.
		if(value.length() == 0)
			return null;

		return value;
	}

	private String[] splitOnSeparator(String line, boolean fixIfEndingValueWithNoData)
	{
		if(fixIfEndingValueWithNoData && this.separator.equals(","))
		{   // this will fix the case when the last value is empty
			// String.split drops trailing empty strings, so "a,b," would yield only two fields.
			// "a,b,,dummyEnd" splits to [a, b, "", dummyEnd], which keeps the empty cell. Header
			// arrays get this extra trailing element too.
			line = line + ",dummyEnd"; 
		}

		// The separator is used as a regular expression.
		String[] arr = line.split(separator);
		// Splitting on "," leaves the opening quote on the first piece and the closing quote on
		// the last. These calls strip them.
		arr[0] = fixOnFirstValueColumn(arr[0]);
		arr[arr.length - 1] = fixOnLastValueColumn(arr[arr.length - 1]);
		
		if(separator.equals(",") && (line.contains(",\"") || line.contains("\",")) )
		{   // this will fix the case when there is a quoted column within a ","-separated file
			List<String> list = new ArrayList<String>();
			for(int ii = 0;ii < arr.length;ii ++)
			{
				String v = arr[ii];
				if(v.startsWith("\"") && !v.endsWith("\""))
				{   // this code will manage the case when the quoted column is falsely detected as 2 separator columns
					// Rejoins pieces until one ends in a quote, restoring the commas the split
					// removed. For example, a,"x,y",b gives the pieces "x and y", which rejoin to
					// x,y. An unclosed quote absorbs the rest of the line.
					while(ii + 1 < arr.length)
					{    // have candidate "quoted value"
						String v2 = arr[++ii];
						v += "," + v2;
						if(v2.endsWith("\""))
							break;
					}
				}
				if(v.startsWith("\"") && v.endsWith("\""))
				{    // the value start/end with quoted value, first removing the ""
					// This removes every quote in the value, including inner ones.
					v = v.replaceAll("\"", "");
				}
				// store the column value
				list.add(v);
			}

			arr = list.toArray(new String[list.size()]);
		}
		
		return arr;
	}

	
	
	private String fixOnLastValueColumn(String val)
	{
		if(this.separator.equals("\",\""))
		{
			if(val.endsWith("\","))
			{
				val = val.substring(0, val.length() - 2);
			}
			else if(val.endsWith("\""))
			{
				val = val.substring(0, val.length() - 1);
			}
		}
		return val;
	}

	private String fixOnFirstValueColumn(String val)
	{
		if(this.separator.equals("\",\""))
			val = val.substring(1, val.length());
		
		return val;
	}
	

	public String[] getArrayOfValues(String line, String fieldName, int number)
	{
		int startField = getFieldPosition(fieldName, 1);
		String[] ret = new String[number];
		String[] arr = splitOnSeparator(line, true);

		int k = 0;
		for(int i = startField;i < startField + number; i ++)
		{
			ret[k] = arr[i];
			k ++;
		}
		return ret;
	}


	public String[] getArrayOfSubHeaderNames(String fieldName, int number, int headerLineNumber)
	{
		int startField = getFieldPosition(fieldName, 1);
		String[] ret = new String[number];
		String[] arr = headerFields[headerLineNumber - 1];

		int k = 0;
		for(int i = startField;i < startField + number; i ++)
		{
			ret[k] = arr[i];
			k ++;
		}
		
		return ret;
	}

	public String[] getArrayOfHeaderNames(int headerLineNumber)
	{
		// Header line numbers are 1-based.
		if(headerLineNumber > this.headerFields.length)
			throw new RuntimeException("The given header line number is too large in getArrayOfHeaderNames : " + headerLineNumber);

		return this.headerFields[headerLineNumber - 1];
	}

	public String getHeaderLine(int headerLineNumber)
	{
		if(headerLineNumber > this.headerLines.length)
			throw new RuntimeException("The given header line number is too large in getHeaderLine : " + headerLineNumber);

		return this.headerLines[headerLineNumber - 1];
	}
	
	public int getFieldPosition(String fieldName, int headerLineNumber)
	{
		return getFieldPosition(fieldName, headerLineNumber, false);
	}

	public int getFieldPosition(String fieldName, int headerLineNumber, boolean optionalField)
	{
		String[] headerFields = this.headerFields[headerLineNumber - 1];

		for(int i = 0;i < headerFields.length;i ++)
		{
			// Matching is exact and case-sensitive, and the first column with that name wins.
			if(headerFields[i].equals(fieldName))
			{
				return i;
			}
		}
		
		if(!optionalField)
			throw new RuntimeException("Field with name " + fieldName + " not found in header line " + headerLineNumber);
		else
			return -1;
	}

	/**
	 * Reads a CSV file and loads keys and values in the returned Map.
	 * If each row has two fields, then the first is used as key, and the second as value
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static Map<String, String> csv2map(String fileName) throws IOException
	{
		return csv2map(fileName, null, null);
	}

	public static Map<String, String> csv2map(String fileName, String keyHeader, String valueHeader) throws IOException
	{
		CsvReader reader;

		// With no header names, no header line is consumed and columns 0 and 1 are taken by
		// position.
		if(keyHeader == null && valueHeader == null)
		{
			reader = new CsvReader(fileName, 0);
		}
		else
		{
			reader = new CsvReader(fileName, 1);
		}

		try
		{
			Map<String, String> map = new HashMap<String, String>();

			while(reader.hasMoreLines())
			{
				String line = reader.getNextLine();
				String key;
				if(keyHeader == null)
				{
					key = reader.getFieldValue(line, 0);
				}
				else
					key = reader.getFieldValue(line, keyHeader);

				String value;
				if(valueHeader == null)
				{
					value = reader.getFieldValue(line, 1);
				}
				else
					value = reader.getFieldValue(line, valueHeader);

				// When a key repeats, the later row overwrites the earlier one.
				map.put(key, value);
			}
			return map;
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Reads a CSV file and loads keys and values in a list in the returned Map.
	 * If each row has two fields, then the first is used as key, and the second as value
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static Map<String, List<String>> csv2ListMap(String fileName, String keyHeader, String valueHeader) throws IOException
	{
		CsvReader reader;

		// One header line is always consumed here, even when both names are null.
		reader = new CsvReader(fileName, 1);

		try
		{
			Map<String, List<String>> map = new HashMap<String, List<String>>();

			while(reader.hasMoreLines())
			{
				String line = reader.getNextLine();
				String key;
				if(keyHeader == null)
				{
					key = reader.getFieldValue(line, 0);
				}
				else
					key = reader.getFieldValue(line, keyHeader);

				String value;
				if(valueHeader == null)
				{
					value = reader.getFieldValue(line, 1);
				}
				else
					value = reader.getFieldValue(line, valueHeader);

				List<String> list = map.get(key);
				if(list == null)
				{
					list = new ArrayList<String>();
					map.put(key, list);
				}
				// Values are kept unique per key, in first-seen order.
				if(!list.contains(value))
					list.add(value);
			}
			return map;
		}
		finally
		{
			reader.close();
		}
	}
}
