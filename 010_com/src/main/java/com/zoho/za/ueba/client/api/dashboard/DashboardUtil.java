/*
 * Builds the data behind the UEBA dashboard widgets and popups: per-entity peak and gain risk
 * scores for a card, score distribution buckets, anomaly trend series, anomaly history tables and
 * anomaly detail popups. Relational data comes from UEBAUserCardHistory, UEBAUniqueEntitiesTable
 * and the card catalog, either through SelectQuery builders or through native SQL from DBUtil's
 * native query implementation. Anomaly documents come from Elasticsearch indices matching
 * ueba_anomalies_*. The history paths first read anomaly ids and card fields from the database,
 * then fetch those ids from Elasticsearch and merge the two by ANOMALY_ID. Popup methods wrap
 * results in the popup_data, modal_header, modal_body and modal_footer layout supplied by
 * PopupConfig. Most methods catch their own exceptions, log them to LogWriter.EXCEPTION and return
 * whatever they hold, usually an empty result.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.es.esdataprocess.ESDataAnalyzer;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.util.MapFormat;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *Used for dashboard related operations in client API
 *
 *Security model - methods does not check user data permission and returns both user's and entities data

 */
public class DashboardUtil {

	/**
	 * Holds only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private DashboardUtil() {}
	
	/**
	 * Builds, for one card and time window, one history row per entity: the row on the latest
	 * ENTRY_DATE at which that entity reached its peak RISK_SCORE. Three nested queries do this.
	 * The innermost takes each entity's maximum RISK_SCORE. The middle keeps history rows carrying
	 * that maximum and takes their latest ENTRY_DATE. The outer query joins back on ENTITY_ID and
	 * that date. Example: scores 0.3 on day 1, 0.8 on day 2 and 0.8 on day 4 give a peak of 0.8, a
	 * latest peak date of day 4, and the day-4 row.
	 */
	private static SelectQuery cardHistoryPeakScoreDerivedQuery(Long cardId,int[] entityType, int comparator, long startTime, long endTime) {
		
		Table cardhistoryTable = Table.getTable("UEBAUserCardHistory","cardhistoryTable");
		SelectQuery cardHistoryQuery = new SelectQueryImpl(cardhistoryTable);
		cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTRY_ID"));
		cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTRY_DATE"));
		cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTITY_ID"));
		cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(),"LAST_UPDATE"));
		cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTITY_TYPE"));
		// The outer RISK_SCORE is the stored score times 100, passed through the
		// FLOAT_CAST_INT_FLOOR database function and aliased back to RISK_SCORE. Callers that
		// select RISK_SCORE from this query therefore see the scaled value; a stored 0.857 becomes
		// 85.7 before that function is applied.
		Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn(cardhistoryTable.getTableAlias(), "RISK_SCORE"),100);
		Column riskscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", multiplyCol);
		riskscoreCol.setColumnAlias("RISK_SCORE");
		riskscoreCol.setType(4);
		cardHistoryQuery.addSelectColumn(riskscoreCol);
		Table cardhistorysubTable = Table.getTable("UEBAUserCardHistory","cardhistorysubTable");	
		SelectQuery subQuery = new SelectQueryImpl(cardhistorysubTable);
		Column subquerymaxCol =Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTRY_DATE").maximum();
		subquerymaxCol.setColumnAlias("MAX");
		subQuery.addSelectColumn(subquerymaxCol);
		subQuery.addSelectColumn(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"));		
		// Innermost query: the highest RISK_SCORE per ENTITY_ID among this card's rows whose
		// ENTRY_DATE is checked against the {startTime, endTime} pair. It is exposed as the
		// derived table cardHistorySubTableSubQuery, with columns MAX and ENTITY_ID.
		SelectQuery subsubQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
		Column subsubquerymaxCol =Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum();
		subsubquerymaxCol.setColumnAlias("MAX");
		subsubQuery.addSelectColumn(subsubquerymaxCol);
		subsubQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
		ArrayList<Column> groupList = new ArrayList<Column>();
		groupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
		subsubQuery.setGroupByClause(new GroupByClause(groupList));
		Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"),cardId, 0);
		crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[] {startTime,endTime}, 14));
		subsubQuery.setCriteria(crit);
		DerivedTable subsubTable = new DerivedTable("cardHistorySubTableSubQuery",subsubQuery);
		ArrayList<Column> groupByList = new ArrayList<Column>();
		groupByList.add(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"));
		subQuery.setGroupByClause(new GroupByClause(groupByList));
		// The middle query keeps only history rows whose RISK_SCORE matches the entity's peak,
		// then groups by ENTITY_ID and takes the latest ENTRY_DATE as MAX. When the peak occurs on
		// several dates, only the latest date survives. The card and window filter is repeated
		// here because this alias scans the whole history table on its own.
		Criteria subsubqryJoinCriteria = new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(subsubTable.getTableAlias(), "ENTITY_ID"), 0);
		subsubqryJoinCriteria = subsubqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "RISK_SCORE"),Column.getColumn(subsubTable.getTableAlias(), "MAX"), 0));
		Join subsubqryJoin = new Join(cardhistorysubTable,subsubTable,subsubqryJoinCriteria,Join.INNER_JOIN);
		subQuery.addJoin(subsubqryJoin);	
		crit = new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "CARD_ID"),cardId,0);
		crit = crit.and(new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTRY_DATE"), new Long[] {startTime,endTime}, 14));			
		subQuery.setCriteria(crit);
		DerivedTable subTable = new DerivedTable("cardHistorySubTableQuery", subQuery);
		// The outer join matches ENTITY_ID and matches ENTRY_DATE to MAX, which picks the history
		// row at the latest peak date. The outer criteria filter by entity type and card but not
		// by window, because the joined date already comes from rows inside the window.
		Criteria subqryJoinCriteria = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(subTable.getTableAlias(), "ENTITY_ID"), 0);
		subqryJoinCriteria = subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_DATE"),Column.getColumn(subTable.getTableAlias(), "MAX"), 0));
		Join subqryJoin = new Join(cardhistoryTable,subTable,subqryJoinCriteria,Join.INNER_JOIN);
		cardHistoryQuery.addJoin(subqryJoin);
		Criteria criteria = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_TYPE"), entityType, comparator);
		criteria = criteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "CARD_ID"), cardId, 0));	
		cardHistoryQuery.setCriteria(criteria);
		// Sorts by ENTRY_ID so the query has a fixed order when run on its own. Both callers that
		// wrap it in a DerivedTable remove this sort column first.
		cardHistoryQuery.addSortColumn(new SortColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_ID"),true));
		return cardHistoryQuery;

	}
	
	/**
	 * Builds the paged entity list for a card. It takes every UEBAUniqueEntitiesTable row of the
	 * requested entity types and left-joins it to that entity's peak history row from
	 * cardHistoryPeakScoreDerivedQuery and to entityTable. Entities without history in the window
	 * therefore still appear, with null score and date columns. Returns null, after logging, if
	 * building fails.
	 */
	private static SelectQuery entityAndRiskScoreDetailQuery(Table entityTable, List<Column> colList,Long cardId,int[] entityType,int comparator, long startTime, long endTime, String entities, Criteria criteria, String []sortcolumn,boolean[] isAsc,JSONArray searchdataArray, int from, int range) {
		
		try {
			
			SelectQuery cardHistorySubquery = cardHistoryPeakScoreDerivedQuery(cardId, entityType, comparator, startTime, endTime);
			// Drops the ENTRY_ID sort added by the peak-score builder before the query becomes a
			// derived table. The only sort columns applied are the outer query's.
			cardHistorySubquery.removeSortColumn(0);
			DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);	
			Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");
			SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));			
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_WATCHLISTED"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"));
			Column riskscoreCol =Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"),100);
			riskscoreCol.setColumnAlias("RISK_SCORE");
			riskscoreCol.setDataType("INTEGER");
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_DATE"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "LAST_UPDATE"));
			// Appends caller-supplied columns, typically from entityTable, after the fixed ones.
			// The callers convert rows by column alias, not by position, so this order does not
			// affect their output keys.
			query.addSelectColumns(colList);
			Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"),0);
			Join subTableJoin = new Join(uniqueEntitiesTable,cardHistoryDerivedTable,subTableJoinCriteria,Join.LEFT_JOIN);
			query.addJoin(subTableJoin);
			Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
			Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, Join.LEFT_JOIN);
			query.addJoin(entitytablejoin);
			// The entity type filter uses the caller's comparator with the entityType array. The
			// OR group keeps non-deleted entities, plus deleted ones that pass the null test on
			// the derived RISK_SCORE, so for deleted entities the presence of a peak history row
			// decides.
			Criteria crit = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_TYPE"), entityType, comparator );
			Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"),false,0);
			criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), null,1));
			crit = crit.and(criteria1);
		

			// Null or ALL applies no watchlist condition. Watchlisted keeps rows with
			// IS_WATCHLISTED true. Any other value, not only NON_Watchlisted, keeps rows with
			// IS_WATCHLISTED false.
			if (entities != null && !entities.equalsIgnoreCase("ALL")) {
				if(entities.equalsIgnoreCase("Watchlisted")){
					crit = crit.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_WATCHLISTED"), true, 0));
				}
				else{
					crit = crit.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_WATCHLISTED"), false, 0));

				}
			}

			/**
			 * 			 
             * searchdata contains jsonobject of searchcolumn,searchvalue,searchoperator
             * 			 
            */
			if (searchdataArray != null) {
				// Only search entries whose searchColumn is ENTITY_NAME add a condition, and the
				// operator comes straight from searchOperator. Other columns are ignored. A
				// missing searchColumn, searchValue or searchOperator key throws, and the method
				// then returns null.
				for (int i = 0; i < searchdataArray.length(); i++) {
					JSONObject searchdata = searchdataArray.getJSONObject(i);
					if(searchdata.getString("searchColumn").equalsIgnoreCase("ENTITY_NAME")){
						crit = crit.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"), searchdata.get("searchValue"), searchdata.getInt("searchOperator"), false));
					}
				}
			}
			// Merges the caller's extra criteria in last through DBUtil.combineCriteria. They
			// narrow the filter built above without touching the join conditions.
			crit = DBUtil.combineCriteria(crit, criteria);
			query.setCriteria(crit);
			// sortcolumn and isAsc are parallel arrays, and isAsc must be at least as long as
			// sortcolumn. ENTITY_NAME sorts on the unique-entities alias. RISK_SCORE, LAST_UPDATE
			// and ENTRY_DATE sort on the derived peak table. Any other name is taken as a column
			// of entityTable.
			if (sortcolumn != null) {
				for (int i = 0; i < sortcolumn.length; i++) {
					String colname = sortcolumn[i];
					boolean isasc = isAsc[i];
					SortColumn sortcol = null;
					if(colname.equalsIgnoreCase("ENTITY_NAME")){
						sortcol = new SortColumn(uniqueEntitiesTable.getTableAlias(),colname,isasc);
					}
					else if(colname.equalsIgnoreCase("RISK_SCORE")){
						sortcol = new SortColumn(cardHistoryDerivedTable.getTableAlias(),colname,isasc);
					}
					else if(colname.equalsIgnoreCase("LAST_UPDATE")||colname.equalsIgnoreCase("ENTRY_DATE")){
						sortcol = new SortColumn(cardHistoryDerivedTable.getTableAlias(),colname,isasc);
					}
					else{
						sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), colname), isasc);
					}
					query.addSortColumn(sortcol);
				}
			}
			// A from of -1 requests Range(1, -1) instead of a page. Any other value is passed
			// through, with range as the page size.
			if(from == -1){
				query.setRange(new Range(1, -1));
			}
			else{
				query.setRange(new Range(from,range));
			}
			return query;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}
	
	/***
	 * @param entityTable 		-Table object of specific entity
	 * @param colList 			-additional column list required for client
	 * @param cardId 			-Id of the card
	 * @param entityType 		-Type of the entity
	 * @param comparator 		-comparison operator
	 * @param entities 			-one of {"Watchlisted","NON_Watchlisted"} from filter function to filter based on watchlisted status
	 * @param startTime 		-Start time
	 * @param endTime 			-End Time
	 * @param criteria 			-Criteria to filter the query without interfering other API functions or join condition of the queries 
	 * @param sortcolumn 		-column used in sorting of the query
	 * @param isAsc 			-Order of sorting - ASC or DESC
	 * @param searchdataArray   -JSONArray contains searchColumn, searchValue, searchOperator
	 * @param from 				-Start index for limit of query
	 * @param range				-No of objects to be returned
	 * @param locale 
	 * @return 
	 */
	public static JSONArray entityAndRiskScoreDetailJson(Table entityTable, List<Column> colList,Long cardId,int[] entityType,int comparator, String entities, long startTime, long endTime,Criteria criteria, String[] sortcolumn, boolean[] isAsc,JSONArray searchdataArray,int from, int range, Locale locale) {
		
		// Runs the detail query and turns each row into a JSONObject for the client, applying
		// display fixes on top of the raw form that entityAndRiskScoreDetailList returns. Returns
		// an empty array when from lies past the total record count or when building fails. If a
		// later row fails, the rows already converted stay in the array.
		JSONArray returnArray = new JSONArray();
		try {
			SelectQuery query = entityAndRiskScoreDetailQuery(entityTable, colList, cardId, entityType, comparator, startTime, endTime, entities, criteria, sortcolumn, isAsc, searchdataArray, from, range);
			CVTableModel model = DBUtil.cvtModel(query);
			// Compares from with the total record count, not with the page count. For example,
			// from 21 with 20 matching entities returns nothing.
			if(from > model.getTotalRecordsCount()){
				return returnArray;
			}
			int rowcount = model.getRowCount();
			Column []columns = model.getColumns();
			new SimpleDateFormat(DateTimeUtil.getDateFormat());
			for (int i = 0; i < rowcount; i++) {
				HashMap row = (HashMap) model.getRow(i);
				JSONObject obj = new JSONObject();
				for (Column column :columns) {
					// Keys use the column alias when it is set, otherwise the underlying column's
					// alias. Nulls become JSONObject.NULL so every selected column is present in
					// the object.
					String colName = column.getColumnAlias()!=null?column.getColumnAlias():column.getColumn().getColumnAlias();
					obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
				}
				// Entities with no peak row in the window come back from the left join with
				// RISK_SCORE as JSONObject.NULL, whose text form is null. These entities are
				// reported with a score of 0.
				if(obj.get("RISK_SCORE").toString().equalsIgnoreCase("null")){
					obj.put("RISK_SCORE", 0);
				}
				// When LAST_UPDATE is present, its long value is replaced by DateTimeUtil's text
				// for the request locale.
				if(!obj.get("LAST_UPDATE").toString().equalsIgnoreCase("null")){
					obj.put("LAST_UPDATE", DateTimeUtil.formatDate(Long.parseLong(obj.get("LAST_UPDATE").toString()),locale));	
				}
				// An empty ENTITY_NAME is shown as Unknown.
				if(obj.optString("ENTITY_NAME").length() == 0){
					obj.put("ENTITY_NAME", "Unknown");
					}


				returnArray.put(obj);
			}
			
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnArray;
	}

	/***
	 * @param entityTable 		-Table object of specific entity
	 * @param colList 			-additional column list required for client
	 * @param cardId 			-Id of the card
	 * @param entityType 		-Type of the entity
	 * @param comparator 		-comparison operator
	 * @param entities 			-one of {"Watchlisted","NON_Watchlisted"} from filter function to filter based on watchlisted status
	 * @param startTime 		-Start time
	 * @param endTime 			-End Time
	 * @param criteria 			-Criteria to filter the query without interfering other API functions or join condition of the queries 
	 * @param sortcolumn 		-column used in sorting of the query
	 * @param isAsc 			-Order of sorting - ASC or DESC
	 * @param searchdataArray   -JSONArray contains searchColumn, searchValue, searchOperator
	 * @param from 				-Start index for limit of query
	 * @param range				-No of objects to be returned 
	 * @return 
	 */
	public static List<HashMap> entityAndRiskScoreDetailList(Table entityTable, List<Column> colList,Long cardId,int[] entityType,int comparator, String entities, long startTime, long endTime,Criteria criteria, String[] sortcolumn, boolean[] isAsc, JSONArray searchdataArray, int from, int range) {
		
		// Runs the same query as entityAndRiskScoreDetailJson but returns raw HashMaps. It skips
		// the from check, the RISK_SCORE default, the date formatting and the Unknown name, so
		// nulls stay as JSONObject.NULL. Failures leave the rows already converted, or an empty
		// list.
		ArrayList<HashMap> returnArrayList = new ArrayList<HashMap>();
		try {
			SelectQuery query = entityAndRiskScoreDetailQuery(entityTable, colList, cardId, entityType, comparator, startTime, endTime, entities, criteria, sortcolumn, isAsc, searchdataArray, from, range);
			CVTableModel model = DBUtil.cvtModel(query);
			int rowcount = model.getRowCount();
			Column []columns = model.getColumns();
			for (int i = 0; i < rowcount; i++) {
				HashMap row = (HashMap) model.getRow(i);
				HashMap obj = new HashMap();
				for (Column column :columns) {
					String colName = column.getColumnAlias()!=null?column.getColumnAlias():column.getColumn().getColumnAlias();
					obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
				}
				returnArrayList.add(obj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnArrayList;
	}
	
	/***
	 * @param cardId 			-Id of the card
	 * @param entityType 		-Type of the entity
	 * @param comparator 		-comparison operator
	 * @param startTime 		-Start time
	 * @param endTime 			-End Time
	 * @param noOfEntity 		-total no of entties for that entity group (user or host or...)
	 * @param distributionRange -Range of each score group in percentage 
	 * 
	 * @Output 					-count of all entities for given date range and their corresponding category based on scores
	 */
	public static JSONArray riskScoreDistribution(Long cardId,int[] entityType,int comparator,long startTime,long endTime,int noOfEntity,int distributionRange) {
		
		// Buckets entities by their peak score for the card and window. The peak-score query gives
		// the number of entities with history. The remaining noOfEntity minus that count have no
		// score and are added to the bucket whose rangeMin is 0. Example: noOfEntity 50 with 30
		// scored entities adds 20 to that bucket.
		JSONArray riskscordistributionArray = new JSONArray(); 
		try {
			SelectQuery peakScoreQuery = cardHistoryPeakScoreDerivedQuery(cardId, entityType, comparator, startTime, endTime);
			int peakscoreentityCount = DBUtil.countofQuery(peakScoreQuery);
			int noscoreentityCount = noOfEntity - peakscoreentityCount;
			// Renders the peak-score query to SQL text and hands it to the database-specific
			// native builder, which buckets it by distributionRange. Each result row supplies the
			// range text, count, minimum and maximum in columns 1 to 4.
			String peakScoreQueryStr = RelationalAPI.getInstance().getSelectSQL(peakScoreQuery);
			String finalQuery = DBUtil.getNativeQueryImpl().riskScoreDistribution(peakScoreQueryStr, "entityScoreTable", distributionRange);
			// The connection and dataset live in an inner try so the finally block releases them
			// even when reading fails. The outer catch covers the count and SQL-building steps.
			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(finalQuery, connection);
				while (dataset.next()) {
					JSONObject scoreRangeObject = new JSONObject();
					scoreRangeObject.put("rangeString",dataset.getAsString(1));
					scoreRangeObject.put("count",dataset.getAsLong(2));
					scoreRangeObject.put("rangeMin",dataset.getAsLong(3));
					scoreRangeObject.put("rangemax",dataset.getAsLong(4));
					// rangeMin is read back through its string form. Only the bucket starting at 0
					// gets the unscored entities, which matches distributionTableQuery: for a
					// range starting at 0 it also lists entities with a null score.
					if(Integer.parseInt(scoreRangeObject.get("rangeMin").toString()) == 0){
						scoreRangeObject.put("count", dataset.getAsLong(2)+noscoreentityCount);
					}
					riskscordistributionArray.put(scoreRangeObject);
				}

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return riskscordistributionArray;
	}
	
	/**
	 * Computes a per-entity score gain for a card in the window: the largest RISK_SCORE minus the
	 * average RISK_SCORE, times 100, passed through FLOAT_CAST_INT_FLOOR and aliased
	 * RISK_SCORE_GAIN. Example: scores 0.2, 0.4 and 0.9 average 0.5, giving (0.9 - 0.5) * 100 = 40
	 * before that function. An entity with a single entry has a gain of 0.
	 */
	private static SelectQuery cardHistoryRiskScoreGainDerivedQuery(Long cardId,int[] entityType,int comparator, long startTime, long endTime) {

		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
		query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
		Column scoregainCal = Column.createOperation(Operation.operationType.SUBTRACT,Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum(),Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").average());
		Column scoregainMul = Column.createOperation(Operation.operationType.MULTIPLY,scoregainCal,100);	
		Column scoregainCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", scoregainMul);
		scoregainCol.setColumnAlias("RISK_SCORE_GAIN");
		scoregainCol.setType(4);
		query.addSelectColumn(scoregainCol);
		ArrayList<Column> groupList = new ArrayList<Column>();
		groupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
		GroupByClause gr = new GroupByClause(groupList);
		query.setGroupByClause(gr);
		Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), entityType, comparator);
		crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[] {startTime,endTime}, 14));
		crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
		query.setCriteria(crit);
		return query;
	}
	
	/***
	 * @param entityTable 		-Table object of specific entity
	 * @param colList 			-additional column list required for client
	 * @param cardId 			-Id of the card
	 * @param entityType 		-Type of the entity
	 * @param comparator 		-comparison operator
	 * @param startTime 		-Start time
	 * @param endTime 			-End Time
	 * @param sortcolumn 		-column used in sorting of the query
	 * @param isAsc 			-Order of sorting - ASC or DESC
	 * @param from 				-Start index for limit of query
	 * @param range -           -No of objects to be returned 
	 * @return 
	 */
	public static JSONArray riskScoreGainDetail(Table entityTable, List<Column> colList,Long cardId,int[] entityType,int comparator, long startTime, long endTime,String[] sortcolumn, boolean[] isAsc, int from, int range) {
		
		// Lists entities with their score gain, built like the peak-score list. Unique entities
		// are left-joined to the gain derived table and to entityTable, then filtered by entity
		// type and the deleted-or-null-gain OR group. The model is fetched through the
		// TableViewManager bean directly, and failures leave whatever rows were already built.
		JSONArray riskscoreGainArray = new JSONArray();
		try {
			SelectQuery cardHistorySubquery = cardHistoryRiskScoreGainDerivedQuery(cardId, entityType, comparator, startTime, endTime);
			DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);	
			Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");
			SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));			
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"));
			query.addSelectColumns(colList);
			Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"),0);
			Join subTableJoin = new Join(uniqueEntitiesTable,cardHistoryDerivedTable,subTableJoinCriteria,Join.LEFT_JOIN);
			query.addJoin(subTableJoin);
			Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
			Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, Join.LEFT_JOIN);
			query.addJoin(entitytablejoin);
			Criteria crit = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_TYPE"), entityType, comparator );
			Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"),false,0);
			criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"), null,1));
			crit = crit.and(criteria1);
			query.setCriteria(crit);

			// A from of -1 asks for Range(1, -1); otherwise from and range define the page.
			if(from == -1){

				query.setRange(new Range(1, -1));

			}else{

				query.setRange(new Range(from,range));
			}

			// With explicit sort columns, ENTITY_NAME and RISK_SCORE_GAIN map to their own tables
			// and any other name maps to entityTable; isAsc must be at least as long as
			// sortcolumn. Without sort columns, the list is ordered by gain with the sort flag
			// false.
			if (sortcolumn != null) {
				for (int i = 0; i < sortcolumn.length; i++) {
					String colname = sortcolumn[i];
					boolean isasc = isAsc[i];
					SortColumn sortcol = null;
					if(colname.equalsIgnoreCase("ENTITY_NAME")){
						sortcol = new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),colname),isasc);
					}
					else if(colname.equalsIgnoreCase("RISK_SCORE_GAIN")){
						sortcol = new SortColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),colname),isasc);
					}
					else{
						sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), colname), isasc);
					}
					query.addSortColumn(sortcol);
				}
			}else{
				query.addSortColumn(new SortColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"), false));
			}
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel)viewData.getModel();
			int rowcount = model.getRowCount();
			Column []columns = model.getColumns();
			// Each row becomes a JSONObject keyed by column alias, with nulls stored as
			// JSONObject.NULL, as in the detail methods.
			for (long i = 0L; i < rowcount; i++) {
				HashMap row = (HashMap) model.getRow(i);
				JSONObject obj = new JSONObject();
				for (Column column :columns) {
					String colName = column.getColumnAlias()!=null?column.getColumnAlias():column.getColumn().getColumnAlias();
					obj.put(colName, row.get(column)!=null?row.get(column):JSONObject.NULL);
				}
				riskscoreGainArray.put(obj);
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return riskscoreGainArray;
	}
	
	/***
	 * @param cardId
	 * @param entityType
	 * @param comparator
	 * @param startTime
	 * @param endTime
	 * 
	 * @Output JSONObject contains POINT_INTERVAL, TIME_SLICE and COORDINATES_DATA
	 */
	public static JSONObject anamolyCountTrendsData(Long cardId,int[] entityType,int comparator, long startTime, long endTime) {
		
		// Builds the anomaly-count trend for a card. Entries of the matching entity types in the
		// window are spread over the time buckets from getXCoordinates, and each bucket's y value
		// is the anomaly count for its entries. Each point is a two-element array of x then y. On
		// failure the partly filled object is returned, possibly empty.
		JSONObject returnObj = new JSONObject();
		try {
			// DateHistogram picks the slice for the window. timeSlice names the calendar step, and
			// sliceValue is returned to the client as POINT_INTERVAL.
			JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
			long sliceValue = object.getLong("sliceValue");
			JSONObject startPoint = new JSONObject();
			String timeSliceSelected = object.getString("timeSlice");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(startTime));
			startPoint.put("YEAR", calendar.get(Calendar.YEAR));
			startPoint.put("MONTH", calendar.get(Calendar.MONTH));
			startPoint.put("DAY", calendar.get(Calendar.DATE));
			startPoint.put("HOUR", calendar.get(Calendar.HOUR));
			startPoint.put("MINUTE", calendar.get(Calendar.MINUTE));	
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			// Ascending ENTRY_DATE order is required: the bucket loop below walks the rows once
			// with a single cursor and ends a bucket at the first row past its end.
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"),true));
			// ENTRY_DATE is bounded by startTime and endTime through two separate criteria, and
			// the entity-type and card filters are added on top.
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, 4);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, 6));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), entityType, comparator));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
			query.setCriteria(crit);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			JSONArray requiredRows = new JSONArray();
			if(!dobj.isEmpty()){
				Iterator iter = dobj.getRows("UEBAUserCardHistory");
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					JSONObject eachRow = new JSONObject();
					eachRow.put("ENTRY_DATE", row.get("ENTRY_DATE").toString());
					eachRow.put("ENTRY_ID", row.get("ENTRY_ID").toString());
					requiredRows.put(eachRow);
				}
			}
			// index is shared across buckets, so each history row is assigned to exactly one
			// bucket: the first one whose next coordinate is greater than its ENTRY_DATE. With
			// coordinates [S, A, B, E+1000], an entry at time t with A <= t < B lands in the
			// second bucket, whose x is A.
			int index = 0;
			List<Long> xCoordinates = getXCoordinates(startTime, endTime, timeSliceSelected, sliceValue);
			JSONArray coordainatesData = new JSONArray();
			// n coordinates give n-1 buckets; the last coordinate only marks the end of the final
			// bucket.
			for (int i = 0; i < xCoordinates.size() - 1; i++) {
				JSONArray coordinate = new JSONArray();
				long currentCoordinate = xCoordinates.get(i);
				long nextCoordinate = xCoordinates.get(i + 1);
				List<Long> entryIds= new ArrayList<Long>();
				while (requiredRows.length() > index && Long.valueOf(requiredRows.getJSONObject(index).getLong("ENTRY_DATE")).compareTo(nextCoordinate) < 0) {
					entryIds.add(Long.valueOf(requiredRows.getJSONObject(index).getLong("ENTRY_ID")));
					index++;
				}				
				coordinate.put(currentCoordinate); //x value
				// getAnomalyCountFromDB runs its own queries for every non-empty bucket. An empty
				// bucket returns 0 without touching the database.
				coordinate.put(getAnomalyCountFromDB(entryIds));//y value			
				coordainatesData.put(coordinate);
			}
			// Moves the first bucket's x from the raw startTime to the rounded start, so it lines
			// up with the rest of the grid, which steps from the rounded start. Its y value is
			// unchanged.
			Date temp = DateHistogram.getRoundedDate(new Date(startTime), timeSliceSelected);
			coordainatesData.getJSONArray(0).put(0,temp.getTime());
			// POINT_INTERVAL and TIME_SLICE are read as strings from the DateHistogram result.
			returnObj.put("POINT_INTERVAL", object.getString("sliceValue"));
			returnObj.put("TIME_SLICE", object.getString("timeSlice"));
			returnObj.put("COORDINATES_DATA", coordainatesData);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObj;
	}
	
	/**
	 * returns list of x coordinates where each coordinate represents a slice time.
	 * @param startTime			- Start time of the time range
	 * @param endTime			- End time of the time range
	 * @param timeSliceSelected	- String representation of the selected time slice. This determines the span of each slice.
	 * @param sliceValue		- Long representation of the selected time slice.
	 * 
	 * @return List Of Long containing x coordinates ;
	 */
	private static List<Long> getXCoordinates(long startTime, long endTime, String timeSliceSelected, long sliceValue) {
		// Builds the bucket boundaries: the raw startTime, then the rounded start advanced one
		// calendar interval at a time while the value stays below endTime, then endTime + 1000 ms.
		// Example: start S, end E, rounded start R and a one-hour step give S, R+1h, R+2h and so
		// on below E, then E+1000. The extra second keeps an entry dated exactly at endTime in the
		// last bucket, because the bucket loops compare with strict less-than.
		ArrayList<Long> xCoordinates = new ArrayList<Long>();
		try {
			xCoordinates.add(startTime);
			// calendarInterval is used as the Calendar field in Calendar.add, so each step is one
			// calendar unit and months keep their calendar lengths. Because the steps start from
			// the rounded start R, the first bucket after S may be shorter than a full interval.
			Date temp = DateHistogram.getRoundedDate(new Date(startTime), timeSliceSelected);
			int calendarInterval = DateHistogram.getCalendarInterval(timeSliceSelected);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(temp);
			calendar.add(calendarInterval, 1);
			long i = calendar.getTimeInMillis();
			for (; (i < endTime); i = calendar.getTimeInMillis()) {
				xCoordinates.add(i);
				calendar.add(calendarInterval, 1);
			}
			// On failure the list holds only what was added so far, possibly just startTime.
			xCoordinates.add(endTime + 1000L);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return xCoordinates;
	}
	
	/***
	 * @param entryIds
	 * @Output It will return count of the anomaly from relationalAPI
	 */
	public static long getAnomalyCountFromDB(List entryIds)  {
		// Counts anomaly mappings for a set of card history entries. The ids are rendered as a
		// comma-separated list, passed to a database-specific recursive native query that returns
		// a set of ENTRY_IDs, and the UEBACardAnomalyMapper rows for those ids are counted. Null
		// or empty input, no mapper rows, or any failure give 0.
		Connection connection = null;  
		DataSet dataSet = null;
		try { 
			if (entryIds == null || entryIds.isEmpty()) {	
				return 0L;
			}
			// List.toString gives [1, 2, 3]; stripping the first and last characters leaves 1, 2,
			// 3 for embedding in the native SQL.
			String manipulatedIdsList = entryIds.toString().substring(1,entryIds.toString().length() - 1);
			String recursiveQuery = DBUtil.getNativeQueryImpl().getEntryIDRecursiveQuery(manipulatedIdsList);
			connection = RelationalAPI.getInstance().getConnection();
		    dataSet = RelationalAPI.getInstance().executeQuery(recursiveQuery, connection);
			// Ids are collected as strings from the ENTRY_ID column of the recursive query's
			// result and matched as an array against the mapper table.
			ArrayList allEntryIds = new ArrayList<>();

			while (dataSet.next()) {
				allEntryIds.add(dataSet.getValue("ENTRY_ID").toString());
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardAnomalyMapper"));
			query.addSelectColumn(Column.getColumn("UEBACardAnomalyMapper", "MAPPER_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardAnomalyMapper", "ENTRY_ID"));
			Criteria crit = new Criteria(Column.getColumn("UEBACardAnomalyMapper", "ENTRY_ID"),allEntryIds.toArray(), 8);
			query.setCriteria(crit);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (dobj.isEmpty()) {
				return 0L;
			}
			// The result is the number of UEBACardAnomalyMapper rows in the fetched DataObject.
			return dobj.size("UEBACardAnomalyMapper");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally{
			// The finally block also runs after the early returns, when dataSet and connection may
			// still be null.
			DBUtil.closeDataSetAndConnection(dataSet, connection, null);
		}
		return 0L;

	}
	
	/***
	 * 
	 * @param cardId
	 * @param entityId
	 * @param startTime
	 * @param endTime
	 * @return TIME_SLICE,POINT_INTERVAL and coordinates data
	 */
	public static JSONObject entityAnamolyTrendsData(Long cardId,Long entityId,long startTime, long endTime) {
		// Builds one entity's risk-score trend for a card. Entries in the window are bucketed as
		// in anamolyCountTrendsData, but each point carries the highest score in its bucket and
		// the ENTRY_ID that reached it. Points are objects with id, x and y. Empty buckets keep
		// only x, because putting null into a JSONObject leaves the key out.
		JSONObject returnObj = new JSONObject();
		try {
			JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
			long sliceValue = object.getLong("sliceValue");			
			String timeSliceSelected = object.getString("timeSlice");
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"));
			// Ascending ENTRY_DATE order lets the single-cursor loop below assign each entry to
			// exactly one bucket.
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), true));
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime,4);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime,6));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityId,0));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
			query.setCriteria(crit);
			DataObject dobj =CommonUtil.getPersistence().get(query);
			JSONArray requiredRows = new JSONArray();
			if (!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("UEBAUserCardHistory");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					JSONObject eachRow = new JSONObject();
					eachRow.put("ENTRY_DATE", row.get("ENTRY_DATE").toString());
					eachRow.put("RISK_SCORE", row.get("RISK_SCORE").toString());
					eachRow.put("ENTRY_ID", row.get("ENTRY_ID").toString());
					requiredRows.put(eachRow);
				}
			}
			JSONArray yValues =  new JSONArray();
			int index = 0;
			List<Long> xCoordinates = getXCoordinates(startTime, endTime, timeSliceSelected, sliceValue);
			JSONArray coordainatesData = new JSONArray();
			long currentCoordinate;
			long nextCoordinate=0;
			Integer currentY;
			Integer tempRiskScore;
			Long entryId;
			boolean isDataAvailable = false;
			for (int i = 0; i < xCoordinates.size() - 1; i++) {
				currentY = null;
				entryId = null;
				currentCoordinate = xCoordinates.get(i);
				nextCoordinate = xCoordinates.get(i + 1);
				while (requiredRows.length() > index && Long.valueOf(requiredRows.getJSONObject(index).getLong("ENTRY_DATE")).compareTo(nextCoordinate)< 0) {
					// The stored score is multiplied by 100 and cast to int, which truncates, so
					// 0.457 becomes 45.
					tempRiskScore = (int) (requiredRows.getJSONObject(index).getDouble("RISK_SCORE") * 100);

					// Strict less-than keeps the first entry seen among equal peaks, which is the
					// earliest by the ENTRY_DATE sort. isDataAvailable becomes true at the first
					// entry in any bucket and stays true.
					if (currentY == null || currentY < tempRiskScore) {
						isDataAvailable = true;
						currentY = tempRiskScore;
						entryId = requiredRows.getJSONObject(index).getLong("ENTRY_ID");
					}
					index++;
				}
				JSONObject coordinates = new JSONObject();

				coordinates.put("id", entryId);
				coordinates.put("y", currentY);
				coordinates.put("x", currentCoordinate);
				coordainatesData.put(coordinates);

			}
			Date temp = DateHistogram.getRoundedDate(new Date(startTime),timeSliceSelected);
			// As in the count trend, the first point's x is replaced by the rounded start time,
			// while POINT_START below keeps the raw startTime.
			coordainatesData.getJSONObject(0).put("x", temp.getTime());
			returnObj.put("POINT_START", startTime);
			returnObj.put("Y_VALUES", yValues);
			returnObj.put("IS_DATA_AVAILABLE", isDataAvailable);
			returnObj.put("POINT_INTERVAL", object.getString("sliceValue"));
			returnObj.put("TIME_SLICE", object.getString("timeSlice"));
			returnObj.put("COORDINATES_DATA", coordainatesData);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObj;
	}
	/***
	 * Returns the anomaly history of the card entries in the time range, for one entity or for all entities when entityId is -1.
	 *
	 */
	public static JSONArray entityAnomalyHistory(Long entityId, Long cardId,long startTime, long endTime, String sortcolumn, String sortorder, String searchcolumn, Object searchvalue,  ClientRequest cReq) {

		// Selects card history ENTRY_IDs in the window for one entity, or for all of the card's
		// entities when entityId is -1. That query is passed as SQL text to entryAnomalyHistory.
		// entityId is unboxed for the -1 check, so a null entityId throws and an empty array is
		// returned.
		JSONArray entityanomalyhistoryArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"),cardId, 0);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"),new Long[] { startTime, endTime }, 14));
			if (entityId != -1) {
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"),entityId, 0));

			}
			query.setCriteria(crit);
			// The query is not run here: getSelectSQL renders it so the native anomaly-history
			// query can use it as its source of entry ids.
			String entryIdStrQuery = RelationalAPI.getInstance().getSelectSQL(query);
			entityanomalyhistoryArray = entryAnomalyHistory(entryIdStrQuery,sortcolumn,sortorder,searchcolumn,searchvalue,cReq);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityanomalyhistoryArray;

	}
	
	/**
	 * 
	 * @param entryidStr  - String of entryid query for the specific entity. 
	 * @param sortcolumn
	 * @param sortorder
	 * @param searchcolumn
	 * @param searchvalue
	 * @param cReq 
	 * @return
	 */
	private static JSONArray entryAnomalyHistory(String entryidStr,String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, ClientRequest cReq){
		
		// Runs the native anomaly-history query for the entries named by entryidStr. Callers pass
		// either a rendered SELECT of ENTRY_IDs or a single entry id as text. Each result row
		// yields ANOMALY_ID, ANOMALY_SCORE, CARD_ID, ENTRY_ID and the localized CARD_NAME, read by
		// position 1 to 5.
		JSONArray threadhistoryArray = new JSONArray();
		try {
			String sortQuery="";
			String searchQuery="";
			// sortcolumn is inserted into the ORDER BY as given. A sortorder of DESC in any case
			// sorts descending; anything else, including null, sorts ascending.
			if(sortcolumn!=null){
			sortQuery = " ORDER BY "+sortcolumn+" "+("DESC".equalsIgnoreCase(sortorder) ? "DESC" : "ASC");
			}
			// Only a CARD_NAME search becomes a WHERE clause; it matches the card name column for
			// the request's language suffix anywhere in the text. Other search columns are ignored
			// here.
			if(searchcolumn != null && searchcolumn.equalsIgnoreCase("CARD_NAME")){
				// quotes are doubled so the value stays inside the SQL string literal
				searchQuery =" WHERE UEBACardCatalog.CARD_NAME" + cReq.languageSuffix() +" LIKE '%"+searchvalue.toString().replace("'", "''")+"%' ";
			}
			String query = DBUtil.getNativeQueryImpl().entryAnoamlyHistoy(entryidStr,searchQuery,sortQuery,cReq.languageSuffix());
			Connection connection = null;
			DataSet dataset = null;
			// The connection and dataset live in an inner try so the finally block closes them
			// even when reading a row fails. Rows read before a failure stay in the result.
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				while (dataset.next()) {
					JSONObject historyObject = new JSONObject();
					historyObject.put("ANOMALY_ID", dataset.getAsLong(1));
					historyObject.put("ANOMALY_SCORE", dataset.getAsLong(2));
					historyObject.put("CARD_ID", dataset.getAsLong(3));
					historyObject.put("ENTRY_ID", dataset.getAsLong(4));
					historyObject.put("CARD_NAME", dataset.getAsString(5));
					threadhistoryArray.put(historyObject);
				}

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return threadhistoryArray;
	}

	/**
	 * 
	 * @param entryId
	 * @param lastUpdate
	 * @param sortcolumn
	 * @param isAsc
	 * @param rb 
	 * @param cReq 
	 * @return
	 */
	private static JSONArray riskscoreAnomalyThreadHistory(Long entryId,Long lastUpdate,String sortcolumn, boolean isAsc, ADSResourceBundle rb, ClientRequest cReq){
		
		// Builds the anomaly list for one history entry by merging card fields from the database
		// with detail fields from Elasticsearch. A RISK_SCORE sort goes to the SQL side. Any other
		// sort column, or TIME when none is given, goes to Elasticsearch, and the ES hit order
		// sets the order of the result.
		JSONArray resultArray = new JSONArray();
		try{
			String pgsqlSort = null;
			String esSortCol = null;
			String sortorder = "ASC";
			
			if(sortcolumn == null){
				esSortCol = "TIME";
			}
			else {
				if(sortcolumn.equalsIgnoreCase("RISK_SCORE")){
					pgsqlSort = sortcolumn;
				}
				else{
						esSortCol = sortcolumn;
				}
			}
			
			// sortorder follows isAsc and is used only on the SQL side; the ES side takes isAsc
			// directly.
			if(isAsc == false){
				sortorder = "DESC";
			}
			
			/**
			 * get all anomalies from pgsql
			 */
			JSONArray anomalyDetailsPgsql = entryAnomalyHistory(entryId.toString(), pgsqlSort, sortorder, null, null,cReq);
			// anomalyids keeps the SQL row order, so an id's position here is also its row index
			// in anomalyDetailsPgsql, which the merge below relies on.
			List<String> anomalyids = JSONUtil.getValuesofKeyfromArray(anomalyDetailsPgsql, "ANOMALY_ID");
			
			/**
			 * get anomaly details from ES
			 */
			JSONArray anomalyDetailsEs = anomalyDetailsfromEs(anomalyids, lastUpdate, esSortCol, isAsc, null, null, -1, -1,rb);
			
			/**
			 * merge relevant pgsql fields with ES data
			 */
			for(int i=0;i<anomalyDetailsEs.length();i++){
				JSONObject anomalyObjectEs = anomalyDetailsEs.getJSONObject(i);
				int anomalyIdIndex = anomalyids.indexOf(anomalyObjectEs.get("ANOMALY_ID").toString()); // getting corresponding anomaly id's Jsonobject from pgsql
				JSONObject anomalyObjectPqsql= anomalyDetailsPgsql.getJSONObject(anomalyIdIndex);
				JSONObject anomalyHistoryObject= new JSONObject();
				// Model id, type, time and message come from the ES document; id, card name,
				// score, card id and entry come from the SQL row.
				anomalyHistoryObject.put("BASE_MODEL_ID", anomalyObjectEs.get("BASE_MODEL_ID"));
				anomalyHistoryObject.put("ANOMALY_TYPE", anomalyObjectEs.get("ANOMALY_TYPE"));
				anomalyHistoryObject.put("TIME", anomalyObjectEs.get("TIME"));
				anomalyHistoryObject.put("UEBA_ANOMALY_MESSAGE", anomalyObjectEs.optString("UEBA_ANOMALY_MESSAGE"));
				anomalyHistoryObject.put("ANOMALY_ID", anomalyObjectPqsql.get("ANOMALY_ID"));
				anomalyHistoryObject.put("CARD_NAME", anomalyObjectPqsql.get("CARD_NAME"));
				anomalyHistoryObject.put("ANOMALY_SCORE", anomalyObjectPqsql.get("ANOMALY_SCORE"));
				anomalyHistoryObject.put("CARD_ID", anomalyObjectPqsql.get("CARD_ID"));
				anomalyHistoryObject.put("ENTRY_ID", anomalyObjectPqsql.get("ENTRY_ID"));
				resultArray.put(anomalyHistoryObject);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultArray;
	}
	
	/**
	 * 
	 * @param entityId - Id of the entity selected from Entity Dashboard
	 * @param cardId
	 * @param startTime
	 * @param endTime
	 * @param tableInputParams
	 * @param tableNavigate
	 * @param cReq 
	 * @return
	 */
	public static JSONObject entityAnomaliesTableData(Long entityId, Long cardId, long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq){
		
		// Feeds the anomaly-history table of the entity dashboard. EmberTableConfig builds the
		// basic table inputs, then the sort, search and paging values are read from them, the
		// merged SQL and ES rows are fetched, and EmberTableConfig formats them keyed by
		// ANOMALY_ID. A missing key in the inputs makes get throw, and the method returns an empty
		// object.
		JSONObject tableData = new JSONObject();
		try{
			String tableviewid = "DashboardAnomalyHistoryTable";
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			String searchColumn = null;
	        Object searchValue = null;
	        String sortcolumn = tableInputParams.get("sortColumn").toString();
	        String sortorder = tableInputParams.get("sortOrder").toString();
			int start = Integer.parseInt(tableNavigate.get("start").toString());
			int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
			
			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			// Only the first key of searchData is used, as the search column, with its value as
			// the search term. Further keys are ignored, and an empty object means no search.
			Iterator keys = searchdata.keys();
			if(keys.hasNext()){
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}
			
			/**
			 * get the anomaly data from pgsql and ES
			 */
			JSONObject anomalyHistoryDetils = riskscoreAnomalyHistoryTableData(entityId, cardId, startTime, endTime, sortcolumn, sortorder, searchColumn, searchValue, start-1, range,cReq);
			List<HashMap> anomaliesHistory = (List<HashMap>) anomalyHistoryDetils.get("AnomalyHistoryArray");
			// totalcount comes from a separate unpaged ES count, so it covers all filtered
			// anomalies rather than just this page.
			tableNavigate.put("totalcount", anomalyHistoryDetils.get("totalcount"));
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, anomaliesHistory, tableInputParams, tableNavigate, "ANOMALY_ID", null,cReq);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * This function get anomaly details from pgsql and from ES for ummary tabe and apply filter,sort and pagination on it
	 * @param entityId
	 * @param cardId
	 * @param startTime
	 * @param endTime
	 * @param sortcolumn
	 * @param sortorder
	 * @param searchcolumn
	 * @param searchvalue
	 * @param from
	 * @param range 
	 * @param cReq 
	 * @return
	 */
	private static JSONObject riskscoreAnomalyHistoryTableData(Long entityId, Long cardId, long startTime, long endTime,	String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, int from, 	int range, ClientRequest cReq) {
		// Combines three lookups. The first reads anomaly rows from SQL for the entity's entries
		// in the window, with the CARD_NAME search and RISK_SCORE sort applied there. The second
		// reads the entity's latest LAST_UPDATE. The third fetches ES hits for those anomaly ids,
		// bounded by that time, with the message search, TIME or message sort, and paging applied
		// there. Returns AnomalyHistoryArray and totalcount; on failure either may be missing.
		JSONObject retObject = new JSONObject();
		try {
			String pgsqlSort = null;
			String esSortCol = null;
			boolean isAsc = true;
			if (sortcolumn == null) {
				esSortCol = "TIME";
			} else {
				if (sortcolumn.equalsIgnoreCase("RISK_SCORE")) {
					pgsqlSort = sortcolumn;
				} else {
					esSortCol = sortcolumn;
				}
			}
			// isAsc is false only for DESC in any case; a null sortorder means ascending.
			if (sortorder != null&& sortorder.equalsIgnoreCase("DESC")) {
				isAsc = false;
			}
			
			/** get all anomalies from pgsql **/
			JSONArray anomalyDetailsPgsql = entityAnomalyHistory(entityId,cardId, startTime, endTime, pgsqlSort,sortorder, searchcolumn, searchvalue,cReq);
			
			List<String> anomalyids = JSONUtil.getValuesofKeyfromArray(anomalyDetailsPgsql, "ANOMALY_ID");
			
			// Supplies the bound for the ES time filter. It is 0 when the entity has no history
			// row in the window or when the lookup fails.
			Long lastUpdate =  lastUpdateofEntity(entityId, cardId, startTime, endTime);
			
			/** get anomaly details from ES - which returns only filtered anomaly data **/
			JSONArray anomalyDetailsEs = anomalyDetailsfromEs(anomalyids,lastUpdate, esSortCol, isAsc, searchcolumn, searchvalue, from, range,cReq.getRb());
			ArrayList<HashMap> arrayList = new ArrayList<HashMap>();
			
			/** merge relevant pgsql fields with ES data **/
			for (int i = 0; i < anomalyDetailsEs.length(); i++) {
				JSONObject anomalyObjectEs = anomalyDetailsEs.getJSONObject(i);
				// getting corresponding anomaly id's Jsonobject from pgsql
				int anomalyIdIndex = anomalyids.indexOf(anomalyObjectEs.get("ANOMALY_ID").toString());
				JSONObject anomalyObjectPqsql = anomalyDetailsPgsql.getJSONObject(anomalyIdIndex);
				HashMap anomalyHistoryObject = new HashMap();
				anomalyHistoryObject.put("TIME", anomalyObjectEs.get("TIME"));
				anomalyHistoryObject.put("UEBA_ANOMALY_MESSAGE", anomalyObjectEs.optString("UEBA_ANOMALY_MESSAGE"));
				anomalyHistoryObject.put("ANOMALY_ID", anomalyObjectPqsql.get("ANOMALY_ID"));
				anomalyHistoryObject.put("BASE_MODEL_ID", anomalyObjectEs.get("BASE_MODEL_ID"));
				anomalyHistoryObject.put("ANOMALY_TYPE", anomalyObjectEs.get("ANOMALY_TYPE"));
				anomalyHistoryObject.put("CARD_NAME", anomalyObjectPqsql.get("CARD_NAME"));
				anomalyHistoryObject.put("ANOMALY_SCORE",anomalyObjectPqsql.get("ANOMALY_SCORE"));
				anomalyHistoryObject.put("CARD_ID",anomalyObjectPqsql.get("CARD_ID"));
				// ANOMALY_MESSAGE joins the card name and the message with an HTML line break,
				// giving a two-line cell.
				anomalyHistoryObject.put("ANOMALY_MESSAGE", anomalyHistoryObject.get("CARD_NAME") + "<br>" + anomalyHistoryObject.get("UEBA_ANOMALY_MESSAGE"));
				arrayList.add(anomalyHistoryObject);
			}
			retObject.put("AnomalyHistoryArray", (Object) arrayList);
			
			/**
			 * If filter,sort and pagination is applied, get totalcount by executing query to ES again to get total hit count.
			 */
			ESRetriever esRetriever = anomalyDetailsRetriever(anomalyids, lastUpdate, sortcolumn, isAsc, searchcolumn, searchvalue, -1, -1);
			esRetriever.executeWithRetry();
			retObject.put("totalcount", esRetriever.getTotalHits());
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}
	
	
	/**
	 * This function executes the query with filter, sorting and pagination and returns JSON Format of each hit. 
	 * @param anomalyids - all anomaly ids for the entity from pgsql
	 * @param lastUpdate - last update time for the entity from pgsql
	 * @param sortcolumn
	 * @param isAsc
	 * @param searchcolumn
	 * @param searchvalue
	 * @param from
	 * @param range
	 * @param rb 
	 * @return
	 */
	public static JSONArray anomalyDetailsfromEs(List<String> anomalyids,Long lastUpdate, String sortcolumn,boolean isAsc,String searchcolumn, Object searchvalue,int from, int range,ADSResourceBundle rb){
		
		// Maps each ES hit to a JSONObject: the document id becomes ANOMALY_ID and the UEBA_
		// fields are renamed. A failure on any hit ends the loop, and the hits already mapped are
		// returned.
		JSONArray anomalydetailArray = new JSONArray();
		try{
			ESRetriever esRetriever = anomalyDetailsRetriever(anomalyids, lastUpdate, sortcolumn, isAsc, searchcolumn, searchvalue, from, range);
			List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
			for(SearchHit hit:searchHits){
				Map<String,Object> source  = hit.getSourceAsMap();
				JSONObject anomalyData =  new JSONObject();
				anomalyData.put("ANOMALY_ID", hit.getId());
				anomalyData.put("BASE_MODEL_ID", source.get("UEBA_BASE_MODEL_ID"));
				anomalyData.put("ANOMALY_TYPE", source.get("UEBA_ANOMALY_TYPE"));
				anomalyData.put("TIME", source.get("TIME"));
				Object msg = source.get("UEBA_ANOMALY_MESSAGE");
				// Without a message template, the raw MSGFIELD is used with a trailing line break.
				// A template is filled with localized texts through MapFormat, using the keys from
				// anomalyHashMap.
				if(msg==null){
					anomalyData.put("UEBA_ANOMALY_MESSAGE",source.get("MSGFIELD").toString() + "<br>" );
				}
				else{
					anomalyData.put("UEBA_ANOMALY_MESSAGE", MapFormat.format(msg.toString(), anomalyHashMap(rb)));
				}
				anomalydetailArray.put(anomalyData);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomalydetailArray;
	}

	/**
	 * Builds, without running it, an ES request over every index matching ueba_anomalies_*. The
	 * request must match the given document ids and a TIME range built from lastUpdate. Search,
	 * sort and paging are added only as the arguments allow. A null anomalyids throws at the first
	 * line.
	 */
	private static ESRetriever anomalyDetailsRetriever(	List<String> anomalyids, Long lastUpdate, String sortcolumn,boolean isAsc, String searchcolumn, Object searchvalue, int from, int range) {
		String[] anomalyIds = anomalyids.toArray(new String[0]);
		ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
		BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(anomalyIds));
		query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("TIME", lastUpdate));
		// The search applies only to UEBA_ANOMALY_MESSAGE; a CARD_NAME search is handled on the
		// SQL side instead.
		if(searchcolumn!=null && searchcolumn.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")){
			query.must(ESQueryUtil.getContainsWildcardQueryBuilder(searchcolumn, searchvalue.toString()));
		}
		// A sort field is added only for TIME or UEBA_ANOMALY_MESSAGE; RISK_SCORE or null adds
		// none.
		if(sortcolumn != null && (sortcolumn.equalsIgnoreCase("TIME")|| sortcolumn.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE"))){
			esRetriever.addSortField(sortcolumn,isAsc);
		}
		// A from of -1 skips setRange, which the total-count requests use.
		if(from!= -1){
			esRetriever.setRange(from, range);
		}
		esRetriever.setQuery(query);
		// Fetches only the five source fields that anomalyDetailsfromEs reads.
		esRetriever.setIncludeAndExcludeFields(new String[]{"TIME","UEBA_ANOMALY_MESSAGE","MSGFIELD","UEBA_BASE_MODEL_ID","UEBA_ANOMALY_TYPE"},null);
		return esRetriever;
	}
	
	/**
	 * 
	 * @param anomalyId - Id of the anomaly selected from anomaly summary table
	 * @return the entire anomaly object from ES
	 */
	public static JSONObject anomalyDatafromEs(Long anomalyId){
		
		// Fetches one anomaly document by id and copies every returned source field into retObj.
		// The exclude list strips the listed UEBA_ fields, so only the remaining fields reach the
		// popup. Returns an empty object when there is no hit or on failure.
		JSONObject retObj = new JSONObject();
		try{
			ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
			esRetriever.setQuery(ESQueryUtil.getIdsQueryBuilder(new String[]{anomalyId.toString()}));
			esRetriever.setIncludeAndExcludeFields(null,new String[]{"UEBA_CATEGORY_ID","UEBA_SUB_CATEGORY_GROUP_ID","UEBA_SUB_CATEGORY_NAME","UEBA_BASE_MODEL_ID","UEBA_INNER_MODEL_ID","UEBA_ENTITY_ID","UEBA_ENTITY_TYPE","UEBA_PRODUCT_ID","UEBA_HOUR_OF_DAY","UEBA_DAY_OF_WEEK","UEBA_DAY_OF_YEAR","UEBA_ANOMALY_TIME","UEBA_ANOMALY_TYPE","UEBA_ANOMALY_MESSAGE","UEBA_SCORE","UEBA_EXPECTED_VALUE","UEBA_ACTUAL_VALUE","UEBA_EVENT_DETAILS"});
			List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
			if(!searchHits.isEmpty()){
				Map<String,Object> source = searchHits.get(0).getSourceAsMap();
				for(Object key : source.keySet()){
					// Each value is converted with toString, so numbers and nested objects arrive
					// as text.
					retObj.put(key.toString(), source.get(key).toString());
				}
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObj;
	}
	
	/**
	 * 
	 * @param anomalyId - Id of the anomaly selected from anomaly summary table
	 * @param cReq - Request Object
	 * @return - Processed anomaly JSON object for popup
	 */
	public static JSONObject processedAnomalyData(Long anomalyId,ClientRequest cReq){
		
		// There is no catch here, so an exception from normalizeLogData reaches the caller.
		// Normalization runs only for a non-empty document, and UEBA_SUB_CATEGORY_ID is then
		// removed from the popup fields.
		JSONObject anomalyData = anomalyDatafromEs(anomalyId);
		if(anomalyData.length()>0){
			ESDataAnalyzer.normalizeLogData(anomalyData, cReq);
			if(anomalyData.has("UEBA_SUB_CATEGORY_ID")){
				anomalyData.remove("UEBA_SUB_CATEGORY_ID");
			}
		}
		return anomalyData;
	}
	
	/**
	 * 
	 * @param anomalyData - Processed anomaly JSON object for popup
	 * @return JSONArray of all the key value pairs from anomalyData for client
	 */
	public static JSONArray popupBodyData(JSONObject anomalyData){
		
		// Produces one key and value entry per field, in the JSONObject's key iteration order.
		// Empty strings are shown as -.
		JSONArray modalbody = new JSONArray();
		try{
			Iterator itr = anomalyData.keys();
			while(itr.hasNext()){
				String key = (String) itr.next();
				JSONObject modalbodyData = new JSONObject();
				modalbodyData.put("key", key);
				String value = anomalyData.get(key).toString();
				modalbodyData.put("value", value.isEmpty()?"-":value);
				modalbody.put(modalbodyData);
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return modalbody;
	}

	
	/**
	 * 
	 * @param anomalyId - Id of the anomaly selected from anomaly summary table
	 * @param popupid -Id of the modal to be displayed
	 * @param cReq - Request Object
	 * @return - Modal Data (modal header, modal body, modal footer) for client to display.
	 */
	public static JSONObject anomalyDetailPopup(Long anomalyId,String popupid,ClientRequest cReq){
		
		// popup_data from PopupConfig becomes the returned object. The configured header and
		// footer are copied into modal_content, and the body is the anomaly's field list.
		JSONObject popupData = new JSONObject();
		try{
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
			popupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
			modalcontent.put("modal_body", popupBodyData(processedAnomalyData(anomalyId, cReq)));
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			popupData.put("modal_content", modalcontent);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupData;
	}
	
	/**
	 * @param entryid - entry id selected from anomaly trend graph.
	 * @param rb - resource bundle
	 * @param cReq - request object
	 * @return Anomaly thread history data of specific point in anomaly trends graph
	 */
	public static JSONObject riskScoreThreadHistoryPopupData(Long entryid,ADSResourceBundle rb,ClientRequest cReq) {

		JSONObject historyPopupData = new JSONObject();
		try {
			// entryAndEntityDetailbyEntryid supplies ENTITY_NAME and RISK_SCORE for the header and
			// LAST_UPDATE for the ES time bound. LAST_UPDATE is cast to Long, so a missing value
			// or another type throws and leaves the popup empty.
			JSONObject entityDetails = entryAndEntityDetailbyEntryid(entryid);
			// Fetches the thread history for the entry, sorted by TIME ascending on the ES side.
			JSONArray historyArray = riskscoreAnomalyThreadHistory(entryid,(Long)entityDetails.get("LAST_UPDATE"), "TIME", true,rb,cReq);
			String popupid = "DASHBOARD_ANOMALY_THREAD_HISTORY";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, rb);
			historyPopupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			// The entity name and scaled risk score are written into the configured header object
			// before it is placed in modal_content.
			modalheader.put("entity_name", entityDetails.get("ENTITY_NAME"));
			modalheader.put("risk_score", entityDetails.get("RISK_SCORE"));
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body",threatHistoryPopupModalbody(historyArray,cReq.getLocale()));
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			historyPopupData.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return historyPopupData;
	}
	
	/**
	 * @param popupid - Id of the modal to be displayed
	 * @param entityTable 
	 * @param entityTableColList
	 * @param cardId - User selected card
	 * @param entityType - Entitytype of the entity
	 * @param comparator
	 * @param rangeString - Range of the point selected from distribution graph
	 * @param startTime   - Start time of the range
	 * @param endTime	  - End time of the range
	 * @param includesRiskscoreEntities - based on boolean value, summary includes entities with null riskscore 
	 * @param isCardBasedDistribution - based on boolean values, anomaly count will be fetched. card based distribution fetch anomaly count from pgsql. Entity based distribution fetch anomaly count from ES.
	 * @param tableviewid - Table id of the summary table of the risk score popup
	 * @param tableInputParams - Contains column info, search info and sort info.
	 * @param tableNavigate - information about page number and page size
	 * @param cReq 
	 * @return Contains modal data containing entity summary table for particular range of the distribution point clicked by client 
	 */
	public static JSONObject distributionTablePopupData(String popupid,Table entityTable,List<Column> entityTableColList,Long cardId,int[] entityType,int comparator, String rangeString, long startTime, long endTime, boolean includesRiskscoreEntities,boolean isCardBasedDistribution,String tableviewid,JSONObject tableInputParams,JSONObject tableNavigate,ClientRequest cReq){
		
		// Wraps distributionTableData in the popup layout named by popupid; the table data becomes
		// modal_body.
		JSONObject distributionPopupData = new JSONObject();
		try{
			JSONObject tableData = distributionTableData(entityTable, entityTableColList, cardId, entityType, comparator, rangeString, startTime, endTime, includesRiskscoreEntities, isCardBasedDistribution, tableviewid, tableInputParams, tableNavigate,cReq);
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
			distributionPopupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
			modalcontent.put("modal_body", tableData);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			distributionPopupData.put("modal_content", modalcontent);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return distributionPopupData;
	}
	
	/**
	 * @param entityTable 
	 * @param entityTableColList
	 * @param cardId - User selected card
	 * @param entityType - Entitytype of the entity
	 * @param comparator
	 * @param rangeString - Range of the point selected from distribution graph
	 * @param startTime   - Start time of the range
	 * @param endTime	  - End time of the range
	 * @param includesRiskscoreEntities - based on boolean value, summary includes entities with null riskscore 
	 * @param isCardBasedDistribution - based on boolean values, anomaly count will be fetched. card based distribution fetch anomaly count from pgsql. Entity based distribution fetch anomaly count from ES.
	 * @param tableviewid - Table id of the summary table of the risk score popup
	 * @param tableInputParams - Contains column info, search info and sort info.
	 * @param tableNavigate - information about page number and page size
	 * @param cReq 
	 * @return - Entity data array formatted for client
	 */
	public static JSONObject distributionTableData(Table entityTable,List<Column> entityTableColList,Long cardId,int[] entityType,int comparator, String rangeString, long startTime, long endTime, boolean includesRiskscoreEntities,boolean isCardBasedDistribution,String tableviewid,JSONObject tableInputParams,JSONObject tableNavigate,ClientRequest cReq){
		
		JSONObject tableData = new JSONObject();
		try{
			// The basic table inputs are built before sortColumn, sortOrder, start, rangevalue and
			// searchData are read; a missing key throws and leaves an empty result.
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			String searchColumn = null;
	        Object searchValue = null;
	        String sortcolumn = tableInputParams.get("sortColumn").toString();
	        String sortorder = tableInputParams.get("sortOrder").toString();
			int start = Integer.parseInt(tableNavigate.get("start").toString());
			
			int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
			
			JSONObject searchdata = tableInputParams.getJSONObject("searchData");
			Iterator keys = searchdata.keys();
			if(keys.hasNext()){
				searchColumn = keys.next().toString();
				searchValue = searchdata.get(searchColumn);
			}
			// rangeString is split at its first hyphen into integer bounds, so 20-39 gives 20 and
			// 39. A string without a hyphen, or with non-numeric parts, throws and the method
			// returns an empty object.
			int riskScoreStart = Integer.parseInt(rangeString.substring(0, rangeString.indexOf('-')));
            int riskScoreEnd = Integer.parseInt(rangeString.substring(rangeString.indexOf('-') + 1));
			
            /* Fetch summary data of each entity based on filter,sort,paginate*/
            SelectQuery query = distributionTableQuery(riskScoreStart, riskScoreEnd, entityTable, entityTableColList, cardId, entityType, comparator, startTime, endTime, sortcolumn, sortorder, searchColumn, searchValue, start, range, includesRiskscoreEntities);
            List<HashMap<String, Object>> tableDataArray = new ArrayList<HashMap<String,Object>>();
            // Entities are fetched through TableViewManager, with the page already set on the
            // query by distributionTableQuery.
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            List<Long> entityIds = new ArrayList<Long>();
            for (int i = 0; i < rowcount; i++) 
            {
            	HashMap row = (HashMap) model.getRow(i);
                HashMap<String, Object> obj = new HashMap<String, Object>();
                
                for (Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }

                // Card-based distributions count anomalies row by row through entityAnoamalyCount,
                // which runs the SQL history query once per entity. Otherwise the ids are
                // collected for a single ES aggregation after the loop.
                if (isCardBasedDistribution) {
                    /* Fetch anomaly counts for entities from pgsql if it is based on cardId*/  
                	obj.put("ANOMALY_COUNT", entityAnoamalyCount(Long.parseLong(obj.get("ENTITY_ID").toString()), cardId, startTime, endTime, cReq));
                    }
                else {
                	/* Anomaly counts for entities are fetched from ES after the loop if it is not card based*/
                	entityIds.add(Long.parseLong(obj.get("ENTITY_ID").toString()));
                }
                tableDataArray.add(obj);
                }
            if (!isCardBasedDistribution) {
                // The aggregation has buckets only for entities with hits, so entities missing
                // from it get 0.
                Map<Long, Long> entitiesAnomalyCount = entitiesAnomalyCountES(entityIds, startTime, endTime);
                for (HashMap<String, Object> map : tableDataArray) {
                    map.put("ANOMALY_COUNT",entitiesAnomalyCount.getOrDefault(Long.parseLong(map.get("ENTITY_ID").toString()), 0L));
                }
            }       
			// totalcount is taken with DBUtil.countofQuery on the same query object used for the
			// page.
			tableNavigate.put("totalcount",DBUtil.countofQuery(query));
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, tableDataArray,tableInputParams, tableNavigate, "ENTITY_ID",null,cReq);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	public static Integer entityAnoamalyCount(Long entityId, Long cardId,long startTime, long endTime, ClientRequest cReq){
		
		// Counts distinct ANOMALY_ID values in the entity's history for the card and window, so an
		// anomaly returned on several rows counts once. Any failure, including a null entityId,
		// gives 0.
		Integer anomalyCount = 0;
		try{
			JSONArray entryAnomalies = entityAnomalyHistory(entityId, cardId, startTime, endTime, null, null, null, null, cReq);
			Set<Long> anomalies = new HashSet<Long>();
            for (int i=0;i<entryAnomalies.length();i++){
                anomalies.add(entryAnomalies.getJSONObject(i).getLong("ANOMALY_ID"));
            }
            anomalyCount = anomalies.size();
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return anomalyCount;
	}
	
	/**
     * @param entityIds - List of entity Ids for which anomaly count is required
     * @param startTime   - Start time of the range
     * @param endTime	  - End time of the range
     * @return returns Anomaly count for list of entities in the time range.
     */
	public static Map<Long, Long> entitiesAnomalyCountES(List<Long> entityIds,long startTime, long endTime){
		
		// Counts ES anomaly documents per entity with a terms aggregation on UEBA_ENTITY_ID, over
		// TIME between startTime and endTime. The hit size is 0, so only the aggregation comes
		// back. This method has no catch, so ES errors reach the caller.
		Map<Long,Long> anomalyCount = new HashMap<Long,Long>();
		ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime));
		query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
		retriever.setQuery(query);
        // A bucket size of Integer.MAX_VALUE keeps every matching entity in the result, ordered by
        // key ascending.
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder(
                "Anomalies_Based_on_entities", "UEBA_ENTITY_ID", Integer.MAX_VALUE, "key", "ASC"));
        retriever.setSize(0);
        retriever.executeWithRetry();
        // With no matching hits, no aggregation is read and the map stays empty. Otherwise each
        // bucket key is parsed from its string form into a Long entity id, mapped to its document
        // count.
        if (retriever.getTotalHits() > 0) {
            Aggregations aggregations = retriever.getAggregations();
            Terms termsAgg = aggregations.get("Anomalies_Based_on_entities");
            for (Terms.Bucket entry : termsAgg.getBuckets()) {
                long key = Long.parseLong(entry.getKeyAsString());
                long docCount = entry.getDocCount();
                anomalyCount.put(key, docCount);
            }
        }
		return anomalyCount;
	}
	
	
	/**
	 * @formula: (RISK_SCORE >= RISK_SCORE_START) && (RISK_SCORE <= RISK_SCORE_END)
	 * @param riskScoreStart
	 * @param riskScoreEnd
	 * @param entityTable
	 * @param entityTableColList
	 * @param cardId
	 * @param entityType
	 * @param comparator
	 * @param startTime
	 * @param endTime
	 * @param sortcolumn
	 * @param sortorder
	 * @param searchcolumn
	 * @param searchvalue
	 * @param start
	 * @param range
	 * @param includesRiskscoreEntities
	 * @return SelectQuery object for entity summary table for particular point in risk score distribution graph
	 */
	public static SelectQuery distributionTableQuery(int riskScoreStart,int riskScoreEnd,Table entityTable,List<Column> entityTableColList,Long cardId,int[] entityType,int comparator, long startTime, long endTime,String sortcolumn, String sortorder, String searchcolumn, Object searchvalue,int start, int range, boolean includesRiskscoreEntities){
		/* base query which contain all the entities without filter,sort,pagination.*/
		Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");
		// The query is created outside the try, so a failure part-way still returns the partly
		// configured query instead of null.
		SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
		try{
			// The peak-score query gives each entity's peak RISK_SCORE already scaled by 100, so
			// the range bounds below compare against the same scaled values the distribution
			// buckets use.
			SelectQuery cardHistorySubquery = cardHistoryPeakScoreDerivedQuery(cardId, entityType, comparator, startTime, endTime);
			cardHistorySubquery.removeSortColumn(0);
			DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "LAST_UPDATE"));
			query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_ID"));
			query.addSelectColumns(entityTableColList);
			Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"),0);
			Join subTableJoin = new Join(uniqueEntitiesTable,cardHistoryDerivedTable,subTableJoinCriteria,Join.LEFT_JOIN);
			query.addJoin(subTableJoin);
			Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
			Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, Join.LEFT_JOIN);
			query.addJoin(entitytablejoin);
			Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_TYPE"), entityType, comparator);
			Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"),false,0);
			// includesRiskscoreEntities adds the null test on RISK_SCORE as an OR branch; without
			// it, deleted entities are excluded whatever their history.
			if(includesRiskscoreEntities){
				criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), null,1));
			}
			criteria = criteria.and(criteria1);
			// A range starting at 0 also takes entities with a null RISK_SCORE, which have no
			// history for the card in the window. This matches riskScoreDistribution, which adds
			// the unscored entities to its 0 bucket. Example: 0-19 gives null scores plus scores
			// bounded by 19, while 20-39 applies both bounds.
			if(riskScoreStart == 0){
				Criteria crit = new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), null,0);
				crit = crit.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"),riskScoreEnd, 6));
				criteria = criteria.and(crit);
			}
			else{
				criteria = criteria.and(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"),riskScoreStart, 4));
				criteria = criteria.and(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"),riskScoreEnd, 6));
			}
			// The search applies only to ENTITY_NAME on the unique-entities table and to HOST_NAME
			// or NAME on entityTable. Other columns, and an empty search value, add nothing.
			if(searchcolumn!=null && !searchvalue.toString().equalsIgnoreCase("")){
				if(searchcolumn.equalsIgnoreCase("ENTITY_NAME"))
				criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),searchcolumn), searchvalue, 12,false));
				else if(searchcolumn.equalsIgnoreCase("HOST_NAME") || searchcolumn.equalsIgnoreCase("NAME"))
					criteria = criteria.and(new Criteria(Column.getColumn(entityTable.getTableAlias(),searchcolumn), searchvalue, 12,false));
			}
			query.setCriteria(criteria);
			if (sortcolumn != null) {
				SortColumn sortcol = null;
				// HOST_NAME, NAME and HOST_TYPE sort on entityTable; ENTITY_NAME and DOMAIN_NAME
				// sort on the unique-entities table. A sortorder of ASC in any case sorts
				// ascending, and anything else descending.
				if(sortcolumn.equalsIgnoreCase("HOST_NAME")||sortcolumn.equalsIgnoreCase("NAME")||sortcolumn.equalsIgnoreCase("HOST_TYPE")){
					sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(),sortcolumn),sortorder.equalsIgnoreCase("ASC"));
				}
				else if(sortcolumn.equalsIgnoreCase("ENTITY_NAME")||sortcolumn.equalsIgnoreCase("DOMAIN_NAME")){
					sortcol = new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),sortcolumn),sortorder.equalsIgnoreCase("ASC"));	
				}
				query.addSortColumn(sortcol);
			}
			// A start of -1 asks for Range(1, -1); other values page with range rows.
			if(start == -1){
				query.setRange(new Range(1, -1));
			}
			else{
				query.setRange(new Range(start,range));
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return query;
	}

	private static JSONObject entryAndEntityDetailbyEntryid(Long entryId) {
		
		// Reads one history entry together with its entity name, through an inner join on
		// ENTITY_ID. Values are taken from the model by position: column 2 is the scaled
		// RISK_SCORE, 3 is LAST_UPDATE and 4 is ENTITY_NAME, so the select order above must stay
		// as it is. An unknown entryId leaves the model empty, the first getValueAt throws, and an
		// empty object is returned.
		JSONObject retObject = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
			Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY,Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"), 100);
			Column riskscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR",multiplyCol);
			riskscoreCol.setType(4);
			riskscoreCol.setColumnAlias("RISK_SCORE");
			query.addSelectColumn(riskscoreCol);
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "LAST_UPDATE"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			Join join = new Join("UEBAUserCardHistory", "UEBAUniqueEntitiesTable", new String[] { "ENTITY_ID" },new String[] { "ENTITY_ID" }, Join.INNER_JOIN);
			query.addJoin(join);
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), entryId, 0);
			query.setCriteria(crit);
			query.setRange(new Range(1, -1));
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), true));
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			retObject.put("RISK_SCORE",model.getValueAt(0, 2));//creates json object with riskScore
			retObject.put("LAST_UPDATE",model.getValueAt(0, 3));
			retObject.put("ENTITY_NAME",model.getValueAt(0, 4));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}
	
	private static Long lastUpdateofEntity(Long entityId, Long cardId,long startTime, long endTime){	
		
		// Takes the latest LAST_UPDATE among the entity's history rows for the card in the window.
		// optLong gives 0 when no value comes back, and 0 is also returned on failure.
		Long lastUpdate =0L;
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			Column lastUpdateCol = Column.getColumn("UEBAUserCardHistory", "LAST_UPDATE").maximum();
			lastUpdateCol.setColumnAlias("LAST_UPDATE");
			query.addSelectColumn(lastUpdateCol);
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityId, 0);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"),new Long[]{startTime,endTime}, 14));
			query.setCriteria(crit);
			query.addSortColumn(new SortColumn(lastUpdateCol, true));
			query.setRange(new Range(0, 1));
			JSONObject obj= new JSONObject();
			DBRetriever.executeQueryRelAPI(query, obj);
			lastUpdate = obj.optLong("LAST_UPDATE");
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return lastUpdate;
	}
	
	public static boolean toggleEntityWatchList(Long entityId,boolean isWatchlisted){
		
		try{
			// Stores the opposite of the isWatchlisted argument, not of the stored value, so
			// passing true sets IS_WATCHLISTED to false. Returns false when no entity row exists
			// or the update fails, and true after a successful update.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable",criteria);
			if(dataObject.isEmpty()){
				return false;
			}

			Row row = dataObject.getRow("UEBAUniqueEntitiesTable");
			row.set("IS_WATCHLISTED", !isWatchlisted);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return true;
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	public static JSONObject cardCatalogDetail(Long cardId,String cardName){
		
		// Looks up one card catalog row by id, by name, or by both. cardId -1 with a null name
		// falls back to the overall-anomaly card's name key. Only the first matching row is
		// copied, every column by name; no match or a failure gives an empty object.
		JSONObject retObject = new JSONObject();
		try{
			Criteria criteria = null;
			// -1 disables the id filter; a null cardId throws on unboxing and yields an empty
			// object.
			if(cardId != -1){
				criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, 0));
			}
			if(cardName != null){
				criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), cardName, 0));
			}
			if(cardId == -1 && cardName == null){
				criteria = DBUtil.combineCriteria(criteria,new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), "ueba.cards.cardnames.over_all_anomaly_card", 0));
			}
			DataObject dobj = CommonUtil.getPersistence().get("UEBACardCatalog",criteria);
			if (!dobj.isEmpty()) {
				Row row = dobj.getFirstRow("UEBACardCatalog");
				List columnList = row.getColumns();
				for (Object object : columnList) {
					retObject.put(object.toString(), row.get(object.toString()));
				}
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}
	
	/**
	 * 
	 * @param columnName
	 * @param valueList
	 * @param languageSuffix
	 * @return
	 */
	public static Map<Object,String> cardNames(String columnName,List<Object> valueList,String languageSuffix){
		
		// Maps each value of columnName to the card name column for the language, whose name is
		// CARD_NAME followed by languageSuffix. Rows sharing a columnName value overwrite each
		// other, and the last one read wins.
		Map<Object,String> returnMap = new HashMap<Object, String>();
		try{
			String cardName = "CARD_NAME"+languageSuffix;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
			selectQuery.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBACardCatalog", columnName));
			selectQuery.addSelectColumn(Column.getColumn("UEBACardCatalog", cardName));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", columnName), valueList.toArray(), 8);
			selectQuery.setCriteria(criteria);
			DataObject dobj = CommonUtil.getPersistence().get(selectQuery) ;
			if(!dobj.isEmpty()){
				Iterator iter = dobj.getRows("UEBACardCatalog");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					returnMap.put(row.get(columnName),row.get(cardName).toString());
				}
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnMap;
		
	}

	/**
	 * @param entityType - Entitytype of the entity
	 * @param comparator - it contains boolean value AND or NOT
	 * @param entityID - selected user's entity id
	 * @param startTime  - Start time of the range
	 * @param endTime	 - End time of the range
	 * @param cReq - Request Object
	 * @param start - where the results need to be fetched 
	 * @param rangeValue - number of results to be fetched
	 * @return - returns the data for the popup alerts
	 */

	public static JSONObject allAnomalyPopupData(int[] entityType, boolean comparator, Long entityID, long startTime, long endTime, ClientRequest cReq, int start, int rangeValue){
		// Fetches the entity's anomalies from ES and places them in the DASHBOARD_ALL_ANOMALIES
		// popup. The header's risk_score field is set to the total hit count from getAllAnomalies.
		JSONObject allAnomalyPopupData = new JSONObject();
		try{
			JSONObject allAnomalies = getAllAnomalies(entityType,comparator,entityID,startTime,endTime,cReq.getRb(),start,rangeValue);
			JSONArray allAnomalyData = allAnomalies.getJSONArray("anomaliesArray");
			String popupid = "DASHBOARD_ALL_ANOMALIES";
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
			allAnomalyPopupData = popupDetails.getJSONObject("popup_data");
			JSONObject modalheader = popupDetails.getJSONObject("modal_header");
			modalheader.put("risk_score",allAnomalies.getLong("totalHits"));
			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", modalheader);
			modalcontent.put("modal_body",threatHistoryPopupModalbody(allAnomalyData,cReq.getLocale()));
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			allAnomalyPopupData.put("modal_content", modalcontent);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		return allAnomalyPopupData;
	}
	
/**
	 * @param anomaliesArray - History of an anomaly
	 * @param locale - local information from request
	 * @return - returns the anomaly data in required format
	 */

	private static JSONArray threatHistoryPopupModalbody(JSONArray anomaliesArray,Locale locale){
		
		// Formats anomaly rows for a popup body. TIME is parsed as a long and formatted into
		// separate time and date strings, with the date in the request locale. ANOMALY_SCORE is
		// parsed as a double and cast to int, so 73.6 becomes 73. A row without TIME or
		// ANOMALY_SCORE stops the loop, and the rows already formatted are returned.
		JSONArray modalbody = new JSONArray();
		try{
			for(int i=0;i<anomaliesArray.length();i++){
				JSONObject anomalyData = anomaliesArray.getJSONObject(i);
				JSONObject modalbodyData = new JSONObject();
				Long time= Long.parseLong(anomalyData.get("TIME").toString());
				modalbodyData.put("time", DateTimeUtil.formatDate(time,DateTimeUtil.getTime()));
				modalbodyData.put("date", DateTimeUtil.formatDate(time, DateTimeUtil.getDate(), locale));
				modalbodyData.put("cardName", anomalyData.get("CARD_NAME"));
				modalbodyData.put("anomalyId", anomalyData.get("ANOMALY_ID"));
				modalbodyData.put("baseModelId", anomalyData.get("BASE_MODEL_ID"));
				modalbodyData.put("anomalyType", anomalyData.get("ANOMALY_TYPE"));
				modalbodyData.put("message", anomalyData.get("UEBA_ANOMALY_MESSAGE"));
				modalbodyData.put("riskscore", (int)Double.parseDouble(anomalyData.get("ANOMALY_SCORE").toString()));
				modalbody.put(modalbodyData);
			}
		}
	catch(Exception e){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
	return modalbody;
	
}

	/**
	 * @param entityType - Entitytype of the entity
	 * @param compatator - it contains boolean value AND or NOT
	 * @param entityID - selected user's entity id
	 * @param startTime  - Start time of the range
	 * @param endTime	 - End time of the range
	 * @param rb - resource bundle
	 * @param start - where the results need to be fetched
	 * @param rangeValue - no of results that need to be fetched
	 * @return - returns the anomaly data
	 */
	public static JSONObject getAllAnomalies(int[] entityType, boolean compatator, Long entityID, long startTime, long endTime,
			ADSResourceBundle rb, int start, int rangeValue) {
		// Queries ES for one entity's anomalies in the time window, newest first. compatator true
		// requires UEBA_ENTITY_TYPE to be one of entityType, and false excludes those types.
		// Returns totalHits, the unpaged total, together with anomaliesArray for the requested
		// page; a start of -1 sets no range.
		JSONObject anomaliesData = new JSONObject();
		JSONArray anomaliesArray = new JSONArray();
		try {
			BoolQueryBuilder query = new BoolQueryBuilder();
			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
			//user select Query
							TermQueryBuilder entityIDQuery = new TermQueryBuilder("UEBA_ENTITY_ID", entityID);
							query.must(entityIDQuery);
			//entity selection Query
							TermsQueryBuilder entityTypeQuery = new TermsQueryBuilder("UEBA_ENTITY_TYPE", entityType);
							if(compatator){
								query.must(entityTypeQuery);
							}
							else{
								query.mustNot(entityTypeQuery);
							}
			//time range Query
							RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
							query.must(timeRangeQuery);
							retriever.setQuery(query);
							if(start != -1){
								retriever.setRange(start,rangeValue);
							}
							retriever.setIncludeAndExcludeFields(new String[] { "TIME",
									"UEBA_ANOMALY_MESSAGE", "UEBA_SUB_CATEGORY_NAME", "UEBA_SCORE", "UEBA_BASE_MODEL_ID",
									"UEBA_ANOMALY_TYPE","MSGFIELD" }, null);
							retriever.addSortField("TIME", false);
							List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
							long totalCount = retriever.getTotalHits();
							anomaliesData.put("totalHits",totalCount);
							for(SearchHit hit: searchHits){
								Map<String, Object> data= hit.getSourceAsMap();
								JSONObject event = new JSONObject();
								// Source fields are copied into a JSONObject so its opt accessors
								// can be used; put drops null source values.
								for(Map.Entry<String, Object> map: data.entrySet()){
									event.put(map.getKey(), map.getValue());
								}
								JSONObject anomalyData = new JSONObject();
				                anomalyData.put("TIME", event.get("TIME"));
				                String anomalyMsg = event.optString("UEBA_ANOMALY_MESSAGE");
				                // optString gives an empty string when there is no message, and
				                // the raw MSGFIELD with a line break is used instead; otherwise
				                // the template is filled as in anomalyDetailsfromEs.
				                if(anomalyMsg.equals("")){
				                	anomalyMsg = event.optString("MSGFIELD")+"<br>";
				                }
				                else{
					                anomalyMsg = MapFormat.format(anomalyMsg, anomalyHashMap(rb));
				                }
				                anomalyData.put("UEBA_ANOMALY_MESSAGE", anomalyMsg);
				                anomalyData.put("ANOMALY_ID", hit.getId());
				                anomalyData.put("BASE_MODEL_ID", event.get("UEBA_BASE_MODEL_ID"));
					            anomalyData.put("ANOMALY_TYPE",event.get("UEBA_ANOMALY_TYPE"));
				                // UEBA_SCORE is scaled by 100 with a default of 0.0, so a missing
				                // score shows 0, and 0.736 shows 73.6 before
				                // threatHistoryPopupModalbody truncates it.
				                anomalyData.put("ANOMALY_SCORE",event.optDouble("UEBA_SCORE", 0.0)*100);
				                String cardName = event.getString("UEBA_SUB_CATEGORY_NAME");
				                // Sub-category names stored as ueba.sub_category. resource keys
				                // are resolved through the bundle with .sub_category_name
				                // appended; other names are shown as stored.
				                if(cardName.startsWith("ueba.sub_category.")) {
				                	cardName = rb.getString(cardName+".sub_category_name");
				                }
				                anomalyData.put("CARD_NAME", cardName);
					            anomaliesArray.put(anomalyData);
								}
							anomaliesData.put("anomaliesArray", anomaliesArray);
							LogWriter.ES.finest("DashboardUtil.getAllAnomalies.anomaliesArray "+anomaliesArray.toString());
		}
	catch(Exception e){
		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	}
	return anomaliesData;
	}
	
	
	/**
	 * This function counts users and other entities, grouped by entity type, that are not deleted or have a risk score
	 */
	public static JSONObject getEntitiesCount(){
		// Counts entities per ENTITY_TYPE in the unique-entities table, left-joined to each
		// entity's highest RISK_SCORE across all history, with no card or time filter. Type 0 rows
		// give Users, and all other types are summed into Entities. Example: rows (count 12, type
		// 0), (5, 1) and (3, 2) give Users 12 and Entities 8.
		JSONObject retObject = new JSONObject();
		try {

			/**
			 * Base query for unique entities table
			 */
			Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable");
			SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE").count());
			query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
			/**
			 * Sub query to get max riskScore
			 */
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			Column riskscoreCol = Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum();
			riskscoreCol.setColumnAlias("RISK_SCORE");
			subQuery.addSelectColumn(riskscoreCol);
			subQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
			ArrayList<Column> subQuerygroupList = new ArrayList<Column>();
			subQuerygroupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
			subQuery.setGroupByClause(new GroupByClause(subQuerygroupList));

			DerivedTable subTable = new DerivedTable("cardHistorySubQuery", subQuery);

			ArrayList<Column> groupList = new ArrayList<Column>();
			groupList.add(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
			query.setGroupByClause(new GroupByClause(groupList));
			Criteria subtableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(subTable.getTableAlias(), "ENTITY_ID"), 0);
			Join subtableJoin = new Join(uniqueEntitiesTable, subTable, subtableJoinCriteria, Join.LEFT_JOIN);
			query.addJoin(subtableJoin);
			Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false,0);
			criteria = criteria.or(new Criteria(Column.getColumn(subTable.getTableAlias(), "RISK_SCORE"), null,1));
			query.setCriteria(criteria);

			Long users = 0L;
			Long entitites = 0L;

			DataSet dataSet = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
				while (dataSet != null && dataSet.next()) {
					// The count is in result column 1 and the type in column 2, matching the
					// select order above.
					int entityType = Integer.parseInt(dataSet.getValue(2).toString());
					if (entityType == 0) {
						users = dataSet.getAsLong(1);
					} else {
						entitites += dataSet.getAsLong(1);
					}
				}

			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			retObject.put("Users", users);
			retObject.put("Entities", entitites);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObject;
	}
	
	public static boolean isOverAllAnomalyCard(Integer topCardId){		

		try{
			// Compares topCardId with the CARD_ID of the catalog row named by the overall-anomaly
			// key. A missing row gives -1, and a null topCardId never matches.
			JSONObject cardDetail = cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Integer cardId = cardDetail.optInt("CARD_ID", -1);			
			if(cardId.equals(topCardId)){
				return true;
			}			
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
		
	}
	
	public static Map<String, String> anomalyHashMap(ADSResourceBundle rb) {

		// Maps fourteen ueba.dashboard resource keys to their localized texts, for MapFormat to
		// substitute into anomaly message templates. A key missing from the bundle throws, and the
		// map then holds only the keys added before it.
		Map<String, String> hashMap = new HashMap();
		try{
			hashMap.put("ueba.dashboard.users.user",rb.getString("ueba.dashboard.users.user"));
			hashMap.put("ueba.dashboard.entities.entity",rb.getString("ueba.dashboard.entities.entity"));
			hashMap.put("ueba.dashboard.pattern",rb.getString("ueba.dashboard.pattern"));
			hashMap.put("ueba.dashboard.obtained",rb.getString("ueba.dashboard.obtained"));
			hashMap.put("ueba.dashboard.expected",rb.getString("ueba.dashboard.expected"));
			hashMap.put("ueba.dashboard.threshold",rb.getString("ueba.dashboard.threshold"));
			hashMap.put("ueba.dashboard.rare_pattern_txt",rb.getString("ueba.dashboard.rare_pattern_txt"));
			hashMap.put("ueba.dashboard.weekend_anomaly_txt",rb.getString("ueba.dashboard.weekend_anomaly_txt"));
			hashMap.put("ueba.dashboard.events",rb.getString("ueba.dashboard.events"));
			hashMap.put("ueba.dashboard.seasonal_exceed_pre_text",rb.getString("ueba.dashboard.seasonal_exceed_pre_text"));
			hashMap.put("ueba.dashboard.seasonal_exceed_post_text",rb.getString("ueba.dashboard.seasonal_exceed_post_text"));
			hashMap.put("ueba.dashboard.interval",rb.getString("ueba.dashboard.interval"));
			hashMap.put("ueba.dashboard.daily",rb.getString("ueba.dashboard.daily"));
			hashMap.put("ueba.dashboard.monthly",rb.getString("ueba.dashboard.monthly"));
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return hashMap;
	}
	
	/**
	 * This method is used to show the Events-graph detail popup when a particular anomaly data has multiple Events.
	 * This method will set the modalcontent with modal_header,modal_body and modal_footer components.
	 * @param baseModelId
	 * @param tabInputParams
	 * @param anomalyId
	 * @param cReq
	 * @return
	 */
	public static JSONObject countAnomalyDetailPopup(Long baseModelId,JSONObject tabInputParams,Long anomalyId,ClientRequest cReq) {

		// Builds the DASHBOARD_ANOMALY_DATA popup for an anomaly with several events. The report
		// is found from the base model id, and the report's columns and the anomaly's table rows
		// fill modal_body as a ui-table component. A base model with no mapping gives a report id
		// of 0, which is passed on unchanged.
		JSONObject resultObject = new JSONObject();
		try {
			Long reportId = DashboardUtil.getReportIdFromBaseModelId(baseModelId);
			UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
			JSONObject popupDetails = PopupConfig.getInstance().popupViewData("DASHBOARD_ANOMALY_DATA", cReq.getRb());
			resultObject = popupDetails.getJSONObject("popup_data");
			JSONArray allColumnList = ReportUtil.getInstance().getColumnList(reportId, 0, cReq.getRb(),"MSGFIELD");
			JSONObject modalbody = ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq);
			if (modalbody.length() > 0) {
				modalbody.put("componentName","ui-table");
				} else {				
					// An empty table result becomes null, and putting null into modal_content
					// leaves out the modal_body key entirely.
					modalbody = null;
				}

			JSONObject modalcontent = new JSONObject();
			modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
			modalcontent.put("modal_body", modalbody);
			modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
			resultObject.put("modal_content", modalcontent);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return resultObject;

	}
	
	/**
	 * This method is used to get the ReportId for given BaseModelId from UEBACVConfig.The ReportId is returned
	 * @param baseModelId
	 * @return
	 */
	public static Long getReportIdFromBaseModelId(Long baseModelId) {

		// Finds the report id through UEBACVBaseModelMapping joined to UEBACVConfig on CV_ID. Only
		// the first matching UEBA_REPORT_ID is used, and 0 is returned when none exists or on
		// failure.
		Long reportId = 0L;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACVBaseModelMapping"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), baseModelId,0);
			selectQuery.addJoin(new Join("UEBACVBaseModelMapping", "UEBACVConfig", new String[] { "CV_ID" },new String[] { "CV_ID" }, 2));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("UEBACVConfig", "CV_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBACVConfig", "UEBA_REPORT_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				reportId = Long.parseLong(dataObject.getFirstValue("UEBACVConfig", "UEBA_REPORT_ID").toString());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return reportId;
	}
	
}
