package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Draws plots with R: writes an R script, runs it and returns the PNG file that it drew.
 */
public class RWrapper
{
	private static final String[] LEGEND_POSITIONS = {"topleft", "topright", "bottomleft", "bottomright"};

	/** Density plots only: lines at the mean and at 1 and 2 standard deviations around it. */
	public boolean showZscoreColoring = false;

	private String workingDir;
	private String picturesPath;
	private String rCommand;

	private int width = 600;
	private int height = 600;
	private int legendPosition = 2;
	private int plotType = 0;
	private String plotFileNaming = null;
	private double axisLabelsTextSize = 1;
	private double titleTextSize = 1.2;

	public RWrapper(String workingDir, String picturesPath, String rCommand)
	{
		this.workingDir = workingDir;
		this.picturesPath = picturesPath;
		this.rCommand = rCommand;
	}

	public void setPlotSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * @param legendPosition 1 top left, 2 top right, 3 bottom left, 4 bottom right
	 */
	public void setLegendPosition(int legendPosition)
	{
		this.legendPosition = legendPosition;
	}

	/**
	 * @param plotType 1: each series' data file is a column of values, drawn as its density curve;
	 * otherwise each data file holds x and y columns, drawn as a line (series type 2) or as points (series type 3)
	 */
	public void setPlotType(int plotType)
	{
		this.plotType = plotType;
	}

	/**
	 * @param plotFileNaming the name of the PNG file, without its extension
	 */
	public void setPlotFileNaming(String plotFileNaming)
	{
		this.plotFileNaming = plotFileNaming;
	}

	public void setAxisLabelsTextSize(double axisLabelsTextSize)
	{
		this.axisLabelsTextSize = axisLabelsTextSize;
	}

	public void setTitleTextSize(double titleTextSize)
	{
		this.titleTextSize = titleTextSize;
	}

	/**
	 * Draws the series in one plot.
	 * @return the path of the PNG file
	 */
	public String plotSeries(List<RSeries> series, String title, String xLab, String yLab) throws IOException, InterruptedException
	{
		String script = "s <- list()\n";
		for(int i = 0;i < series.size();i ++)
		{
			if(new File(series.get(i).dataFile).length() == 0)
				script += "s[[" + (i + 1) + "]] <- list(x=numeric(0), y=numeric(0))\n";
			else if(plotType == 1)
				script += "s[[" + (i + 1) + "]] <- density(scan(" + quote(series.get(i).dataFile) + ", quiet=TRUE))\n";
			else
				script += "t <- read.table(" + quote(series.get(i).dataFile) + ")\ns[[" + (i + 1) + "]] <- list(x=t$V1, y=t$V2)\n";
		}
		script += "xs <- unlist(lapply(s, function(d) d$x))\nys <- unlist(lapply(s, function(d) d$y))\n"
				+ "plot(range(xs), range(ys), type='n', main=" + quote(title) + ", xlab=" + quote(xLab) + ", ylab=" + quote(yLab)
				+ ", cex.lab=" + axisLabelsTextSize + ", cex.main=" + titleTextSize + ")\n";
		String colors = "", labels = "", pch = "", lty = "";
		for(int i = 0;i < series.size();i ++)
		{
			RSeries s = series.get(i);
			String separator = i > 0 ? ", " : "";
			boolean points = s.type == 3;
			script += (points ? "points" : "lines") + "(s[[" + (i + 1) + "]]$x, s[[" + (i + 1) + "]]$y, col=" + quote(s.color) + ")\n";
			colors += separator + quote(s.color);
			labels += separator + quote(s.legendLabel);
			pch += separator + (points ? "1" : "NA");
			lty += separator + (points ? "0" : "1");
		}
		if(plotType == 1 && showZscoreColoring)
		{
			script += "v <- scan(" + quote(series.get(0).dataFile) + ", quiet=TRUE)\n"
					+ "abline(v=mean(v) + sd(v) * c(-2, -1, 0, 1, 2), col=c('red', 'orange', 'darkgreen', 'orange', 'red'), lty=2)\n";
		}
		script += "legend(" + quote(LEGEND_POSITIONS[(legendPosition + 3) % 4]) + ", legend=c(" + labels + "), col=c(" + colors
				+ "), pch=c(" + pch + "), lty=c(" + lty + "))\n";
		return runScript(script);
	}

