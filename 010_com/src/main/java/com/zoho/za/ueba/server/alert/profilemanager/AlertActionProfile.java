/*
 * Holds the actions to run for one alert profile. When built with isConfigured true, the
 * constructor loads the profile's mail notification row through a three-table join and wraps it as
 * an email action; otherwise the action set stays empty. A load failure is logged and also leaves
 * the set empty.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.processmanager.AlertAction;
import com.zoho.za.ueba.server.alert.processmanager.EMailAlertAction;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class AlertActionProfile {

	private Long alertProfileId;
	private Set<AlertAction> alertActions = new HashSet<>();
	private boolean isConfigured;
		
	public AlertActionProfile(Long alertProfileId, boolean isConfigured) {
		
		this.alertProfileId = alertProfileId;
		this.isConfigured = isConfigured;

		if(isConfigured) {
			initActionProfile();
		}
	}

	/**
	 * Reads only one UEBAMailNotificationDetails row from the result, so at most one email action
	 * is added per call, and a profile with no mapped notification adds nothing. Calling it again
	 * adds to the existing set rather than replacing it.
	 */
	public void initActionProfile() {
		
		LogWriter.ALERT.log(Level.FINE, "AlertActionProfile created for alertProfile {0}", alertProfileId);
		try {
			DataObject dobj = CommonUtil.getPersistence().get(getQuery(alertProfileId));
			if (!dobj.isEmpty()){
				Row mailRow = dobj.getRow("UEBAMailNotificationDetails");
				if(mailRow != null) {
					alertActions.add(new EMailAlertAction(mailRow));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<AlertAction> getAlertActions() {
		return alertActions;  
	}

	public Long getAlertProfileId() {
		return alertProfileId;
	}
	
	/**
	 * Joins the profile to its mail mapping and then to the notification details on
	 * NOTIFICATION_ID, restricted to this profile id; only the notification columns are selected.
	 */
	private static SelectQuery getQuery(Long alertProfileId){
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "*"));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileMailNotiMap",
				new String[] { "ALERT_PROFILE_ID" }, new String[] { "ALERT_PROFILE_ID" }, 1));
		query.addJoin(new Join("UEBAAlertProfileMailNotiMap", "UEBAMailNotificationDetails",
				new String[] { "NOTIFICATION_ID" }, new String[] { "NOTIFICATION_ID" }, 1));
		query.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL));
		return query;
	}

	public boolean isConfigured() {
		return isConfigured;
	}

}
