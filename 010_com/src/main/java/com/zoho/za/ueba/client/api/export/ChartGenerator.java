/*
 * Renders the chart described by a ChartDetails as a 500x300 RGB image. getJFreeChart builds a
 * vertical bar chart with no title, legend, tooltips or URLs from the dataset and axis labels.
 * createImage then passes that chart, the type name, the labels and the bundle to
 * PreDefReportChart.createCategoryBasedChart before rasterizing it.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.awt.image.BufferedImage;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public class ChartGenerator {
	
	private ChartDetails detail;
	
	public ChartGenerator (ChartDetails detail) {
		
		this.detail = detail;
	}
	public BufferedImage createImage(ADSResourceBundle rb) throws Exception {
		
		JFreeChart chart = getJFreeChart();
		PreDefReportChart.createCategoryBasedChart(chart,detail.getTypeAsString() ,detail.getXLabel() , detail.getYLabel(),rb);
		return chart.createBufferedImage(500, 300, BufferedImage.TYPE_INT_RGB, new ChartRenderingInfo());
		
	}
	
private JFreeChart getJFreeChart() 
	{
		JFreeChart gChart = null;
		Dataset graphDataset = detail.getDataset();
		detail.getTypeAsString();
		ChartType ctype = detail.getType();
		String xLabel = detail.getXLabel();
		String yLabel = detail.getYLabel();
		
		try
		{
			// Both branches build the same vertical bar chart; the chart type reaches
			// PreDefReportChart only as the string passed in createImage.
			if(ctype == ChartType.BAR) 
			{
				PlotOrientation plotOrient = PlotOrientation.VERTICAL;
				gChart = ChartFactory.createBarChart("" ,xLabel , yLabel,(CategoryDataset) graphDataset, plotOrient, false, false, false);
			} 
			else 
			{
				PlotOrientation plotOrient = PlotOrientation.VERTICAL;
				gChart = ChartFactory.createBarChart("" ,xLabel , yLabel, (CategoryDataset)graphDataset ,plotOrient, false, false, false);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// This is null when the chart could not be built, for instance when the dataset is not a
		// CategoryDataset; the exception is logged, not thrown.
		return gChart;
	}
	
}
