/*
 * Runs either model training or anomaly analysis for each report parameter map of one product.
 * Each report's events are fetched page by page inside a time window built from the
 * LAST_TRAIN_TIME and LAST_ANALYZE_TIME cursors, and the cursor is advanced after every page.
 * Events come from the remote UEBA_FETCH source or, for scheduled retraining, from the
 * ueba_retraindata_* Elasticsearch indices. Pages go to the sub-category's base models:
 * trainAndDelete trains or updates inner models, while analyzeAndSave groups events by entity and
 * performAnalyzePerBaseModel scores them, builds escaped HTML anomaly messages and routes results
 * to storage through DBServerUtil. Remote fetches from all instances are serialized on the
 * MLThread.class lock; training first catches analysis up when it lags, and analysis first trains
 * a model that was never trained.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.anomalydumper.DBDataDumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.util.MapFormat;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one report list and one mode; instances running side by side share only
 * static state, namely the MLThread.class lock around remote fetches and AnalyticsTask.queryList.
 */
public class MLThread implements Runnable {
    /**
     * Report parameter maps narrowed to productID by MLUtil; each map is read below for
     * SUB_CATEGORY_ID (cast to Long), LAST_TRAIN_TIME, LAST_ANALYZE_TIME, FETCH_SIZE, REPORT_NAME,
     * GROUP_NAME, FORMAT_NAME, QUERY_ID and the optional SLEEP_INTERVAL.
     */
    private ArrayList<Map> predefinedReports;
    /**
     * isTrain selects training over analysis in run; isSchedule is handed to startTraining, where
     * it turns on the catch-up analysis and the retrain-index path.
     */
    private boolean isTrain, isSchedule;
    private int productID;
    /**
     * Running total of milliseconds spent inside uebaModelObject.analyze across every report this
     * instance handles, logged once when run ends.
     */
    private long analyzeMillis = 0;

    public MLThread(Map predefinedReport, boolean isTrain, boolean isSchedule, int productID) {
        this.predefinedReports = MLUtil.getProductBasedReportParams(predefinedReport, productID);
        this.isTrain = isTrain;
        this.isSchedule = isSchedule;
        this.productID = productID;
        this.analyzeMillis = 0;
    }

    /**
     * Reports are handled one after another on this thread, and exceptions are caught and logged
     * inside startTraining and startAnalyze, so one report's failure does not stop the loop.
     * reportName ends as the last report's text, or null when the list is empty.
     */
    public void run() {
        LogWriter.ML.fine("going to start : " + (isTrain ? "training" : "analyze"));
        String reportName = null;
        if (isTrain) {
            for (Map report : predefinedReports) {
                reportName = report.toString();
                LogWriter.ML.info("for report : " + reportName);
                startTraining(report, isSchedule);
            }
        } else {
            for (Map report : predefinedReports) {
                reportName = report.toString();
                LogWriter.ML.info("for report : " + reportName);
                startAnalyze(report);
            }
        }
        LogWriter.ML.info(" analyzeMillis " + analyzeMillis);
        LogWriter.ML.info("MLThread completed for " + reportName);
    }

