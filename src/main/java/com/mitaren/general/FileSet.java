package com.mitaren.general;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the management logic for a set of related files, zipped together under a "fileSet" zip archive.
 */
public class FileSet 
{
	private List<String> fileNames;
	private List<String> newFileNames = new ArrayList<String>(); // the new files added from the last flush
	private File targetOutputFile;
	
	private String tempOutputDir = null;
	
	public FileSet(String readFileName) throws Exception
	{
		// The extraction folder depends only on the archive's file name, so archives with the same
		// name unpack into the same folder.
		this.tempOutputDir = System.getProperty("java.io.tmpdir") + "/" + new File(readFileName).getName() + "_unzipped/"; 
		
		fileNames = ZipReader.unzip(readFileName, tempOutputDir);
		// Everything just unzipped counts as new, so the first flush rewrites the archive.
		newFileNames.addAll(fileNames); // loaded since the last flush
		if(fileNames.size() == 0)
		{
			throw new RuntimeException("Error reading file as .zip/fileSet. The given ["  
											+ readFileName + "] is either an empty .zip file or is not a .zip/fileSet file");	
		}
		targetOutputFile = new File(readFileName);
	}

	public FileSet(File targetOutputFile) 
	{
		this.fileNames = new ArrayList<String>();
		this.targetOutputFile = targetOutputFile;
	}

	public void addFile(String fileName)
	{
		this.fileNames.add(fileName);
		this.newFileNames.add(fileName);
	}
	
	public List<String> getFileNames()
	{
		return fileNames;
	}
	
	public void excludeFileName(String nameToEliminate)
	{
		for(int i = 0;i < fileNames.size(); i++)
		{
			String name = fileNames.get(i);
			if(name.contains(nameToEliminate))
			{
				// Matching is by substring, so every path containing the text is dropped and its
				// file deleted.
				fileNames.remove(name);
				new File(name).delete(); // remove the file as well
				i--; // the next name has moved to the current index
			}
		}
	}
	
	/**
	 * Add all the files loaded or added since the last flush, and store them in the set of zip files.
	 * @throws IOException
	 */
	public void flushToZip() throws IOException
	{
		if(newFileNames.size() > 0)
		{  
			// All tracked files are zipped, not only the new ones. Nothing is written when nothing
			// was added.
			ZipWriter.zip(fileNames, targetOutputFile, true);
			
			newFileNames = new ArrayList<String>();
		}
	}
	
	public void cleanUp()
	{
		for(int i = 0;i < fileNames.size(); i++)
		{
			String name = fileNames.get(i);
			new File(name).delete(); // remove the file
		}
		
		if(tempOutputDir != null)
			new File(tempOutputDir).delete(); // the folder itself!
	}
}
