/*
 * Turns a domain's sync timing into a TaskEngine schedule. The constructor parses hour and minute
 * at once. updateSchedule picks a monthly, weekly or daily schedule from the frequency code. Only
 * when ScheduleManager returns a non-zero id does it schedule the task, with the domain id as
 * input, and store that id on the domain's row, where DomainSync later looks it up.
 */
package com.zoho.za.ueba.common.domain.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The periodic AD synchronisation schedule of a domain: a TaskEngine schedule running {@link DomainSync}, its id kept in
 * UEBAConfiguredDomains.SYNC_SCHEDULE_ID.
 */
public class DomainScheduler {

	/**
	 * Frequency codes; any code other than these three also gives a daily schedule.
	 */
	private static final String MONTHLY = "0";
	private static final String DAILY = "1";
	private static final String WEEKLY = "2";

	private final String frequency;
	private final int hour;
	private final int minute;
	private final String dayOfWeek;
	private final String dateOfMonth;

	/**
	 * @param frequency "0" monthly, "1" daily, "2" weekly (null: daily)
	 * @param dayOfWeek 1 = Sunday .. 7 = Saturday, for weekly
	 * @param dateOfMonth 1..31, for monthly
	 */
	public DomainScheduler(String frequency, String hour, String minute, String dayOfWeek, String dateOfMonth) {
		this.frequency = frequency == null ? DAILY : frequency;
		// Parsed here, so a null or non-numeric hour or minute throws at construction. dayOfWeek
		// and dateOfMonth are parsed only when their frequency is used.
		this.hour = Integer.parseInt(hour.trim());
		this.minute = Integer.parseInt(minute.trim());
		this.dayOfWeek = dayOfWeek;
		this.dateOfMonth = dateOfMonth;
	}

	/** creates the sync schedule of the domain and records its id for the domain */
	public void updateSchedule(Long domainId) {
		// Names built from domainId, so each domain gets its own schedule and task names.
		ScheduleManager scheduleManager = new ScheduleManager("DomainSync_" + domainId, DomainSync.class.getName(), "DomainSyncSchedule_" + domainId);
		long scheduleId;
		if(MONTHLY.equals(frequency)) {
			scheduleId = scheduleManager.setInfiniteMonthlySchedule(hour, minute, new int[] { Integer.parseInt(dateOfMonth.trim()) });
		}
		else if(WEEKLY.equals(frequency)) {
			scheduleId = scheduleManager.setInfiniteWeeklySchedule(hour, minute, new int[] { Integer.parseInt(dayOfWeek.trim()) });
		}
		else {
			scheduleId = scheduleManager.setInfiniteDailySchedule(hour, minute);
		}
		// A zero id counts as failure: no task is scheduled and no id is stored.
		if(scheduleId == 0) {
			LogWriter.DBSYNC.severe("Sync schedule of domain " + domainId + " not created");
			return;
		}
		Map<String, String> taskInput = new HashMap<>();
		taskInput.put(DomainSync.DOMAIN_ID, String.valueOf(domainId));
		scheduleManager.scheduleTask(taskInput);
		updateSyncScheduleId(scheduleId, domainId);
		LogWriter.DBSYNC.info("Sync schedule " + scheduleId + " created for domain " + domainId);
	}

	/**
	 * Errors are logged and not rethrown, so callers are not told when the id was not stored.
	 */
	public static void updateSyncScheduleId(long scheduleId, Long domainId) {
		try {
			UpdateQuery query = new UpdateQueryImpl("UEBAConfiguredDomains");
			query.setUpdateColumn("SYNC_SCHEDULE_ID", scheduleId);
			query.setCriteria(new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(query);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
