/*
 * Holds enums that map table and column constants to their stored string names, plus a filter that
 * keeps only announcement topics from a JSON topic list. The filter parses the input text,
 * collects matching topics, and returns a fresh parse of the same text with the list and its count
 * replaced.
 */
package com.zoho.za.community.client;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportUtil {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SupportUtil.class.getName());
	enum SupportTables {

		COMMUNITY_LOGIN("CommunityLogin"),
		SUPPORT_LINK("SupportLinks"),
		HOME_CUSTOMIZATION("HomeCustomization"),
		COMMUNITY_PROPERTIES("CommunityProperties");

		String value;

		SupportTables (String value) {
			this.value = value;
		}
	}

	enum CommunityLoginColumns {

		EMAIL("EMAIL"),
		ID("ID"),
		CREATED_TIME("CREATEDTIME");

		String value;

		CommunityLoginColumns(String value) {
			this.value = value;
		}
	}

	enum SupportLinksColumns {

		PRODUCT_NAME("PRODUCT_NAME"),
		TAB_NAME ("TAB_NAME"),
		CUSTOM_TEXT("CUSTOM_TEXT"),
		LINK("LINK"),
		IMAGE_CHANGE("IMAGE_CHANGE"),
		IMAGE_LINK("IMAGE_LINK"),
		IMAGE_POSITION("IMAGE_POSITION"),
		BORDER_COLOR("BORDER_COLOR"),
		TILE_LINK("TILE_LINK"),
		TILE_LINK_REDIRECT("TILE_LINK_REDIRECT");

		String value;

		SupportLinksColumns(String value) {
			this.value = value;
		}
	}

	enum HomeCustomizationColumns {

		PRODUCT_NAME("PRODUCT_NAME"),
		COMPONENT_NAME ("COMPONENT_NAME"),
		PARENT_COMPONENT("PARENT_COMPONENT"),
		ROW_ORDER("ROW_ORDER"),
		COLUMN_ORDER("COLUMN_ORDER");

		String value;

		HomeCustomizationColumns(String value) {
			this.value = value;
		}
	}

	/**
	 * Unlike the other column enums, this one keeps its name in the field text, not value.
	 */
	enum communityPropertiesColumns{
		PRODUCT_NAME("PRODUCT_NAME"),
		KEY("KEY"),
		VALUE("VALUE");

		String text;

		communityPropertiesColumns(String value){
			this.text = value;
		}
	}
	
		
	
	
/**
 * Any parse or lookup failure yields an empty JSONObject, not null. For example, three topics with
 * one ANNOUNCEMENT give a one-element topiclist and listsize 1.
 */
public static JSONObject getAnnouncementData (String data) {
        JSONObject responseAnnouncement = new JSONObject();
        try {
            JSONObject allData = new JSONObject(data);
            JSONArray topicList = allData.getJSONArray("topiclist");
            JSONArray announcementData = new JSONArray();
            int countAnnouncement = 0;
            for (int i=0;i<topicList.length();i++) {
                JSONObject currentObj = topicList.getJSONObject(i);
                // getString throws if any topic lacks this key, so one malformed topic empties the
                // whole result.
                String topictypestring = currentObj.getString("topictypestring");
                if (topictypestring.equals("ANNOUNCEMENT")) {
                    countAnnouncement++;
                    announcementData.put(currentObj);
                }
            }
            // Parsing the input again keeps its other top-level fields, and only topiclist and
            // listsize are overwritten.
            responseAnnouncement = new JSONObject(data);
            responseAnnouncement.put("topiclist", announcementData);
            responseAnnouncement.put("listsize", countAnnouncement);
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "While getting announcement data:"+e.toString());
        }
        return responseAnnouncement;
    }

}
