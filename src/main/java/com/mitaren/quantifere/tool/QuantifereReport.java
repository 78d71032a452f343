/*
 * Builds an HTML quality-control page for protein quantification results: several plots are
 * rendered through RWrapper into the pictures folder, summary counts and average inference scores
 * are gathered, and one HTML file is written that links the plots by file name. writeReport drives
 * the sequence. Each plot method returns either a plot path or a string starting with "ERROR" plus
 * the failure text, and that prefix decides whether the page shows an image or the message. The
 * constructor must run first, because it fixes the absolute working directory and prepares the
 * folders the temporary files and plots go into. The boxplot step also appends counts to the
 * shared logs list, which is printed at the end of the page.
 */
package com.mitaren.quantifere.tool;

import com.mitaren.general.Constants;
import com.mitaren.general.MathUtils;
import com.mitaren.general.RWrapper;
import com.mitaren.general.Utils;
import com.mitaren.quantifere.entities.ERContainer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;

/**
 * This generates the Quantifere HTML report and related plots
 */
public class QuantifereReport {
      
    /**
     * Absolute folder holding the report file; it receives the temporary distance matrix and is
     * the first argument of every RWrapper.
     */
    private String workingDir;    
    private String outReport;   
    /**
     * Folder passed to RWrapper for the plot images; the constructor rejects a null or empty
     * value.
     */
    private String picturesPath;
    /**
     * The caller's list, not a copy; getPeptideCorrelationsBoxPlot appends to it, and writeHTML
     * prints it, so the additions appear in the report.
     */
    private List<String> logsAndWarnings;
    private ERContainer dataInErFormat;
    /**
     * Passed through to the protein inference score calls, both for the summary means and for the
     * score distribution plot.
     */
    private CorrelationCache correlationCache;
    private QuantifereOutput quantifereOutputWriter;        
        
    /**
     * Only its size is used, as the filtered-out count in the summary.
     */
    private List<ProteinView> excludedProteinsList;   
    