    /**
     * Scores new events for one report in a window that starts at the later of the last event time
     * and LAST_ANALYZE_TIME and spans ANALYZE_HOURS. A first request returns only a count, then
     * pages of at most FETCH_SIZE events are fetched and scored, and the analyze cursor moves
     * after each page, so a failure part-way resumes after the last completed page.
     */
    private void startAnalyze(Map predefinedReport) {
        LogWriter.ML.fine("Fetching data for analyze started for -> " + predefinedReport.toString());
        try {
            // SUB_CATEGORY_ID must be stored as a Long; any other type makes this cast throw, and
            // the catch below records the query.
            int subCategoryID = ((Long) predefinedReport.get("SUB_CATEGORY_ID")).intValue();
            long lastTrainTime = Long.parseLong(predefinedReport.get("LAST_TRAIN_TIME").toString());
            // -1 marks a model never trained. startTraining gets isSchedule true, but because
            // LAST_TRAIN_TIME is -1 it takes the initial-window path and does not call back into
            // analysis.
            if (lastTrainTime == -1) {
                LogWriter.ML.fine("Training not yet Run for. Going for Training");
                startTraining(predefinedReport, true);
                AnalyticsTask.getInstance().setAnalyzeAndTrain();
                LogWriter.ML.fine("Trainig during Analyze completed. Proceeding Analyze");
            }
            long endTime = System.currentTimeMillis();
            long startTime = AnalyticsUtil.getLastEventTime(predefinedReport.get("SUB_CATEGORY_ID"));
            long lastanalyzeTime = Long.parseLong(predefinedReport.get("LAST_ANALYZE_TIME").toString());
            // The later of the two times wins, e.g. a last event at 10:00 and a last analyze at
            // 11:00 start the window at 11:00, so events already scored are not fetched again.
            if (lastanalyzeTime > startTime) {
                startTime = lastanalyzeTime;
            }
            if (startTime == -1) {   // no event or analyze time yet, fall back to the last train time
                startTime = AnalyticsUtil.getLastTraintime(Long.parseLong(predefinedReport.get("SUB_CATEGORY_ID").toString()));
                if (startTime == -1) {   // training not completed yet, start from now
                    LogWriter.ML.fine("Training not completed for this model. Updating training time to current time : " + GeneralUtil.millisToTime(endTime));
                    // Both the train cursor and the start become now; with a positive
                    // ANALYZE_HOURS the window end computed below then lies in the future, and
                    // this run returns before fetching.
                    AnalyticsUtil.updateTime(Integer.parseInt(predefinedReport.get("SUB_CATEGORY_ID").toString()), "LAST_TRAIN_TIME", endTime);
                    startTime = endTime;
                }
            }
            // The window is ANALYZE_HOURS long from startTime, e.g. 2 hours adds 2*60*60*1000 =
            // 7,200,000 ms; it is not capped at the current time, which the future check below
            // handles.
            if (startTime != -1) {
                int noOfHours = Integer.parseInt(GeneralUtil.getSysParams("ANALYZE_HOURS"));
                endTime = startTime + (noOfHours * 60 * 60 * 1000);//Fetch data to analyze upto ANALYZE_HOURS
            }
            // floorRoundOfHour is applied after the hours are added, so the equality and future
            // checks below compare against that rounded end.
            endTime = DateTimeOpertionsUtil.floorRoundOfHour(endTime);
            LogWriter.ML.fine("Fetch data for Analyze StartTime:" + GeneralUtil.millisToTime(startTime) + " EndTime:" + GeneralUtil.millisToTime(endTime));
            // Equal bounds mean an empty window, so nothing is fetched and no cursor moves.
            if (startTime == endTime) {
                LogWriter.ML.fine("Analyze start and end time are equal");
                return;
            }
            // A window reaching past now is not fetched at all; the cursor stays where it is and a
            // later run retries once the whole window lies in the past.
            if (endTime > System.currentTimeMillis()) {
                LogWriter.ML.fine("Analyze end time is in future...");
                return;
            }
            // isAsc is sent as true; the paging loop below takes the TIME of each page's last
            // event as the newest one.
            boolean isAsc = true;
            int fetchCnt = 0;
            int fetchFrom = 0;
            String addCriteria = "";
            int prodFetchSize = Integer.parseInt(predefinedReport.get("FETCH_SIZE").toString());
            Properties eventProps = new Properties();
            // Every parameter is URL-encoded as UTF-8 before RestAPIUtil sends it, so report,
            // group and format names with spaces or symbols go out in encoded form.
            eventProps.put("reportName", URLEncoder.encode(predefinedReport.get("REPORT_NAME").toString(), "UTF-8"));
            eventProps.put("grpName", URLEncoder.encode(predefinedReport.get("GROUP_NAME").toString(), "UTF-8"));
            eventProps.put("formatName", URLEncoder.encode(predefinedReport.get("FORMAT_NAME").toString(), "UTF-8"));
            eventProps.put("addCriteria", URLEncoder.encode(addCriteria, "UTF-8"));
            eventProps.put("isAsc", URLEncoder.encode(Boolean.toString(isAsc), "UTF-8"));
            eventProps.put("startTime", URLEncoder.encode(Long.toString(startTime), "UTF-8"));
            // The upper bound sent is endTime - 1, one millisecond before endTime, while endTime
            // is what the last page stores as LAST_ANALYZE_TIME and so becomes the next window's
            // start.
            eventProps.put("endTime", URLEncoder.encode(Long.toString(endTime - 1), "UTF-8"));
            eventProps.put("fromValue", URLEncoder.encode(Integer.toString(fetchFrom), "UTF-8"));
            // With fromValue 0 and size 0 the first request is used only for its count, read from
            // the Count field of the first array element below.
            eventProps.put("size", URLEncoder.encode(Integer.toString(fetchCnt), "UTF-8"));
            eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));
            LogWriter.ML.fine("reportName -> " + eventProps.getProperty("reportName"));
            LogWriter.ML.fine("grpName -> " + eventProps.getProperty("grpName"));
            String cntValue;
            LogWriter.ML.fine("before synchronized");
            // The lock is the class object, so fetches from every MLThread instance in this JVM,
            // in analysis and training alike, run one at a time.
            synchronized (MLThread.class) {
                cntValue = RestAPIUtil.executeWithRetry(productID, "UEBA_FETCH", eventProps);
            }
            LogWriter.ML.fine("after synchronized");
            LogWriter.ML.info("startAnalyze events count: " + cntValue + " " + 10000);
            // An empty array skips both branches: no cursor moves and no query is recorded.
            JSONArray cntArray = new JSONArray(cntValue);
            if (cntArray.length() > 0) {
                JSONObject cntObj = cntArray.getJSONObject(0);
                // This exact result text, compared ignoring case, means the source has not
                // finished collecting data; QUERY_ID goes to the static AnalyticsTask.queryList
                // and LAST_ANALYZE_TIME is left unchanged.
                if (cntObj.optString("result", "").equalsIgnoreCase("One of the schedule has not completed.")) {
                    AnalyticsTask.queryList.add(Long.parseLong(predefinedReport.get("QUERY_ID").toString()));
                    LogWriter.ML.info("Skipping since data not fetched yet completely, One of the schedule has not completed in the component");
                    LogWriter.ML.info("queryList: " + AnalyticsTask.queryList);
                } else {
                    // Count arrives as a string and is parsed here; a missing or non-numeric Count
                    // throws and ends in the catch below.
                    int totalEventsCnt = Integer.parseInt(cntObj.getString("Count"));
                    // Paging example: a Count of 2500 with FETCH_SIZE 1000 requests 1000 from 0,
                    // 1000 from 1000 and 500 from 2000, after which totalEventsCnt reaches 0.
                    while (totalEventsCnt > 0) {
                        if (totalEventsCnt <= prodFetchSize) {
                            fetchCnt = totalEventsCnt;
                        } else {
                            fetchCnt = prodFetchSize;
                        }
                        // Only fromValue and size change between pages; the time bounds and names
                        // stay as set above, and plain digits read the same with or without URL
                        // encoding.
                        eventProps.put("fromValue", Integer.toString(fetchFrom));
                        eventProps.put("size", Integer.toString(fetchCnt));
                        eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));
                        String response;
                        LogWriter.ML.fine("before synchronized");
                        synchronized (MLThread.class) {
                            response = RestAPIUtil.executeWithRetry(productID, "UEBA_FETCH", eventProps);
                        }
                        LogWriter.ML.fine("after synchronized");
                        JSONArray eventsArray = new JSONArray(response);
                        LogWriter.ML.fine("fetchFrom: " + fetchFrom + ", fetchCnt: " + fetchCnt + ", totalEventsCnt: " + totalEventsCnt);
                        LogWriter.ML.fine("eventsArray length: " + eventsArray.length());
                        List<Event> eventsList = new ArrayList<>();
                        // Each JSON field becomes an Event entry with its value turned into text
                        // via toString, so numbers and nested values reach the models as strings.
                        for (int loop = 0; loop < eventsArray.length(); loop++) {
                            JSONObject eventObj = eventsArray.getJSONObject(loop);
                            Event event = new Event();
                            Iterator<String> keysItr = eventObj.keys();
                            while (keysItr.hasNext()) {
                                String key = (String) keysItr.next();
                                event.put(key, eventObj.get(key).toString());
                            }
                            eventsList.add(event);
                        }
                        // An empty page throws here, which ends the method in the catch below with
                        // the cursor still at the last completed page.
                        long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size() - 1).get("TIME"));
                        // On the last page the cursor jumps to endTime instead of the last event's
                        // TIME, so the next window starts exactly where this one ended.
                        if (totalEventsCnt - fetchCnt <= 0) {
                            lasteventtime = endTime;
                        }
                        // Scoring comes before the cursor update: analyzeAndSave rethrows its
                        // failures, so a failed page is not marked as analyzed and is fetched
                        // again next run.
                        analyzeAndSave(eventsList, CollectionManager.getInstance().getSubcategory(subCategoryID));
                        AnalyticsUtil.updateTime(subCategoryID, "LAST_ANALYZE_TIME", lasteventtime);
                        DBDataDumper.updateSubcategoryEventCount(subCategoryID, false, eventsList.size(), true);
                        AnalyticsTask.getInstance().updateEventsCount(eventsList.size());
                        // Remaining count and offset advance by the requested size, not by the
                        // number of events actually returned.
                        totalEventsCnt -= fetchCnt;
                        fetchFrom += fetchCnt;
                    }
                    // A Count of 0 leaves fetchFrom at 0; the cursor still moves to endTime so the
                    // empty window is not queried again.
                    if (fetchFrom == 0) {
                        AnalyticsUtil.updateTime(subCategoryID, "LAST_ANALYZE_TIME", endTime);
                    }
                }
            }
            LogWriter.ML.fine("Fetching data for analyze ended with " + fetchFrom + " events");
        } catch (Exception e) {
            // After logging, QUERY_ID is recorded in AnalyticsTask.queryList; LAST_ANALYZE_TIME
            // keeps the value from the last page that finished.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            AnalyticsTask.queryList.add(Long.parseLong(predefinedReport.get("QUERY_ID").toString()));
        }
    }

    /**
     * Trains or updates the models of one report. With isSchedule and an existing train time it
     * first brings analysis up to date, then retrains from events in the ueba_retraindata_*
     * indices; otherwise it fetches a window from the remote source the way startAnalyze does.
     * LAST_TRAIN_TIME advances after each page, and exceptions are logged and swallowed.
     */
    private void startTraining(Map predefinedReport, boolean isSchedule) {
        try {
            LogWriter.ML.fine("Fetching data for training started");
            long endTime = System.currentTimeMillis();
            endTime = DateTimeOpertionsUtil.floorRoundOfHour(endTime);
            long lastanalyzeTime = Long.parseLong(predefinedReport.get("LAST_ANALYZE_TIME").toString());
            long lastTrainTime = Long.parseLong(predefinedReport.get("LAST_TRAIN_TIME").toString());
            // Scheduled retraining first runs analysis when the analyze cursor is behind this
            // run's end time. A first training (-1) skips this, and startAnalyze only trains when
            // the train time is -1, so the two methods never call each other in a loop.
            if (isSchedule && lastTrainTime != -1 && lastanalyzeTime < endTime) { // last train time -1 means first time training
                LogWriter.ML.fine("Analyze not completed till the current time. Going to Analyze");
                startAnalyze(predefinedReport);
                AnalyticsTask.getInstance().setAnalyzeAndTrain();
                LogWriter.ML.fine("Analyze during Training completed. Proceeding Training");
            }
            // lastTrainTime was read before the catch-up analysis, so nothing done during that
            // analysis changes the start used here.
            long startTime = lastTrainTime;
            int subCategoryID = ((Long) predefinedReport.get("SUB_CATEGORY_ID")).intValue();
            if (startTime != -1 && isSchedule) { // retrain from the events dumped to the retrain index
                Date now = new Date(startTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                dateFormat.format(now);
                // The wildcard pattern covers every index whose name starts with
                // ueba_retraindata_, narrowed to this sub-category by the term query.
                ESRetriever esRetriever = new ESRetriever("ueba_retraindata_*");
                TermQueryBuilder typeQuery1 = new TermQueryBuilder("UEBA_SUB_CATEGORY_ID", subCategoryID);
                BoolQueryBuilder query1 = new BoolQueryBuilder();
                query1.must(typeQuery1);
                esRetriever.setQuery(query1);
                // Size 0 fetches no documents; only the total hit count is read from this request.
                esRetriever.setSize(0);
                esRetriever.addSortField("TIME", true);
                esRetriever.executeWithRetry();
                Long hitsCnt = esRetriever.getTotalHits();
                
                // The Long total is narrowed to int and read in pages of at most 10000 hits, e.g.
                // 25000 hits become 10000 from 0, 10000 from 10000 and 5000 from 20000.
                int retrainCnt = hitsCnt.intValue();
                LogWriter.ML.info("startTraining reTrain events count: " + retrainCnt);
                int from = 0;
                int fetchCnt = 0;
                while (retrainCnt > 0) {
                    if (retrainCnt < 10000) {
                        fetchCnt = retrainCnt;
                    } else {
                        fetchCnt = 10000;
                    }
                    // A fresh retriever is built for each page with the same query and a from/size
                    // range.
                    esRetriever = new ESRetriever("ueba_retraindata_*");
                    esRetriever.setQuery(query1);
                    esRetriever.setRange(from, fetchCnt);
                    
                    List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
                    List<Event> eventsList = new ArrayList<>();
                    for (SearchHit hit : searchHits) {
                        // Every source field value is turned into text with toString, giving the
                        // same Event form as the remote fetch path.
                        Map<String, Object> data = hit.getSourceAsMap();
                        Event event = new Event();
                        for (Map.Entry m : data.entrySet()) {
                            event.put(m.getKey().toString(), m.getValue().toString());
                        }
                        eventsList.add(event);
                    }
                    
                    long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size() - 1).get("TIME"));
                    // The last page sets LAST_TRAIN_TIME to this run's end time rather than to the
                    // last hit's TIME.
                    if (retrainCnt - fetchCnt <= 0) {
                        lasteventtime = endTime;
                    }
                    // trainAndDelete catches its own exceptions, so LAST_TRAIN_TIME moves on even
                    // when training a page fails.
                    trainAndDelete(eventsList, CollectionManager.getInstance().getSubcategory(subCategoryID));
                    AnalyticsUtil.updateTime(subCategoryID, "LAST_TRAIN_TIME", lasteventtime);
                    DBDataDumper.updateSubcategoryEventCount(subCategoryID, true, eventsList.size(), false);
                    AnalyticsTask.getInstance().updateEventsCount(eventsList.size());
                    retrainCnt -= fetchCnt;
                    from += fetchCnt;
                }
                
                // With no retrain hits the train cursor still moves to endTime.
                if (from == 0) {
                    AnalyticsUtil.updateTime(Integer.parseInt(predefinedReport.get("SUB_CATEGORY_ID").toString()), "LAST_TRAIN_TIME", endTime);
                }
            } else {
                // When the run is not scheduled, the window runs from LAST_TRAIN_TIME to this
                // run's rounded end time; only a -1 train time builds the initial window.
                if (startTime == -1) {
                    //Fetch data to train from TRAIN_FROM days back, spanning TRAIN_UPTO days
                    int trainFrom = Integer.parseInt(GeneralUtil.getSysParams("TRAIN_FROM"));
                    int trainUpto = Integer.parseInt(GeneralUtil.getSysParams("TRAIN_UPTO"));
                    // Example: TRAIN_FROM 30 and TRAIN_UPTO 7 start the window 30*86,400,000 ms
                    // before the end time and end it 7 days later, 23 days before now; the long
                    // literal keeps the day arithmetic in long.
                    startTime = endTime - (trainFrom * 86400000L);
                    endTime = startTime + (trainUpto * 86400000L);
                }
                // Equal bounds mean there is nothing to fetch.
                if (startTime == endTime) {
                    LogWriter.ML.fine("Train start and end time are equal");
                    return;
                }
                // A TRAIN_UPTO larger than TRAIN_FROM puts the initial window's end in the future,
                // so training returns here without fetching.
                if (endTime > System.currentTimeMillis()) {
                    LogWriter.ML.fine("Training end time is in future...");
                    return;
                }
                LogWriter.ML.fine("Fetch data for Training StartTime:" + GeneralUtil.millisToTime(startTime) + " EndTime:" + GeneralUtil.millisToTime(endTime));
                
                boolean isAsc = true;
                int fetchCnt = 0;
                int fetchFrom = 0;
                String addCriteria = "";
                int prodFetchSize = Integer.parseInt(predefinedReport.get("FETCH_SIZE").toString());
                // A SLEEP_INTERVAL key with a non-null value turns on a pause before each fetch,
                // in milliseconds as Thread.sleep takes it.
                boolean isTimeoutRequired = predefinedReport.containsKey("SLEEP_INTERVAL") &&
                        predefinedReport.get("SLEEP_INTERVAL") != null ? true : false;
                Properties eventProps = new Properties();
                eventProps.put("reportName", URLEncoder.encode(predefinedReport.get("REPORT_NAME").toString(), "UTF-8"));
                eventProps.put("grpName", URLEncoder.encode(predefinedReport.get("GROUP_NAME").toString(), "UTF-8"));
                eventProps.put("formatName", URLEncoder.encode(predefinedReport.get("FORMAT_NAME").toString(), "UTF-8"));
                eventProps.put("addCriteria", URLEncoder.encode(addCriteria, "UTF-8"));
                eventProps.put("isAsc", URLEncoder.encode(Boolean.toString(isAsc), "UTF-8"));
                eventProps.put("startTime", URLEncoder.encode(Long.toString(startTime), "UTF-8"));
                eventProps.put("endTime", URLEncoder.encode(Long.toString(endTime - 1), "UTF-8"));
                eventProps.put("fromValue", URLEncoder.encode(Integer.toString(fetchFrom), "UTF-8"));
                eventProps.put("size", URLEncoder.encode(Integer.toString(fetchCnt), "UTF-8"));
                eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));
                String cntValue = "";
                LogWriter.ML.fine("before synchronized");
                // The pause happens while the class lock is held, so it also delays fetches
                // waiting in other MLThread instances and spaces out every request to the source.
                synchronized (MLThread.class) {
                    if (isTimeoutRequired) {
                        int sleepInterval = Integer.parseInt(predefinedReport.get("SLEEP_INTERVAL").toString());
                        Thread.sleep(sleepInterval);
                    }
                    cntValue = RestAPIUtil.executeWithRetry(productID, "UEBA_FETCH", eventProps);
                }
                LogWriter.ML.fine("after synchronized");
                LogWriter.ML.info("startTraining events count: " + cntValue);
                JSONArray cntArray = new JSONArray(cntValue);
                if (cntArray.length() > 0) {
                    JSONObject cntObj = cntArray.getJSONObject(0);
                    // Unlike analysis, training records no QUERY_ID here; the train cursor stays
                    // put and the next training run retries the same window.
                    if (cntObj.optString("result", "").equalsIgnoreCase("One of the schedule has not completed.")) {
                        LogWriter.ML.info("Skipping since data not fetched yet completely, One of the schedule has not completed in the component");
                    } else {
                        int totalEventsCnt = Integer.parseInt(cntObj.getString("Count"));
                        while (totalEventsCnt > 0) {
                            if (totalEventsCnt <= prodFetchSize) {
                                fetchCnt = totalEventsCnt;
                            } else {
                                fetchCnt = prodFetchSize;
                            }
                            eventProps.put("fromValue", Integer.toString(fetchFrom));
                            eventProps.put("size", Integer.toString(fetchCnt));
                            eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));
                            String response;
                            LogWriter.ML.fine("before synchronized");
                            synchronized (MLThread.class) {
                                if (isTimeoutRequired) {
                                    int sleepInterval = Integer.parseInt(predefinedReport.get("SLEEP_INTERVAL").toString());
                                    Thread.sleep(sleepInterval);
                                }
                                response = RestAPIUtil.executeWithRetry(productID, "UEBA_FETCH", eventProps);
                            }
                            LogWriter.ML.fine("after synchronized");
                            JSONArray eventsArray = new JSONArray(response);
                            LogWriter.ML.fine("fetchFrom: " + fetchFrom + ", fetchCnt: " + fetchCnt + ", totalEventsCnt: " + totalEventsCnt);
                            LogWriter.ML.fine("eventsArray length: " + eventsArray.length());
                            List<Event> eventsList = new ArrayList<>();
                            for (int loop = 0; loop < eventsArray.length(); loop++) {
                                JSONObject eventObj = eventsArray.getJSONObject(loop);
                                Event event = new Event();
                                Iterator<String> keysItr = eventObj.keys();
                                while (keysItr.hasNext()) {
                                    String key = (String) keysItr.next();
                                    event.put(key, eventObj.get(key).toString());
                                }
                                eventsList.add(event);
                            }
                            long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size() - 1).get("TIME"));
                            if (totalEventsCnt - fetchCnt <= 0) {
                                lasteventtime = endTime;
                            }
                            // The sub-category is resolved from the same SUB_CATEGORY_ID value
                            // that subCategoryID holds.
                            trainAndDelete(eventsList, CollectionManager.getInstance().getSubcategory(((Long) predefinedReport.get("SUB_CATEGORY_ID")).intValue()));
                            AnalyticsUtil.updateTime(subCategoryID, "LAST_TRAIN_TIME", lasteventtime);
                            DBDataDumper.updateSubcategoryEventCount(subCategoryID, true, eventsList.size(), true);
                            AnalyticsTask.getInstance().updateEventsCount(eventsList.size());
                            totalEventsCnt -= fetchCnt;
                            fetchFrom += fetchCnt;
                        }
                        // An empty window moves LAST_TRAIN_TIME to endTime; on a first training
                        // that is the end of the initial window, not the current time.
                        if (fetchFrom == 0) {
                            AnalyticsUtil.updateTime(Integer.parseInt(predefinedReport.get("SUB_CATEGORY_ID").toString()), "LAST_TRAIN_TIME", endTime);
                        }
                    }
                }
                LogWriter.ML.fine("startTraining Events count after processing: " + fetchFrom);
            }
            LogWriter.ML.fine("Fetching data for training ended");
        } catch (Exception e) {
            // Failures are only logged; unlike startAnalyze, no query is recorded and the train
            // cursor keeps its last stored value.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Feeds one page of events to every base model of the sub-category. RPCA and EMA models keep
     * one inner model per entity, addressed by the entity's ID and type; every other algorithm
     * keeps a single inner model under entity -1/-1. An empty inner model ID from DBServerUtil
     * means none exists yet, so the events train a new one whose ID is stored; otherwise the
     * existing one is updated.
     */
    private void trainAndDelete(List<Event> eventList, SubCategory subCatObject) {
        try {
            Map<Long, UEBAModelObject> baseModelMap = subCatObject.getBaseModelMap();
            for (Map.Entry<Long, UEBAModelObject> baseModel : baseModelMap.entrySet()) {
                UEBAModelObject uebaModelObject = baseModel.getValue();
                long baseModelID = uebaModelObject.getBaseModelID();
                if (uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.RPCA || uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA) {
                    LogWriter.ML.fine("Train and Delete for RPCA and EMA");
                    // Events are grouped by the Integer that stringPool returns for each entity
                    // name; a new pool is made per base model, so these IDs only mean something
                    // inside this loop.
                    Map<Integer, List<Event>> eventMap = new ConcurrentHashMap<>();
                    StringPool stringPool = new StringPool();
                    // Only the first field in the model's field list decides the entity.
                    String fieldName = (String) uebaModelObject.getFieldList().get(0);
                    for (Event event : eventList) {
                        // Events without a value for that field, or whose value ends with $, are
                        // left out of entity training.
                        if (event.get(fieldName) != null) {
                            //skip events whose field value ends with $
                            if (((String) event.get(fieldName)).endsWith("$")) {
                                LogWriter.ML.fine("Skipping Event of fieldnme ends with $. FieldName:" + fieldName + ", Event:" + event.toString());
                                continue;
                            }
                            String field = (String) event.get(fieldName);
                            String entityName = EventUserMapping.getEntityName(event, subCatObject.getSubCategoryID().intValue(), fieldName.toLowerCase());
                            Integer id = stringPool.get(entityName);
                            LogWriter.ML.fine("stringPool- name: " + entityName + ", id: " + id);
                            if (eventMap.get(id) == null) {
                                LogWriter.ML.fine("New ENTITY added : " + fieldName + "->" + field);
                                List<Event> list = new ArrayList<>();
                                eventMap.put(id, list);
                            }
                            eventMap.get(id).add(event);
                        } else {
                            LogWriter.ML.fine("Skipping Event of fieldname null. FieldName:" + fieldName + ", Event:" + event.toString());
                        }
                    }
                    for (Map.Entry<Integer, List<Event>> set : eventMap.entrySet()) {
                        JSONObject idInfo = new JSONObject();
                        // The group's first event is used to resolve the entity for the whole
                        // group.
                        Event event = set.getValue().get(0);
                        Iterator it = event.entrySet().iterator();
                        JSONObject eventJSON = new JSONObject();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();
                            eventJSON.put(pairs.getKey().toString(), pairs.getValue().toString());
                        }
                        idInfo = DBServerUtil.getIDInfo(eventJSON, fieldName, subCatObject.getSubCategoryID());
                        String innerModelID = DBServerUtil.getInnerModelID(baseModelID, idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"));
                        // An empty string means this base model has no inner model for the entity
                        // yet: train builds one from this group and its ID is stored so later
                        // pages update it.
                        if (innerModelID.equals("")) {
                            innerModelID = uebaModelObject.train(set.getValue());
                            DBServerUtil.addInnerModelID(baseModelID, idInfo.getLong("ENTITY_ID"), idInfo.getInt("ENTITY_TYPE"), innerModelID);
                        } else {
                            uebaModelObject.update(set.getValue(), innerModelID);
                        }
                    }
                } else {
                    LogWriter.ML.fine("Train and Delete for MarkovChain");
                    // Markov chain models are not split by entity; -1 for both ID and type
                    // addresses the single inner model, which gets the full page including events
                    // the entity path would skip.
                    String innerModelID = DBServerUtil.getInnerModelID(baseModelID, -1L, -1);
                    if (innerModelID.equals("")) {
                        innerModelID = uebaModelObject.train(eventList);
                        DBServerUtil.addInnerModelID(baseModelID, -1L, -1, innerModelID);
                    } else {
                        uebaModelObject.update(eventList, innerModelID);
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.ML.severe(LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Scores one page against every base model of the sub-category and hands the events to
     * performAnalyzePerBaseModel. Any exception is logged and rethrown as a RuntimeException,
     * which stops the page and keeps startAnalyze from advancing LAST_ANALYZE_TIME.
     */
    private void analyzeAndSave(List<Event> eventList, SubCategory subCatObject) {
        try {
            Map<Long, UEBAModelObject> baseModelMap = subCatObject.getBaseModelMap();
            // One pool serves all base models in this call, so the grouping IDs agree across them.
            StringPool stringPool = new StringPool();
            for (Map.Entry<Long, UEBAModelObject> baseModel : baseModelMap.entrySet()) {
                UEBAModelObject uebaModelObject = baseModel.getValue();
                long baseModelID = uebaModelObject.getBaseModelID();
                long entityID = -1;
                int entityType = -1;
                int anomalyType = 3; //default assigning Markov type
                String entityName = "";
                Model.EncodingScheme encodingScheme = uebaModelObject.getEncodingScheme();
                if (uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.RPCA || uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA) {
                    LogWriter.ML.fine("Train and Delete for RPCA and EMA");
                    Map<Integer, List<Event>> eventMap = new ConcurrentHashMap<>();
                    String fieldName = (String) uebaModelObject.getFieldList().get(0);
                    // Type 2 marks count values and type 1 activity-hour values; valueToString and
                    // getAnomalyMessage pick their wording from this code.
                    if (encodingScheme == Model.EncodingScheme.TIME_EVENT || uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA) {
                        anomalyType = 2;
                    } else {
                        anomalyType = 1;
                    }
                    // sta and sto time only the grouping pass, for the log line below.
                    long sta = System.currentTimeMillis();
                    for (Event event : eventList) {
                        if (event.get(fieldName) != null) {
                            //skip events whose field value ends with $
                            if (((String) event.get(fieldName)).endsWith("$")) {
                                LogWriter.ML.fine("Skipping Event of fieldnme ends with $. FieldName:" + fieldName + ", Event:" + event.toString());
                                continue;
                            }
                            String field = (String) event.get(fieldName);
                            String uniqueEntityName = EventUserMapping.getEntityName(event, subCatObject.getSubCategoryID().intValue(), fieldName.toLowerCase());
                            Integer id = stringPool.get(uniqueEntityName);
                            LogWriter.ML.fine("stringPool- name: " + uniqueEntityName + ", id: " + id);
                            if (eventMap.get(id) == null) {
                                LogWriter.ML.fine("New ENTITY added : " + fieldName + "->" + field);
                                List<Event> list = new ArrayList<>();
                                eventMap.put(id, list);
                            }
                            eventMap.get(id).add(event);
                        } else {
                            LogWriter.ML.fine("Skipping Event of fieldname null. FieldName:" + fieldName + ", Event:" + event.toString());
                        }
                    }
                    long sto = System.currentTimeMillis() - sta;
                    LogWriter.GENERAL.finer("first itr " + sto + " eventMap " + eventMap.size());
                    for (Map.Entry<Integer, List<Event>> set : eventMap.entrySet()) {
                        Event event = set.getValue().get(0);
                        Iterator it = event.entrySet().iterator();
                        JSONObject eventJSON = new JSONObject();
                        while (it.hasNext()) {
                            Map.Entry pairs = (Map.Entry) it.next();
                            eventJSON.put(pairs.getKey().toString(), pairs.getValue().toString());
                        }
                        // Entity ID, type and display name come from the group's first event and
                        // are passed per group to the per-event scorer.
                        JSONObject idInfo = DBServerUtil.getIDInfo(eventJSON, fieldName, subCatObject.getSubCategoryID());
                        entityID = idInfo.getLong("ENTITY_ID");
                        entityType = idInfo.getInt("ENTITY_TYPE");
                        entityName = idInfo.getString("ENTITY_NAME");
                        String innerModelID = DBServerUtil.getInnerModelID(baseModelID, entityID, entityType);
                        LogWriter.GENERAL.finer(" innerModelID " + innerModelID + " eventList " + eventList.size() + " baseModelID " + baseModelID);
                        performAnalyzePerBaseModel(set.getValue(), innerModelID, uebaModelObject, anomalyType, subCatObject, baseModelID, entityID, entityType, entityName, false);
                    }
                } else {
                    LogWriter.ML.finest("Analyze and Save for MarkovChain");
                    // For Markov models entityID and entityType stay -1, matching the single model
                    // trainAndDelete stores under -1/-1, and the final true sends every event to
                    // the training dump.
                    String innerModelID = DBServerUtil.getInnerModelID(baseModelID, entityID, entityType);
                    LogWriter.GENERAL.finer(" innerModelID " + innerModelID + " eventList " + eventList.size() + " baseModelID " + baseModelID);
                    performAnalyzePerBaseModel(eventList, innerModelID, uebaModelObject, anomalyType, subCatObject, baseModelID, entityID, entityType, entityName, true);
                }
            }
        } catch (Exception ex) {
            LogWriter.ML.severe(LogWriter.getStackTrace(ex));
            throw new RuntimeException(ex);
        }
    }

    /**
     * Scores each event with one inner model and stores the outcome. processedEvent holds the
     * event plus sub-category context and is what goes to the training dump; processedEventStore
     * is a copy that also carries model, score and anomaly fields for the anomaly and count-based
     * stores. Where results go depends on the algorithm, the encoding scheme and, for EMA, the
     * period of the score.
     */
    private void performAnalyzePerBaseModel(List<Event> eventList, String innerModelID, UEBAModelObject uebaModelObject, int anomalyType,
                                            SubCategory subCatObject, long baseModelID, long entityID, int entityType, String entityName,
                                            boolean dumpForTraining) throws Exception {
        for (Event event : eventList) {
            JSONObject processedEvent = new JSONObject();
            int categoryID = subCatObject.getSubcategoryGroup().getCategory().getCategoryId();
            int subCategoryID = subCatObject.getSubCategoryID();
            int subCategoryGroupID = subCatObject.getSubcategoryGroup().getGroupId();
            String subCategoryName = ReportUtil.getSubCategoryNameI18NKey(subCategoryID);
            processedEvent.put("UEBA_CATEGORY_ID", categoryID);
            processedEvent.put("UEBA_SUB_CATEGORY_ID", subCategoryID);
            processedEvent.put("UEBA_SUB_CATEGORY_NAME", subCategoryName);
            processedEvent.put("UEBA_SUB_CATEGORY_GROUP_ID", subCategoryGroupID);
            processedEvent.put("UEBA_PRODUCT_ID", subCatObject.getProductID());
            // UEBA_ANOMALY_TIME is when this event was scored, not the event's own TIME.
            processedEvent.put("UEBA_ANOMALY_TIME", System.currentTimeMillis());
            MLUtil.eventToJSON(event, processedEvent);
            Model.EncodingScheme encodingScheme = uebaModelObject.getEncodingScheme();
            // Copying through the JSON text gives an independent object, so fields added to the
            // store copy never reach processedEvent.
            JSONObject processedEventStore = new JSONObject(processedEvent.toString());
            processedEventStore.put("UEBA_BASE_MODEL_ID", baseModelID);
            // An empty inner model ID means no model exists yet for this entity: the event is not
            // scored, and for types 1 and 2 it is marked for the training dump. innerModelID is
            // the same for every event here, so the flag set on the parameter applies to all of
            // them.
            if (innerModelID.equals("")) {
                LogWriter.ML.fine("Analyzer - Skipping this event and adding to ES for next train schedule");
                if (anomalyType != 3) {
                    dumpForTraining = true;
                }
            } else {
                long sta = System.currentTimeMillis();
                Score score = uebaModelObject.analyze(event, innerModelID);
                long sto = System.currentTimeMillis() - sta;
                analyzeMillis += sto;
                boolean isAnomaly = false;
                // A null score or a score of exactly 0 stores no UEBA_SCORE; scores above 0.2
                // count as anomalies, e.g. 0.15 is stored but not flagged while 0.35 is flagged.
                if (score != null && score.getScore() != 0) {
                    processedEventStore.put("UEBA_SCORE", score.getScore());
                    if (score.getScore() > 0.2) {
                        isAnomaly = true;
                    }
                }
                if (isAnomaly) {
                    LogWriter.ML.fine("Anomaly Detected : " + anomalyType);
                    Map<String, Object> map = new HashMap<>();
                    String anomalyMessage;
                    if (anomalyType == 3) {
                        // The Markov message compares the event's values along the model's field
                        // list with the transitions the score lists in topNEvents.
                        List<String> currentSequence = getCurrentSequence(event, uebaModelObject.getFieldList());
                        map.put("BASE_MODEL_PATTERN", listToSequence(uebaModelObject.getFieldList()));
                        JSONObject patternData = getPatternData(uebaModelObject.getFieldList(), currentSequence, score.getTopNEvents());
                        String expectedListString = patternData.getString("EXPECTED_VALUE");
                        map.put("MATCHED_SEQUENCE", patternData.getString("MATCHED_SEQUENCE"));
                        if (expectedListString.equals("") || expectedListString.equals("[]")) {//rare pattern case, nothing expected to show
                            // In this map ENTITY_TYPE selects the message template: 3 gives the
                            // rare-pattern text and 2 the expected-values text.
                            map.put("ENTITY_TYPE", 3);
                            // For a rare pattern the stored expected value is this template text
                            // itself rather than a list.
                            expectedListString = "<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br>{ueba.dashboard.rare_pattern_txt}</p></div>";
                        } else {
                            map.put("ENTITY_TYPE", 2);
                            map.put("EXPECTED_VALUE", expectedListString);
                        }
                        processedEventStore.put("UEBA_ACTUAL_VALUE", patternData.getString("MATCHED_SEQUENCE"));
                        processedEventStore.put("UEBA_EXPECTED_VALUE", expectedListString);
                        anomalyMessage = getAnomalyMessage(map, anomalyType);
                        String patternEntityBreakPoint = patternData.getString("PATTERN_ENTITY_BREAKPOINT");
                        // The breakpoint names the last entity field that still matched, and its
                        // value in the store copy decides which entity the anomaly is filed under.
                        // entityID and entityType are parameters, so the values set here also stay
                        // for later events in this call.
                        if (!patternEntityBreakPoint.equals("-")) {
                            JSONObject idInfo = DBServerUtil.getIDInfo(processedEventStore, patternEntityBreakPoint, subCategoryID);
                            entityID = idInfo.getLong("ENTITY_ID");
                            entityType = idInfo.getInt("ENTITY_TYPE");
                        }
                    } else {
                        map.put("ENTITY_NAME", entityName);
                        // Actual and expected values are rendered as event counts for type 2 or as
                        // activity times for type 1.
                        String actualValueString = valueToString(score.getActualValue(), anomalyType, uebaModelObject.getPriority());
                        String expectedValueString = valueToString(score.getExpectedValue(), anomalyType, uebaModelObject.getPriority());
                        if (uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA) {
                            String seasonalType = "";
                            // Any period other than INTERVAL or DAILY is labelled monthly.
                            if (score.getPeriod() == EMAParameters.Period.INTERVAL) {
                                seasonalType = "{ueba.dashboard.interval}";
                            } else if (score.getPeriod() == EMAParameters.Period.DAILY) {
                                seasonalType = "{ueba.dashboard.daily}";
                            } else {
                                seasonalType = "{ueba.dashboard.monthly}";
                            }
                            map.put("SEASONAL_TYPE", seasonalType);
                        }
                        map.put("ACTUAL_VALUE", actualValueString);
                        map.put("EXPECTED_VALUE", expectedValueString);
                        // ENTITY_TYPE 0 selects the user wording in getAnomalyMessage; any other
                        // value selects the entity wording.
                        map.put("ENTITY_TYPE", entityType);
                        processedEventStore.put("UEBA_ACTUAL_VALUE", actualValueString);
                        processedEventStore.put("UEBA_EXPECTED_VALUE", expectedValueString);
                        anomalyMessage = getAnomalyMessage(map, anomalyType);
                        LogWriter.ML.fine("anoMsg: " + anomalyMessage);
                    }
                    processedEventStore.put("UEBA_INNER_MODEL_ID", innerModelID);
                    processedEventStore.put("UEBA_ENTITY_ID", entityID);
                    processedEventStore.put("UEBA_ENTITY_TYPE", entityType);
                    processedEventStore.put("UEBA_ANOMALY_TYPE", anomalyType);
                    processedEventStore.put("UEBA_ANOMALY_MESSAGE", anomalyMessage);
                    // EMA anomalies go to the seasonal store with the period and a frequency
                    // derived from the model priority; non-EMA TIME_EVENT anomalies only record
                    // their inner model's frequency; all others are stored as anomaly records and
                    // counted per sub-category.
                    if (uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA) {
                        long frequency = GeneralUtil.priorityToFrequency(uebaModelObject.getPriority());
                        DBServerUtil.dumpSeasonalAnomalies(innerModelID, processedEventStore, score.getPeriod(), frequency);
                        LogWriter.ML.finer("EMA anomaly details " + innerModelID + " " + frequency + " " + score.getPeriod());
                        // An INTERVAL EMA anomaly switches the local encoding to TIME_EVENT so the
                        // event is also written to the count-based store below.
                        if (score.getPeriod() == EMAParameters.Period.INTERVAL) {
                            encodingScheme = Model.EncodingScheme.TIME_EVENT;
                        }
                    } else if (encodingScheme == Model.EncodingScheme.TIME_EVENT) {
                        long frequency = GeneralUtil.priorityToFrequency(uebaModelObject.getPriority());
                        DBServerUtil.dumpInnerModelVsFrequency(innerModelID, frequency);
                    } else {
                        DBServerUtil.dumpAnomalyData(processedEventStore);
                        DBDataDumper.updateSubcategoryAnomalyCount(processedEventStore.getInt("UEBA_SUB_CATEGORY_ID"), anomalyType, 1);
                    }
                } else {
                    // Non-anomalous events still get model, entity and type fields so the
                    // count-based store receives complete records.
                    processedEventStore.put("UEBA_INNER_MODEL_ID", innerModelID);
                    processedEventStore.put("UEBA_ENTITY_ID", entityID);
                    processedEventStore.put("UEBA_ENTITY_TYPE", entityType);
                    processedEventStore.put("UEBA_ANOMALY_TYPE", anomalyType);
                }
                // Count-based storage receives every scored TIME_EVENT event, anomalous or not.
                if (encodingScheme == Model.EncodingScheme.TIME_EVENT) {
                    DBServerUtil.dumpDataToESForCountBased(processedEventStore);
                }
            }
            // Training dumps use processedEvent, which has no base model, score or anomaly fields.
            if (dumpForTraining) {
                DBServerUtil.dumpDataToESForTraining(processedEvent);
            }
        }
    }

    /**
     * Renders a model value for messages. Type 2 shows a truncated count, e.g. 37.8 becomes 37
     * followed by the events key; other types treat the value as an hour, where -1 gives the
     * weekend text and any other value is truncated to int and formatted by DateTimeUtil with the
     * priority.
     */
    private String valueToString(double actualValue, int anomalyType, Model.Priority priority) {
        String valueString;
        if (anomalyType == 2) {
            valueString = (int) actualValue + " {ueba.dashboard.events}";
        } else {
            int obtainedHour = (int) actualValue;
            if (actualValue == -1) {
                valueString = "{ueba.dashboard.weekend_anomaly_txt}";
                LogWriter.ML.fine("Anomaly detected on weekend");
            } else {
                valueString = DateTimeUtil.getActivityTimeString(obtainedHour, priority);
            }
        }
        return valueString;
    }
    
    /**
     * Values are taken in field-list order; a field missing from the event adds null, which
     * getPatternData can show as [-].
     */
    private List<String> getCurrentSequence(Event event, List<String> fieldList) {
        List<String> currentSequence = new ArrayList<>();
        for (String field : fieldList) {
            String feature = (String) event.get(field);
            currentSequence.add(feature);
        }
        return currentSequence;
    }

    /**
     * Joins fields with ->, e.g. [A, B, C] gives A->B->C; count++ compares the position before
     * incrementing, so only the last field gets no arrow, and an empty list gives an empty string.
     */
    private String listToSequence(List<String> fieldList) {
        StringBuilder resultString = new StringBuilder();
        int count = 0;
        for (String field : fieldList) {
            if (count++ != (fieldList.size() - 1)) {
                resultString.append(field).append("->");
            } else {
                resultString.append(field);
            }
        }
        LogWriter.ML.fine("listToSequence : " + resultString);
        return resultString.toString();

    }
    
    /**
     * Walks the event's values as transitions: for step i the key is i, a dash and the value at i,
     * and topNEvents lists the next values the model expects there. Matches are appended with ->,
     * the first mismatch is appended in brackets with its expected values recorded, and the walk
     * stops. Example: fields USER, ACTION, HOST with values u1, read, h9, where 0-u1 lists read
     * and 1-read lists h1 and h2, give u1->read->[h9] and expected [h1, h2].
     */
    private JSONObject getPatternData(List<String> fieldList, List<String> currentSequence, Map<String, List<String>> topNEvents) {
        JSONObject patternData = new JSONObject();
        String expectedListString = "";
        // The sequence starts from the first value; currentSequence must not be empty, since this
        // get(0) runs outside the try.
        StringBuilder matchedSequence = new StringBuilder(currentSequence.get(0));
        try {
            LogWriter.ML.fine("currentSequence -> " + currentSequence.toString());
            LogWriter.ML.fine("topNEvents -> " + topNEvents.toString());
            // The breakpoint starts as the first field when it is an entity feature, else -, and
            // later matched entity fields replace it.
            String patternEntityBreakPoint = EventUserMapping.checkIfEntityFeature(fieldList.get(0).toLowerCase()) ? fieldList.get(0) : "-";
            for (int i = 0; i < currentSequence.size() - 1; i++) {
                // TIME values are compared after decodeMarkovTime, using the decoded number's
                // String.valueOf form against the listed values, and are displayed through
                // valueToString as activity times.
                if (fieldList.get(i + 1).equalsIgnoreCase("TIME")) {
                    String obtainedTime = valueToString(MLUtil.decodeMarkovTime(currentSequence.get(i + 1)), 3, Model.Priority.LOW);
                    if (obtainedTime.equalsIgnoreCase("null")) {
                        LogWriter.ML.info("decoded markov time : " + MLUtil.decodeMarkovTime(currentSequence.get(i + 1)));
                    }
                    if (!topNEvents.get(i + "-" + currentSequence.get(i)).contains(String.valueOf(MLUtil.decodeMarkovTime(currentSequence.get(i + 1))))) {
                        matchedSequence.append("->[").append(obtainedTime).append("]");
                        //HashSet drops duplicate display strings
                        HashSet<String> expectedListTimeHash = new HashSet<>();
                        for (String time : topNEvents.get(i + "-" + currentSequence.get(i))) {
                            expectedListTimeHash.add(valueToString(MLUtil.decodeMarkovTime(Double.parseDouble(time)), 3, Model.Priority.LOW));
                        }
                        expectedListTimeHash.removeAll(Collections.singleton("null"));//removing null from expected 
                        expectedListString = expectedListTimeHash.toString();
                        // When the obtained time's display text is among the expected display
                        // texts, different raw values render alike, so expected is cleared and the
                        // caller reports a rare pattern.
                        if (expectedListTimeHash.contains(obtainedTime)) {
                            LogWriter.ML.fine("Rare pattern obtained : obtained : " + obtainedTime + " expected : " + expectedListTimeHash.toString());
                            expectedListString = "";
                        }
                        break;
                    } else {
                        matchedSequence.append("->").append(obtainedTime);
                    }
                } else {
                    if (!topNEvents.get(i + "-" + currentSequence.get(i)).contains(currentSequence.get(i + 1))) {
                        // A missing or literal null next value is shown as [-].
                        if (currentSequence.get(i + 1) == null || currentSequence.get(i + 1).equalsIgnoreCase("null")) {
                            LogWriter.ML.fine("null value in currentSequence. Hence marking it as rare pattern");
                            LogWriter.ML.fine("replacing - for null");
                            matchedSequence.append("->[-]");
                        } else {
                            matchedSequence.append("->[").append(currentSequence.get(i + 1)).append("]");
                        }
                        List<String> expectedList = topNEvents.get(i + "-" + currentSequence.get(i));
                        // removeAll works on the list stored in topNEvents itself, so the score's
                        // map loses its null entries as well.
                        expectedList.removeAll(Collections.singleton("null"));//removing null from expected 
                        expectedListString = expectedList.toString();
                        break;
                    } else {
                        //the last matched entity feature becomes the pattern breakpoint
                        matchedSequence.append("->").append(currentSequence.get(i + 1));
                        if (EventUserMapping.checkIfEntityFeature(fieldList.get(i + 1).toLowerCase())) {
                            patternEntityBreakPoint = fieldList.get(i + 1);
                        }
                    }
                }
            }
            if (expectedListString == null) {
                LogWriter.ML.severe("expectedListString is null. Hence empty string is added.");
                expectedListString = "";
            }
            LogWriter.ML.fine("matchedSequence : " + matchedSequence);
            LogWriter.ML.fine("expectedListString : " + expectedListString);
            patternData.put("MATCHED_SEQUENCE", matchedSequence.toString());
            patternData.put("EXPECTED_VALUE", expectedListString);
            LogWriter.ML.fine(" patternEntityBreakPoint " + patternEntityBreakPoint);
            patternData.put("PATTERN_ENTITY_BREAKPOINT", patternEntityBreakPoint);
            if(matchedSequence.toString().contains("null")){
                LogWriter.ML.info("currentSequence -> " + currentSequence.toString());
                LogWriter.ML.info("topNEvents -> " + topNEvents.toString());
            }
        }catch (Exception ex) {
            LogWriter.ML.fine(LogWriter.getStackTrace(ex));
            LogWriter.ML.info("currentSequence -> " + currentSequence.toString());
            LogWriter.ML.info("topNEvents -> " + topNEvents.toString());
            try{
            patternData.put("MATCHED_SEQUENCE", matchedSequence.toString());
            patternData.put("EXPECTED_VALUE", expectedListString);
            patternData.put("PATTERN_ENTITY_BREAKPOINT", "-");
            }catch(Exception e){
                LogWriter.ML.severe(LogWriter.getStackTrace(e));
            }
        }
        return patternData;
    }
    
    /**
     * Fills an HTML template through MapFormat after escaping every string value. The template
     * depends on anomalyType and the ENTITY_TYPE entry: for types 1 and 2, 0 gives user wording
     * and any other value entity wording; for type 3 only 2 shows an expected list. A type outside
     * 1 to 3 returns an empty string.
     */
    private String getAnomalyMessage(Map<String, Object> map, int anomalyType) {
        String anomalyMessage = "";
        // Escaping happens before formatting, so arrows in a matched sequence reach the message as
        // -&gt; while the template's own tags stay as markup.
        map = escapeTextValues(map);
        switch (anomalyType) {
            case 1:
                // ENTITY_TYPE must be an Integer in the map; the cast unboxes it, and a missing
                // entry throws.
                if ((int) map.get("ENTITY_TYPE") == 0) {
                    anomalyMessage = MapFormat.format("<b>{ueba.dashboard.users.user} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}</p></div>", map);
                }else{
                    anomalyMessage = MapFormat.format("<b>{ueba.dashboard.entities.entity} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}</p></div>", map);
                }
                break;
            case 2:
                if ((int) map.get("ENTITY_TYPE") == 0) {
                    String countFormat = "<b>{ueba.dashboard.users.user} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.threshold} :</b> {EXPECTED_VALUE}</p></div>";
                    // An EMA anomaly carries SEASONAL_TYPE and gets the seasonal wording, which
                    // shows only the expected value.
                    if (map.containsKey("SEASONAL_TYPE")) {
                        countFormat = "<b>{ueba.dashboard.users.user} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.seasonal_exceed_pre_text} {SEASONAL_TYPE} {ueba.dashboard.seasonal_exceed_post_text}</p></div>";
                    }
                    anomalyMessage = MapFormat.format(countFormat, map);
                }else{
                    String countFormat = "<b>{ueba.dashboard.entities.entity} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.obtained} :</b> {ACTUAL_VALUE}<br><b>{ueba.dashboard.threshold} :</b> {EXPECTED_VALUE}</p></div>";
                    if (map.containsKey("SEASONAL_TYPE")) {
                        countFormat = "<b>{ueba.dashboard.entities.entity} :</b> {ENTITY_NAME}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}<br>{ueba.dashboard.seasonal_exceed_pre_text} {SEASONAL_TYPE} {ueba.dashboard.seasonal_exceed_post_text}</p></div>";
                    }
                    anomalyMessage = MapFormat.format(countFormat, map);
                }
                break;
            case 3:
                if ((int) map.get("ENTITY_TYPE") == 2) {
                    anomalyMessage = MapFormat.format("<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br><b>{ueba.dashboard.expected} :</b> {EXPECTED_VALUE}</p></div>", map);
                } else {
                    anomalyMessage = MapFormat.format("<b>{ueba.dashboard.pattern} :</b> {BASE_MODEL_PATTERN}<br><b>{ueba.dashboard.obtained} :</b> {MATCHED_SEQUENCE}<br>{ueba.dashboard.rare_pattern_txt}</p></div>", map);
                }
                break;
        }
        return anomalyMessage;
    }

    /**
     * Returns a new map: string values are escaped, while other values such as the Integer
     * ENTITY_TYPE, and null values, pass unchanged; the caller's map is not modified.
     */
    private Map<String, Object> escapeTextValues(Map<String, Object> map) {
        Map<String, Object> escaped = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            escaped.put(entry.getKey(), value instanceof String ? escapeHtml((String) value) : value);
        }
        return escaped;
    }

    /**
     * Replaces the five characters that are special in HTML, e.g. a<b & c becomes a&lt;b &amp; c;
     * every other character is copied as is.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
