/*
 * Builds an intensity grid over integer m/z (rows) and retention time (columns) from a list of MS1
 * peaks, then plots it as a heat map with Gnuplot. The constructor does all the work in order: it
 * buckets the peaks, sets padded borders, and fills each cell from the peaks found near that cell.
 * Values run from -50 for background up to 100. Each cell's value is the squared ratio of its
 * bucket's log peak intensity to the global log maximum. writeCoverageHeatMapPlot must be called
 * after construction because it reads the matrix and borders.
 */
package com.mitaren.masscomb.tool.experimental;

import com.mitaren.general.GnuplotWrapper;
import com.mitaren.general.GnuplotWrapper.GnuplotSeries;
import com.mitaren.general.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import syvara.core.MatcherThread;
import syvara.core.entities.AnnotatedFeatureCoordinate;

public class CoverageHeatMapPlotter {

	/**
	 * Passed both to the bucket map and to the per-cell hash lookup, so both sides use the same
	 * bucket size.
	 */
	private int rtTol = 1;
	private double mzTol = 1.0;

	/**
	 * Indexed [integer m/z][integer rt], sized from the padded maxima set by
	 * initializeMinMaxBorders, which must run before allocation.
	 */
	private byte[][] coverageMatrix;
	
	private double rtMin;
	private double rtMax;
	private double mzMin;
	private double mzMax;

	public CoverageHeatMapPlotter(List<AnnotatedFeatureCoordinate> msPeaks, boolean annotationsOnly) {
		
		// Get a HashMap
		Map<String, List<AnnotatedFeatureCoordinate>> msPeaksMap = MatcherThread
				.getPeaksHashMap(msPeaks, rtTol, mzTol);

		initializeMinMaxBorders(msPeaks);
										
		coverageMatrix = new byte[(int)mzMax][(int)rtMax];
		
		// Get the maximum intensity among all features (will define the color-range)
		double maxIntensity = getMaxIntensity(msPeaks);

		// Iterate the value matrix
		for (int i = 0; i < mzMax; i++) {
			for (int j = 0; j < rtMax; j++) {
		
				// Cells outside the peak borders or without peaks keep the background value
				byte finalIntensity = -50;
				
				// Cells at or below the padded lower borders stay at the -50 background.
				if(j > rtMin && i > mzMin){
										
					double rt = j;
					double mz = i;
					
					String hashValue = MatcherThread.getHashValue(
							rt, mz, rtTol, mzTol);
					
					// Gathers peaks from every bucket id returned for this cell's hash, not only
					// from the cell's own bucket.
					List<String> searchBucketCoordinates = MatcherThread.getBucketIdsList(
							hashValue, 1);
					
					List<AnnotatedFeatureCoordinate> peaksInBucket = new ArrayList<AnnotatedFeatureCoordinate>();
					for(String searchBucketCoordinate: searchBucketCoordinates){
						List<AnnotatedFeatureCoordinate> foundPeaks = msPeaksMap.get(searchBucketCoordinate);
						if(foundPeaks != null){
							peaksInBucket.addAll(foundPeaks);
						}
					}
					
					if(peaksInBucket != null && peaksInBucket.size() > 0){
						double intensity;
						if(annotationsOnly){
							intensity = getMaxIntensityForAnnotatedPeaks(peaksInBucket);
						}
						else{
							intensity = getMaxIntensity(peaksInBucket);
						}
						if(maxIntensity == 0){
							finalIntensity = 0;
						}
						else{
							// For example, a bucket log intensity of 5 against a global log
							// maximum of 10 gives round(100*25/100) = 25.
							finalIntensity = (byte)Math.round((100*intensity*intensity)/(maxIntensity*maxIntensity));
						}
					}
	
				}
				
				// Put the intensity at the matrix-position
				if(coverageMatrix[i][j] == 0 || finalIntensity > coverageMatrix[i][j]) // keep a higher value spread from an earlier peak
					coverageMatrix[i][j] = finalIntensity; 
		
				// Spreads a positive value into two blocks, up-right and down-left of the cell,
				// without lowering higher values. A value of 40 gives k from 1 to 3 and p from 1
				// to 9. For values up to 100, the 100-cell margin keeps i±k and j±p inside the
				// matrix.
				if(finalIntensity > 0 && i > 100 && i + 100 < mzMax && j > 100 && j + 100 < rtMax){
					for(int k = 1; k < finalIntensity/10; k++){
						for(int p = 1; p < finalIntensity/4; p++){
							if(finalIntensity > coverageMatrix[i + k][j + p]){
								coverageMatrix[i + k][j + p] = finalIntensity;
							} 
							if(finalIntensity > coverageMatrix[i - k][j - p]){
								coverageMatrix[i - k][j - p] = finalIntensity;
							} 
						}
					}
				}

			}
		}
		
	}