    public QuantifereReport(String outReportPath, String outReportPicturesPath, ERContainer dataInErFormat, CorrelationCache correlationCache,
    		QuantifereOutput quantifereOutputWriter, List<ProteinView> excludedProteinsList, List<String> logsAndWarnings) {
        this.outReport=outReportPath;
        if(outReportPicturesPath == null || outReportPicturesPath.length()==0) {
        	throw new RuntimeException("The argument outReportPicturesPath is mandatory for generating the HTML report");
        }
        this.picturesPath = outReportPicturesPath;
        // getAbsoluteFile is applied before getParent so that a bare name such as "report.html"
        // still yields the current directory instead of a null parent.
        this.workingDir=new File(new File(outReportPath).getAbsoluteFile().getParent()).getAbsolutePath();//make sure no relative paths here
        
        this.dataInErFormat=dataInErFormat;
        this.correlationCache=correlationCache;
        this.quantifereOutputWriter = quantifereOutputWriter;
        
        this.excludedProteinsList=excludedProteinsList;        
        
        this.logsAndWarnings = logsAndWarnings;
        
        //make required folders
		Utils.makeOutputFolderStructure(workingDir);
		// Both folders are prepared here, before any plot or temporary file is written into them.
		Utils.makeOutputFolderStructure(picturesPath);
    }

    
    /**
     * Renders the four single plots, then two correlation boxplots, then the statistics, and
     * writes the HTML last, so that it can reference every plot result and the log lines the
     * boxplots add.
     */
    public void writeReport() throws Exception {
    	
    	String plot1=getPatternVariationPlot();
    	// getName keeps only the last path element, e.g. "/out/pics/a.png" becomes "a.png",
    	// because the page links images relative to itself. Error strings stay whole, since
    	// getName would cut a message at any slash.
    	String plot1n = plot1.startsWith("ERROR") ? plot1 : new File(plot1).getName();//get the plot filename (with no prefix)

    	String plotPatternDeviation=getPatternDeviationPerSamplePlot();
    	String plotPatternDeviationName = plotPatternDeviation.startsWith("ERROR") ? plotPatternDeviation : new File(plotPatternDeviation).getName();
    	
    	String plotTIC=getSampleTICPlot();
    	String plotTICName = plotTIC.startsWith("ERROR") ? plotTIC : new File(plotTIC).getName();
    	
    	String plot2=getInferenceScoreDistributionPlot();
    	String plot2n = plot2.startsWith("ERROR") ? plot2 : new File(plot2).getName();

    	
    	//get the sub protein peptide correlation plots
    	List<ProteinView> allProteins = dataInErFormat.getProteinsAsList(true);

    	List<String> plotCorrelationNames = new ArrayList<String>();
    	
    	// These proteins are the only input to both boxplots, so the correlations cover just their
    	// peptides.
    	List<ProteinView> subProteinsList = quantifereOutputWriter.getListOfPrimaryProteinsLinkedToNotEvidencedSecondaryProteins();
    	
    	// The true flag selects correlations from before inference; with the "sub" prefix the plot
    	// is named from "sub_boxplot_true".
    	String plotCorrelationR = getPeptideCorrelationsBoxPlot("sub", subProteinsList, true);
    	plotCorrelationR = plotCorrelationR.startsWith("ERROR") ? plotCorrelationR : new File(plotCorrelationR).getName();//get the plot filename (with no prefix)
    	plotCorrelationNames.add(plotCorrelationR);
    	// The same proteins again with the flag false, giving the after-inference boxplot named
    	// from "sub_boxplot_false".
    	String plotCorrelationS = getPeptideCorrelationsBoxPlot("sub", subProteinsList, false);
    	plotCorrelationS = plotCorrelationS.startsWith("ERROR") ? plotCorrelationS : new File(plotCorrelationS).getName();//get the plot filename (with no prefix)
    	plotCorrelationNames.add(plotCorrelationS);

    	
    	//make a Map to pass all the statistics to the writeHTML method
    	Map<String,String> statsMap = getStatisticsMap();
    	
    	//now write the HTML report using all the plot file names
    	writeHTML(plot1n, plotPatternDeviationName, plotTICName, plot2n, plotCorrelationNames, statsMap);
    	
    }
    
    
    //this will return a map with the statistics shown in the summary of the HTML report
    @SuppressWarnings("unchecked")
	private Map<String,String> getStatisticsMap() throws Exception {
    	// Keys here must match the ones writeHTML reads; a missing key prints as "null" in the
    	// page.
    	Map<String,String> statsMap = new HashMap<String,String>();

    	
    	//count proteins according with classification    	
    	int nrNonAmbPrim = 0;
    	int nrAmbPrim=0;    	
    	int nrNonAmbSec=0;
    	int nrAmbSec=0;
    	String classification = "";
    	// Each protein is looked up in the output writer's group index by accession number, and
    	// its group size decides ambiguity.
    	for(ProteinView protein : dataInErFormat.getProteins()) {
    		classification = protein.getClassification();
    		
    		QuantifereOutput.ProteinGroup pGroup =
    				quantifereOutputWriter.getProteinsAndGroupsIndex().get(protein.getAccessionNum());
    		
    		// A group holding exactly one protein counts as non-ambiguous; there, only
    		// CLASSIFICATION_PRIMARY goes to the primary count and every other classification goes
    		// to the secondary count.
    		if(pGroup.getProteins().size() == 1) {//nonambiguous
    			if(classification.equals(Constants.CLASSIFICATION_PRIMARY)) {
    				nrNonAmbPrim++;
    			} else {//Secondary
    				nrNonAmbSec++;
    			}
    		} else {//ambiguous
    			// In groups of two or more, only CLASSIFICATION_INDISTINGUISHABLE counts as
    			// primary; any other classification goes to nrAmbSec.
    			if( classification.equals(Constants.CLASSIFICATION_INDISTINGUISHABLE)) {
    				nrAmbPrim++;
    			} else {//Secondary
    				nrAmbSec++;
    			}    			
    		}
    		
    	}
    	
    	
    	//Nr of infered secondary proteins and mean inference scores
    	int nrInfered=0;
    	int nrInfered2pep=0;
    	double sumInfScore=0;
    	double sumPepInfScore=0;
    	int nrPepInfered=0;
    	
    	for(ProteinView prot : dataInErFormat.getProteins()) {
    		// Proteins with no inference result are skipped before the string comparison, so they
    		// add to no inference statistic.
    		if(prot.getInferenceResult()==null) {
    			continue;
    		}
    		// Only the exact value "Inferred" counts; every such protein adds its score, and its
    		// inference peptides add to the peptide totals.
    		if (prot.getInferenceResult().equals("Inferred")) {
				nrInfered++;
				int nrInfPep = prot.getInferencePeptides().size();
				// The two-or-more rule counts inference peptides, so a protein with one inference
				// peptide is counted in nrInfered but not here.
				if(nrInfPep >= 2) {
					nrInfered2pep++;
				}
				
				double protScore = prot.getInferenceScore(dataInErFormat, correlationCache);
				sumInfScore += protScore;			
				
				double infpepScore = prot.getSumInferenceScores(dataInErFormat, correlationCache);
				sumPepInfScore += infpepScore;
				
				nrPepInfered += nrInfPep;
			}    			
    	}
    	double meanInferenceScore=0.0d;
    	double meanpepInferenceScore=0.0d;
    	// The protein mean divides by proteins, but the peptide mean divides by the total number
    	// of inference peptides. For example, two proteins with 3 and 1 peptides and summed
    	// peptide scores 2.4 and 0.8 give 3.2 / 4 = 0.80. With no inferred proteins both means
    	// stay 0.0.
    	if(nrInfered>0) {
	    	meanInferenceScore = sumInfScore / nrInfered;
	    	meanpepInferenceScore = sumPepInfScore / nrPepInfered;
    	}
    	
    	//nr of filtered out proteins
    	int nrFilteredOutProts = this.excludedProteinsList.size();    	
    	
    	// "%,d" adds locale grouping separators, e.g. 12345 prints as "12,345" under an English
    	// locale.
    	statsMap.put("nrNonAmbPrim",String.format("%,d", nrNonAmbPrim));
    	statsMap.put("nrAmbPrim",String.format("%,d", nrAmbPrim));
    	statsMap.put("nrNonAmbSec",String.format("%,d", nrNonAmbSec));
    	statsMap.put("nrAmbSec",String.format("%,d", nrAmbSec));
    	statsMap.put("nrInfered",String.format("%,d", nrInfered));
    	statsMap.put("nrInferedWith2OrMorePeps",String.format("%,d", nrInfered2pep));
    	// "%1$,.2f" rounds to two decimals with grouping, e.g. 0.8 prints as "0.80".
    	statsMap.put("avgInferenceScore",String.format("%1$,.2f", meanInferenceScore));
    	statsMap.put("avgPepInferenceScore",String.format("%1$,.2f", meanpepInferenceScore));
    	statsMap.put("nrFilteredOutProts",String.format("%,d", nrFilteredOutProts));
    	
    	return statsMap;
    }
    
       
    /**
     * plot1b is the pattern deviation plot and plot1c the TIC plot; each argument is either a bare
     * file name or an "ERROR" message.
     */
    private void writeHTML(String plot1n, String plot1b, String plot1c, String plot2n, List<String> plotCorrelationNames, Map<String,String> statsMap) throws IOException {
    	
    	// The writer opens before the try, so if opening fails there is nothing to close; the page
    	// is assembled in memory and written in one call.
    	FileWriter fw = new FileWriter(this.outReport);
    	
    	try {
	    	String toWrite = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\"><h3>Summary</h3><table style='border=0;font-size:12'>\n"
	    	+"<tr><td>Nr non-ambiguous primary proteins: </td><td>"+statsMap.get("nrNonAmbPrim")+"</td><td>(total nr of primary proteins that have a set of peptide matches that is unique)</td></tr>\n"
	    	+"<tr><td>Nr ambiguous primary proteins: </td><td>"+statsMap.get("nrAmbPrim")+"</td><td>(total nr of primary proteins that have a set of peptide matches that is not unique)</td></tr>\n"
	    	+"<tr><td>Nr non-ambiguous secondary proteins: </td><td>"+statsMap.get("nrNonAmbSec")+"</td><td>(total nr of secondary proteins that have a set of peptide matches that is unique)</td></tr>\n"
	    	+"<tr><td>Nr ambiguous secondary proteins: </td><td>"+statsMap.get("nrAmbSec")+"</td><td>(total nr of secondary proteins that have a set of peptide matches that is not unique)</td></tr>\n"
	    	+"<tr><td>Nr of infered secondary proteins: </td><td>"+statsMap.get("nrInfered")+"</td><td>()</td></tr>\n"
	    	+"<tr><td>Infered with 2 or more inference peptides: </td><td>"+statsMap.get("nrInferedWith2OrMorePeps")+"</td><td>(Nr of infered secondary proteins with 2 or more inference peptides)</td></tr>\n"
	    	+"<tr><td>Average protein inference score: </td><td>"+statsMap.get("avgInferenceScore")+"</td><td>()</td></tr>\n"
	    	+"<tr><td>Average peptide inference score: </td><td>"+statsMap.get("avgPepInferenceScore")+"</td><td>()</td></tr>\n"
	    	+"<tr><td>Nr of filtered out proteins: </td><td>"+statsMap.get("nrFilteredOutProts")+"</td><td>()</td></tr>\n"
	    	+"</table></br>\n"
	    	
	    	+"<h3>QC: Pattern variation plot</h3></br>\n";
	    	
	    	
	    	// A failed plot shows its error text as a paragraph in place of the image, so the
	    	// report is still written when R fails.
	    	if(plot1n.startsWith("ERROR")) {
	    		toWrite += "<p style='font-size:12'>" + plot1n + "</p>\n";
	    	} else {
	    		// The href and src hold only the file name, so the browser resolves them against
	    		// the report's own folder.
	    		toWrite += "<a href='"+plot1n+"' target='_blank'><img style='border:1px solid #021a40; width: 400px; height: 400px;' src='"+plot1n+"'></img></a>\n";
	    		toWrite += "<p style='font-size:12'>"
	        			+"How this plot can be used for QC: if the plot shows little variation between the patterns of proteins "
	        			+"while significant variation is expected, then it could mean that for example the sample technical variation is overshadowing the "
	        			+"real biological variation present in the samples. The opposite can also occur: the plot shows significant variation between protein "
	        			+"patterns while none is expected. This could be an indication of biological contamination in some samples, or errors in peptide "
	        			+"identification and/or quantification steps preceding Quantifere. As a rule of thumb you can expect N^2 clusters in this plot if N is your number of experimental "
	        			+"conditions and the quantification is good. </p>\n";    		
	    	}
	            	
	    	
	    	// This section shows two plots side by side, then one shared explanation of both.
	    	toWrite += "<h3>Pattern Deviation Per Sample and Sample TIC</h3></br>\n"; 
	    	if(plot1b.startsWith("ERROR")) {
	    		toWrite += "<p style='font-size:12'>" + plot1b + "</p>\n";
	    	} else {
	    		toWrite += "<a href='"+plot1b+"' target='_blank'><img style='border:1px solid #021a40; width: 400px; height: 400px;' src='"+plot1b+"'></img></a>\n";    		
	    	}    	
	    	if(plot1c.startsWith("ERROR")) {
	    		toWrite += "<p style='font-size:12'>" + plot1c + "</p>\n";
	    	} else {
	    		toWrite += "<a href='"+plot1c+"' target='_blank'><img style='border:1px solid #021a40; width: 400px; height: 400px;' src='"+plot1c+"'></img></a>\n";    		
	    	}
	    	
	    	toWrite += "<p style='font-size:12'>The first plot shows the normalized quantification data versus the raw quantification data and "
	    			+ "how much variation there is on average between the sibling protein-specific peptides (ideally there is none). " 
	    			+ " Large variations could be an indication of larger errors in the quantification data, possibly due to normalization errors "
	    			+ " or other errors in the quantification or identification process. Tip: one possibility is to run Quantifere again after "
	    			+ " removing the worse samples.    " 
	    			+ "</p>\n"
	    			+ "  <p style='font-size:12'> (*) The second plot is a Total Ion Count for each sample by summing the "
	    			+ " intensities of all features at each sample. But it is a 'pseudo-TIC' in the sense that it counts only the " 
	    			+ " ions that have been identified with a peptide sequence. " 
	    			+ "</p>\n";

	    	
	        	
	    	toWrite += "<h3>Protein inference score distribution</h3></br>\n";
	    	if(plot2n.startsWith("ERROR")) {
	    		toWrite += "<p style='font-size:12'>" + plot2n + "</p>\n";
	    	} else {
	    		toWrite += "<a href='"+plot2n+"' target='_blank'><img style='border:1px solid #021a40; width: 400px; height: 400px;' src='"+plot2n+"'></img></a>\n";
	    	}
	    	
	    	
	    	toWrite += "<h3>Peptide correlations plot</h3></br>\n";
			// The boxplots come in the order writeReport added them, before and then after
			// inference, each an image or an error.
			for(String pCN : plotCorrelationNames) {
				if(pCN.startsWith("ERROR")) {
					toWrite +=  "<p style='font-size:12'>" + pCN + "</p>\n";
				} else {
					// Unlike the other images, the boxplots get no fixed width or height and show
					// at their own size.
					toWrite += "<a href='"+pCN+"' target='_blank'><img style='border:1px solid #021a40; ' src='"+pCN+"'></img></a>\n";
				}
			}
	    	toWrite += "<p style='font-size:12'>NB: correlations calculated using only protein-specific peptide matches. </p>\n";

			
	    	// Log entries are joined with line breaks; this includes the counts added while
	    	// building the boxplots.
	    	toWrite += "<h3>Other tool log/stats/warnings</h3></br>\n"
	    			+ "<p style='font-size:12'>\n" + Utils.listToString(logsAndWarnings, "</br>\n") + "</p></br>\n";
	    	
	    	
	    	toWrite += "</body></html>";
	    	
    		fw.write(toWrite);
    	} finally {
    		if(fw!=null) {
    			fw.close();
    		}
    	}
    	
    }
    
    
  
