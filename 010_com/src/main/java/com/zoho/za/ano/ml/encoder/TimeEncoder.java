package com.zoho.za.ano.ml.encoder;

import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Stats;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class which contains multiple methods for encoding and decoding of streaming time related data
 */
public class TimeEncoder {

	/**
	 * <p>This method encodes the date, hour and minute of the timestamps.</p>
	 * Formula : ((hour + difference) * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>difference --> the decimal converted value of the week-days and hours
     * <br>interval   --> the time gap between each timestamp
	 * @param  data           	 the timestamp which has to be encoded
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					         for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId         	 If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 * 						  	 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @param  stats             the Stats object that holds the aggregated information of timeseries data(can be null)
	 * @return Double of the format,
	 *         <code>
	 *         ((hour + difference) * 60 / interval + minute / interval)
	 *         </code>
	 */
	public static Double encodeTimestamp(String data, String timestampPattern, ZoneId zoneId, int interval,List<DayOfWeek> holidays, Stats stats)
	{
		Double encodedData = null;
		try {
			// Rejects a zero or negative interval up front, because every slot computation divides
			// by it.
			if (interval <= 0) {
				throw new Exception("interval must be > 0");
			}
			DateTimeFormatter formatter = null;
			if (timestampPattern != null) {
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			LocalDateTime date;
			if(formatter != null) {
			 	date = LocalDateTime.parse(data, formatter);
			}
			else {
				 // Without a pattern, the value is read as epoch milliseconds and placed in
				 // zoneId.
				 date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
			}
			int hour = date.getHour();
			int minute = date.getMinute();
		
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			int difference = 0;
			if(holidays != null)
			{
				for(int i = 1; i <= holidays.size(); i++) {
					if(dayOfWeek.equals(holidays.get(i - 1))) {
						// Each matching holiday adds half a day plus 24 hours per 1-based position
						// in the list, which pushes the encoding past the ordinary 0..23 hour
						// range. Example: with holidays [SATURDAY, SUNDAY], a Sunday at 15:00 with
						// interval 15 gives difference 12 + 2*24 = 60, and the encoding is (15 +
						// 60) * 60 / 15 + 0 = 300. A day listed twice gets both offsets.
						difference =  difference + 12 + (i*24);
					}
				}
			}
			// Truncates the minute to its slot within the hour; 44 with interval 15 becomes 2.
			minute /= interval;
			// The hour term is integer-divided before the slot is added: hour 10, minute 44 with
			// interval 7 gives 600 / 7 = 85, plus 44 / 7 = 6, so 91.
			encodedData = new Double((hour + difference)*60/interval + minute);
			if (stats != null) {
				stats.addDailyEntry(dayOfWeek, date.getDayOfMonth(), date.getMonthValue());
			}
		}
		catch(Exception e) {
			// Any failure, such as a bad pattern, unparsable text or a null zoneId for epoch
			// input, is printed and null is returned.
			e.printStackTrace();
		}
		return encodedData;
	}
	
	/**
	 * <p>This method encodes the date, hour and minute of the timestamps.</p>
	 * Formula : ((hour + difference) * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>difference --> the decimal converted value of the week-days and hours
     * <br>interval   --> the time gap between each timestamp
     * @param  dataList          the list of timestamps that has to be encoded
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					 		 for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId            If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 * 							 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @param  stats             the Stats object that holds the aggregated information of timeseries data(can be null)
	 * @return List of Doubles of the format,
	 *         <code>
	 *         ((hour + difference) * 60 / interval + minute / interval)
	 *         </code>
	 */
	public static List<Double> encodeTimestamps(List<String> dataList, String timestampPattern, ZoneId zoneId, int interval,List<DayOfWeek> holidays, Stats stats)
	{
		List<Double> data = null;	
		try {
			if (dataList == null) {
				throw new Exception("DataList is null!!");
			}
			if (interval <= 0) {
				throw new Exception("interval must be > 0");
			}
			DateTimeFormatter formatter = null;
			if (timestampPattern != null) {
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			int previoushour = -1;
			int previousday = -1;
			int previousminute = -1;

			data = new ArrayList<Double>();
			for (String line : dataList) {
				LocalDateTime date;
				if(formatter != null) {
					date = LocalDateTime.parse(line, formatter);
				}
				else {
					date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
				}
				
				int day = date.getDayOfMonth();
				int hour = date.getHour();
				int minute = date.getMinute();
				DayOfWeek dayOfWeek = date.getDayOfWeek();
				int difference = 0;
				if(holidays != null)
				{
					for (int i = 1; i <= holidays.size(); i++) {
						if(dayOfWeek.equals(holidays.get(i - 1))) {
							difference = difference + 12 + (i*24);
						}
					}
				}
				
				minute /= interval;
				// Only consecutive records with the same day of month, hour and interval slot are
				// collapsed, and the first of each run is kept. previousminute is set only here
				// because skipped records already share the slot.
				if(day != previousday || hour != previoushour || minute != previousminute)
				{
					data.add(new Double((hour + difference)*60/interval + minute));
					previousminute = minute;
					
					if (day != previousday && stats != null) {
						// Daily stats are recorded once per change of day of month, and only for
						// records that pass the duplicate check.
						stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
					}
				}
				previousday = day;
				previoushour = hour;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// On any failure the partial list is dropped, so callers see null rather than a
			// truncated series.
			data = null;
		}
		return data;
	}
	
	/**
	 * <p>This method encodes the hour and minute of the timestamps, split into weekdays and weekends.</p>
	 * Formula : (hour * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>interval   --> the time gap between each timestamp
     * <br>The day of month (two digits) is appended to the encoding of the last timestamp.
     * @param  dataList          the list of timestamps that has to be encoded
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					  		 for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId            If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 *  						 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @param  lastDay           the last day of the week
	 * @param  stats             the Stats object that holds the aggregated information of timeseries data
	 * @return Map with the encoded weekday timestamps under "WEEKDAY" and the encoded weekend timestamps under "WEEKEND",
	 *         <code>
	 *         (hour * 60 / interval + minute / interval)
	 *         </code>
	 */
	public static Map<String, List<Double>> encodeTime(List<String> dataList, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, DayOfWeek lastDay, Stats stats)
	{
		List<Double> weekData = null, weekendData = null;
		Map<String, List<Double>> data = null;
		try {
			if (dataList == null) {
				throw new Exception("DataList is null!!");
			}
			if (interval <= 0) {
				throw new Exception("interval must be > 0");
			}
			DateTimeFormatter formatter = null;
			if (timestampPattern != null) {
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			int previoushour = -1;
			int previousday = -1;
			int previousminute = -1;
			
			weekData = new ArrayList<Double>();
			weekendData = new ArrayList<Double>();
			
			for (int j = 0; j < dataList.size(); j++) {
				String line  = dataList.get(j);
				LocalDateTime date;
				if(formatter != null) {
					date = LocalDateTime.parse(line, formatter);
				}
				else {
					date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
				}
				
				int day = date.getDayOfMonth();
				int hour = date.getHour();
				int minute = date.getMinute();
				DayOfWeek dayOfWeek = date.getDayOfWeek();
				boolean weekend = false;
				int weekendIndex = -1;
				// holidays must not be null here; a null list fails in this loop and the method
				// returns null. Only the first matching position is used.
				for (int i = 0; i < holidays.size(); i++) {
					if(dayOfWeek.equals(holidays.get(i))) {
						weekend = true;
						weekendIndex = i;
						break;
					}
				}
				
				minute /= interval;
				if(day != previousday || hour != previoushour || minute != previousminute)
				{
					double time = (hour*60/interval) + minute;
					if (j == dataList.size() - 1) {
						StringBuffer encoding = new StringBuffer(String.valueOf(time));
						if (day < 10) {
							encoding.append("0");
						}
						encoding.append(day);
						// The last record has its two-digit day of month appended after the
						// decimal point of the slot, because String.valueOf of a whole double ends
						// in ".0". Example: slot 37 on the 5th gives "37.0" + "05" = 37.005, and
						// on the 21st it gives 37.021. This happens only if that record passes the
						// duplicate check.
						time = Double.parseDouble(encoding.toString());
					}
					
					if (weekend) {
						weekendData.add(time);
						// stats must not be null in this method.
						stats.addEntry(weekendIndex, day);
					}
					else {
						weekData.add(time);
					}
					
					if (day != previousday) {
						stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
					}
					previousminute = minute;
				}
				previousday = day;
				previoushour = hour;
				
				if(dayOfWeek.equals(lastDay)) {
					// Called for every record that falls on lastDay, including records dropped as
					// duplicates, with the current day of month.
					stats.incrementWeeks(day);
				}
			}
			data = new HashMap<String, List<Double>>();
			data.put("WEEKDAY", weekData);
			data.put("WEEKEND", weekendData);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * <p>This method encodes the hour and minute of a timestamp, followed by its day of month.</p>
	 * Formula : (hour * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>interval   --> the time gap between each timestamp
     * @param  data              the timestamps that has to be encoded
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					  		 for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId            If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 * 							 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @param  lastDay           the last day of the week
	 * @param  stats             the Stats object that holds the aggregated information of timeseries data
	 * @return Map with the encoded timestamp under "WEEKDAY", or under "WEEKEND" followed by the index of the holiday
	 */
	public static Map<String, Double> encodeTime(String data, String timestampPattern, ZoneId zoneId, int interval, List<DayOfWeek> holidays, DayOfWeek lastDay, Stats stats)
	{
		Map<String, Double> result = null;
		try {
			if (data == null) {
				throw new Exception("Data is null!!");
			}
			if (interval <= 0) {
				throw new Exception("interval must be > 0");
			}
			DateTimeFormatter formatter = null;
			if (timestampPattern != null) {
				formatter = DateTimeFormatter.ofPattern(timestampPattern);
			}
			
			LocalDateTime date;
			if(formatter != null) {
				date = LocalDateTime.parse(data, formatter);
			}
			else {
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
			}
			int day = date.getDayOfMonth();
			int hour = date.getHour();
			int minute = date.getMinute();
			DayOfWeek dayOfWeek = date.getDayOfWeek();
			boolean weekend = false;
			int weekendIndex = -1;
			for (int i = 0; i < holidays.size(); i++) {
				if(dayOfWeek.equals(holidays.get(i))) {
					weekend = true;
					weekendIndex = i;
					break;
				}
			}

			minute /= interval;
			double time = (hour*60/interval) + minute;
			
			
			StringBuffer encoding = new StringBuffer(String.valueOf(time));
			if (day < 10) {
				encoding.append("0");
			}
			encoding.append(day);
			// Same day suffix as the list version, applied on every call: slot 37 on the 9th
			// becomes 37.009.
			time = Double.parseDouble(encoding.toString());
			
			result = new HashMap<String, Double>();
			if (weekend) {
				// The key carries the 0-based position of the first matching holiday, e.g.
				// "WEEKEND1" for the second entry of holidays.
				result.put("WEEKEND" + weekendIndex, time);
				stats.addEntry(weekendIndex, day);
			}
			else {
				result.put("WEEKDAY", time);
			}
			if(dayOfWeek.equals(lastDay)) {
				stats.incrementWeeks(day);
			}
			stats.addDailyEntry(dayOfWeek, day, date.getMonthValue());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * <p> This method can be used to encode the dates and times of a transition matrix.
	 * <br>The transition matrix has to be passed as a list where each row of the matrix is given as a string
	 * <br>Sample - "c11,c12,c13,c14,..."
	 * 
	 * <p>This method encodes the date, hour and minute of the timestamps.</p>
	 * Formula : ((hour + difference) * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>difference --> the decimal converted value of the week-days and hours
     * <br>interval   --> the time gap between each timestamp
     * @param  dataList          the transition matrix
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					  		 for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId            If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 * 							 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  timestampIndex    the index of the timestamp in each row
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @return A List of Strings of the format,
	 *         <code>
	 *         ((hour + difference) * 60 / interval + minute / interval)
	 *         </code>
	 */
	public static List<String> encodeMarkovSequences(List<String> dataList, String timestampPattern, ZoneId zoneId, int timestampIndex, int interval, List<DayOfWeek> holidays)
	{
		List<String> data = null;
		try {
			if(dataList == null) {
				throw new Exception("DataList is null!!");
			}
			if (interval <= 0) {
				throw new Exception("interval must be > 0");
			}
			if (timestampIndex < 0) {
				throw new Exception("timestampIndex must be > 0");
			}
			data = new ArrayList<String>();
			for (String line : dataList) {
				// A row that fails yields an empty string in its place, so the output keeps one
				// entry per input row.
				data.add(TimeEncoder.encodeMarkovSequence(line, timestampPattern, zoneId, timestampIndex, interval, holidays));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * <p> This method encodes a row of a transition matrix (available as a string) to the required format.
	 * <br>Sample - "c11,c12,c13,c14,..."
	 * 
	 * <p>This method encodes the date, hour and minute of the timestamps.</p>
	 * Formula : ((hour + difference) * 60 / interval + minute / interval)
	 * <br>where,
	 * hour    --> 24 hour format
	 * minute  --> minutes of the given timestamp
     * <br>difference --> the decimal converted value of the week-days and hours
     * <br>interval   --> the time gap between each timestamp
     * @param  data              the row of the transition matrix that has to be encoded
	 * @param  timestampPattern  the string format pattern in which the timestamps are logged;
	 * 					  		 for example, dd-MMM-yyyy editTime HH:mm:ss +ZZZZ
     * <br>						 to know what all patterns that can be present on
     * <br>                         the timestamp, refer the below link
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/format/
     * <br>						 DateTimeFormatter.html#patterns
     * <br>                         Please note : Passing any one of the timestamp in the complete
     * <br>											dataset is mandatory for this operation
     * <br>						 Incase of unix time, pass a null value
	 * @param  zoneId            If you are using <a href="https://en.wikipedia.org/wiki/Unix_time">
	 * 							 Unix time</a>, you can pass your timezone in zoneId format for example, "IST"
     * <br>						 Refer this API for more region-based zoneIds
     * <br>                         https://docs.oracle.com/javase/8/docs/api/java/time/ZoneId.html
     * <br>						 Please note : Incase of normal Timestamp patterns, pass a null value
	 * @param  timestampIndex    the index of the timestamp in each row
	 * @param  interval          the time difference (in minutes) between each timestamp
	 * @param  holidays          the list of week-days that has to be deemed as holidays
	 * @return A String of the format,
	 *         <code>
	 *         ((hour + difference) * 60 / interval + minute / interval)
	 *         </code>
	 */
	public static String encodeMarkovSequence(String data, String timestampPattern, ZoneId zoneId, int timestampIndex, int interval, List<DayOfWeek> holidays)
	{
		StringBuffer newLine = new StringBuffer("");
		try {
			if(data == null) {
				throw new Exception("Markov Sequence is null!!");
			}
			String[] values = data.split(",");
			// Stats is passed as null, so Markov rows never touch the aggregates. If the timestamp
			// cannot be encoded, or timestampIndex is past the end of the row, the row becomes an
			// empty string.
			Double encodedValue = TimeEncoder.encodeTimestamp(values[timestampIndex], timestampPattern, zoneId, interval, holidays, null);
			// Output keeps the field order and ends with a trailing comma: "a,t,b" becomes
			// "a,<encoded>,b,".
			for (int i = 0; i < values.length; i++) {
				if (i != timestampIndex) {
					newLine.append(values[i]+",");
				}
				else {
					newLine.append(encodedValue.toString() + ",");
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			newLine.setLength(0);
		}
		return newLine.toString();
	}
	
	/**
	 * This method is used to decode the string format timestamps that have been generated,
	 * for days which have been manually set as weekends
	 * @param  encodedData  the weekend timestamps that has to be decoded
	 * @param  interval     the time difference (in minutes) between each timestamp
	 * @return A Double value of the decoded timestamp
	 */
	public static double decodeWeekends(double encodedData, int interval)
	{
		double data = 0.0;
		double minutesInADay = 24*60;
		double minutes = encodedData * interval;
		// Undoes the holiday offset of encodeTimestamp. It takes away the added half day once,
		// then whole days until less than a day remains. Example: 300 with interval 15 is 4500
		// minutes; 4500 - 720 = 3780, minus 1440 twice = 900, and 900 / 15 = 60, the slot of
		// 15:00. Values of one day or less skip the half-day step.
		if(minutes > minutesInADay) {
			minutes -= minutesInADay/2;
		}
		while(minutes >= minutesInADay)
		{
			minutes -= minutesInADay;
		}
		// The result is a slot index in units of interval, not an hour.
		data = minutes/interval;
		return data;
	}
	
	/**
	 * Counts consecutive timestamps falling on the same day of month; each count is
	 * encoded as the count followed by the two-digit day.
	 */
	public static List<Double> encodeCountPerDay(List<String> dataList, String timestampPattern, ZoneId zoneId) throws Exception
	{
		List<Double> data = null;
		if (dataList == null) {
			throw new Exception("DataList is null!!");
		}
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		int previousday = -1;
		int day = 0;
		double count = 0;
		data = new ArrayList<Double>();
		for (String line : dataList) {
			LocalDateTime date;
			if(formatter != null) {
				date = LocalDateTime.parse(line, formatter);
			}
			else {
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
			}
			day = date.getDayOfMonth();
			
			if(day == previousday)
			{
				count++;
			}
			else
			{
				if(previousday != -1)
				{
					StringBuffer encoding = new StringBuffer(String.valueOf(count));
					if (previousday < 10) {
						encoding.append("0");
					}
					encoding.append(previousday);
					
					// A run ends when the day of month changes: three records on the 4th followed
					// by two on the 5th give 3.004 and then 2.005. Only the day of month is
					// compared, so adjacent runs from different months with the same day merge.
					data.add(Double.parseDouble(encoding.toString()));
				}
				count = 1;
				previousday = day;
			}
		}
		StringBuffer encoding = new StringBuffer(String.valueOf(count));
		if (day < 10) {
			encoding.append("0");
		}
		encoding.append(day);
		
		// Flushes the last run. An empty dataList yields a single entry from "0.000", i.e. 0.0.
		data.add(Double.parseDouble(encoding.toString()));
		return data;
	}
	
	private static final Logger LOGGER = Logger.getLogger(TimeEncoder.class.getName());

	/**
	 * Counts consecutive timestamps falling in the same day and aggregation slot; a whole-day
	 * interval falls back to {@link #encodeCountPerDay}.
	 */
	public static List<Double> encodeCount(List<String> dataList, String timestampPattern, ZoneId zoneId, int aggregateInterval) throws Exception
	{
		List<Double> data = null;
		if (dataList == null) {
			throw new Exception("DataList is null!!");
		}
		// A whole-day interval has no slot to encode, so runs are counted per day of month only.
		if (aggregateInterval == (24*60)) {
			return encodeCountPerDay(dataList, timestampPattern, zoneId);
		}
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		int previousday = -1;
		int day = 0, minute=0, previousminute = -1;
		double count = 0;
		data = new ArrayList<Double>();
		for (String line : dataList) {
			// Per-record trace at FINE, visible only when that level is enabled for this logger.
			LOGGER.log(Level.FINE, "Timestamp = {0}", line);
			LOGGER.log(Level.FINE, "previousDay = {0}", previousday);
			LOGGER.log(Level.FINE, "previousminute = {0}", previousminute);
			LOGGER.log(Level.FINE, "count = {0}", count);
			LocalDateTime date;
			if(formatter != null) {
				date = LocalDateTime.parse(line, formatter);
			}
			else {
				date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(line)), zoneId);
			}
			day = date.getDayOfMonth();
			// Slot of the day in units of aggregateInterval minutes; 13:45 with 30 gives 825 / 30
			// = 27. An aggregateInterval of 0 throws ArithmeticException to the caller, since this
			// method does not catch.
			minute = ((date.getHour()*60) + date.getMinute())/aggregateInterval;
			
			if(day == previousday && minute == previousminute)
			{
				count++;
				LOGGER.log(Level.FINE, "Incrementing count");
			}
			else
			{
				if(previousday != -1)
				{
					data.add(Double.parseDouble(getEncodedString(count, previousday, previousminute)));
				}
				count = 1;
				previousday = day;
				previousminute = minute;
			}
		}
		// Flushes the last run. An empty list still adds one entry built from count 0, day 0 and
		// slot 0, which parses to 0.0.
		data.add(Double.parseDouble(getEncodedString(count, day, minute)));
		return data;
	}
	
	// count, then the two-digit day, then the slot padded to four digits
	private static String getEncodedString(double count, int day, int minute)
	{
		// The layout is the count, then the day as two digits, then the slot as four digits, all
		// after the decimal point. Example: count 2 on the 7th in slot 27 gives "2.0" + "07" +
		// "0027" = 2.0070027. With an aggregateInterval of at least 1 the slot is at most 1439, so
		// four digits always suffice.
		StringBuffer encoding = new StringBuffer(String.valueOf(count));
		if (day < 10) {
			encoding.append("0");
		}
		encoding.append(day);
		if (minute < 10) {
			encoding.append("000");
		}
		else if (minute < 100) {
			encoding.append("00");
		}
		else if (minute < 1000) {
			encoding.append("0");
		}
		encoding.append(minute);
		return encoding.toString();
	}
	
	public static int getInterval(Model.Priority priority, Properties mlProperties)
	{
		int interval = 60;
		if (priority == Model.Priority.HIGH) {
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_HIGH"));
		}
		else if (priority == Model.Priority.MEDIUM) {
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_MEDIUM"));
		}
		else if(priority == Model.Priority.LOW) {
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_LOW"));
		}
		else {
			// Any other priority, including null, reads the very-low key. A missing key makes
			// Integer.parseInt throw NumberFormatException. The default of 60 is never returned.
			interval = Integer.parseInt(mlProperties.getProperty("ENCODING_INTERVAL_VERY_LOW"));
		}
		return interval;
	}
	
	public static int getAggregationInterval(Model.Priority priority, Properties mlProperties)
	{
		int interval = 24*60;
		if (priority == Model.Priority.HIGH) {
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_HIGH"));
		}
		else if (priority == Model.Priority.MEDIUM) {
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_MEDIUM"));
		}
		else if(priority == Model.Priority.LOW) {
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_LOW"));
		}
		else {
			// Same branching as getInterval; a configured value of 1440 switches encodeCount and
			// getEncoding to per-day encoding. The default is always overwritten.
			interval = Integer.parseInt(mlProperties.getProperty("AGGREGATION_INTERVAL_VERY_LOW"));
		}
		return interval;
	}
	
	public static String getDayEncoding(String timestamp, String timestampPattern, ZoneId zoneId, double count)
	{
		int day = -1;
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		LocalDateTime date;
		if(formatter != null) {
			date = LocalDateTime.parse(timestamp, formatter);
		}
		else {
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), zoneId);
		}
		day = date.getDayOfMonth();
		
		// Returns the text form, e.g. count 4 on the 9th gives "4.009", matching one entry of
		// encodeCountPerDay.
		StringBuffer encoding = new StringBuffer(String.valueOf(count));
		if (day < 10) {
			encoding.append("0");
		}
		encoding.append(day);
		
		return encoding.toString();
	}
	
	public static String getEncoding(String timestamp, String timestampPattern, ZoneId zoneId, int aggregateInterval, double count)
	{
		if (aggregateInterval == 24*60) {
			return getDayEncoding(timestamp, timestampPattern, zoneId, count);
		}
		int day = -1;
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		LocalDateTime date;
		if(formatter != null) {
			date = LocalDateTime.parse(timestamp, formatter);
		}
		else {
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), zoneId);
		}
		day = date.getDayOfMonth();
		// Same slot rule as encodeCount, so one record yields the same text as that method's entry
		// for its run.
		int minute = ((date.getHour()*60) + date.getMinute())/aggregateInterval;

		return getEncodedString(count, day, minute);
	}
}
