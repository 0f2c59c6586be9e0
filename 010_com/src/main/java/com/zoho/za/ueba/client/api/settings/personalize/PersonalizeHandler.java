/*
 * Backs the personalization screen with helpers that read and write the date-time format, check a
 * demo flag file, store uploaded images under the web application folder and copy submitted
 * settings into a persistence row. Date formats come from the "ADSDateTimeFormat" table, and the
 * chosen format is saved as system parameters and applied through DateTimeUtil. Uploaded files are
 * checked against the base image directory by canonical path before anything is written. All
 * methods are static, and the private constructor stops instantiation.
 */
package com.zoho.za.ueba.client.api.settings.personalize;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

    private PersonalizeHandler() {
    }

    /**
     * Builds {"DATE_TIME_FORMAT": current format, "AVAILABLE_DATE_TIME_FORMATS": [{id, value},
     * ...]}; if anything throws, the partly filled object is returned after the error is logged.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
        JSONObject retVal = new JSONObject();
        try {
            JSONArray dateFormats  = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDateTimeFormat"));
            query.addSelectColumn(new Column("ADSDateTimeFormat", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<?> iterator = dataObject.getRows("ADSDateTimeFormat");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                JSONObject dateFormat  = new JSONObject();
                String dateFormatString = row.get("SERVER_VALUE").toString();
                // The same "SERVER_VALUE" string serves as both the id and the display value of
                // each option.
                dateFormat.put("id", dateFormatString);
                dateFormat.put("value", dateFormatString);
                dateFormats.put(dateFormat);
            }

            retVal.put("DATE_TIME_FORMAT", DateTimeUtil.getDateFormat());
            retVal.put("AVAILABLE_DATE_TIME_FORMATS", dateFormats);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return retVal;
    }

    /**
     * Returns true only when "demo.conf" exists under the "conf" folder of the "server.dir"
     * directory and its "demo.isDemo" property is exactly "true"; a missing file, a missing
     * property or a read error gives false.
     */
    public static boolean isDemo() {
        String isDemo = null;
        try {
            String fileHome = System.getProperty("server.dir") + File.separator + "conf";
            Properties installProp = new Properties();
            File installFile = new File(fileHome + File.separator + "demo.conf");
            if (installFile.exists()) {
                installProp.load(new FileInputStream(installFile));
                isDemo = installProp.getProperty("demo.isDemo");
            }
            return "true".equals(isDemo) ? true : false;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return false;
    }

    /**
     * Expects the format as a date part and a time part split by a space, such as "dd/MM/yyyy
     * HH:mm", which saves "dd/MM/yyyy" as DATE_FORMAT and "HH:mm" as TIME_FORMAT.
     */
    public static void updateSettings(HttpServletRequest request) throws Exception {
        String dateTimeFormat = request.getParameter("DATE_TIME_FORMAT");
        GeneralUtil.updateSystemParams("DATE_TIME_FORMAT", dateTimeFormat);
        // A null parameter throws NullPointerException here after the combined value has already
        // been passed on, and a value without a space fails at dateTimes[1] after DATE_TIME_FORMAT
        // and DATE_FORMAT are saved.
        String[] dateTimes = dateTimeFormat.split(" ");
        GeneralUtil.updateSystemParams("DATE_FORMAT", dateTimes[0]);
        GeneralUtil.updateSystemParams("TIME_FORMAT", dateTimes[1]);
        DateTimeUtil.setDate(dateTimes[0]);
        DateTimeUtil.setTime(dateTimes[1]);
    }
    
    // args[0] is the file name, args[1] the sub directory below the webapp folder
    public static String storeFile(FormFile formFile, String... args) throws Exception
    {
        FileOutputStream fout = null;
        // The base directory is resolved from the working directory, so the folder written to
        // depends on where the server process was started.
        String imageDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"webapps"+File.separator+"analytics"+File.separator;
        try {
            InputStream fileInput = formFile.getInputStream();
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            String imageLocation = imageDir;
            // args[1] is joined to the path without a separator, so a sub directory must end with
            // its own separator: "images/" plus "logo.png" writes "images/logo.png" below the base
            // and returns "images/logo.png".
            if(!"".equals(args[1])){
                imageLocation = imageDir+args[1];
            }
            File baseDir = new File(imageDir);
            File saveDir = new File(imageLocation);
            File writeFile = new File(imageLocation+args[0]);
            // Rejects any path that resolves outside the base directory, such as a file name
            // holding "../", and also rejects the base directory itself, which is what two empty
            // arguments would resolve to.
            if(!isWithinDir(baseDir, saveDir) || !isWithinDir(baseDir, writeFile) || writeFile.getCanonicalPath().equals(baseDir.getCanonicalPath())){
                throw new IllegalArgumentException("Invalid file location");
            }
            if(!saveDir.exists()){
                saveDir.mkdirs();
            }
            fout = new FileOutputStream(writeFile);
            fout.write(file);
            return args[1]+args[0];
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Closes the output stream whether the write succeeded or the location was rejected;
            // the stream is still null in the rejected case.
            FileUtils.closeInputOutputStream(null, fout);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling folder from matching: with base "/w/analytics",
        // the path "/w/analyticsX/a.png" does not start with "/w/analytics/" and is rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Supplies the fixed default browser title as the only default setting.
     */
    public static JSONObject getDefaultSettings() {
        JSONObject personalizeSettings = new JSONObject();
        try {
            personalizeSettings.put("BROWSER_TITLE", "ManageEngine Log360 UEBA");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return personalizeSettings;
    }


    /**
     * For each column of the row, copies a value already in personalizeSettings or, failing that,
     * a non-empty request parameter of the same name, converted to the column's type.
     */
    private static void updateSettings(JSONObject personalizeSettings,HttpServletRequest request, Row row)
    {
        HttpSession session     = request.getSession();


        try
        {
            List<String> columns = row.getColumns();
            for(String col : columns)
            {
                if(personalizeSettings.has(col)){
                    row.set(col, MetaDataUtil.convert(personalizeSettings.getString(col), row.getColumnType(col)));
                }
                else if(request.getParameter(col)!=null && !request.getParameter(col).equals(""))
                {
                    row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
                    // Values taken from the request are also added to the JSON, so the session
                    // copy matches the row.
                    personalizeSettings.put(col, request.getParameter(col));
                }
            }
            if(row.get("LOGO_PATH") != null && row.get("LOGO_PATH") != "")
            {
                personalizeSettings.put("LOGO_PATH", row.get("LOGO_PATH"));
            }
            if(row.get("FAVICON_PATH") != null && row.get("FAVICON_PATH") != "")
            {
                personalizeSettings.put("FAVICON_PATH", row.get("FAVICON_PATH"));
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Runs even after a caught error, so the session gets whatever settings were gathered up
        // to that point.
        session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
    }

}
