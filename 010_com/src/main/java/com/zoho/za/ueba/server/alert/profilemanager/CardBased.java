/*
 * Holds a card-based alert profile's settings: the card, its name key, a risk score threshold and
 * a relational operator. All of them are loaded once from AlertProfileUtil's card details for the
 * row's ALERT_PROFILE_ID, and the setters can change the card, threshold and operator afterwards.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Level;

import org.json.JSONObject;

public class CardBased implements AlertProfileType {
	private final AlertProfileTypes type = AlertProfileTypes.CARD;
	private Long profileId;
	private Long cardId;
	/**
	 * contains name key of card object
	 */
	private String cardNameKey;
	private int riskScoreThreshold;
	private int relationalOperator;

	/**
	 * Any exception, such as a missing key in the card JSON, is logged and swallowed, so fields
	 * read before the failure keep their values and the rest stay null or zero.
	 */
	public CardBased(Row profileRow) {
		try {
			this.profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
			// The profile id must be read first because the card lookup is keyed on it.
			JSONObject profileCardObj = AlertProfileUtil.getProfileCardDetails(profileId);
			this.cardId = profileCardObj.getLong("CARD_ID");
			this.cardNameKey = profileCardObj.getString("CARD_NAME");
			this.riskScoreThreshold = profileCardObj.getInt("THRESHOLD_SCORE");
			this.relationalOperator = profileCardObj.getInt("RELATIONAL_OPERATOR");

			LogWriter.ALERT.log(Level.FINE, "CardBased AlertProfileType Created for alert profile {0}. Details: {1}",
					new Object[] { this.profileId, profileCardObj });

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	@Override
	public AlertProfileTypes type() {
		return type;
	}

	public Long getCardId() {
		return cardId;
	}

	public void setCardId(Long cardId) {
		this.cardId = cardId;
	}

	public int getRiskScoreThreshold() {
		return riskScoreThreshold;
	}

	public void setRiskScoreThreshold(int riskScoreThreshold) {
		this.riskScoreThreshold = riskScoreThreshold;
	}

	public int getRelationalOperator() {
		return relationalOperator;
	}

	public void setRelationalOperator(int relationalOperator) {
		this.relationalOperator = relationalOperator;
	}

	public String getCardNameKey() {
		return cardNameKey;
	}

}
