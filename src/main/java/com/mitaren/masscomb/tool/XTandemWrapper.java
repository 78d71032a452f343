package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;
import com.mitaren.jaxb.JaxbUtils;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.AttributeType;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.ObjectFactory;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.Program;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 *<p>Reads and executes a parameters input file, then transfers the output to a uniform format</p>
 */
public class XTandemWrapper {

	/**
	 * runXTandem compares ioFileType against this value only; every other grouping value,
	 * FILE_TYPE_SET included, takes the file set path. A null grouping makes runXTandem throw
	 * NullPointerException.
	 */
	public static final String FILE_TYPE_SINGLE = "single";
	public static final String FILE_TYPE_SET = "fileSet";
	private String inputFile;
	private String ioFileType;
	private String outputFile;
	private Program programParameters;
	private String outputTsv;
	private String outReport;

	/**
	 * @param inputFile
	 *            The fileSet will be produced automatically, but the ioFileType
	 *            specifies if it is single or multiple spectra file
	 * @throws IOException
	 * @throws JAXBException
	 */
	public XTandemWrapper(String parametersFile, String inputFile,
			String outputFile, String fileGrouping, String outputTsv,
			String outReport, String outReportPicturesPath) throws JAXBException, IOException {

		// Load and validate Parameters file
		Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(
				Program.class, new ObjectFactory());
		// The parameters are read once here, and every XTandem run in this wrapper reads its
		// attribute list from this one Program.
		programParameters = (Program) unmarshaller.unmarshal(new File(
				parametersFile));

		this.inputFile = inputFile;
		this.ioFileType = fileGrouping;
		this.outputFile = outputFile;
		this.outReport = outReport;
		this.outputTsv = outputTsv;

	}

	/**
	 * Single mode runs one thread and waits for it. Set mode starts one thread per spectrum file
	 * before waiting on any of them. The first failed thread throws, and the report, CSV and zip
	 * are then not written.
	 */
	public void runXTandem() throws Exception {

		if (ioFileType.equals(FILE_TYPE_SINGLE)) {

			String spectraFile = inputFile;
			String xTandemOutputFile = outputFile;

			List<AttributeType> attributesList = programParameters
					.getParameters().getAttribute();

			XTandemThread xTandemThread = new XTandemThread(attributesList,
					spectraFile, xTandemOutputFile);
			xTandemThread.start();
			// succeeded() and getError() are only read after join, so they see the finished
			// result.
			xTandemThread.join();

			if (!xTandemThread.succeeded()) {
				throw new RuntimeException(xTandemThread.getError());
			}

			// Prepare this single xTandem output file list to xTandemReport
			// (can easily contain multiple)
			List<String> xTandemOutputFiles = new ArrayList<String>();
			xTandemOutputFiles.add(xTandemOutputFile);

			// The HTML report is optional and skipped on a null or empty path; the CSV is always
			// written.
			if (outReport != null && outReport.length() > 0) {
				// Write an XTandem HTML report
				XTandemReport report = new XTandemReport(outReport);
				report.writeHTMLReport(xTandemOutputFiles);
			}

			// Write a CSV output
			XTandemCsvOutput output = new XTandemCsvOutput();
			output.writeCsv(outputTsv, xTandemOutputFiles);

		} else {

			// Prepare runXTandem parameters
			List<XTandemThread> xTandemThreads = new ArrayList<XTandemThread>();

			// Check the input file set file validity
			FileSet inputFileSet = new FileSet(inputFile);
			// Exclude the fileSetFile
			inputFileSet.excludeFileName("fileSetFile.xml");
			FileSet outputFileSet = new FileSet(new File(outputFile));

			try {

				for (int i = 0; i < inputFileSet.getFileNames().size(); i++) {

					String spectrumFile = inputFileSet.getFileNames().get(i);
					// The output sits next to its input under a suffixed name, e.g. "a.mgf" gives
					// "a.mgf_xtandemOut.bioml".
					String xTandemOutputFile = spectrumFile
							+ "_xtandemOut.bioml";

					List<AttributeType> attributesList = programParameters
							.getParameters().getAttribute();

					XTandemThread xTandemThread = new XTandemThread(
							attributesList, spectrumFile, xTandemOutputFile);

					xTandemThreads.add(xTandemThread);
					// All threads run at the same time, and nothing limits how many start.
					xTandemThread.start();

				}

				// Wait for all threads to finish and check for errors.
				for (int i = 0; i < xTandemThreads.size(); i++) {

					XTandemThread xTandemThread = xTandemThreads.get(i);
					xTandemThread.join();

					xTandemThread.getXTandemParametersFile();

					if (!xTandemThread.succeeded()) {
						throw new RuntimeException(xTandemThread.getError());
					} else {
						// Result files are added in start order, and only for threads that
						// succeeded.
						outputFileSet.addFile(xTandemThread
								.getXTandemResultFile());
					}
				}

				if (outReport != null && outReport.length() > 0) {
					// Write an XTandem HTML report
					XTandemReport report = new XTandemReport(outReport);
					report.writeHTMLReport(outputFileSet.getFileNames());
				}

				// Write a CSV output
				XTandemCsvOutput output = new XTandemCsvOutput();
				output.writeCsv(outputTsv, outputFileSet.getFileNames());

				// Zipping comes after the report and CSV, which both read the result file names.
				outputFileSet.flushToZip();

				System.out.println("Successfully produced "
						+ xTandemThreads.size() + " identification files");
			} finally {
				// Joining a thread that has already finished returns at once, so after a
				// successful run this loop only waits on error paths.
				for (XTandemThread xTandemThread : xTandemThreads)
					xTandemThread.join(); // the sets are cleaned up once no thread uses them
				outputFileSet.cleanUp();
				inputFileSet.cleanUp();
			}

		}
	}

}
