/*
 * JUnit 3 tests that drive MassCombMain.main with command-line argument arrays for the
 * DBSEARCHCONVERT, XTANDEMSEARCH and FASTAVALIDATOR actions. Paths are relative to the working
 * directory and point at fixtures under test/data; outputs are written next to the inputs, and
 * some tests write to the same output files. Many tests only check that main returns without
 * throwing, while others read the produced files and look for exact text. The last two tests check
 * that bad configurations, formats or actions surface as RuntimeException with a given message.
 */
package com.mitaren.masscomb.tool;

import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

/**
 * As a TestCase subclass, every public test* method runs in an order the framework chooses, so no
 * test may rely on files another test writes.
 */
public class MassCombToolTest extends TestCase {
    
    /*
     * TEST the basic conversion of a xtandem BIOML xml file to mzIdentML
     */
    public void test_basic_Converter() throws Exception {
        
        //algorithm not considered;
        String inputFile = "test/data/mzidentml/55merge_tandem.xml";
        // Written beside the input fixture, so each run overwrites the previous result.
        String outputFile = "test/data/mzidentml/55merge_tandem.xml.mzid";
        
        // Arguments are given as flag and value pairs; "single" and "fileSet" are the same strings
        // the picture wrapper's FILE_TYPE constants use.
        String[] args = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFile,
                          "-outputFile", outputFile,
                          "-fileGrouping", "single",                          
                          "-searchResultsFormat", "xtandem"
                         };
        // No assertion follows, so the test passes as long as the conversion does not throw.
        MassCombMain.main(args);
    }
    
    /*
     * Convert a xtandem zip file (fileset) to a zip file with mzid files (fileset)
     */
    public void test_Converter_for_fileSet() throws Exception {
        
        // algorithm not considered;
        String inputFileSet = "test/data/mzidentml/xTandem_fileSet_OUT.zip";
        // Zip in and zip out, matching the fileSet grouping given below.
        String outputFileSet = "test/data/mzidentml/mzid_fileSet_OUT.zip";
        
        String[] args = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFileSet,
                          "-outputFile", outputFileSet,
                          "-fileGrouping", "fileSet",
                          "-searchResultsFormat", "xtandem"
                         };
        MassCombMain.main(args);
    }
    
    /*
     * TEST the toolmanager: xTandem search and parse to mzIdentML; CAQCHTVEK's cysteines carry the fixed modification
     */
    public void test_xTandem_plus_convert() throws Exception {
                
        // execute xTandem output
        String parametersFile = "test/data/xtandem/test_config.xml";
        // The search writes this file and the conversion below reads it, so the two main calls
        // must run in this order.
        String xTandemOutputFile = "test/data/xtandem/20091015_spiking_0_05fmol_CytC_MSMS_XTANDEM.out";
        String xTandemInputFile = "test/data/xtandem/20091015_spiking_0_05fmol_CytC_MSMS.dat";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "single"
                         };
        
        // The search needs the tool location configured in the parameters file;
        // test_xTandem_without_location shows that a configuration without it is refused.
        MassCombMain.main(args);
        
        //algorithm not considered;
        String inputFile = xTandemOutputFile;
        String outputFile = xTandemOutputFile + ".mzid";
        
        String[] args2 = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFile,
                          "-outputFile", outputFile,
                          "-fileGrouping", "single",                          
                          "-searchResultsFormat", "xtandem"
                         };
        MassCombMain.main(args2);
        // Matching the peptide with a tab on each side checks that it appears as a whole column in
        // the table, not as part of a longer sequence.
        assertTrue(new String(Files.readAllBytes(Paths.get(xTandemOutputFile + ".csv"))).contains("\tEDLIAYLK\t"));
        // new String(bytes) decodes with the platform default charset, which is enough for the
        // ASCII markers searched for here.
        String mzid = new String(Files.readAllBytes(Paths.get(outputFile)));
        assertTrue(mzid.contains("<PeptideSequence>EDLIAYLK</PeptideSequence>"));
        assertTrue(mzid.contains("X!Tandem:expect"));
        // Cysteines sit at positions 1 and 4 of C-A-Q-C-H-T-V-E-K, so two Modification elements
        // with the 57.02147 delta are expected; the check includes the exact newlines between
        // elements.
        assertTrue(mzid.contains("<PeptideSequence>CAQCHTVEK</PeptideSequence>\n"
                + "<Modification location=\"1\" monoisotopicMassDelta=\"57.02147\" residues=\"C\"/>\n"
                + "<Modification location=\"4\" monoisotopicMassDelta=\"57.02147\" residues=\"C\"/></Peptide>"));
        // The database path is expected exactly as written in the configuration, still relative.
        assertTrue(mzid.contains("<SearchDatabase id=\"SDB_1\" location=\"test/data/xtandem/cytc.fasta\">"));
    }
    
    /* 
     * TEST of xTandem results produced by the debug version of X-Tandem
     */
    public void test_debug_xTandem() throws Exception {
                
        // execute xTandem output
        String parametersFile = "test/data/xtandem/test_config.xml";
        // test_debug_xTandem_plus_convert writes the same output file, so whichever of the two
        // runs last leaves its result on disk.
        String xTandemOutputFile = "test/data/xtandem/DEBUG_MSMS_XTANDEM.bioml";
        String xTandemInputFile = "test/data/xtandem/DEBUG_CytC_MSMS.mzdata";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "single"
                         };
        
        MassCombMain.main(args);
    }
    
    /*
     * TEST xTandem Search single mzML file
     */
    public void test_xTandem_SINGLE_MZML() throws Exception {
        // execute xTandem output
        String parametersFile = "test/data/xtandem/mzML_single/test_config.xml";
        String xTandemOutputFile = "test/data/xtandem/mzML_single/20091015_spiking_1fmol_CytC_MSMS.bioml";
        String xTandemInputFile = "test/data/xtandem/mzML_single/20091015_spiking_1fmol_CytC_MSMS.mzml";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "single"
                         };
        
        MassCombMain.main(args);
    }
    
    /* 
     * TEST of xTandem results produced by the debug version of X-Tandem
     */
    public void test_debug_xTandem_plus_convert() throws Exception {
                
        // execute xTandem output
        String parametersFile = "test/data/xtandem/test_config.xml";
        // Shares its output path with test_debug_xTandem, so running the two tests in parallel
        // would make them interfere.
        String xTandemOutputFile = "test/data/xtandem/DEBUG_MSMS_XTANDEM.bioml";
        String xTandemInputFile = "test/data/xtandem/DEBUG_CytC_MSMS.mzdata";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "single"
                         };
        
        MassCombMain.main(args);
        
        //algorithm not considered;
        String inputFile = xTandemOutputFile;
        String outputFile = xTandemOutputFile + ".mzid";
        
        String[] args2 = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFile,
                          "-outputFile", outputFile,
                          "-fileGrouping", "single",                          
                          "-searchResultsFormat", "xtandem"
                         };
        MassCombMain.main(args2);
    }
    
    /* 
     * TEST of X-Tandem with a very large dataset
     */
    public void test_debug_xTandem_Large_ORBITRAP_MSMS() throws Exception {
                
        // execute xTandem output
        String parametersFile = "test/data/xtandem/test_config.xml";
        // Only completion is checked, and the run time grows with the size of this input.
        String xTandemOutputFile = "test/data/xtandem/Large_ORBITRAP_MSMS.bioml";
        String xTandemInputFile = "test/data/xtandem/Large_ORBITRAP_MSMS.mzdata";
        
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "single"
                         };
        
        MassCombMain.main(args);
    }
    
    public void test_xTandem_fileSet() throws Exception {
        
        // execute xTandem output
        String parametersFile = "test/data/xtandem/test_config_fileSet.xml";
        String xTandemOutputFile = "test/data/xtandem/20091015_spiking_0_05fmol_CytC_MSMS_XTANDEM_fileSet.out.zip";
        // A zip of spectra files that the fileSet grouping searches one by one.
        String xTandemInputFile = "test/data/xtandem/20091015_spiking_CytC_MSMS.zip";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "fileSet"
                        };
        
        MassCombMain.main(args);
    }
    
    
    /*
     * Execute xtandem on a set of mzML files
     */
    public void test_xTandem_MZML_fileSet() throws Exception {

        // execute xTandem output
        String parametersFile = "test/data/xtandem/mzML/test_config_fileSet.xml";
        // Passed as -outputTsv, a fixed path instead of one derived from the output zip.
        String outputCsv = "test/data/xtandem/mzML/results3.csv";
        
        String xTandemOutputFile = "test/data/xtandem/mzML/MSMS_XTANDEM_fileSet.out.zip";
        String xTandemInputFile = "test/data/xtandem/mzML/20091015_spiking_CytC_MSMS.zip";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "fileSet",
                          "-outputTsv", outputCsv,
                          "-outReport", "test/data/xtandem/mzML/report/report.html",
                          "-outReportPicturesPath", "test/data/xtandem/mzML/report/"
                        };
        
        MassCombMain.main(args);
        
        //algorithm not considered;
        String inputFile = xTandemOutputFile;
        // The zip the search just produced becomes the input of the conversion, so this step
        // depends on the first one succeeding.
        String outputFile = xTandemOutputFile + ".mzid.zip";
        
        String[] args2 = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFile,
                          "-outputFile", outputFile,
                          "-fileGrouping", "fileSet",                          
                          "-searchResultsFormat", "xtandem"
                         };
        MassCombMain.main(args2);


    }
    
    /*
     * Execute xtandem on a set of mzML data (Ribo)
     */
    public void test_xTandem_MZML_Ribo_fileSet() throws Exception {
        
        String parametersFile = "test/data/xtandem/mzML_Ribo/test_config_fileSet.xml";
        
        // Output and input are both zips because the grouping is fileSet.
        String xTandemOutputFile = "test/data/xtandem/mzML_Ribo/Ribo_XTandem_Identifications.zip";
        String xTandemInputFile = "test/data/xtandem/mzML_Ribo/Ribo_ms2_mzML.zip";
        
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", parametersFile,
                          "-outputFile", xTandemOutputFile,
                          "-outputTsv", xTandemOutputFile + ".csv",
                          "-inputFile", xTandemInputFile,
                          "-fileGrouping", "fileSet"
                         };
        
        MassCombMain.main(args);
        
        //algorithm not considered;
        String inputFile = xTandemOutputFile;
        // The conversion writes a zip of mzid files next to the search results.
        String outputFile = xTandemOutputFile + ".mzid.zip";
        
        String[] args2 = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", inputFile,
                          "-outputFile", outputFile,
                          "-fileGrouping", "fileSet",                          
                          "-searchResultsFormat", "xtandem"
                         };
        MassCombMain.main(args2);
    }
    
    /*
     * TEST fasta validator
     */
    public void test_fastaValidator() throws Exception {
        // The fixture's line numbers are the ones the report assertions below refer to.
        String fastaFile = "test/data/fastaValidator/test_fasta.fasta";
        String outputFile = "test/data/fastaValidator/test_fasta.RESULT.txt";
        
        // Six description and expression entries are passed as one comma-joined argument; the
        // assertions look up these descriptions by line.
        String[] args = { "-action", "FASTAVALIDATOR",
                          "-fastaFile", fastaFile,
                          "-outputFile", outputFile,
                          "-expressions",                          
                          "description=White space in SEQUENCEXregex=^__ob__a-zA-Z__cb__+SLASHs__ob__a-zA-Z__cb__," +
                          "description=Numbers in SEQUENCEXregex=^__ob__0-9__cb__PIPE^__ob__a-zA-Z__cb__+.*__ob__0-9__cb__," +
                          "description=Line starting with white space followed by alpha numeric charactersXregex=^SLASHs__ob__a-zA-Z0-9__cb__+," + 
                          "description=Line ending with white spaceXregex=.*SLASHsDOLLAR," +
                          "description=Hyphen in accession numbersXregex=^SLASHS*-," +
                          "description=Lines with stretches of XXregex=X+",
                          "-maxLengthSequenceLine", "100"
                        }; 
        
        MassCombMain.main(args);
        String report = new String(Files.readAllBytes(Paths.get(outputFile)));
        // Splitting on the phrase and subtracting one counts its occurrences, e.g. one match gives
        // two parts and so 1; because split drops trailing empty strings, this assumes the phrase
        // is not the last thing in the report.
        assertEquals(1, report.split("Sequence line \\[2\\] has a length above").length - 1);
        // Each expected entry has a newline between "expression: " and "Description", so the check
        // depends on that exact layout.
        assertTrue(report.contains("Line [4] matches the expression: \nDescription: Line ending with white space"));
        assertTrue(report.contains("Line [5] matches the expression: \nDescription: Line starting with white space"));
        assertTrue(report.contains("Line [6] matches the expression: \nDescription: Hyphen in accession numbers"));
        assertTrue(report.contains("Line [7] matches the expression: \nDescription: Lines with stretches of X"));
        assertTrue(report.contains("Line [8] matches the expression: \nDescription: Numbers in SEQUENCE"));
    }

    /*
     * TEST that a configuration without xtandemLocation is refused
     */
    public void test_xTandem_without_location() throws Exception {
        // Uses the same input as the other single searches; only the parameters file differs, and
        // it has no xtandemLocation.
        String[] args = { "-action", "XTANDEMSEARCH",
                          "-parametersFile", "test/data/xtandem/test_config_no_location.xml",
                          "-outputFile", "test/data/xtandem/no_location.bioml",
                          "-outputTsv", "test/data/xtandem/no_location.csv",
                          "-inputFile", "test/data/xtandem/20091015_spiking_0_05fmol_CytC_MSMS.dat",
                          "-fileGrouping", "single"
                         };
        // fail() inside the try throws an AssertionError, not a RuntimeException, so the catch
        // cannot swallow it.
        try {
            MassCombMain.main(args);
            fail("a configuration without xtandemLocation must fail");
        } catch (RuntimeException e) {
            // Only the end of the message is compared, so any prefix added while the error
            // propagates is accepted.
            assertTrue(e.getMessage().endsWith("The xtandemLocation parameter is missing in the configuration"));
        }
    }

    /*
     * TEST that an unsupported search results format and an unknown action fail
     */
    public void test_unsupported_format_and_action() throws Exception {
        // Same input as the basic conversion test, but with a results format that the message
        // below reports as unsupported.
        String[] args = { "-action", "DBSEARCHCONVERT",
                          "-inputFile", "test/data/mzidentml/55merge_tandem.xml",
                          "-outputFile", "test/data/mzidentml/55merge_omssa.mzid",
                          "-fileGrouping", "single",
                          "-searchResultsFormat", "omssa"
                         };
        try {
            MassCombMain.main(args);
            fail("an unsupported format must fail");
        } catch (RuntimeException e) {
            // The format name appears in brackets in the message, as passed on the command line.
            assertTrue(e.getMessage().endsWith("The search results format [omssa] is not supported"));
        }
        try {
            // The action name matches no action, and its run never gets as far as the parameters
            // file.
            MassCombMain.main(new String[] {"-action", "XTANDEMSERCH", "-parametersFile", "test/data/xtandem/test_config.xml"});
            fail("an unknown action must fail");
        } catch (RuntimeException e) {
            // Unlike the other checks, this one compares the whole message exactly, with the
            // unknown name in brackets.
            assertEquals("Unknown action [XTANDEMSERCH]", e.getMessage());
        }
    }
}
