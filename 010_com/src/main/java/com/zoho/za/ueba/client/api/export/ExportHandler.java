/*
 * Read-only view of one report to export: its name, format, content component and time range.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.export.component.ReportComponent;

public interface ExportHandler 
{
	String getReportName();
	String getReportFormat();
	ReportComponent getReportComponent();
	Long getStartTime();
	Long getEndTime();
}
