/*
 * Collects card maps in a static list and checks each, in one pass, against every card-based alert
 * profile, queuing an AlertMap with AlertProcessor for each match. A card matches when its entity
 * passes the profile's entity filter, its CARD_ID equals the profile's card id, its RISK_SCORE
 * reaches the profile threshold, and Elasticsearch holds no alert yet for that profile and
 * SESSION_ENTRY_ID. parseCards logs and resets its counters, then replaces the list, so cards must
 * be added with addCardMap before each call.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfile;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileType;
import com.zoho.za.ueba.server.alert.profilemanager.CardBased;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.elasticsearch.index.query.BoolQueryBuilder;

public class AlertCardParser {

	/**
	 * Static buffer of pending cards, replaced with an empty list after every parseCards run.
	 */
	public static List<Map<String, Object>> cardsDataList = new ArrayList<>();

	private static AtomicLong cardAlertsCount = new AtomicLong(0);
	private static AtomicLong cardsToProfileCount = new AtomicLong(0);
	private static AtomicLong parseTime = new AtomicLong(0);

	public static void addCardMap(Map<String, Object> cardMap){
			cardsDataList.add(cardMap);
	}

	public static void parseCards() {

		Map<Long, AlertProfile> alertProfiles = AlertProfileManager.getInstance().cardAlertProfiles;

		// Every card is paired with every profile, and each pair counts toward
		// cardsToProfileCount.
		for(Map<String, Object> cardMap : cardsDataList)

			alertProfiles.forEach((profileId, alertProfile) -> {

				cardsToProfileCount.incrementAndGet();

				long start = System.nanoTime() ;
				parseCard(cardMap, alertProfile);
				parseTime.addAndGet(System.nanoTime() - start);

			});

		LogWriter.ALERT.log(Level.INFO, "AlertCardParser completed. Triggerd Card Alerts count : {0}"
				,cardAlertsCount.getAndSet(0));

		LogWriter.ALERT.log(Level.INFO, "AlertCardParser Statistics. Cards/SessionEntries count:{0}, Cards/SessionEntries to Profile Count:{1} parsing time:{2} ns"
				,new Object[]{cardsDataList.size(), cardsToProfileCount.getAndSet(0), parseTime.get()});

		// Cards per second is the card count times 1e9 divided by parse nanoseconds; the guard
		// avoids dividing by zero.
		if(parseTime.get() > 0)
			LogWriter.ALERT.log(Level.INFO, "AlertCardParser Statistics. Cards/SessionEntries per second : {0}"
					,(cardsDataList.size() * 1000000000L) / parseTime.getAndSet(0));

		cardsDataList = new ArrayList<>();

	}

	private static boolean parseCard(Map<String, Object> cardMap, AlertProfile alertProfile){

		// The card map must hold a Long under ENTITY_ID and an Integer under ENTITY_TYPE for these
		// casts.
		Long entityId = (Long) cardMap.get("ENTITY_ID");
		Integer entityType = (Integer) cardMap.get("ENTITY_TYPE");

		if(!entityCheck(alertProfile, entityId, entityType))
			return false;

		AlertProfileType alertProfileType =  alertProfile.getAlertProfileType();

		// Profiles from cardAlertProfiles are cast to CardBased without a type check.
		boolean isAlert = isAlert((CardBased) alertProfileType, cardMap);

		if(!isAlert)
			return false;

		// Runs after the in-memory checks, so the Elasticsearch query is made only for cards that
		// otherwise match.
		if(isAlreadyAlertCreated(alertProfile.getProfileId(), (Long) cardMap.get("SESSION_ENTRY_ID"))){
			LogWriter.ALERT.log(Level.INFO, "Alert For Alertprofile :{0}, SessionEntryId :{1} already created"
					,new Object[]{alertProfile.getProfileId(), cardMap.get("SESSION_ENTRY_ID")});
			return false;
		}

		AlertMap alertMap = new AlertMap();

		alertMap.put("THRESHOLD_RISK_SCORE", ((CardBased) alertProfileType).getRiskScoreThreshold());
		alertMap.setProfileId(alertProfile.getProfileId());

		// The card fields are copied after the threshold, so a card key with the same name would
		// replace it.
		alertMap.putAll(cardMap);

		AlertProcessor.getInstance().addAlert(alertMap);

		cardAlertsCount.incrementAndGet();

		LogWriter.ALERT.log(Level.INFO, "Alert found for a card {0} for the profile {1}({2})"
				,new Object[]{cardMap.toString(), alertProfile.getProfileName(), alertProfile.getProfileId()});

		return true;
	}

	private static boolean entityCheck(AlertProfile alertProfile, Long entityId, Integer entityType) {
		return (alertProfile.getEntityGroups().contains(entityType) || alertProfile.getEntityList().contains(entityId));
	}

	public static boolean isAlert(CardBased cardData, Map<String, Object> cardMap) {
		// With a threshold of 70, a RISK_SCORE of 70 or more alerts and 69 does not.
		return (cardData.getCardId().equals(cardMap.get("CARD_ID")) && cardData.getRiskScoreThreshold() <= (Integer) cardMap.get("RISK_SCORE"));
	}

	/**
	 * Counts documents in indices matching ueba_alerts_* that have both terms; size 0 returns no
	 * documents, only the total.
	 */
	public static boolean isAlreadyAlertCreated(Long profileId, Long sessionEntryId) {

		ESRetriever esRetriever = new ESRetriever("ueba_alerts_*");

		BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermQueryBuilder("ALERT_PROFILE_ID", profileId));

		query.must(ESQueryUtil.getTermQueryBuilder("SESSION_ENTRY_ID", sessionEntryId));

		esRetriever.setQuery(query);

		esRetriever.setSize(0);

		esRetriever.executeWithRetry();

		return esRetriever.getTotalHits() > 0;
	}

}
