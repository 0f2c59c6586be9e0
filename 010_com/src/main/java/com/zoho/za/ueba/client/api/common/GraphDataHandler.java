package com.zoho.za.ueba.client.api.common;

import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataHandler {

    private GraphDataHandler() {
    }

    /**
     * Both bar palettes hold the same ten shades in opposite order. Dsc runs from dark to light.
     */
    public static final String[] barType1ColorDsc = {"#3378b9", "#397cbd", "#4082c2", "#4889c8", "#5393d0", "#5b9ad6", "#64a1dd", "#6ca9e3", "#74aee8", "#79b3ed"};
    public static final String[] barType1ColorAsc = {"#79b3ed", "#74aee8", "#6ca9e3", "#64a1dd", "#5b9ad6", "#5393d0", "#4889c8", "#4082c2", "#397cbd", "#3378b9"};
    /**
     * The donut palettes hold ten and four colours. prepareDonutGraphData needs at least one
     * colour per data row.
     */
    public static String[] donutType1Color = {"#8e2b7e", "#cf3d74", "#f36166", "#ffb134", "#f1ce53", "#0aceb7", "#06bb92", "#3a9194", "#387bbc", "#9c4ab2"};
    public static String[] donutType2Color = {"#06bb92", "#387bbc", "#f1ce53", "#f36166"};


    /**
     * This Method will be used to return the bar graph data in proper format
     *
     * @param dataArray object array containing series data
     * @param color     color codes to set as bar color
     * @param title     title to be given to the graph
     * @param xtitle    label of x axis
     * @param ytitle    label of y axis
     */
    public static JSONObject prepareBarGraphData(JSONArray dataArray, String[] color, String title, String xtitle, String ytitle, String xcolumnAlias, String ycolumnAlias, String idAlias, String[] paramsAliases) {
        JSONObject graphData = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            JSONArray categories = new JSONArray();

            JSONObject dataObject = null;
            JSONObject obj = null;
            JSONObject paramsObj = null;

            // Each row becomes one column point, and its x value is appended to categories in the
            // same order. Category i therefore labels point i.
            for (int i = 0; i < dataArray.length(); i++) {
                dataObject = dataArray.getJSONObject(i);
                obj = new JSONObject();
                obj.put("id", dataObject.get(idAlias));
                obj.put("y", dataObject.get(ycolumnAlias));
                obj.put("name", dataObject.get(xcolumnAlias));
                // A null palette gives every bar the same colour. A non-null palette needs an
                // entry per row; otherwise the index error is caught and an empty object is
                // returned, because nothing is put into graphData until the loop ends.
                obj.put("color", color == null ? "#3378b9" : color[i]);
                categories.put(dataObject.get(xcolumnAlias));
                // Extra columns named in paramsAliases are copied per point under "params". Any
                // missing column throws, which also leaves the result empty.
                if (paramsAliases != null) {
                    paramsObj = new JSONObject();
                    for (String param : paramsAliases) {
                        paramsObj.put(param, dataObject.get(param));
                    }
                    obj.put("params", paramsObj);
                }
                obj.put("states", new JSONObject().put("hover", new JSONObject().put("color", "#e0c000")));
                data.put(obj);
            }

            JSONObject seriesObj = new JSONObject();
            seriesObj.put("data", data);
            // xtitle is used three times: as the series name, as the x-axis title and as the
            // top-level xtitle.
            seriesObj.put("name", xtitle);
            seriesObj.put("type", "column");
            graphData.put("series", new JSONArray().put(seriesObj));
            graphData.put("title", title);

            JSONObject xAxis = new JSONObject();
            xAxis.put("categories", categories);
            xAxis.put("title", new JSONObject().put("text", xtitle));

            graphData.put("xAxis", xAxis);
            graphData.put("ytitle", ytitle);
            graphData.put("xtitle", xtitle);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return graphData;
    }


    /**
     * This Method will be used to return the line graph data in proper format
     *
     * @param startTime     start time of the data
     * @param endTime       end time of the data
     * @param coOrdinates   co-ordinates data of the graph
     * @param xtitle        label to set to x axis
     * @param ytitle        label to set to y axis
     * @param customTooltip boolean value to indicate whether custom tooltip to be displayed or not
     */
    public static JSONObject prepareLineGraphData(Long startTime, Long endTime, JSONArray coOrdinates, String xtitle, String ytitle, boolean customTooltip) {
        JSONObject graphData = new JSONObject();
        try {
            // Only the slice name is derived from the time range. The coordinates pass through
            // unchanged. If getTimeSlice throws, the result is empty.
            JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
            graphData.put("TIME_SLICE", object.getString("timeSlice"));
            graphData.put("COORDINATES_DATA", coOrdinates);
            graphData.put("Y_LABEL", ytitle);
            graphData.put("X_LABEL", xtitle);
            graphData.put("IS_TOOLTIP_CUSTOMIZED", customTooltip);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return graphData;
    }


    /**
     * This Method will be used to return the donut graph data in proper format
     *
     * @param dataArray    Object array containing series data
     * @param color        color set to donut
     * @param xcolumnAlias alias of the column holding the slice name
     * @param ycolumnAlias alias of the column holding the slice value
     * @param groupName    name of the group
     */
    public static JSONObject prepareDonutGraphData(JSONArray dataArray, String[] color, String xcolumnAlias, String ycolumnAlias, String idAlias, String[] paramsAliases, String groupName) {
        JSONObject graphData = new JSONObject();
        try {
            JSONArray data = new JSONArray();
            JSONObject dataObject = null;
            JSONObject obj = null;
            JSONObject paramsObj = null;
            for (int i = 0; i < dataArray.length(); i++) {
                dataObject = dataArray.getJSONObject(i);
                obj = new JSONObject();
                obj.put("id", dataObject.get(idAlias));
                obj.put("y", dataObject.get(ycolumnAlias));
                obj.put("name", dataObject.get(xcolumnAlias));
                // Unlike the bar graph, there is no default colour here. A null palette, or one
                // shorter than dataArray, throws on the first uncovered row.
                obj.put("color", color[i]);
                if (paramsAliases != null) {
                    paramsObj = new JSONObject();
                    for (String param : paramsAliases) {
                        paramsObj.put(param, dataObject.get(param));
                    }
                    obj.put("params", paramsObj);
                }
                data.put(obj);
            }

            // name and data are put only after every row succeeds, so a failing row yields {}
            // rather than partial data.
            graphData.put("name", groupName);
            graphData.put("data", data);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return graphData;
    }
}
