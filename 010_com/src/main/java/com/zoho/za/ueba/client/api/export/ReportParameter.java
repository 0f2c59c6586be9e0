/*
 * Serves a list of subreport components to JasperReports as a data source, one row per component,
 * while also working as a plain HashMap. Callers queue components with addSubReport. The engine
 * then calls next to move to each component and getFieldValue to read that component's template,
 * parameters and data source.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public class ReportParameter<K, V> extends HashMap<K, V> implements JRDataSource
{
	private ReportComponent component = null;
	public ArrayList<ReportComponent> components = new ArrayList<ReportComponent>(4);
	/**
	 * Forward-only cursor into components that nothing here resets, so a second pass over the rows
	 * needs a new instance.
	 */
	private int processingIndex = 0;
	
	public void addSubReport(ReportComponent component)
	{
		components.add(component);
	}
	
	private ReportComponent getNextSubReport()
	{
		ReportComponent component =null;
		if(processingIndex<components.size())
		{
			component = (ReportComponent)components.get(processingIndex);
			processingIndex++;
		}
		return component;
	}
	
	@Override
	public boolean next()
	{
		ReportComponent component = getNextSubReport();
		if(component!=null)
		{
			this.component = component;
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public Object getFieldValue(JRField field)
	{
		Object ObjValue = null;
		try
		{
			String strValue = field.getName();
		    switch (strValue)
		    {
		    case "SUB_JRXML":
		    	ObjValue = component.getJasperFile();
		    	break;
		    case "SUB_PARAM":
		    	ObjValue = component.getReportParam();
		    	break;
		    case "SUB_DATA":
		    	ObjValue = component.getDataSource();
		    	break;
		    case "REPORT":
		    	// After next has moved to the first component the index is already 1, so this
		    	// gives the 1-based position of the current row as text.
		    	ObjValue = String.valueOf(processingIndex);
		    	break;
		    default:
		    	break;
		    }
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return ObjValue; 
	}
}
