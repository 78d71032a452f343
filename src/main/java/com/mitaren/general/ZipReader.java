/*
 * Unpacks each file entry of a zip archive into one flat output folder, copying its bytes and
 * collecting the written paths in the archive's entry order.
 */
package com.mitaren.general;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the files of a zip archive.
 */
public class ZipReader
{
	/**
	 * Extracts each file of the zip into the output folder and returns their paths.
	 */
	public static List<String> unzip(String zipFileName, String outputDir) throws IOException
	{
		Utils.makeOutputFolderStructure(outputDir);
		List<String> fileNames = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(zipFileName);
		try
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if(entry.isDirectory())
					continue;
				// Only the last part of the entry name is kept, so folders inside the archive are
				// dropped; two entries with the same file name overwrite each other, the later one
				// winning, and that path is listed twice.
				File target = new File(outputDir, new File(entry.getName()).getName());
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try
				{
					in.transferTo(out);
				}
				finally
				{
					in.close();
					out.close();
				}
				fileNames.add(target.getPath());
			}
		}
		finally
		{
			zipFile.close();
		}
		return fileNames;
	}
}
