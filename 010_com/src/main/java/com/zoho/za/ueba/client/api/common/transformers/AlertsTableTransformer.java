/*
 * Holds the reflective targets that turn raw alert column values into display strings. Most
 * methods localize their result with the resource bundle for the locale found under
 * "conversionLocale" in additionalArgs. Some methods read other columns of the same row from the
 * row map, looked up by a FieldInfo that carries the column name. All methods except getEntityName
 * catch every exception, log it and return a fallback value.
 */
package com.zoho.za.ueba.client.api.common.transformers;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertUtil;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.AlertSeverity;
import com.zoho.za.ueba.server.alert.profilemanager.AlertStatus;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.report.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertsTableTransformer {

    /**
     * The message keys come from the row's ALERT_MESSAGE_KEYS column. If formatting fails, the raw
     * message text is returned.
     */
    public Object getFormattedMessage(Object alertMsg, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String formatMsg = alertMsg.toString();
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            FieldInfo<String> fieldKey = new FieldInfo<String>();
            fieldKey.setFieldKey("ALERT_MESSAGE_KEYS");
            List<String> keys = (ArrayList<String>) map.get(fieldKey);
            formatMsg = ManageAlertUtil.getFormattedAlertMsg(formatMsg, keys, rb);
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return formatMsg;
    }

    public Object getAlerProfileName(Object profileId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        // The row's ALERT_PROFILE_NAME value is used as a resource key, with "-" used when that
        // column is absent. The profile ID is parsed from its string form, so a non-numeric ID
        // ends in the "-" fallback.
        String profileName = "-";
        try {
            FieldInfo<String> fieldKey = new FieldInfo<String>();
            fieldKey.setFieldKey("ALERT_PROFILE_NAME");
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            profileName = ManageAlertUtil.getProfileName(Long.parseLong(profileId.toString()), rb,
                    rb.getString((String) map.getOrDefault(fieldKey, "-")));
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return profileName;
    }

    public Object getAlertNotes(Object notes, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        try {
            FieldInfo<String> fieldKey = new FieldInfo<String>();
            fieldKey.setFieldKey("ALERT_PROFILE_NAME");
            // The notes must be an ArrayList, and the result is the string form of the built
            // array. Any failure yields the literal "[]".
            return ManageAlertUtil.notesArray((ArrayList) notes, (Locale) additionalArgs.get("conversionLocale")).toString();
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return "[]";
    }

    public Object getResolvedSeverity(Object severityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String severity = "";
        try {
            FieldInfo<String> fieldKey = new FieldInfo<String>();
            fieldKey.setFieldKey("ALERT_SEVERITY");
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            // The severityId argument is ignored: the severity is read from the row's
            // ALERT_SEVERITY column instead. The cast to int unboxes an Integer, so a missing or
            // non-Integer value is caught and "" is returned.
            severity = rb.getString(AlertSeverity.getSeverity((int) map.get(fieldKey)).getNameKey());
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return severity;
    }

    public Object getSeverity(Object severityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String severity = "";
        try {
            // Unlike getResolvedSeverity, this uses the passed value and returns the unlocalized
            // severity name.
            severity = AlertSeverity.getSeverity((int) severityId).getName();
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return severity;
    }

    public Object getAlertType(Object typeId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String alertType = "";
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            // The value must be an Integer; any other type causes a ClassCastException, which is
            // caught and gives "".
            alertType = rb.getString(AlertProfileTypes.getProfileType((Integer) typeId).getTypeStrKey());
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return alertType;
    }

    public Object convertAlertStatus(Object status, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String alertStatus = "";
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            alertStatus = rb.getString(AlertStatus.getAlertStatus((Integer) status).getNameKey());
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return alertStatus;
    }

    public Object getReportName(Object subcategoryId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String reportName = "-";
        try {
            if (subcategoryId != null) {
                ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
                // The resource key is the subcategory name with ".sub_category_name" appended, so
                // a subcategory named X is looked up as X.sub_category_name.
                reportName = rb.getString(CollectionManager.getInstance().getSubcategory((Integer) subcategoryId).getSubCategoryName() + ".sub_category_name");
            }
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return reportName;
    }

    public Object getCardName(Object cardId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String cardName = "-";
        try {
            if (cardId != null) {
                ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
                // "-" is passed through as the default name when no card name is found.
                cardName = ManageAlertUtil.getCardName(Long.parseLong(cardId.toString()), rb, cardName);
            }
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cardName;
    }

    public Object getEntityName(Object entityId, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        // There is no try block here, so a null or non-numeric ID throws. Under
        // ADSFieldBasedTransformer, that exception is wrapped by Method.invoke, logged, and the
        // raw ID is returned.
        return ManageAlertUtil.getEntityName(Long.parseLong(entityId.toString()), "-");
    }

    public Object getEntityType(Object entityType, Map<FieldInfo<String>, Object> map, Map<Object, Object> additionalArgs) {
        String entityTypeStr = "-";
        try {
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale) additionalArgs.get("conversionLocale"));
            // The cast (int) on an Object first casts to Integer and then unboxes, so a value of
            // any other type is caught and "-" is returned.
            entityTypeStr = rb.getString(EntityType.getType((int) entityType).getNameKey());
        } catch (final Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return entityTypeStr;
    }
}
