/*
 * Sends support-ticket requests to a remote community API and returns its JSON reply. Each method
 * puts a "requestURL" (the Server_supportTickets link property) and a "method" name into a JSON
 * parameter object, encrypts its string form with EncryptionUtil and hands it to CSURLConnection.
 * Six methods append the encrypted text to communityAPIURL as the "params" query value. The reply
 * and create methods pass the URL, the encrypted text and a "files" array to a three-argument
 * overload instead. Any exception, including a reply that is not a JSON object, is logged at INFO
 * and replaced by {"status":"failed"}, so callers never see null or an exception.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SupportClientHandler {

	private static Logger logger = Logger.getLogger(SupportClientHandler.class.getName());

	/**
	 * Builds its own parameter object from the community ID alone, unlike the other methods, which
	 * add keys to the object the caller passes in.
	 */
	public static JSONObject loadSupportData(String communityID) {
		JSONObject responseJson = null, params = null;
		String url = null;
		try {
			params = new JSONObject();
			params.put("communityID", communityID);
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "loadSupportData");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			// The JSONObject constructor throws when the reply text is not a JSON object, and the
			// catch below turns that into the failed status.
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting support data : ", e);
			// This is the one failure shape for the whole class, so callers can test "status" for
			// "failed" whichever request they made.
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	/**
	 * The caller's params object is modified in place, and any "requestURL" or "method" it already
	 * held is overwritten before encryption.
	 */
	public static JSONObject getSupportDepartments(JSONObject params) {
		JSONObject responseJson = null;
		String url = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "getDeparments");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting support departments : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	/**
	 * Whatever filter keys the caller put in params travel inside the encrypted payload together
	 * with the two added keys.
	 */
	public static JSONObject getUserTickets(JSONObject params) {
		JSONObject responseJson = null;
		String url = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "getUserTickets");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting user tickets : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	public static JSONObject getSupportTicketDetails(JSONObject params) {
		JSONObject responseJson = null;
		String url = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "viewTicket");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting ticket details : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	public static JSONObject getSupportTicketThreads(JSONObject params) {
		JSONObject responseJson = null;
		String url = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "getThread");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting ticket threads : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;

	}

	/**
	 * Closing goes through the same GET-style query string as the read requests, with only the
	 * method name changed.
	 */
	public static JSONObject closeSupportTicket(JSONObject params) {
		JSONObject responseJson = null;
		String url = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "closeTicket");
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			String result = CSURLConnection.getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while closing support ticket : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	/**
	 * getJSONArray("files") throws if "files" is missing or is not an array, which ends in the
	 * failed status, so callers must supply one, even if empty. The files also stay inside the
	 * encrypted params text, since it is built before they are read.
	 */
	public static JSONObject replyToSupportTicket(JSONObject params) {
		JSONObject responseJson = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "replyToTicket");
			String result = CSURLConnection.getConnectionResult(
					CommunityUtil.getCommunityLinkProperty("communityAPIURL"),
					EncryptionUtil.getEncryptedString(params.toString()), params.getJSONArray("files"));
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while replying to a ticket: ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

	/**
	 * Same upload path as replyToSupportTicket; only the "method" value and the log text differ.
	 */
	public static JSONObject createSupportTicket(JSONObject params) {
		JSONObject responseJson = null;
		try {
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_supportTickets"));
			params.put("method", "createTicket");
			String result = CSURLConnection.getConnectionResult(
					CommunityUtil.getCommunityLinkProperty("communityAPIURL"),
					EncryptionUtil.getEncryptedString(params.toString()), params.getJSONArray("files"));
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while creating support ticket : ", e);
			responseJson = new JSONObject().put("status", "failed");
		}
		return responseJson;
	}

}
