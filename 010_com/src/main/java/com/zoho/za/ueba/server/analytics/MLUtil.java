package com.zoho.za.ueba.server.analytics;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MLUtil {
	private static List<DayOfWeek> holidays = null;
	static {
		// Entries must be exact DayOfWeek names with no spaces, e.g. "SATURDAY,SUNDAY". holidays
		// stays null when WEEKENDS is unset or empty. If an entry fails to parse, the days added
		// before it are kept.
		try {
			Object weekend = GeneralUtil.getSysParams("WEEKENDS");
			if(weekend != null && !weekend.toString().isEmpty()) {
				holidays = new ArrayList<DayOfWeek>();
				String[] hols = weekend.toString().split(",");
				for(String hol : hols) {
					holidays.add(DayOfWeek.valueOf(hol));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	private MLUtil() {
	}

	/**
	 * Encodes the timestamp with a granularity of 60 and decodes it again, taking weekends into account
	 * @param time --> timestamp to encode
	 * @return decoded time
	 */
	public static double decodeMarkovTime(String time) {
		// The timestamp is encoded in PRODUCT_ZONE_ID with granularity 60 and decoded with the
		// same granularity. The two values must stay equal.
		return TimeEncoder.decodeWeekends(TimeEncoder.encodeTimestamp(time, null, UebaConstants.PRODUCT_ZONE_ID, 60, holidays, null), 60);
	}

	/**
	 * @param time --> encoded time in markov
	 * @return decoded time, using a granularity of 60
	 */
	public static double decodeMarkovTime(double time) {
		// Expects a value encoded with granularity 60, as produced by the String overload.
		return TimeEncoder.decodeWeekends(time, 60);
	}

	/**
	 * This method is used for ML to create JSON with name field for the key  
	 * @param event --> event to copy
	 * @param processedEvent --> JSONObject that receives the fields
	 */
	public static void eventToJSON(Event event, JSONObject processedEvent) {
		try {
			for( Map.Entry< String, String > pairs : event.entrySet()){
				String key = pairs.getKey();
				String value = pairs.getValue();
				// An empty user name is stored as "Unknown" so that ML keys never see a blank
				// user.
				if((key.equals("USERNAME") || key.equals("cs_username")) && value.isEmpty()) {
					value = "Unknown";
				} 
				processedEvent.put(key, value);
				// TIME must be epoch milliseconds. The derived fields use the JVM default zone,
				// not PRODUCT_ZONE_ID. Day of week runs 1 (Monday) to 7 (Sunday). For example, 0
				// ms in UTC gives hour 0, day of week 4 and day of year 1.
				if(key.equals("TIME")) {
					long millis=Long.parseLong(value); 
					int hourOfDay = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getHour();
					int dayOfweek = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfWeek().getValue();
					int dayOfYear = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfYear();
					processedEvent.put("UEBA_HOUR_OF_DAY", hourOfDay);
					processedEvent.put("UEBA_DAY_OF_WEEK", dayOfweek);
					processedEvent.put("UEBA_DAY_OF_YEAR", dayOfYear);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Method to split entity based on product
	 * @param predefinedReports contains analytics parameters 
	 * @param productID current ID of data generator
	 * @return one parameter map per domain for ADAP, otherwise the given map alone
	 */
	public static ArrayList<Map> getProductBasedReportParams( Map predefinedReports, int productID ) {

		ArrayList<Map> returnValue = new ArrayList<Map>();
		try {
			// For ADAP, each domain row gets a shallow copy of the map. replace only changes
			// GROUP_NAME if that key is already present. With no domain rows, the result is empty.
			if ( ProductConstants.PRODUCT_ID_ME_ADAP == productID ) {
				DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration",(Criteria) null);
				Iterator iterator=dobj.getRows("ADSDomainConfiguration");
				while(iterator.hasNext()) {
					Row row =(Row) iterator.next();
					Map newMap = new HashMap(predefinedReports);
					newMap.replace("GROUP_NAME", row.get("DOMAIN_NAME").toString());
					returnValue.add(newMap);
				}
			}else {
				// Other products get the same map instance, not a copy.
				returnValue.add(predefinedReports);
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnValue;
	}
}
