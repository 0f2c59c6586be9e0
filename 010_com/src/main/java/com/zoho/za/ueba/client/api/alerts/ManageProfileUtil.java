/*
 * Static helpers for alert profiles: finding profile ids by name, checking whether a name is
 * taken, building the default alert mail body, listing profiles visible to a technician, and
 * building the picker entries for technicians. Admins see all rows, and other technicians see only
 * their own. Every database or JSON failure is logged and turned into an empty, partial or false
 * result instead of being thrown.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.delegation.TechnicianHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.notification.MailTemplate;
import com.zoho.za.ueba.server.notification.MailUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageProfileUtil {
    private ManageProfileUtil() {
    }
    /**
     * Returns every matching profile id, deleted ones included, since no deletion filter is
     * applied; the name column used is "ALERT_PROFILE_NAME" with languageSuffix appended.
     */
    public static List<Long> getProfileIds(String profileName, String languageSuffix) {
        List<Long> profileIds = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
        query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME" + languageSuffix), profileName, 12, false));
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                profileIds.add(dataset.getAsLong(1));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // On failure the ids gathered before the error are returned, and the finally block
            // still closes the dataset and connection.
            return profileIds;
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return profileIds;
    }
 /**
  * Only profiles not marked deleted count, so a deleted profile's name can be reused; the name is
  * trimmed first, so "Ops " matches "Ops". A failed lookup returns false, the same answer as for a
  * free name.
  */
 static boolean isProfileNameExist(String profileName, String languageSuffix) {
     try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"+languageSuffix), profileName.trim(),  0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, 0));
		    DataObject dobj = CommonUtil.getPersistence().get("UEBAAlertProfile", criteria);
		    return !dobj.isEmpty();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
    }
/**
 * Chooses the HTML or plain-text template from ProductConstants.isHtmlFormat and fills its alert
 * mail keys with text localized through rb.
 */
static String defaultMailContent(ADSResourceBundle rb)
{
	String content = null;
	MailTemplate template;
	if(ProductConstants.isHtmlFormat)
	{
		template = new MailTemplate("AlertMailContent.html", true);
	}
	else
	{
		template = new MailTemplate("AlertMailContent.txt", false);
	}
	template.setKeyValueMap(MailUtil.prepareLocaleMap(MailUtil.alertMailKeys, rb));
	content = template.getContent();
	return content;
}
public static JSONArray alertProfiles(Long userId, boolean isAdmin, boolean excludeDeletedProfiles)
{
	JSONArray profiles = new JSONArray();
	SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
	query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
	query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"));
	// Stays null when the caller is an admin and deleted profiles are not excluded, so no filter
	// is added.
	Criteria criteria = null;
	// Non-admin technicians only see their own profiles
	if(!isAdmin)
	{
		criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "USER_ID"), userId, 0);
	}
	if(excludeDeletedProfiles)
	{
		criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, 0));
	}
	query.setCriteria(criteria);
	// Rows are appended to the profiles array that this method creates and returns.
	DBRetriever.executeQueryRelAPI(query, profiles);
	return profiles;
}
/**
 * Adds the results to the caller's usersArray instead of returning them; admins get every
 * technician, and other callers get a one-element list built from the technician that matches
 * userId.
 */
public static void usersList(Long userId, boolean isAdmin, JSONArray usersArray)
{
	JSONArray technicinas = TechnicianHandler.getTechnicians();
	if(isAdmin)
	{
		populateUsers(technicinas, usersArray);
	}
	else
	{
		populateUsers(new JSONArray().put(UEBATechnicianHandler.getTechnicianDetails(technicinas, userId)), usersArray);
	}
}

/**
 * Each technician becomes a picker entry keyed by USER_ID, with NAME used as both title and name,
 * shown and initially unselected.
 */
private static void populateUsers(JSONArray technicians, JSONArray usersArray)
{
	try
	{
		for(int i=0; i<technicians.length(); i++)
		{
			JSONObject user = new JSONObject();
			JSONObject technician = technicians.getJSONObject(i);
			user.put("key", technician.getLong("USER_ID"));
			user.put("title", technician.getString("NAME"));
			user.put("name", technician.getString("NAME"));
			user.put("selected", false);
			user.put("display", true);
			usersArray.put(user);
		}
	}
	catch (Exception e)
	{
		// An error stops the loop, but the entries already added stay in usersArray, so the caller
		// can get a partial list.
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
}
}