	private void initializeMinMaxBorders(List<AnnotatedFeatureCoordinate> msPeaks) {
		
		rtMin = Double.MAX_VALUE;
		rtMax = 0;
		mzMin = Double.MAX_VALUE;
		mzMax = 0;

		for(AnnotatedFeatureCoordinate msPeak : msPeaks){
			if(msPeak.rt < rtMin){
				rtMin = msPeak.rt;
			}
			if(msPeak.rt > rtMax){
				rtMax = msPeak.rt;
			}
			if(msPeak.mz < mzMin){
				mzMin = msPeak.mz;
			}
			if(msPeak.mz > mzMax){
				mzMax = msPeak.mz;
			}
		}
		
		// The 100-unit padding on each side leaves room for the spreading in the constructor.
		rtMax = Math.ceil(rtMax + 100);
		mzMax = Math.ceil(mzMax + 100);
		mzMin = Math.floor(mzMin - 100);
		rtMin = Math.floor(rtMin - 100);
		
	}


	public String writeCoverageHeatMapPlot(String workingDir, String picturesPath, String title){
		String heatMapFile;
		GnuplotWrapper gWrapper = null;
		try {
	
			gWrapper = new GnuplotWrapper(workingDir, picturesPath, "gnuplot");
			// The palette stops span -50 to 100, the same range as the matrix values and the
			// colour range given to plotHeatMap.
			gWrapper.setPalette("defined (-50 \"grey\",0 \"red\",17 \"orange\",33 \"yellow\",40 \"#00ffff\",70 \"blue\",100 \"green\")");			gWrapper.setSizeRatio(0.5);
			gWrapper.setHeight((int) mzMax*2);
			gWrapper.setWidth((int) rtMax*2);
			
			List<GnuplotSeries> seriesList = new ArrayList<GnuplotSeries>();
			GnuplotSeries series = new GnuplotSeries();
			series.dataFile = Utils.printMatrix(coverageMatrix, "coverage_heatmap", true);
			series.legendLabel = title;
			series.type = 1;
			seriesList.add(series);

			heatMapFile = gWrapper.plotHeatMap(seriesList, "RT", "m/z", -50, 100,
					(int)rtMin, (int)rtMax, (int)mzMin, (int)mzMax);
			// Only the file name is returned, without its directory.
			heatMapFile = new File(heatMapFile).getName();

		} catch (Exception e) {
			// A failure never throws. It returns a string starting with "ERROR in" followed by the
			// script path and stack trace, so callers must check for that prefix.
			heatMapFile = "ERROR in " + (gWrapper != null ? gWrapper.getScriptFile() : "") + " : "
					+ Utils.getStackTraceString(e);
		}

		return heatMapFile;
	}


	private double getMaxIntensityForAnnotatedPeaks(List<AnnotatedFeatureCoordinate> msPeaks){
		
		double maxIntensity = 0;
		
		for(int i = 0; i < msPeaks.size(); i++){
			
			if(msPeaks.get(i).getAnnotations().size() > 0){
				if(msPeaks.get(i).intensity > maxIntensity){
					maxIntensity = msPeaks.get(i).intensity;
				}
			}
		}
		
		// Peaks without annotations are ignored, and a list with no annotated peak gives 0.
		return maxIntensity > 0 ? Math.log(maxIntensity) : 0; // on the same log scale as getMaxIntensity
		
	}
	


	private double getMaxIntensity(List<AnnotatedFeatureCoordinate> msPeaks){
		
		double maxIntensity = 0;
		
		for(int i = 0; i < msPeaks.size(); i++){
			
			if(msPeaks.get(i).intensity > maxIntensity){
				maxIntensity = msPeaks.get(i).intensity;
			}
		}
		
		// Returns the natural log of the highest intensity, which compresses the colour range for
		// very bright peaks.
		return Math.log(maxIntensity);
		
	}


}
