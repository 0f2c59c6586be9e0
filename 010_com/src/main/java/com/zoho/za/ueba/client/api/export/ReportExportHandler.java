/*
 * Builds one JasperReports export, a PDF or CSV file, from a shared parameter map and a set of sub
 * report components, and tracks its progress in a status object. The constructor creates both the
 * parameter map, seeded with localized labels, and the status object. For unscheduled runs the
 * status is also registered in the ReportExportHashImpl registry, where the download code looks it
 * up. Callers then fill the map through the setters and addSubReport, choose the format, and call
 * startExport. startExport picks the output folder and file name, fills ReportMain.jasper, exports
 * it, and records the final path on the status.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.export.util.JasperUtil;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.fill.JRAbstractLRUVirtualizer;

public class ReportExportHandler
{

    private static final Logger LOGGER                 = Logger.getLogger(ReportExportHandler.class.getName());

    /**
     * Base folder for all exports: the ReportExportPath system property if set, otherwise
     * server.home plus ReportHistory; the trailing separator lets startExport append sub folder
     * names directly.
     */
    private static final String REPORT_STORE_LOCATION = System.getProperty("ReportExportPath", System.getProperty("server.home") + File.separator + "ReportHistory") + File.separator;
    /**
     * Acts as both the Jasper parameter map and the data source in startExport, so keys written by
     * the setters become report parameters.
     */
    public ReportParameter<String, Object> reportParameter = null;
    private ReportStatusUpdater            status          = null;
    private String                         filelocation    = null;
    private String                         storagePath     = null;
    /**
     * Default format when setReportFormat is never called; any value other than csv (ignoring
     * case) is exported as PDF.
     */
    private String                         format          = "pdf";
    /**
     * Null means a direct, on-demand export; a value marks a scheduled run and changes both
     * registry use and the output folder.
     */
    private Long                           scheduleID      = null;
    private String                         userHostLabel   = null;
    private ADSResourceBundle rb;
    /**
     * scheduleID and rb are assigned before the two init calls because initiateReportParameter
     * reads rb for its labels and initiateStatusUpdater checks scheduleID to decide whether to
     * register the status.
     */
    public ReportExportHandler(Long userID, Long scheduleID, String clientIp, ADSResourceBundle rb)
    {
        LOGGER.info("ExportHandler initiated for User : " + userID);

        if (scheduleID != null)
        {
            LOGGER.info("Scheduled Repport ID: " + scheduleID);
            this.scheduleID = scheduleID;
        }
      this.rb = rb;
        initiateReportParameter();
        initiateStatusUpdater(userID, clientIp);
    }


    /**
     * Writes the name both to the report parameters and to the status, replacing the placeholder
     * name the status starts with.
     */
    public void setReportName(String reportName)
    {
        LOGGER.info("ExportHandler Report Name: " + reportName);
        this.reportParameter.put("reportName", reportName);
        this.status.setReportName(reportName);
    }


    /**
     * Stamps the moment of this call, formatted for the given locale, as genTime; startExport does
     * not refresh it.
     */
    public void setGeneratedTime(Locale locale)
    {
        Long time = System.currentTimeMillis();
        String genTime = DateTimeUtil.formatDate(time, locale);
        this.reportParameter.put("genTime", genTime);
    }


    public void setStoragePath(String storagePath)
    {
        this.storagePath = storagePath;
    }


    public String getReportName()
    {
        return (String) this.reportParameter.get("reportName");
    }


    public void setTime(String startDate, String endDate)
    {
        this.reportParameter.put("startDate", startDate);
        this.reportParameter.put("endDate", endDate);
    }


    public void setReportsList(String reportList)
    {
        this.reportParameter.put("reportList", reportList);

    }


    public void setReportsTimeRange(String reportTimeRange)
    {
        this.reportParameter.put("reportTimeRange", reportTimeRange);
    }


    /**
     * Stored under host_group_pdf, the key startExport also reads as the first part of the output
     * file name.
     */
    public void setCategoryName(String categoryName)
    {
        this.reportParameter.put("host_group_pdf", categoryName);
    }


    /**
     * Kept in a field as well, because getUserHostLabel builds part of the file name from it.
     */
    public void setUserHostLabel(String userHostLabel)
    {
        this.reportParameter.put("userHostLabel", userHostLabel);
        this.userHostLabel = userHostLabel;

    }


    /**
     * Turns N/A into N_A for the file name, since a slash would be read as a path separator;
     * setUserHostLabel must have been called first.
     */
    public String getUserHostLabel()
    {
        if (this.userHostLabel.equals("N/A"))
        {
            return "N_A";
        }
        return this.userHostLabel;

    }


    public void setReportId(Long reportId)
    {
        this.reportParameter.put("reportId", reportId);
    }


    /**
     * Gives the component this export's status updater, so progress it reports lands on the same
     * status entry, then passes it to the parameter map.
     */
    public void addSubReport(ReportComponent component)
    {
        component.setStatusUpdater(this.status);
        LOGGER.info("Subreport Added : " + component.getClass());
        this.reportParameter.addSubReport(component);
    }


    /**
     * Seeds the map with the web app base folder under server.home and the localized pdfHome_
     * labels from rb, which must already be set.
     */
    private void initiateReportParameter()
    {
        this.reportParameter = new ReportParameter<String, Object>();
        String baseURL = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "analytics" + File.separator;

        this.reportParameter.put("baseURL", baseURL);
        this.reportParameter.put("pdfHome_ReportName", rb.getString("pdfHome_ReportName"));
        this.reportParameter.put("pdfHome_GroupName", rb.getString("pdfHome_GroupName"));
        this.reportParameter.put("pdfHome_userHostCriteria", rb.getString("pdfHome_userHostCriteria"));
        this.reportParameter.put("pdfHome_GenTime", rb.getString("pdfHome_GenTime"));
        this.reportParameter.put("pdfHome_FromTime", rb.getString("pdfHome_FromTime"));
        this.reportParameter.put("pdfHome_ToTime", rb.getString("pdfHome_ToTime"));
        this.reportParameter.put("pdfHome_TimeRange", rb.getString("pdfHome_TimeRange"));

    }


    /**
     * Creates the status with a placeholder name; only direct exports (no scheduleID) are added to
     * the shared registry, keyed by the status serial ID.
     */
    private void initiateStatusUpdater(Long userID, String clientIp)
    {
        this.status = new ReportStatusUpdater();
        this.status.setReportID(1L);
        this.status.setUserID(userID);
        this.status.setClientIp(clientIp);
        this.status.setReportName("New Report Request");

        if (this.scheduleID == null)
        {
            ReportExportHashImpl.getInstance().add(this.status.getReportSerialID(), this.status);
        }

    }


    /**
     * Timestamp down to milliseconds with underscores, so repeated exports of the same report get
     * distinct file names.
     */
    private String getReportSuffix()
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }


    @SuppressWarnings("unchecked")
    public void startExport() throws IOException
    {
        // The constructor always sets reportParameter, so this guard only matters if a caller has
        // cleared the public field.
        if (this.reportParameter == null)
        {
            LOGGER.info("Export Parameters are not available");
            return;
        }
        String fileName = "/ReportMain.jasper";
        URL url = getClass().getResource(fileName);
        InputStream stream = null;

        // Direct exports go to DirectReports under the base folder; scheduled ones go to a
        // scheduleID folder under storagePath when it is non-empty, otherwise under
        // ScheduledReports in the base folder.
        if (this.scheduleID == null)
        {
            this.filelocation = REPORT_STORE_LOCATION + "DirectReports" + File.separator;
        }
        else
        {
            if ((this.storagePath != null) && !this.storagePath.isEmpty())
            {
                this.filelocation = this.storagePath + File.separator + this.scheduleID + File.separator;
            }
            else
            {
                this.filelocation = REPORT_STORE_LOCATION + "ScheduledReports" + File.separator + this.scheduleID + File.separator;
            }
        }

        File file = new File(this.filelocation);
        // mkdirs creates any missing parents; its result is not checked, so a failure only shows
        // when the exporter writes the file.
        if (!file.exists())
        {
            file.mkdirs();
        }
        // E.g. category Servers, name Logons, label N/A and format pdf give
        // getValidFilename("Servers - Logons") + "_N_A_" + timestamp + ".pdf".
        this.filelocation = this.filelocation + FileUtils.getValidFilename(this.reportParameter.get("host_group_pdf") + " - " + getReportName()) +"_" + getUserHostLabel() +"_" + getReportSuffix() + "." + this.format.toLowerCase();
        JRAbstractLRUVirtualizer virtualizer = null;
        try
        {
            // The virtualizer lets Jasper page filled pages out of memory; REPORT_VIRTUALIZER is
            // the parameter name Jasper looks for, and the finally block releases it.
            virtualizer = JasperUtil.createNewJasperVitualizer();
            this.reportParameter.put("REPORT_VIRTUALIZER", virtualizer);
            stream = url.openStream();
            // The parameter map is passed twice: once as report parameters and once as the data
            // source for the main template.
            JasperPrint print = JasperFillManager.fillReport(stream, this.reportParameter, this.reportParameter);

            // Status 1 is applied only if no start time has been recorded yet, then status 2; fill
            // completion is flagged before exporting begins.
            if (this.status.getStartedTime() == 0)
            {
                this.status.updateReportStatus(1);
            }
            this.status.updateReportStatus(2);
            this.status.setFillcompleted(true);

            JRExporter exporter = null;
            String pdfFont = null;
            String pdfEncoding = null;
            // Looked up once; a non-null password encrypts PDFs and, for direct CSV exports, leads
            // to a password-protected zip after export.
            String exportPassword = Utils.getExportPasswordForUser(this.status.getUserID());

            if ("csv".equalsIgnoreCase(this.format))
            {
                exporter = new JRCsvExporter();
                String csvExport = rb.getString("csv.encoding");
                // A blank or null csv.encoding value falls back to UTF-8.
                if (csvExport == null || csvExport.trim().equals(""))
                {
                    csvExport = "UTF-8";
                }
                exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, csvExport);
            }
            else
            {
                exporter = new JRPdfExporter();
                try {
                    pdfFont = rb.getString("pdf.font");
                    pdfEncoding = rb.getString("pdf.encoding");
                } catch ( MissingResourceException ee ) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ee));
                }

                // The fallback applies only when the font is missing: Helvetica, a standard PDF
                // base font, with the Windows Latin-1 code page.
                if (pdfFont == null) {
                    pdfFont = "Helvetica";
                    pdfEncoding = "CP1252";
                }
                JRDesignReportFont font = new JRDesignReportFont();
                font.setPdfEncoding(pdfEncoding);
                font.setPdfFontName(pdfFont);
                print.setDefaultFont(font);
                if(exportPassword!=null){
                	// The same password is set as owner and user password, so opening the PDF
                	// requires it.
                	exporter.setParameter(JRPdfExporterParameter.OWNER_PASSWORD,exportPassword);
                	exporter.setParameter(JRPdfExporterParameter.USER_PASSWORD,exportPassword);
                	exporter.setParameter(JRPdfExporterParameter.IS_ENCRYPTED,Boolean.TRUE);
                }
            }
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, this.filelocation);
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.exportReport();
            if(this.scheduleID==null && exportPassword!=null){
            	if("csv".equalsIgnoreCase(this.format)){
            		// Drops the four-character .csv extension and appends .zip, e.g.
            		// name_..._123.csv becomes name_..._123.zip; the plain CSV is then deleted and
            		// the zip path becomes the file location.
            		String targetFile=this.filelocation.substring(0, this.filelocation.length()-4);
                	targetFile=targetFile+".zip";
                	String[] files=new String[1];
                	files[0]=this.filelocation;
                	FileUtils.compressFiles(files,FileUtils.CompressType.ZIP,targetFile,exportPassword);
                	FileUtils.deleteFile(this.filelocation);
                	this.filelocation=targetFile;
            	}
            }
            // Path and completion are recorded last, so a failed fill or export never marks the
            // status completed.
            this.status.setFilePath(this.filelocation);
            this.status.setCompleted(true);

        }
        catch (Exception e)
        {
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        	// IOExceptions pass through unchanged; any other failure is wrapped, so callers only
        	// deal with IOException.
        	if (e instanceof IOException)
        	{
        		throw (IOException) e;
        	}
        	throw new IOException(e);
        }
        finally
        {
            // Runs on success and failure alike, closing the template stream and releasing the
            // virtualizer's paged data.
            FileUtils.closeInputOutputStream(stream, null);
            JasperUtil.cleanupVitrualizer(virtualizer);

        }

    }


    /**
     * Null until startExport has run; afterwards the full path of the written file, or of the zip
     * for a protected direct CSV.
     */
    public String getFileLocation()
    {
        return this.filelocation;
    }


    /**
     * Sets the field that drives the exporter choice and extension, the status file type, and the
     * upper-case FORMAT parameter.
     */
    public void setReportFormat(String format)
    {
        this.format = format;
        this.status.setFileType(format);
        this.reportParameter.put("FORMAT", format.toUpperCase());
    }


    public String getFormat()
    {
        return this.format;
    }


    public boolean isEmptyReport()
    {
        return this.status.isEmptyReport();
    }
}
