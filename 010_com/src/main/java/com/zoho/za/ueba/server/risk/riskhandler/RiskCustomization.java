/*
 * Recomputes risk-score settings for catalog cards flagged as changed. It reads each changed card
 * and its child mappings into a directed graph, derives each parent's risk score denominator from
 * the child weights, and writes the denominators, weights and converted decay factors back to the
 * card tables. The steps share only that graph, which updateRiskScoreModule builds once and passes
 * along; denominators must be computed before the tables are written. Once the tables are saved
 * and the graph has any edge, matching history rows are marked not latest and an update record is
 * stored.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.graph.Edge;
import com.zoho.za.ueba.common.api.graph.GraphImpl;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.risk.riskutil.Card;
import com.zoho.za.ueba.server.risk.riskutil.CardMapperData;

import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;

public class RiskCustomization
{
	/**
	 * Only static methods are offered, so construction is blocked.
	 */
	private RiskCustomization() {}

	
	/**
	 * Runs the steps in order. Any exception, including a DataAccessException from
	 * updateRiskTables, is logged here and skips the remaining steps, so history rows are touched
	 * only after the tables were saved.
	 */
	public static void updateRiskScoreModule()
	{
		try
		{
			LogWriter.RISK.info("Update Risk Module started.");
			GraphImpl<Card> rscGraph = RiskCustomization.constructRSCGraph(RiskCustomization.getCardDetilsQuery());
			RiskCustomization.calculateRiskDenominator(rscGraph);
			RiskCustomization.updateRiskTables(rscGraph);
			// An empty graph skips closing history rows and recording the update. A graph reset
			// after a read failure in constructRSCGraph is empty, and so is one holding only
			// childless cards.
			if(rscGraph.edgesCount() > 0)
			{
				RiskCustomization.closeSessionsForRSC();
				// The vertex count includes child cards reached through mappings, not only the
				// changed cards.
				RiskCustomization.insertToRSCUpdateInfoTable(rscGraph.verticesCount());
			}
			LogWriter.RISK.info("Update Risk Module ended.");
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Clears IS_LATEST on the UEBAUserCardHistory rows matched by the IS_LATEST criteria, joined
	 * to UEBACardCatalog on CARD_ID. Failures are only logged, so the caller still writes the
	 * update record.
	 */
	private static void closeSessionsForRSC()
	{
		try
		{
			UpdateQuery query = new UpdateQueryImpl("UEBAUserCardHistory");
			query.setUpdateColumn("IS_LATEST", false);
			query.setCriteria(new Criteria(Column.getColumn("UEBAUserCardHistory","IS_LATEST"), true, 6));
			query.addJoin(new Join("UEBAUserCardHistory", "UEBACardCatalog", new String[] {"CARD_ID"}, new String[] {"CARD_ID"}, 1));
			CommonUtil.getPersistence().update(query);
			LogWriter.RISK.info("Existing sessions were closed.");
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * constructRSCGraph reads the result columns by position 1 to 8 in the order added here, so
	 * the select order must stay in step with it.
	 */
	private static SelectQuery getCardDetilsQuery()
	{
		Table cardCatalog = Table.getTable("UEBACardCatalog", "cardCatalog");
		Table childCardMapper = Table.getTable("UEBACardDetails", "childCardMapper");
		SelectQuery query = new SelectQueryImpl(cardCatalog);
		query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "CARD_ID"));
		query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "RISK_SCORE_DENOM"));
		query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"));
		query.addSelectColumn(Column.getColumn(cardCatalog.getTableAlias(), "IS_CARD_GROUP"));
		query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "CHILD_CARD_ID"));
		query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "WEIGHT_CLIENT"));
		query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "DECAY_FACTOR_CLIENT"));
		query.addSelectColumn(Column.getColumn(childCardMapper.getTableAlias(), "IS_DELETED"));
		Criteria criteria = new Criteria(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"), true, 0);
		query.setCriteria(criteria);
		// Each catalog card joins to the detail rows whose PARENT_CARD_ID is that card.
		query.addJoin(new Join(cardCatalog, childCardMapper, new String[] {"CARD_ID"}, new String[] {"PARENT_CARD_ID"}, 1));
		query.addSortColumn(new SortColumn(Column.getColumn(cardCatalog.getTableAlias(), "HAS_CHANGED"), false));
		return query;
	}
	
	/**
	 * Adds an edge from each parent card to each child card, carrying the client weight, client
	 * decay and deleted flag as the edge weight.
	 */
	private static GraphImpl<Card> constructRSCGraph(SelectQuery query)
	{	
		GraphImpl<Card> rscGraph = new GraphImpl<Card>(true);
		try
		{
			Connection connection = null;
			DataSet dataset = null;
			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				while(dataset.next())
				{
					Integer cardId = Integer.parseInt(dataset.getAsString(1));
					Double rcDenom = Double.parseDouble(dataset.getAsString(2));
					Boolean hasChanged = dataset.getAsBoolean(3);
					Boolean isCardGroup = dataset.getAsBoolean(4);
					
					// A null child id means the row carries no mapping, so only the parent vertex
					// and its fields are recorded.
					if(dataset.getAsString(5) == null)
					{
						rscGraph.optVertex(new Card(cardId)).setFields(rcDenom, isCardGroup, hasChanged);
						continue;
					}
					Integer childCardId = Integer.parseInt(dataset.getAsString(5));
					Double weight = Double.parseDouble(dataset.getAsString(6));
					Double decay = Double.parseDouble(dataset.getAsString(7));
					Boolean isDeleted = dataset.getAsBoolean(8);
					
					Card card = new Card(cardId);
					// Fields and edges attach to the vertex the graph returns, so repeated rows
					// for one parent keep updating the same card.
					card = rscGraph.optVertex(card);
					card.setFields(rcDenom, isCardGroup, hasChanged);
					
					Card childCard = new Card(childCardId);
					childCard = rscGraph.optVertex(childCard);
					CardMapperData cardMapping = new CardMapperData(weight, decay, isDeleted);
					
					rscGraph.addEdgeWithVertex(card, childCard, cardMapping);
				}
			}
			catch(Exception e)
			{
				LogWriter.RISK.severe(LogWriter.getStackTrace(e));
				// Any read or parse failure, such as a null denominator, discards the partial
				// graph, so the later steps see an empty graph and write nothing.
				rscGraph = new GraphImpl<Card>(true);
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			LogWriter.RISK.info("Construction of Risk score customization model completed.");
			LogWriter.RISK.fine("Constructed Model Cards:" + rscGraph.getVertices());
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
		return rscGraph;
	}
	
	/**
	 * For each changed card with children, takes the largest weight for a card group or the sum of
	 * weights otherwise, then scales by 100. The result is stored on the card for
	 * updateRiskTables.
	 */
	private static void calculateRiskDenominator(GraphImpl<Card> rscGraph)
	{
		try
		{
			Iterator<Card> vertices = rscGraph.getVertices().iterator();
			while(vertices.hasNext())
			{
				Card card = (Card) vertices.next();
				if(rscGraph.adjacentVerticesCount(card) > 0 && card.hasChanged())//leaf or childless parent should be excluded to avoid generation of NaN & changes need to be done
				{
					Double riskScoreDenom = 0.0;
					Iterator<Edge<Card>> edges = rscGraph.getEdges(card).iterator();
					while(edges.hasNext())
					{
						Edge<Card> edge = edges.next();
						CardMapperData cardMapping = (CardMapperData) edge.getWeight();
						// Deleted mappings add nothing, so a card whose every mapping is deleted
						// gets a denominator of 0.
						if(cardMapping.isDeleted())
						{
							continue;
						}
						Double weight = cardMapping.getWeight();
						if(card.isCardGroup())
						{
							if(riskScoreDenom<weight)
							{
								riskScoreDenom = weight;
							}
						}
						else
						{
							riskScoreDenom += weight;
						}
					}
					// Example: non-deleted weights 0.2, 0.5 and 0.3 give 1.0 * 100 = 100 for a
					// plain card, but 0.5 * 100 = 50 for a card group.
					riskScoreDenom *= 100.0;
					card.setRiskScoreDenom(riskScoreDenom);
				}
			}
			LogWriter.RISK.info("Risk score denominator calculation for customized model were done.");
			LogWriter.RISK.fine("Updated Model Model Cards:" + rscGraph.getVertices());
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Loads the changed catalog rows with their mappings into one DataObject, edits the rows in
	 * memory for each qualifying vertex, and saves everything in one update. A DataAccessException
	 * goes to the caller.
	 */
	private static void updateRiskTables(GraphImpl<Card> rscGraph) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "CARD_ID"));		//No I18N
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "RISK_SCORE_DENOM"));		//No I18N
		query.addSelectColumn(Column.getColumn("UEBACardCatalog", "HAS_CHANGED"));		//No I18N
		
		query.addSelectColumn(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"));		//No I18N
		query.addSelectColumn(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"));		//No I18N
		query.addSelectColumn(Column.getColumn("UEBACardDetails", "WEIGHT"));		//No I18N
		query.addSelectColumn(Column.getColumn("UEBACardDetails", "DECAY_FACTOR"));		//No I18N
		
		query.setCriteria(new Criteria(Column.getColumn("UEBACardCatalog", "HAS_CHANGED"), true, 0));		//No I18N
		query.addJoin(new Join("UEBACardCatalog", "UEBACardDetails", new String[] {"CARD_ID"}, new String[] {"PARENT_CARD_ID"}, 1));		//No I18N
		DataObject dobj = CommonUtil.getPersistence().get(query);
		
		// With no changed catalog rows loaded, nothing is written.
		if(!dobj.isEmpty())
		{
			// A missing or non-numeric system parameter throws here, before any row is edited.
			double minDF = Double.parseDouble(GeneralUtil.getSysParams("MIN_RS_DECAY_FACTOR"));
			
			Iterator<Card> cards = rscGraph.getVertices().iterator();
			while(cards.hasNext())
			{
				Card card = cards.next();
				if(rscGraph.adjacentVerticesCount(card) > 0 && card.hasChanged())//leaf or childless parent should be excluded to avoid generation of NaN & changes need to be done
				{
					Criteria crit = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), card.getCardID(), 0);
					Row updateRow = dobj.getRow("UEBACardCatalog", crit);
					updateRow.set("RISK_SCORE_DENOM", card.getRiskScoreDenom());
					// Clearing the flag keeps this card out of the next run, whose queries select
					// only changed cards.
					updateRow.set("HAS_CHANGED", false);
					dobj.updateRow(updateRow);
					LogWriter.RISK.log(Level.FINE, "cardUpdateRow: {0}", updateRow.toString());
					
					Iterator<Edge<Card>> edges = rscGraph.getEdges(card).iterator();
					while(edges.hasNext())
					{
						Edge<Card> edge = edges.next();
						CardMapperData cardMapping = (CardMapperData) edge.getWeight();
						// The detail row is found by the edge's parent and child ids, matching how
						// constructRSCGraph built the edge.
						Criteria innerCrit = new Criteria(Column.getColumn("UEBACardDetails", "PARENT_CARD_ID"), edge.getVertex1().getCardID(), 0);
						innerCrit = innerCrit.and(new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), edge.getVertex2().getCardID(), 0));
						Row innerRow = dobj.getRow("UEBACardDetails", innerCrit);
						if(cardMapping.isDeleted())
						{
							dobj.deleteRow(innerRow);
							LogWriter.RISK.log(Level.FINE, "cardMappingDeleteRow: {0}", innerRow.toString());
						}
						else
						{
							innerRow.set("WEIGHT", cardMapping.getWeight());
							// Maps a client decay of 0 to 100 onto 1 down to minDF. Example with
							// minDF 0.5: client 100 gives 0.5, client 40 gives 0.5 + 60 * 0.5 /
							// 100 = 0.8, and client 0 gives 1.0.
							innerRow.set("DECAY_FACTOR", minDF + ((100 - cardMapping.getDecayFactor()) * (1-minDF)/100));
							dobj.updateRow(innerRow);
							LogWriter.RISK.log(Level.FINE, "cardMappingUpdateRow: {0}", innerRow.toString());
						}
					}
				}
			}
			// All catalog and detail edits are saved together in this single call.
			CommonUtil.getPersistence().update(dobj);
		}
		LogWriter.RISK.info("Customized risk score Model/values updation to DB completed.");
	}
	
	/**
	 * Adds one RSCUpdateInfo row with the current time in milliseconds and the given card count.
	 * Errors are only logged.
	 */
	private static void insertToRSCUpdateInfoTable(Integer cardsCount) //Logging RS Update Info
	{
		try
		{
			DataObject dobj = DataAccess.constructDataObject();
			Row newRow = new Row("RSCUpdateInfo");		//NO I18N
			newRow.set("UPDATED_TIME", System.currentTimeMillis());		//NO I18N
			newRow.set("CARDS_COUNT", cardsCount);		//NO I18N
			dobj.addRow(newRow);
			DataAccess.add(dobj);
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Copies WEIGHT into WEIGHT_CLIENT and sets DECAY_FACTOR_CLIENT from DECAY_FACTOR through the
	 * database function DECAY_TO_DECAY_CLIENT, which receives the minimum decay factor as its
	 * second argument. No criteria is set, so every UEBACardDetails row is updated; errors are
	 * only logged.
	 */
	public static void populateRSCClientColumns()
	{	
		try
		{
			UpdateQuery query = new UpdateQueryImpl("UEBACardDetails");		//No I18N
			Column decayColumn = Column.createFunction("DECAY_TO_DECAY_CLIENT", Column.getColumn("UEBACardDetails", "DECAY_FACTOR"), Double.parseDouble(GeneralUtil.getSysParams("MIN_RS_DECAY_FACTOR")));		//No I18N
			decayColumn.setType(6);
			query.setUpdateColumn("WEIGHT_CLIENT", Column.getColumn("UEBACardDetails", "WEIGHT"));		//No I18N
			query.setUpdateColumn("DECAY_FACTOR_CLIENT", decayColumn);		//No I18N
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			LogWriter.RISK.severe(LogWriter.getStackTrace(e));
		}
	}
}
