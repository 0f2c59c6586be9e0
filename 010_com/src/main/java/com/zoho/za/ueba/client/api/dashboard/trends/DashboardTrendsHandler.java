/*
 * Builds the JSON payloads for a dashboard trends view from two sources: anomaly documents in the
 * search index, read through ESRetriever, and statistics tables, read through RelationalAPI and
 * the persistence layer. Card totals and the last run time come from SQL. The trend line, category
 * bar and subcategory-group donut come from one index aggregation, rolled up through the module,
 * category and group tree held by CollectionManager. The statistics-table path must run in order:
 * index counts are written into the dummy table first, then a SQL join over that table is sorted
 * and returned. Popup and list methods turn raw search hits into display rows with localized card
 * names. Each public method logs exceptions and returns whatever it has built so far instead of
 * throwing.
 */
package com.zoho.za.ueba.client.api.dashboard.trends;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.analytics.ml.Category;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.Module;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.SubcategoryGroup;
import com.zoho.za.ueba.server.util.MapFormat;

import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardTrendsHandler {

	/**
	 * Every member is static, so the private constructor only stops instances from being created.
	 */
	private DashboardTrendsHandler() {
	}

	/**
	 * Builds the summary cards: total ingested events, total anomalies, user and entity counts,
	 * and the formatted last analysis or training time.
	 */
	public static JSONObject trendsCardsData(ClientRequest cReq) {
		JSONObject cardsData = new JSONObject();
		try {
			// No criteria is set, so the totals cover every row of the statistics table, with no
			// time window.
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatistics"));
			Column ingestedEventsCol = Column.getColumn("SubcategoryAnomalyStatistics", "INGESTED_EVENTS").summation();
			// The anomaly total comes from a database function over the three anomaly-count
			// columns; its type is forced to BIGINT so the value is read back as a long-sized
			// number.
			Column anomaliesCol = Column.createFunction("SUM_OF_3_COLUMNS", new Object[] {
					Column.getColumn("SubcategoryAnomalyStatistics", "TIME_ANOMALIES"),
					Column.getColumn("SubcategoryAnomalyStatistics", "COUNT_ANOMALIES"),
					Column.getColumn("SubcategoryAnomalyStatistics", "PATTERN_ANOMALIES") });
			anomaliesCol.setType(Types.BIGINT);
			query.addSelectColumn(ingestedEventsCol);
			query.addSelectColumn(anomaliesCol);
			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				// With no rows or a null dataset, the two count keys are simply absent from the
				// result rather than set to zero.
				if (dataset != null && dataset.next()) {
					cardsData.put("IngestedEvents", dataset.getValue(1));
					cardsData.put("AnomaliesDetected", dataset.getValue(2));
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			cardsData.put("Entities", DashboardEntitiesHandler.getEntitiesCount());
			cardsData.put("Users", DashboardUsersHandler.getEntitiesCount());
			cardsData.put("LastAnalyzeTime", lastRunTime(cReq.getLocale()));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cardsData;
	}

	/**
	 * Returns the later of the most recent analysis and training finish times, converted to the
	 * display date format of the given locale, or "-" when neither is found or anything fails.
	 */
	private static String lastRunTime(Locale locale) {
		String lastRuntime = "-";
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
			sQuery.addSelectColumn(Column.getColumn("Task_Input", "EXECUTION_FINISH_TIME"));
			sQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			sQuery.addJoin(new Join("Task_Input", "Schedule", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 1));
			// Only rows belonging to the two named schedules are read, so the second column is
			// always one of those two names.
			sQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),
					new String[] { "AnalyzeSchedule", "TrainingSchedule" }, 8));
			Connection connection = null;
			DataSet dataset = null;
			String lastAnalyze = null;
			String lastTrain = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(sQuery, connection);
				// If a schedule has several rows, the value from the last row read wins, because
				// each match overwrites the variable.
				while (dataset.next()) {
					if (dataset.getAsString(2).equalsIgnoreCase("AnalyzeSchedule"))
						lastAnalyze = dataset.getAsString(1);
					else
						lastTrain = dataset.getAsString(1);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			String lastRun;
			// When only one schedule has a finish time it is used as is; when neither has one,
			// lastRun stays null and the "-" default is returned.
			if (lastAnalyze == null || lastTrain == null) {
				lastRun = lastAnalyze == null ? lastTrain : lastAnalyze;
			} else {
				// Both strings must match this pattern for the comparison. For example, an
				// analysis time of 2:00 and a training time of 3:00 on the same day picks the
				// training value, because the analysis date is before it.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				Date date1 = sdf.parse(lastAnalyze);
				Date date2 = sdf.parse(lastTrain);
				lastRun = date1.before(date2) ? lastTrain : lastAnalyze;
			}
			if (lastRun != null) {
				// The raw string is parsed with the same pattern in English and re-rendered with
				// the configured date format in the caller's locale.
				lastRuntime = DateFormatUtil.convertToFormat(lastRun, "yyyy-MM-dd HH:mm:ss.S",
						DateTimeUtil.getDateFormat(), Locale.ENGLISH, locale);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return lastRuntime;
	}

	/**
	 * Turns the aggregation from anomaliesAggregation into three chart objects: a bar graph per
	 * category, a line graph of anomaly counts over time and a donut of the top subcategory
	 * groups.
	 */
	public static JSONObject trendsAnomaliesGraphs(Long startTime, Long endTime, ADSResourceBundle rb) {
		JSONObject resultObject = new JSONObject();
		try {
			JSONArray subcategoryGroupAggData;
			JSONArray categoryAggData;
			JSONArray anomalyTrends;

			JSONObject categoryBasedAnomlyGraph = new JSONObject();
			JSONObject anomalyTrendsGraph = new JSONObject();
			JSONObject subCategoryGroupAnomalyGraph = new JSONObject();

			JSONObject aggregationData = anomaliesAggregation(startTime, endTime, rb);
			// An empty aggregation, meaning no hits or a failure, leaves all three graphs as empty
			// objects. If the aggregation holds only some of its arrays, getJSONArray throws, and
			// the catch returns the result with none of the graphs set.
			if (aggregationData.length() > 0) {
				categoryAggData = aggregationData.getJSONArray("categoryAggregation");
				subcategoryGroupAggData = aggregationData.getJSONArray("subcategoryGroupAggregation");
				anomalyTrends = aggregationData.getJSONArray("AnomalyTrends");

				categoryBasedAnomlyGraph = GraphDataHandler.prepareBarGraphData(categoryAggData, null, null,
						rb.getString("ueba.dashboard.trends.category"), rb.getString("ueba.dashboard.anomaly_count"),
						"CATEGORY", "count", "CATEGORY_ID", null);
				// The line graph gets the same start and end times as the histogram, so the x-axis
				// matches the histogram buckets.
				anomalyTrendsGraph = GraphDataHandler.prepareLineGraphData(startTime, endTime, anomalyTrends, "",
						rb.getString("ueba.dashboard.count"), false);
				// The donut uses GROUP_ID as the identifier of each slice and the localized group
				// report name as its label.
				subCategoryGroupAnomalyGraph = GraphDataHandler.prepareDonutGraphData(subcategoryGroupAggData,
						GraphDataHandler.donutType1Color, "GROUP_REPORT_NAME", "count", "GROUP_ID", null,
						"Subcategory Group");
			}
			resultObject.put("AnomalyTrends", anomalyTrendsGraph);
			resultObject.put("subcategoryGroupAggData", subCategoryGroupAnomalyGraph);
			resultObject.put("categoryBasedAnomlyGraph", categoryBasedAnomlyGraph);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObject;
	}

	/**
	 * Runs one size-zero index search over the time window and returns three arrays: AnomalyTrends
	 * as [bucketKey, count] pairs, categoryAggregation ordered by priority, and
	 * subcategoryGroupAggregation with at most the ten largest groups. It returns an empty object
	 * when there are no hits.
	 */
	public static JSONObject anomaliesAggregation(Long startTime, Long endTime, ADSResourceBundle rb) {
		JSONObject resultObject = new JSONObject();
		try {
			// The histogram interval is chosen from the window length by DateHistogram and used
			// below as timeSlice.
			JSONObject timeSlice = DateHistogram.getTimeSlice(startTime, endTime);
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime));
			// Anomalies of the category looked up by this name are excluded from both
			// aggregations.
			query.mustNot(
					ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", ReportUtil.getCategoryIdFromName("ueba.category.non_ml")));
			retriever.setQuery(query);
			retriever.setAggregation(ESQueryUtil.getDateHistogramAggregationBuilder("Anomaly_trends", "TIME",
					timeSlice.getString("timeSlice"), null, true, startTime, endTime, null));
			// Integer.MAX_VALUE as the size asks for every subcategory bucket, so no subcategory
			// is cut off before the roll-up below.
			retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("Anomalies_Based_on_Subcategories",
					"UEBA_SUB_CATEGORY_ID", Integer.MAX_VALUE, "key", "ASC"));
			// Size 0 returns no documents, only aggregations.
			retriever.setSize(0);
			retriever.executeWithRetry();
			if (retriever.getTotalHits() > 0) {
				Aggregations aggregations = retriever.getAggregations();
				JSONArray anomalyTrends = new JSONArray();
				Histogram histogramAgg = aggregations.get("Anomaly_trends");
				for (Histogram.Bucket entry : histogramAgg.getBuckets()) {
					// Each bucket key string is parsed as a long, so the histogram keys must come
					// back as plain numbers.
					long key = Long.parseLong(entry.getKeyAsString());
					long docCount = entry.getDocCount();
					anomalyTrends.put(new JSONArray().put(key).put(docCount));
				}
				resultObject.put("AnomalyTrends", anomalyTrends);
				Terms termsAgg = aggregations.get("Anomalies_Based_on_Subcategories");
				// The three maps hold per-category totals, categories ordered by priority, and
				// group IDs grouped by their anomaly count. The last one keeps groups with equal
				// counts together in one list.
				Map<Integer, Long> categoryAnomliesMap = new HashMap();
				TreeMap<Integer, Integer> categoryPriorityMap = new TreeMap();
				TreeMap<Long, List<Integer>> groupAnomaliesMap = new TreeMap();
				Map<Integer, Module> moduleMap = CollectionManager.getInstance().getModules();
				for (Map.Entry<Integer, Module> moduleEntry : moduleMap.entrySet()) {
					Module module = moduleEntry.getValue();
					// The module with this name is skipped entirely, and so are categories whose
					// report visibility is off, so their anomalies count toward no bar or donut
					// slice.
					if (module.getName().equals("ueba.module.custom")) {
						continue;
					}
					for (Category category : module.getCategories()) {
						if (category.getReportVisible() == false) {
							continue;
						}
						long categoryAnomalies = 0;
						for (SubcategoryGroup subcategoryGroup : category.getSubcategoryGroups()) {
							long subcategoryGroupAnomalies = 0;
							for (SubCategory subcategory : subcategoryGroup.getSubCategories()) {
								// Subcategory buckets are keyed by the ID as a string. A
								// subcategory with no anomalies has no bucket and adds nothing.
								Terms.Bucket bucket = termsAgg.getBucketByKey(subcategory.getSubCategoryID() + "");
								if (bucket != null) {
									subcategoryGroupAnomalies = subcategoryGroupAnomalies + bucket.getDocCount();
								}
							}
							categoryAnomalies = categoryAnomalies + subcategoryGroupAnomalies;
							if (subcategoryGroupAnomalies > 0) {
								// Only groups with at least one anomaly are ranked. The group ID
								// is appended to the list for its exact count.
								groupAnomaliesMap.computeIfAbsent(subcategoryGroupAnomalies, k -> new ArrayList<Integer>())
										.add(subcategoryGroup.getGroupId());
							}
						}
						if (categoryAnomalies > 0) {
							// The sort key combines both priorities. For example, module priority
							// 2 and category priority 5 give 205, which sorts after any module-1
							// category and before any module-3 category, as long as category
							// priorities stay below 100.
							categoryPriorityMap.put(((Integer) module.getPriority()).intValue() * 100
									+ ((Integer) category.getPriority()).intValue(), category.getCategoryId());
							categoryAnomliesMap.put(category.getCategoryId(), Long.valueOf(categoryAnomalies));
						}
					}
				}
				JSONArray categoryBasedAnomlies = new JSONArray();
				// pollFirstEntry drains the TreeMap from the lowest key up, so categories are
				// emitted in ascending priority order.
				while (!categoryPriorityMap.isEmpty()) {
					Map.Entry<Integer, Integer> entry = categoryPriorityMap.pollFirstEntry();
					Category category = CollectionManager.getInstance().getCategory(entry.getValue());
					JSONObject categoryObj = new JSONObject();
					categoryObj.put("CATEGORY_ID", category.getCategoryId());
					categoryObj.put("CATEGORY", rb.getString(category.getCategoryName()));
					categoryObj.put("count", categoryAnomliesMap.get(entry.getValue()));
					categoryBasedAnomlies.put(categoryObj);
				}
				resultObject.put("categoryAggregation", categoryBasedAnomlies);
				JSONArray groupBasedAnomlies = new JSONArray();
				// Takes up to ten groups from the highest count down. For example, {40:[7],
				// 12:[3,9]} yields group 7 (40), then 3 (12), then 9 (12): ties come out in the
				// order they were added, via remove(0).
				for (int i = 0; i < 10; i++) {
					if (groupAnomaliesMap.isEmpty()) {
						break;
					}
					Map.Entry<Long, List<Integer>> entry = groupAnomaliesMap.lastEntry();
					Integer groupId = entry.getValue().remove(0);
					// The count entry is dropped only when its list is empty. The entry object
					// still holds the key, so the count written below is correct even after the
					// poll.
					if (entry.getValue().isEmpty()) {
						groupAnomaliesMap.pollLastEntry();
					}
					SubcategoryGroup group = CollectionManager.getInstance()
							.getSubcategoryGroup(groupId);
					JSONObject groupObj = new JSONObject();
					groupObj.put("GROUP_ID", group.getGroupId());
					groupObj.put("GROUP_REPORT_NAME", rb.getString(group.getGroupName() + ".group_report_name"));
					groupObj.put("count", entry.getKey());
					groupBasedAnomlies.put(groupObj);
				}
				resultObject.put("subcategoryGroupAggregation", groupBasedAnomlies);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObject;
	}

	/**
	 * Returns up to the 100 newest anomalies, sorted by TIME descending with no time window. The
	 * search filter is applied afterwards to card names, so a filtered result can hold fewer than
	 * 100 rows.
	 */
	public static JSONArray recentAnomaliesList(String searchString, ClientRequest cReq) {
		JSONArray anomaliesArray = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
			retriever.addSortField("TIME", false);
			// Only the fields read by prepareTrendsAnoamliesList are fetched.
			retriever.setIncludeAndExcludeFields(new String[] { "TIME", "UEBA_ANOMALY_MESSAGE", "UEBA_SCORE",
					"UEBA_BASE_MODEL_ID", "UEBA_SUB_CATEGORY_NAME", "MSGFIELD" }, null);
			retriever.setSize(100);
			List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
			anomaliesArray = prepareTrendsAnoamliesList(searchHits, searchString, cReq);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomaliesArray;
	}

	/**
	 * Converts hits into list rows. The first pass builds each row and collects base model IDs;
	 * then one cardNames lookup resolves the names; the second pass applies the name and the
	 * search filter. searchString must not be null, and an empty string disables filtering.
	 */
	private static JSONArray prepareTrendsAnoamliesList(List<SearchHit> searchHits, String searchString,
			ClientRequest cReq) {
		JSONArray anomaliesArray = new JSONArray();
		try {
			ADSResourceBundle rb = cReq.getRb();
			Calendar calendar = Calendar.getInstance();
			// The month-year label uses the JVM's default locale. For example, a time in March
			// 2024 becomes "Mar 24".
			SimpleDateFormat dateformat = new SimpleDateFormat("MMM yy");

			ArrayList<JSONObject> anomaliesList = new ArrayList();
			List<Object> basemodelIds = new ArrayList<Object>();

			for (SearchHit hit : searchHits) {
				Map<String, Object> data = hit.getSourceAsMap();

				JSONObject anomaly = new JSONObject();

				anomaly.put("ANOMALY_ID", hit.getId());
				anomaly.put("TIME", data.get("TIME"));
				// The score must arrive as a Double and is scaled to a 0–100 integer by
				// truncation, so 0.876 becomes 87. Any exception in this loop ends the method
				// before the second loop, so an empty array is returned.
				anomaly.put("UEBA_SCORE", (int) (((Double) data.get("UEBA_SCORE")).doubleValue() * 100.0));
				anomaly.put("UEBA_BASE_MODEL_ID", data.get("UEBA_BASE_MODEL_ID"));
				anomaly.put("UEBA_SUB_CATEGORY_NAME", data.get("UEBA_SUB_CATEGORY_NAME"));

				Object msg = data.get("UEBA_ANOMALY_MESSAGE");
				// A blank or missing message falls back to the raw MSGFIELD text, flagged with
				// isRawMsg so the client knows it was not split into parts.
				if (msg != null && !msg.toString().trim().equals("")) {
					String anomalyMsg = msg.toString();

					anomalyMsg = MapFormat.format(anomalyMsg, DashboardUtil.anomalyHashMap(rb));

					anomaly.put("UEBA_ANOMALY_MESSAGE", anomalyMsg);
					// The formatted message is split on <br>. Each part becomes a key/value pair
					// taken around the bold label markup.
					String[] arr = anomalyMsg.split("<br>");
					JSONArray anoamlyMsgs = new JSONArray();
					for (String str : arr) {
						JSONObject obj = new JSONObject();
						// A part without " :</b>" gets an empty key, because substring(0, 0) is
						// used.
						obj.put("key", str.substring(0, str.contains(" :</b>") ? str.indexOf(" :</b>") : 0).replace("<b>", ""));
						// A part without "</b>" keeps the whole text as its value; otherwise the
						// value starts at the closing bold tag, with that tag and the trailing
						// wrapper markup removed.
						obj.put("value", str.substring(!str.contains("</b>") ? 0 : str.indexOf("</b>")).replace("</b> ", "").replace("</p></div>", ""));
						anoamlyMsgs.put(obj);
					}
					anomaly.put("anomalyMessages", anoamlyMsgs);
					anomaly.put("isRawMsg", false);
				} else {
					anomaly.put("UEBA_ANOMALY_MESSAGE", data.get("MSGFIELD"));
					anomaly.put("isRawMsg", true);
				}
				// The base model ID must be numeric; it is collected as an Integer for the single
				// card-name lookup below.
				basemodelIds.add(Integer.parseInt(anomaly.get("UEBA_BASE_MODEL_ID").toString()));
				calendar.setTimeInMillis(anomaly.getLong("TIME"));
				// Calendar field 5 is the day of the month, shown next to the month-year label.
				anomaly.put("Date", calendar.get(5));
				anomaly.put("MonthYear", dateformat.format(calendar.getTime()));
				anomaliesList.add(anomaly);
			}

			Map<Object, String> cardNames = DashboardUtil.cardNames("MODEL_ID", basemodelIds, cReq.languageSuffix());

			for (JSONObject anomalyObject : anomaliesList) {
				Object modelId = anomalyObject.get("UEBA_BASE_MODEL_ID");
				String cardName;

				// When no card name exists for the model ID, the subcategory name is used,
				// translated through the resource bundle when it is a sub_category resource key.
				if (cardNames.containsKey(modelId)) {
					cardName = cardNames.get(modelId);
				} else {
					cardName = anomalyObject.optString("UEBA_SUB_CATEGORY_NAME");
					if (cardName.startsWith("ueba.sub_category.")) {
						cardName = rb.getString(cardName + ".sub_category_report_name");
					}
				}
				// Matching is a case-insensitive substring test on the final card name.
				if (!searchString.equals("") && !cardName.toLowerCase().contains(searchString.toLowerCase())) {
					continue;
				}
				anomalyObject.put("CARD_NAME", cardName);
				anomaliesArray.put(anomalyObject);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomaliesArray;
	}

	/**
	 * Builds a donut of risk-score ranges for users (entityType 0) or, for any other value,
	 * entities, along with the matching total count.
	 */
	public static JSONObject riskScoreDistributionGraph(int entityType, long startTime, long endTime) {
		JSONObject graphData = new JSONObject();
		try {
			// The card ID of the overall anomaly card is resolved first; riskScoreDistribution
			// counts against that card.
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			int entitiesCount;
			int queryConstant;

			if (entityType == 0) {
				// queryConstant and the entity total both follow entityType, so the query and the
				// denominator describe the same population.
				queryConstant = 8;
				entitiesCount = DashboardUtil.getEntitiesCount().getInt("Users");
			} else {
				queryConstant = 9;
				entitiesCount = DashboardUtil.getEntitiesCount().getInt("Entities");
			}
			JSONArray riskscoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId, new int[] { 0 },
					queryConstant, startTime, endTime, entitiesCount, 25);

			// Slices are labeled and identified by rangeString. The range bounds are passed along
			// as extra fields for each slice.
			JSONObject seriesData = GraphDataHandler.prepareDonutGraphData(riskscoreDistributionDetails,
					GraphDataHandler.donutType2Color, "rangeString", "count", "rangeString",
					new String[] { "rangeMin", "rangemax" }, "Entity");

			graphData.put("series", seriesData);
			graphData.put("totalEntityCount", entitiesCount);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}

	/**
	 * Produces the per-subcategory statistics table: anomaly counts by type from the index are
	 * written into the dummy table, then read back joined with event counts and sorted. The write
	 * must finish before the query, or the query would read the previous call's counts.
	 */
	public static JSONArray subcategoriesStatistics(long startTime, long endTime, String sortColumn, String sortOrder,
			ClientRequest cReq) {
		JSONArray statisticsData = new JSONArray();
		try {
			JSONArray anomaliesEs = subCategoriesAnomliesEs(startTime, endTime);

			dumptoDummyDB(anomaliesEs);

			statisticsData = anomalyReportStatistics(sortColumn, sortOrder, cReq.getRb(), cReq.languageSuffix());

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return statisticsData;
	}

	/**
	 * Returns one object per subcategory with anomalies in the window. Each object holds
	 * UEBA_SUB_CATEGORY_ID and one count per anomaly type, keyed by the type value as a string.
	 * For example, {"1":4,"3":2,"UEBA_SUB_CATEGORY_ID":17}.
	 */
	private static JSONArray subCategoriesAnomliesEs(long startTime, long endTime) {
		JSONArray anoamliesArray = new JSONArray();
		try {
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
			retriever.setQuery(
					new BoolQueryBuilder().must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime)));
			// Subcategories are ordered by document count, highest first, with no size cap.
			TermsAggregationBuilder aggregation = ESQueryUtil.getTermsAggregationBuilder("Subcategory_Based_Aggs",
					"UEBA_SUB_CATEGORY_ID", Integer.MAX_VALUE, "count", "DESC");
			// The inner aggregation returns up to three anomaly-type buckets per subcategory,
			// ordered by key.
			aggregation.subAggregation(ESQueryUtil.getTermsAggregationBuilder("AnomalyType_Based_Aggs",
					"UEBA_ANOMALY_TYPE", 3, "key", "DESC"));
			retriever.setAggregation(aggregation);
			retriever.setSize(0);
			retriever.executeWithRetry();

			if (retriever.getTotalHits() > 0) {
				Aggregations aggregations = retriever.getAggregations();
				Terms termsAgg = aggregations.get("Subcategory_Based_Aggs");
				for (Terms.Bucket entry : termsAgg.getBuckets()) {
					JSONObject subcatObj = new JSONObject();
					Terms termsSubAgg = entry.getAggregations().get("AnomalyType_Based_Aggs");
					for (Terms.Bucket subentry : termsSubAgg.getBuckets()) {
						subcatObj.put(subentry.getKeyAsString(), subentry.getDocCount());
					}
					subcatObj.put("UEBA_SUB_CATEGORY_ID", Integer.parseInt(entry.getKeyAsString()));
					anoamliesArray.put(subcatObj);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anoamliesArray;
	}

	// Replaces the dummy statistics table contents with per-subcategory anomaly counts by anomaly type
	private static void dumptoDummyDB(JSONArray anomalies) {
		// Every row is deleted first, so subcategories missing from this call's input keep no
		// counts from an earlier call.
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("SubcategoryAnomalyStatisticsDummy");
			CommonUtil.getPersistence().delete(deleteQuery);
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatisticsDummy"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy", "*"));
			// The table is loaded into a DataObject so new and changed rows can be written in one
			// update call at the end.
			DataObject dObj = CommonUtil.getPersistence().get(query);

			// These keys match the anomaly-type bucket keys: type 1 fills TIME_ANOMALIES, 2 fills
			// COUNT_ANOMALIES and 3 fills PATTERN_ANOMALIES.
			String anomTypeTime = String.valueOf(1);
			String anomTypeCount = String.valueOf(2);
			String anomTypePattern = String.valueOf(3);

			for (int i = 0; i < anomalies.length(); i++) {
				JSONObject subCatAnomlay = anomalies.getJSONObject(i);
				int subCategoryId = subCatAnomlay.getInt("UEBA_SUB_CATEGORY_ID");
				// The lookup makes a repeated subcategory ID overwrite the row already held in the
				// DataObject instead of adding a second row.
				Row row = dObj.getRow("SubcategoryAnomalyStatisticsDummy", new Criteria(
						Column.getColumn("SubcategoryAnomalyStatisticsDummy", "SUB_CATEGORY_ID"), subCategoryId, 0));

				if (row == null) {
					row = new Row("SubcategoryAnomalyStatisticsDummy");
					row.set("SUB_CATEGORY_ID", Integer.valueOf(subCategoryId));
					// optInt yields 0 when a type had no bucket, so every column gets a number.
					row.set("TIME_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypeTime)));
					row.set("COUNT_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypeCount)));
					row.set("PATTERN_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypePattern)));
					dObj.addRow(row);
				} else {
					row.set("TIME_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypeTime)));
					row.set("COUNT_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypeCount)));
					row.set("PATTERN_ANOMALIES", Integer.valueOf(subCatAnomlay.optInt(anomTypePattern)));

					dObj.updateRow(row);
				}
			}
			// Nothing reaches the table until this call. A failure earlier in the loop skips the
			// update, and the table is left as it was after the delete.
			CommonUtil.getPersistence().update(dObj);
		} catch (Exception e) {
			// On failure, the input array and the current table contents are logged at FINE level
			// before the main exception is logged.
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatisticsDummy"));
				query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy", "SUB_CATEGORY_ID"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				LogWriter.EXCEPTION.log(Level.FINE,
						"Test Log, subcategotyAnomalies: {0} SubcategoryStatistics Table isEmpty:{1}, ",
						new Object[] { anomalies.toString(), dobj.toString() });
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Reads every statistics row joined with the dummy counts and the subcategory names. It adds
	 * two computed totals, AnomaliesCount (time + count + pattern) and EventsCount (trained +
	 * analyzed), and returns one JSON object per row.
	 */
	private static JSONArray anomalyReportStatistics(String sortColumn, String sortOrder, ADSResourceBundle rb,
			String languageSuffix) {
		JSONArray statisticsData = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SubcategoryAnomalyStatistics"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "TRAINED_EVENTS"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatistics", "ANALYZED_EVENTS"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy", "TIME_ANOMALIES"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy", "COUNT_ANOMALIES"));
			query.addSelectColumn(Column.getColumn("SubcategoryAnomalyStatisticsDummy", "PATTERN_ANOMALIES"));
			Column anomaliesCountCol = Column.createOperation(Operation.operationType.ADD,
					Column.createOperation(Operation.operationType.ADD,
							Column.getColumn("SubcategoryAnomalyStatisticsDummy", "TIME_ANOMALIES"),
							Column.getColumn("SubcategoryAnomalyStatisticsDummy", "COUNT_ANOMALIES")),
					Column.getColumn("SubcategoryAnomalyStatisticsDummy", "PATTERN_ANOMALIES"));
			anomaliesCountCol.setType(Types.BIGINT);
			anomaliesCountCol.setColumnAlias("AnomaliesCount");
			query.addSelectColumn(anomaliesCountCol);
			Column eventsCountCol = Column.createOperation(Operation.operationType.ADD,
					Column.getColumn("SubcategoryAnomalyStatistics", "TRAINED_EVENTS"),
					Column.getColumn("SubcategoryAnomalyStatistics", "ANALYZED_EVENTS"));
			eventsCountCol.setType(Types.BIGINT);
			eventsCountCol.setColumnAlias("EventsCount");
			query.addSelectColumn(eventsCountCol);
			query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY"));
			// Joining on SUB_CATEGORY_ID is what links the index counts written by dumptoDummyDB
			// to each subcategory's event counts.
			query.addJoin(new Join("SubcategoryAnomalyStatistics", "SubcategoryAnomalyStatisticsDummy",
					new String[] { "SUB_CATEGORY_ID"}, new String[] { "SUB_CATEGORY_ID"}, 1));
			query.addJoin(new Join("SubcategoryAnomalyStatistics", "SubCategory", new String[] { "SUB_CATEGORY_ID"},
					new String[] { "SUB_CATEGORY_ID"}, 1));

			// Ascending order is used only when sortOrder equals "asec" exactly; any other value
			// sorts the main column descending.
			boolean isAsc = sortOrder.equals("asec");

			// Ties on anomaly count are broken by events, highest first, then by localized report
			// name A–Z. The report-name sort breaks ties by anomalies and then events, both
			// highest first. Any other sortColumn adds no sort at all.
			if (sortColumn.equals("AnomaliesCount")) {
				query.addSortColumn(new SortColumn(anomaliesCountCol, isAsc));
				query.addSortColumn(new SortColumn(eventsCountCol, false));
				query.addSortColumn(
						new SortColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME" + languageSuffix), true));
			} else if (sortColumn.equals("ReportName")) {
				query.addSortColumn(
						new SortColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_REPORT_NAME" + languageSuffix), isAsc));
				query.addSortColumn(new SortColumn(anomaliesCountCol, false));
				query.addSortColumn(new SortColumn(eventsCountCol, false));
			}
			query.setRange(new Range(1, -1));

			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				int columncount = dataset.getColumnCount();
				while (dataset.next()) {
					JSONObject object = new JSONObject();
					// Keys are the dataset column names, so the computed totals appear under their
					// aliases. A null value is written as 0, for example a subcategory with no
					// dummy row.
					for (int i = 1; i <= columncount; i++) {
						Object value = dataset.getValue(i);
						object.put(dataset.getColumnName(i), value != null ? value : 0);
					}
					String subcategory = object.optString("SUB_CATEGORY");
					// Names stored as resource keys are swapped for their translated report names;
					// other names are kept as stored.
					if (subcategory.startsWith("ueba.sub_category.")) {
						object.put("SUB_CATEGORY", rb.getString(subcategory + ".sub_category_report_name"));
					}
					statisticsData.put(object);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return statisticsData;
	}

	/**
	 * Fetches one page of a subcategory's anomalies of one type and wraps it in the full
	 * threat-history popup.
	 */
	static JSONObject subCategoryAnomaliesPopup(long startTime, long endTime, int subcategoryId, int anomalyType,
			long firstAnomalyTime, int from, int range, ClientRequest cReq) {
		return prepareAnomaliesPopup(
				subCategoryAnomalies(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range),
				cReq);
	}

	/**
	 * Fetches the same page as subCategoryAnomaliesPopup but returns only the modal body rows, for
	 * loading further pages into an open popup.
	 */
	static JSONArray subCategoryAnomaliesPopupModalbody(long startTime, long endTime, int subcategoryId,
			int anomalyType, long firstAnomalyTime, int from, int range, ClientRequest cReq) {
		return prepareAnomaliesPopupModalbody(
				subCategoryAnomalies(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range),
				cReq);
	}

	/**
	 * Starts from the popup template configured under this ID, replaces its title, and puts the
	 * generated body between the template's header and footer. On failure it returns the
	 * template's popup_data as far as it was filled.
	 */
	public static JSONObject prepareAnomaliesPopup(List<SearchHit> searchHits, ClientRequest cReq) {
		JSONObject popupData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			String popupid = "DASHBOARD_ANOMALY_THREAD_HISTORY";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, rb);
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			modalheader.put("popup_title", rb.getString("ueba.dashboard.threat_history"));
			JSONArray modalbody = prepareAnomaliesPopupModalbody(searchHits, cReq);
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}

	/**
	 * Builds one body row per hit. The first pass copies every source field and collects base
	 * model IDs; one cardNames lookup follows; the second pass formats the time, date, message,
	 * score and card name.
	 */
	static JSONArray prepareAnomaliesPopupModalbody(List<SearchHit> searchHits, ClientRequest cReq) {
		JSONArray modalbody = new JSONArray();
		try {
			ADSResourceBundle rb = cReq.getRb();
			ArrayList<JSONObject> anomaliesList = new ArrayList();
			List<Object> basemodelIds = new ArrayList<Object>();
			for (SearchHit hit : searchHits) {
				Map<String, Object> data = hit.getSourceAsMap();

				JSONObject anomaly = new JSONObject();
				anomaly.put("ANOMALY_ID", hit.getId());
				for (Map.Entry<String, Object> map : data.entrySet()) {
					anomaly.put(map.getKey(), map.getValue());
				}
				basemodelIds.add(Integer.parseInt(anomaly.get("UEBA_BASE_MODEL_ID").toString()));
				// The score is scaled to 0–100 here as a double, and getInt below truncates it, so
				// 0.876 shows as 87.
				anomaly.put("UEBA_SCORE", anomaly.optDouble("UEBA_SCORE") * 100.0D);
				anomaliesList.add(anomaly);
			}
			Map<Object, String> cardnames = DashboardUtil.cardNames("MODEL_ID", basemodelIds, cReq.languageSuffix());
			for (JSONObject anomalyObject : anomaliesList) {
				JSONObject modalbodyData = new JSONObject();
				modalbodyData.put("TIME", anomalyObject.get("TIME"));
				// The time is formatted without a locale and the date with the caller's locale.
				// TIME must be present and numeric, or the row building fails.
				modalbodyData.put("time",
						DateTimeUtil.formatDate(Long.valueOf(anomalyObject.getLong("TIME")), DateTimeUtil.getTime()));
				modalbodyData.put("date", DateTimeUtil.formatDate(Long.valueOf(anomalyObject.getLong("TIME")),
						DateTimeUtil.getDate(), cReq.getLocale()));
				modalbodyData.put("anomalyId", anomalyObject.get("ANOMALY_ID"));
				// The message must be present. It is passed through the same placeholder
				// formatting as the recent-anomalies list.
				modalbodyData.put("message", MapFormat.format(anomalyObject.get("UEBA_ANOMALY_MESSAGE").toString(),
						DashboardUtil.anomalyHashMap(rb)));
				modalbodyData.put("riskscore", anomalyObject.getInt("UEBA_SCORE"));
				modalbodyData.put("baseModelId", anomalyObject.getLong("UEBA_BASE_MODEL_ID"));
				modalbodyData.put("anomalyType", anomalyObject.getInt("UEBA_ANOMALY_TYPE"));
				String cardName = "";
				Object modelId = anomalyObject.get("UEBA_BASE_MODEL_ID");
				if (cardnames.containsKey(modelId)) {
					cardName = cardnames.get(modelId);
				}
				// An empty card name, whether missing from the map or stored empty, falls back to
				// the subcategory name, translated when it is a sub_category resource key.
				if (cardName.equals("")) {
					cardName = anomalyObject.optString("UEBA_SUB_CATEGORY_NAME");
					if (cardName.startsWith("ueba.sub_category.")) {
						cardName = rb.getString(cardName + ".sub_category_report_name");
					}
				}
				modalbodyData.put("cardName", cardName);

				modalbody.put(modalbodyData);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	/**
	 * Returns anomalies of one subcategory and one anomaly type within the window, newest first,
	 * paged by from and range. On failure it returns an empty list.
	 */
	private static List<SearchHit> subCategoryAnomalies(long startTime, long endTime, int subcategoryId,
			int anomalyType, long firstAnomalyTime, int from, int range) {
		List<SearchHit> searchHits = new ArrayList<SearchHit>();
		try {
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(new BoolQueryBuilder().must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime)));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_SUB_CATEGORY_ID", subcategoryId));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_ANOMALY_TYPE", anomalyType));
			// A nonzero firstAnomalyTime adds an upper bound of TIME ≤ firstAnomalyTime, so every
			// page is cut at the same point; 0 disables the bound.
			if (firstAnomalyTime != 0) {
				query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("TIME", firstAnomalyTime));
			}
			retriever.setQuery(query);
			retriever.addSortField("TIME", false);
			retriever.setIncludeAndExcludeFields(new String[] { "TIME", "UEBA_ANOMALY_MESSAGE", "UEBA_ANOMALY_TYPE",
					"UEBA_SCORE", "UEBA_BASE_MODEL_ID", "UEBA_SUB_CATEGORY_NAME" }, null);
			// from is 1-based: from = 1 with range = 20 asks for the first 20 hits at offset 0,
			// and from = 21 asks for the next 20.
			retriever.setRange(from - 1, range);
			searchHits = retriever.executeAndRetrieveHits();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return searchHits;
	}

}
