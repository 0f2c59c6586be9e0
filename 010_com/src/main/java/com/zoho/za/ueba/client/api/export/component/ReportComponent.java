package com.zoho.za.ueba.client.api.export.component;

import com.zoho.za.ueba.client.api.export.ReportDataSource;
import com.zoho.za.ueba.client.api.export.ReportStatusUpdater;

import java.util.HashMap;

/**
 * An exportable part of a report (table or chart): filled as a sub report of ReportMain.jasper through ReportParameter.
 */
public interface ReportComponent
{
	void setComponentData(Object data);

	void setStatusUpdater(ReportStatusUpdater status);

	ReportDataSource getDataSource();

	HashMap getReportParam();

	String getJasperFile();
}
