/*
 * Starts at most one directory sync at a time per domain, each on its own thread. startSync checks
 * and updates CURRENT_BACKUP_JOBS under BACKUP_JOB_LOCK, records the started status and last sync
 * time, and checks credentials when the domain needs no authentication. It then creates a SyncImpl
 * and runs the framework's synchronizeData with it. When the thread ends, run frees the domain's
 * slot and, after a ppmIncrementalSync, chains a full group and group-member sync.
 * updateSyncStatus writes the status column and, for user-started syncs, a technician audit entry.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.ads.fw.adsync.ADSyncHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncInitiator implements Runnable {

	/**
	 * Ids of domains with a sync in progress; read and changed only while holding BACKUP_JOB_LOCK.
	 */
	protected static final List<Long> CURRENT_BACKUP_JOBS = new ArrayList<Long>();
	private static final Object BACKUP_JOB_LOCK = new Object();
	private SyncImpl syncImpl;
	private Properties domainSettings;
	private String[] syncFilters;
	private boolean isFullSync;

	public static void startSync(long domainId, JSONObject initiatorInfo, boolean isFullSync, String... syncFilter) {
		try {
			SyncImpl syncImpl;
			Properties domainDetails = GetDomainDetails.getConfiguredValues(domainId);
			domainDetails.put("DOMAIN_ID", String.valueOf(domainId));

			// With no filters given, all three object types are synced, e.g. startSync(7, info,
			// false) syncs user, group and groupMember.
			syncFilter = syncFilter.length <= 0 ? (new String[] { ADSyncConstants.USER, ADSyncConstants.GROUP, ADSyncConstants.GROUP_MEMBER }) : syncFilter;

			synchronized (BACKUP_JOB_LOCK) {
				if (CURRENT_BACKUP_JOBS.contains(domainId)) { //If an import job is already running for this domain, skip this request.
					return;
				}

				SyncInitiator.updateSyncStatus(domainId, "ueba.import_users.started", initiatorInfo);
				SyncInitiator.updateLastSyncTime(domainId);
				
				// The credential check runs only when IS_AUTHENTICATION_REQUIRED is "false"; any
				// other value is treated as success.
				String credentialError=(GetDomainDetails.getConfiguredValues(domainId)).getProperty("IS_AUTHENTICATION_REQUIRED").equals("false")?DomainHandler.checkForCredentialError(domainId):"success";
				if(!credentialError.equals("success")) {
					// The error status is stored and no job was registered, so no cleanup is
					// needed.
					SyncInitiator.updateSyncStatus(domainId, credentialError, initiatorInfo);
					return;
				}
			
				syncImpl = new SyncImpl(domainId, initiatorInfo);
				// Registered inside the same lock as the check, so two calls for one domain cannot
				// both pass it; the thread itself starts outside the lock.
				CURRENT_BACKUP_JOBS.add(domainId);
			}

			SyncInitiator syncInitiator = new SyncInitiator(syncImpl, domainDetails, syncFilter, isFullSync);

			Thread syncThread = new Thread(syncInitiator);
			syncThread.start();

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public SyncInitiator(SyncImpl syncInfo, Properties domainSettings, String[] syncFilters, boolean isFullSync) {
		this.syncImpl = syncInfo;
		this.domainSettings = domainSettings;
		this.syncFilters = syncFilters;
		this.isFullSync = isFullSync;
	}

	@Override
	public void run() {
		try {
			LogWriter.ADSYNC.info("In SyncInitiator try, syncFilters: " + syncFilters.length + ", isFullSync: " + isFullSync);
			ADSyncHandler.synchronizeData(this.domainSettings, syncFilters, false, isFullSync, syncImpl);
		} catch (Exception e) {
			LogWriter.ADSYNC.info("In SyncInitiator catch" + syncImpl.domainId);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			// Uses the flag SyncImpl received from initialize, not this.isFullSync.
			if(syncImpl.isFullSync){
				DomainHandler.removeDomainUserDetails(GetDomainDetails.getConfiguredValues(syncImpl.domainId));
			}
			// The slot is freed before chaining, otherwise the chained startSync would find the
			// domain still running and return.
			removeCurrentBackupJob(syncImpl.domainId);
			try
			{
				// The chained initiator is "ppmFullSync", so it skips the audit branch and does
				// not chain again; a missing "initiator" key throws JSONException, which is caught
				// below.
				if(syncImpl.initiator.getString("initiator").equalsIgnoreCase("ppmIncrementalSync")){
					JSONObject initiatorInfo = new JSONObject();
					initiatorInfo.put("initiator", "ppmFullSync");
					SyncInitiator.startSync(syncImpl.domainId, initiatorInfo, true, new String[]{ADSyncConstants.GROUP, ADSyncConstants.GROUP_MEMBER});				
				}
			}
			catch(JSONException e){
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}		
			LogWriter.ADSYNC.info("In SyncInitiator finally");
		}
	}

	public static void removeCurrentBackupJob(long domainId) {
		try {
			synchronized (BACKUP_JOB_LOCK) {
				// A long cannot narrow to int implicitly, so this calls remove(Object) with the
				// boxed id and removes by value, not by index.
				CURRENT_BACKUP_JOBS.remove(domainId);
			}
		} catch (Exception e) {
			LogWriter.ADSYNC.info(String.format("SyncInitiator.removeCurrentBackupJob %s %s", domainId, e));
		}
	}

	/**
	 * Stamps LAST_SYNC_TIME with the current time on the domain's UEBAConfiguredDomains row.
	 */
	public static void updateLastSyncTime(long domainId) {
		try {
			Date date = Calendar.getInstance().getTime();
			Timestamp startTime = DateTimeUtil.getTimestampFromDate(date);
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
			upquery.setUpdateColumn("LAST_SYNC_TIME", startTime);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static void updateSyncStatus(long domainId, String status, JSONObject initiatorInfo) {
		try {
			String domainName = GetDomainDetails.getConfiguredValues(domainId).getProperty("DOMAIN_NAME");
			String initiator = initiatorInfo.get("initiator").toString();

			// Syncs started by a person (not scheduler, autoSync or any "ppm" initiator) need
			// loginId and hostName in initiatorInfo for the audit entry.
			if (!initiator.equalsIgnoreCase("scheduler") && !initiator.equalsIgnoreCase("autoSync") && !initiator.startsWith("ppm")) {
				Long loginId = initiatorInfo.getLong("loginId");
				String hostName = initiatorInfo.getString("hostName");

				if (status.equalsIgnoreCase("ueba.import_users.started")) {
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
							TechnicianAudit.TechinicianAuditActions.DOMAIN_SYNC,
							TechnicianAudit.TechinicianAuditStatus.STARTED,
							"ueba.techAudit.details.domain_sync_initiated", new String[] { domainName });
				} else if (status.equalsIgnoreCase("ueba.import_users.completed")) {
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
							TechnicianAudit.TechinicianAuditActions.DOMAIN_SYNC,
							TechnicianAudit.TechinicianAuditStatus.SUCCESS,
							"ueba.techAudit.details.domain_sync_completed", new String[] { domainName });
				} else {
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
							TechnicianAudit.TechinicianAuditActions.DOMAIN_SYNC,
							TechnicianAudit.TechinicianAuditStatus.FAILED,
							"ueba.techAudit.details.domain_sync_failed", new String[] { domainName, status });
				}
			}

			// Any other status is stored as JSON, e.g. an error key K becomes
			// {"status":"ueba.import_users.failed","errorMsg":K}.
			if (!status.equalsIgnoreCase("ueba.import_users.started") && !status.equalsIgnoreCase("ueba.import_users.completed")) {
				JSONObject statusObj = new JSONObject().put("status", "ueba.import_users.failed").put("errorMsg",
						status);
				status = statusObj.toString();
			}

			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId,
					QueryConstants.EQUAL);
			UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
			upquery.setUpdateColumn("LAST_SYNC_STATUS", status);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
