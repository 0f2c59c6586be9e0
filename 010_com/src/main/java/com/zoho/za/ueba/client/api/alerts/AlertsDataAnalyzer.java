/*
 * Converts a raw alert JSON record into display form, in place. normalizeData first resolves
 * numeric codes and ids into localized text, then drops the fields the caller excludes, then
 * renames keys to their localized column display names. Because of this order, excludes must use
 * the original key names, not the display names. Each step logs and swallows its own exceptions,
 * so a failure can leave the object only partly converted.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsDataAnalyzer {
    public static void normalizeData(JSONObject alertObject, String[] excludes, ClientRequest cReq){
        processAlertObject(alertObject,cReq);
        excludsFields(alertObject,excludes);
        processAlertFieldKeys(alertObject,cReq.getRb());
    }

    public static void processAlertObject(JSONObject alertObject,ClientRequest cReq){
        ADSResourceBundle rb = cReq.getRb();
        try {
            // ALERT_MESSAGE_KEYS is removed and passed to the formatter, so it must be an
            // ArrayList or absent.
            alertObject.put("ALERT_MESSAGE", ManageAlertUtil.getFormattedAlertMsg(alertObject.getString("ALERT_MESSAGE"), (ArrayList) alertObject.remove("ALERT_MESSAGE_KEYS"), rb));
            // Severity, type and status are each mapped from an integer code to an enum, then to a
            // resource key, then to localized text.
            alertObject.put("ALERT_SEVERITY", rb.getString(AlertSeverity.getSeverity(alertObject.getInt("ALERT_SEVERITY")).getNameKey()));
            alertObject.put("ALERT_TYPE", rb.getString(AlertProfileTypes.getProfileType(alertObject.getInt("ALERT_TYPE")).getTypeStrKey()));
            alertObject.put("ALERT_STATUS", rb.getString(AlertStatus.getAlertStatus(alertObject.getInt("ALERT_STATUS")).getNameKey()));
            alertObject.put("ALERT_GENERATED_TIME", DateTimeUtil.formatDate(alertObject.getLong("ALERT_GENERATED_TIME"),cReq.getLocale()));
            alertObject.put("ENTITY_TYPE", ReportUtil.getUserHostLabel(alertObject.getInt("ENTITY_TYPE"),rb));

            // These ids are removed from the output, and only the names resolved from them are
            // added back.
            Object profileId = alertObject.remove("ALERT_PROFILE_ID");
            Object entityId = alertObject.remove("ENTITY_ID");
            Object cardId = alertObject.remove("CARD_ID");
            Object subcategoryid = alertObject.remove("SUB_CATEGORY_ID");
            // optLong yields 0 when the key is absent or not numeric.
            Long thresholdInterval = alertObject.optLong("THRESHOLD_INTERVAL");

            if (profileId != null) {
                // The existing ALERT_PROFILE_NAME is localized and passed as the fallback name.
                alertObject.put("ALERT_PROFILE_NAME", (ManageAlertUtil.getProfileName(Long.parseLong(profileId.toString()), rb, rb.getString(alertObject.getString("ALERT_PROFILE_NAME")))));
            }
            if (entityId == null) {
                alertObject.put("ENTITY_NAME", "-");
            } else {
                alertObject.put("ENTITY_NAME", ManageAlertUtil.getEntityName(Long.parseLong(entityId.toString()), "-"));
            }

            if (cardId != null) {
                alertObject.put("CARD_NAME", ManageAlertUtil.getCardName(Long.parseLong(cardId.toString()), rb, null));
            }

            if(subcategoryid != null){
                // The stored value must be an Integer; otherwise the cast throws, and the
                // remaining conversions are skipped.
                SubCategory subCategory = CollectionManager.getInstance().getSubcategory((Integer)subcategoryid);
                if(subCategory != null) {
                    alertObject.put("SUB_CATEGORY", rb.getString(subCategory.getSubCategoryName()+".sub_category_report_name"));
                }
            }

            // Milliseconds become whole minutes by integer division, so 150000 shows as "2" plus
            // the localized minutes label. A value of 0 leaves the key as it was.
            if(!thresholdInterval.equals(0L)){
                alertObject.put("THRESHOLD_INTERVAL", (thresholdInterval/(1000*60)  + " " + rb.getString("ueba.common.calendar.minutes")));
            }

            alertObject.remove("ASSIGNED_TO_ID");
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Walks the alert column definitions and moves each value from its internal name to its
     * localized display name.
     */
    private static void processAlertFieldKeys(JSONObject alertObject,ADSResourceBundle rb){
        try{
            JSONArray columns = ManageAlertUtil.alertsColumns();
            for(int i=0;i<columns.length();i++){
                JSONObject column = columns.getJSONObject(i);
                String name = column.get("COLUMN_NAME").toString();
                String dislayName = rb.getString(column.get("COLUMN_DISPLAY_NAME").toString());
                // Keys whose display name equals the internal name stay where they are, and absent
                // keys are skipped because opt returns null.
                if(!name.equals(dislayName)){
                    Object value = alertObject.opt(name);
                    if(value != null){
                        alertObject.remove(name);
                        alertObject.put(dislayName,value);
                    }
                }
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Excludes must be non-null, and names not present in the record are ignored.
     */
    private static void excludsFields(JSONObject logData, String[] fields) {
        for (String field : fields) {
            if (logData.has(field)) {
                logData.remove(field);
            }
        }
    }

}
