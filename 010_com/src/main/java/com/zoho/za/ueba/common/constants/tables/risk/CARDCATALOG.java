/*
 * Names the columns of the UEBACardCatalog table as string constants and adds fallback numbers, a
 * category value and card-name keys used with them; the private constructor keeps the class from
 * being instantiated.
 */
package com.zoho.za.ueba.common.constants.tables.risk;

public class CARDCATALOG {

    private CARDCATALOG() {
    }

    /**
     * Physical table name; the constants that follow up to TO_DISPLAY are its column names.
     */
    public static final String TABLE = "UEBACardCatalog";
    public static final String CARD_ID = "CARD_ID";
    public static final String CARD_NAME = "CARD_NAME";
    public static final String CARD_CATEGORY = "CARD_CATEGORY";
    public static final String SESSION_PERIOD = "SESSION_PERIOD";
    public static final String IS_CARD_GROUP = "IS_CARD_GROUP";
    public static final String HAS_CHANGED = "HAS_CHANGED";
    public static final String DECAY_FACTOR = "DECAY_FACTOR";
    public static final String SESSION_DECAY_FACTOR = "SESSION_DECAY_FACTOR";
    public static final String RISK_SCORE_DENOM = "RISK_SCORE_DENOM";
    public static final String MODEL_ID = "MODEL_ID";
    public static final String TO_DISPLAY = "TO_DISPLAY";

    // Wild card values for cards that are not present in card catalogue.
    public static final double RISK_SCORE_DENOM_WILDCARD_VALUE = 1.0;

    // Card Category
    public static final String CARD_CATEGORY_CUSTOM_CARD = "custom_card";

    // session period for cards that are not present in card catalogue.
    public static final int SESSION_PERIOD_DEFAULT = 24;
    /**
     * Fallback for the SESSION_DECAY_FACTOR column, declared beside the 24 fallback for
     * SESSION_PERIOD.
     */
    public static final double SESSION_DECAY_FACTOR_DEFAULT = 0.5;

    //card names
    public static final String OVER_ALL_ANOMALY_CARD_NAME_KEY = "ueba.cards.cardnames.over_all_anomaly_card";
    /**
     * These values are property-style keys that share the ueba.cards.cardnames. prefix, not the
     * card names themselves.
     */
    public static final String INSIDER_THREAT_CARD_NAME_KEY = "ueba.cards.cardnames.insider_threat_card";
    public static final String DATA_EXFILTRATION_CARD_NAME_KEY = "ueba.cards.cardnames.data_exfiltration_card";
    public static final String ACCOUNT_COMPROMISE_CARD_NAME_KEY = "ueba.cards.cardnames.account_compromise_card";
}
