/*
 * Runs X!Tandem for one spectra file on its own thread. run first writes an X!Tandem XML parameter
 * file from the tool attributes; this is also where xTandemLocation is set when an xtandemLocation
 * attribute is present. It then builds and executes the tandem.exe command. Any exception is kept
 * as text in threadError rather than leaving the thread, and callers read succeeded, getError and
 * getXTandemResultFile after the thread ends. Two helpers turn the placeholder tokens used in the
 * tool XML back into X!Tandem syntax.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.AttributeType;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class XTandemThread extends Thread {
  private String xTandemLocation = null;  // set while the parameters file is generated in run()
  private List<AttributeType> attributesList;
  private String spectraFile;
  private String xTandemOutputFile;
  /**
   * An empty string means no error, and succeeded relies on that.
   */
  private String threadError = "";
  /**
   * This stays null if run fails before or while the parameter file is written.
   */
  private String xTandemParametersFile = null;
  
  public XTandemThread(List<AttributeType> attributesList, String spectraFile, String xTandemOutputFile) 
  {
      this.attributesList = attributesList;
      this.spectraFile = spectraFile;
      this.xTandemOutputFile = xTandemOutputFile;
  }
  
  public void run() {
    try {
      // This call must come before the null check, because writing the parameters is the only
      // place xTandemLocation gets assigned.
      xTandemParametersFile = translateAttributesToXTandemParameters(attributesList, spectraFile, xTandemOutputFile);
      if (xTandemLocation == null)
        throw new RuntimeException("The xtandemLocation parameter is missing in the configuration");
      
      // The location either ends with "/" or is empty. For example, "/opt/xt/" and spectra
      // "/data/s.mgf" give "/opt/xt/tandem.exe /data/s.mgfxtandemInput.xml".
      String xTandemCommand = xTandemLocation + "tandem.exe " + xTandemParametersFile;

      // On non-Windows systems a relative location gets a "./" prefix
      if(! Utils.isWindows() && ! xTandemLocation.equals("") && ! xTandemLocation.startsWith("/") )
          xTandemCommand = "./" + xTandemCommand;
      
      Utils.execCommand(xTandemCommand,null,true,-1);
    }catch(Exception e) {
      // Falls back to toString when the exception has no message.
      threadError = e.getMessage() != null ? e.getMessage() : e.toString();
    }
  }
  
  
  private String translateAttributesToXTandemParameters(List<AttributeType> attributesList, 
                                                        String spectrumFile, 
                                                        String xTandemOutputFile) throws IOException {
      // Generate .xml xtandem configuration file from the supplied parameters
      String xTandemFileContents = "<bioml label=\"Parameters according to Galaxy step\">\n";
      // The parameter file sits beside the spectra file. Its name is formed by appending
      // "xtandemInput.xml" with no separator.
      String resultFileName = spectraFile+"xtandemInput.xml";
      for( int i = 0; i < attributesList.size(); i++) {
        AttributeType attribute = attributesList.get(i);
        // The database attribute adds a taxon block whose taxonomy list path points back to this
        // same parameter file.
        if ( attribute.getAttributeName().equals("database") )
          xTandemFileContents += xTandemTaxonomyParameter( attribute.getValue(), resultFileName );
        else if ( attribute.getAttributeName().equals("xtandemLocation") ) {
          xTandemLocation = attribute.getValue();
          // Assure location ends with a slash char
          if (xTandemLocation.length() > 0 && !xTandemLocation.endsWith("/"))
            xTandemLocation += "/";
          if ( xTandemLocation == null || xTandemLocation.length() == 0 )
            throw new RuntimeException("Configuration error in the tool XML. The 'xtandemLocation' MUST be set. Contact your Galaxy admin/tool developer");

          // Replace environment variables in the location
          if ( xTandemLocation.contains("$"))
            xTandemLocation = Utils.replaceEnvironmentVariables(xTandemLocation);

          // The default_input.xml inside the X!Tandem folder is listed as the default parameter
          // set.
          xTandemFileContents += xTandemInputParameter( "list path, default parameters", xTandemLocation + "default_input.xml" );
        }
        else if ( attribute.getAttributeName().equals("cleavage_site"))
        {
          String cleavageSiteValue = unescapeCleavageString(attribute.getValue());
          xTandemFileContents += xTandemInputParameter( attribute.getToolSpecificName(), cleavageSiteValue );
        }
        else if ( attribute.getAttributeName().equals("fixed_modifications") ||
                  attribute.getAttributeName().equals("potential_modifications") ||
                  attribute.getAttributeName().equals("refine_potential_modifications")) {

            // Modification values go through both unescape steps. For example, "57.02__at__C"
            // becomes "57.02@C", and "none" becomes empty.
            String massString = unescapeMassString(attribute.getValue());
            massString = unescapeCleavageString(massString);
            xTandemFileContents += xTandemInputParameter( attribute.getToolSpecificName(), massString );
        }
        else
          xTandemFileContents += xTandemInputParameter( attribute.getToolSpecificName(), attribute.getValue() );
      }
      // The spectrum path, output path and disabled output hashing are appended after all
      // attributes, whatever the attribute list contained.
      xTandemFileContents += xTandemInputParameter( "spectrum, path", spectrumFile );
      xTandemFileContents += xTandemInputParameter( "output, path", xTandemOutputFile );
      xTandemFileContents += xTandemInputParameter( "output, path hashing", "no" );
      xTandemFileContents += "</bioml>";
     
      // Any existing file of the same name is overwritten.
      FileWriter result = new FileWriter(resultFileName);
      result.write(xTandemFileContents);
      result.close();
      
      return resultFileName;
  }
  
  private String unescapeMassString(String value) {
    // Replace "__at__" by "@"; "none" means no modifications.
    if (value.equalsIgnoreCase("none"))
        return "";
    
    // The "__at__" replacement runs only when the value contains "__".
    if (value.contains("__")) {
        String result =  value;
        result = result.replaceAll("__at__"   , "@");
        return result;
    }
    return value;
  }
  
  /**
   * For example, "__ob__KR__cb__X__oc__P__cc__" becomes "[KR]X{P}" and then "[KR]|{P}". Values
   * without "__" are returned untouched, including any X between groups.
   */
  private String unescapeCleavageString(String value) {
    // The tool XML uses __ob__, __cb__, __oc__ and __cc__ for [, ], { and } respectively.
    // An X between two residue groups is turned into an OR operation, e.g. [KY]X[P] becomes [KY]|[P].
    if (value.contains("__")) {
        String result =  value;
        result = result.replaceAll("__ob__"   , "[");
        result = result.replaceAll("__cb__"   , "]");
        result = result.replaceAll("__oc__"   , "{");
        result = result.replaceAll("__cc__"   , "}");
        result = result.replaceAll("\\]X\\["   , "\\]|\\[");
        result = result.replaceAll("\\]X\\{"   , "\\]|\\{");
        result = result.replaceAll("\\}X\\["   , "\\}|\\[");
        result = result.replaceAll("\\}X\\{"   , "\\}|\\{");
        return result;
    }
    return value;
  }
  
  
  /**
   * Each parameter becomes one note element of type input, with the name and value inserted as
   * given.
   */
  private String xTandemInputParameter(String parameterName, String parameterValue) {
      return "<note type=\"input\" label=\"" + parameterName + "\">" + parameterValue + "</note>\n";
  }
  
  /**
   * The taxon label "wrapperLocal" is what ties the FASTA file element to the "protein, taxon"
   * parameter written after it.
   */
  private String xTandemTaxonomyParameter(String fastaDatabase, String thisXTandemConfigFileName){
       String result = 
           "<taxon label=\"wrapperLocal\">\n"   +
           "<file format=\"peptide\" URL=\"" + fastaDatabase + "\" />\n" +
           "</taxon>\n" +
           xTandemInputParameter("list path, taxonomy information", thisXTandemConfigFileName) +
           xTandemInputParameter("protein, taxon", "wrapperLocal");
      
      return result;
  }
  
  public boolean succeeded() {
    // This also returns true before run has executed, so it is meaningful only after the thread
    // has ended.
    if (threadError.length() == 0)
     return true;
    return false;
  }
  
  public String getError() {
    return "Error processing file " + spectraFile + " . Error details: " + threadError;
  }
  
  public String getXTandemResultFile() {
    // Returns null after a failure, so callers can tell a missing result from a path.
    if ( succeeded() )
      return xTandemOutputFile;
    return null;
  }

  /**
   * This is null until run has written the parameter file.
   */
  public String getXTandemParametersFile() {
    return xTandemParametersFile;
  }
}
