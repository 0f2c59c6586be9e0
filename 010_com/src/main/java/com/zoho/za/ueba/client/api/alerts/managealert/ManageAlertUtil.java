/*
 * Turns stored alert data into display text and JSON. Alert messages have resource-bundle keys
 * substituted and embedded millisecond markers rendered as dates, and notes are built as maps and
 * then converted to JSON arrays. Profile, card and entity ids are resolved to names through the
 * persistence layer, or ids are found by case-insensitive substring search. The only state is one
 * compiled regex, and each database helper catches and logs exceptions, returning a default value
 * or the list gathered so far instead of throwing.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.util.MapFormat;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAlertUtil {
    /**
     * Matches three hashes, a run of digits and three hashes; group 1 captures only the digits, so
     * "at ###5###" yields "5".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("\\###(\\d+)\\###");

    /**
     * Replaces each of the given keys in the alert message with its resource bundle text,
     * then formats any ###time### placeholders as dates.
     */
    public static String getFormattedAlertMsg(String alertMsg, List<String> keys, ADSResourceBundle rb) {
        // With an empty key list MapFormat is skipped and only time markers are formatted; a null
        // list throws here.
        if (!keys.isEmpty()) {
            HashMap<String, String> keyValueMap = new HashMap<>();
            for (String key: keys) {
                // Each key maps to its own bundle text, so a repeated key just overwrites the same
                // entry.
                keyValueMap.put(key, rb.getString(key));
            }
            alertMsg = MapFormat.format(alertMsg, keyValueMap);
        }
        // Time formatting runs after key substitution, so markers that arrive inside bundle text
        // are formatted too.
        return timePatternFormat(alertMsg) ;
    }
    private static String timePatternFormat(String text) {
        // Create a StringBuffer to hold the result
        StringBuffer result = new StringBuffer();

        // Find matcher
        Matcher matcher = TIME_PATTERN.matcher(text);

        // Iterate through the text to find ###time### patterns
        while (matcher.find()) {
            // Extract the pattern match
            String numeric = matcher.group(1); // Capture the numeric value

            // Replace with the formatted date
            String replacement = DateTimeUtil.formatDate(Long.parseLong(numeric));
            // quoteReplacement is needed because a '$' or '\' in the formatted date would
            // otherwise be read by appendReplacement as a group reference. A digit run too large
            // for a long makes Long.parseLong throw, and nothing here catches it.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // Append any remaining text after the last match
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Reads the same four keys that noteMap writes, so a freshly built note can be appended to a
     * stored list and rendered with it.
     */
    public static JSONArray notesArray(List<Map<String, Object>> notesList, Locale locale) {
        JSONArray notesArray = new JSONArray();
        // The try wraps the whole loop, so one bad note ends the conversion and the notes
        // converted so far are returned.
        try {
            for (Map<String, Object> note : notesList) {
                JSONObject noteObj = new JSONObject();
                noteObj.put("userId", note.get("TECHNICIAN_ID"));
                noteObj.put("userName", note.get("TECHNICIAN_NAME"));
				// If TIME_OF_NOTE holds anything other than a Long, this cast throws
				// ClassCastException and the loop stops.
				noteObj.put("time_value", DateTimeUtil.formatDate((Long) note.get("TIME_OF_NOTE"), locale));
                // The raw milliseconds are kept next to the localized string in time_value.
                noteObj.put("time_key", note.get("TIME_OF_NOTE"));
                noteObj.put("value", note.get("NOTE"));
                notesArray.put(noteObj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return notesArray;
    }
    public static Map<String, Object> noteMap(Long userId, String userName, String noteStr) {
        Map<String, Object> note = new HashMap<>();
        note.put("TECHNICIAN_ID", userId);
        note.put("TECHNICIAN_NAME", userName);
        // The note is stamped with the current time in epoch milliseconds when the map is built.
        note.put("TIME_OF_NOTE", System.currentTimeMillis());
        note.put("NOTE", noteStr);
        return note;
    }

    /**
     * The stored profile name is used as a resource-bundle key, not shown directly. defaultvalue
     * is returned when no row matches or when the lookup or translation throws.
     */
    public static String getProfileName(Long profileId, ADSResourceBundle rb, String defaultvalue) {
        try {
			Criteria crit = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL);
        	DataObject dobj = CommonUtil.getPersistence().get("UEBAAlertProfile", crit);
            if (dobj.isEmpty()) {
                return defaultvalue;
            }
            // Only the first matching row is used; a null name makes toString throw, which the
            // catch turns into defaultvalue.
            return rb.getString(dobj.getFirstValue("UEBAAlertProfile", "ALERT_PROFILE_NAME").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return defaultvalue;
    }

    /**
     * Follows the same lookup-then-translate pattern as getProfileName, but against the card
     * catalog.
     */
    public static String getCardName(Long cardId, ADSResourceBundle rb, String defaultvalue) {
        try {
        	Criteria crit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, QueryConstants.EQUAL);
        	DataObject dobj = CommonUtil.getPersistence().get("UEBACardCatalog", crit);
            if (dobj.isEmpty()) {
                return defaultvalue;
            }
            String cardName = dobj.getFirstValue("UEBACardCatalog", "CARD_NAME").toString();
            return rb.getString(cardName);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return defaultvalue;
    }

    public static List<Long> getCardIds(final String entityName, final String languageSuffix) {
        List<Long> cardIds = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
        query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
        // Case-insensitive contains match on the card name column for the given language
        query.setCriteria(new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME" + languageSuffix), entityName, QueryConstants.CONTAINS, false));
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                // Index 1 is the only selected column, CARD_ID.
                cardIds.add(dataset.getAsLong(1));
            }
        } catch (Exception e) {
            // On a failure midway, the ids read before the exception are still returned.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // Runs on success and on failure, so the connection taken above is always handed back.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return cardIds;
    }

	/**
	 * Unlike the profile and card lookups, the entity name is returned as stored and not passed
	 * through a resource bundle.
	 */
	public static String getEntityName(Long entityId, String defaultvalue) {
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);
			if(dobj.isEmpty()){
				return defaultvalue;
			}
			return dobj.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_NAME").toString();
		} catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
		return defaultvalue;
	}

	/**
	 * Returns the ids of entities whose name contains the given text, ignoring case.
	 */
    public static List<Long> getEntityIds(String entityName) {
        List<Long> entityIds = new ArrayList<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
		query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), entityName, QueryConstants.CONTAINS, false));
        // Connection handling follows getCardIds: partial results are kept on error and both
        // resources are closed in finally.
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataset.next()) {
                entityIds.add(dataset.getAsLong(1));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return entityIds;
    }
	
	/**
	 * Because the join is an inner join, only columns that have a UEBAAlertsColumnMap row are
	 * returned, ordered by that row's PRIORITY_ID.
	 */
	public static JSONArray alertsColumns() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"));		
		query.addJoin(new Join("UEBAColumns", "UEBAAlertsColumnMap", new String[] { "COLUMN_ID"}, new String[] {"COLUMN_ID" }, Join.INNER_JOIN));
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAAlertsColumnMap", "PRIORITY_ID"),true));
		JSONArray columnsMap = new JSONArray();
		// The results are written into the passed array instead of being returned.
		DBRetriever.executeQueryRelAPI(query, columnsMap);
		return columnsMap;
	}

}
