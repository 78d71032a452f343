/*
 * Exercises FileSet against sample archives under test/data/filesetIO. Reading unzips an archive
 * into a folder under java.io.tmpdir named after the archive plus "_unzipped", flushToZip zips the
 * listed files into a new archive, and cleanUp deletes the listed files and that folder.
 */
package com.mitaren.general;

import java.io.File;

import junit.framework.TestCase;

public class FileSetTest extends TestCase{

	private String inputFile = "test/data/filesetIO/fileSet_example1.mscfileset";

	/**
	 * Tests if can properly read a fileSet_example1.mscfileset file
	 * @throws Exception
	 */
	private void basic_read() throws Exception
	{
		FileSet fSet = new FileSet(inputFile);	
		assertTrue(fSet.getFileNames().size() == 3);
	}
	
	/**
	 * basic_read runs first so the first sample is unpacked, and the two added paths point into
	 * the folder it extracts into.
	 */
	public void test_read_write_and_cleanup() throws Exception 
	{
		basic_read();
		
		File outFile = new File("test/data/filesetIO/newZip2.zip");
		FileSet outFileSet = new FileSet(outFile);
		
		assertTrue(outFileSet.getFileNames().size() == 0);
		
		outFileSet.addFile(System.getProperty("java.io.tmpdir") + "/fileSet_example1.mscfileset_unzipped/just a name.mzXML");
		// add another dummy file:
		outFileSet.addFile(System.getProperty("java.io.tmpdir") + "/fileSet_example1.mscfileset_unzipped/just a name2.mzXML");
		outFileSet.flushToZip();
		
		outFileSet.cleanUp();
	}

	public void test_read_and_cleanup() throws Exception 
	{
		FileSet outFileSet = new FileSet("test/data/filesetIO/fileSet_example2.zip");

		assertTrue(outFileSet.getFileNames().size() == 2);
		// The expected folder name follows FileSet's constructor: the temp directory, then the
		// archive's file name, then "_unzipped".
		File testDir = new File(System.getProperty("java.io.tmpdir") + "/fileSet_example2.zip_unzipped");
		assertTrue(testDir.exists());
		
		outFileSet.cleanUp();
		assertTrue(!testDir.exists());
	}	
}
