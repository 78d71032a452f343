package com.mitaren.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into a zip archive.
 */
public class ZipWriter
{
	/**
	 * Writes the files, each under its own name, into the target zip.
	 * @param flatten when true, the entries hold only the file names, not their folders
	 */
	public static void zip(List<String> fileNames, File target, boolean flatten) throws IOException
	{
		Utils.makeOutputFolderStructure(target.getAbsoluteFile().getParent());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
		try
		{
			for(String fileName : fileNames)
			{
				File file = new File(fileName);
				out.putNextEntry(new ZipEntry(flatten ? file.getName() : file.getPath()));
				InputStream in = new FileInputStream(file);
				try
				{
					in.transferTo(out);
				}
				finally
				{
					in.close();
				}
				out.closeEntry();
			}
		}
		finally
		{
			out.close();
		}
	}
}