    /*-- FIRST PLOT: protein pattern correlations as distances --*/    
    private String getPatternVariationPlot() throws Exception {
    	
    	// The temporary matrix file name includes the report's file name, so reports written to
    	// the same folder do not overwrite each other's matrix.
    	String outReportFilename=new File(outReport).getName();
    	
    	String tmpFileName=workingDir+"/outReport_distances_tmp_" + outReportFilename+".txt";
    	FileWriter fw = new FileWriter(tmpFileName);
    	try {
	    	// Writes a square distance matrix, one row per protein with quantification data;
	    	// columns skip the same proteins in the same list order, so rows and columns line up.
	    	for(ProteinView p1View : dataInErFormat.getProteinsAsList(false)) {
	    		if(!p1View.hasQuantificationData(dataInErFormat)) {
	    			continue;
	    		}	    		
	    		for(ProteinView p2View : dataInErFormat.getProteinsAsList(false)) {
	    			// The diagonal is written as 0 before the quantification check; the row
	    			// protein already passed that check.
	    			if(p1View.equals(p2View)) {
	    				fw.write("0 ");	    				
	    			} else {
	    				if(!p2View.hasQuantificationData(dataInErFormat)) {
	    					continue;
	    				}
	    				double corr;
	    				// When both patterns are all zeros or NaN, correlation is set to 1
	    				// (distance 0). When only one is, it is set to 0 (distance 1). Only
	    				// otherwise is the correlation computed.
	    				if(Utils.allZerosOrNaN(p1View.getUncorrectedProteinIntensityPattern(dataInErFormat)) && 
	    						Utils.allZerosOrNaN(p2View.getUncorrectedProteinIntensityPattern(dataInErFormat))) {
	    					//if all intensities of both are zeroes or NaN then they are equal
	    					corr = 1d;
	    				} else if(Utils.allZerosOrNaN(p1View.getUncorrectedProteinIntensityPattern(dataInErFormat)) || 
	    						Utils.allZerosOrNaN(p2View.getUncorrectedProteinIntensityPattern(dataInErFormat))) {
	    					//if only one of them is all zeroes or NaN then we can declare them as different
	    					corr = 0d;
	    				} else {
	    					//the rest is normal computing
		    	    		corr = MathUtils.getCorrelation(p1View.getUncorrectedProteinIntensityPattern(dataInErFormat), p2View.getUncorrectedProteinIntensityPattern(dataInErFormat) ,true);
	    				}	    	    			    			
	    	    		// Distance is one minus correlation, e.g. a correlation of 0.75 becomes
	    	    		// 0.25, so similar patterns sit close together.
	    	    		double d = 1 - corr;
	    	    		fw.write(d+" ");
	    			}	    			
	    		}
	    		fw.write("\n");
	    	}
    	} finally {
    		fw.close();
    	}
    	
    	String outVal;
    	try {			    	
	    	// RWrapper gets the working folder for its inputs and the pictures folder for the
	    	// plot; the naming prefix sets the image file name.
	    	RWrapper rw = new RWrapper(workingDir, picturesPath, "R");
	    	rw.setPlotFileNaming("pattern_similarity_distance");
	    	outVal = rw.cmdScaleAndPlot(tmpFileName, 0, 0, "Protein quantification pattern similarity", "Pattern similarity distance", 
	    			"Pattern similarity distance", 600, 600, true, true);
    	} catch(Exception e) {
			String msg = e.getMessage();
			if(msg==null) {
				// When the exception has no message, the stack trace is used so that the page
				// still says why the plot is missing.
				msg = Utils.getStackTraceString(e);
			}						
			// "ERROR" is joined directly to the message; writeHTML and writeReport detect failure
			// only by this prefix.
			outVal = "ERROR" + msg;
		}
    	return outVal;
    }

