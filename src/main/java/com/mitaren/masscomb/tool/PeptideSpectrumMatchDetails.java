/*
 * Holds the details of one peptide-to-spectrum match, and can store the matched spectrum as one
 * text block of "m/z intensity" pairs.
 */
package com.mitaren.masscomb.tool;

public class PeptideSpectrumMatchDetails {
    String peptide; 
    
    String proteinDescription;
    String proteinAccession;
    int proteinLength;

    /**
     * Starts empty and grows with each addXtandemFormattedSpectrum call.
     */
    String peaklistMatchedSpectrum = "";         //the filled spectrum
    double precursorZ = Double.NaN;
    
    double score = 0;    //main score
    
    public String pre;  //flanking residues
    public String post; //flanking residues
    
    public int bIons; 
    public int yIons; 

    public int missedCleavageSites;
    
    public double expectationValue;
    
    public void addXtandemFormattedSpectrum(String mzValues, String intensityValues) {
        // Each single space or newline is a separator, so two separators in a row produce an empty
        // token.
        String [] mzValuesList = mzValues.split("\\s|\\n");
        String [] intensityValuesList = intensityValues.split("\\s|\\n");
        
        for(int i=0; i<mzValuesList.length; i++) {
            // Pairs values by index, e.g. "100.1 200.2" with "5 7" gives "100.1 5\n200.2 7\n",
            // where each \n is a literal backslash and n; the intensity list needs at least as
            // many tokens as the m/z list.
            peaklistMatchedSpectrum += mzValuesList[i] + " " + intensityValuesList[i] + "\\n";
        }
    }
}
