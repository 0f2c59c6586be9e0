/*
 * Builds alert text by substituting %NAME% macros in templates, along with small helpers for alert
 * actions. populateAlertMacros must run before any expansion: it loads the macro names allowed in
 * each macro group into ALERT_MACROS, and callers pass one group's list to replaceMacros or
 * replaceMacrosandFormat. Any macro absent from that list becomes "-". replaceMacros resolves
 * values straight to localized, optionally HTML-escaped text, while replaceMacrosandFormat emits
 * {key} and ###value### placeholders and collects the keys so the text can be localized later.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.CardBased;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.report.AnomalyType;
import com.zoho.za.ueba.server.util.MapFormat;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertUtil
{
	private AlertUtil()
	{

	}

	// Matches macros written as %MACRO_NAME%
	private static final Pattern PATTERN = Pattern.compile("\\%(\\w+)\\%");
	/**
	 * Localization keys the anomaly message text may refer to; replaceMacrosandFormat adds all of
	 * them to the caller's key list whenever %UEBA_ANOMALY_MESSAGE% is expanded.
	 */
	public static final List<String> ANOMALY_MSGKEYS = Arrays.asList(
						"ueba.dashboard.users.user",  
						"ueba.dashboard.entities.entity",  
						"ueba.dashboard.pattern",  
						"ueba.dashboard.obtained", 
						"ueba.dashboard.expected",  
						"ueba.dashboard.threshold",  
						"ueba.dashboard.rare_pattern_txt",  
						"ueba.dashboard.weekend_anomaly_txt",  
						"ueba.dashboard.events", 
						"ueba.dashboard.seasonal_exceed_pre_text",  
						"ueba.dashboard.seasonal_exceed_post_text", 
						"ueba.dashboard.interval", 
						"ueba.dashboard.daily", 
						"ueba.dashboard.monthly" 
						);
	/**
	 * Maps a macro group id to the macro names allowed in that group; a group that was never
	 * loaded maps to null.
	 */
	public static final Map<Integer, List<String>> ALERT_MACROS = new HashMap<>();
	
	/**
	 * Reads every group-to-macro pair, joining the two tables on MACRO_ID and ordering by group id
	 * ascending, and appends each name to its group's list, creating the list the first time a
	 * group appears. Names are appended to whatever the map already holds. A query or read error
	 * is logged and keeps the rows read so far; the dataset and connection are closed either way.
	 */
	public static void populateAlertMacros() 
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
		query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		query.addJoin(new Join("UEBAMacrosMapping", "UEBAMacros", new String[] {"MACRO_ID"},new String[] {"MACRO_ID"}, 1));
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);

			while(dataset.next()) {
				// Parsed through toString so the key is an Integer whatever type the dataset
				// returns for the column.
				Integer groupId = Integer.parseInt(dataset.getValue("MACRO_GROUP_ID").toString());
				List<String> macrosList = ALERT_MACROS.get(groupId);
				if(macrosList == null ) {
					macrosList = new ArrayList<>();
					ALERT_MACROS.put(groupId, macrosList);
				}	
				macrosList.add(dataset.getAsString("MACRO_NAME"));
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		LogWriter.ALERT.info("Alert Macros Map populated");
	}
	
	/**
	 * Categories named exactly ueba.category.windows use the Windows converter; every other
	 * category uses the syslog converter.
	 */
	public static Object getSeverityValue(Integer categoryId, Object value) {
		
		String categoryName=  CollectionManager.getInstance().getCategory(categoryId).getCategoryName();
		if(categoryName.equals("ueba.category.windows")){
			value = WindowsSeverityConverter.convertForSearch(value);
		}else{
			value = SysLogSeverityConverter.convertForSearch(value);
		}
		return value;
	}

	/**
	 * Appends each entry of value to the SUCCESS or FAILURE array under actionStausKey, creating
	 * the key's object and the array when absent, so repeated calls accumulate. Example: value [a,
	 * b] with status true on an empty object gives {key: {SUCCESS: [a, b]}}, and a later call with
	 * [c] and false adds FAILURE: [c] beside it. Errors, including a null status, are logged, not
	 * thrown.
	 */
	public static void setActionStatusToAlert(String[] value, JSONObject alertActionsStatus, String actionStausKey, Boolean status) 
	{
		try
		{
			JSONObject actionStatus = alertActionsStatus.optJSONObject(actionStausKey);
			if(actionStatus == null) {
				actionStatus = new JSONObject();
				alertActionsStatus.put(actionStausKey, actionStatus);
			}

			if(status) {
				JSONArray array = actionStatus.optJSONArray("SUCCESS");
				if(array == null) {
					array = new JSONArray();
				}

				for(String str: value) {
					array.put(str);
				}
				actionStatus.put("SUCCESS", array);
			} else {
				JSONArray array = actionStatus.optJSONArray("FAILURE");
				if(array == null) {
					array = new JSONArray();
				}
				for(String str: value) {
					array.put(str);
				}
				actionStatus.put("FAILURE", array);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Splits on ';' and trims each part, so "a; b ;c" gives [a, b, c]. "a;;b" keeps an empty
	 * middle entry, while trailing empty parts are dropped by split. A null input is logged and
	 * yields an empty list.
	 */
	public static List<Object> formList(String inputStr) 
	{
		List<Object> list = new ArrayList<>();
		try {
			String[] val = inputStr.split(";");
			for (String s : val)
			{
				list.add(s.trim());
			}
		}catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		return list;
	}

	/**
	 * Flattens an HTML anomaly message to one line: it removes <b>, </b> and </p></div> from each
	 * <br>-separated part and joins the parts with ", ". Example: "<b>X</b><br>Y</p></div>" gives
	 * "X, Y".
	 */
	public static String processAnoamlyMessage(String anomalyMessage){
		String[] strings = anomalyMessage.split("<br>");
		StringBuffer buffer = new StringBuffer();
		for(String str : strings) {
			buffer.append(str.replaceAll("<b>", "").replaceAll("</b>", "").replaceAll("</p></div>", ""));
			buffer.append(", ");
		}
		String result = buffer.toString();  
		return result.substring(0, result.length()-2);
	}
	
	/**
	 * Same flattening, except that bold tags become ###bopen and ###bclose markers instead of
	 * being removed. This lets them survive the < and > escaping that replaceMacros applies in
	 * HTML mode, after which the email action turns the markers back into tags.
	 */
	public static String processAnoamlyMessageHTML(String anomalyMessage) {
		String[] strings = anomalyMessage.split("<br>");
		StringBuffer buffer = new StringBuffer();
		for(String str : strings) {
			buffer.append(str.replaceAll("<b>", "###bopen").replaceAll("</b>", "###bclose").replaceAll("</p></div>", ""));
			buffer.append(", ");
		}
		String result = buffer.toString();  
		return result.substring(0, result.length()-2);
	}

	/**
	 * Expands each %NAME% in content into localized text. A name not in macrosList, a value whose
	 * computation throws, and a null or empty value all become "-". In HTML mode only the
	 * substituted values are escaped, then every newline in the result becomes <br/>, and the
	 * result is trimmed. Example: "Alert %ALERT_SEVERITY% on %X%" with X not listed gives "Alert
	 * ", the severity's bundle text, then " on -".
	 */
	public static String replaceMacros(String content, AlertMap alertMap, JSONObject anomaly, AlertProfile alertProfile, List<String> macrosList, ADSResourceBundle rb, boolean isHtmlFormat) 
	{

		StringBuffer buffer = new StringBuffer();
		Matcher matcher = PATTERN.matcher(content);
		Object replacement = null;
		String replacementText = null;
		String key;
		while (matcher.find()) 
		{
			String pattern = matcher.group(1);
			if(!macrosList.contains(pattern)) 
			{
				matcher.appendReplacement(buffer, Matcher.quoteReplacement("-"));
				continue;
			}

			replacement = null;
			try {
				switch(pattern) {
				case "ENTITY_NAME":
					replacement = getEntityName((Long)alertMap.get("ENTITY_ID"));
					break;
				case "UEBA_SUB_CATEGORY_NAME":
					replacement = rb.getString(anomaly.getString("UEBA_SUB_CATEGORY_NAME") + ".sub_category_report_name");
					break;
				case "UEBA_ANOMALY_MESSAGE":
					if(isHtmlFormat) {
						replacement = MapFormat.format(processAnoamlyMessageHTML(anomaly.getString("UEBA_ANOMALY_MESSAGE")), DashboardUtil.anomalyHashMap(rb));
					} else {
						replacement = MapFormat.format(processAnoamlyMessage(anomaly.getString("UEBA_ANOMALY_MESSAGE")),DashboardUtil.anomalyHashMap(rb));					
					}
					break;
				case "UEBA_ANOMALY_TYPE":
					key = AnomalyType.getAnomalyType(anomaly.getInt("UEBA_ANOMALY_TYPE")).getNameKey();
					replacement = rb.getString(key);
					break;
				case "THRESHOLD_COUNT":
					replacement = alertMap.get("THRESHOLD_COUNT");
					break;
				case "THRESHOLD_INTERVAL":
					Object interval = alertMap.get("THRESHOLD_INTERVAL");
					if(interval != null) 
					{
						// Stored in milliseconds and shown in whole minutes by integer division:
						// 300000 gives 5, and 90000 gives 1. Only an Integer is accepted; any
						// other type throws, and the macro becomes "-".
						replacement = ((Integer) interval) / (60 * 1000L);
					}
					break;
				case "CARD_NAME":
					// Only card-based profiles pass this cast; for any other profile type it
					// throws and the macro becomes "-", as with THRESHOLD_RISK_SCORE.
					replacement = rb.getString(((CardBased)alertProfile.getAlertProfileType()).getCardNameKey());
					break;
				case "RISK_SCORE":
					replacement = alertMap.get("RISK_SCORE");
					break;
				case "THRESHOLD_RISK_SCORE":
					replacement = ((CardBased)alertProfile.getAlertProfileType()).getRiskScoreThreshold();
					break;
				case "ALERT_PROFILE_NAME":
					replacement = rb.getString(alertProfile.getProfileName());
					break;
				case "ALERT_SEVERITY":
					key = alertProfile.getSeverity().getNameKey();
					replacement = rb.getString(key);
					break;
				case "ALERT_GENERATED_TIME":
					replacement = DateTimeUtil.formatDate((Long)alertMap.get("ALERT_GENERATED_TIME"));
					break;
				case "ALERT_TYPE":
					replacement = rb.getString(alertProfile.getAlertProfileType().type().getTypeStrKey());
					break;
				case "TIME":
					// TIME is read as a string and parsed to a long before formatting; a missing
					// or non-numeric value throws and gives "-".
					replacement = DateTimeUtil.formatDate(Long.parseLong(anomaly.getString("TIME")));
					break;
				default:
					// Any other listed macro is taken from the anomaly JSON under the same name; a
					// missing key gives null and so "-".
					replacement = anomaly.opt(pattern);
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}

			if(replacement == null || replacement.toString().isEmpty())	{
				matcher.appendReplacement(buffer, "-");
				continue;
			}
			replacementText = replacement.toString();
			if(isHtmlFormat) {
				// Escapes only the inserted value; markup in the template and the bold markers
				// pass through unchanged.
				replacementText = replacementText.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			}
			// quoteReplacement keeps $ and \ in values from being read as group references.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacementText));
		}
		matcher.appendTail(buffer);
		String formatedString = buffer.toString();
		if(isHtmlFormat){
			formatedString = formatedString.replaceAll("\n", Matcher.quoteReplacement("<br/>"));
		}

		return formatedString.trim();
	}
	
	/**
	 * Variant of replaceMacros that defers localization. Text macros become {key} and each key is
	 * appended to keysList, once per occurrence, so duplicates are possible. The two time macros
	 * wrap the raw stored value in ###, and listed names without a case become "-". No HTML
	 * escaping or newline conversion is done.
	 */
	public static String replaceMacrosandFormat(String content, AlertMap alertMap, JSONObject anomaly, AlertProfile alertProfile, List<String> keysList, List<String> macrosList) 
	{

		StringBuffer buffer = new StringBuffer();
		Matcher matcher = PATTERN.matcher(content);
		Object replacement = null;
		String replacementText = null;
		String key;
		while (matcher.find()) 
		{
			String pattern = matcher.group(1);
			if(!macrosList.contains(pattern)) 
			{
				matcher.appendReplacement(buffer, Matcher.quoteReplacement("-"));
				continue;
			}

			replacement = null;
			try {
				switch(pattern) {
				case "ENTITY_NAME":
					replacement = getEntityName((Long)alertMap.get("ENTITY_ID"));
					break;
				case "UEBA_SUB_CATEGORY_NAME":
					key = anomaly.getString("UEBA_SUB_CATEGORY_NAME")+ ".sub_category_report_name";
					replacement = "{" + key + "}";
					keysList.add(key);
					break;
				case "UEBA_ANOMALY_MESSAGE":
					// Uses the plain flattening and adds every ANOMALY_MSGKEYS entry, since the
					// message may refer to any of them.
					replacement = processAnoamlyMessage(anomaly.getString("UEBA_ANOMALY_MESSAGE"));
					keysList.addAll(ANOMALY_MSGKEYS);
					break;
				case "UEBA_ANOMALY_TYPE":
					key = AnomalyType.getAnomalyType(anomaly.getInt("UEBA_ANOMALY_TYPE")).getNameKey();
					replacement = "{" + key + "}";
					keysList.add(key);
					break;
				case "THRESHOLD_COUNT":
					replacement = alertMap.get("THRESHOLD_COUNT");
					break;
				case "THRESHOLD_INTERVAL":
					Object interval = alertMap.get("THRESHOLD_INTERVAL");
					if(interval != null) 
					{
						replacement = ((Integer) interval) / (60 * 1000L);
					}
					break;
				case "CARD_NAME":
					key = ((CardBased)alertProfile.getAlertProfileType()).getCardNameKey();
					replacement =  "{" + key + "}";
					keysList.add(key);
					break;
				case "RISK_SCORE":
					replacement = alertMap.get("RISK_SCORE");
					break;
				case "THRESHOLD_RISK_SCORE":
					replacement = ((CardBased)alertProfile.getAlertProfileType()).getRiskScoreThreshold();
					break;
				case "ALERT_PROFILE_NAME":
					replacement = alertProfile.getProfileName();
					replacement =  "{" + alertProfile.getProfileName() + "}";
					keysList.add(alertProfile.getProfileName());
					break;
				case "ALERT_SEVERITY":
					key = alertProfile.getSeverity().getNameKey();
					replacement =  "{" + key + "}";
					keysList.add(key);
					break;
				case "ALERT_GENERATED_TIME":
					// Concatenation turns a missing value into ###null### rather than "-".
					replacement = "###" + alertMap.get("ALERT_GENERATED_TIME") + "###";
					break;
				case "ALERT_TYPE":
					key = alertProfile.getAlertProfileType().type().getTypeStrKey();
					replacement =  "{" + key + "}";
					keysList.add(key);
					break;
				case "TIME":
					// Unlike ALERT_GENERATED_TIME, a missing TIME makes anomaly.get throw, so the
					// macro becomes "-".
					replacement = "###" + anomaly.get("TIME") + "###";
					break;
				default:
					replacement = "-";
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}

			if(replacement == null || replacement.toString().isEmpty())	{
				matcher.appendReplacement(buffer, "-");
				continue;
			}
			replacementText = replacement.toString();
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacementText));
		}
		matcher.appendTail(buffer);
		String formatedString = buffer.toString();

		return formatedString.trim();
	}

	/**
	 * Returns "" when no UEBAUniqueEntitiesTable row matches or the lookup fails, which the macro
	 * methods then render as "-".
	 */
	private static String getEntityName(Long entityId) 
	{
		String entityName = "";
		try {
			Criteria crit = new Criteria (Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);
			if(!dobj.isEmpty()) 
			{
				entityName = (String) dobj.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_NAME");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityName;
	}
}