    /*-- SECOND PLOT: protein inference score distribution --*/
    private String getInferenceScoreDistributionPlot() throws Exception {
    	List<RWrapper.RSeries> sList = new ArrayList<RWrapper.RSeries>();
    	
    	RWrapper.RSeries s1 = new RWrapper.RSeries();
    	s1.type=2;
    	s1.color="black";
    	s1.legendLabel="inference score";
    	// The scores come only from secondary proteins marked "Inferred"; the array is empty when
    	// there are none.
    	double[] inferenceScores = this.getProteinInferenceScores();    		
    	s1.dataFile=Utils.printArray(inferenceScores, "", true);
    	sList.add(s1);
    	
    	String outVal;
    	try {
			RWrapper rw = new RWrapper(workingDir, picturesPath, "R");
			// These settings shape only this density plot; each RWrapper here is created fresh, so
			// settings do not carry over between plots.
			rw.showZscoreColoring=true;
			rw.setPlotSize(400,400);
			rw.setLegendPosition(2);
			rw.setPlotType(1);
	    	rw.setPlotFileNaming("scoreDistrib_plot");
	    	
	    	outVal = rw.plotSeries(sList, "Protein inference scores distribution", "secondary protein inference score", "density");
		} catch(Exception e) {
			String msg = e.getMessage();
			if(msg==null) {
				msg = Utils.getStackTraceString(e);
			}						
			outVal = "ERROR" + msg;
		}
    	return outVal;
    	
    }
    
