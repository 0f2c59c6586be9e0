/*
 * Runs one scheduled AD sync. The run's schedule id is matched against the stored schedule ids,
 * the first matching domain is synced through SyncInitiator as autoSync, and any failure is logged
 * and rethrown as TaskExecutionException.
 */
package com.zoho.za.ueba.common.domain.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.adsync.SyncInitiator;

import org.json.JSONObject;

/**
 * TaskEngine task of the periodic AD synchronisation scheduled by {@link DomainScheduler}: syncs the domain whose
 * UEBAConfiguredDomains.SYNC_SCHEDULE_ID is the schedule of the run.
 */
public class DomainSync implements Task {

	/**
	 * Task input key used by DomainScheduler and, here, the column name of the domain id.
	 */
	static final String DOMAIN_ID = "DOMAIN_ID";

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		Long scheduleId = context.getScheduleID();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "SYNC_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);
			// No matching domain ends the run normally with a warning, not as a failed task.
			if(dobj.isEmpty()) {
				LogWriter.DBSYNC.warning("No domain has the sync schedule " + scheduleId);
				return;
			}
			// When several domains share the schedule id, only the first row's domain is synced.
			long domainId = Long.parseLong(dobj.getFirstValue("UEBAConfiguredDomains", DOMAIN_ID).toString());
			LogWriter.DBSYNC.info("Scheduled sync of domain " + domainId + " (schedule " + scheduleId + ")");
			JSONObject initiatorInfo = new JSONObject();
			initiatorInfo.put("initiator", "autoSync"); // No I18n
			SyncInitiator.startSync(domainId, initiatorInfo, false);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new TaskExecutionException(e.getMessage());
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
