/*
 * Lazily loads card configuration from the UEBACardCatalog and UEBACardDetails tables into four
 * static maps and answers lookups from them. Each getter checks its own map and, only when that
 * map is empty, calls populateStaticFields, which wipes and reloads all four maps together.
 * MODEL_ID sorts catalog rows into three kinds: null for ordinary cards, 0 for the heuristic card,
 * and any other value for model-bound anomaly cards. Each card's detail rows list the parents it
 * feeds. Lookups return null or -1 rather than throwing when data is absent or loading fails.
 */
package com.zoho.za.ueba.server.risk.riskutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CardUtils
{
     private CardUtils()  
     {

     }
     
     
     //<modelid, cardid>
     private static HashMap<Integer, Long> anomalyCatalogList = new HashMap<>();
     //<cardid, CardCatalogClass>
     public static Map<Long, CardCatalog> cardCatalogList = new HashMap<>();
     //<cardid, List of CardDetailsClass>
     private static HashMap<Long, ArrayList<CardDetails>> cardDetailsList = new HashMap<>();
     //<parentcardid, CardDetailsClass of the heuristic card>
     private static HashMap<Long, CardDetails> heuristicCardMap = new HashMap<>();
     /**
      * Set to the card id of a catalog row whose MODEL_ID is 0; if several such rows exist, the
      * last one read wins. clearCardLists does not reset it.
      */
     private static long heuristicID;


     public static long getHeuristicID()
     {
          return heuristicID;
     }

     /**
      * Returns the card id registered for a model, or -1 when the model is unknown or loading
      * fails; the int modelID is boxed to Integer to match the map's keys.
      */
     public static long getAnomalyValue(int modelID)
     {
          long anomalyValue = -1L;

          try
          {
               if(!anomalyCatalogList.isEmpty() || populateStaticFields())
               {
                    if(anomalyCatalogList.containsKey(modelID))
                    {
                    	 anomalyValue = anomalyCatalogList.get(modelID);
                    }
               }
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }

          return anomalyValue;
     }


     /**
      * Only catalog rows with a null MODEL_ID land in this map, so heuristic and model-bound card
      * ids give null.
      */
     public static CardCatalog getCardValues(long cardID)
     {
    	 CardCatalog cardValues = null;

          try
          {
               if(!cardCatalogList.isEmpty() || populateStaticFields())
               {
                    if(cardCatalogList.containsKey(cardID))
                    {
                    	cardValues = cardCatalogList.get(cardID);
                    }
               }
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }

          return cardValues;
     }

     
     /**
      * The key is the child card id, and the list holds one CardDetails per parent that card
      * feeds; ids with no detail rows give null.
      */
     public static List<CardDetails> getAllCardsForAnomaly(long cardID)
     {
          ArrayList<CardDetails> allCardsForAnomaly = null;

          try
          {
               if(!cardDetailsList.isEmpty() || populateStaticFields())
               {
                    if(cardDetailsList.containsKey(cardID))
                    {
                    	allCardsForAnomaly = cardDetailsList.get(cardID);
                    }
               }
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }

          return allCardsForAnomaly;
     }
     
     
     /**
      * An index outside the list throws IndexOutOfBoundsException, which the catch logs before
      * null is returned.
      */
     public static CardDetails getCardDetails(long cardID, int arrayIndex)
     {
    	 CardDetails cardForIndex = null;

          try
          {
               if(!cardDetailsList.isEmpty() || populateStaticFields())
               {
                    if(cardDetailsList.containsKey(cardID))
                    {
                    	 cardForIndex = cardDetailsList.get(cardID).get(arrayIndex);
                    }
               }
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }

          return cardForIndex;
     }


     /**
      * Keyed by parent card id, this returns the heuristic card's link to that parent; unlike the
      * other getters, it returns null on failure without logging.
      */
     public static CardDetails getHeuristicCardDetails(long cardID)
     {
    	 CardDetails card = null;

          try
          {
               if(!heuristicCardMap.isEmpty() || populateStaticFields())
               {
                    if(heuristicCardMap.containsKey(cardID))
                    {
                    	card = heuristicCardMap.get(cardID);
                    }
               }
               return card;
          }
          catch(Exception e)
          {
               return null;
          }
     }


     /**
      * Clears the maps first, so a reload never mixes old and new entries. Any completed pass
      * reports true, even when the catalog table is empty; the maps then stay empty, and the next
      * getter call loads again.
      */
     private static boolean populateStaticFields()
     { 
          clearCardLists();
          
          try
          {
               LogWriter.GENERAL.info("Inside CardUtils.populateStaticFields()");            

               DataObject dObj = CommonUtil.getPersistence().get("UEBACardCatalog",(Criteria) null);
                
               if(!dObj.isEmpty())
               {
                    Iterator<Row> iter = dObj.getRows("UEBACardCatalog");
                    
                    while(iter.hasNext())
                    {
                    	 // Reset for every row, so only a MODEL_ID 0 row routes its detail rows
                    	 // into heuristicCardMap.
                    	 boolean isHeuristic=false;;
                         Row row = iter.next();
                         long cardID = (Long) row.get("CARD_ID");
                         
                         if(row.get("MODEL_ID")==null)
                         {
                              CardCatalog card = new CardCatalog(cardID, ((Double) row.get("DECAY_FACTOR")).floatValue(),(Long) row.get("SESSION_PERIOD"),((Double)row.get("SESSION_DECAY_FACTOR")).floatValue(),((Double)row.get("RISK_SCORE_DENOM")).floatValue(),row.get("IS_CARD_GROUP")==null ? false : (Boolean)row.get("IS_CARD_GROUP"),(Boolean)row.get("TO_DISPLAY"));
                              cardCatalogList.put(cardID, card);
                         }
                         else if(((Integer)row.get("MODEL_ID")) == 0)
                         {
                              isHeuristic=true;
                              heuristicID=cardID;
                         }
                         else
                         {
                              int modelID=(Integer) row.get("MODEL_ID");
                              anomalyCatalogList.put(modelID, (Long) row.get("CARD_ID"));
                         }
                         
                         // Finds the detail rows whose CHILD_CARD_ID matches this card, whatever
                         // kind of catalog row it is.
                         Criteria crit = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardID, 0);
                         DataObject obj = CommonUtil.getPersistence().get("UEBACardDetails", crit);

                         if(!obj.isEmpty())
                         {
                              ArrayList<CardDetails> parentCardsList = new ArrayList<>();
                              Iterator<Row> childRows = obj.getRows("UEBACardDetails");
                              
                              while(childRows.hasNext())
                              {
                                   Row childRow = childRows.next();
                                   CardDetails parentCard = new CardDetails(((Double)childRow.get("WEIGHT")).floatValue(), ((Double)childRow.get("DECAY_FACTOR")).floatValue(), (Integer) childRow.get("MERGE_LOGIC"), (Long)childRow.get("PARENT_CARD_ID"));
                                   
                                   // Heuristic links are keyed by parent id, so two rows with the
                                   // same parent keep only the later one.
                                   if(isHeuristic)
                                   {
                                        heuristicCardMap.put((Long)childRow.get("PARENT_CARD_ID"), parentCard);
                                   }
                                   else
                                   {
                                        parentCardsList.add(parentCard);
                                   }
                              }
                              // Stored even when every row went to heuristicCardMap, which leaves
                              // an empty list for the heuristic card.
                              cardDetailsList.put(cardID, parentCardsList);
                         }
                    }
               }
               return true;
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
               // Any failure discards the partial load, so getters see either a full set of maps
               // or empty ones.
               clearCardLists();
               return false;
          }
     }

     /**
      * Swaps in new empty maps rather than clearing the old ones, so lists already handed to
      * callers keep their contents.
      */
     public static void clearCardLists()
     {
          try
          {
               anomalyCatalogList = new HashMap<>();
               cardDetailsList = new HashMap<>();
               cardCatalogList = new HashMap<>();
               heuristicCardMap = new HashMap<>();
          }
          catch(Exception e)
          {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
          }
     }
}
