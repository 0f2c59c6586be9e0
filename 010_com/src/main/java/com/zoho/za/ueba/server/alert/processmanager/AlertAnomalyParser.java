/*
 * Matches each incoming anomaly against every anomaly-based alert profile and hands matches to
 * AlertProcessor as AlertMap entries. For each profile the anomaly must pass, in order, the
 * business-hour filter, the entity filter, the report filter when the profile type is REPORT, and
 * the threshold window when thresholds are enabled. The threshold step keeps per-profile sets of
 * event times and anomaly ids keyed by entity and sub category, so state carries over between
 * calls. The alert, pair and parse-time counters are read and reset by AlertAnomalyProcessor.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;
import com.zoho.za.ueba.server.alert.profilemanager.ReportBased;
import com.zoho.za.ueba.server.bussiness.BusinessHour;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;
import com.zoho.za.ueba.server.report.ReportFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

public class AlertAnomalyParser {

	private static volatile AlertAnomalyParser instance = null;

	/**
	 * Formats a time as the 24-hour hour and full weekday name joined by a comma, in the default
	 * time zone and locale, for checkBussinessHours to split.
	 */
	private static final FastDateFormat HOUR_DAY_FORMAT = FastDateFormat.getInstance("HH,EEEE");

	/**
	 * Collects profileId_anomalyId strings for every anomaly id that leaves a threshold window,
	 * whether it raised an alert or was evicted; it is static, so all profiles share it, and this
	 * class only appends to it.
	 */
	private static List<String> processedThresholdData = new ArrayList<>();

	/**
	 * Statistics: alerts raised, anomaly-profile pairs examined, and total nanoseconds spent in
	 * per-profile parsing.
	 */
	private AtomicLong anomalyAlertsCount = new AtomicLong(0);
	private AtomicLong anoamliesToProfileCount = new AtomicLong(0);
	private AtomicLong parseTime = new AtomicLong(0);

	public static AlertAnomalyParser getInstance(){
		if(instance == null)
			instance = new AlertAnomalyParser();

		return instance;
	}

	public void parseAnomaly(JSONObject anomaly) {
		// Each profile is tried independently, so one anomaly can raise alerts for several
		// profiles.
		Map<Long, AlertProfile> alertProfiles = AlertProfileManager.getInstance().anomlyAlertProfiles;

		alertProfiles.forEach((profileId, alertProfile) -> {
			anoamliesToProfileCount.incrementAndGet();
			long start = System.nanoTime() ;
			parseAnomaly(anomaly, alertProfile);
			parseTime.addAndGet(System.nanoTime() - start);
		});
	}

	/**
	 * Returns true once the alert is queued and false when a filter rejects the anomaly.
	 */
	private boolean parseAnomaly(JSONObject anomaly, AlertProfile alertProfile){

		try{

		    // A missing or non-numeric field makes getLong or getInt throw JSONException, which
		    // the catch below logs.
		    Long eventTime = anomaly.getLong("TIME");
		    Long entityId = anomaly.getLong("UEBA_ENTITY_ID");
		    Long subCategoryId = anomaly.getLong("UEBA_SUB_CATEGORY_ID");
		    Integer entityType = anomaly.getInt("UEBA_ENTITY_TYPE");

            // Created before the filters because checkThreshold writes its threshold fields into
            // this map.
            AlertMap alertMap = new AlertMap();

            if(!checkBussinessHours(alertProfile, eventTime))
                return false;

            if(!entityCheck(alertProfile, entityId, entityType))
                return false;

            AlertProfileType alertProfileType =  alertProfile.getAlertProfileType();

            // Only REPORT-type profiles also filter on base model and report filters; other types
            // skip this step.
            if(alertProfileType.type().equals(AlertProfileTypes.REPORT)){

                boolean isAlert = isReportBasedAlert((ReportBased) alertProfileType, anomaly);

                if(!isAlert)
                    return false;
            }

            // checkThreshold changes the profile's window even when it returns false, so it must
            // stay after the other filters or rejected anomalies would enter the window.
            if(alertProfile.isThresholdEnabled()){

                boolean isThresholdAlert = checkThreshold(alertProfile, anomaly, eventTime, entityId, subCategoryId, alertMap);

                if(!isThresholdAlert)
                    return false;
            }

            alertMap.setProfileId(alertProfile.getProfileId());

            alertMap.setAnomalyData(anomaly.getLong("ANOMALY_ID"), anomaly);

            AlertProcessor.getInstance().addAlert(alertMap);

            anomalyAlertsCount.incrementAndGet();

            LogWriter.ALERT.log(Level.INFO, "Alert found for a anomalyId {0} for the profile {1}({2})"
                    ,new Object[]{alertMap.getAnomalyId(), alertProfile.getProfileName(), alertProfile.getProfileId()});

            return true;
            
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return true;
		}
	}

	/**
	 * Mode from getBussinessHourConfigured: zero or less passes every time, 1 and 2 are handled
	 * below, and any other positive value leaves the result false.
	 */
	private boolean checkBussinessHours(AlertProfile alertProfile, Long eventTime) {

		boolean bussinessHouCheck = false;
        int businessValue = alertProfile.getBussinessHourConfigured();
		if(businessValue > 0){
        	String formatted = HOUR_DAY_FORMAT.format(eventTime);
        	String[] hourDay = formatted.split(",");
        	int hour  = Integer.parseInt(hourDay[0]);
        	// The day name is converted to the numbering that BusinessHour.getDays() is checked
        	// against.
        	int day = SchedulerUtil.getDayInt(hourDay[1]);

            BusinessHour businessHour = BusinessHourManager.getInstance().getBussinessHour(alertProfile.getUserId());

        	// 1: only within business hours, 2: only outside business hours
        	if(businessValue == 1){
        		// getTo is exclusive: with from 9 and to 18, hours 9 to 17 on a listed day pass
        		// and hour 18 fails.
        		bussinessHouCheck = hour >= businessHour.getFrom() && hour <= (businessHour.getTo() - 1) && businessHour.getDays().contains(day);
        	}
        	else if(businessValue == 2){
        		// Exact complement of mode 1: outside the hour range, or on a day not in the list.
        		bussinessHouCheck = hour < businessHour.getFrom() || hour > (businessHour.getTo() - 1) || !businessHour.getDays().contains(day);
        	}
        }else{
        	bussinessHouCheck = true;
        }

		return bussinessHouCheck;
	}

	private boolean entityCheck(AlertProfile alertProfile, Long entityId, Integer entityType) {
		// Passes when the entity type is among the profile's groups or the entity id is listed
		// explicitly.
		return (alertProfile.getEntityGroups().contains(entityType) || alertProfile.getEntityList().contains(entityId));
	}

	/**
	 * False when the base model is not listed, when filters exist and do not match, or when
	 * reading fields throws; an empty filter list matches every anomaly of a listed base model.
	 */
	private boolean isReportBasedAlert(ReportBased reportData, JSONObject anomaly) {
		boolean isAlert = false;
		try{
			Long baseModelId = anomaly.getLong("UEBA_BASE_MODEL_ID");

			if(!reportData.getBaseModelIds().contains(baseModelId))
				return false;

			if(reportData.getFilterDetails().size() == 0 || ReportFilter.isFilterMatched(anomaly, reportData.getFilterDetails(), reportData.getFilterPattern()))
				return true;

		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return isAlert;
	}

	/**
	 * Keeps a sliding window per entity and sub category, with event times in timeSet and anomaly
	 * ids in anomalyIdSet, both sorted and evicted together from their low ends. It fires when
	 * thresholdCount is 1, or when the window holds at least thresholdCount times spanning no more
	 * than the interval; firing empties the window and puts all its ids into alertMap.
	 */
	private boolean checkThreshold(AlertProfile alertProfile, JSONObject anomaly, Long eventTime, Long entityId,
			Long subcategoryId, HashMap<String, Object> alertMap) {
		boolean thresholdCheck = false;
		try{

			String uniqueId = entityId+"_"+subcategoryId;
			Long anomalyId = anomaly.getLong("ANOMALY_ID");

			// Both maps get a new key at the same time below, so a key found in the time map also
			// has an id set.
			TreeSet<Long> timeSet = (TreeSet<Long>) alertProfile.getThresholdTimeSet().get(uniqueId);
			TreeSet<Long> anomalyIdSet = (TreeSet<Long>) alertProfile.getThresholdAnomalyIdSet().get(uniqueId);

			if(timeSet == null){
				timeSet = new TreeSet<>();
				anomalyIdSet = new TreeSet<>();
				alertProfile.getThresholdTimeSet().put(uniqueId, timeSet);
				alertProfile.getThresholdAnomalyIdSet().put(uniqueId, anomalyIdSet);
			}

			long timeKey = eventTime;
			// Equal times would collapse in a set, so the time is raised by one until it is
			// unique; three anomalies at 1000 are stored as 1000, 1001 and 1002, which keeps the
			// count right.
			while(!timeSet.add(timeKey))
				timeKey++;
			anomalyIdSet.add(anomalyId);

			Long treeSetStartTime = timeSet.first();

			Long treeSetEndTime = timeSet.last();

			long timeDiff = treeSetEndTime - treeSetStartTime;

			int thresholdCount = alertProfile.getThresholdCount();

			// With count 3 and interval 60000, times 0, 20000 and 50000 give size 3 and span
			// 50000, so the window fires; a count of 1 fires on every anomaly.
			if(thresholdCount == 1 || (timeSet.size() >= thresholdCount && timeDiff <= alertProfile.getThresholdInterval())){

				List<Long> anomalyIds = new ArrayList<>();

				// Drains ids in ascending order into the alert and marks each one as processed.
				while(!anomalyIdSet.isEmpty()){
					Long anomId = anomalyIdSet.pollFirst();
					anomalyIds.add(anomId);

					processedThresholdData.add(alertProfile.getProfileId()+"_"+anomId);
				}

				timeSet.clear();

				alertMap.put("IS_THRESHOLD_ALERT", true);
				alertMap.put("THRESHOLD_ANOMALY_IDS", anomalyIds);
				alertMap.put("THRESHOLD_COUNT", thresholdCount);
				alertMap.put("THRESHOLD_INTERVAL", alertProfile.getThresholdInterval());

				LogWriter.ALERT.log(Level.INFO, "Threshold matched for a profile {0}, anoamlyIds:{1}"
						,new Object[]{alertProfile.getProfileId(), anomalyIds.toString()});

				thresholdCheck = true;
			}

			// When the window did not fire but already holds thresholdCount times, the oldest time
			// and smallest id are dropped, leaving at most thresholdCount - 1 before the next add.
			if(timeSet.size() >= thresholdCount){
				timeSet.pollFirst();

				Long removedAnomalyId = anomalyIdSet.pollFirst();

				processedThresholdData.add(alertProfile.getProfileId()+"_"+removedAnomalyId);

				LogWriter.ALERT.log(Level.INFO, "Removing unused historic threshold data for a profile {0}, anoamlyIds:{1}"
						,new Object[]{alertProfile.getProfileId(), removedAnomalyId});
			}

			// Entries older than eventTime minus the interval can never share a window with this
			// anomaly; at time 100000 with interval 60000, every time below 40000 is dropped.
			Long leastTime = eventTime - alertProfile.getThresholdInterval();

			while(!timeSet.isEmpty()){

				Long time = timeSet.first();

				if(time < leastTime){

					timeSet.pollFirst();

					Long removedAnomalyId = anomalyIdSet.pollFirst();

					processedThresholdData.add(alertProfile.getProfileId()+"_"+removedAnomalyId);

					LogWriter.ALERT.log(Level.INFO, "Removing unused historic threshold data for a profile {0}, anoamlyIds:{1}"
							,new Object[]{alertProfile.getProfileId(), removedAnomalyId});
				}
				else{
					break;
				}
			}
		}catch (Exception e) {
			// Any error is logged and counts as no threshold match.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return thresholdCheck;

	}
	
	public AtomicLong getAnomalyAlertsCount(){
		return anomalyAlertsCount;
	}

	public AtomicLong getAnomaliesToProfileCount() {
		return anoamliesToProfileCount;
	}

	public AtomicLong getParseTime() {
		return parseTime;
	}
	
	/**
	 * Returns the static list itself, so callers see later additions.
	 */
	public List<String> getProcessedThresholdData(){
		return processedThresholdData;
	}

}
