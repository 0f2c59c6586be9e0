/*
 * Static helpers build the JSON payloads for a users dashboard: user tables, bar graphs, anomaly
 * trends, per-card threat counts and the overview of a single user. Most public methods take the
 * user details table and its NAME column from hostTableandColumns. They pass these to
 * DashboardUtil with the fixed arguments {0} and 8, then shape the result with GraphDataHandler or
 * EmberTableConfig. cardsCounts, userOverview and their private helpers query the card catalog and
 * UEBAUserCardHistory directly. Each method catches and logs its own exceptions and falls back to
 * an empty result, 0 or null, so callers never see a throw. The class holds no state.
 */
package com.zoho.za.ueba.client.api.dashboard.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The unchecked warnings come from casting the JSONObject values back to List<Column> and from raw
 * Iterator and HashMap use.
 */
@SuppressWarnings("unchecked")
public class DashboardUsersHandler
{
	
	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private DashboardUsersHandler() {
		
	}
	
	
	/**
	 * Each call builds a new UEBAADUserDetails table aliased adusersTable and a one-column list
	 * holding its NAME. Both go into a JSONObject as plain Java objects, so callers cast them
	 * back. If building fails, the object comes back empty. The caller's get("table") then throws
	 * JSONException, which the caller's own catch logs.
	 */
	public static JSONObject hostTableandColumns()
	{
		JSONObject retObj = new JSONObject();
		
		try {
			Table hostTable = Table.getTable("UEBAADUserDetails","adusersTable");
			
			ArrayList<Column> list = new ArrayList<Column>();
			list.add(Column.getColumn(hostTable.getTableAlias(), "NAME"));
			
			retObj.put("table", hostTable);
			// The (Object) cast selects put(String, Object), which keeps the ArrayList as it is.
			// The Collection overload would wrap it into a JSONArray, and the later (List<Column>)
			// casts would fail.
			retObj.put("columnsList", (Object) list);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return retObj;
	}
	
	/**
	 * Rows sort by RISK_SCORE descending, with ENTITY_NAME ascending as the tie-break. The from
	 * and range values page through the result, and the request's locale is passed on.
	 */
	public static JSONArray entitiesDetails(long startTime,long endTime,String entityNameSearchStr,Long cardId,int from,int range,ClientRequest cReq)
	{

		JSONArray entitiesList = new JSONArray();

		try {
			String[] sortcolumn = {"RISK_SCORE","ENTITY_NAME"};
			boolean[] isAsc = {false,true};

			JSONArray searchdataArray = new JSONArray();
			// Only a non-empty string adds a CONTAINS filter on ENTITY_NAME. A string of spaces
			// still counts as a search. With no search, an empty array is passed, not null.
			if(entityNameSearchStr !=null && !entityNameSearchStr.equalsIgnoreCase("") ){
				JSONObject searchdata = new JSONObject();
				searchdata.put("searchColumn","ENTITY_NAME");
				searchdata.put("searchValue",entityNameSearchStr);
				searchdata.put("searchOperator",SelectQuery.CONTAINS);
				searchdataArray.put(searchdata);
			}
			
			JSONObject hostTableColumns = hostTableandColumns();
			Table entityTable = (Table)hostTableColumns.get("table");
			
			entitiesList = DashboardUtil.entityAndRiskScoreDetailJson(entityTable,(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8,"ALL",startTime,endTime,null,sortcolumn,isAsc,searchdataArray,from,range,cReq.getLocale());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entitiesList;
	}
	
	/**
	 * Builds a bar graph of the ten highest risk scores. Each bar uses ENTITY_NAME as its label,
	 * RISK_SCORE as its height and ENTRY_ID as its key, with all captions taken from the request's
	 * resource bundle.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGraph(long cardId,long startTime, long endTime,ClientRequest cReq)
	{
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb = cReq.getRb();
			// The catalog detail is fetched before the check below, even when cardId is already a
			// real id.
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId,null);
			// A cardId of -1 is replaced by the CARD_ID that cardCatalogDetail returns for it, so
			// every later query uses a concrete card.
			if(cardId == -1){
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			String[] sortcolumn = {"RISK_SCORE","ENTITY_NAME"};
			boolean[] isAsc = {false,true};
			
			JSONObject hostTableColumns = hostTableandColumns();
			// The paging arguments 0 and 10 keep only the first ten rows of the risk-score
			// ordering.
			JSONArray topTenriskscoreEntitiesDetails =  DashboardUtil.entityAndRiskScoreDetailJson((Table)hostTableColumns.get("table"),(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8,"ALL",startTime,endTime,null,sortcolumn,isAsc,null,0,10,cReq.getLocale());
			
			graphData = GraphDataHandler.prepareBarGraphData(topTenriskscoreEntitiesDetails,GraphDataHandler.barType1ColorDsc,rb.getString("ueba.dashboard.users.top_user_by_riskscore"),rb.getString("ueba.dashboard.users.user"),rb.getString("ueba.dashboard.highest_risk_score"),"ENTITY_NAME","RISK_SCORE","ENTRY_ID",null);
			}
			catch(Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return graphData;
		
	}

	/**
	 * Lists only entities under the "Watchlisted" filter, sorted as in entitiesDetails. The rows
	 * render through the DashboardWatchListUsersTable view keyed by ENTITY_ID. Both paging
	 * arguments are -1, not a page window.
	 */
	public static JSONObject topWatchlistEntitiesTableData(long cardId, long startTime, long endTime, ClientRequest cReq)
	{
		JSONObject tableData = new JSONObject();

		try {
			String[] sortcolumn = {"RISK_SCORE","ENTITY_NAME"};
			boolean[] isAsc = {false,true};
			
			JSONObject hostTableColumns = hostTableandColumns();
			List<HashMap> watchlistEntitiesDetails =  DashboardUtil.entityAndRiskScoreDetailList((Table)hostTableColumns.get("table"),(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8, "Watchlisted", startTime, endTime, null, sortcolumn, isAsc, null,-1,-1);
			
			String tableviewid = "DashboardWatchListUsersTable";
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, watchlistEntitiesDetails, new JSONObject(), new JSONObject(), "ENTITY_ID", null, cReq);
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}
	
	/**
	 * Builds a bar graph that counts users per risk-score range. It uses the range bounds rangeMin
	 * and rangemax as extra bar data.
	 */
	public static JSONObject riskScoreDistributionGraph(long cardId,long startTime,long endTime,ADSResourceBundle rb)
	{
		JSONObject graphData = new JSONObject();
		try {
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId,null);
			if(cardId == -1){
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			// This count comes from DashboardUtil's entity counts under the "Users" key, not from
			// this class's getEntitiesCount. It is passed to riskScoreDistribution together with
			// the constant 10.
			int entitiesCount = DashboardUtil.getEntitiesCount().getInt("Users") ;
			JSONArray riskscoreDistributionDetails = DashboardUtil.riskScoreDistribution(cardId,new int[]{0} ,8, startTime, endTime,entitiesCount,10);
			
			graphData =  GraphDataHandler.prepareBarGraphData(riskscoreDistributionDetails,GraphDataHandler.barType1ColorAsc,rb.getString("ueba.dashboard.users.entity_risk_score_distribution"),rb.getString("ueba.dashboard.risk_score_range"),rb.getString("ueba.dashboard.count"),"rangeString","count","rangeString",new String[]{"rangeMin","rangemax"});
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	/**
	 * Unlike the other graph methods, this one does not resolve a cardId of -1 here. It passes the
	 * id to riskScoreGainDetail as received.
	 */
	public static JSONObject topTenEntitiesByRiskScoreGainGraph(long cardId,long startTime,long endTime,ADSResourceBundle rb)
	{
		JSONObject graphData = new JSONObject();
		try {
			// Sorting is by RISK_SCORE_GAIN descending, so the ten bars show the largest gains.
			// Bars are keyed by ENTITY_ID, not ENTRY_ID.
			String[] sortcolumn = {"RISK_SCORE_GAIN","ENTITY_NAME"};
			boolean[] isAsc = {false,true};
			   
			JSONObject hostTableColumns = hostTableandColumns();
			JSONArray topTenGainEntitiesDetails = DashboardUtil.riskScoreGainDetail((Table)hostTableColumns.get("table"),(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8,startTime,endTime,sortcolumn,isAsc,0,10);
			
			graphData = GraphDataHandler.prepareBarGraphData(topTenGainEntitiesDetails,GraphDataHandler.barType1ColorDsc,rb.getString("ueba.dashboard.users.top_user_by_riskscore_gain"),rb.getString("ueba.dashboard.users.user"),rb.getString("ueba.dashboard.risk_score_gain"),"ENTITY_NAME","RISK_SCORE_GAIN","ENTITY_ID",null);
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return graphData;
	}
	
	public static JSONObject anamolyCountTrendsData(Long cardId,long startTime, long endTime)
	{
		JSONObject trendsData = new JSONObject();
		
		try
		{
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(cardId,null);
			
			// Same -1 resolution as in the other card-based methods.
			if(cardId == -1){
				cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());
			}
			
			
			trendsData = DashboardUtil.anamolyCountTrendsData(cardId,new int[]{0} ,8, startTime, endTime);
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		
		return trendsData;
	}
	
	public static JSONObject usersRiskScoreAnamolyTrendsData(Long cardId,Long userId,long startTime, long endTime)
	{
		JSONObject trendsData = new JSONObject();
		
		try
		{
			// This is a plain pass-through: any -1 cardId reaches DashboardUtil unchanged.
			trendsData = DashboardUtil.entityAnamolyTrendsData(cardId,userId,startTime, endTime);
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		
		return trendsData;
	}
	
	
	public static JSONObject entitiesAnomaliesTableData(Long cardId,Long entityId,long startTime, long endTime,JSONObject tableInputParams,JSONObject tableNavigate,ClientRequest cReq)
	{
		JSONObject tableData = new JSONObject();
		
		try
		{
			// DashboardUtil takes the entity id first and the card id second, the reverse of this
			// method's parameter order.
			tableData = DashboardUtil.entityAnomaliesTableData(entityId,cardId,startTime,endTime,tableInputParams,tableNavigate, cReq );
					
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
				
		return tableData;
	}
	
	/**
	 * tableDataOnly selects between two calls. When true, distributionTableData returns only the
	 * rows of the DashboardUsersDistributionTable view for the given range. When false,
	 * distributionTablePopupData also receives the DASHBOARD_USERS_DISTRIBUTION_TABLE key for the
	 * full popup.
	 */
	public static JSONObject distributionTablePopup(Long cardId, String rangeString,long startTime, long endTime, JSONObject tableInputParams,JSONObject tableNavigate, boolean tableDataOnly, ClientRequest cReq)
	{
		JSONObject returnObject = new JSONObject();
		
		try
		{
			
			JSONObject hostTableColumns = hostTableandColumns();
			String tableviewid = "DashboardUsersDistributionTable";
			if(tableDataOnly){
				returnObject = DashboardUtil.distributionTableData((Table)hostTableColumns.get("table"),(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams,tableNavigate, cReq);
			}
			else {
				returnObject = DashboardUtil.distributionTablePopupData("DASHBOARD_USERS_DISTRIBUTION_TABLE",(Table)hostTableColumns.get("table"),(List<Column>)hostTableColumns.get("columnsList"),cardId,new int[]{0},8, rangeString, startTime, endTime, true, true, tableviewid, tableInputParams,tableNavigate, cReq);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}
	
	/**
	 * <p>
	 * 		Method to return the card details with threat count from ueba card catalog table 
	 * </p>
	 * 
	 * @param startTime - long
	 * @param endTime - long
	 * @param rb - Resource Bundle.
	 * 
	 * @return JSONArray
	 */
	static JSONArray cardsCounts(long startTime, long endTime,ADSResourceBundle rb)
	{
		JSONArray cardCountArray = new JSONArray();
		
		try {
			
			// These four resource keys are also the CARD_NAME values stored in UEBACardCatalog, so
			// they serve both as the query filter and as the bundle lookup.
			ArrayList<String> cardNamekeys = new ArrayList<>();
			cardNamekeys.add("ueba.cards.cardnames.over_all_anomaly_card");
			cardNamekeys.add("ueba.cards.cardnames.insider_threat_card");
			cardNamekeys.add("ueba.cards.cardnames.data_exfiltration_card");
			cardNamekeys.add("ueba.cards.cardnames.account_compromise_card");
		
			// fixed position of each card in the returned array
			Map<String, Integer> cardsMap = new HashMap<String, Integer>();
			
			// Each card keeps a fixed slot whatever order the catalog rows arrive in.
			cardsMap.put("ueba.cards.cardnames.over_all_anomaly_card", 0);
			cardsMap.put("ueba.cards.cardnames.insider_threat_card", 1);
			cardsMap.put("ueba.cards.cardnames.data_exfiltration_card", 2);
			cardsMap.put("ueba.cards.cardnames.account_compromise_card", 3);
		
			SelectQuery query = new SelectQueryImpl (Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), cardNamekeys.toArray(), SelectQuery.IN);
			query.setCriteria(criteria);

			DataObject dobj = CommonUtil.getPersistence().get(query);

			if(!dobj.isEmpty()){
				Iterator iter = dobj.getRows("UEBACardCatalog");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					JSONObject eachCard = new JSONObject();
					eachCard.put("CARD_ID", row.get("CARD_ID").toString());
					eachCard.put("CARD_NAME", rb.getString(row.get("CARD_NAME").toString()));
					// JSONArray.put(index, value) pads any gap with nulls. For example, if the
					// insider threat card (slot 1) arrives first, the array is [null, insider],
					// and the overall card later fills slot 0. If a card is missing from the
					// catalog, its slot stays null. getJSONObject then throws in the loop below,
					// and the array returns with THREAT_COUNT set only on the earlier cards.
					cardCountArray.put(cardsMap.get(row.get("CARD_NAME").toString()), eachCard);
				}
			}
			
			// The loop runs one history query per card, which is four queries when all catalog
			// rows are present.
			for(int i = 0; i < cardCountArray.length(); i++){
				JSONObject eachCard = cardCountArray.getJSONObject(i);
				
				SelectQuery selectQuery = new SelectQueryImpl (Table.getTable("UEBAUserCardHistory"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
				
				// Both ends of the ENTRY_DATE range are inclusive. ENTITY_TYPE 0 limits the rows
				// to the entity type this class treats as users.
				Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, SelectQuery.GREATER_EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, SelectQuery.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), eachCard.getString("CARD_ID"), SelectQuery.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), 0, SelectQuery.EQUAL));
				
				selectQuery.setCriteria(crit);

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				
				ArrayList<Long> entryIds = new ArrayList<Long>();

				if(!dataObject.isEmpty())
				{
					Iterator iter = dataObject.getRows("UEBAUserCardHistory");
					while(iter.hasNext())
					{
						Row row = (Row)iter.next();
						entryIds.add(Long.parseLong(row.get("ENTRY_ID").toString()));
					}
				}
				
				// The ENTRY_ID values of the card's history rows in the range go to
				// getAnomalyCountFromDB. When the card has no history rows, the list passed is
				// empty.
				eachCard.put("THREAT_COUNT", DashboardUtil.getAnomalyCountFromDB(entryIds));
			}
				
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return cardCountArray;
	}
	
	
	/**
	 * <p>
	 * 		Method to return User information like current/peak risk score details, name, email id etc. from corresponding UEBA TABLES using UEBA user id
	 * </p>
	 * 
	 * @param userId - Long
	 * @param cardId - Long
	 * @param startTime - long
	 * @param endTime - long
	 * @param rb - Resource Bundle.
	 * 
	 * @return JSONObject
	 */
	static JSONObject userOverview(Long userId, Long cardId, long startTime, long endTime, ADSResourceBundle rb)
	{
		JSONObject userOverview = new JSONObject(); 
		
		try {
			
			// The average covers only the selected card's history rows in the range.
			userOverview.put("CURRENT_RISK_SCORE", getAverageRiskScoreOfUser(userId, cardId, startTime, endTime));
			
			// If this helper fails it returns null. The getString call below then throws
			// NullPointerException, and the outer catch returns an overview holding only
			// CURRENT_RISK_SCORE.
			JSONObject peakRiskScores = getPeakRiskScoresOfUser(userId, cardId, startTime, endTime, rb);
			userOverview.put("PEAK_RISK_SCORE", peakRiskScores.getString("CURRENT_CARDS_PEAK_RISK_SCORE"));
			userOverview.put("CARDS_BASED_PEAK_RISK_SCORES", peakRiskScores.getJSONArray("CARDS_PEAK_RISK_SCORES"));
			
			
			SelectQuery query = new SelectQueryImpl (Table.getTable("UEBAUniqueEntitiesTable"));	
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"));
			query.addSelectColumn(Column.getColumn("UEBAADUserDetails", "NAME"));
			query.addSelectColumn(Column.getColumn("UEBAADUserDetails", "EMAIL_ID"));
			
			// The left join still returns a user with no matching UEBAADUserDetails row; EMAIL_ID
			// is then null.
			Join join = new Join("UEBAUniqueEntitiesTable", "UEBAADUserDetails",new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
			query.addJoin(join);
			
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), userId, SelectQuery.EQUAL);
			query.setCriteria(crit);				
			
			DataSet dataSet = null;
			Connection connection = null;
			try{
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				// Only the first row is read, since ENTITY_ID selects a single entity.
				if(dataSet.next()){
					String fullName = dataSet.getValue("ENTITY_NAME").toString();
					String domainName = dataSet.getValue("DOMAIN_NAME").toString();
					
					userOverview.put("DOMAIN", domainName);
					// An empty ENTITY_NAME is shown as "Unknown". DOMAIN is stored as read.
					if(fullName.length()==0)
						fullName = "Unknown";
					userOverview.put("NAME", fullName);
					// org.json removes the key when the value is null, so a user without an email
					// has no EMAIL_ID key at all.
					userOverview.put("EMAIL_ID", dataSet.getValue("EMAIL_ID"));
					userOverview.put("SOURCE", dataSet.getValue("SOURCE"));
				}
			}catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return userOverview;
	}
	
	/**
	 * <p>
	 * 		Method to return / calculate average risk score of user using UEBA card history table with the given entity id
	 * </p>
	 * 
	 * @param userId - long
	 * @param cardId - Long
	 * @param startTime - long
	 * @param endTime - long
	 * 
	 * @return long
	 */
	private static long getAverageRiskScoreOfUser(long userId, Long cardId, long startTime, long endTime) 
	{
		try
		{
			SelectQuery query = new SelectQueryImpl (Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"));
			
			// The filter keeps rows in the inclusive date range for this user, the selected card
			// and entity type 0.
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, SelectQuery.GREATER_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, SelectQuery.LESS_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), userId, SelectQuery.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, SelectQuery.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), 0, SelectQuery.EQUAL));
			
			query.setCriteria(crit);
			
			DataObject dobj = CommonUtil.getPersistence().get(query);
			
			double totalRiskScore = 0;
			
			// An empty result returns 0 at once, so the division below never has a zero count.
			if(dobj.isEmpty()) {
				return 0;
			}
			int count = 0;
			Iterator iter = dobj.getRows("UEBAUserCardHistory");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				// Stored scores are scaled by 100 before summing. For example, 0.456 and 0.5 add
				// up to about 95.6.
				totalRiskScore += Double.parseDouble(row.get("RISK_SCORE").toString())*100;
				count++;
			}
			
			// Continuing the example, 95.6 / 2 = 47.8, which floors to 47.
			return (long)Math.floor(totalRiskScore / count);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0;
	}
	
	
	/**
	 * <p>
	 * 		Method to return / calculate peak risk scores of user based on each of the individual cards using UEBA card history table with the given entity id
	 * </p>
	 * 
	 * @param userId - long
	 * @param cardId - Long
	 * @param startTime - long
	 * @param endTime - long
	 * @param rb - Resource Bundle.
	 * 
	 * @return JSONObject
	 */
	private static JSONObject getPeakRiskScoresOfUser(long userId, Long cardId,	long startTime, long endTime, ADSResourceBundle rb) 
	{   
		
		Connection connection = null;
		DataSet dataSet = null;
		
		try
		{		
			JSONObject returnVal = new JSONObject();
			// Stays 0 when the selected card has no history rows for the user in the range.
			int currentCardsPeakRiskScore = 0;
			 
			ArrayList<String> cardNamekeys = new ArrayList<>();
			cardNamekeys.add("ueba.cards.cardnames.over_all_anomaly_card");
			cardNamekeys.add("ueba.cards.cardnames.insider_threat_card");
			cardNamekeys.add("ueba.cards.cardnames.data_exfiltration_card");
			cardNamekeys.add("ueba.cards.cardnames.account_compromise_card");
		
			SelectQuery query = new SelectQueryImpl (Table.getTable("UEBACardCatalog"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));
			query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), cardNamekeys.toArray(), SelectQuery.IN);
			query.setCriteria(criteria);

			DataObject dobj = CommonUtil.getPersistence().get(query);
			JSONArray cardsArray = new JSONArray();
			
			// Every catalog card id, the selected one included, is kept for the IN filter of the
			// subquery.
			ArrayList<String> cardIds = new ArrayList<String>();
			
			if(!dobj.isEmpty()){
				
				Iterator iter = dobj.getRows("UEBACardCatalog");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					JSONObject eachCard = new JSONObject();
					
					cardIds.add(row.get("CARD_ID").toString());
					// The selected card is left out of cardsArray because its peak goes into
					// currentCardsPeakRiskScore instead. A null cardId throws here, and the method
					// returns null.
					if(cardId.compareTo(Long.parseLong(row.get("CARD_ID").toString())) != 0){
						eachCard.put(row.get("CARD_ID").toString(), row.get("CARD_NAME").toString());
						eachCard.put("CARD_ID", row.get("CARD_ID").toString());
						eachCard.put("CARD_NAME", rb.getString(row.get("CARD_NAME").toString()));
						// These defaults remain for any card that has no history row in the range.
						eachCard.put("LAST_UPDATE", "-");
						eachCard.put("RISK_SCORE", "0");
						cardsArray.put(eachCard);
					}
				}
			}
			
			// The alias separates the outer use of UEBAUserCardHistory from its use inside the
			// derived table.
			Table cardhistoryTable = Table.getTable("UEBAUserCardHistory", "cardhistoryTable");
			
			SelectQuery selectQuery= new SelectQueryImpl(cardhistoryTable);
			
			selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "CARD_ID"));
			selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "RISK_SCORE"));
			selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "LAST_UPDATE"));
			selectQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_ID"));
			
