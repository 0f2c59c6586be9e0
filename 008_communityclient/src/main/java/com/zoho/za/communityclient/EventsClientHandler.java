/*
 * Fetches promotion data from the community server. A JSON request naming the display-details URL,
 * the "promotions" content and the caller's key is encrypted and sent as one query parameter. The
 * result comes back wrapped in a JSON object whose error flag is 0 on success and 1 on any
 * failure.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventsClientHandler {

	private static Logger logger = Logger.getLogger(EventsClientHandler.class.getName());

	public static JSONObject getPromotionData(String key) {
		JSONObject responseJson = new JSONObject();
		try {
			JSONObject params = new JSONObject();
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_displayDetails"));
			params.put("content", "promotions");
			params.put("key", key);
			// EncryptionUtil's URL-safe, unpadded Base64 output lets the parameter be appended
			// without further URL encoding.
			String url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			responseJson.put("promotion", CSURLConnection.getConnectionResult(url));
			responseJson.put("error", 0);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting promotion data : ", e);
			responseJson.put("error", 1);
		}
		return responseJson;
	}
}
