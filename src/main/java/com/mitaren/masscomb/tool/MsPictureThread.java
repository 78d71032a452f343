/*
 * Runs the external mspicture program on one spectra file in its own thread so that several files
 * can be processed at once. run() first reads the tool folder from the attribute list, then builds
 * one command line and executes it. Any exception is kept in threadError instead of being thrown,
 * so the caller must join the thread before calling succeeded(), getError() or getResultFile().
 * The expected picture name is derived from the spectra file name, and succeeded() checks that
 * this file exists on disk.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.AttributeType;

import java.io.File;
import java.util.List;

 /**
 * Thread wrapping the execution of a mspicture tool call.
 */
public class MsPictureThread extends Thread {
    
    /**
     * Configuration attributes; only the one named toolLocation is read, and only for the
     * executable's folder.
     */
    private List<AttributeType> attributesList;
    private String spectraFile;
    
    /**
     * Empty means no failure so far; run() and succeeded() write to it and getError() reports it.
     */
    private String threadError = "";
    /**
     * Stays null until translateAttributesToParameters finds a toolLocation attribute, which run()
     * then checks for.
     */
    private String toolLocation = null;
    private String outputFolder;
   
    
    public MsPictureThread(List<AttributeType> attributesList, String spectraFile, String outputFolder) {
        this.attributesList = attributesList;
        this.spectraFile = spectraFile;
        this.outputFolder = outputFolder;
    }
       
    @Override
    public void run() {
        try { 
            // Must come before the null check because this call is what sets toolLocation as a
            // side effect.
            String extraParameters = this.translateAttributesToParameters(attributesList);
            if (toolLocation==null) throw new RuntimeException("The toolLocation parameter is missing in the configuration");
            
            String execExt = "";
            if (Utils.isWindows()) execExt=".exe";
            
            // An empty location gives "mspicture " with no extension; otherwise the folder, name
            // and suffix are joined, e.g. "bin/" on Linux gives "bin/mspicture  --timeScale=0.5
            // --zRadius=1 -o out run1.mzML".
            String toolCommand = toolLocation + "mspicture" + (toolLocation.equals("") ? " " : execExt+" ") + extraParameters + spectraFile;
            // A relative folder on a non-Windows system gets "./" in front, so "bin/" becomes
            // "./bin/mspicture ..."; absolute paths and the empty location are left as they are.
            if (!Utils.isWindows() && !toolLocation.equals("") && !toolLocation.startsWith("/")) toolCommand = "./" + toolCommand;
            Utils.execCommand(toolCommand, null, true, -1);
        } catch(Exception e) {
            // Recording the message instead of rethrowing lets the thread end normally, and the
            // caller reads the failure after join().
            threadError = e.getMessage();
        }
    }
    
    /**
     * Returns the fixed options plus the output folder, starting and ending with a space so it
     * fits between the executable name and the spectra file.
     */
    private String translateAttributesToParameters(List<AttributeType> attributesList) {
        String result = "";
     
        for (int i=0;i<attributesList.size();i++) {
            AttributeType attribute = attributesList.get(i);
            // The loop does not stop at a match, so if several toolLocation attributes are
            // present, the last one wins.
            if (attribute.getAttributeName().equals("toolLocation")) { 
                toolLocation = attribute.getValue();
                // Adds a trailing slash so the folder can be joined directly with "mspicture"; an
                // empty value stays empty.
                if (toolLocation.length()>0 && !toolLocation.endsWith("/")) toolLocation+="/";
            }
        }
        
        // picture size settings
        result += " --timeScale=0.5 --zRadius=1"; 
                
        result += " -o " + outputFolder + " ";
        return result;
    }
    
    
    
    public String getOutputFile(){
        // Only the base name is used, e.g. "/data/run1.mzML" gives "run1.mzML.image..ftms.png".
        String msPictureOutputFile = new File(spectraFile).getName() + ".image..ftms.png";
        return (msPictureOutputFile);
    }
    
    public String getOutputFileFullPath(){
        // Same name as getOutputFile, placed under outputFolder with a "/" separator.
        String msPictureOutputFile = outputFolder + "/" + new File(spectraFile).getName() + ".image..ftms.png";
        return (msPictureOutputFile);
    }
    
    /**
     * Check if the generation of the picture was successful
     */
    public boolean succeeded() {
        // Checks the disk every time it is called, so it must run after the thread has finished.
        if (!(new File(this.getOutputFileFullPath()).exists())) {
            threadError += "\n Picture file not generated (check if your data is MS1 level data)";
        }
        // True only when neither run() nor the file check recorded anything.
        if (threadError.length()==0) return true;
        return false;
    }
    
    public String getError() {
        return "Error processing file " + spectraFile + " . Error details: " + threadError;
    }
    
    /**
     * Returns the name of the generated picture file, or null if the generation failed
     */
    public String getResultFile() {  
        // Returns the bare file name, not the full path, so links built from it are relative.
        if (this.succeeded()) {
            return getOutputFile();
        } else {
            return null;
        }
    }
}
