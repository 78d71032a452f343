/*
 * Produces pictures of mass spectrometry data and an HTML page that links them. The constructor
 * loads the tool parameters from an XML file through JAXB. runTool() then takes one of two routes:
 * LC-MS/MS data or APML input is drawn as intensity heat maps, one per source, while other data is
 * passed to MsPictureThread, with one thread per file. For a file set, all threads are started
 * before any is joined, and the first failure found while joining aborts the run. The collected
 * picture names are written into the page at outputFile only if no step threw.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;
import com.mitaren.jaxb.JaxbUtils;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.AttributeType;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.ObjectFactory;
import com.mitaren.masscomb.parsers.toolparameters.jaxb.Program;
import com.mitaren.masscomb.tool.experimental.CoverageHeatMapPlotter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.InputUtils;
import syvara.parsers.apml.jaxb.Apml;

/**
 * Wrapper of the MSPicture tool.
 */
public class MsPictureWrapper {
    /**
     * runTool compares the grouping argument exactly against FILE_TYPE_SINGLE; any other value,
     * including FILE_TYPE_SET, takes the file-set branch.
     */
    public static final String FILE_TYPE_SINGLE = "single";
    public static final String FILE_TYPE_SET = "fileSet";
    
    private String ioFileType; // single, fileSet
    private String inputFile;
    private String inputFormat;
    private String outputFile;
    private String picturesPath;

    /**
     * Parsed once in the constructor and read by each branch of runTool for its attribute list.
     */
    private Program programParameters;
    