			// per-card maximum risk score of the user within the time range
			SelectQuery subQuery= new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			Column maxCol = Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum();
			maxCol.setColumnAlias("MAX");
			subQuery.addSelectColumn(maxCol);
			subQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
			
			List<Column> groupList = new ArrayList<Column>();
			
			groupList.add(Column.getColumn("UEBAUserCardHistory", "CARD_ID"));
			
			subQuery.setGroupByClause(new GroupByClause(groupList));
			
			Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, SelectQuery.GREATER_EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, SelectQuery.LESS_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), userId, SelectQuery.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardIds.toArray(), SelectQuery.IN));
			
			subQuery.setCriteria(crit);
			
			DerivedTable subTable=new DerivedTable("cardHistorySubTableSubQuery",subQuery);
			
			// Joining back on CARD_ID and the maximum value recovers the full rows holding each
			// peak, which gives access to LAST_UPDATE. The user and date filters are repeated so
			// that rows of other users with an equal score do not match.
			Criteria subqryJoinCriteria= new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(),"CARD_ID"),Column.getColumn(subTable.getTableAlias(),"CARD_ID"),SelectQuery.EQUAL);
			subqryJoinCriteria= subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(),"RISK_SCORE"),Column.getColumn(subTable.getTableAlias(),"MAX"),SelectQuery.EQUAL));
			subqryJoinCriteria= subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTITY_ID"), userId, SelectQuery.EQUAL));
			subqryJoinCriteria= subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTRY_DATE"), startTime, SelectQuery.GREATER_EQUAL));
			subqryJoinCriteria= subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(),"ENTRY_DATE"), endTime, SelectQuery.LESS_EQUAL));
			
			Join subqryJoin= new Join(cardhistoryTable,subTable,subqryJoinCriteria,Join.INNER_JOIN);
			
			selectQuery.addJoin(subqryJoin);
			
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			
			// The display format comes from DateTimeUtil. The formatter is built once and reused
			// for every row.
			SimpleDateFormat dateformat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
			
			// When several rows of one card tie at the maximum, each is read in turn, and the last
			// one read sets that card's values.
			while(dataSet.next())
			{
				
				// The card ids are compared as strings because DataSet values come back as
				// objects.
				if(dataSet.getValue("CARD_ID").toString().equals(String.valueOf(cardId))){
					// The cast truncates toward zero. For example, 0.876 × 100 = 87.6 becomes 87.
					currentCardsPeakRiskScore = (int)(Double.parseDouble(dataSet.getValue("RISK_SCORE").toString())*100);
				}
				else {
					for(int i = 0; i < cardsArray.length(); i++){
						JSONObject eachCard = cardsArray.getJSONObject(i);
						if(eachCard.getString("CARD_ID").equals(dataSet.getValue("CARD_ID").toString())){
								if(dataSet.getValue("LAST_UPDATE")!=null){
							        // LAST_UPDATE is read as milliseconds since the epoch, which
							        // is what the Date(long) constructor expects.
							        Date date = new Date(Long.parseLong(dataSet.getValue("LAST_UPDATE").toString()));
							        eachCard.put("LAST_UPDATE", dateformat.format(date) );
								}
								if(dataSet.getValue("RISK_SCORE") != null){
									int riskScore = (int)(Double.parseDouble(dataSet.getValue("RISK_SCORE").toString())*100);
									eachCard.put("RISK_SCORE", riskScore);
								}
						}
					}
				}
			}
			
			returnVal.put("CURRENT_CARDS_PEAK_RISK_SCORE", currentCardsPeakRiskScore);
			returnVal.put("CARDS_PEAK_RISK_SCORES", cardsArray);
			
			return returnVal;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		// Reached only after a logged failure. The connection is closed in finally before the
		// method returns.
		return null;
	}
	
	/**
	 * Counts rows of UEBAUniqueEntitiesTable with ENTITY_TYPE 0 whose IS_DELETED flag is false. It
	 * loads every matching row into a DataObject in order to size it. An empty result or a failure
	 * gives 0.
	 */
	public static int getEntitiesCount() 
	{
		try {
			Criteria criteria =  new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), 0, SelectQuery.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, SelectQuery.EQUAL));
			
			DataObject dobj =  CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			if(dobj.isEmpty()) {
				return 0;
			}
			return dobj.size("UEBAUniqueEntitiesTable");
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0;
	}
}
