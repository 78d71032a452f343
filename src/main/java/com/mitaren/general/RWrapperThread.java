/*
 * Runs one RWrapper.plotSeries call on a thread of its own with arguments fixed at construction,
 * and keeps the PNG path or the error text in fields that the caller reads once the thread has
 * ended.
 */
package com.mitaren.general;

import java.util.List;

/**
 * Draws one R plot of series (RWrapper.plotSeries) on its own thread.
 */
public class RWrapperThread extends Thread
{
	private RWrapper r;
	private List<RWrapper.RSeries> series;
	private String title;
	private String xLab;
	private String yLab;

	private String generatedPlotFile = null;
	private String error = "";

	public RWrapperThread(RWrapper r, List<RWrapper.RSeries> series, String title, String xLab, String yLab)
	{
		this.r = r;
		this.series = series;
		this.title = title;
		this.xLab = xLab;
		this.yLab = yLab;
	}

	@Override
	public void run()
	{
		try
		{
			generatedPlotFile = r.plotSeries(series, title, xLab, yLab);
		}
		catch(Exception e)
		{
			// A message-less exception still leaves a non-empty error, so succeeded turns false.
			error = e.getMessage() != null ? e.getMessage() : Utils.getStackTraceString(e);
		}
	}

	public boolean succeeded()
	{
		return error.length() == 0 && generatedPlotFile != null;
	}

	public String getGeneratedPlotFile()
	{
		return generatedPlotFile;
	}

	public String getError()
	{
		return error;
	}
}
