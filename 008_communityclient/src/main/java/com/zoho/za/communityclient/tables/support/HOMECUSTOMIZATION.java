/*
 * Names the HomeCustomization table and its seven columns as string constants, each paired with an
 * index from 1 to 7 in declaration order; the class holds only constants and its private
 * constructor blocks instantiation.
 */
package com.zoho.za.communityclient.tables.support;

public final class HOMECUSTOMIZATION{

	private HOMECUSTOMIZATION()
    {
    }
    public static final String TABLE = "HomeCustomization";

        /**
         * table column
         */
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final int PRODUCT_NAME_IDX = 1;


        /**
         * table column
         */
    public static final String COMPONENT_NAME = "COMPONENT_NAME";
    public static final int COMPONENT_NAME_IDX = 2;


        /**
         * table column
         */
    public static final String PARENT_COMPONENT = "PARENT_COMPONENT";
    public static final int PARENT_COMPONENT_IDX = 3;


        /**
         * table column
         */
    public static final String ROW_ORDER = "ROW_ORDER";
    public static final int ROW_ORDER_IDX = 4;


        /**
         * table column
         */
    public static final String COLUMN_ORDER = "COLUMN_ORDER";
    public static final int COLUMN_ORDER_IDX = 5;


        /**
         * table column
         */
    public static final String CREATEDTIME = "CREATEDTIME";
    /**
     * CREATEDTIME sits at 6 and DESCRIPTION at 7, so a column inserted between them must shift the
     * later index so the numbering stays contiguous.
     */
    public static final int CREATEDTIME_IDX = 6;


        /**
         * table column
         */
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 7;


}