    /**
     * The parameters file is unmarshalled here, so a missing or invalid file fails at construction
     * with JAXBException, before any tool runs.
     */
    public MsPictureWrapper(String parametersFile, String inputFile, String outputFile, String picturesPath, String fileGrouping, String inputFormat) throws JAXBException, IOException {
        Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Program.class,new ObjectFactory()); 
        programParameters = (Program)unmarshaller.unmarshal(new File(parametersFile));
        this.inputFile = inputFile;
        this.inputFormat = inputFormat;
        this.ioFileType = fileGrouping;
        this.outputFile = outputFile;
        this.picturesPath = picturesPath;
    }

        
    public void runTool() throws Exception {
        List<MsPictureThread> msPictureThreads = new ArrayList<MsPictureThread>();
        List<String> pictureFiles = new ArrayList<String>();
                
        if (ioFileType.equals(FILE_TYPE_SINGLE)) {
            String spectrumFile;
            List<AttributeType> attributesList = programParameters.getParameters().getAttribute();
            // A missing data_type attribute yields "" and so does not count as LC-MS/MS; either
            // condition alone selects the heat-map route.
            if (getAttributeValue("data_type", attributesList).equalsIgnoreCase("LC-MS/MS") || inputFormat.equalsIgnoreCase("apml")) { // the msPicture tool is not suitable for drawing LC-MS/MS data: either apml input or mzdata with of datatype = LC-MS/MS
                pictureFiles = getPicturesUsingOwnPlotting(inputFile);
            } else {
                spectrumFile = inputFile;
                MsPictureThread msPictureThread = new MsPictureThread(attributesList, spectrumFile, picturesPath);
                msPictureThread.start();
                // join() is needed before succeeded(), because threadError is only filled in by
                // run() on the worker thread.
                msPictureThread.join();
                if (!msPictureThread.succeeded()) throw new RuntimeException(msPictureThread.getError());
                if (!(new File(msPictureThread.getOutputFileFullPath()).exists())) {
                    throw new RuntimeException("Picture file not generated (check if your data is MS1 level data)");
                }
                pictureFiles.add(msPictureThread.getResultFile());
            }
            
        } else { // FILE_TYPE_SET: 
            
            // Create one thread per spectra file to generate de pictures
            FileSet inputFileSet = new FileSet(inputFile);
            // The set's own descriptor file is removed from the list so that it is not handed to
            // mspicture as a spectra file.
            inputFileSet.excludeFileName("fileSetFile.xml");
            try {
                for (int i=0;i<inputFileSet.getFileNames().size();i++) {
                    String spectrumFile = inputFileSet.getFileNames().get(i);
                    List<AttributeType> attributesList = programParameters.getParameters().getAttribute();
                    MsPictureThread msPictureThread = new MsPictureThread(attributesList, spectrumFile, picturesPath);
                    msPictureThreads.add(msPictureThread);
                    // Every thread is started in this loop before any join, so the external tool
                    // runs on all files at the same time.
                    msPictureThread.start();
                }
                
                // Join threads and collect results
                for (int i=0;i<msPictureThreads.size();i++) {
                    MsPictureThread msPictureThread = msPictureThreads.get(i);
                    // Threads are joined in start order, and the first failed one throws; threads
                    // that have not been joined yet are left running.
                    msPictureThread.join();
                    if (!msPictureThread.succeeded()) throw new RuntimeException(msPictureThread.getError());
                    pictureFiles.add(msPictureThread.getResultFile());
                }
            } finally {
                // Runs whether the loop succeeds or throws.
                inputFileSet.cleanUp();
            }
        }
                
        // Reached only when every picture was produced without an exception; each list entry is a
        // bare file name or, from the heat-map route, an ERROR message.
        writeHTMLOutput(pictureFiles);
    }
    
    /**
     * Returns the value of the first attribute whose name matches exactly, or "" when none does.
     */
    private String getAttributeValue(String attributeName, List<AttributeType> attributesList) {
        String result = "";
        for (int i=0;i<attributesList.size();i++) {
            AttributeType attribute = attributesList.get(i);
            if (attribute.getAttributeName().equals(attributeName)) {
                result = attribute.getValue();
                break;
            }
        }
        return result;
    }
    
    
    private List<String> getPicturesUsingOwnPlotting(String inputFile) throws JAXBException {
        Unmarshaller unmarshaller = JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory());
        Apml apml = (Apml)unmarshaller.unmarshal(new File(inputFile));
        
        // Features are grouped below by sourceName, so each source gets its own heat map; the
        // HashMap means the order of pictures on the page is not fixed.
        List<AnnotatedFeatureCoordinate> parsedFeatures = InputUtils.parseApmlPeaks(apml, null);
        
        Map<String,List<AnnotatedFeatureCoordinate>> featuresPerSourceMap = new HashMap<String,List<AnnotatedFeatureCoordinate>>();
        for (AnnotatedFeatureCoordinate parsedFeature: parsedFeatures) {
            List<AnnotatedFeatureCoordinate> features = featuresPerSourceMap.get(parsedFeature.sourceName);
            if (features==null) {
                features = new ArrayList<AnnotatedFeatureCoordinate>();
                featuresPerSourceMap.put(parsedFeature.sourceName, features);
            }
            features.add(parsedFeature);
        }
        
        List<String> result = new ArrayList<String>();
        for (String key: featuresPerSourceMap.keySet()) {
            List<AnnotatedFeatureCoordinate> parsedFeaturesForSource = featuresPerSourceMap.get(key);
            CoverageHeatMapPlotter heatMapPlotter = new CoverageHeatMapPlotter(parsedFeaturesForSource, false);
            // File.getParent() returns null when outputFile has no directory part.
            String workingDir = new File(outputFile).getParent();
            String plotFile = heatMapPlotter.writeCoverageHeatMapPlot(workingDir, picturesPath, "Intensity heat map [" + key + "]");                      
            
            // A plot result that starts with ERROR is kept unchanged, so the message ends up in
            // the list instead of a picture name.
            if (plotFile.startsWith("ERROR")) {
                result.add(plotFile);
            } else {                
                // Only the name is kept, so the HTML links resolve relative to the page.
                result.add(new File(plotFile).getName());
            }
        }
        return result;
    }
    
    
    /**
     * Writes one page with a count row and one 300x300 thumbnail per entry; each thumbnail links
     * to the same relative name.
     */
    private void writeHTMLOutput(List<String> pictureFiles) throws IOException {
        FileWriter writerHtml = null;
    
        // Write an html page linking all generated pictures
        try {
            writerHtml = new FileWriter(outputFile);
        
            String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">" + 
                          "<h3>Pictures of the MS data</h3>" +
                          "<table style='border=0;font-size:12'>\n" +
                          "<tr><td>Nr files: </td><td>" + pictureFiles.size() + 
                          "</td><td>(total nr MS1 level data files)</td></tr>\n" + 
                          "</table></br>\n";
            
            for (int i=0;i<pictureFiles.size(); i++) { 
                html += "<a href='" + pictureFiles.get(i) + "' target='_blank'>" + 
                        "<img style='border:1px solid #021a40; width: 300px; height: 300px;' src='" + pictureFiles.get(i) + "'></img></a>\n";                
            }
                      	
            html += "</body></html>";     
            writerHtml.write(html);
        } finally {
            // Closing in finally releases the file even if building or writing the page throws.
            if (writerHtml != null) {
                writerHtml.close();
            }
        }
    }
}
