/*
 * Buffers anomaly, count-based and retrain events in three bounded queues, and keeps inner-model
 * ids and seasonal anomalies in static maps that many threads fill through synchronized adders.
 * initiateQueueMonitoring starts a background thread that passes each non-empty queue, with its
 * index, the run's date and its own indexer, to EventProcessor tasks. Once the queues are empty
 * and ML has completed, it writes the inner-model ids, flushes every indexer and raises the flag
 * that checkDumpStatus reports. copyCountAnomalies and processSeasonalCounts run afterwards and
 * turn count-data and cached seasonal anomalies into anomaly documents, which they hand to the
 * risk and alert processors. All state is static and shared, and date stays null until the monitor
 * thread has set it.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.server.alert.processmanager.AlertAnomalyProcessor;
import com.zoho.za.ueba.server.anomalydumper.reindex.ESReindexer;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class Dumper {

	private Dumper() {
	}

	/**
	 * Each queue holds at most 1000 events, and put makes the producer wait while its queue is
	 * full, so producers are throttled by how fast the monitor drains them.
	 */
	private static ArrayBlockingQueue<JSONObject> timeOrPatternAnomaliesQueue = new ArrayBlockingQueue<>(1000);

	private static ArrayBlockingQueue<JSONObject> reTrainEventsQueue = new ArrayBlockingQueue<>(1000);

	private static ArrayBlockingQueue<JSONObject> countBasedEventsQueue = new ArrayBlockingQueue<>(1000);

	/**
	 * Maps inner-model id to frequency, so a later put for the same id replaces its frequency;
	 * addInnerModelIds dumps it and copyCountAnomalies clears it.
	 */
	private static HashMap<String, Long> innerMdlIdsMap = new HashMap<>();

	/**
	 * Each queue has its own indexer, so each one can be flushed and waited on separately at the
	 * end of monitoring.
	 */
	private static ESIndexer anomaliesIndexer = new ESIndexer("anomaliesIndexListener");

	private static ESIndexer reTrainIndexer = new ESIndexer("retrainIndexListener");

	private static ESIndexer countIndexer = new ESIndexer("countIndexListener");

	private static ESIndexer mdlIdsIndexer = new ESIndexer("mdlIdsListener");

	/**
	 * False from the start of a monitoring run until every indexer has been flushed; an exception
	 * in the monitor thread leaves it false.
	 */
	private static boolean completionFlag = false;

	/**
	 * The monitor thread sets this to the start day in MM-dd-yyyy form, and every daily index name
	 * built by this class ends with it.
	 */
	private static String date = null;

	/**
	 * The monthly and daily caches keep only the first anomaly seen for each inner-model id, until
	 * processSeasonalCounts reads and clears them.
	 */
	private static HashMap<String, JSONObject> monthlySeasonalityCache = new HashMap<String, JSONObject>();

	private static HashMap<String, JSONObject> dailySeasonalityCache = new HashMap<String, JSONObject>();

	/**
	 * If put is interrupted while it waits, the exception is logged and the event is not queued.
	 */
	public synchronized static void addToAnomaliesQueue(JSONObject eventData) {
		try {
			timeOrPatternAnomaliesQueue.put(eventData);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public synchronized static void addToRetrainQueue(JSONObject eventData) {
		try {
			reTrainEventsQueue.put(eventData);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public synchronized static void addToCntBasedQueue(JSONObject eventData) {
		try {
			countBasedEventsQueue.put(eventData);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public synchronized static void addToInnerModelIdsMap(String innerMdlId, long frequency) {
		innerMdlIdsMap.put(innerMdlId, frequency);
	}

	/**
	 * MONTHLY and DAILY return false for an id already cached, and the new anomaly is dropped. Any
	 * other period, null included, records the id and frequency for count-based handling and
	 * returns true. The frequency is only logged in the seasonal branches.
	 */
	public synchronized static boolean addToSeasonalityCache(String innerMdlId, JSONObject anomaly, EMAParameters.Period period, long frequency) {
		if (period == EMAParameters.Period.MONTHLY) {
			LogWriter.ML.finer("Need to dumpSeasonalAnomalies data MONTHLY to ES for InnerModels: " + innerMdlId + ":" + frequency);
			if (monthlySeasonalityCache.containsKey(innerMdlId)) {
				return false;
			}
			monthlySeasonalityCache.put(innerMdlId, anomaly);
			return true;
		}
		else if (period == EMAParameters.Period.DAILY) {
			LogWriter.ML.finer("Need to dumpSeasonalAnomalies data DAILY to ES for InnerModels: " + innerMdlId + ":" + frequency);
			if (dailySeasonalityCache.containsKey(innerMdlId)) {
				return false;
			}
			dailySeasonalityCache.put(innerMdlId, anomaly);
			return true;
		}
		else {
			LogWriter.ML.finer("Need to dumpSeasonalAnomalies data INTERVAL to ES for InnerModels: " + innerMdlId + ":" + frequency);
			addToInnerModelIdsMap(innerMdlId, frequency);
			return true;
		}
	}

	// Drains the queues until they are empty and ML has completed, then flushes all indexers
	public static void initiateQueueMonitoring() {
		try {
			// Reset before the thread starts, so a caller polling checkDumpStatus sees false for
			// the whole of this run.
			completionFlag = false;
			Thread thread = new Thread(() -> {
				try {
					ThreadPool thread1 = new ThreadPool(10);
					Date now = new Date();
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
					// Set inside the thread, so copyCountAnomalies and addInnerModelIds use this
					// run's day only after the thread has started.
					date = dateFormat.format(now);
					// Polls every 300 ms, and the loop keeps going even with empty queues until
					// isMLCompleted turns true. A new processor is submitted on every pass while a
					// queue still has entries, so several tasks may drain the same queue at once.
					while (!timeOrPatternAnomaliesQueue.isEmpty() || !countBasedEventsQueue.isEmpty() || !reTrainEventsQueue.isEmpty() || !AnalyticsTask.getInstance().isMLCompleted) {
						if (!timeOrPatternAnomaliesQueue.isEmpty()) {
							EventProcessor processor = new EventProcessor(timeOrPatternAnomaliesQueue, EsIndices.ANOMALY_INDEX, date, anomaliesIndexer);
							thread1.runTask(processor);
						}
						if (!countBasedEventsQueue.isEmpty()) {
							EventProcessor processor = new EventProcessor(countBasedEventsQueue, EsIndices.COUNT_INDEX, date, countIndexer);
							thread1.runTask(processor);
						}
						if (!reTrainEventsQueue.isEmpty()) {
							EventProcessor processor = new EventProcessor(reTrainEventsQueue, EsIndices.RETRAIN_INDEX, date, reTrainIndexer);
							thread1.runTask(processor);
						}
						Thread.sleep(300);
					}
					// Inner-model ids are written and flushed first, and the flag is set only
					// after the three event indexers have finished, so a true status means every
					// indexer has been flushed.
					addInnerModelIds();
					flushBulkProcessor(anomaliesIndexer);
					flushBulkProcessor(countIndexer);
					flushBulkProcessor(reTrainIndexer);
					completionFlag = true;
				}
				catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			});
			thread.start();
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Writes one document per map entry into the inner-model index for date, each with a fresh
	 * generated id. The map is left intact here.
	 */
	private static void addInnerModelIds() {
		try {
			String innerMdlIdsIndex = EsIndices.INNERMODEL_INDEX.getIndexName() + date;
			LogWriter.ML.severe("innerMdlIDsMap : " + innerMdlIdsMap.toString());
			for (Map.Entry<String, Long> entry : innerMdlIdsMap.entrySet()) {
				JSONObject dumpObject = new JSONObject();
				dumpObject.put("UEBA_INNER_MODEL_ID", entry.getKey());
				dumpObject.put("FREQUENCY", entry.getValue().longValue());
				long docId = EsIndices.INNERMODEL_INDEX.generateUniqueId();
				mdlIdsIndexer.indexDocument(new ESIndexer.Document(innerMdlIdsIndex, "_doc", Long.toString(docId)).setSource(dumpObject));
			}
			flushBulkProcessor(mdlIdsIndexer);
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static boolean checkDumpStatus() {
		return completionFlag;
	}

	private static void flushBulkProcessor(ESIndexer indexer) {
		indexer.flush();
		indexer.waitForCompletion();
	}

	/**
	 * Pages through the inner-model ids whose FREQUENCY is in frequencyList, 10000 at a time,
	 * after a size-0 query has taken the total count. For each id it builds a single anomaly from
	 * that id's count-data documents, then deletes the processed id documents. Nothing happens if
	 * the index for date does not exist.
	 */
	public static void copyCountAnomalies(List<Long> frequencyList) {

		try {
			LogWriter.ML.info("copyCountAnomalies for the frequencyList : " + frequencyList.toString());
			ESIndexer indexer = new ESIndexer("copyCountAnomaliesListener");
			String innerMdlIdsIndex = EsIndices.INNERMODEL_INDEX.getIndexName() + date;
			boolean isIndexPresent = ESIndexer.indexExitsWithRetry(innerMdlIdsIndex);
			if (isIndexPresent) {
				ESRetriever mdlIdsRetriever = new ESRetriever(innerMdlIdsIndex);
				BoolQueryBuilder query = new BoolQueryBuilder();
				TermsQueryBuilder freqQuery = new TermsQueryBuilder("FREQUENCY", frequencyList);
				query.must(freqQuery);
				mdlIdsRetriever.setQuery(query);
				mdlIdsRetriever.setSize(0);
				mdlIdsRetriever.executeWithRetry();
				Long cnt = mdlIdsRetriever.getTotalHits();
				int eventCnt = cnt.intValue();
				int fetchCnt, from = 0;
				while (eventCnt > 0) {
					if (eventCnt < 10000) {
						fetchCnt = eventCnt;
					}
					else {
						fetchCnt = 10000;
					}
					mdlIdsRetriever = new ESRetriever(innerMdlIdsIndex);
					mdlIdsRetriever.setQuery(query);
					mdlIdsRetriever.setRange(from, fetchCnt);
					List<SearchHit> searchHits = mdlIdsRetriever.executeAndRetrieveHits();
					for (SearchHit hit : searchHits) {
						Map<String, Object> map = hit.getSourceAsMap();
						String innerMdlId = map.get("UEBA_INNER_MODEL_ID").toString();
						int actualCnt = 0, eventArrayCount = 0;
						String cntBasedIndex = EsIndices.COUNT_INDEX.getIndexName() + date;

						// The count-data documents of this id are sorted on TIME, counted with a
						// size-0 query and then paged 10000 at a time.
						ESRetriever retriever = new ESRetriever(cntBasedIndex);
						BoolQueryBuilder boolQuery = new BoolQueryBuilder();
						TermQueryBuilder termsQuery = new TermQueryBuilder("UEBA_INNER_MODEL_ID", innerMdlId);
						boolQuery.must(termsQuery);
						retriever.addSortField("TIME", false);
						retriever.setQuery(boolQuery);
						LogWriter.ML.fine("InnerHits count before retriving ");
						retriever.setSize(0);
						retriever.executeWithRetry();
						Long innerCnt = retriever.getTotalHits();
						int innerEventCnt = innerCnt.intValue();
						int innerFetchCnt, innerFrom = 0;
						Object actualValue = null;
						String[] eventsArray = null;
						JSONObject dumpObject = new JSONObject();
						boolean innerFlag = true;
						JSONArray idArray = new JSONArray();
						while (innerEventCnt > 0 && innerFlag) {
							if (innerEventCnt < 10000) {
								innerFetchCnt = innerEventCnt;
							}
							else {
								innerFetchCnt = 10000;
							}
							retriever = new ESRetriever(cntBasedIndex);
							retriever.setQuery(boolQuery);
							retriever.addSortField("TIME", false);
							retriever.setRange(innerFrom, innerFetchCnt);
							List<SearchHit> innerHits = retriever.executeAndRetrieveHits();
							int innerHitsSize = innerHits.size();
							LogWriter.ML.fine("InnerHits count : " + innerHitsSize);
							int innerCount = 0;
							// Find the first hit carrying the actual value; its count tells how many event ids to collect
							if (actualValue == null) {
								Map<String, Object> innerHitMap;
								// Scans the page for the first hit that has UEBA_ACTUAL_VALUE,
								// leaving innerCount one past that hit.
								do {
									SearchHit innerHit = innerHits.get(innerCount++);
									innerHitMap = innerHit.getSourceAsMap();
									actualValue = innerHitMap.get("UEBA_ACTUAL_VALUE");
									LogWriter.ML.finer("Next set of events found. Hence skipping...");
									LogWriter.ML.fine("Event Time : " + innerHitMap.get("TIME"));
								} while (actualValue == null && innerCount < innerFetchCnt);
								if (actualValue != null) {
									for (Map.Entry<String, Object> entry : innerHitMap.entrySet()) {
										dumpObject.put(entry.getKey(), entry.getValue());
									}
									// The leading integer of the value, up to the first space, is
									// how many event ids to collect; for example, a value starting
									// with "3 " gives 3.
									actualCnt = Integer.parseInt(actualValue.toString().split(" ")[0]);
									eventsArray = new String[actualCnt];
									// Steps back so that the hit carrying the value is the first
									// id collected.
									innerCount = innerCount - 1;

								}
								else {
									// No hit on this page carries a value, so the search moves on
									// to the next page.
									innerEventCnt = innerEventCnt - innerFetchCnt;
									innerFrom = innerFrom + innerFetchCnt;
									continue;
								}
							}
							// checkCnt is the number of hits left on this page. For example, with
							// 10000 hits, the value at index 9998 and a count of 5, checkCnt is 2.
							// Both ids are taken, 3 remain for the next page, and that page then
							// ends the loop.
							int checkCnt = innerHitsSize - innerCount;
							if (actualCnt > checkCnt) {
								actualCnt = actualCnt - checkCnt;
							}
							else {
								checkCnt = actualCnt;
								innerFlag = false;
							}
							for (int loop = 0; loop < checkCnt; loop++) {
								SearchHit idHit = innerHits.get(innerCount);
								idArray.put(idHit.getId());
								innerCount++;
							}
							innerEventCnt = innerEventCnt - innerFetchCnt;
							innerFrom = innerFrom + innerFetchCnt;
						}
						// No page carried a value, so no anomaly is produced for this id.
						if (actualValue == null) {
							continue;
						}
						String anomaliesIndex = EsIndices.ANOMALY_INDEX.getIndexName() + date;
						long docId = EsIndices.ANOMALY_INDEX.generateUniqueId();
						// Copies the collected event documents from the count index into the event
						// details index, without the UEBA_* fields and tagged with docId, which is
						// also the id of the anomaly document indexed next.
						ESReindexer reindexer = new ESReindexer();
						reindexer.setSourceIndex(EsIndices.COUNT_INDEX.getIndexName() + date);
						reindexer.setTargetIndex("ueba_event_details_" + date);
						reindexer.setIdsQuery(idArray);
						reindexer.setExcludeFields(new JSONArray().put("UEBA_*"));
						reindexer.setAnomalyId(docId);
						reindexer.reindex();
						indexer.indexDocument(new ESIndexer.Document(anomaliesIndex, "_doc", Long.toString(docId)).setSource(dumpObject));
						dumpObject.put("ANOMALY_ID", docId);
						AnomalyHandler.getInstance().addAnomaly(dumpObject);
						AlertAnomalyProcessor.getInstance().addAnomaly(dumpObject);
						DBDataDumper.updateSubcategoryAnomalyCount(Integer.parseInt(dumpObject.get("UEBA_SUB_CATEGORY_ID").toString()), 2, 1);
					}
					eventCnt = eventCnt - fetchCnt;
					from = from + fetchCnt;
				}
				// Deletion runs only after every anomaly has been flushed, and only when no
				// exception has escaped.
				indexer.flush();
				indexer.waitForCompletion();
				deleteInnerModelIds(frequencyList);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			// Runs even after a failure, and clears every id and not just those of the given
			// frequencies.
			innerMdlIdsMap.clear();

		}
	}

	/**
	 * Finds the documents with the same paged count query used above and queues each one for bulk
	 * deletion; the static flush sends them.
	 */
	private static void deleteInnerModelIds(List<Long> frequencyList) {
		try {
			String innerMdlIdsIndex = EsIndices.INNERMODEL_INDEX.getIndexName() + date;
			ESRetriever mdlIdsRetriever = new ESRetriever(innerMdlIdsIndex);
			BoolQueryBuilder query = new BoolQueryBuilder();
			TermsQueryBuilder freqQuery = new TermsQueryBuilder("FREQUENCY", frequencyList);
			query.must(freqQuery);
			mdlIdsRetriever.setQuery(query);
			mdlIdsRetriever.setSize(0);
			mdlIdsRetriever.executeWithRetry();
			Long cnt = mdlIdsRetriever.getTotalHits();
			int mdlCnt = cnt.intValue();
			int fetchCnt, from = 0;
			while (mdlCnt > 0) {
				if (mdlCnt < 10000) {
					fetchCnt = mdlCnt;
				}
				else {
					fetchCnt = 10000;
				}
				mdlIdsRetriever = new ESRetriever(innerMdlIdsIndex);
				mdlIdsRetriever.setQuery(query);
				mdlIdsRetriever.setRange(from, fetchCnt);
				List<SearchHit> searchHits = mdlIdsRetriever.executeAndRetrieveHits();
				for (SearchHit hit : searchHits) {
					String docId = hit.getId();
					ESIndexer.deleteDocumentBulk(new ESIndexer.Document(innerMdlIdsIndex, "_doc", docId));
				}
				mdlCnt = mdlCnt - fetchCnt;
				from = from + fetchCnt;
			}
			ESIndexer.flushBulkProcessor();
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Monthly anomalies are handled before daily ones. Both caches are cleared even if processing
	 * fails, so anything left over is not retried.
	 */
	public static void processSeasonalCounts() {
		try {
			processSeasonalAnomalies(monthlySeasonalityCache, EsIndices.MONTHLY_INNERMODEL_INDEX, "MMM-yyyy");
			processSeasonalAnomalies(dailySeasonalityCache, EsIndices.DAILY_INNERMODEL_INDEX, "MM-dd-yyyy");
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			monthlySeasonalityCache.clear();
			dailySeasonalityCache.clear();
		}
	}

	/**
	 * The seasonal index is named from the anomaly's own TIME in indexFormat, and not from date.
	 * An anomaly is recorded only if no document in that index has its inner-model id yet. That
	 * first anomaly also records the id there, so a later anomaly in the same month or day is
	 * skipped.
	 */
	private static void processSeasonalAnomalies(HashMap<String, JSONObject> seasonalityCache, EsIndices index, String indexFormat) {
		try {
			LogWriter.ML.info("processSeasonalAnomalies");
			ESIndexer indexer = new ESIndexer("seasonalityIndexer");
			for (Map.Entry<String, JSONObject> entry : seasonalityCache.entrySet()) {
				String innermodelID = entry.getKey();
				JSONObject anomaly = entry.getValue();
				// TIME must be epoch milliseconds, and an anomaly without TIME or
				// UEBA_SUB_CATEGORY_ID throws out to the outer catch, which ends the loop and
				// skips the flush.
				Date anomalyDate = new Date(anomaly.getLong("TIME"));
				SimpleDateFormat monthDate = new SimpleDateFormat(indexFormat);
				String mDate = monthDate.format(anomalyDate);
				String innerMdlIdsIndex = index.getIndexName() + mDate;
				ESRetriever mdlIdsRetriever = new ESRetriever(innerMdlIdsIndex);
				BoolQueryBuilder query = new BoolQueryBuilder();
				TermsQueryBuilder freqQuery = new TermsQueryBuilder("UEBA_INNER_MODEL_ID", innermodelID);
				query.must(freqQuery);
				mdlIdsRetriever.setQuery(query);
				mdlIdsRetriever.setSize(0);
				mdlIdsRetriever.executeWithRetry();
				Long cnt = mdlIdsRetriever.getTotalHits();
				int mdlCnt = cnt.intValue();
				LogWriter.ML.info("processSeasonalAnomalies " + mdlCnt);
				if (mdlCnt <= 0) {
					// The kind is taken from whether the index prefix contains "monthly".
					anomaly.put("UEBA_SEASONAL_ANOMALY", (index.getIndexName().contains("monthly") ? "MONTHLY_ANOMALY" : "DAILY_ANOMALY"));
					SimpleDateFormat dayDate = new SimpleDateFormat("MM-dd-yyyy");
					String dDate = dayDate.format(anomalyDate);
					// Goes into the anomaly index for the anomaly's own day, which may differ from
					// date.
					String anomaliesIndex = EsIndices.ANOMALY_INDEX.getIndexName() + dDate;
					long docId = EsIndices.ANOMALY_INDEX.generateUniqueId();
					indexer.indexDocument(new ESIndexer.Document(anomaliesIndex, "_doc", Long.toString(docId)).setSource(anomaly));

					JSONObject dumpObject = new JSONObject();
					dumpObject.put("UEBA_INNER_MODEL_ID", innermodelID);
					dumpObject.put("UEBA_SEASONAL_ANOMALY", anomaly.get("UEBA_SEASONAL_ANOMALY"));
					long innerDocId = index.generateUniqueId();
					indexer.indexDocument(new ESIndexer.Document(innerMdlIdsIndex, "_doc", Long.toString(innerDocId)).setSource(dumpObject));

					anomaly.put("ANOMALY_ID", docId);
					AnomalyHandler.getInstance().addAnomaly(anomaly);
					AlertAnomalyProcessor.getInstance().addAnomaly(anomaly);
					DBDataDumper.updateSubcategoryAnomalyCount(Integer.parseInt(anomaly.get("UEBA_SUB_CATEGORY_ID").toString()), 2, 1);
				}
			}
			indexer.flush();
			indexer.waitForCompletion();
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Deletes last period's seasonal indices, counting back from the last analyze time: the month
	 * before and the day before.
	 */
	public static void deleteSeasonalCountIndices() {
		Long lastAnalyze = AnalyticsUtil.getLastAnalyzetime(null);
		LogWriter.ML.info("deleteSeasonalCountIndices");
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(lastAnalyze));
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-yyyy");
			// Calendar clamps the day, so the 31st rolls back to the last day of a shorter month,
			// and the MMM-yyyy suffix still names the previous month.
			calendar.add(Calendar.MONTH, -1);
			LogWriter.ML.info("delete UEBA_MONTHLY_INNERMODEL_IDS_PREFIX " + dateFormat.format(calendar.getTime()));
			String monthlySeasonalIndex = EsIndices.MONTHLY_INNERMODEL_INDEX.getIndexName() + dateFormat.format(calendar.getTime());
			boolean isIndexPresent = ESIndexer.indexExitsWithRetry(monthlySeasonalIndex);
			if (isIndexPresent) {
				ESIndexer.deleteIndexAsync(monthlySeasonalIndex);
			}
			LogWriter.ML.info("delete UEBA_MONTHLY_INNERMODEL_IDS_PREFIX " + dateFormat.format(calendar.getTime()));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// A separate try block, so a failure on the monthly index does not stop the daily
		// deletion.
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(lastAnalyze));
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
			calendar.add(Calendar.DATE, -1);
			LogWriter.ML.info("delete UEBA_DAILY_INNERMODEL_IDS_PREFIX " + dateFormat.format(calendar.getTime()));

			String dailySeasonalIndex = EsIndices.DAILY_INNERMODEL_INDEX.getIndexName() + dateFormat.format(calendar.getTime());
			boolean isIndexPresent = ESIndexer.indexExitsWithRetry(dailySeasonalIndex);
			if (isIndexPresent) {
				ESIndexer.deleteIndexAsync(dailySeasonalIndex);
			}
			LogWriter.ML.info("delete UEBA_DAILY_INNERMODEL_IDS_PREFIX " + dateFormat.format(calendar.getTime()));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}
}
