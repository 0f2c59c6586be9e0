/*
 * Serves a previously generated report file to the browser as a download, through a Struts
 * dispatch action. The caller names the file either by a "reportid" parameter, looked up in the
 * in-memory report store with the current user's id and admin flag, or by a "scheduledHistoryID"
 * parameter, looked up in the schedule-operation tables. Once a file is resolved, headers are set
 * and then its bytes are copied to the response output stream. A missing record or file gets a
 * short plain-text reply instead. Both entry methods return null, so Struts performs no forward,
 * because the response has already been written.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

@SuppressWarnings("serial")
public class ReportExportListener extends DispatchAction
{

    public ReportExportListener()
    {

    }


    /**
     * Public dispatch entry that delegates to downLoadFileLocal and logs any exception instead of
     * letting it reach Struts.
     */
    public ActionForward downLoadFile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            downLoadFileLocal(mapping, form, request, response);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return null;

    }


    public ActionForward downLoadFileLocal(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Both the user id and the admin flag are passed to the lookup, which uses them to
            // decide which reports this user may fetch.
            Long userId = AuthUtil.getUserCredential().getUserId();
            boolean isAdmin = UEBATechnicianHandler.isAdministrator();
            File file = getOutputFilefromreportID(request, response, userId, isAdmin);
            if (file != null)
            {
                handleServletResponse(file, "attachment", request, response);
            }

        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;

    }


    private void handleServletResponse(File file, String type, HttpServletRequest request, HttpServletResponse response)
    {
        // Headers and content length are set before the body is streamed, because a servlet
        // response ignores header changes once its output is committed.
        setResponseHeaders(file, request, response, type);
        response.setContentLength((int) file.length());

        try
        {
            fillServletresponse(file, response);
        }
        catch (IOException e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    private void setResponseHeaders(File file, HttpServletRequest request, HttpServletResponse response, String type)
    {
        try
        {
            // The file name is URL-encoded as UTF-8, so "my report.csv" is sent as
            // "my+report.csv", since URLEncoder turns spaces into plus signs.
            response.setHeader("Content-Disposition", type + ";filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            ServletContext context = request.getSession().getServletContext();
            // The container guesses the type from the file extension; for an unknown extension it
            // returns null, and the generic binary type is used.
            String mimeType = context.getMimeType(file.getAbsolutePath());
            response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());

            if (mimeType == null)
            {
                response.setContentType("application/octet-stream");
            }
            else
            {
                response.setContentType(mimeType);
            }

        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }


    private void fillServletresponse(File file, HttpServletResponse response) throws IOException
    {
        ServletOutputStream stream = null;
        FileInputStream inStream = null;

        try
        {
            stream = response.getOutputStream();
            inStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Copies 4096 bytes at a time until read returns -1 at end of file; only bytesRead
            // bytes are written, because the last chunk is usually partial.
            while ((bytesRead = inStream.read(buffer)) != -1)
            {
                stream.write(buffer, 0, bytesRead);
            }

        }
        finally
        {
            // Runs whether or not copying failed, so both streams are closed in either case.
            FileUtils.closeInputOutputStream(inStream, stream);
        }

    }


    private void setResponseText(HttpServletResponse response, String type, Object value)
    {
        // The content type is set before getWriter is called so that its charset applies to the
        // writer.
        response.setContentType(type);
        PrintWriter PW = null;
        try
        {
            PW = response.getWriter();
            PW.write(value.toString());
            PW.close();
        }
        catch (IOException e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            if (PW != null)
            {
                PW.close();
            }
        }

    }


    private File getOutputFilefromreportID(HttpServletRequest request, HttpServletResponse response, Long userID, boolean isAdmin)
    {
        // "reportid" takes precedence; "scheduledHistoryID" is consulted only when "reportid" is
        // absent or is the literal text "null".
        String selection = request.getParameter("reportid");

        if (checkForNullstatus(selection))
        {
            // A non-numeric id throws NumberFormatException here, which is caught and logged in
            // downLoadFileLocal, and nothing is written to the body.
            Long reportId = Long.valueOf(selection);
            ReportDetails details = ReportExportHashImpl.getInstance().get(reportId, userID, isAdmin);

            if (details == null)
            {
                setResponseText(response, "text/plain", "no_data_found");
            }
            else
            {
                // The record may outlive its file on disk, so existence is checked before the file
                // is returned.
                File file = new File(details.getFilePath());
                if (file.exists())
                {
                    return file;
                }
                setResponseText(response, "text/plain", "file Not found");
                LogWriter.REPORT.info("File Not found : " + details.getFilePath());
            }
        }
        else
        {
            String historyID = request.getParameter("scheduledHistoryID");
            if (checkForNullstatus(historyID))
            {
                try
                {
                    Criteria c = new Criteria(Column.getColumn("UEBAReportsScheduleOperations", "UEBA_REPORTS_SCHEDULE_OPERATION_ID"), Long.valueOf(Long.parseLong(historyID)), 0);
                    // Non-administrators get an extra condition on the owning schedule's USER_ID,
                    // so they can only fetch files from their own schedules.
                    if (!isAdmin)
                    {
                        c = c.and(new Criteria(Column.getColumn("UEBAReportsSchedule", "USER_ID"), userID, 0));
                    }
                    DataObject dObj = CommonUtil.getPersistence().get(Arrays.asList("UEBAReportsScheduleOperations", "UEBAReportsSchedule"), c);
                    // If no row matches, the resulting exception is caught below and null is
                    // returned, without any reply text.
                    Row row = dObj.getFirstRow("UEBAReportsScheduleOperations");
                    String filePath = row.get("DOWNLOAD_PATH").toString();
                    File file = new File(filePath);
                    if (!file.exists())
                    {
                        setResponseText(response, "text/plain", "file Not found");
                        return null;
                    }

                    return file;
                }
                catch (Exception e)
                {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    return null;
                }

            }
        }
        return null;

    }


    private boolean checkForNullstatus(Object object)
    {
        // Returns true only for a non-null value whose text is not "null" in any letter case; for
        // example, "NULL" yields false, which covers clients that send the word "null" as the
        // parameter value.
        return (object != null) && (!object.toString().equalsIgnoreCase("null"));
    }

}
