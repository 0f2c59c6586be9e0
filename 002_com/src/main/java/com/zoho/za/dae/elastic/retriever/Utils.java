/*
 * Static helpers for building parts of Elasticsearch requests and for formatting dates. The class
 * holds constants for JSON keys, database table and column names and query templates, a picker for
 * histogram intervals, per-client date formatters, and two generators of script filters.
 * getWorkingHourQuery turns local hours and hour ranges into a condition on doc['TIME'] hour and
 * minute fields, using convertToGMTHours to map every boundary into UTC. getWeekDaysQuery turns a
 * time window and a set of weekdays into OR-ed millisecond ranges. Both wrap their condition as
 * {"script":{"script":...}} and return it as a JSON string. The only static mutable state is the
 * weekday map, which is filled once when the class loads.
 */
package com.zoho.za.dae.elastic.retriever;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Utils {

  /**
   * Maps weekday codes "1" to "7" to DayOfWeek, with "1" as Sunday, the same numbering as
   * java.util.Calendar; getWeekDaysQuery reads it to decode its dayOfWeekArray.
   */
  static HashMap<String, DayOfWeek> daysOfWeekConverter = new HashMap<>();
  static {
    daysOfWeekConverter.put("1", DayOfWeek.SUNDAY);
    daysOfWeekConverter.put("2", DayOfWeek.MONDAY);
    daysOfWeekConverter.put("3", DayOfWeek.TUESDAY);
    daysOfWeekConverter.put("4", DayOfWeek.WEDNESDAY);
    daysOfWeekConverter.put("5", DayOfWeek.THURSDAY);
    daysOfWeekConverter.put("6", DayOfWeek.FRIDAY);
    daysOfWeekConverter.put("7", DayOfWeek.SATURDAY);
  }
  private static Logger logger = Logger.getLogger(Utils.class.getName());
  static final String EVENT_ID_ATTRIBUTE = "eventID";
  static final String EVENT_NAME_ATTRIBUTE = "eventName";
  static final String EVENT_TYPE_ATTRIBUTE = "eventType";
  static final String QUERY_STRING_ATTRIBUTE = "queryString";
  static final String AGG_STRING_ATTRIBUTE = "aggString";

  // DB mappings
  static final String QUERY_DETAILS_TABLE = "QueryDetails";
  static final String AGG_DETAILS_TABLE = "AggDetails";
  static final String EVENT_DETAILS_TABLE = "EventDetails";
  static final String QUERY_ID_COLUMN = "QUERY_ID";
  static final String QUERY_STRING_COLUMN = "QUERY_STRING";
  static final String AGG_ID_COLUMN = "AGG_ID";
  static final String AGG_STRING_COLUMN = "AGG_STRING";
  static final String EVENT_ID_COLUMN = "EVENT_ID";
  static final String EVENT_NAME_COLUMN = "EVENT_NAME";
  static final String EVENT_DISPLAY_NAME_COLUMN = "EVENT_DISPLAY_NAME";
  static final String TYPE_COLUMN = "TYPE";
  static final String PARENT_EVENT_ID_COLUMN = "PARENT_EVENT_ID";
  static final Long ROOT_PARENT_EVENT_ID = 0L;

  /**
   * Used to store client Timezone ID, in the HTTP session.
   */
  public static final String SESSION_KEY_TIME_ZONE_ID = "clientTimeZoneID";

  /**
   * Pattern used by both getDateFormatter overloads, for example 2024-01-05 09:30:00.
   */
  public static final String DATE_FORMAT_LABEL = "yyyy-MM-dd HH:mm:ss";

  public static final String DEFAULT_FORMAT = "epoch_millis";

  public static final String DEFAULT_MAP_REPLACEMENT_LABEL = "[]";

  /**
   * Filter template with $#from#, $#to#, $#HOSTID# and $#APPID# tokens in the
   * REPLACEMENT_TOKEN_PREFIX/SUFFIX form; it leaves the "must" array open so more clauses can
   * follow before ADDITIONAL_QUERY_SUFFIX closes the array and both objects.
   */
  public static final String ADDITIONAL_QUERY_PREFIX = "{ \"bool\" : { \"must\" : [ { \"match_all\" : { } }, { \"range\" : { \"TIME\" : { \"from\" : $#from#, \"to\" : $#to# } } }, { \"bool\" : { \"should\" : [ { \"terms\" : { \"HOSTID\" : $#HOSTID# } }, { \"terms\" : { \"APPID\" : $#APPID# } } ] } } ";

  public static final String ADDITIONAL_QUERY_SUFFIX = " ] } }";

  public static final String START_DATE_LABEL = "startDate";

  public static final String END_DATE_LABEL = "endDate";

  public static final String EVENT_NAME_STRING = "event";

  public static final String SUB_EVENT_NAME_STRING = "subevent";

  public static final String TOTAL_STRING = "total";

  public static final String TOOK_STRING = "took";

  public static final String NAME_STRING = "name";

  public static final String AGGREGATIONS_STRING = "aggregations";

  public static final String VALUES_STRING = "values";

  public static final String EVENT_NAME = "eventName";

  public static final String TYPE = "type";

  public static final String SELECTED_SUB_EVENTS = "selectedSubEvents";

  public static final String FROM_TIME_FOR_ES_QUERY = "fromTimeForESQuery";

  public static final String TO_TIME_FOR_ES_QUERY = "toTimeForESQuery";

  public static final String TIME_ZONE = "time_zone";

  public static final String INTERVAL = "interval";

  public static final String FIELD = "field";

  public static final String FORMAT = "format";

  public static final String FROM_LABEL = "from";

  public static final String TO_LABEL = "to";

  static final String BUCKETS_STRING = "buckets";

  static final String KEY_AS_STRING = "key_as_string";
  static final String KEY_STRING = "key";
  static final String DOC_COUNT_STRING = "doc_count";
  static final String INCLUDE_STATUS_STRING = "includeStatus";
  static final String SIZE = "size";

  static final String[] SUPPORTED_AGG_TYPES = {"date_histogram", "terms"};

  /**
   * A replaceable token is written as this prefix, a name, then REPLACEMENT_TOKEN_SUFFIX, for
   * example $#from#.
   */
  static final String REPLACEMENT_TOKEN_PREFIX = "$#";

  static final String REPLACEMENT_TOKEN_SUFFIX = "#";


  /**
   * Unit lengths in milliseconds for analyzerForHistogram; MONTH is a flat 31 days and YEAR is 12
   * such months, 372 days, so they serve only as coarse thresholds.
   */
  private static final long SECOND = 1000;

  private static final long MINUTE = 60 * SECOND;

  private static final long HOUR = 60 * MINUTE;

  private static final long DAY = 24 * HOUR;

  private static final long MONTH = (long) 31 * DAY;

  private static final long YEAR = 12 * MONTH;

  /**
   * Returns the largest unit that is strictly shorter than the span, as an interval string; a span
   * of 7,200,000 ms (two hours) passes YEAR, MONTH and DAY and stops at HOUR, giving "1h".
   */
  public static String analyzerForHistogram(long deltaInMills) {

    // Default for spans of 1000 ms or less, where no unit is exceeded.
    String interval = "1s";

    long tempInterval = 0;

    String[] intervalSuffix = new String[] {"1y", "1M", "1d", "1h", "1m", "1s"};

    long[] histogramArray = new long[] {YEAR, MONTH, DAY, HOUR, MINUTE, SECOND};

    // Units are checked from largest to smallest, so the first match is the coarsest fitting one.
    for (int i = 0; i < histogramArray.length; i++) {

      // The test is strict: a span of exactly one hour is not greater than HOUR and falls through
      // to "1m".
      if (deltaInMills > histogramArray[i]) {

        tempInterval = deltaInMills / histogramArray[i];

        if (tempInterval > 0) {

          interval = intervalSuffix[i];

          break;

        } else {

          deltaInMills = deltaInMills % histogramArray[i];

        }
      }
    }
    return interval;
  }

  /**
   * Reads the client time zone ID from the HTTP session, creating the session if none exists, and
   * delegates to the String overload.
   */
  public static SimpleDateFormat getDateFormatter(HttpServletRequest request) {

    HttpSession session = request.getSession();

    // Any stored attribute is turned into its String form; a missing attribute becomes null, which
    // selects the JVM default zone.
    String clientTimeZoneID =
        session.getAttribute(SESSION_KEY_TIME_ZONE_ID) == null ? null
            : String.valueOf(session.getAttribute(SESSION_KEY_TIME_ZONE_ID));

    return getDateFormatter(clientTimeZoneID);
  }

  /**
   * Builds a new formatter on each call, so callers never share one SimpleDateFormat instance.
   */
  public static SimpleDateFormat getDateFormatter(String clientTimeZoneID) {

    SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_LABEL);

    TimeZone tz = null;

    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so an unknown ID
    // formats in GMT rather than in the server zone.
    tz = clientTimeZoneID != null ? TimeZone.getTimeZone(clientTimeZoneID) : TimeZone.getDefault();

    formatter.setTimeZone(tz);

    return formatter;
  }

  /**
   * Uses the JVM default time zone.
   */
  public static String getWorkingHourQuery(String specifiedHourRange) {
    return getWorkingHourQuery(specifiedHourRange, null);
  }

  /**
   * specifiedHourRange is a comma-separated list of local hours 0 to 23, either as ranges
   * "start-end" or as single hours; the result is a script condition on UTC hour and minute
   * values. Non-numeric parts throw NumberFormatException to the caller.
   */
  public static String getWorkingHourQuery(String specifiedHourRange, TimeZone timezone) {
    TimeZone tz = TimeZone.getDefault();
    if (timezone != null) {
      tz = timezone;
    }
    // The offset is taken at the current instant, so daylight saving is applied as it stands now,
    // not as at each document's time.
    long offset = tz.getOffset(System.currentTimeMillis());
    // Keeps only the minutes beyond whole hours: +5:30 is 19,800,000 ms, the whole-hour part is
    // 18,000,000 ms, and 1,800,000 ms remains, which is 30 minutes. A negative offset gives zero
    // or negative minutes and takes the whole-hour branches.
    long minutesOffset =
        TimeUnit.MINUTES.convert(offset - TimeUnit.MILLISECONDS.convert(TimeUnit.HOURS.convert(
            offset, TimeUnit.MILLISECONDS), TimeUnit.HOURS), TimeUnit.MILLISECONDS);

    String[] hourRangesArray = specifiedHourRange.split(",");

    StringBuffer finalCondition = new StringBuffer("");

    // Single hours are collected here and handled after all ranges, grouped into runs of
    // consecutive hours.
    ArrayList<Integer> checkForContinuousRange = new ArrayList<>();

    // startHour is the first hour of the current run, or -1 when no run is open; previousHour is
    // the last hour of a run of two or more, or -1 while the run holds only startHour.
    int startHour = -1;
    int previousHour = -1;

    for (String hours : hourRangesArray) {
      if (hours.contains("-")) {
        String[] splitRange = hours.split("-");
        if (!"".equals(finalCondition.toString())) {
          finalCondition.append(" || ");
        }
        // Range ends are mapped to UTC hours; with +5:30, a range of 9-17 gives 3 and 11.
        int startingHour = convertToGMTHours(Integer.valueOf(splitRange[0]), tz);
        int endingHour = convertToGMTHours(Integer.valueOf(splitRange[1]), tz);

        // For a half-hour zone a local hour spans two UTC hours. For 9-17 at +5:30 this builds
        // (hour >= 4 && hour < 11) || (hour == 3 && minute >= 30) || (hour == 11 && minute < 30),
        // which is 03:30 to 11:30 UTC. When endingHour is 0, the upper bound is left out, because
        // hour < 0 never matches.
        if (minutesOffset > 0) {
          int startingHourPlusOne =
              convertToGMTHours((Integer.valueOf(splitRange[0]).intValue() + 1), tz);
          finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHourPlusOne + ")");
          if (endingHour > 0) {
            // If the UTC start is not below the UTC end, the range crosses midnight, so the two
            // bounds are joined with OR instead of AND.
            if (startingHourPlusOne < endingHour) {
              finalCondition.append(" && ");
            } else {
              finalCondition.append(" || ");
            }
            finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHour + ")");
          }
          finalCondition.append(" || ((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
              + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
              + "((doc['TIME'].date.hourOfDay  == " + endingHour + ")"
              + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
        } else {
          // For whole-hour offsets the ending hour counts in full: 9-17 in UTC gives hour >= 9 &&
          // hour <= 17, which matches up to 17:59. A range such as 22-6 crosses midnight and gives
          // hour >= 22 || hour <= 6.
          finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
          if (startingHour < endingHour) {
            finalCondition.append(" && ");
          } else {
            finalCondition.append(" || ");
          }
          finalCondition.append("(doc['TIME'].date.hourOfDay  <= " + endingHour + "))");
        }
      }

      else {
        // Sorting below puts the single hours in order, so "14,9,10" is treated as the run 9-10
        // followed by 14.
        checkForContinuousRange.add(Integer.valueOf(hours));
      }
    }

    if (checkForContinuousRange.size() > 0) {

      Collections.sort(checkForContinuousRange);

      // Scans the sorted hours and emits one clause each time a run of consecutive hours ends. The
      // last element is handled separately, because it must close whatever run is still open. For
      // example, 9,10,11,14 in UTC gives (hour >= 9 && hour < 12) || (hour >= 14 && hour < 15).
      for (int i = 0; i < checkForContinuousRange.size(); i++) {

        Integer hour = checkForContinuousRange.get(i);

        if (checkForContinuousRange.size() == i + 1) {

          if (!"".equals(finalCondition.toString())) {
            finalCondition.append(" || ");
          }
          // Only one hour was given, so it becomes a one-hour window. With a half-hour offset, 9
          // at +5:30 becomes (hour == 3 && minute >= 30) || (hour == 4 && minute < 30).
          if (previousHour == -1 && startHour == -1) {
            int individualHour = convertToGMTHours(hour, tz);
            int individualHourPlusOne = convertToGMTHours((hour.intValue() + 1), tz);
            if (minutesOffset > 0) {
              finalCondition.append("(((doc['TIME'].date.hourOfDay  == " + individualHour + ")"
                  + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                  + "((doc['TIME'].date.hourOfDay  == " + individualHourPlusOne + ")"
                  + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
            } else {
              finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + individualHour + ")");
              // For local hour 23 in UTC the next hour is 0, and the upper bound is dropped,
              // leaving hour >= 23.
              if (individualHourPlusOne > 0) {
                finalCondition
                    .append(" && (doc['TIME'].date.hourOfDay  < " + individualHourPlusOne + ")");
              }
              finalCondition.append(")");
            }
          } else if (previousHour == -1) {
            int startingHour = convertToGMTHours(startHour, tz);
            int endingHour = convertToGMTHours((hour), tz);
            if (hour.intValue() == startHour + 1) {
              if (minutesOffset > 0) {
                int startingHourPlusOne = convertToGMTHours((startHour + 1), tz);
                int endingHourPlusOne = convertToGMTHours(hour.intValue() + 1, tz);
                finalCondition
                    .append("((doc['TIME'].date.hourOfDay  >= " + startingHourPlusOne + ")");
                if (endingHourPlusOne != 0) {
                  if (startingHourPlusOne < endingHourPlusOne) {
                    finalCondition.append(" && ");
                  } else {
                    finalCondition.append(" || ");
                  }
                  finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");
                }
                finalCondition.append(" || ((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + endingHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
              } else {
                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
                if (startingHour < endingHour) {
                  finalCondition.append(" && ");
                } else {
                  finalCondition.append(" || ");
                }
                finalCondition.append("(doc['TIME'].date.hourOfDay  <= " + endingHour + "))");
              }
            } else {
              // The last hour is not consecutive with startHour, so two separate one-hour windows
              // are written.
              int startingHourPlusOne = convertToGMTHours((startHour + 1), tz);
              int endingHourPlusOne = convertToGMTHours(hour.intValue() + 1, tz);
              if (minutesOffset > 0) {
                finalCondition.append("(((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + startingHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + "))) || "
                    + "( ((doc['TIME'].date.hourOfDay  == " + endingHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + endingHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
              } else {
                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");

                if (startingHourPlusOne != 0) {
                  finalCondition
                      .append(" && (doc['TIME'].date.hourOfDay  < " + startingHourPlusOne + ")");
                }

                finalCondition.append(") || ((doc['TIME'].date.hourOfDay  >= " + endingHour + ")");

                if (endingHourPlusOne != 0) {
                  finalCondition
                      .append(" && (doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");
                }

                finalCondition.append(")");
              }
            }
          } else {

            // A run of two or more hours is open, from startHour to previousHour.
            int startingHour = convertToGMTHours(startHour, tz);
            int startingHourPlusOne = convertToGMTHours((startHour + 1), tz);

            // The last hour extends the run, so a single range is emitted, ending at the UTC start
            // of the hour after it.
            if (hour.intValue() == previousHour + 1) {
              int endingHour = convertToGMTHours((hour), tz);
              int endingHourPlusOne = convertToGMTHours(hour.intValue() + 1, tz);

              if (minutesOffset > 0) {
                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHourPlusOne + ")");
                if (endingHourPlusOne != 0) {

                  if (startingHourPlusOne < endingHourPlusOne) {
                    finalCondition.append(" && ");
                  } else {
                    finalCondition.append(" || ");
                  }
                  finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");
                }
                finalCondition.append(" || ((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + endingHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
              } else {
                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
                if (endingHourPlusOne != 0) {
                  if (startingHour < endingHourPlusOne) {
                    finalCondition.append(" && ");
                  } else {
                    finalCondition.append(" || ");
                  }
                  finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");
                }
                finalCondition.append(")");
              }

            } else {
              convertToGMTHours(previousHour);
              // The last hour breaks the run, so the run from startHour up to previousHour + 1 is
              // emitted, followed by a one-hour window for the last hour.
              int previousHourPlusOne = convertToGMTHours((previousHour + 1), tz);
              int individualHour = convertToGMTHours(hour, tz);
              int individualHourPlusOne = convertToGMTHours((hour.intValue() + 1), tz);

              if (minutesOffset > 0) {
                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHourPlusOne + ")");
                if (previousHourPlusOne != 0) {
                  if (startingHourPlusOne < previousHourPlusOne) {
                    finalCondition.append(" && ");
                  } else {
                    finalCondition.append(" || ");
                  }
                  finalCondition.append("(doc['TIME'].date.hourOfDay  < " + previousHourPlusOne + ")");
                }
                finalCondition.append(" || ((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + previousHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + "))) || "
                    + "(((doc['TIME'].date.hourOfDay  == " + individualHour + ")"
                    + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                    + "((doc['TIME'].date.hourOfDay  == " + individualHourPlusOne + ")"
                    + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");

              } else {

                finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
                if (previousHourPlusOne != 0) {
                  if (startingHour < previousHourPlusOne) {
                    finalCondition.append(" && ");
                  } else {
                    finalCondition.append(" || ");
                  }
                  finalCondition.append("(doc['TIME'].date.hourOfDay  < " + previousHourPlusOne
                      + ")");
                }

                finalCondition.append(") || ((doc['TIME'].date.hourOfDay  >= " + individualHour
                    + ")");
                if (individualHourPlusOne != 0) {
                  finalCondition
                      .append(" && (doc['TIME'].date.hourOfDay  < " + individualHourPlusOne + ")");
                }
                finalCondition.append(")");
              }

            }

          }
        } else {
          // Not yet the last element: either open a run, extend it, or close it and start a new
          // run at this hour.
          if (previousHour == -1 && startHour == -1) {
            startHour = hour;
          } else {
            if (previousHour == -1) {
              if (hour.intValue() == startHour + 1) {
                previousHour = hour;
              } else {
                // The hour after a one-hour run is not consecutive, so the lone startHour is
                // written as its own window and this hour starts a new run.
                int startingHour = convertToGMTHours(startHour, tz);
                int startingHourPlusOne = convertToGMTHours((startHour + 1), tz);
                if (!"".equals(finalCondition.toString())) {
                  finalCondition.append(" || ");
                }
                if (minutesOffset > 0) {
                  finalCondition.append("(((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                      + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                      + "((doc['TIME'].date.hourOfDay  == " + startingHourPlusOne + ")"
                      + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");
                } else {
                  finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
                  if (startingHourPlusOne != 0) {
                    finalCondition.append(" && (doc['TIME'].date.hourOfDay  < " + startingHourPlusOne
                        + ")");
                  }
                  finalCondition.append(")");
                }
                startHour = hour;
              }
            } else {
              // The run has at least two hours; a gap closes it as the range startHour up to
              // previousHour + 1, in UTC.
              if (hour.intValue() == previousHour + 1) {
                previousHour = hour;
              } else {

                if (!"".equals(finalCondition.toString())) {
                  finalCondition.append(" || ");
                }
                int startingHour = convertToGMTHours(startHour, tz);
                int startingHourPlusOne = convertToGMTHours((startHour + 1), tz);
                int endingHourPlusOne = convertToGMTHours((previousHour + 1), tz);

                if (minutesOffset > 0) {
                  finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHourPlusOne + ")");
                  if (endingHourPlusOne != 0) {
                    if (startingHourPlusOne < endingHourPlusOne) {
                      finalCondition.append(" && ");
                    } else {
                      finalCondition.append(" || ");
                    }
                    finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");

                  }
                  finalCondition.append(" || ((doc['TIME'].date.hourOfDay  == " + startingHour + ")"
                      + " && (doc['TIME'].date.minuteOfHour  >= " + minutesOffset + ")) || "
                      + "((doc['TIME'].date.hourOfDay  == " + endingHourPlusOne + ")"
                      + " && (doc['TIME'].date.minuteOfHour  < " + minutesOffset + ")))");

                } else {
                  finalCondition.append("((doc['TIME'].date.hourOfDay  >= " + startingHour + ")");
                  if (endingHourPlusOne != 0) {
                    if (startingHour < endingHourPlusOne) {
                      finalCondition.append(" && ");
                    } else {
                      finalCondition.append(" || ");
                    }
                    finalCondition.append("(doc['TIME'].date.hourOfDay  < " + endingHourPlusOne + ")");
                  }
                  finalCondition.append(")");
                }
                // Resetting previousHour to -1 marks the new run as holding only this hour.
                startHour = hour;
                previousHour = -1;
              }
            }
          }
        }

      }
    }

    // Wraps the condition as {"script":{"script":condition}}; an empty input list leaves the
    // condition empty.
    JSONObject finalJSON = new JSONObject();
    JSONObject scriptJSON = new JSONObject();

    // A failure while building the JSON is logged, and whatever JSON was built so far is still
    // returned.
    try {
      scriptJSON.put("script", finalCondition);
      finalJSON.put("script", scriptJSON);
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception while getting working hour query : {0}", e.getMessage());
      e.printStackTrace();
    }

    logger.log(Level.FINE, "String returned for working hour script query : {0}",
        finalJSON.toString());

    return finalJSON.toString();

  }

  /**
   * Converts a local hour in the JVM default zone into the UTC hour of day.
   */
  public static int convertToGMTHours(int hour) {
    return convertToGMTHours(hour, TimeZone.getDefault());
  }

  /**
   * Returns the UTC hour that holds minute 0 of the given local hour on today's date in zone, or
   * -1 if the calendar throws. At +5:30, 9 gives 3, because 09:00 local is 03:30 UTC.
   */
  private static int convertToGMTHours(int hour, TimeZone zone) {
    try {
      // Today's date is used, so the offset applied is the one in force today, including any
      // daylight saving shift.
      Calendar localCal = Calendar.getInstance(zone);
      // Calendar is lenient by default, so hour 24 rolls over to 0 on the next day; callers rely
      // on this when they pass hour + 1 for hour 23.
      localCal.set(Calendar.HOUR_OF_DAY, hour);
      localCal.set(Calendar.MINUTE, 0);
      // Reading the same instant through a UTC calendar yields the UTC hour; the seconds left over
      // from the current time do not change it.
      Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      utcCal.setTimeInMillis(localCal.getTimeInMillis());
      return utcCal.get(Calendar.HOUR_OF_DAY);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return -1;
  }

  /**
   * Builds an OR of millisecond windows covering each chosen weekday that falls between startTime
   * and endTime, in the JVM default zone. Codes are "1" (Sunday) to "7" (Saturday), given in
   * ascending order; a code outside that set puts null in the list. An empty array gives an empty
   * condition.
   */
  public static String getWeekDaysQuery(long startTime, long endTime, String[] dayOfWeekArray) {

    LocalDateTime startDate =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault());

    DayOfWeek startDayOfWeek = startDate.getDayOfWeek();

    StringBuffer finalString = new StringBuffer();

    ArrayList<DayOfWeek> dayOfWeekArrayList = new ArrayList<DayOfWeek>();

    boolean setSunday = false;

    // Sunday is moved to the end because DayOfWeek numbers Monday as 1 and Sunday as 7. This keeps
    // the list in DayOfWeek order when the codes come in ascending Calendar order.
    for (String dow : dayOfWeekArray) {
      if (daysOfWeekConverter.get(dow) != DayOfWeek.SUNDAY) {
        dayOfWeekArrayList.add(daysOfWeekConverter.get(dow));
      } else {
        setSunday = true;
      }

    }
    if (setSunday) {
      dayOfWeekArrayList.add(DayOfWeek.SUNDAY);
    }

    ArrayList<DayOfWeek> dayOfWeekArrayListInOrder = new ArrayList<DayOfWeek>();

    int startDayOfWeekIndex = -1;

    // Finds the first chosen day on or after the start date's weekday. If none is found, the index
    // stays -1 and nextOrSame carries the first day into the following week.
    for (int i = 0; i < dayOfWeekArrayList.size(); i++) {
      if (startDayOfWeek.getValue() <= (dayOfWeekArrayList.get(i).getValue())) {
        startDayOfWeekIndex = i;
        break;
      }
    }

    // Rotates the list so it starts at that day. With a Wednesday start and Monday, Wednesday and
    // Friday chosen, the order becomes Wednesday, Friday, Monday.
    if (startDayOfWeekIndex > 0) {
      for (int i = startDayOfWeekIndex; i < dayOfWeekArrayList.size(); i++) {
        dayOfWeekArrayListInOrder.add(dayOfWeekArrayList.get(i));
      }
      for (int i = 0; i < startDayOfWeekIndex; i++) {
        dayOfWeekArrayListInOrder.add(dayOfWeekArrayList.get(i));
      }
    } else {
      dayOfWeekArrayListInOrder = dayOfWeekArrayList;
    }

    long startEpoch = startTime;

    long endEpoch = 0;

    // Walks the chosen days in order, week after week, appending a window for each one until a
    // window reaches endTime. The labelled break ends both loops at once.
    startLoop: while (!dayOfWeekArrayListInOrder.isEmpty() && endEpoch <= endTime && (startEpoch <= endTime)) {
      for (int i = 0; i < dayOfWeekArrayListInOrder.size(); i++) {
        // If the target day is the start date's own day, the time of day is kept, so the first
        // window begins exactly at startTime; any later day starts at midnight.
        DayOfWeek currentDay = startDate.getDayOfWeek();
        startDate = startDate.with(TemporalAdjusters.nextOrSame(dayOfWeekArrayListInOrder.get(i)));
        if (currentDay != dayOfWeekArrayListInOrder.get(i)) {
          startDate = startDate.withHour(0).withMinute(0).withSecond(0).withNano(0);
        }
        startEpoch = (startDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // For example, a start of Wednesday 10:00 and an end of Friday 12:00, with Monday and
        // Wednesday chosen, gives the window from Wednesday 10:00 to Wednesday 23:59:59.999. The
        // next Monday then lies past endTime, which stops the loop.
        if (startEpoch < endTime) {
          if (!"".equals(finalString.toString())) {
            finalString.append(" || ");
          }
          finalString.append("((doc['TIME'].date.getMillis()  >= " + startEpoch + "L) && ");
          // After the start bound is written, the first day of each pass is reset to midnight so
          // that its end bound falls at the end of that day and not 24 hours after startTime.
          if (i == 0) {
            startDate = startDate.withHour(0).withMinute(0).withSecond(0);
            startEpoch = (startDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
          }
          // End of day is midnight plus 86,399,999 ms, the last millisecond of a 24-hour day.
          endEpoch = startEpoch + (24 * 60 * 60 * 1000) - 1;
          // When the day ends before endTime, the window is closed at the end of the day and the
          // walk moves on. Otherwise the window is closed at endTime and the search stops.
          if (endEpoch < endTime) {
            finalString.append("(doc['TIME'].date.getMillis()  <= " + endEpoch + "L))");
            startDate = startDate.plusDays(1);
          } else {

            if (endEpoch == endTime) {
              finalString.append("(doc['TIME'].date.getMillis()  == " + endEpoch + "L))");
              endEpoch = endEpoch + 1;
            } else {
              finalString.append("(doc['TIME'].date.getMillis()  <= " + endTime + "L))");
              endEpoch = endEpoch + 1;
            }
            break startLoop;
          }
        } else {
          // A target day that starts exactly at endTime adds a single-millisecond match; any later
          // start ends the search without a clause.
          if (startEpoch == endTime) {
            if (!"".equals(finalString.toString())) {
              finalString.append(" || ");
            }
            finalString.append("(doc['TIME'].date.getMillis()  == " + startEpoch + "L)");
            startEpoch = startEpoch + 1;
          }
          break startLoop;
        }
      }
    }

    // Same wrapping as getWorkingHourQuery: {"script":{"script":condition}}.
    JSONObject finalJSON = new JSONObject();
    JSONObject scriptJSON = new JSONObject();

    try {
      scriptJSON.put("script", finalString);
      finalJSON.put("script", scriptJSON);
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception while getting week days script query : {0}", e.getMessage());
      e.printStackTrace();
    }

    logger.log(Level.FINE, "String returned for week days script query : {0}",
        finalJSON.toString());

    return finalJSON.toString();
  }


}
