/*
 * Turns mapped anomalies into per-entity risk sessions for each parent card, keeping the sessions
 * and the anomalies behind each session in shared static caches. computeRisk walks
 * AnomalyHandler.userCardAnomMapping and sends each anomaly to one of two paths. On the card-group
 * path the session score is the highest weighted anomaly score; on the card path each child card
 * adds the change in its weighted score. A session missing from cardLatestList is first looked up
 * as the latest UEBAUserCardHistory row, then expired, decayed or created fresh. cardsAsAnomalies
 * rebuilds the anomaly mapping from the cached sessions so a following computeRisk can score
 * further cards, and clearStaticFields resets all shared state.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.risk.riskutil.AnomalyMergeUtil;
import com.zoho.za.ueba.server.risk.riskutil.CardDetails;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.SessionDetails;
import com.zoho.za.ueba.server.risk.riskutil.SessionKeyClass;
import com.zoho.za.ueba.server.risk.riskutil.UserRiskKeyClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RiskScoreHandler {
	
    /**
     * Only static members are used, so instances are not needed.
     */
    private RiskScoreHandler() {}
    
	/**
	 * Latest session details per entity and parent card.
	 */
	public static Map<UserRiskKeyClass, SessionDetails> cardLatestList = new ConcurrentHashMap<>();
	/**
	 * Anomalies per session and child card, keyed as entryID_childCardID; values hold ID and
	 * SCORE, plus TIME, CARD_INDEX or MAPPER_ID depending on where they were built. The card path
	 * also stores a carried-over expired score under entryID_heuristicID.
	 */
	public static Map<String, JSONObject> cardAnomMapList = new ConcurrentHashMap<>();
	/**
	 * Session keys already turned into anomalies by cardsAsAnomalies; later calls skip them until
	 * clearStaticFields.
	 */
	private static List<UserRiskKeyClass> userCardList = new ArrayList<UserRiskKeyClass>();
	/**
	 * Sessions found expired when a newer anomaly arrived; each holds the old entry ID and old
	 * risk score, with the new anomaly's time as its last update.
	 */
	public static List<SessionDetails> expiredSessions = new ArrayList<SessionDetails>();
	/**
	 * Selects the mapper table read for active sessions: UEBACardCardMapper when true,
	 * UEBACardAnomalyMapper otherwise.
	 */
	public static boolean computeCards = false;

	/**
	 *	computeRisk method iterates over all the mapped anomalies and creates sessions of cards and also updates existing sessions.
	 *	
	 */
	
	public static boolean computeRisk() {

		try {
			
			// Entries are handled in the map's iteration order, and a later anomaly for the same
			// session sees whatever earlier ones left in the caches.
			for(Map.Entry<SessionKeyClass, JSONObject> anomaly : AnomalyHandler.userCardAnomMapping.entrySet()) {
			
				SessionKeyClass anomalyKeyValues = anomaly.getKey();
				JSONObject anomalyValues = anomaly.getValue();
				
				// CARD_INDEX picks which card to use for the child card ID; a missing CARD_INDEX
				// makes getInt throw, which ends the loop and returns false with the remaining
				// entries unprocessed.
				CardDetails currentCard = CardUtils.getCardDetails((Long)anomalyKeyValues.getChildCardID(),anomalyValues.getInt("CARD_INDEX"));
				
				if(currentCard == null) {
					continue;
				}
				
				LogWriter.RISK.fine("RiskScoreHandler computeRisk "+anomaly.toString());
				
				// Group parents keep the maximum weighted score; other parents sum weighted score
				// changes.
				if(CardUtils.getCardValues(currentCard.getParentCardID()).getIsCardGroup()) {
					computeRiskForCardGroup(anomalyKeyValues,anomalyValues,currentCard);
				} 
				else {
					computeRiskForCard(anomalyKeyValues,anomalyValues,currentCard);	
				}

			}
			
			LogWriter.RISK.finest("RiskScoreHandler computeRisk returning ->"+cardLatestList.toString()+"<->"+cardAnomMapList.toString());
			return true;

		}  catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;		
	}
	
	/**
	 * Updates the max-based session of the anomaly's entity for a card-group parent. The session
	 * score is the larger of the session's earlier score and this anomaly's
	 * score*weight/riskScoreDenom. For example, SCORE 80, weight 5 and denominator 100 give 4.0,
	 * which replaces a decayed 3.2. Exceptions are logged, and cache writes made before them stay.
	 */
	private static void computeRiskForCardGroup(SessionKeyClass anomalyKeyValues,JSONObject value,CardDetails currentCard) {
		try {

			// A fresh copy, so MAPPER_ID can be added and the object cached without touching the
			// caller's mapping entry.
			JSONObject anomalyValues = new JSONObject().put("ID", value.get("ID")).put("SCORE", value.get("SCORE")).put("TIME", value.get("TIME"));
			if(value.has("CARD_INDEX")) {
				anomalyValues.put("CARD_INDEX", value.get("CARD_INDEX"));
			}

			float sessionRiskScore = 0 , currentRiskScore;
			
			// One session per entity, entity type and parent card, whichever child card raised the
			// anomaly.
			UserRiskKeyClass userRiskKeyClass = new UserRiskKeyClass((Long)anomalyKeyValues.getEntityID(), (Integer)anomalyKeyValues.getEntityType(), (Long)anomalyKeyValues.getParentCardID());
			
			// Not cached yet: load the latest stored session from the database before merging.
			if(!cardLatestList.containsKey(userRiskKeyClass)) {
				
				Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"),anomalyKeyValues.getEntityID(),0);
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"),anomalyKeyValues.getParentCardID(),0));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"),anomalyKeyValues.getEntityType(),0));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "IS_LATEST"),true,0));
				DataObject dObj = CommonUtil.getPersistence().get("UEBAUserCardHistory", crit);

				long entryID ;	
				if(!dObj.isEmpty()) {

					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup dobj wasnt empty");
					Row row = dObj.getFirstRow("UEBAUserCardHistory");
					long entryDate = Long.parseLong(row.get("ENTRY_DATE").toString());
					
					// Hours left in the session period; see checkSessionExpiry.
					long hoursLapsed = checkSessionExpiry(entryDate,CardUtils.getCardValues((Long)anomalyKeyValues.getParentCardID()).getsessionPeriod(),anomalyValues.getLong("TIME"));

					//Session expired, create a new one
					if(hoursLapsed <= 0) {
						expiredSessions.add(new SessionDetails(Long.parseLong(row.get("ENTRY_ID").toString()),anomalyValues.getLong("TIME"),((Double)row.get("RISK_SCORE")).floatValue(), currentCard.getDecayFactor())); //To Update the expired session LAST_UPDATE
						// The expired session's score is not carried over: the new session starts
						// at 0 and takes this anomaly's weighted score in the max below.
						Row subRow = new Row("UEBAUserCardHistory");
				    	DataAccess.generateValues(subRow);
				    	entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
				    	userRiskKeyClass.setEntryDate((anomalyValues).getLong("TIME"));
					} 
					//Session still active, decay its score
					else{
					
						long lastUpdate = Long.parseLong(row.get("LAST_UPDATE").toString());
						// Use the larger of the stored decay factor and the card's.
						float decayFactor = ((Double)row.get("DECAY_FACTOR")).floatValue() >= currentCard.getDecayFactor() ? ((Double)row.get("DECAY_FACTOR")).floatValue() : currentCard.getDecayFactor();
						// Decay per hour, fractional. Score 4.0, factor 0.9 and 2.5 hours since
						// LAST_UPDATE give 4.0*0.9^2.5, about 3.07; Math.abs also decays when the
						// anomaly is older than LAST_UPDATE.
						sessionRiskScore = ((Double)row.get("RISK_SCORE")).floatValue() * (float) Math.pow(decayFactor, Math.abs(anomalyValues.getLong("TIME") -  lastUpdate )/3600000.0);
						LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup decay "+row.get("RISK_SCORE")+"<->"+decayFactor+"<->"+anomalyValues.getLong("TIME")+"<->"+lastUpdate);

						// Marks the key as an existing session and keeps its original entry date.
						userRiskKeyClass.setIsUpdate(true);
						userRiskKeyClass.setEntryDate(entryDate);
						LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup userRiskKeyClass setting update");
						entryID = Long.parseLong(row.get("ENTRY_ID").toString());

						String cardMapperTable = (computeCards ? "UEBACardCardMapper" : "UEBACardAnomalyMapper") ;
						
						crit = new Criteria(Column.getColumn(cardMapperTable, "ENTRY_ID"),entryID,0);
						DataObject obj = CommonUtil.getPersistence().get(cardMapperTable, crit);


						if(!obj.isEmpty()) {
							
							LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup obj wasnt empty");
							
							// Loads the session's stored anomalies into cardAnomMapList, then
							// checks whether this child card already contributed.
							if(loadCardAnomMap(obj, entryID,cardMapperTable) && cardAnomMapList.containsKey(entryID+"_"+anomalyKeyValues.getChildCardID())) {
								JSONObject prevAnom = cardAnomMapList.get(entryID+"_"+anomalyKeyValues.getChildCardID());
								float prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
								LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup prevScore->"+prevAnom.toString());
								// applyMerge decides whether the new score replaces the previous
								// one; when it does, the stored MAPPER_ID is kept on the new
								// value.
								if(AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), ((Double)anomalyValues.get("SCORE")).floatValue(), prevScore)) {
									if(prevAnom.has("MAPPER_ID")) {
										anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
									}
								}else {
				    				// Merge rejected: cache the session with its decayed score and
				    				// leave the previous anomaly in place.
				    				cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore, currentCard.getDecayFactor()));
				    				return;
				    				}
								}
							}
							else{
								LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup session was created without appropriate entry in child table");
								}
				    		}

					// The session keeps the higher of this weighted score and the decayed score.
					currentRiskScore = (((Double)anomalyValues.getDouble("SCORE")).floatValue())* currentCard.getWeight()/CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
					LogWriter.RISK.finest("RiskScoreHandler computeRiskForCardGroup score "+ Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
					if(sessionRiskScore < currentRiskScore) 									
					 {
						sessionRiskScore = currentRiskScore;
					 }
					
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup if "+sessionRiskScore);
				   }
				   else {
						// No history row: a new session with a generated ENTRY_ID, scored by this
						// anomaly alone and dated at its time.
						Row subRow = new Row("UEBAUserCardHistory");
						DataAccess.generateValues(subRow);
						LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup new entryID ->"+subRow.get("ENTRY_ID").toString());
						entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
						sessionRiskScore = (((Double)anomalyValues.getDouble("SCORE")).floatValue())* currentCard.getWeight()/CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
						userRiskKeyClass.setEntryDate((anomalyValues).getLong("TIME"));
				    }

				// Reached on the expired, accepted-merge and new paths; the anomaly becomes this
				// child card's entry in the session.
				cardAnomMapList.put(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
				LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup else "+sessionRiskScore);
				// The cached session takes this anomaly's time and the card's own decay factor,
				// even when the stored row's factor was larger.
				cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore, currentCard.getDecayFactor()));

			} else {
				
				float prevScore = 0;
				
				// Cached session: no database read and no decay; the cached score is compared
				// directly.
				SessionDetails sessionDetails = cardLatestList.get(userRiskKeyClass);
				LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup already in cache "+sessionDetails.toString());
								
				if(cardAnomMapList.containsKey(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID())) {
					JSONObject prevAnom = cardAnomMapList.get(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID());
					prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup prevScore->"+prevAnom.toString());
					// Merge rejected: the session stays unchanged.
					if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore)) {
						return;
					}
					if(prevAnom.has("MAPPER_ID")) {
						anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
					}
					cardAnomMapList.replace(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
				} else {
					cardAnomMapList.put(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
				}
				
				currentRiskScore = (Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue())* currentCard.getWeight()/CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();

				// Score, decay factor and last update each only rise here.
				if(sessionDetails.getRiskScore() < currentRiskScore) {
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup currentRiskScore "+currentRiskScore+" previous score "+prevScore);
					sessionDetails.updateRiskScore(currentRiskScore);
				}
				
				
				if(sessionDetails.getDecayFactor() < currentCard.getDecayFactor()) {
					sessionDetails.updateDecayFactor(currentCard.getDecayFactor());
	   			}

				if(sessionDetails.getLastUpDate() < anomalyValues.getLong("TIME")) {
					sessionDetails.updateLastUpDate(anomalyValues.getLong("TIME"));
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	
	/**
	 * Updates the additive session of the anomaly's entity for a parent card that is not a group.
	 * Each child card contributes (new score - its previous score)*weight/riskScoreDenom, clamped
	 * so the total stays at least 0. For example, session 2.0, previous 40, new 60, weight 5 and
	 * denominator 100 give 2.0 + 20*5/100 = 3.0. Exceptions are logged and stop the update.
	 */
	private static void computeRiskForCard(SessionKeyClass anomalyKeyValues,JSONObject value,CardDetails currentCard) {
		try {
			
			JSONObject anomalyValues = new JSONObject().put("ID", value.get("ID")).put("SCORE", value.get("SCORE")).put("TIME", value.get("TIME"));
			if(value.has("CARD_INDEX")) {
				anomalyValues.put("CARD_INDEX", value.get("CARD_INDEX"));
			}
			
			float sessionRiskScore = 0;
			
			UserRiskKeyClass userRiskKeyClass = new UserRiskKeyClass((Long)anomalyKeyValues.getEntityID(), (Integer)anomalyKeyValues.getEntityType(), (Long)anomalyKeyValues.getParentCardID());
			
			if(!cardLatestList.containsKey(userRiskKeyClass)) {
				
				Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"),anomalyKeyValues.getEntityID(),0);
				LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard parentcardID->"+anomalyKeyValues.getParentCardID());
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"),anomalyKeyValues.getParentCardID(),0));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"),anomalyKeyValues.getEntityType(),0));
				crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "IS_LATEST"),true,0));
				DataObject dObj = CommonUtil.getPersistence().get("UEBAUserCardHistory", crit);

				long entryID;
				float prevScore = 0;
				CardDetails cardDetails;
				if(!dObj.isEmpty()) {
					
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard dobj wasnt empty");
					Row row = dObj.getFirstRow("UEBAUserCardHistory");
					long entryDate = Long.parseLong(row.get("ENTRY_DATE").toString());
					long hoursLapsed = checkSessionExpiry(entryDate,CardUtils.getCardValues((Long)anomalyKeyValues.getParentCardID()).getsessionPeriod(),anomalyValues.getLong("TIME"));

					//Session expired, create a new one
					if(hoursLapsed <= 0) {
						expiredSessions.add(new SessionDetails(Long.parseLong(row.get("ENTRY_ID").toString()),anomalyValues.getLong("TIME"),((Double)row.get("RISK_SCORE")).floatValue(), currentCard.getDecayFactor())); //To Update the expired session LAST_UPDATE
				    	//generate a new entry id
						Row subRow = new Row("UEBAUserCardHistory");
				    	DataAccess.generateValues(subRow);
				    	entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
				    	
						cardAnomMapList.put(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
						// With heuristic card details, the expired score carries over as a
						// heuristic share: old score 0.5, heuristic weight 2 and denominator 100
						// give 0.5*2*100/100 = 1.0. A pseudo-anomaly with ID 0 records the raw old
						// score under the heuristic ID.
						cardDetails = CardUtils.getHeuristicCardDetails(currentCard.getParentCardID());														 
						if(cardDetails != null) {
							sessionRiskScore = (((Double)row.get("RISK_SCORE")).floatValue()* cardDetails.getWeight()  * 100 )/CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
							cardAnomMapList.put(entryID+"_"+CardUtils.getHeuristicID(), new JSONObject().put("ID", 0).put("SCORE", (((Double)row.get("RISK_SCORE")).floatValue())));
						}
						userRiskKeyClass.setEntryDate((anomalyValues).getLong("TIME"));
					} 
					
					//Session still active, decay its score
					else{
						long lastUpdate = Long.parseLong(row.get("LAST_UPDATE").toString());
						float decayFactor = ((Double)row.get("DECAY_FACTOR")).floatValue() >= currentCard.getDecayFactor() ? ((Double)row.get("DECAY_FACTOR")).floatValue() : currentCard.getDecayFactor();
						// Whole-hour decay: the millisecond difference is divided as a long, so 90
						// minutes counts as 1 hour and under an hour leaves the score undecayed.
						sessionRiskScore = ((Double)row.get("RISK_SCORE")).floatValue() * (float) Math.pow(decayFactor, Math.abs((((anomalyValues.getLong("TIME") -  lastUpdate)/(1000*60*60))))); 	
						LogWriter.RISK.finest("RiskScoreHandler computeRiskForCard decay "+row.get("RISK_SCORE")+"<->"+decayFactor+"<->"+anomalyValues.getLong("TIME")+"<->"+lastUpdate);
	
						userRiskKeyClass.setIsUpdate(true);
						userRiskKeyClass.setEntryDate(entryDate);
						LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard userRiskKeyClass setting update");
						entryID = Long.parseLong(row.get("ENTRY_ID").toString());
						
						String cardMapperTable = (computeCards ? "UEBACardCardMapper" : "UEBACardAnomalyMapper") ;

						crit = new Criteria(Column.getColumn(cardMapperTable, "ENTRY_ID"),entryID,0);
						DataObject obj = CommonUtil.getPersistence().get(cardMapperTable, crit);

						// No mapper rows: store the anomaly and the decayed score, then return
						// before the additive step, so this anomaly's weighted score is not added.
						if(obj.isEmpty()) {
							cardAnomMapList.put(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
							cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore, currentCard.getDecayFactor()));
			    			return;
						} else {
							LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard obj wasnt empty");
							// If loading fails no entry is stored for this anomaly, yet its full
							// score is still added below with prevScore 0.
							if(loadCardAnomMap(obj, entryID,cardMapperTable)) {
								if(cardAnomMapList.containsKey(entryID+"_"+anomalyKeyValues.getChildCardID())) {
									JSONObject prevAnom = cardAnomMapList.get(entryID+"_"+anomalyKeyValues.getChildCardID());
									prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
									LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard prevScore->"+prevAnom.toString());
									// Merge rejected: keep the decayed session score and the
									// previous anomaly.
									if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), ((Double)anomalyValues.get("SCORE")).floatValue(), prevScore)) {
										cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore, currentCard.getDecayFactor()));
										return;
									}
									if(prevAnom.has("MAPPER_ID")) {
										anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
									}
									cardAnomMapList.replace(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
								} else {									
									cardAnomMapList.put(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
								}
							}
						}
					}
					// Only the change from this child card's previous score is added, so a
					// replaced anomaly is not counted twice and a lower new score lowers the
					// session.
					sessionRiskScore += (((Double)anomalyValues.get("SCORE")).floatValue() - prevScore) * currentCard.getWeight() / CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom() ;
					LogWriter.RISK.finest("RiskScoreHandler computeRiskForCard score "+Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
					sessionRiskScore = sessionRiskScore > 0 ? sessionRiskScore : 0;
					LogWriter.RISK.fine("RiskScoreHandler computeRiskForCard is "+sessionRiskScore +" previous score = "+prevScore);

				} else {

					// No history row: new session with a generated ENTRY_ID, scored by this
					// anomaly alone.
					Row subRow = new Row("UEBAUserCardHistory");
					DataAccess.generateValues(subRow);
			    	LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard new entryID ->"+subRow.get("ENTRY_ID").toString());
			    	entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
			    	sessionRiskScore = (Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()) * currentCard.getWeight() / CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom() ;
			    	 cardAnomMapList.put(entryID+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
			    	LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard else "+sessionRiskScore);
			    	userRiskKeyClass.setEntryDate((anomalyValues).getLong("TIME"));

				}

				// Caches the session with the card's decay factor and this anomaly's time as last
				// update.
				cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore, currentCard.getDecayFactor()));

				} else {
				
				float prevScore = 0;
				
				// Cached session: the stored score is used without decay.
				SessionDetails sessionDetails = cardLatestList.get(userRiskKeyClass);
				LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard already in cache "+sessionDetails.toString());
				
				if(cardAnomMapList.containsKey(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID())) {
					JSONObject prevAnom = cardAnomMapList.get(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID());
					prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard prevScore->"+prevAnom.toString());
					if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore)) {
						return;
					}
					if(prevAnom.has("MAPPER_ID")) {
						anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
					}
					cardAnomMapList.replace(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
				} else {
					cardAnomMapList.put(sessionDetails.getEntryID()+"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
				}
				
				// Same delta rule against the cached score; unlike the group path, the clamped
				// result is always written, even when lower.
				sessionRiskScore = sessionDetails.getRiskScore() + (Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue() - prevScore) * currentCard.getWeight()/CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
				
				LogWriter.RISK.finest("RiskScoreHandler computeRiskForCardGroup 3 "+sessionDetails.getRiskScore() +"<->"+ Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+CardUtils.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
				LogWriter.RISK.fine("RiskScoreHandler computeRiskForCard "+sessionRiskScore +" prevscore "+prevScore);
				sessionRiskScore = sessionRiskScore > 0 ? sessionRiskScore : 0.0f;
				sessionDetails.updateRiskScore(sessionRiskScore);
				
				if(sessionDetails.getDecayFactor() < currentCard.getDecayFactor()) {
					sessionDetails.updateDecayFactor(currentCard.getDecayFactor());
				}
				
				if(sessionDetails.getLastUpDate() < anomalyValues.getLong("TIME")) {
					sessionDetails.updateLastUpDate(anomalyValues.getLong("TIME"));
				}
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}
	
	
	/**
	 * Copies each mapper row of a session into cardAnomMapList under entryID_CARD_ID, replacing
	 * any cached entry with that key. ID comes from CHILD_ENTRY_ID for the card-to-card mapper and
	 * from ANOMALY_ID otherwise; SCORE comes from ANOMALY_SCORE, along with the row's MAPPER_ID.
	 * On an exception it logs and returns false, leaving rows read before it cached.
	 */
	@SuppressWarnings("unchecked")
	private static boolean loadCardAnomMap(DataObject obj,long entryID,String cardMapperTable) {
		
		try {
			
			Iterator<Row> iter = obj.getRows(cardMapperTable);
			String columnName = "ANOMALY_ID";
			
			if(cardMapperTable.equals("UEBACardCardMapper")) {
				columnName = "CHILD_ENTRY_ID";
			}
			
			while(iter.hasNext()) {			
				Row row = iter.next();
				cardAnomMapList.put(entryID+"_"+row.get("CARD_ID") , new JSONObject().put("ID", row.get(columnName)).put("SCORE", row.get("ANOMALY_SCORE")).put("MAPPER_ID", Long.parseLong(row.get("MAPPER_ID").toString())));
			}			
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	
	/**
	 * Returns the session period minus the whole hours from entry date to anomaly time; callers
	 * treat 0 or less as expired. With a 24-hour period, 23.9 hours gives 1 (active) and exactly
	 * 24 hours gives 0 (expired). An anomaly before the entry date gives at least the period.
	 */
	private static long checkSessionExpiry(long timeInMillis,long sessionPeriod,long anomalyTime) {
	
		long diff = anomalyTime - timeInMillis;
		return sessionPeriod - (diff/(1000*60*60));
		
	}
	
	/**
	 * Replaces AnomalyHandler.userCardAnomMapping with a new insertion-ordered map built from
	 * cached sessions. For each card CardUtils.getAllCardsForAnomaly returns for a session's
	 * parent card, it adds an entry with the session's entry ID, risk score times 100 (0.35
	 * becomes 35), the card's list position as CARD_INDEX and the last update as TIME. This is the
	 * shape computeRisk reads. Exceptions return false without logging.
	 */
	@SuppressWarnings("unchecked")
	public static boolean cardsAsAnomalies() {
		try {
		
			AnomalyHandler.userCardAnomMapping = new LinkedHashMap<>();
			
			for(Map.Entry<UserRiskKeyClass, SessionDetails> mE : cardLatestList.entrySet()) {
				
				if(userCardList.contains(mE.getKey())) {
					continue;
				}
				
				// Keys are recorded before the card lookup, so a key whose lookup returns null is
				// not tried again.
				userCardList.add(mE.getKey());
				List<CardDetails> allCardsForAnomaly = CardUtils.getAllCardsForAnomaly((Long) mE.getKey().getParentCardID());
				
				if(allCardsForAnomaly == null) {
					LogWriter.RISK.finer("RiskScoreHandler computeRiskForCards allCardsForAnomaly was empty "+(Long) mE.getKey().getParentCardID());
					continue;
				}
				
				for(int cardItr = 0 ; cardItr < allCardsForAnomaly.size() ; cardItr ++ ) {
				
					 CardDetails currentCard = allCardsForAnomaly.get(cardItr);
					 // Key built from the entity, the listed card's parent card ID and this
					 // session's card ID.
					 SessionKeyClass sessKey = new SessionKeyClass((Long)mE.getKey().getEntityID(), (Integer)mE.getKey().getEntityType(), currentCard.getParentCardID(), (Long)mE.getKey().getParentCardID());				
					 AnomalyHandler.userCardAnomMapping.put(sessKey, new JSONObject().put("ID", mE.getValue().getEntryID()).put("SCORE", (mE.getValue().getRiskScore() * 100)).put("CARD_INDEX", cardItr).put("TIME", mE.getValue().getLastUpDate()));
				}
			}

			return true;
		
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Each shared collection is replaced by a new empty one and computeCards is turned off; code
	 * still holding the old collections keeps their contents.
	 */
	public static void clearStaticFields() {

		cardLatestList = new ConcurrentHashMap<>();
		cardAnomMapList = new ConcurrentHashMap<>();
		userCardList = new ArrayList<>();
		expiredSessions = new ArrayList<>();
		computeCards = false;
	
	}

}
