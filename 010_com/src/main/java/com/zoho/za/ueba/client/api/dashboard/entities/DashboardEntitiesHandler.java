/*
 * Serves the dashboard's entities card. Most public methods look up the card id of the overall
 * anomaly card in the card catalog. They pass it to DashboardUtil together with the HostDetails
 * table and columns from hostTableandColumns, a fixed entity-type filter and a sort order. The
 * result is shaped into bar-graph data by GraphDataHandler or into table data by EmberTableConfig.
 * The profile path runs its own queries through the TableViewManager bean and adds host details
 * fetched via RestAPIUtil. No state is shared between calls, and each method logs any exception
 * and returns what it has built so far, or 0 for the count.
 */
package com.zoho.za.ueba.client.api.dashboard.entities;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**This class has the handler methods for Entities card in view(UI) part and method to get entity count
 * 
 */
public class DashboardEntitiesHandler 
{
	/**
	 * The class holds only static methods, so the private constructor keeps it from being
	 * instantiated.
	 */
	private DashboardEntitiesHandler(){}

	/**
	 * Returns the host details table and the host columns used for entity queries
	 * @return JSONObject with "table" and "columnsList"
	 */
	public static JSONObject hostTableandColumns()
	{	
        // The result stays empty if building the table or columns fails; callers then throw on
        // get("table") inside their own try and return their empty default.
        JSONObject retObj = new JSONObject();
        try
		{

	        	// The alias hostTable must match the alias that the DashboardUtil queries use when
	        	// they join these columns.
	        	Table hostTable = Table.getTable("HostDetails", "hostTable");

	        	List<Column> list = new ArrayList<>();
	        	// The order HOST_NAME, HOST_IPADDRESS, HOST_ID, HOST_TYPE is the order in which
	        	// callers receive the columns.
	        	list.add(Column.getColumn(hostTable.getTableAlias(), "HOST_NAME"));
	        	list.add(Column.getColumn(hostTable.getTableAlias(), "HOST_IPADDRESS"));
	        	list.add(Column.getColumn(hostTable.getTableAlias(), "HOST_ID"));
	        	list.add(Column.getColumn(hostTable.getTableAlias(), "HOST_TYPE"));
	        	
	        	retObj.put("table", hostTable);
	        	// The cast selects put(String, Object), which stores the List itself; put(String,
	        	// Collection) would wrap it in a JSONArray, and the callers' cast back to
	        	// List<Column> would then fail.
	        	retObj.put("columnsList", (Object) list);
	        }
        catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retObj;
	}
	
