/*
 * Static helpers that build the JSON pieces of dashboard widgets: a stored component row copied
 * into JSON, wrappers that mark data as a chart or a no-data HTML block, a default line-chart
 * shell and a y-axis object. Each helper catches and logs its own exceptions and returns what it
 * has built so far. Callers therefore receive partial objects rather than errors.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Log360UEBADashboardUtil {
	private Log360UEBADashboardUtil() {
	}

	/**
	 * Copies every column of the first matching Log360UEBADashboardComponents row into the
	 * caller's dataObject, keyed by column name. The object is filled in place and left untouched
	 * when no row matches.
	 */
	public static void componentDetails(Long componentId, JSONObject dataObject) {
		try {
			Criteria crit = new Criteria(Column.getColumn("Log360UEBADashboardComponents", "COMPONENT_ID"), componentId, 0); //No I18N
			DataObject dataobject = CommonUtil.getPersistence().get("Log360UEBADashboardComponents", crit); //No I18N
			if (!dataobject.isEmpty()) {
				Row row = dataobject.getFirstRow("Log360UEBADashboardComponents"); //No I18N
				List columnList = row.getColumns();

				for (Object object : columnList) {
					dataObject.put(object.toString(), row.get(object.toString()));
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Wraps graph data under DATA and tags it with NAME chart-component and responseType JSON.
	 */
	public static JSONObject constructGraphComponenet(JSONObject graphdata) {
		JSONObject compData = new JSONObject();
		try {
			compData.put("DATA", graphdata); //No I18N
			compData.put("responseType", "JSON"); //No I18N
			compData.put("NAME", "chart-component"); //No I18N
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return compData;
	}

	/**
	 * Unlike the chart wrapper, this sets no responseType, and DATA is an HTML fragment built
	 * around the localized no-data text.
	 */
	public static JSONObject constructNoDataComponenet(ADSResourceBundle rb) {
		JSONObject compData = new JSONObject();
		try {
			compData.put("NAME", "html-component"); //No I18N
			compData.put("DATA", "<div class='fwdash-no-data'><i class='no-data-icon'></i><span>" + rb.getString("ueba.common.no_data_available") + "</span></div>"); //No I18N
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return compData;
	}

	public static JSONObject linegraphDefaultData(String title, String ylabel, JSONArray xList, String type, int height) {
		JSONObject graphData = new JSONObject();
		try {
			graphData.put("title", new JSONObject().put("text", title));

			JSONObject yAxis = new JSONObject();
			yAxis.put("title", new JSONObject().put("text", ylabel));
			yAxis.put("allowDecimals", false); //No I18N
			graphData.put("yAxis", yAxis); //No I18N

			JSONObject chart = new JSONObject();
			// A height of -1 selects the default 335; any other value, including 0, is used as
			// given.
			chart.put("height", height != -1 ? height : 335); //No I18N
			chart.put("type", "line"); //No I18N
			graphData.put("chart", chart);

			JSONObject xAxis = new JSONObject();
			// A non-empty xList gives a category axis and type is ignored. An empty list, as
			// AnomalyTrendGraph passes, gives an axis of the given type, such as datetime.
			if (xList.length() > 0) {
				xAxis.put("categories", xList);
			} else {
				xAxis.put("type", type);
			}
			graphData.put("xAxis", xAxis); //No I18N

			graphData.put("tooltip", new JSONObject()); //No I18N
			graphData.put("plotOptions", new JSONObject()); //No I18N

			// Series starts empty for the caller to replace or fill.
			graphData.put("series", new JSONArray()); //No I18N
			
			graphData.put("credits", new JSONObject().put("enabled", false));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}

	/**
	 * Unlike the line shell's fixed axis, the caller chooses the type and whether decimals are
	 * allowed. ylabel is an Object, so a value read straight from JSON, such as ytitle, can be
	 * passed in.
	 */
	public static JSONObject costructyAxisData(String type, Object ylabel, boolean allowDecimals) {
		JSONObject yAxis = new JSONObject();
		try {
			yAxis.put("title", new JSONObject().put("text", ylabel));
			yAxis.put("type", type);
			yAxis.put("allowDecimals", allowDecimals); //No I18N
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return yAxis;
	}
}
