/*
 * Names the CommunityProperties table and its four columns as string constants, each paired with
 * an index that starts at 1 and follows declaration order; the private constructor keeps the class
 * from being instantiated.
 */
package com.zoho.za.communityclient.tables.support;

public final class COMMUNITYPROPERTIES{

	private COMMUNITYPROPERTIES()
    {
    }
    public static final String TABLE = "CommunityProperties";

	/**
     * PROPERTIES
     */

        /**
         * table column
         */
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final int PRODUCT_NAME_IDX = 1;


        /**
         * table column
         */
    public static final String KEY = "KEY";
    public static final int KEY_IDX = 2;


        /**
         * table column
         */
    public static final String VALUE = "VALUE";
    public static final int VALUE_IDX = 3;


        /**
         * table column
         */
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 4;


}
