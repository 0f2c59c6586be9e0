/*
 * Names the SupportLinks table and its thirteen columns as string constants, each paired with an
 * index running from 1 to 13 in declaration order. The class carries only constants, and its
 * private constructor blocks instantiation.
 */
package com.zoho.za.communityclient.tables.support;

public final class SUPPORTLINKS{

	private SUPPORTLINKS()
    {
    }
    public static final String TABLE = "SupportLinks";

	/**
     * LINKS
     */

        /**
         * table column
         */
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final int PRODUCT_NAME_IDX = 1;


        /**
         * table column
         */
    public static final String TAB_NAME = "TAB_NAME";
    public static final int TAB_NAME_IDX = 2;


        /**
         * table column
         */
    public static final String CUSTOM_TEXT = "CUSTOM_TEXT";
    public static final int CUSTOM_TEXT_IDX = 3;


        /**
         * table column
         */
    public static final String LINK = "LINK";
    public static final int LINK_IDX = 4;


        /**
         * table column
         */
    public static final String IMAGE_CHANGE = "IMAGE_CHANGE";
    /**
     * The image columns IMAGE_CHANGE through IMAGE_POSITION take indexes 5 to 8; inserting a
     * column among them shifts every later index up to DESCRIPTION at 13.
     */
    public static final int IMAGE_CHANGE_IDX = 5;


        /**
         * table column
         */
    public static final String IMAGE_CLASS = "IMAGE_CLASS";
    public static final int IMAGE_CLASS_IDX = 6;


        /**
         * table column
         */
    public static final String IMAGE_LINK = "IMAGE_LINK";
    public static final int IMAGE_LINK_IDX = 7;


        /**
         * table column
         */
    public static final String IMAGE_POSITION = "IMAGE_POSITION";
    public static final int IMAGE_POSITION_IDX = 8;


        /**
         * table column
         */
    public static final String BORDER_COLOR = "BORDER_COLOR";
    public static final int BORDER_COLOR_IDX = 9;


        /**
         * table column
         */
    public static final String TILE_LINK = "TILE_LINK";
    public static final int TILE_LINK_IDX = 10;


        /**
         * table column
         */
    public static final String TILE_LINK_REDIRECT = "TILE_LINK_REDIRECT";
    public static final int TILE_LINK_REDIRECT_IDX = 11;


        /**
         * table column
         */
    public static final String CREATEDTIME = "CREATEDTIME";
    /**
     * CREATEDTIME has index 12 here but 4 in COMMUNITYPROPERTIES and 6 in HOMECUSTOMIZATION, so
     * the index constant must come from the class of the table being read.
     */
    public static final int CREATEDTIME_IDX = 12;


        /**
         * table column
         */
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 13;


}
