/*
 * Builds JSON payloads for a community home page from support-link rows, home-layout rows, a
 * remote forum feed and local product facts. Each public static method stands alone: it pulls rows
 * from CommunityHandler, text from CSURLConnection or values from CommonUtil, and reshapes them
 * into a JSONObject. Most methods catch exceptions around their main work, so callers get a partly
 * filled or flagged object instead of an exception. getForumData is the only method that calls
 * another one here: it hands the fetched forum text to getAnnouncementData, which filters it down
 * to announcements. No state is shared between calls apart from the logger.
 */
package com.zoho.za.communityclient;

import com.manageengine.ads.fw.roboupdate.RoboUpdateHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityHome {

    private static Logger logger = Logger.getLogger(CommunityHome.class
            .getName());

    /**
     * Splits support-link rows into two outputs. Rows whose tab name contains "update" go into the
     * UpdateArray list, and every other row becomes an entry keyed by its tab name. Text and link
     * columns hold bundle keys, which are resolved through the given bundle. inObj supplies
     * MessageFormat arguments under the keys "0", "1", ... in order.
     */
    public static JSONObject getSupportLinks(
            ResourceBundle commnuityResourceBundle, JSONObject inObj) {
        // Without a bundle, the stored keys pass through unchanged, so names and links come out as
        // the raw column values.
        if (commnuityResourceBundle == null) {
            // Fallback bundle that returns each key as its own value
            commnuityResourceBundle = new ResourceBundle() {

                @Override
                protected Object handleGetObject(String key) {

                    return key;
                }

                @Override
                public Enumeration<String> getKeys() {

                    return null;
                }
            };
        }
        JSONObject responseJson = new JSONObject();
        JSONArray productlinkcheck = new JSONArray();
        try {

            JSONArray rowobj = CommunityHandler.getSupportLinksData();
            for (int i = 0; i < rowobj.length(); i++) {
                JSONObject rs = rowobj.getJSONObject(i);
                // Columns are read under lowercase names ("TAB_NAME" becomes "tab_name"), so the
                // rows must use lowercase keys. The test is case-sensitive: a tab named
                // "check_update" takes this branch, while "CheckUpdate" does not.
                if (rs.getString("TAB_NAME".toLowerCase())
                        .contains("update")) {
                    JSONObject tempobj = new JSONObject();
                    tempobj.put("Product_name", rs.getString("TAB_NAME".toLowerCase()));
                    // Update rows keep only the tab name and the resolved link; inObj arguments
                    // are not applied to them.
                    tempobj.put("Link", commnuityResourceBundle.getString(rs.getString("LINK".toLowerCase())));
                    productlinkcheck.put(tempobj);
                } else {
                    JSONObject temp = new JSONObject();
                    logger.log(Level.FINE,
                            "SupportLinks Inside commnuityResourceBundle is not null");
                    String customName = commnuityResourceBundle.getString(rs
                            .getString("CUSTOM_TEXT".toLowerCase()));
                    logger.log(Level.FINE,
                            "SupportLinks customName from resourceBundle : "
                            + customName);

                    String customLink = commnuityResourceBundle.getString(rs
                            .getString("LINK".toLowerCase())); // No I18N

                    logger.log(Level.FINE,
                            "SupportLinks customName from resourceBundle : "
                            + customLink);

                    if (inObj != null) {

                        // inObj is read as a positional list: with length n, it reads keys "0" to
                        // n-1. A missing key makes getString throw, which ends the whole loop in
                        // the catch below.
                        String[] inString = new String[inObj.length()];
                        for (int k = 0; k < inObj.length(); k++) {

                            inString[k] = inObj.getString(String.valueOf(k));
                        }
                        // Fills the {0}, {1}, ... placeholders. For example, bundle text "Get {0}"
                        // with inObj {"0":"Plus"} gives "Get Plus".
                        customLink = MessageFormat.format(customLink,
                                (Object[]) inString);
                        customName = MessageFormat.format(customName,
                                (Object[]) inString);
                    }

                    temp.put("link", customLink); // No I18N
                    temp.put("customName", customName); // No I18N
                    // With a null default, org.json drops the key when the column is absent, so
                    // temp has no imageChange entry in that case.
                    temp.put("imageChange", rs // No I18N
                            .optString("IMAGE_CHANGE".toLowerCase(), null)); // No
                                                                    // I18N
                    temp.put("tileLink", rs.optString("TILE_LINK".toLowerCase(), // No
                                                                                                                                    // I18N
                                    null));

                    // optString without a default yields "" for a missing column, so this
                    // comparison never throws. Only a case-insensitive "yes" adds the four image
                    // fields.
                    if (rs.optString("IMAGE_CHANGE".toLowerCase()).equalsIgnoreCase("yes")) { // No
                                                                                                                                    // I18N

                        temp.put("imageClass", rs // No I18N
                                .optString("IMAGE_CLASS".toLowerCase(), null)); // No I18N

                        temp.put("imageLink",
                                rs.optString("IMAGE_LINK".toLowerCase(), null)); // No
                                                                                                                                        // I18N

                        temp.put("imagePosition", rs // No I18N
                                .optString("IMAGE_POSITION".toLowerCase(), null)); // No
                                                                        // I18N

                        temp.put("borderColor", rs.optString("BORDER_COLOR".toLowerCase(), null)); // No
                                                                                                                                        // I18N
                    }
                    // A case-insensitive "yes" in the tile-link column adds the redirect target;
                    // any other value leaves tileLinkRedirect out.
                    if (rs.optString("TILE_LINK".toLowerCase()).equalsIgnoreCase("yes")) { // No I18N

                        temp.put("tileLinkRedirect", rs.optString( // No
                                                                                                                                "TILE_LINK_REDIRECT".toLowerCase(), // No
                                        // I18N
                                        null));
                    }

                    // A later row with the same tab name replaces the earlier entry.
                    responseJson.put(rs.getString("TAB_NAME".toLowerCase())
                            .toString(), temp);

                }
            }

        } catch (Exception e) {
            // An exception stops the loop, but entries already added are kept and UpdateArray is
            // still attached below.
            logger.log(Level.SEVERE,
                    "SupportLinks  Exception in getting support link from support table"
                    + e.toString());
        }
        responseJson.put("UpdateArray", productlinkcheck);
        return responseJson;
    }

    /**
     * Groups home-layout rows by the text of their parent column. Three groups become
     * comma-separated name lists, and the six-tile group becomes a map from row order to names.
     * Branch order matters: a parent containing "no" is taken as top level before the other names
     * are tested. Rows matching none of the four tests are ignored.
     */
    public static JSONObject getHomeCustomizationData() {
        JSONObject resObj = new JSONObject();
        JSONObject sixSupporProcessObj = new JSONObject(); // No I18N

        String parent = "";
        String postWrappingChild = "";
        String tileWrapperChild = "";
        try {
            com.adventnet.ds.query.SelectQuery query = CommunityHandler.getHomeCustomizationQuery();
            JSONArray home = CommunityHandler.getHomeCustomizationData(query);
            for (int i = 0; i < home.length(); i++) {
                JSONObject homedet = home.getJSONObject(i);
                if (homedet.getString("PARENT_COMPONENT".toLowerCase())
                        .contains("no")) {
                    // Names are joined with a trailing comma: rows A and B give "A,B,", which the
                    // trimming below turns into "A,B".
                    parent = parent + homedet.getString("COMPONENT_NAME".toLowerCase())
                            + ","; // No I18N

                } else if (homedet.getString("PARENT_COMPONENT".toLowerCase()).contains("SupportTilesWrapper")) { // No I18N
                    tileWrapperChild = tileWrapperChild + homedet.getString("COMPONENT_NAME".toLowerCase()) + ","; // No I18N
                } else if (homedet.getString("PARENT_COMPONENT".toLowerCase()).contains("SixSupportTiles")) { // No I18N
                    String rowOrder = String.valueOf(homedet.getInt("ROW_ORDER".toLowerCase())); // No I18N
                    // accumulate stores the first name for a row order as a plain string. A second
                    // name with the same order turns the value into an array, e.g.
                    // {"2":["X","Y"]}.
                    sixSupporProcessObj.accumulate(rowOrder, homedet.getString("COMPONENT_NAME".toLowerCase())); // No I18N
                } else if (homedet.getString("PARENT_COMPONENT".toLowerCase()).contains("PostsWrapper")) { // No I18N
                    postWrappingChild = postWrappingChild + homedet.getString("COMPONENT_NAME".toLowerCase()) + ","; // No I18N
                }

            }
        } catch (Exception e) {
            // Lists built before the failure are still trimmed and returned.
            logger.log(Level.SEVERE,
                    "HomeCustomization  Exception in getting HomeCustomization from support table"
                    + e.toString());

        }
        // Strips only the final separator; an empty list stays "".
        if (parent.endsWith(",")) {
            parent = parent.substring(0, parent.length() - 1);
        }
        if (tileWrapperChild.endsWith(",")) { // No I18N

            tileWrapperChild = tileWrapperChild.substring(0,
                    tileWrapperChild.length() - 1);
        }
        if (postWrappingChild.endsWith(",")) { // No I18N

            postWrappingChild = postWrappingChild.substring(0, postWrappingChild.length() - 1);
        }
        resObj.put("parent", parent); // No I18N
        resObj.put("tileWrapperChild", tileWrapperChild); // No I18N
        // The map is stored as JSON text, not as an object, so the consumer has to parse it again.
        resObj.put("sixSupportTilesChild", sixSupporProcessObj.toString()); // No I18N
        resObj.put("postWrapperChild", postWrappingChild); // No I18N

        return resObj;
    }

    /**
     * Fetches the forum feed with GET. On success it returns the raw text under forum, the
     * announcement-only copy under announcement, and error 0. A failed fetch gives only error 1.
     */
    public static JSONObject getForumData() {
        JSONObject resObj = new JSONObject();
        // The URL lookup sits outside the try, so a failure there reaches the caller instead of
        // producing error 1.
        String urlForum = CommunityHandler.getForumAPIUrl();
        try {

            String res = CSURLConnection.getConnectionResult(urlForum, "GET");
            logger.log(
                    Level.FINE,
                    "  ForumData   url: " + urlForum
                    + System.getProperty("line.separator"));
            JSONObject foryouobj = getAnnouncementData(res);

            // getAnnouncementData returns an empty object on failure rather than null. This branch
            // therefore runs whenever the fetch succeeds, and an unparsable feed yields "{}" under
            // announcement.
            if (foryouobj != null) {

                resObj.put("forum", res);
                resObj.put("announcement", foryouobj.toString());
                resObj.put("error", 0);
            }
        } catch (Exception e) {
            logger.log(
                    Level.WARNING,
                    "ForumData Exception while getting forum data:"
                    + e.toString());
            resObj.put("error", 1);
        }

        return resObj;
    }

    /**
     * "no" is a status flag: it is 0 after the values are put and 1 when any step throws. Keys put
     * before the failure stay in the result.
     */
    public static JSONObject getProductInfo() {

        JSONObject resultObj = new JSONObject();
        try {
            String productName = CommonUtil.getProductName();
            String prodBuild = CommonUtil.getBuildNumber();
            String prodVersion = CommonUtil.getProductVerion();
            JSONObject rbObj = RoboUpdateHandler.getSchedulerSettings();
            resultObj.put("name", productName); // No I18N
            resultObj.put("build", prodBuild); // No I18N
            resultObj.put("version", prodVersion); // No I18N
            resultObj.put("no", 0); // No I18N
            boolean isRoboUpdateAvailable;
            // RoboUpdate counts as available only when the scheduler settings object exists and
            // has at least one key.
            if (rbObj == null || rbObj.length() == 0) {
                isRoboUpdateAvailable = false;
            } else {
                isRoboUpdateAvailable = true;
            }
            resultObj.put("isRoboUpdateAvailable", isRoboUpdateAvailable);

        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "Exception while fething product info" + e.toString());
            resultObj.put("no", 1); // No I18N
        }
        return resultObj;

    }

    /**
     * Keeps only topics whose topictypestring equals "ANNOUNCEMENT" exactly (case-sensitive) and
     * records their count in listsize. For example, types ANNOUNCEMENT, DISCUSSION, ANNOUNCEMENT
     * give a topiclist of 2 and a listsize of 2.
     */
    public static JSONObject getAnnouncementData(String tempData) {

        JSONObject foryouobj = new JSONObject();
        try {
            JSONObject temp = new JSONObject(tempData);
            JSONArray tempArrayres = temp.getJSONArray("topiclist");
            JSONArray finalArrayres = new JSONArray();
            int countAnnouncement = 0;
            for (int je = 0; je < tempArrayres.length(); je++) {
                JSONObject tempobj = tempArrayres.getJSONObject(je);
                String typestring = tempobj.getString("topictypestring");
                if (typestring.equals("ANNOUNCEMENT")) {

                    countAnnouncement += 1;
                    finalArrayres.put(tempobj);
                }
            }
            // Re-parsing tempData keeps every other top-level field of the feed, while topiclist
            // is replaced by the filtered list.
            foryouobj = new JSONObject(tempData);
            foryouobj.put("topiclist", finalArrayres);
            foryouobj.put("listsize", countAnnouncement);

        } catch (Exception e) {
            // On any failure the method returns the empty object created at the start, not a
            // partial result.
            logger.log(
                    Level.WARNING,
                    "While getting announcement data:" + e.toString());
        }
        return foryouobj;
    }

}