    //THIRD PLOT: average pattern deviations per sample before and after normalization
    private String getPatternDeviationPerSamplePlot() throws Exception {
    	List<RWrapper.RSeries> sList = new ArrayList<RWrapper.RSeries>();

    	//raw intensities serie
    	RWrapper.RSeries s_raw = new RWrapper.RSeries();
    	s_raw.type=2;
    	s_raw.color="red";
    	s_raw.legendLabel="raw intensities";
    	// The string argument chooses the intensity kind; "getIntensity" gives the raw series and
    	// "getNormalizedIntensity" the normalized one, drawn in red and blue on one plot.
    	s_raw.dataFile=Utils.printMatrix(quantifereOutputWriter.getAveragePatternDeviationForProteSpecificPeptides("getIntensity"), "", true);//the first arg are the data of the series
    	sList.add(s_raw);
    	

    	//normalized intensities serie    	
    	RWrapper.RSeries s_norm = new RWrapper.RSeries();
    	s_norm.type=2;
    	s_norm.color="blue";
    	s_norm.legendLabel="normalized intensities";
    	// Both series come from the same method, which differs only in the intensity argument, so
    	// the two curves compare normalization directly.
    	s_norm.dataFile=Utils.printMatrix(quantifereOutputWriter.getAveragePatternDeviationForProteSpecificPeptides("getNormalizedIntensity"), "", true);    	
    	sList.add(s_norm);
    	    	    	
    	String outVal;
    	try {			
			RWrapper rw = new RWrapper(workingDir, picturesPath, "R");
			rw.setPlotSize(400,400);
			rw.setLegendPosition(2);
	    	rw.setPlotFileNaming("pattern_deviation_per_sample");
	    	
	    	outVal= rw.plotSeries(sList, "Pattern Deviation Per Sample", "samples", "pattern deviation");
		} catch(Exception e) {
			String msg = e.getMessage();
			if(msg==null) {
				msg = Utils.getStackTraceString(e);
			}						
			outVal = "ERROR" + msg;
		}
		
    	return outVal;   
 
    }        
    