	/**
	 * This method is used to get abnormal entites details
	 * @param startTime
	 * @param endTime
	 * @param entityNameSearchStr
	 * @param from
	 * @param range
	 * @param cReq
	 * @return JSONArray of entity details object
	 */
	public static JSONArray entitiesDetails(long startTime, long endTime, String entityNameSearchStr, int from, int range, ClientRequest cReq)
	{	
        JSONArray entitiesList = new JSONArray();
        
        try
		{
			// Every card-based method repeats this lookup with -1L. A missing CARD_ID makes get
			// throw, which lands in the catch and returns the empty default.
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
	        	
	        // The sort columns and isAsc are paired by index: highest RISK_SCORE first, with ties
	        // ordered by ENTITY_NAME ascending.
	        String[] sortcolumn = {"RISK_SCORE", "ENTITY_NAME"};
        	boolean[] isAsc = {false, true};
        	
        	JSONArray searchdataArray = new JSONArray();
        		// A search entry is added only for a non-null, non-empty string. Otherwise an
        		// empty array, not null, is passed on, so the search is unfiltered.
        		if(entityNameSearchStr!=null && !entityNameSearchStr.equalsIgnoreCase("")){
        		JSONObject searchdata = new JSONObject();
        		searchdata.put("searchColumn","ENTITY_NAME");
        		searchdata.put("searchValue",entityNameSearchStr);
        		searchdata.put("searchOperator", 12);
        		searchdataArray.put(searchdata);
        	}
 
        	JSONObject hostTableColumns = hostTableandColumns();
        	Table entityTable = (Table)hostTableColumns.get("table");
        	// "ALL" takes every entity under the filter, while from and range page through the
        	// results with the caller's values; the entity type filter is the same new int[]{0}
        	// with 9 used throughout this class.
        	entitiesList = DashboardUtil.entityAndRiskScoreDetailJson(entityTable, (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, "ALL", startTime, endTime, null, sortcolumn, isAsc, searchdataArray, from, range, cReq.getLocale());
		}
        catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entitiesList;
	}
	
	/**
	 * This method is used to get top 10 abnormal entities graph data 
	 * @param startTime
	 * @param endTime
	 * @param cReq
	 * @return Graph data json object is returned
	 */
	public static JSONObject topTenEntitiesByRiskScoreGraph(long startTime, long endTime, ClientRequest cReq)
	{ 
		JSONObject graphData = new JSONObject();
		try
		{
			ADSResourceBundle rb = cReq.getRb();
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
	        String[] sortcolumn = {"RISK_SCORE", "ENTITY_NAME"};
        	boolean[] isAsc = {false, true};
        	
        	JSONObject hostTableColumns = hostTableandColumns();
        	// A from of 0 and a range of 10 take the first ten rows of the RISK_SCORE-descending
        	// order, which gives the top ten. Passing null means no search filter.
        	JSONArray topTenriskscoreEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailJson((Table)hostTableColumns.get("table"), (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, "ALL", startTime, endTime, null, sortcolumn, isAsc, null, 0, 10, cReq.getLocale());
        	// Each bar is labelled by ENTITY_NAME, sized by RISK_SCORE and identified by ENTRY_ID.
        	// Titles and axis labels come from the request's resource bundle, and bars use the
        	// descending colour set.
        	graphData = GraphDataHandler.prepareBarGraphData(topTenriskscoreEntitiesDetails, GraphDataHandler.barType1ColorDsc, rb.getString("ueba.dashboard.entities.top_entities_by_riskscore"), rb.getString("ueba.dashboard.entities.entity"), rb.getString("ueba.dashboard.highest_risk_score"), "ENTITY_NAME", "RISK_SCORE", "ENTRY_ID", null);		
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * This method is used for watchlisted Entities table data
	 * @param startTime
	 * @param endTime
	 * @param cReq
	 * @return tableData - JSONObject
	 */
	public static JSONObject topWatchlistEntitiesTableData(long startTime, long endTime, ClientRequest cReq)
	{
		JSONObject tableData = new JSONObject();
		try
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			
	        String[] sortcolumn = {"RISK_SCORE", "ENTITY_NAME"};
        	boolean[] isAsc = {false, true};
        	
        	JSONObject hostTableColumns = hostTableandColumns();
        	
        	// The "Watchlisted" filter narrows the list to watchlisted entities. It is fetched as
        	// a List of HashMap rows, not JSON, because EmberTableConfig consumes rows, and -1 is
        	// passed for both from and range instead of a page window.
        	List<HashMap> watchlistEntitiesDetails = DashboardUtil.entityAndRiskScoreDetailList((Table)hostTableColumns.get("table"), (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, "Watchlisted", startTime, endTime, null, sortcolumn, isAsc, null, -1, -1);
        	
        	String tableviewid = "DashboardWatchListEntitesTable";
          	
        	// The rows are rendered with the DashboardWatchListEntitesTable view config and keyed
        	// by ENTITY_ID, with empty JSON objects as the extra table parameters.
        	tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, watchlistEntitiesDetails, new JSONObject(), new JSONObject(), "ENTITY_ID",null, cReq); 	
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	/**
	 * This method is used to get abnormal entities count base on risk score
	 * @param startTime
	 * @param endTime
	 * @param rb
	 * @return Graph data json object is returned
	 */
	public static JSONObject riskScoreDistributionGraph(long startTime, long endTime, ADSResourceBundle rb)
	{	
		JSONObject graphData = new JSONObject();
		try
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			
			// The total comes from DashboardUtil.getEntitiesCount, which returns a JSONObject read
			// under "Entities", not from this class's int getEntitiesCount. A missing key throws
			// into the catch.
			int entitiesCount = DashboardUtil.getEntitiesCount().getInt("Entities");
        	// The total entity count and the value 10 are passed alongside the card and time
        	// window.
        	JSONArray riskscoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId, new int[]{0}, 9, startTime, endTime, entitiesCount, 10);
        	// rangeString serves as both bar label and bar id, and rangeMin and rangemax are
        	// passed as extra keys exactly as spelled. The ascending colour set is used here,
        	// unlike the top-N graphs.
        	graphData = GraphDataHandler.prepareBarGraphData(riskscoreDistributionDetails, GraphDataHandler.barType1ColorAsc, rb.getString("ueba.dashboard.entities.entities_risk_score_distribution"), rb.getString("ueba.dashboard.risk_score_range"), rb.getString("ueba.dashboard.count"), "rangeString", "count", "rangeString", new String[] {"rangeMin", "rangemax"});
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * This method is use to top entities by risk score gain graph data
	 * @param startTime
	 * @param endTime
	 * @param rb
	 * @return Graph data json object is returned
	 */
	public static JSONObject topTenEntitiesByRiskScoreGainGraph(long startTime, long endTime, ADSResourceBundle rb)
	{
		JSONObject graphData = new JSONObject();
		
		try
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			
			// The order is highest RISK_SCORE_GAIN first, with ties by ENTITY_NAME ascending. The
			// first ten rows (0, 10) form the top-ten gain graph.
			String[] sortcolumn = {"RISK_SCORE_GAIN", "ENTITY_NAME"};
        	boolean[] isAsc = {false, true};
        	
        	JSONObject hostTableColumns = hostTableandColumns();
			JSONArray topTenGainEntitiesDetails = DashboardUtil.riskScoreGainDetail((Table)hostTableColumns.get("table"), (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, startTime, endTime, sortcolumn, isAsc, 0, 10);
			// Unlike the risk-score graph, bars here are identified by ENTITY_ID rather than
			// ENTRY_ID.
			graphData = GraphDataHandler.prepareBarGraphData(topTenGainEntitiesDetails, GraphDataHandler.barType1ColorDsc, rb.getString("ueba.dashboard.entities.top_entities_by_riskscore_gain"), rb.getString("ueba.dashboard.entities.entity"), rb.getString("ueba.dashboard.entities.risk_score_gain"), "ENTITY_NAME", "RISK_SCORE_GAIN", "ENTITY_ID", null);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}	
		return graphData;
	}
	
	/**
	 * This method is used to get anomaly count trends data, based count of active and resolved anomalies
	 * @param startTime
	 * @param endTime
	 * @return returnObject - JSONObject
	 */
	 public static JSONObject anamolyCountTrendsData(long startTime, long endTime)
	    {
		JSONObject trendsData = new JSONObject();
		
		try
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			
		 	// Only the card id and the fixed entity-type filter are added here; DashboardUtil
		 	// builds the trend series.
		 	trendsData = DashboardUtil.anamolyCountTrendsData(cardId, new int[]{0}, 9, startTime, endTime);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return trendsData;	
		
	 }
	 
	 /**
	  * This method is used to get a trends data for the selected entity
	  * @param entityId
	  * @param startTime
	  * @param endTime
	  * @return trendsData
	  */
	 public static JSONObject entitiesAnamolyTrendsData(Long entityId, long startTime, long endTime)
	    {
		JSONObject trendsData = new JSONObject();
		 	try
			{
				JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
				Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			 // No entity-type filter is passed here, only the entity id, card id and time window.
			 trendsData = DashboardUtil.entityAnamolyTrendsData(cardId, entityId, startTime, endTime);
			}
		 	catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return trendsData;	
		 
	 }
	 
	 /**
	  * This method is used to get anomalies table data for selected entity
	  * @param entityId
	  * @param startTime
	  * @param endTime
	  * @param tableInputParams
	  * @param tableNavigate
	  * @param cReq
	  * @return tableData - JSONObject
	  */	 
	 public static JSONObject entitiesAnomaliesTableData(Long entityId, long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq)
	    {
		JSONObject tableData = new JSONObject();
	 		try
			{
				JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
				Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
		 	// tableInputParams and tableNavigate are passed through unchanged, so paging and
		 	// sorting of the anomalies table are handled by DashboardUtil.
		 	tableData = DashboardUtil.entityAnomaliesTableData(entityId, cardId, startTime, endTime, tableInputParams, tableNavigate, cReq);
			}
	 		catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return tableData;	
	 }
	 
	 	/**
	 	 * Fetches the card history entry together with its entity and host details
	 	 * @param entryId
	 	 * @return retObject - JSONObject
	 	 */
	 	private static JSONObject entryAndEntityDetailbyEntryid(Long entryId)
		{
			JSONObject retObject = new JSONObject();
			
			try
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
				query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
				query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
				// Risk scores are stored scaled down and shown as whole numbers: the value is
				// multiplied by 100 and then floored, so 0.4567 becomes 45.67 and then 45.
				Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("UEBAUserCardHistory","RISK_SCORE"), 100);
				Column riskscoreCol = Column.createFunction("FLOOR", new Object[] {multiplyCol});
				riskscoreCol.setType(4);
				riskscoreCol.setColumnAlias("RISK_SCORE");
				query.addSelectColumn(riskscoreCol);
				query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_ID"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_NAME"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_IPADDRESS"));
				query.addSelectColumn(Column.getColumn("HostDetails", "HOST_TYPE"));

				// Both joins match UEBAUserCardHistory.ENTITY_ID, one to the unique entities table
				// for ENTITY_NAME and one to HostDetails for the host fields.
				Join uniqueEntitiestableJoin = new Join("UEBAUserCardHistory", "UEBAUniqueEntitiesTable" , new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2);
				query.addJoin(uniqueEntitiestableJoin);
			    
				Join hosttableJoin = new Join("UEBAUserCardHistory", "HostDetails" , new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
				query.addJoin(hosttableJoin);
				
				Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), entryId, 0);
				query.setCriteria(crit);
				query.setRange(new Range(1,-1));
				CustomViewRequest cvRequest = new CustomViewRequest(query);
				CustomViewManager cvManager = ((CustomViewManager) BeanUtil.lookup("TableViewManager"));
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel)viewData.getModel();
				// Values are read by position in the select-column order, so adding or reordering
				// a select column must shift these indexes. Index 8 is HOST_TYPE and index 7 is
				// HOST_IPADDRESS.
				retObject.put("ENTRY_ID", model.getValueAt(0, 0));
				retObject.put("ENTITY_ID", model.getValueAt(0, 1));
				retObject.put("CARD_ID", model.getValueAt(0, 2));
				retObject.put("RISK_SCORE", model.getValueAt(0, 3));
				retObject.put("ENTITY_NAME", model.getValueAt(0, 4));
				retObject.put("HOST_ID", model.getValueAt(0, 5));
				retObject.put("HOST_NAME", model.getValueAt(0, 6));
				retObject.put("HOST_TYPE", model.getValueAt(0, 8));
				retObject.put("HOST_IPADDRESS", model.getValueAt(0, 7));
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			
			return retObject;
		}
	 
	 /**
	  * This method is used to get the risk score distribution table data, either the table data alone or the whole popup
	  * @param rangeString
	  * @param startTime
	  * @param endTime
	  * @param tableInputParams
	  * @param tableNavigate
	  * @param tableDataOnly
	  * @param cReq
	  * @return returnObject - JSONObject
	  */
	 public static JSONObject distributionTablePopup(String rangeString, long startTime, long endTime, JSONObject tableInputParams, JSONObject tableNavigate, boolean tableDataOnly, ClientRequest cReq)
		{	
		 	JSONObject returnObject = new JSONObject();
		 	try
			{
				JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
				Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			   
	        	JSONObject hostTableColumns = hostTableandColumns();
	            String tableviewid = "DashboardEntitiesDistributionTable";
	            // tableDataOnly chooses between the table rows alone and the whole popup. Both
	            // calls share the same view id and arguments, and the popup call also takes the
	            // DASHBOARD_ENTITIES_DISTRIBUTION_TABLE key.
	            if(tableDataOnly)
	            {
	            	returnObject = DashboardUtil.distributionTableData((Table)hostTableColumns.get("table"), (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams, tableNavigate, cReq);
	            }
	            else
	            {
	            	returnObject = DashboardUtil.distributionTablePopupData("DASHBOARD_ENTITIES_DISTRIBUTION_TABLE", (Table)hostTableColumns.get("table"), (List<Column>)hostTableColumns.get("columnsList"), cardId, new int[]{0}, 9, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams, tableNavigate, cReq);
	            }
			}
		 	catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return returnObject;	
		}
	 
	    /**
		 * This method is used to get entities profile view data
		 * @param entityid
		 * @param startTime
		 * @param endTime
		 * @param cReq
		 * @return profileViewData
		 */
		public static JSONObject entityProfileViewData(Long entityid, long startTime, long endTime, ClientRequest cReq)
		{
			JSONObject profileViewData = new JSONObject();
			try
		    {
				JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
				Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
				
				// The entity and host columns plus the peak and average scores come first. The
				// host details call below depends on HOST_NAME and HOST_IPADDRESS from this
				// result.
				profileViewData = entityProfileData(entityid, cardId, startTime, endTime);
				Properties eventProps = new Properties();
				eventProps.put("startTime",startTime);
				eventProps.put("endTime",endTime);
				// If the profile lacks HOST_NAME or HOST_IPADDRESS, JSONObject.get throws. The
				// catch then returns the profile without the event fields.
				eventProps.put("hostName",profileViewData.get("HOST_NAME"));
				eventProps.put("hostIPaddress",profileViewData.get("HOST_IPADDRESS"));
				
				// Host details are fetched from the product identified by PRODUCT_ID_ME_ELA with
				// the UEBA_FETCH_HOST_DETAILS event. A null reply leaves the profile without
				// EVENT_COUNT, HOST_STATUS and LAST_MESSAGE_TIME.
				String hostDetails = RestAPIUtil.executeWithRetry(ProductConstants.PRODUCT_ID_ME_ELA, "UEBA_FETCH_HOST_DETAILS", eventProps);
				if(hostDetails != null)
				{
					JSONObject hostDetailsObject = new JSONObject(hostDetails);
					JSONObject hostStatus = hostDetailsObject.getJSONObject("HOST_STATUS");
					profileViewData.put("EVENT_COUNT", hostDetailsObject.get("EVENT_COUNT"));
					// An empty HOST_STATUS object is shown as "-"; otherwise its STATUS_MSG is
					// used.
					profileViewData.put("HOST_STATUS",hostStatus.length() > 0 ? hostStatus.get("STATUS_MSG") : "-");
					// A "-" value is left out; any other value is parsed as a long and formatted
					// in the request locale. Because EVENT_COUNT and HOST_STATUS are put first, a
					// parse failure here still leaves them in the result.
					if(!hostDetailsObject.get("LAST_MESSAGE_TIME").toString().equalsIgnoreCase("-"))
					{
						profileViewData.put("LAST_MESSAGE_TIME", DateTimeUtil.formatDate(Long.parseLong(hostDetailsObject.get("LAST_MESSAGE_TIME").toString()), cReq.getLocale()));
					}
				}
		    }
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return profileViewData;
		}
		
		/**
		 * This method is used to get a entity profile data
		 * @param entityid
		 * @param cardId
		 * @param startTime
		 * @param endTime
		 * @return profileData
		 */
		private static JSONObject entityProfileData(Long entityid, Long cardId, long startTime, long endTime)
			{
				JSONObject profileData = new JSONObject();
				try
				{
					//peak and average risk score of the entity within the time range
					SelectQuery subquery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
					// The maximum is taken before scaling, then multiplied by 100 and floored by
					// FLOAT_CAST_INT_FLOOR. A peak of 0.873 becomes 87.3 and then 87, and an
					// average of 0.4125 becomes 41.25 and then 41.
					Column maxscoremultiplyCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum(), 100);
					Column maxscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new  Object[] {maxscoremultiplyCol});
					maxscoreCol.setColumnAlias("PEAK_RISK_SCORE");
					maxscoreCol.setType(4);
					
					Column avgscoremultiplyCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").average(), 100);
					Column avgscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new  Object[] {avgscoremultiplyCol});
					avgscoreCol.setColumnAlias("AVG_RISK_SCORE");
					avgscoreCol.setType(4);
					subquery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
					subquery.addSelectColumn(maxscoreCol);
					subquery.addSelectColumn(avgscoreCol);				
					List<Column> groupList = new ArrayList<>();
					groupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
					GroupByClause gr = new GroupByClause(groupList );
						subquery.setGroupByClause(gr);
					// The subquery aggregates only this entity's rows for this card and entity
					// type, within the startTime to endTime window on ENTRY_DATE. Grouping by
					// ENTITY_ID therefore yields at most one row.
					Criteria subquerycrit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityid, 0);
					subquerycrit =subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0)); 
					subquerycrit =subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), new int[]{0}, 9));
					subquerycrit =subquerycrit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));
					subquery.setCriteria(subquerycrit);
					// Wrapping the aggregate as a derived table lets the outer query join the peak
					// and average to the entity and host rows on ENTITY_ID.
					DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", subquery);
					
					Table uniqueentitiesTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueentitiesTable");
					Table hostTable = Table.getTable("HostDetails", "hostTable");
					
					
					SelectQuery query = new SelectQueryImpl(uniqueentitiesTable);
					query.addSelectColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(), "ENTITY_ID"));
					query.addSelectColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(), "ENTITY_NAME"));
					query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(), "HOST_NAME"));
					query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(), "HOST_IPADDRESS"));
					query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(), "HOST_ID"));
					query.addSelectColumn(Column.getColumn(hostTable.getTableAlias(), "HOST_TYPE"));
					query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "PEAK_RISK_SCORE"));
					query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "AVG_RISK_SCORE"));

					Join hosttablejoin = new Join(uniqueentitiesTable, hostTable, new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 1);
					query.addJoin(hosttablejoin);
					
					Join subtablejoin = new Join(uniqueentitiesTable, cardHistoryDerivedTable, new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 1);
					query.addJoin(subtablejoin);

				
					Criteria crit = new Criteria(Column.getColumn(uniqueentitiesTable.getTableAlias(), "ENTITY_ID"), entityid, 0);
					query.setCriteria(crit);
					// The sort gives Range(0,1) a fixed order, so at most one profile row is read.
					query.setRange(new Range(0,1));
					query.addSortColumn(new SortColumn(Column.getColumn(uniqueentitiesTable.getTableAlias(), "ENTITY_ID"), true));
					CustomViewRequest cvRequest = new CustomViewRequest(query);
					CustomViewManager cvManager = ((CustomViewManager) BeanUtil.lookup("TableViewManager"));
					ViewData viewData = cvManager.getData(cvRequest);
					CVTableModel model = (CVTableModel)viewData.getModel();
					Column[] columns = model.getColumns();
					if(model.getRowCount()>0)
					{
						Object row = model.getRow(0);
						HashMap valueRow = (HashMap) row;
						for (Column column : columns) {
							// Each key is the column's own alias, or for a plain column the alias
							// of its wrapped column. valueRow is keyed by the Column object
							// itself.
							String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
							// org.json drops a key when put is given null, so any null column
							// value is absent from profileData rather than present as null.
							profileData.put(colName, valueRow.get(column));
						}
					}
					
					
				}
				catch(Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				return profileData; 
			}
		
		/**
		 * This method is used to get the entity count
		 * @return int - entity count
		 * 
		 */
	    public static int getEntitiesCount()
		{
	    	try
			{
		    	// The count covers UEBAUniqueEntitiesTable rows that pass the ENTITY_TYPE
		    	// criterion and have IS_DELETED set to false.
		    	Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), 0, 1);
		    	criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, 0));
		    	// All matching rows are loaded into a DataObject and counted in memory, so the
		    	// cost grows with the number of entities.
		    	DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
		    	if(dobj.isEmpty())
		    	{
		    	   return 0;
		    	}
		    	else
	            {
		    	  return dobj.size("UEBAUniqueEntitiesTable");
	            }
		    }
	    	catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
	    	// Reached only after an exception, so a failed lookup returns 0, the same as an empty
	    	// table.
	    	return 0;
		}
 
}
