package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Draws plots with gnuplot: writes a gnuplot script, runs it and returns the PNG file that it drew.
 */
public class GnuplotWrapper
{
	private String workingDir;
	private String picturesPath;
	private String gnuplotCommand;
	private String scriptFile = null;

	private String palette = null;
	private double sizeRatio = 0;
	private int height = 600;
	private int width = 800;

	public GnuplotWrapper(String workingDir, String picturesPath, String gnuplotCommand)
	{
		this.workingDir = workingDir;
		this.picturesPath = picturesPath;
		this.gnuplotCommand = gnuplotCommand;
	}

	public void setPalette(String palette)
	{
		this.palette = palette;
	}

	public void setSizeRatio(double sizeRatio)
	{
		this.sizeRatio = sizeRatio;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public String getScriptFile()
	{
		return scriptFile;
	}

	/**
	 * Draws each series' data file (a matrix: one row a line, the rows along y and the columns along x) as a heat map,
	 * under the series' labels as the plot's title.
	 * @return the path of the PNG file
	 */
	public String plotHeatMap(List<GnuplotSeries> series, String xLabel, String yLabel, double cbMin, double cbMax,
			int xMin, int xMax, int yMin, int yMax) throws IOException, InterruptedException
	{
		Utils.makeOutputFolderStructure(picturesPath);
		String pngFile = File.createTempFile("heatmap_", ".png", new File(picturesPath)).getAbsolutePath();

		String script = "set terminal png size " + width + "," + height + "\n"
				+ "set output " + quote(pngFile) + "\n"
				+ (sizeRatio > 0 ? "set size ratio " + sizeRatio + "\n" : "")
				+ (palette != null ? "set palette " + palette + "\n" : "")
				+ "set cbrange [" + cbMin + ":" + cbMax + "]\n"
				+ "set xrange [" + xMin + ":" + xMax + "]\n"
				+ "set yrange [" + yMin + ":" + yMax + "]\n"
				+ "set xlabel " + quote(xLabel) + "\n"
				+ "set ylabel " + quote(yLabel) + "\n";
		String plot = "plot ", title = "";
		for(int i = 0;i < series.size();i ++)
		{
			GnuplotSeries s = series.get(i);
			plot += (i > 0 ? ", " : "") + quote(s.dataFile) + " matrix with image title " + quote(s.legendLabel);
			title += (i > 0 ? ", " : "") + s.legendLabel;
		}
		script += "set title " + quote(title) + " noenhanced\n" + plot + "\n";

		Utils.makeOutputFolderStructure(workingDir);
		File file = File.createTempFile("gnuplot_", ".gp", workingDir == null ? null : new File(workingDir));
		scriptFile = file.getAbsolutePath();
		FileWriter writer = new FileWriter(file);
		try
		{
			writer.write(script);
		}
		finally
		{
			writer.close();
		}

		Utils.execCommand(gnuplotCommand + " " + scriptFile, null, true, -1);
		if(!new File(pngFile).exists() || new File(pngFile).length() == 0)
			throw new IOException("gnuplot drew no picture with the script " + scriptFile);
		return pngFile;
	}

	private static String quote(String text)
	{
		return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
	}

	/**
	 * One data set of a plot.
	 */
	public static class GnuplotSeries
	{
		public String dataFile;
		public String legendLabel;
		public int type;
	}
}