    //FOURTH PLOT: sample TIC before and after normalization   
    private String getSampleTICPlot() throws Exception {
    	List<RWrapper.RSeries> sList = new ArrayList<RWrapper.RSeries>();

    	//raw intensities serie
    	RWrapper.RSeries s_raw = new RWrapper.RSeries();
    	s_raw.type=2;
    	s_raw.color="red";
    	s_raw.legendLabel="raw intensities";
    	// Per-sample summed intensities, raw first and normalized second, in the same red and blue
    	// scheme as the deviation plot.
    	s_raw.dataFile=Utils.printMatrix(quantifereOutputWriter.getSampleTIC("getIntensity"), "", true);
    	sList.add(s_raw);
    	

    	//normalized intensities serie    	
    	RWrapper.RSeries s_norm = new RWrapper.RSeries();
    	s_norm.type=2;
    	s_norm.color="blue";
    	s_norm.legendLabel="normalized intensities";
    	s_norm.dataFile=Utils.printMatrix(quantifereOutputWriter.getSampleTIC("getNormalizedIntensity"), "", true);
    	sList.add(s_norm);

    	   	
		String outVal;
    	try {		    	
	    	RWrapper rw = new RWrapper(workingDir, picturesPath, "R");
	    	rw.setPlotSize(400,400);
	    	rw.setLegendPosition(2);
	    	rw.setPlotFileNaming("sample_tic");
	    	
	    	outVal= rw.plotSeries(sList, "Sample TIC(*)", "samples", "TIC");
		} catch(Exception e) {
			String msg = e.getMessage();
			if(msg==null) {
				msg = Utils.getStackTraceString(e);
			}						
			outVal = "ERROR" + msg;
		}

		return outVal;
    }    
    
