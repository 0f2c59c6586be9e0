/*
 * Handles user authentication, session checks and sign-out against the community API, each sending
 * an encrypted JSON parameter object as the "params" query of communityAPIURL. authenticateUser
 * wraps the server reply with the session ID and a "no" flag, and on a successful result passes
 * the returned sid to CommunityClientHandler.updateSystemDetails. checkUser reads four community
 * cookies and signs the user out when the stored ID differs from the current session, then
 * re-checks with no cookies. Failures become a "no" 1 object with a "server offline" error rather
 * than an exception.
 */
package com.zoho.za.communityclient;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;

import org.json.JSONObject;

public class UserClientHandler {
	private static Logger logger = Logger.getLogger(UserClientHandler.class.getName());

	/**
	 * "no" 0 means a reply was parsed, not that the login succeeded; callers must read
	 * data.result. A reply without "result" or "sid", or a failure inside updateSystemDetails,
	 * lands in the catch and yields "no" 1.
	 */
	public static JSONObject authenticateUser(String sessionID, JSONObject params) {
		JSONObject authObject, responseJson = new JSONObject();
		String url, result;
		try {
			params.put("productName", CommonUtil.getProductName());
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_authUser"));
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			result = CSURLConnection.getConnectionResult(url);
			authObject = new JSONObject(result);
			// The match is a lowercase substring test, so a result such as "Login SUCCESS" counts
			// as success.
			if(authObject.getString("result").toLowerCase().contains("success")) {
				logger.log(Level.FINE,"AuthUser Validation successful");
				CommunityClientHandler.updateSystemDetails(authObject.getString("sid"));
			}	else	{
				logger.log(Level.INFO,"AuthUser validation failed details:"+authObject.getString("result"));
			}
			logger.log(Level.INFO,"AuthUser response: " + result + System.getProperty("line.separator"));
			responseJson.put("data", authObject);
			responseJson.put("ID", sessionID);
			responseJson.put("no", 0);
		} catch (Exception e) {
			logger.log(Level.WARNING,"AuthUser Exception checking for user:" + e.toString());
			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "server offline");
			responseJson.put("no", 1);
			responseJson.put("data", errorJson);
		}
		logger.log(Level.FINE,"AuthUser After sending obj:" + responseJson);
		return responseJson;
	}

	/**
	 * Always returns an object holding a "user" entry, whose content depends on which cookies are
	 * present and what the server answers.
	 */
	public static JSONObject checkUser(Cookie[] cookies, String currentSessionID) {
		String url = null, result = null;
		JSONObject  fromCheckInCommunityServer;
		JSONObject params, responseSent = new JSONObject();
		try {
			Cookie nameCookie = CommunityUtil.getCookie(cookies, "adcommunityName");
			Cookie emailCookie = CommunityUtil.getCookie(cookies, "adcommunityEmail");
			Cookie adCommunityIDCookie = CommunityUtil.getCookie(cookies, "adcommunityID");
			Cookie communityIDCookie = CommunityUtil.getCookie(cookies, "communityID");
			
			// All four cookies are required; if any one is missing, the else branch reports only
			// the local login name with "no" 0.
			if (nameCookie != null && emailCookie != null && adCommunityIDCookie != null && communityIDCookie !=null) {
				// The sign-out result is ignored. The recursive call passes null cookies so that
				// it falls into the else branch, provided CommunityUtil.getCookie returns null for
				// a null array.
				if(!adCommunityIDCookie.getValue().equals(currentSessionID)) {
					UserClientHandler.signOutFromCommunity(emailCookie.getValue(), communityIDCookie.getValue());
					return UserClientHandler.checkUser(null,currentSessionID);
				}else {
				params = new JSONObject();
				params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_checkUser"));
				params.put("email", emailCookie.getValue());
				params.put("communityID", communityIDCookie.getValue());
				url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
										+ EncryptionUtil.getEncryptedString(params.toString());
				result = CSURLConnection.getConnectionResult(url);
				fromCheckInCommunityServer = new JSONObject(result);
				// The reply must carry an integer "no"; 1 marks a server-side error and the local
				// login name is added. Otherwise "EMAIL" must be present, or getString throws and
				// the answer becomes "server offline".
				if (fromCheckInCommunityServer.getInt("no") == 1) {
					logger.log(Level.FINE,"CheckUser error in checking for user:" + fromCheckInCommunityServer.getString("error"));
					fromCheckInCommunityServer.put("name", AuthUtil.getUserCredential().getLoginName());
				}
				else {
					logger.log(Level.FINE,"CheckUser details:" + fromCheckInCommunityServer.getString("EMAIL"));
				}
				logger.log(Level.FINE,"CheckUser response: " + result + System.getProperty("line.separator"));
				responseSent.put("user",fromCheckInCommunityServer);
				}
			} else {
				responseSent.put("user",new JSONObject().put("no", 0).put("name",AuthUtil.getUserCredential().getLoginName()));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"CheckUser Exception checking for user:" + e.toString());
			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "server offline");
			responseSent.put("user", errorJson);
		}
		logger.log(Level.FINE,"CheckUser After sending obj:" + responseSent);
		return responseSent;
	}

	/**
	 * "data" holds the raw reply text, unparsed, and "no" 0 means only that the request completed
	 * without an exception.
	 */
	public static JSONObject signOutFromCommunity(String userEmail, String communityID) {
		JSONObject responseJson = new JSONObject(), params = null;
		String url = null, result = null;
		try {
			logger.log(Level.FINE," Commmunity Server Signout  " + System.getProperty("line.separator"));
			params = new JSONObject();
			params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_communitySignout"));
			params.put("communityID", communityID);
			params.put("email", userEmail);
			url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params="
					+ EncryptionUtil.getEncryptedString(params.toString());
			result = CSURLConnection.getConnectionResult(url);
			responseJson.put("data", result);
			responseJson.put("no", 0);
		} catch (Exception e) {
			logger.log(Level.WARNING,"Exception in serverSignout:" + e.toString());
			responseJson.put("no", 1);
		}
		return responseJson;
	}
}
