/*
 * Groups package-private enums that pair each constant with the string name of a support table or
 * of one of its columns, so code in this package can refer to those names through constants; each
 * enum keeps its string in a field its constructor sets once.
 */
package com.zoho.za.community.client;

public class SupportUtil {

	/**
	 * Supportrelated tables
	 *
	 */
	enum SupportTables
	{
		COMMUNITY_LOGIN("CommunityLogin"),
		SUPPORT_LINK ("SupportLinks"),
		HOME_CUSTOMIZATION ("HomeCustomization"),
		COMMUNITY_PROPERTIES ("CommunityProperties");
		String value;
		private SupportTables(String value)
		{
			this.value=value;
		}
	}
	/**
	 * fields in Community Login table
	 * 
	 */
	enum CommunityLoginColumns
	{
		EMAIL("EMAIL"),
		ID ("ID"),
		/**
		 * The stored name has no underscore, CREATEDTIME, the same spelling the populator sets on
		 * rows by literal string.
		 */
		CREATED_TIME ("CREATEDTIME");
		String value;
		private CommunityLoginColumns(String value)
		{
			this.value=value;
		}
	}
	/**
	 * fields in Support Links Table.
	 *
	 */
	enum SupportLinksColumns
	{
		PRODUCT_NAME("PRODUCT_NAME"),
		TAB_NAME ("TAB_NAME"),
		CUSTOM_TEXT ("CUSTOM_TEXT"),
		LINK ("LINK"),
		IMAGE_CHANGE ("IMAGE_CHANGE"),
		IMAGE_LINK("IMAGE_LINK"),
		IMAGE_POSITION ("IMAGE_POSITION"),
		BORDER_COLOR ("BORDER_COLOR"),
		TILE_LINK ("TILE_LINK"),
		TILE_LINK_REDIRECT ("TILE_LINK_REDIRECT");
		String value;
		private SupportLinksColumns(String value)
		{
			this.value=value;
		}
	}
	/**
	 * fields in Home Customization Table.
	 *
	 */
	enum HomeCustomizationColumns
	{
		PRODUCT_NAME("PRODUCT_NAME"),
		COMPONENT_NAME ("COMPONENT_NAME"),
		PARENT_COMPONENT ("PARENT_COMPONENT"),
		ROW_ORDER ("ROW_ORDER"),
		COLUMN_ORDER ("COLUMN_ORDER");
		String value;
		private HomeCustomizationColumns(String value)
		{
			this.value=value;
		}
	}
	/**
	 * fields in Community Properties Table.
	 *
	 */
	enum communityPropertiesColumns
	{
	
		PRODUCT_NAME ("PRODUCT_NAME"),
		KEY ("KEY"),
		VALUE ("VALUE");
		/**
		 * This enum keeps its name in a field called text rather than value, so callers read
		 * communityPropertiesColumns.KEY.text.
		 */
		String text;
		private communityPropertiesColumns(String text)
		{
			this.text=text;
		}
	}
	
	
}
