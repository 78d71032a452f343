/*
 * Builds a single HTML page listing the peptide-spectrum matches of several X!Tandem result files,
 * with a viewer script and stylesheet embedded from classpath resources. writeHTMLReport reads the
 * fragment mass error, its unit and the cleavage site from the first file only. It then submits
 * one XTandemReportThread per file to a MultiThreadJob and appends each thread's table or error
 * text in the order getResults returns them. Each thread reuses
 * XTandemCsvOutput.getXTandemPSMDetails and renders rows whose onclick calls
 * showPeptideSpectrumMatch with the iframe at the bottom of the page as target. formatPep colours
 * residues against the cleavage rule.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.MultiThreadJob;
import com.mitaren.general.Utils;

import de.proteinms.xtandemparser.xtandem.XTandemFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.xml.sax.SAXException;

public class XTandemReport {
  private String reportHTMLFileName;
  
  public XTandemReport(String reportHTMLFileName) {
      this.reportHTMLFileName = reportHTMLFileName;
      // The report's parent folder is passed to Utils.makeOutputFolderStructure at construction,
      // before any writing takes place.
      Utils.makeOutputFolderStructure(new File(this.reportHTMLFileName).getParent());
  }

  /**
   * Write X!Tandem output files information to an .HTML report. 
   * It also allows to interactively click on a peptide an see the b ions and y ions detected.
   * @param xTandemOutputFiles A list with all the X!Tandem xml output files to parse
   * @throws ExecutionException 
   * @throws InterruptedException 
   */
  public void writeHTMLReport(List<String> xTandemOutputFiles) throws IOException, 
  SAXException, 
  InterruptedException, ExecutionException
  {
      FileWriter writerHtml = null;
      try{
          // The file is opened here, but the page is built as one string and written only at the
          // end, so the file stays empty if any step before the write throws.
          writerHtml = new FileWriter(reportHTMLFileName);
          
          // <head> (script and style)
          String html = "<html><head><script type=\"text/javascript\">";
          html += getPSMViewerScript();
          html += "</script>\n";
          
          html += "<style type=\"text/css\">\n";
          html += getPSMViewerStyle();
          html += "\n</style></head>\n";
          
          // <body>
          html += "<body style=\"font-family: arial,verdana,helvetica,sans-serif;\">";
          
          // Get mass error parameter from X!Tandem XML. Asume all files ran with same mass error
          String firstFile = xTandemOutputFiles.get(0);
          // Only the first file is parsed for search parameters. An empty list fails at get(0)
          // before this point.
          XTandemFile xfile = new XTandemFile(firstFile);
          // These defaults remain when the first file has no spectra. cleavageSite then stays
          // null, which makes formatPep return peptides uncoloured.
          double fragmentMassError = -0.3;
          String massErrorUnit = "Da";
          String cleavageSite = null;
          if ( xfile.getSpectraList() != null &&
               xfile.getSpectraList().size() > 0 ) 
          {           
              // The sign is flipped, so a monoisotopic mass error of 0.4 is written into the page
              // as -0.4.
              fragmentMassError =  - xfile.getInputParameters().getSpectrumMonoIsoMassError();
              massErrorUnit =  xfile.getInputParameters().getSpectrumMonoIsoMassErrorUnits();
              // Any unit containing "da" in any letter case, such as "Daltons", becomes "Da".
              // Other units pass through unchanged.
              if (massErrorUnit.toLowerCase().contains("da"))
                  massErrorUnit = "Da";
              cleavageSite = xfile.getInputParameters().getProteinCleavageSite();
          }
          
          html += "<label>Fragment mass error</label><input id='fragmentMassError' value='" + fragmentMassError + "'>\n";
          html += "<label>Unit</label><input id='massErrorUnit' value='" + massErrorUnit + "'>\n";
          html += cleavageSite != null ? "<label>Cleavage site: " + cleavageSite + "\n" : "";
          html += "<div style='height:40%;overflow:auto'>\n";
          MultiThreadJob threadsJob = new MultiThreadJob();
          
          for(String xTandemOutputFile : xTandemOutputFiles) {
              // Every thread gets the cleavage site read from the first file, whatever its own
              // file's parameters say.
              XTandemReportThread reportThread = new XTandemReportThread(xTandemOutputFile, cleavageSite);
              threadsJob.submitTask(reportThread);
          }

          // Each result is cast back to XTandemReportThread, so only that type may be submitted to
          // this job.
          List<Runnable> threadResults = threadsJob.getResults();
          for(Runnable threadResult : threadResults) {
              XTandemReportThread reportThread =(XTandemReportThread) threadResult;
              if(reportThread.succeeded()) {
                html += reportThread.getGeneratedHtml();
              }
              else {
                // A failed file contributes only its exception message in place of a table.
                html += reportThread.getError();
              }
          }
          
          html += "</div><br/>";
          
          // Iframe for the results
          html += "<iframe name='psm_iframe' style='height:50%;width:100%' frameBorder='0' seamless='seamless' src=''></iframe>";
          
          // html end
          html += "</body></html>";
          
          writerHtml.write(html);
      }finally{
          if(writerHtml != null){
              writerHtml.close();
          }
      }
  }
  
  private String getPSMViewerStyle() throws IOException {
      // The stylesheet is read from the classpath at every call and inserted verbatim into the
      // style element.
      InputStream psmViewerCSS = getClass().getResourceAsStream("/com/mitaren/masscomb/resources/psmViewer.css");
      String psmViewerCSSString = Utils.file2String(psmViewerCSS);
      return psmViewerCSSString;
  }  	

  private String getPSMViewerScript() throws IOException {
      // The viewer script is read the same way and inserted inside the script element in the page
      // head.
      InputStream psmViewerJS = getClass().getResourceAsStream("/com/mitaren/masscomb/resources/psmViewer.js");
      String psmViewerJSString = Utils.file2String(psmViewerJS);
      return psmViewerJSString;
  }  	  

  /**
   * Each instance renders the table for one result file. Its outcome is read through succeeded,
   * getGeneratedHtml and getError once the job has run it.
   */
  public static class XTandemReportThread extends Thread {
    
    private String xTandemOutputFile;
    private String resultHtml = "";
    /**
     * This is set to true only when run finishes without an exception, so it is false both before
     * run and after a failure.
     */
    private boolean succeeded = false;
    private Exception error = null;
    private String cleavageSite = null;
    
    public XTandemReportThread(String xTandemOutputFile, String cleavageSite) {
      this.xTandemOutputFile = xTandemOutputFile;
      // An empty cleavage site is stored as null, which formatPep treats as having no rule.
      if (cleavageSite != null && cleavageSite.length() > 0)
        this.cleavageSite = cleavageSite;
    }
    
    public String getError() {
      // Returns an empty string when no exception was caught.
      if (error != null)
        return error.getMessage();
      return "";
    }
    
    public String getGeneratedHtml() {
      return resultHtml;
    }
    
    public boolean succeeded() {
      return succeeded;
    }
    
    public void run() {
      try {
        String simpleFileName = new File(xTandemOutputFile).getName();
        XTandemFile xfile = new XTandemFile(xTandemOutputFile);
        if ( xfile.getSpectraList() == null ||
             xfile.getSpectraList().size() == 0 ) {
          // A file without spectra still counts as a success and yields a one-line notice instead
          // of a table.
          resultHtml += "<a>No results in X!Tandem output " + simpleFileName + "</a>";
        }
        else {
          resultHtml += "<h3>Summary of peptides found for " + simpleFileName + "</h3>" +
              "<table class='customTable'>\n" +
              "<tr><th>Pre</th><th>Peptide</th><th>Post</th><th>Protein</th><th>Score</th><th>Expectation value</th><th>Details</th></tr>\n";
  
          List<PeptideSpectrumMatchDetails> peptideDetailsList = XTandemCsvOutput.getXTandemPSMDetails(xfile);
          for( int i = 0; i < peptideDetailsList.size(); i++) {
            PeptideSpectrumMatchDetails peptideDetails = peptideDetailsList.get(i);
            
            // A missed-cleavage count above zero is shown in red, while zero is shown plain.
            String details =  "Missed cleavage sites=" + (peptideDetails.missedCleavageSites > 0 ? 
                "<a style='color:red'>" + peptideDetails.missedCleavageSites + "</a>"  :
                                          peptideDetails.missedCleavageSites);
            details += ";";
            // The peptide, the stored matched spectrum text and the precursor charge are placed
            // inside single-quoted JavaScript arguments without escaping. The arguments are
            // followed by two nulls, the iframe name and the clicked row.
            String onclickAction = "showPeptideSpectrumMatch('" + 
                peptideDetails.peptide + "','" + peptideDetails.peaklistMatchedSpectrum + "','" + 
                peptideDetails.precursorZ + "',null,null"  + "," + 
                "'psm_iframe', this)";
            // The Pre column formats the flank with the peptide as its following sequence and no
            // missed-cleavage marking. The Peptide column formats the peptide against the
            // downstream flank with marking on.
            resultHtml += "<tr onclick=\"" + onclickAction + "\">"+
                          "<td>"+ formatPep(peptideDetails.pre,peptideDetails.peptide,false) +"</td>" +
                          "<td>"+ formatPep(peptideDetails.peptide,peptideDetails.post,true) +"</td>" +
                          "<td>"+ formatPost(peptideDetails.post) +"</td>" +
                          "<td>"+ peptideDetails.proteinAccession +"</td>" +
                          "<td>"+ peptideDetails.score +"</td>" +
                          "<td>"+ peptideDetails.expectationValue +"</td>" +
                          "<td>" +
                              details +
                          "</td></tr>\n";
          }
          resultHtml += "</table></br>\n";
        }
      } catch (Exception e) {
        // Any exception ends processing of this file. The partial HTML built so far is kept but is
        // not used, because succeeded stays false.
        error = e;
        return;
      }
      succeeded = true;
      return; // no exception
    }
    
    
    
    /**
     * Expects a cleavage rule of two parts split by "|", for example "[KR]|{P}". With peptide
     * "AKLR" and postSeq "GS", K inside the peptide is coloured red. The final R is coloured green
     * because R is a site, the constraint starts with "{" and it does not contain G. Both postSeq
     * and peptide must be non-empty, or charAt throws and the whole file fails in run.
     */
    private String formatPep(String peptide, String postSeq, boolean lookForMissCleavages)
    {
        if ( cleavageSite == null ||
             cleavageSite.split("\\|").length != 2 )
          return peptide;
        String postAA = postSeq.charAt(0) + "";
        String sites = cleavageSite.split("\\|")[0];
        String constraint = cleavageSite.split("\\|")[1];
        
        // A site group that is not in square brackets, or that starts with X, leaves the peptide
        // uncoloured.
        if ( !sites.startsWith("[") || sites.charAt(1) == 'X')
          return peptide;
        // The variable holds every residue except the last, which is handled separately below.
        String peptideExceptFirstAndLastAA = peptide.substring(0,peptide.length()-1);
        String lastAA = peptide.charAt(peptide.length()-1) + "";
        
        if (lookForMissCleavages) {
          // Color missed cleavages
          for( int i = 1; i < sites.length()-1; i++) {
            String site = sites.charAt(i) + "";
            peptideExceptFirstAndLastAA = peptideExceptFirstAndLastAA.replaceAll(site, "<a style='color:red'>" + site + "</a>");
          }
        }
        if ( sites.contains(lastAA) ) {
          // End of peptide is a possible cleavage site 
          if ( constraint.startsWith("{")) {
            // Incomplete
            if ( constraint.contains(postAA) )
              lastAA =  "<a style='color:red'>"+ lastAA + "</a>";
            else   // cleavage site OK, colour green
              lastAA =  "<a style='color:green;font-weight:bold;text-decoration:underline'>"+ lastAA + "</a>";
          }
          else {  // Constraint ends with "]". Complete
            // With any other constraint, a listed following residue or an X in the constraint
            // gives green, and anything else gives red.
            if ( constraint.contains(postAA) || 
                 constraint.contains("X"))  // cleavage site OK, colour green
              lastAA =  "<a style='color:green;font-weight:bold;text-decoration:underline'>"+ lastAA + "</a>";
            else  // Not in the list of allowed residues
              lastAA =  "<a style='color:red'>"+ lastAA + "</a>";
          }
        }
        else
          lastAA =  "<a style='color:red'>"+ lastAA + "</a>";
        
        return peptideExceptFirstAndLastAA + lastAA;
    }
    private String formatPre(String value) {
        int size = value.length();
        if (size>1) {
            value = "<a style='color:gray'>"+ value.substring(0, size-1) + "</a><b>" + value.charAt(size-1) + "</b>";
        }
        return value;
    }
    /**
     * For a flank longer than one character, the first residue is bold and the rest grey. For
     * example, "GSTK" becomes a bold G followed by grey "STK". Values of one character or empty
     * values are returned unchanged.
     */
    private String formatPost(String value) {
        int size = value.length();
        if (size>1) {
            value = "<b>" + value.charAt(0) + "</b><a style='color:gray'>"+ value.substring(1, size) + "</a>";
        }
        return value;
    }
  }
}
