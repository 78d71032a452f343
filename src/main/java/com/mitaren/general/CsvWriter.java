package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Encapsulates the process of writing a CSV file. A CSV writer instance is initialized with a header line, 
 * containing a collection of fields. The fields can be specified with writeHeader() methods. Then, data lines 
 * can be added with writeLine methods. A data line given as separate values is validated, to have the same
 * number of fields as specified in the header. If a value contains a comma, an exception is thrown.  
 */
public class CsvWriter 
{
	private FileWriter fileOut;
	private String[] fields;
	
	private boolean validateEachLine = false;
	
	public CsvWriter(String fileName) throws IOException
	{
		// Parent folders are created first so FileWriter can open the file.
		Utils.makeOutputFolderStructure(new File(fileName).getParent());
		this.fileOut = new FileWriter(fileName);
	}

	public void writeHeader(String headerLine) throws IOException
	{
		// This field count is what writeLine(String...) checks every row against.
		fields = headerLine.split(",");
		if(fields.length == 0)
			throw new IOException("Invalid header format. Expected: field1,fiel2,etc, but found no comma.");
		
		this.writeln(headerLine);
	}

	/**
	 * The header may use any separator, but data rows are always joined with commas.
	 */
	public void writeHeader(String[] fields, String separator) throws IOException 
	{
		this.fields = fields;
		String value = "";
		for(int i = 0;i < fields.length - 1;i ++) // loop through all non-last values
		{
			value += fields[i] + separator;
		}
		
		value += fields[fields.length - 1];
		this.writeln(value);
	}

	/**
	 * Accepts the list of values to be written as a line in the CSV file
	 * @param values
	 * @throws IOException if there is a writing problem, or if a value contains a comma.
	 */
	public void writeLine(String ...values) throws IOException
	{
		// A header must be written first. Its field count fixes the width of every row.
		if(values.length != fields.length)
		{
			throw new IOException("Invalid line. Expected " + fields.length + " values but received " + values.length);
		}
		
		String line = "";
		for(int i = 0;i < values.length - 1;i ++) // loop through all non-last values
		{
			// Values are never quoted, so a comma inside one would shift later columns. Rejecting
			// it keeps rows aligned with the header.
			if(values[i].contains(","))
			{
				throw new IOException("Invalid field value. The comma is not allowed. Error at field: " + fields[i]);
			}
			line += values[i] + ",";
		}
		
		if(values[values.length - 1].contains(","))
		{
			throw new IOException("Invalid field value. The comma is not allowed. Error at field: " + fields[values.length - 1]);
		}
		line += values[values.length - 1];
		this.writeln(line);
	}
	
	/**
	 * Accepts a string of comma-separated values to be written as a line in the CSV file
	 * @param line
	 * @throws IOException if there is a writing problem, or if a value contains a comma.
	 */
	public void writeLine(String line) throws IOException 
	{
		// Only when validateEachLine is set is the line split and checked. Otherwise it is written
		// exactly as given.
		if(this.validateEachLine)
		{
			String[] values = line.split(",");
			this.writeLine(values);			
		}
		else 
		{
			this.writeln(line);
		}
	}
	
	public int getFieldsListLength()
	{
		return this.fields.length;
	}
	
	private void writeln(String line) throws IOException
	{
		// Lines end with \n on every platform.
		fileOut.write(line + "\n");
	}
	
	public void close() throws IOException
	{
		fileOut.close();
	}
}