	/**
	 * Classical multidimensional scaling of a matrix of distances, drawn in two dimensions.
	 * @param skipLines the lines above the matrix in the file
	 * @param skipColumns the columns left of the matrix in the file
	 * @param showGrid when true, a grid is drawn behind the points
	 * @param showAxesLines when true, the lines x = 0 and y = 0 are drawn
	 * @return the path of the PNG file
	 */
	public String cmdScaleAndPlot(String distanceFile, int skipLines, int skipColumns, String title, String xLab, String yLab,
			int width, int height, boolean showGrid, boolean showAxesLines) throws IOException, InterruptedException
	{
		setPlotSize(width, height);
		String script = "m <- as.matrix(read.table(" + quote(distanceFile) + ", skip=" + skipLines + "))\n"
				+ "m <- m[, (" + skipColumns + " + 1):ncol(m), drop=FALSE]\n"
				+ "fit <- cmdscale(as.dist(m), k=2)\n"
				+ "plot(fit[, 1], fit[, 2], pch=19, main=" + quote(title) + ", xlab=" + quote(xLab) + ", ylab=" + quote(yLab)
				+ ", cex.lab=" + axisLabelsTextSize + ", cex.main=" + titleTextSize + ")\n"
				+ (showGrid ? "grid()\n" : "")
				+ (showAxesLines ? "abline(h=0, v=0, lty=3)\n" : "");
		return runScript(script);
	}

	/**
	 * Draws a box for each series; each data file is a column of values.
	 * @param showLegend when true, a legend names the series
	 * @param yMin the lowest value of the y axis, or Double.MIN_VALUE to fit it to the data
	 * @param horizontal when true, the boxes lie horizontally
	 * @param xLab the label of the axis along the boxes, or null for none
	 * @return the path of the PNG file
	 */
	public String boxPlotSeries(List<RSeries> series, String title, String subTitle, boolean showLegend, double yMin,
			boolean horizontal, String xLab, String yLab) throws IOException, InterruptedException
	{
		String script = "s <- list()\n";
		String labels = "";
		for(int i = 0;i < series.size();i ++)
		{
			script += "s[[" + (i + 1) + "]] <- scan(" + quote(series.get(i).dataFile) + ", quiet=TRUE)\n";
			labels += (i > 0 ? ", " : "") + quote(series.get(i).legendLabel);
		}
		script += "ylim <- range(unlist(s), na.rm=TRUE)\n"
				+ (yMin != Double.MIN_VALUE ? "ylim[1] <- " + yMin + "\n" : "")
				+ "boxplot(s, names=seq_along(s), horizontal=" + (horizontal ? "TRUE" : "FALSE") + ", ylim=ylim, main=" + quote(title)
				+ ", sub=" + quote(subTitle) + ", xlab=" + quote(xLab) + ", ylab=" + quote(yLab)
				+ ", cex.lab=" + axisLabelsTextSize + ", cex.main=" + titleTextSize + ")\n"
				+ (showLegend ? "legend(" + quote(LEGEND_POSITIONS[(legendPosition + 3) % 4]) + ", legend=paste(seq_along(s), c(" + labels + ")))\n" : "");
		return runScript(script);
	}

	private String runScript(String plotScript) throws IOException, InterruptedException
	{
		Utils.makeOutputFolderStructure(picturesPath);
		File pngFile = plotFileNaming != null ? new File(picturesPath, plotFileNaming + ".png") : File.createTempFile("rplot_", ".png", new File(picturesPath));
		String script = "png(" + quote(pngFile.getAbsolutePath()) + ", width=" + width + ", height=" + height + ")\n"
				+ plotScript + "invisible(dev.off())\n";

		Utils.makeOutputFolderStructure(workingDir);
		File scriptFile = File.createTempFile("rscript_", ".R", workingDir == null ? null : new File(workingDir));
		FileWriter writer = new FileWriter(scriptFile);
		try
		{
			writer.write(script);
		}
		finally
		{
			writer.close();
		}

		Utils.execCommand(rCommand + " --vanilla --slave -f " + scriptFile.getAbsolutePath(), null, true, -1);
		scriptFile.delete();
		return pngFile.getAbsolutePath();
	}

	private static String quote(String text)
	{
		if(text == null)
			return "NULL";
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
	}

	/**
	 * One data set of a plot.
	 */
	public static class RSeries
	{
		/** 2: a line (a density curve under plot type 1), 3: points */
		public int type;
		public String color;
		public String dataFile;
		public String legendLabel;
	}
}
