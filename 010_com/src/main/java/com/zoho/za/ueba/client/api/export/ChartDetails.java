/*
 * Mutable holder for one chart's type, dataset and axis labels, read by ChartGenerator. The type
 * defaults to BAR and the other fields stay null until they are set.
 */
package com.zoho.za.ueba.client.api.export;

import org.jfree.data.general.Dataset;

public class ChartDetails 
{
	private ChartType type = ChartType.BAR;
	private Dataset dataSet = null;
	private String xLabel = null;
	private String yLabel = null;
	
	public void setChartType(ChartType type)
	{
		this.type = type;
	}
	
	public void setDataSet(Dataset dataSet)
	{
		this.dataSet = dataSet;
	}	
	
	public void setXLabel(String xLabel)
	{
		this.xLabel = xLabel;
	}
	
	public void setYLabel(String yLabel)
	{
		this.yLabel = yLabel;
	}
	
	public Dataset getDataset() 
	{
		return dataSet;
	}
	
	/**
	 * Returns the enum constant's name, e.g. "BAR".
	 */
	public String getTypeAsString()
	{
		return type.name();
	}
	public ChartType getType()
	{
		return type;
	}
	public String getXLabel()
	{
		return xLabel;
	}
	public String getYLabel()
	{
		return yLabel;
	}

}
