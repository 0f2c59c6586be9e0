package com.zoho.za.ueba.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCDataHandler;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.general.DidHandler;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrackScheduler implements ZCDataHandler {

    @Override
    public void uploadData() {
        LogWriter.GENERAL.info("MeTrackUpdateScheduler started uploading data...");
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(new Locale("en", "US"));
            LicenseUtil.updateLicenseDetailsToMetracker();
            uploadUebaStatisticsToMetracker(rb);
            UebaUsageStatistics(rb);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        LogWriter.GENERAL.info("MeTrackUpdateScheduler completed uploading data...");
    }

    public Properties getInstallationDetails() {
        Properties customProp = new Properties();
        try {
            customProp.setProperty("Deployment", "2");
            customProp.setProperty("DID", DidHandler.uebaDid);
            Properties prop = new Properties();
            InputStream input = new FileInputStream("..\\logs\\customerInfo.txt".replace('\\', java.io.File.separatorChar));
            prop.load(input);
            customProp.setProperty("country", prop.getProperty("Country"));
            customProp.setProperty("Installed_Version", (String) LicenseManager.getLicenseDetails().get("BUILD_NO"));

        } catch (FileNotFoundException fe) {
            LogWriter.EXCEPTION.severe("Customer File Not found Exception caught, Message :" + fe.getMessage());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return customProp;
    }

    public void uploadUebaStatisticsToMetracker(ADSResourceBundle rb) {
        LogWriter.GENERAL.info("METrackScheduler.uploadUebaStatisticsToMetracker() ");
        try {
            JSONArray categoryStatistics = getCategoryStatistics(rb);
            JSONObject durationDetails = getScheduleDurations();
            Properties metrackerData = new Properties();
            metrackerData.put("CategoryVsAnomalies", categoryStatistics.toString());
            metrackerData.put("AnalyzeDuration", durationDetails.getString("AnalyzeDuration"));
            metrackerData.put("TrainDuration", durationDetails.getString("TrainDuration"));
            metrackerData.put("Log360Status", GeneralUtil.getSysParams("LOG360_RUN_STATUS"));
            metrackerData.put("ELAStatus", GeneralUtil.getSysParams("ELA_RUN_STATUS"));
            METrack.updateRecord(metrackerData, "UEBAStatistics", null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public JSONArray getCategoryStatistics(ADSResourceBundle rb) {
        JSONArray uebaStatistics = new JSONArray();
        SelectQuery query = new SelectQueryImpl(new Table("CategoryTable"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
        query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "TRAINED_EVENTS").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "ANALYZED_EVENTS").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "TIME_ANOMALIES").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "COUNT_ANOMALIES").summation());
        query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "PATTERN_ANOMALIES").summation());
        query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 2));
        query.addJoin(new Join("SubCategoryGroup", "SubCategory", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 2));
        query.addJoin(new Join("SubCategory", "SubcategoryAnomalyStatistics", new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, 2));
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
        groupList.add(Column.getColumn("CategoryTable", "CATEGORY"));
        query.setGroupByClause(new GroupByClause(groupList));
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"), true));
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset != null && dataset.next()) {
                LinkedHashMap<String, String> categoryStatistics = new LinkedHashMap<>();
                categoryStatistics.put("CATEGORY", rb.getString(dataset.getAsString(2)));
                categoryStatistics.put("TRAIN", dataset.getValue(3).toString());
                categoryStatistics.put("ANALYZE", dataset.getValue(4).toString());
                categoryStatistics.put("TIME", dataset.getValue(5).toString());
                categoryStatistics.put("COUNT", dataset.getValue(6).toString());
                categoryStatistics.put("PATTERN", dataset.getValue(7).toString());
                uebaStatistics.put(categoryStatistics);
            }
            LogWriter.GENERAL.log(Level.INFO, "uebaStatistics : {0}", uebaStatistics);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return uebaStatistics;
    }

    public JSONObject getScheduleDurations() {
        JSONObject scheduleDurations = new JSONObject();
        try {
            Long analyzeScheduleId = (Long) DataObjectUtil.getUVHValues("Schedule", "Schedule:schedule_id:AnalyzeSchedule");
            Long trainScheduleId = (Long) DataObjectUtil.getUVHValues("Schedule", "Schedule:schedule_id:TrainingSchedule");
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), analyzeScheduleId, 0);
            Criteria criteria1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), trainScheduleId, 0);
            criteria = criteria.or(criteria1);
            DataObject dObj = CommonUtil.getPersistence().get("Task_Input", criteria);
            if (!dObj.isEmpty()) {
                Iterator<Row> it = dObj.getRows("Task_Input", (Criteria) null);
                while (it.hasNext()) {
                    Row s = it.next();
                    Long differenceMillis = DateTimeUtil.dateFormatToMillis(s.get("EXECUTION_FINISH_TIME").toString(), "YYYY-MM-DD HH:MM:SS") - DateTimeUtil.dateFormatToMillis(s.get("EXECUTION_START_TIME").toString(), "YYYY-MM-DD HH:MM:SS");
                    String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(differenceMillis),
                            TimeUnit.MILLISECONDS.toMinutes(differenceMillis)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(differenceMillis)),
                            TimeUnit.MILLISECONDS.toSeconds(differenceMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(differenceMillis)));
                    if (analyzeScheduleId.compareTo(Long.parseLong(s.get("SCHEDULE_ID").toString())) == 0) {
                        scheduleDurations.put("AnalyzeDuration", hms);
                    } else {
                        scheduleDurations.put("TrainDuration", hms);
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return scheduleDurations;
    }

    public void UebaUsageStatistics(ADSResourceBundle rb) {
        try {
        	JSONObject UsersEntities=UEBAMETrackUtil.UsersEntitiesCount();
        	JSONObject TimeCoutPattern=UEBAMETrackUtil.TimeCountPattern();
        	Properties metrackerData = new Properties();
        	metrackerData.put("UsersCount", UsersEntities.get("UsersCount"));
        	metrackerData.put("EntitiesCount", UsersEntities.get("EntitiesCount"));
        	metrackerData.put("Time", TimeCoutPattern.get("Time"));
        	metrackerData.put("Volume", TimeCoutPattern.get("Volume"));
        	metrackerData.put("Pattern", TimeCoutPattern.get("Pattern"));
        	metrackerData.put("AuditEvents",UEBAMETrackUtil.AuditEventCount().toString());
        	metrackerData.put("ScheduledReports",UEBAMETrackUtil.UEBAReportsTitle(rb).toString());
            metrackerData.put("customReportDetails",UEBAMETrackUtil.customReportDetails(rb).toString());
        	metrackerData.put("RSC_Updation", UEBAMETrackUtil.riskScoreCustomizationUpdation().toString());
        	metrackerData.put("AlertProfileDetails", UEBAMETrackUtil.alertProfileDetails(rb).toString());
        	METrack.updateRecord(metrackerData, "input_UEBAUsageStatistics",null);

        	}
        	catch (Exception e) {
        		LogWriter.EXCEPTION.severe(e.getMessage());
        }
    }
}
