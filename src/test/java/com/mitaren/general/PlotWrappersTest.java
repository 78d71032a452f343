/*
 * Runs the R and gnuplot wrappers on tiny data sets and checks that each writes a non-empty PNG
 * into test/data/plots/, which is passed as both folders of each wrapper.
 */
package com.mitaren.general;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class PlotWrappersTest extends TestCase {

	private String picturesPath = "test/data/plots/";

	public void test_R_density_plot() throws Exception {
		RWrapper.RSeries series = new RWrapper.RSeries();
		series.type = 2;
		series.color = "black";
		series.legendLabel = "score";
		series.dataFile = Utils.printArray(new double[] {1, 2, 2, 3, 3, 3, 4}, "", true);
		List<RWrapper.RSeries> seriesList = new ArrayList<RWrapper.RSeries>();
		seriesList.add(series);
		RWrapper r = new RWrapper(picturesPath, picturesPath, "R");
		r.showZscoreColoring = true;
		r.setPlotType(1);
		r.setPlotFileNaming("density_test");
		// The file naming set above decides the PNG's name, so it must end in density_test.png.
		String png = r.plotSeries(seriesList, "Score distribution", "score", "density");
		assertTrue(png.endsWith("density_test.png"));
		assertTrue(new File(png).length() > 0);
	}

	public void test_gnuplot_heat_map() throws Exception {
		GnuplotWrapper.GnuplotSeries series = new GnuplotWrapper.GnuplotSeries();
		series.dataFile = Utils.printMatrix(new byte[][] {{-50, 0, 10}, {20, 50, 100}}, "heatmap", true);
		series.legendLabel = "coverage";
		List<GnuplotWrapper.GnuplotSeries> seriesList = new ArrayList<GnuplotWrapper.GnuplotSeries>();
		seriesList.add(series);
		GnuplotWrapper gnuplot = new GnuplotWrapper(picturesPath, picturesPath, "gnuplot");
		// The palette points -50 grey, 0 red and 100 green span the range of the matrix values,
		// from -50 to 100.
		gnuplot.setPalette("defined (-50 \"grey\",0 \"red\",100 \"green\")");
		String png = gnuplot.plotHeatMap(seriesList, "RT", "m/z", -50, 100, 0, 3, 0, 2);
		assertTrue(png.endsWith(".png"));
		assertTrue(new File(png).length() > 0);
		// The series' legend label ends up as the plot title in the written script, marked
		// noenhanced.
		assertTrue(new String(Files.readAllBytes(Paths.get(gnuplot.getScriptFile()))).contains("set title 'coverage' noenhanced\n"));
	}
}