    private double[] getProteinInferenceScores() throws Exception {
    	List<Double> iScoresList = new ArrayList<Double>();//we compute this to find out the arrays length
    
    	for(ProteinView protein : dataInErFormat.getProteins()) { 
    		// Only secondary proteins with result "Inferred" are kept, matching the proteins
    		// counted in nrInfered.
    		if(protein.getClassification().equals("Secondary") && protein.getInferenceResult().equals("Inferred")) {
    			iScoresList.add(protein.getInferenceScore(dataInErFormat, correlationCache));	    
    		}
    	}
    	// The list is copied into a primitive array, because the series file is built from a
    	// double array.
    	double[] iScores=new double[iScoresList.size()];
    	for(int i = 0; i < iScoresList.size(); i++) {
    		iScores[i] = iScoresList.get(i);
    	}
    	return iScores;
    }
        
    
    //for boxplot
    @SuppressWarnings("unchecked")
    private List<Double> getCorrelationValuesBetweenProteinPeptides(List<ProteinView> proteinsList, boolean distinguishablePeptidesOnly, boolean beforeInference) throws Exception {
    	//first find the peptides with quantification for this protein group
		List<PeptideView> peptidesWithQuantifications = new ArrayList<PeptideView>();
		// The map serves as a set: put returns a non-null previous value for a peptide already
		// seen, so a peptide shared by several proteins is kept once, at its first position.
		Map<PeptideView,String> pepFilter=new HashMap<PeptideView,String>();
		for(ProteinView protein : proteinsList) {
			for(PeptideView p : protein.getPeptides()) {
				if(!dataInErFormat.hasQuantification(p)) {//has to have quantification
					continue;
				}
				if(pepFilter.put(p, "")!=null) {
	    			continue;//avoid duplicates				    				
	    		}
				peptidesWithQuantifications.add(p);
			}
		}
		
    	
    	//for each peptide collect its quantified siblings that match the same (validated) proteins
		Map<PeptideView,List<PeptideView>> pepCorreltions = new HashMap<PeptideView,List<PeptideView>>();    	
    	for(PeptideView pep : peptidesWithQuantifications) {
    		List<PeptideView> corr = new ArrayList<PeptideView>();
    		
	    	// Siblings come from the relations map and must also be quantified; a sibling counts
	    	// only when its protein list string equals that of the peptide.
	    	for(PeptideView peptide : pep.getSiblings(dataInErFormat.getPeptideRelationsMap())) {
    			if(!dataInErFormat.hasQuantification(peptide)) {//has to have quantification
					continue;
				}
    			// Before inference the full protein lists are compared; after inference only the
    			// validated protein lists are, so sibling sets can differ between the two plots.
    			if(beforeInference) {
    				if(peptide.getProteinsListAsString().equals(pep.getProteinsListAsString())) {
    					corr.add(peptide);
    				}
    			} else {//only validated proteins count after inference
    				if(peptide.getValidatedProteinsListAsString().equals(pep.getValidatedProteinsListAsString())) {
    					corr.add(peptide);
    				}
    			}
    		}
	    	// Every quantified peptide gets an entry, possibly empty, so the later get never
	    	// returns null for these peptides.
	    	pepCorreltions.put(pep, corr);//corr might be empty (but not null)
    	}
    	
    	List<Double> corrVals = new ArrayList<Double>();
    	Map<String,String> allMap = new HashMap<String,String>();    	
    	// Loops over all ordered pairs, but the sequence-keyed map below keeps one pass per
    	// unordered pair of sequences.
    	for(PeptideView peptide1 : peptidesWithQuantifications) {
    		for(PeptideView peptide2 : peptidesWithQuantifications) {
    			//filters  
    			if(peptide1.equals(peptide2)) {
    				continue;
    			}
    			String pep1pep2=peptide1.getPeptideSequence() + ","+peptide2.getPeptideSequence();
    			String pep2pep1=peptide2.getPeptideSequence() + ","+peptide1.getPeptideSequence();
    			// Both orderings are recorded on first sight: visiting (P,Q) stores "P,Q" and
    			// "Q,P", so the later visit of (Q,P) is skipped. Two peptides with the same
    			// sequence always hit their own key on the second put and are skipped.
    			if(allMap.put(pep1pep2,"")!=null || allMap.put(pep2pep1,"")!=null) {
    				continue;//avoid duplicates
    			}    			
    			
    			//keep either the full sibling pairs or the other pairs
    			if(pepCorreltions.get(peptide1).contains(peptide2) == distinguishablePeptidesOnly) {
	    			double pCor=0.0d;
	    			// Correlations use summed raw intensities per peptide, not normalized ones.
	    			double[] xValsFull = quantifereOutputWriter.getSumOfIntensitiesForPeptide(peptide1, "getIntensity", QuantifereOutput.SUM_NORMAL);
	    			double[] yValsFull = quantifereOutputWriter.getSumOfIntensitiesForPeptide(peptide2, "getIntensity", QuantifereOutput.SUM_NORMAL);

			    	//skip the pair if either pattern is all zeroes or NaN
			    	if(Utils.allZerosOrNaN(xValsFull) ) {
		    			continue;
		    		} else if(Utils.allZerosOrNaN(yValsFull) ){
		    			continue;
		    		} else {//the rest is normal computing
		    			pCor = MathUtils.getCorrelation(xValsFull, yValsFull, true);
		    		}
	    			corrVals.add(pCor);
    			}     			
    		}
    	}
    	
    	return corrVals;
    	
    }
    
 
    /*--- BOXPLOT --*/
    private String getPeptideCorrelationsBoxPlot(String prefix, List<ProteinView> proteinList, boolean beforeInference) throws Exception {
    	RWrapper.RSeries boxSeries;

    	
    	//NB. the correlations are from before or after secondary protein inference
    	List<RWrapper.RSeries> sList = new ArrayList<RWrapper.RSeries>();
    	
    	boxSeries = new RWrapper.RSeries();
    	// The first box holds sibling-pair correlations and the second holds all other pairs; both
    	// use the same proteins and inference stage.
    	List<Double> fullSibCorrelations = getCorrelationValuesBetweenProteinPeptides(proteinList, true, beforeInference);
    	boxSeries.dataFile=Utils.string2file(Utils.listToString(fullSibCorrelations, "\n"));
    	// The average goes into the legend label with two decimals, so the box and its mean appear
    	// together.
    	double avgFullSibC = MathUtils.getAvg(fullSibCorrelations);
    	boxSeries.legendLabel="full Siblings (avg: "+String.format("%1$,.2f", avgFullSibC)+")";
    	sList.add(boxSeries);
    	// The number of values behind each box is logged, and it appears in the report's log
    	// section.
    	this.logsAndWarnings.add("Number of peptide correlation values used for 'full siblings' correlations "+ (beforeInference?"before":"after") +" inference: "+fullSibCorrelations.size());
    	
    	//here we get the correlations of the peptides that are not full siblings
    	RWrapper.RSeries boxSeriesInd = new RWrapper.RSeries();
    	List<Double> halfSibCorrelations = getCorrelationValuesBetweenProteinPeptides(proteinList, false, beforeInference);
    	boxSeriesInd.dataFile=Utils.string2file(Utils.listToString(halfSibCorrelations, "\n"));
    	double avgHalfCor = MathUtils.getAvg(halfSibCorrelations);    	
    	boxSeriesInd.legendLabel="half|not-Siblings (avg: "+String.format("%1$,.2f", avgHalfCor)+")";
    	sList.add(boxSeriesInd);    	    
    	this.logsAndWarnings.add("Number of peptide correlation values used for 'half|not-Siblings' correlations "+  (beforeInference?"before":"after") +" inference: "+halfSibCorrelations.size());

    	
   	String outVal;
		try {			
			RWrapper rw = new RWrapper(workingDir,picturesPath,"R");
    		// The flag is appended as text, giving names from "sub_boxplot_true" or
    		// "sub_boxplot_false", so the two boxplots do not share a file name.
    		rw.setPlotFileNaming(prefix + "_boxplot_" + beforeInference);    		
			outVal = rw.boxPlotSeries(sList, "Peptide correlations ", beforeInference ? "(before secondary protein inference)" : "(after secondary protein inference)", true, Double.MIN_VALUE, false, null, "Pearson's correlation");
		} catch(Exception e) {
			// Failures follow the same "ERROR" plus message convention as the other plots, so one
			// broken boxplot does not stop the report.
			String msg = e.getMessage();
			if(msg==null) {
				msg = Utils.getStackTraceString(e);
			}
			outVal = "ERROR" + msg;
		}
    	    	
		return outVal;   
    }    

}
