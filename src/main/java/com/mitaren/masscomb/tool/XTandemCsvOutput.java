/*
 * Converts one or more X!Tandem XML result files into a tab-separated report with one row per
 * peptide-spectrum match. writeCsv opens the writer and parses each file with XTandemFile. It
 * skips files that have no spectra and takes the match list from the static getXTandemPSMDetails.
 * Rows are numbered with one counter that runs across all files. XTandemReport's worker thread
 * also calls getXTandemPSMDetails, so any change to the fields it fills changes both reports.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.CsvWriter;
import com.mitaren.general.Utils;

import de.proteinms.xtandemparser.xtandem.Domain;
import de.proteinms.xtandemparser.xtandem.Peptide;
import de.proteinms.xtandemparser.xtandem.Protein;
import de.proteinms.xtandemparser.xtandem.Spectrum;
import de.proteinms.xtandemparser.xtandem.SupportData;
import de.proteinms.xtandemparser.xtandem.XTandemFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class XTandemCsvOutput {

  /**
   * Write X!Tandem output files to a .csv report
   * @param xTandemOutputFiles A list with all the X!Tandem xml output files to parse
   * @throws SAXException 
   */
  public void writeCsv(String outputCsv, 
                       List<String> xTandemOutputFiles) throws IOException, 
                                                                      SAXException {
    CsvWriter csvWriter = new CsvWriter(outputCsv);
    try {
      // The header has twelve columns, and the line built below must keep the same order and count
      // of tab-separated values.
      csvWriter.writeHeader("uid\tfile\t"
                          + "pre\tpeptide\tpost\t"
                          + "protein code\tprotein description\tprotein length\t"
                          + "score\t"
                          + "expectation value\t"
                          + "missed cleavage sites\t"
                          + "details");
      // The counter starts at 1 and is never reset per file. Two files with 3 and 2 matches give
      // rows numbered 1 to 5, and skipped empty files use up no numbers.
      int seq = 1;
      for(String xTandemOutputFile : xTandemOutputFiles) {
        String simpleFileName = new File(xTandemOutputFile).getName();
        XTandemFile xfile = new XTandemFile(xTandemOutputFile);
        // A file whose spectra list is null or empty adds no rows, and the next file is processed.
        if ( xfile.getSpectraList() == null ||
             xfile.getSpectraList().size() == 0 )
          // no results in this file
          continue;

        List<PeptideSpectrumMatchDetails> peptideDetailsList = getXTandemPSMDetails(xfile);
        for( int i = 0; i < peptideDetailsList.size(); i++) {
          PeptideSpectrumMatchDetails peptideDetails = peptideDetailsList.get(i);
          // The details column always holds the literal "[]".
          String details = "[]";
          String line =  seq + "\t" + simpleFileName + "\t" + 
                         peptideDetails.pre + "\t" + peptideDetails.peptide + "\t" + peptideDetails.post + "\t" + 
                         
                         peptideDetails.proteinAccession + "\t" + peptideDetails.proteinDescription + "\t" +
                         peptideDetails.proteinLength + "\t" +
                         peptideDetails.score + "\t" + peptideDetails.expectationValue + "\t" +
                         peptideDetails.missedCleavageSites + "\t" + details;
          csvWriter.writeLine(line);
          
          seq++;
        }

      }
    } finally {
      // Closing in finally releases the writer even when parsing a later file throws.
      csvWriter.close();
    }
  }

  /**
   * Get PSM details from an X!Tandem result file
   * @param xfile  The parsed X!Tandem output file
   * @return the details of every peptide-spectrum match in the file
   * @throws SAXException 
   */
  public static List<PeptideSpectrumMatchDetails> getXTandemPSMDetails(XTandemFile xfile) throws SAXException {
    List<PeptideSpectrumMatchDetails> result = new ArrayList<PeptideSpectrumMatchDetails>();
    for (int i = 0; i < xfile.getSpectraList().size(); i++) {
      Spectrum spectrum = xfile.getSpectraList().get(i);
      // Support data is looked up by spectrum number. Its fragment m/z and intensity lists are
      // joined with spaces once per spectrum and reused for every peptide of that spectrum.
      SupportData supportData = xfile.getSupportData(spectrum.getSpectrumNumber());
      String mzValues =  Utils.listToString(supportData.getXValuesFragIonMass2Charge(), " ");
      String intensityValues = Utils.listToString(supportData.getYValuesFragIonMass2Charge(), " ");
      
      // Each peptide hit of the spectrum becomes its own entry. A spectrum with three peptides
      // therefore yields three entries that carry the same spectrum text and precursor charge.
      ArrayList<Peptide> pepList = xfile.getPeptideMap().getAllPeptides(spectrum.getSpectrumNumber());
      for( Peptide peptide : pepList) {
        PeptideSpectrumMatchDetails peptideDetails = new PeptideSpectrumMatchDetails();
        peptideDetails.precursorZ = spectrum.getPrecursorCharge();
        peptideDetails.addXtandemFormattedSpectrum(mzValues, intensityValues);

        // Only the first domain of each peptide is read, so any further domains are not reported.
        Domain domain = peptide.getDomains().get(0);
        peptideDetails.peptide = domain.getDomainSequence();
        peptideDetails.post = domain.getDownFlankSequence();
        peptideDetails.pre  = domain.getUpFlankSequence();
        peptideDetails.missedCleavageSites = domain.getMissedCleavages();
        peptideDetails.score = domain.getDomainHyperScore();
        peptideDetails.expectationValue = domain.getDomainExpect();

        String protAccession = "";
        String protDescription = "";
        String protSeq = "";
        Protein protein = xfile.getProteinMap().getProtein(domain.getProteinKey());
        // A domain whose protein key is absent from the protein map aborts the whole list, rather
        // than skipping one entry.
        if (protein == null)
          throw new RuntimeException("Unexpected problem: protein not found in parsed protMap");
        protAccession = protein.getLabel();
        protDescription = protein.getDescription();
        protSeq = peptide.getSequence();
        // The length comes from the peptide's sequence with all whitespace removed. For example,
        // "MKT AYI\nAK" gives a length of 8.
        protSeq = protSeq.replaceAll("\\s+","");
        peptideDetails.proteinDescription = protDescription;
        peptideDetails.proteinAccession = protAccession;
        peptideDetails.proteinLength= protSeq.length();
        
        result.add(peptideDetails);
      }
    }
    return result;
  }
}
