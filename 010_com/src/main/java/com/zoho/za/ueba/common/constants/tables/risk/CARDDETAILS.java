/*
 * Names the columns of the UEBACardDetails table, which links a parent card ID to a child card ID
 * with weights and decay factors, and gives the defaults used when a card has no row there.
 */
package com.zoho.za.ueba.common.constants.tables.risk;

public class CARDDETAILS {

    private CARDDETAILS() {
    }

    /**
     * Physical table name; the constants after it up to IS_NEW are its column names.
     */
    public static final String TABLE = "UEBACardDetails";
    public static final String PARENT_CARD_ID = "PARENT_CARD_ID";
    public static final String CHILD_CARD_ID = "CHILD_CARD_ID";
    public static final String WEIGHT = "WEIGHT";
    public static final String WEIGHT_CLIENT = "WEIGHT_CLIENT";
    public static final String DECAY_FACTOR = "DECAY_FACTOR";
    public static final String DECAY_FACTOR_CLIENT = "DECAY_FACTOR_CLIENT";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String MERGE_LOGIC = "MERGE_LOGIC";
    public static final String IS_NEW = "IS_NEW";
    public static final int MERGE_LOGIC_DEFAULT = 1;

    //Wild card values for cards that are not present in card details.
    public static final double WEIGHT_WILDCARD_VALUE = 0.0;
    public static final double DECAY_FACTOR_WILDCARD_VALUE = 0.0;
    /**
     * Unlike the weight and decay-factor fallbacks, which are 0.0, the client decay factor falls
     * back to 100; the int literal widens to 100.0.
     */
    public static final double DECAY_FACTOR_CLIENT_WILDCARD_VALUE = 100;
}
