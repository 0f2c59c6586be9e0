/*
 * Serves a community and support panel as a Struts dispatch action: each handler writes its own
 * JSON or text body and returns null, so no forward follows. Most handlers put endpoint names from
 * a once-loaded links properties file and request values into a JSON object, encrypt it with
 * EncryptionUtil as the params query of the community API URL, fetch it with getConnectionResult
 * and relay the reply. Others read local tables through Persistence. Session attributes link
 * calls: authUser stores communityID for authUserClient, both write COMMUNITY_LOGIN rows that
 * checkUser reads and signOut deletes, and adSupportSession's email feeds sessionDetails and
 * sendRequestMail.
 */
package com.zoho.za.community.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DispatchAction picks the public handler to run from a request parameter named in the Struts
 * mapping, so renaming a handler method changes the name requests must use. Instances hold no
 * fields of their own; the only shared state is the static links cache and HTTP session
 * attributes.
 */
public class CommunityAction extends DispatchAction {

	private static final Logger LOGGER = Logger.getLogger(CommunityAction.class.getName());
	/**
	 * Process-wide cache of the links properties, shared by every session and every instance. It
	 * is set only after a successful load and never cleared, so edits to the file take effect only
	 * after a restart. A failed load leaves it null, so the next call tries again.
	 */
	private static Properties propertiesFile = null;

	/**
	 * Stores the bundle under the session key "commnuityResourceBundle", spelled exactly as
	 * supportLinks reads it. supportLinks resolves link and label keys through this bundle when it
	 * is present, and uses the stored column text when it is absent.
	 */
	public void initCommunityResourceBundle(ResourceBundle rb, HttpSession session) {
		LOGGER.log(Level.FINE, "initCommunityResourceBundle Inside setting commnuityResourceBundle in session: " + rb);
		session.setAttribute("commnuityResourceBundle", rb);
		LOGGER.log(Level.INFO, "initCommunityResourceBundle After setting commnuityResourceBundle in session: " + rb);
	}
	
	/**
	 * Stores the placeholder values under "commnunityParams", the key supportLinks reads.
	 * supportLinks expects keys "0" through "n-1" holding strings and substitutes them into {0},
	 * {1} and so on in each link and label.
	 */
	public void initCommunityParams(JSONObject params, HttpSession session) {
		LOGGER.log(Level.FINE, "initCommunityParams Inside setting commnunityParams in session: " + params);
		session.setAttribute("commnunityParams", params);
		LOGGER.log(Level.INFO, "initCommunityParams After setting commnunityParams in session: " + params);
	}

	/**
	 * Returns every key/value row of the community properties table whose product column matches
	 * the derived product key, plus error 0, or error 1 if the lookup fails. Row keys go straight
	 * into the JSON, so a row keyed "error" would be overwritten by the final put.
	 */
	public ActionForward getCommunityProperties(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject responseJson = new JSONObject();
		// Maps the lowercased product name to a short key by the first substring that matches, in
		// this order, so order matters: a name containing both "exchange" and "adaudit" gets
		// "exchange". For example "Sample File Tool" becomes "sample file tool" and yields "file".
		// Unmatched names get the literal string "null". The same chain is repeated in forumData,
		// supportLinks and homeCustomization, and the copies must stay in step.
		String localProduct = CommonUtil.getProductDetails().getProperty("product.name").toLowerCase();
		String key = "";
		if (localProduct.contains("event")) {
			key = "eventlog";
		} else if (localProduct.contains("adself")) {
			key = "adself";
		} else if (localProduct.contains("admanager")) {
			key = "admanager";
		} else if (localProduct.contains("exchange")) {
			key = "exchange";
		} else if (localProduct.contains("adaudit")) {
			key = "adaudit";
		} else if (localProduct.contains("file")) {
			key = "file";
		} else if (localProduct.contains("share")) {
			key = "share";
		} else if (localProduct.contains("recovery")) {
			key = "recovery";
		}else if (localProduct.contains("ad360")) {
			key = "ad360";
		} else if (localProduct.contains("office365")) {
			key = "office365";
		} else {
			key = "null";
		}

		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			// The key is compared using comparator code 12, the same code used by the other
			// product-filtered queries in this class.
			Criteria propertiesCriteria = new Criteria(new Column(SupportUtil.SupportTables.COMMUNITY_PROPERTIES.value, SupportUtil.communityPropertiesColumns.PRODUCT_NAME.text), key, 12);
			DataObject propertiesDO = persistence.get(SupportUtil.SupportTables.COMMUNITY_PROPERTIES.value, propertiesCriteria);
			Iterator propertiesIterator = propertiesDO.getRows(SupportUtil.SupportTables.COMMUNITY_PROPERTIES.value);
			while (propertiesIterator.hasNext()) {
				Row propertiesRow = (Row) propertiesIterator.next();
				responseJson.put((String) propertiesRow.get(SupportUtil.communityPropertiesColumns.KEY.text), (String) propertiesRow.get(SupportUtil.communityPropertiesColumns.VALUE.text));
			}
			responseJson.put("error", 0);
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "communityProperties  Exception in getting communityProperties from support table" + e.toString());
			responseJson.put("error", 1);
		}

		out.print(responseJson);
		return null;

	}

	/**
	 * Returns the cached links properties, loading them on first use from
	 * CommunityLinks.properties under the web application root. The session is used only to reach
	 * the ServletContext. On any load error it logs and returns a fresh empty Properties without
	 * caching it, so callers then get null from every getProperty lookup.
	 */
	public Properties getCommunityLinksProperties(HttpSession session) {

		if (propertiesFile != null) {
			return propertiesFile;
		}
		Properties loadedProperties = new Properties();
		ServletContext context = session.getServletContext();
		String localProduct = CommonUtil.getProductDetails().getProperty("product.name").toLowerCase();
		String propertiesFileLocation = null;
		// Any product name containing "ad360" uses the /webclient/community copy and all others
		// use /community. This test runs on its own and is not tied to the key chain, so a name
		// containing "ad360" and "file" still takes the webclient path.
		if (localProduct.contains("ad360")) {
			// Each backslash in the real path is doubled, so C:\app\x becomes C:\\app\\x before it
			// is opened.
			propertiesFileLocation = context.getRealPath("/webclient/community/CommunityLinks.properties").replace("\\", "\\\\");
		} else {
			propertiesFileLocation = context.getRealPath("/community/CommunityLinks.properties").replace("\\", "\\\\");
		}
		InputStream propertiesFileInput = null;
		
				try {
					propertiesFileInput = new FileInputStream(propertiesFileLocation);
					loadedProperties.load(propertiesFileInput);
					// The cache is assigned only after load returns, so a partly read file is
					// never cached.
					propertiesFile = loadedProperties;
					LOGGER.log(Level.FINE, "***************** getCommunityLinksProperties ************* propertiesFile : "  + propertiesFile);
					return propertiesFile;
				
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "  Exception while getting community PropsFile : " + e.toString());
					return new Properties();
				}
				finally {
					if (propertiesFileInput != null) {
						try {
							propertiesFileInput.close();
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, " Exception while closing inputStream used for link propFile : " + e.toString());
						}
					}
				}
	}

	/**
	 * Copies every links property into the JSON reply and adds error 0. Because
	 * getCommunityLinksProperties swallows its own load errors, a missing file gives just
	 * {"error":0} rather than error 1; error 1 appears only if copying itself throws.
	 */
	public ActionForward getCommunityLink(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("application/json");
		HttpSession communityLinkSession = request.getSession();
		JSONObject linksJson = new JSONObject();
		PrintWriter out = response.getWriter();
		try {
			Properties propertySent = getCommunityLinksProperties(communityLinkSession);
			Set keys = propertySent.keySet();
			for (Object k : keys) {
				String key = (String) k;
				linksJson.put(key, propertySent.getProperty(key));
			}
			linksJson.put("error", 0);
		} catch (Exception e) {
			linksJson.put("error", 1);
			LOGGER.log(Level.SEVERE, "  Exception while sending link : " + e.toString());
		}

		out.println(linksJson);
		out.flush();
		return null;
	}

	/**
	 * Reports the logged-in principal's name as email and the matching FIRST_NAME as name, found
	 * in two steps: AaaLogin NAME equal to the principal gives USER_ID, then AaaUser is read by
	 * that id. If several rows match, the last one read wins. "no" is 0 on success; on any
	 * exception, including a request with no principal, "no" is 1 and "error" carries the
	 * exception text.
	 */
	public ActionForward userCredentials(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String loggedInUserEmail = null;
		JSONObject responseJson = new JSONObject();
		String loggedInUserName = null;
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();

		try {

			String userEmail = request.getUserPrincipal().getName();
			loggedInUserEmail = userEmail;
			Long userId = null;

			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

			Criteria checkLoggedInUser = new Criteria(new Column("AaaLogin", "NAME"), userEmail, 0);
			DataObject loggedInUserDO = persistence.get("AaaLogin", checkLoggedInUser);
			Iterator loggedInUserIterator = loggedInUserDO.getRows("AaaLogin");
			while (loggedInUserIterator.hasNext()) {
				Row loggedInUserRow = (Row) loggedInUserIterator.next();
				userId = (Long) loggedInUserRow.get("USER_ID");
			}
			checkLoggedInUser = new Criteria(new Column("AaaUser", "USER_ID"), userId, 0);
			loggedInUserDO = persistence.get("AaaUser", checkLoggedInUser);
			loggedInUserIterator = loggedInUserDO.getRows("AaaUser");
			while (loggedInUserIterator.hasNext()) {
				Row loggedInUserRow = (Row) loggedInUserIterator.next();
				loggedInUserName = (String) loggedInUserRow.get("FIRST_NAME");
			}
			LOGGER.log(Level.FINE, "  UserCredentials name and email in UserCredentials:   " + loggedInUserName + "   " + loggedInUserEmail);

			responseJson.put("name", loggedInUserName);
			responseJson.put("email", loggedInUserEmail);
			responseJson.put("no", 0);

		} catch (Exception e) {
			responseJson.put("error", "" + e);
			responseJson.put("no", 1);
			LOGGER.log(Level.SEVERE, "  Exception in UserCredentials :  " + e.toString());
		}

		out.print(responseJson);
		out.flush();
		return null;
	}

	/**
	 * Probes reachability by fetching the displayDetails link with content=promotions and
	 * discarding the body; any exception, including a non-200 reply, reports offline. "no" is 1
	 * for online and 2 for offline, unlike the 0/1 used elsewhere. The user is read before the
	 * try, so a request without a principal throws out of the action.
	 */
	public ActionForward checkNet(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		HttpSession session = request.getSession();
		JSONObject responseJson = new JSONObject();
		responseJson.put("user", request.getUserPrincipal().getName());
		response.setContentType("application/json");

		PrintWriter out = response.getWriter();

		try {
			getConnectionResult(getCommunityLinksProperties(session).getProperty("displayDetails") + "?content=promotions");
			responseJson.put("result", "online");
			responseJson.put("no", 1);
			LOGGER.log(Level.FINE, "CheckNet Connection to adcommunity is success");
		} catch (Exception e) {
			responseJson.put("result", "offline-system");
			responseJson.put("no", 2);
			LOGGER.log(Level.WARNING, "CheckNet  System net connection is off " + e.toString());
		}

		out.println(responseJson);
		out.flush();
		return null;
	}

	/**
	 * Confirms a community sign-in in three steps: the "id" parameter must equal this session's
	 * id, COMMUNITY_LOGIN must hold a row with that email and id as authUser writes it, and the
	 * community server's check for the email must succeed. The reply always has a single "user"
	 * field, either the server's raw text or an error object with no 1.
	 */
	public ActionForward checkUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject responseSent = new JSONObject();
		response.setContentType("application/json");

		PrintWriter out = response.getWriter();
		HttpSession session = request.getSession();
		Persistence persistence = null;
		try {
			// A failed lookup is only logged; persistence stays null, the later get throws, and
			// the outer catch reports it as a table error.
			persistence = (Persistence) BeanUtil.lookup("Persistence");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CheckUser Exception while creating persistence: " + e.toString());
		}
		try {
			
			Properties communityProperties = getCommunityLinksProperties(session);
			String sessionIDSet = request.getParameter("id");
			String userEmail = request.getParameter("user");
			String sessionIDCur = session.getId();
			
			// A missing id parameter makes this comparison throw a NullPointerException, which the
			// outer handler catches.
			if(sessionIDSet.equals(sessionIDCur)) {
			Criteria checkLoggedInUser = new Criteria(Column.getColumn(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, SupportUtil.CommunityLoginColumns.EMAIL.value), userEmail, 0);
			checkLoggedInUser = checkLoggedInUser.and(Column.getColumn(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, SupportUtil.CommunityLoginColumns.ID.value), sessionIDSet, 0);
			DataObject loginDO = persistence.get(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, checkLoggedInUser);

			Iterator loginIterator = loginDO.getRows(SupportUtil.SupportTables.COMMUNITY_LOGIN.value);

			if (loginIterator.hasNext()) {
				try {
					JSONObject params = new JSONObject();
					params.put("requestURL", communityProperties.getProperty("Server_checkUser"));
					params.put("email", userEmail);
					String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
					String result = getConnectionResult(url);
					JSONObject fromCheckInCommunityServer = new JSONObject(result);
					// The server's no field only decides what is logged; the raw result is relayed
					// as "user" either way. A reply that is not JSON or lacks the fields read here
					// throws and is reported as "server offline".
					if(fromCheckInCommunityServer.getString("no").equals("1")) {
						LOGGER.log(Level.FINE, "CheckUser error in checking for user:" + fromCheckInCommunityServer.getString("error"));
					}else {
						LOGGER.log(Level.FINE, "CheckUser details:" + fromCheckInCommunityServer.getString("email"));
					}
					LOGGER.log(Level.FINE, "CheckUser response: " + result + System.getProperty("line.separator"));
					responseSent.put("user", result);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "CheckUser Exception checking for user:" + e.toString());
					JSONObject errorJson = new JSONObject();
					errorJson.put("no", 1);
					errorJson.put("error", "server offline");
					responseSent.put("user", errorJson);
				}

			} else {
				JSONObject errorJson = new JSONObject();
				errorJson.put("no", 1);
				errorJson.put("error", "CheckUser user not present in login table");
				responseSent.put("user", errorJson);
			}
			}else {
				LOGGER.log(Level.INFO, "Invalid user session");
				JSONObject errorJson = new JSONObject();
				errorJson.put("no", 1);
				errorJson.put("error", "Invalid Session");
				responseSent.put("user", errorJson);
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "CheckUser Exception inn outer catch:" + ex.toString());

			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "exception while checkin table");
			responseSent.put("user", errorJson);

		}

		out.println(responseSent.toString());
		LOGGER.log(Level.FINE, "CheckUser After sending obj:" + responseSent);
		out.flush();
		return null;
	}

	/**
	 * Signs a user into the community with the posted email and password, but only when the local
	 * license type code is not "t" (case-insensitive); otherwise status is "nolicense" and no call
	 * is made. A reply whose "result" contains "success" replaces the user's COMMUNITY_LOGIN rows
	 * with one row binding the email to this session id, and stores the reply's sid as the
	 * session's communityID. The raw reply is returned as data along with the session id.
	 */
	public ActionForward authUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		JSONObject responseJson = new JSONObject();
		response.setContentType("application/json");

		PrintWriter out = response.getWriter();

		HttpSession session = request.getSession();
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "authUser Exception while creating persistence: " + e.toString());
			// This "no" is overwritten by the try below, which sets 0 when it completes or 1 when
			// it throws.
			responseJson.put("no", 1);
		}
		try {
			Properties communityProperties = getCommunityLinksProperties(session);
			new LicenseManager();
			if(!LicenseManager.getLicenseDetails().getString("LICENSE_TYPE_CODE").equalsIgnoreCase("t")) {
				responseJson.put("status", "licensed");
				String userEmail = request.getParameter("email"), userPassword = request.getParameter("password");
				JSONObject params = new JSONObject();
				params.put("requestURL", communityProperties.getProperty("Server_authUser"));
				params.put("email", userEmail);
				params.put("password", userPassword);
				String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
				String result = getConnectionResult(url);
				JSONObject AuthObject = new JSONObject(result);
				
				// Success is a case-insensitive substring test, so any result text containing
				// "success" counts.
				if(AuthObject.getString("result").toLowerCase().contains("success")) {
					LOGGER.log(Level.FINE, "AuthUser Validation successfull");
					try {
						Criteria checkUserExistence = new Criteria(new Column(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, SupportUtil.CommunityLoginColumns.EMAIL.value), userEmail, 0);
						// Old rows for the email are removed first so the table keeps one row per
						// email; a failed delete is only logged and the insert still runs.
						DataAccess.delete(checkUserExistence);
					}catch(Exception ex) {
						LOGGER.log(Level.WARNING, "AuthUser Exception while trying to delete old record:" + ex.toString());
					}
					Row loginRow = new Row(SupportUtil.SupportTables.COMMUNITY_LOGIN.value);
					loginRow.set(SupportUtil.CommunityLoginColumns.EMAIL.value, userEmail);
					loginRow.set(SupportUtil.CommunityLoginColumns.ID.value, session.getId());
					// CREATED_TIME holds epoch milliseconds from Date.getTime.
					loginRow.set(SupportUtil.CommunityLoginColumns.CREATED_TIME.value, new Date().getTime());
					DataObject loginDO = new WritableDataObject();
					loginDO.addRow(loginRow);
					persistence.update(loginDO);
					LOGGER.log(Level.FINE, "AuthUser added session id in create user table");
					new Cookie("check", AuthObject.getString("sid"));
					// authUserClient later sends this communityID to the server to confirm this
					// session signed in as the given email.
					session.setAttribute("communityID", AuthObject.getString("sid"));
				}else {
					LOGGER.log(Level.INFO, "AuthUser validation failed details:" + AuthObject.getString("result"));
				}
				
				LOGGER.log(Level.INFO, "AuthUser response: " + result + System.getProperty("line.separator"));
				responseJson.put("data", result);
				responseJson.put("ID", session.getId());
			}else {
				responseJson.put("status", "nolicense");
			}
			// "no" is 0 whenever no exception occurred, including when the server rejected the
			// credentials; only the relayed data shows that outcome.
			responseJson.put("no", 0);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "AuthUser Exception checking for user:" + e.toString());
			JSONObject errorJson = new JSONObject();
			errorJson.put("no", 1);
			errorJson.put("error", "server offline");
			responseJson.put("no", 1);
			responseJson.put("data", errorJson);
		}

		out.println(responseJson);
		LOGGER.log(Level.FINE, "AuthUser After sending obj:" + responseJson);
		out.flush();
		return null;
	}

	/**
	 * Records a COMMUNITY_LOGIN row for the email only after the community server confirms that
	 * the communityID held in this session belongs to that email. A mismatch, a missing EMAIL
	 * field or any other error gives status "failed"; success replaces old rows for the email as
	 * authUser does. Both outcomes return the session id.
	 */
	public ActionForward authUserClient(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		
		JSONObject responseJson = new JSONObject();
		response.setContentType("application/json");

		PrintWriter out = response.getWriter();
		LOGGER.log(Level.FINE, "Authenticating user from client");

		HttpSession session = request.getSession();
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "authUserClient Exception while creating persistence: " + e.toString());
			// A failed lookup leaves "no": 1 in the reply and persistence null, so the later
			// update throws and status becomes failed, but only after the server check has already
			// run.
			responseJson.put("no", 1);
		}

		try {
		
			String userEmail = request.getParameter("email");
			Properties communityProperties = getCommunityLinksProperties(session);
			JSONObject params = new JSONObject();
			params.put("requestURL", communityProperties.getProperty("Server_checkUser"));
			params.put("email", userEmail);
			// org.json drops a key put with a null value, so a session without communityID has no
			// such key and fails the has check below.
			params.put("communityID", session.getAttribute("communityID"));
			String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			// The short-circuit matters: the network call runs only when a communityID is present.
			// EMAIL is compared case-insensitively, so addresses that differ only in letter case
			// match.
			if (!params.has("communityID") || !new JSONObject(getConnectionResult(url)).optString("EMAIL").equalsIgnoreCase(userEmail)) {
				throw new Exception("this session is not signed in to the community as " + userEmail);
			}
			try {
			Criteria checkUserExistence = new Criteria(new Column(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, SupportUtil.CommunityLoginColumns.EMAIL.value), userEmail, 0);
			DataAccess.delete(checkUserExistence);
			}catch(Exception ex) {
				LOGGER.log(Level.WARNING, "AuthUserClient Exception while trying to delete old record:" + ex.toString());
			}
			Row loginRow = new Row(SupportUtil.SupportTables.COMMUNITY_LOGIN.value);
			loginRow.set(SupportUtil.CommunityLoginColumns.EMAIL.value, userEmail);
			loginRow.set(SupportUtil.CommunityLoginColumns.ID.value, session.getId());
			loginRow.set(SupportUtil.CommunityLoginColumns.CREATED_TIME.value, new Date().getTime());
			DataObject loginDO = new WritableDataObject();
			loginDO.addRow(loginRow);
			persistence.update(loginDO);
			LOGGER.log(Level.FINE, "AuthUserClient added session id in create user table");
			responseJson.put("status", "success");
			responseJson.put("ID", session.getId());
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "AuthUserClient Exception checking for user:" + e.toString());
			responseJson.put("status", "failed");
			responseJson.put("ID", session.getId());
			
		}
		out.println(responseJson);
		out.flush();
		return null;
	}
	
	/**
	 * Fetches the forum feed whose URL is stored in SUPPORT_LINK for this product under TAB_NAME
	 * "ForumsAPI", and returns the raw feed as forum together with
	 * SupportUtil.getAnnouncementData's result as announcement. When that result is null, neither
	 * those keys nor error are set. A failed fetch over https is retried once over plain http.
	 */
	public ActionForward forumData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJson = new JSONObject();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		String localProduct = CommonUtil.getProductDetails().getProperty("product.name").toLowerCase();
		String key = "";
		String urlForum = "";
		if (localProduct.contains("event")) {
			key = "eventlog";
		} else if (localProduct.contains("adself")) {
			key = "adself";
		} else if (localProduct.contains("admanager")) {
			key = "admanager";
		} else if (localProduct.contains("exchange")) {
			key = "exchange";
		} else if (localProduct.contains("adaudit")) {
			key = "adaudit";
		} else if (localProduct.contains("file")) {
			key = "file";
		} else if (localProduct.contains("share")) {
			key = "share";
		} else if (localProduct.contains("recovery")) {
			key = "recovery";
		}else if (localProduct.contains("ad360")) {
			key = "ad360";
		} else if (localProduct.contains("office365")) {
			key = "office365";
		} else {
			key = "null";
		}
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			// Rows are fetched by product only; the ForumsAPI tab is picked in the loop below, and
			// if several rows carry that tab the last one read wins. If none match, urlForum stays
			// empty and the fetch fails into the catch.
			Criteria productCheck = new Criteria(new Column(SupportUtil.SupportTables.SUPPORT_LINK.value, SupportUtil.SupportLinksColumns.PRODUCT_NAME.value), key, 12);
			new Criteria(new Column(SupportUtil.SupportTables.SUPPORT_LINK.value, SupportUtil.SupportLinksColumns.TAB_NAME.value), "ForumsAPI", 0);
			DataObject postsDO = persistence.get(SupportUtil.SupportTables.SUPPORT_LINK.value, productCheck);
			Iterator postsIterator = postsDO.getRows(SupportUtil.SupportTables.SUPPORT_LINK.value);
				while (postsIterator.hasNext()) {
					Row postsRow = (Row) postsIterator.next();
					if(((String) postsRow.get(SupportUtil.SupportLinksColumns.TAB_NAME.value)).equals("ForumsAPI")) {
				urlForum = (String) postsRow.get(SupportUtil.SupportLinksColumns.LINK.value);
			}}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ForumData  Exception in getting link from support table" + e.toString());
		}
		try {
			
			String result = getConnectionResult(urlForum);
			LOGGER.log(Level.FINE, "  ForumData   url: " + urlForum + System.getProperty("line.separator"));
			JSONObject announcementData = SupportUtil.getAnnouncementData(result);
			if (announcementData != null) {
				responseJson.put("forum", result);
				responseJson.put("announcement", announcementData.toString());
				responseJson.put("error", 0);
			}

		} catch (Exception e) {
			if (urlForum.contains("https://")) {
				String[] httpUrl = urlForum.split("https://");
				String alternateForumUrl = "http://" + httpUrl[1];
				try {
					String result = getConnectionResult(alternateForumUrl);
					JSONObject announcementData = SupportUtil.getAnnouncementData(result);
					if (announcementData != null) {
						responseJson.put("forum", result);
						responseJson.put("announcement", announcementData.toString());
						responseJson.put("error", 0);
					}

				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "ForumData Alternate Exception while getting forum data:" + ex.toString());
					responseJson.put("error", 1);
				}
			} else {
				LOGGER.log(Level.WARNING, "ForumData (does not contain https:) Exception while getting forum data:" + e.toString());
				responseJson.put("error", 1);
			}
		}
		LOGGER.log(Level.INFO, "ForumData and AnnouncementData response: " + responseJson);
		out.println(responseJson);
		out.flush();
		return null;
	}
	
	/**
	 * Relays the em, pro and communityID parameters to the license-details endpoint and returns
	 * the server's JSON object unchanged. A failure at any step, including a reply that is not a
	 * JSON object, returns only an error message.
	 */
	public ActionForward fetchLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession();
		JSONObject responseJson = new JSONObject();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();

		try {
			Properties communityProperties = getCommunityLinksProperties(session);
			JSONObject params = new JSONObject();
			params.put("requestURL", communityProperties.getProperty("Server_fetchLicenseDetails"));
			params.put("email", request.getParameter("em"));
			params.put("product", request.getParameter("pro"));
			params.put("communityID", request.getParameter("communityID"));
			String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = getConnectionResult(url);
			responseJson = new JSONObject(result);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting fetchLicenseDetails:" + e.toString());
			responseJson.put("error", "Unable to fetch license details. Please try later.");
		}
		out.println(responseJson);
		out.flush();
		return null;

	}

	/**
	 * Asks the download endpoint for the license matching the given email, pid, product and
	 * communityID, and relays the server's JSON. On failure it replies {"status":"failed"} and
	 * also sets a download=failed cookie on path "/", which is sent with every later request to
	 * this host.
	 */
	public ActionForward downloadLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		HttpSession session = request.getSession();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject responseJson = null;
		String product = request.getParameter("pro");
		
		LOGGER.log(Level.FINE, "Inside downloadLicense response.isCommited : " + response.isCommitted());
		try {
			LOGGER.log(Level.FINE, "DownloadLicense  After creating httppost in download");
			
			Properties communityProperties = getCommunityLinksProperties(session);
			JSONObject params = new JSONObject();
			params.put("requestURL", communityProperties.getProperty("Server_downloadLicense"));
			params.put("email", request.getParameter("em"));
			params.put("pid", request.getParameter("pid"));
			params.put("product", product);
			params.put("communityID", request.getParameter("communityID"));
			String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			String result = getConnectionResult(url);
			LOGGER.log(Level.FINE, "DownloadLicense  after setting uri in download");
			responseJson = new JSONObject(result);
			LOGGER.log(Level.FINE, "downloadLicense In obj : " + responseJson);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : " + response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : " + e.getMessage(), e);
			LOGGER.log(Level.SEVERE, "   Exception in http client request in DownloadLicense:" + e.toString() + System.getProperty("line.separator"));
			responseJson = new JSONObject();
			try {
				responseJson.put("status", "failed");
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, " Exception while setting JSONObject in catch .." + ex.toString());
			}
			Cookie downloadStatus = new Cookie("download", "failed");
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);
		}finally {
			out.println(responseJson);
			out.flush();
		}
		LOGGER.log(Level.FINE, "   After executing close of streams in DownloadLicense" + System.getProperty("line.separator"));

		return null;

	}
	
	/**
	 * Sends the license file from the server to the browser as an XML attachment named "license_"
	 * plus the filename parameter. CORS headers allow any origin. On failure no body is written;
	 * only the download=failed cookie is set and null is returned early.
	 */
	public ActionForward getLicenseFromServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		HttpSession session = request.getSession();
		response.setContentType("application/json");
		OutputStream out = null;
		
		LOGGER.log(Level.FINE, "Inside getLicense response.isCommited : " + response.isCommitted());
		try {
			LOGGER.log(Level.FINE, "DownloadLicense  After creating httppost in download");
			
			Properties communityProperties = getCommunityLinksProperties(session);
			JSONObject params = new JSONObject();
			params.put("requestURL", communityProperties.getProperty("Server_downloadLicenseFromProduct"));
			params.put("email", request.getParameter("email"));
			params.put("filename", request.getParameter("filename"));
			params.put("communityID", request.getParameter("communityID"));
			String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
			// Passing true keeps a newline after every line, so the file's line structure
			// survives; the other handlers join lines without separators.
			String result = getConnectionResult(url, true);
			LOGGER.log(Level.FINE, "DownloadLicense  after setting uri in download");
			// Headers are set only after the fetch succeeds, so a failure keeps the JSON content
			// type and sends no attachment header.
			response.setContentType("application/xml");
			response.setHeader("Content-Disposition", "attachment; filename="+"license_"+request.getParameter("filename"));
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS,DELETE");
			response.setHeader("Access-Control-Allow-Headers", "x-requested-with");
			out=response.getOutputStream();	   
		// getBytes with no argument encodes with the platform default charset.
		out.write(result.getBytes());
		LOGGER.log(Level.FINE, "downloaded License");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : " + response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : " + e.getMessage(), e);
			LOGGER.log(Level.SEVERE, "   Exception in http client request in DownloadLicense:" + e.toString() + System.getProperty("line.separator"));
			Cookie downloadStatus = new Cookie("download", "failed");
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);
			return null;
		}finally {
			if (out != null) {
				out.flush();
			}
			LOGGER.log(Level.FINE, "   After executing close of streams in getLicenseFromServer" + System.getProperty("line.separator"));
		}
		return null;

	}
	
	/**
	 * Saves the user and type parameters in the session, where sessionDetails and sendRequestMail
	 * read them, then echoes the email HTML-escaped because the reply is text/html.
	 */
	public ActionForward adSupportSession(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		HttpSession session = request.getSession();
		session.setAttribute("email", request.getParameter("user"));
		session.setAttribute("type", request.getParameter("type"));
		out.println("session created..email:" + StringEscapeUtils.escapeHtml((String) session.getAttribute("email")));
		return null;
	}
	
	/**
	 * Returns the session's email and type URL-encoded as UTF-8. If either attribute is missing,
	 * URLEncoder.encode throws on the null and the reply is error 1.
	 */
	public ActionForward sessionDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject responseJson = new JSONObject();
		HttpSession session = request.getSession();
		
		try {
			responseJson.put("email", URLEncoder.encode((String) session.getAttribute("email"), "UTF-8"));
			responseJson.put("type", URLEncoder.encode((String) session.getAttribute("type"), "UTF-8"));
			responseJson.put("error", 0);
		}catch(Exception e) {
			responseJson.put("error", 1);
			LOGGER.log(Level.WARNING, "sessionDetails Exception while obtaining :" + e.toString());
		}
		out.println(responseJson);
		return null;
	}

	/**
	 * Builds the support panel. Rows for this product, or rows whose TAB_NAME matches "update",
	 * are split into an UpdateArray of update links and one object per other tab keyed by
	 * TAB_NAME. Names and links are looked up as keys in the session resource bundle when one is
	 * set, fall back to the stored text, and are then filled with the session placeholder values.
	 * UpdateArray and key are always added, even after a failure, so a partial panel can still be
	 * returned.
	 */
	public ActionForward supportLinks(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject responseJson = new JSONObject();
		JSONArray productUpdateLinks = new JSONArray();
		String localProduct = CommonUtil.getProductDetails().getProperty("product.name").toLowerCase();
		String key = "";
		if (localProduct.contains("event")) {
			key = "eventlog";
		} else if (localProduct.contains("adself")) {
			key = "adself";
		} else if (localProduct.contains("admanager")) {
			key = "admanager";
		} else if (localProduct.contains("exchange")) {
			key = "exchange";
		} else if (localProduct.contains("adaudit")) {
			key = "adaudit";
		} else if (localProduct.contains("file")) {
			key = "file";
		} else if (localProduct.contains("share")) {
			key = "share";
		} else if (localProduct.contains("recovery")) {
			key = "recovery";
		}else if (localProduct.contains("ad360")) {
			key = "ad360";
		} else if (localProduct.contains("office365")) {
			key = "office365";
		} else {
			key = "null";
		}
		
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			Criteria productAndUpdateLinkCriteria = new Criteria(new Column(SupportUtil.SupportTables.SUPPORT_LINK.value, SupportUtil.SupportLinksColumns.PRODUCT_NAME.value), key, 12);
			// The or widens the result beyond this product, so update rows of every product are
			// included.
			productAndUpdateLinkCriteria = productAndUpdateLinkCriteria.or(new Column(SupportUtil.SupportTables.SUPPORT_LINK.value, SupportUtil.SupportLinksColumns.TAB_NAME.value), "update", 12);
			DataObject linkDO = persistence.get(SupportUtil.SupportTables.SUPPORT_LINK.value, productAndUpdateLinkCriteria);
			Iterator linkIterator = linkDO.getRows(SupportUtil.SupportTables.SUPPORT_LINK.value);
			ResourceBundle commnuityResourceBundle = (ResourceBundle) request.getSession().getAttribute("commnuityResourceBundle");

			while (linkIterator.hasNext()) {
				Row linkRow = (Row) linkIterator.next();
				
				// Any tab containing "update" goes to UpdateArray; its Product_name field holds
				// the tab name.
				if (((String) linkRow.get(SupportUtil.SupportLinksColumns.TAB_NAME.value)).contains("update")) {
					JSONObject updateJSONObject = new JSONObject();
					updateJSONObject.put("Product_name", (String) linkRow.get(SupportUtil.SupportLinksColumns.TAB_NAME.value));
					if(commnuityResourceBundle != null) {
					// Here the link column must be a bundle key: a missing key makes getString
					// throw MissingResourceException, which ends the loop in the outer catch with
					// the panel built so far.
					updateJSONObject.put("Link", commnuityResourceBundle.getString((String) linkRow.get(SupportUtil.SupportLinksColumns.LINK.value)));
					}else {
						updateJSONObject.put("Link", (String) linkRow.get(SupportUtil.SupportLinksColumns.LINK.value));
					}
					productUpdateLinks.put(updateJSONObject);
				}else {
					JSONObject rowLinks = new JSONObject();
				
					String customName = null;
					String customLink = null;

					if (commnuityResourceBundle != null) {
						LOGGER.log(Level.FINE, "SupportLinks Inside commnuityResourceBundle is not null");
						// Both lookups share one try, so if the name key is missing the link
						// lookup is skipped and both values fall back to the stored columns.
						try {
							customName = commnuityResourceBundle.getString((String) linkRow.get(SupportUtil.SupportLinksColumns.CUSTOM_TEXT.value));	
							LOGGER.log(Level.FINE, "SupportLinks customName from resourceBundle : " + customName);
							customLink = commnuityResourceBundle.getString((String) linkRow.get(SupportUtil.SupportLinksColumns.LINK.value));
							LOGGER.log(Level.FINE, "SupportLinks customName from resourceBundle : " + customLink);
						}catch(Exception ex) {
							LOGGER.log(Level.SEVERE, "SupportLinks Exception while getting value from ResourceBundle .. :" + ex.toString());
						}
					}
					// A value that is null, empty or the literal text "null" counts as unresolved
					// and is replaced by the raw column.
					if(customName == null || customName.equalsIgnoreCase("null") || customName.length() == 0) {
						customName = (String) linkRow.get(SupportUtil.SupportLinksColumns.CUSTOM_TEXT.value);
					}
					if(customLink == null || customLink.equalsIgnoreCase("null") || customLink.length() == 0) {
						customLink = (String) linkRow.get(SupportUtil.SupportLinksColumns.LINK.value);
					}
					if(request.getSession().getAttribute("commnunityParams") != null) {
						JSONObject params = (JSONObject) request.getSession().getAttribute("commnunityParams");
						// orderedParams needs keys "0" through n-1; a gap makes getString throw
						// and ends the loop. With params {"0":"abc","1":"7"}, a link
						// "/path/{0}?id={1}" becomes "/path/abc?id=7". MessageFormat also treats
						// single quotes as quoting, so an apostrophe in stored text is consumed
						// rather than printed.
						String[] orderedParams = new String[params.length()];
						
						for(int i = 0; i < params.length(); i++) {
							orderedParams[i] = params.getString(String.valueOf(i));
						}
						
						customLink = MessageFormat.format(customLink, (Object[]) orderedParams);
						customName = MessageFormat.format(customName, (Object[]) orderedParams);
					}
					rowLinks.put("link", customLink);
					rowLinks.put("customName", customName);

					// Tabs containing "Tile" carry display settings. Image fields are added only
					// when IMAGE_CHANGE is "yes", and the redirect only when TILE_LINK is "yes",
					// both compared case-insensitively.
					if (((String) linkRow.get(SupportUtil.SupportLinksColumns.TAB_NAME.value)).contains("Tile")) {
						rowLinks.put("imageChange", (String) linkRow.get(SupportUtil.SupportLinksColumns.IMAGE_CHANGE.value));
						rowLinks.put("tileLink", (String) linkRow.get(SupportUtil.SupportLinksColumns.TILE_LINK.value));
						if (((String) linkRow.get(SupportUtil.SupportLinksColumns.IMAGE_CHANGE.value)).equalsIgnoreCase("yes")) {
							rowLinks.put("imageLink", (String) linkRow.get(SupportUtil.SupportLinksColumns.IMAGE_LINK.value));
							rowLinks.put("imagePosition", (String) linkRow.get(SupportUtil.SupportLinksColumns.IMAGE_POSITION.value));
							rowLinks.put("borderColor", (String) linkRow.get(SupportUtil.SupportLinksColumns.BORDER_COLOR.value));
						}

						if (((String) linkRow.get(SupportUtil.SupportLinksColumns.TILE_LINK.value)).equalsIgnoreCase("yes")) {
							rowLinks.put("tileLinkRedirect", (String) linkRow.get(SupportUtil.SupportLinksColumns.TILE_LINK_REDIRECT.value));
						}
					}					
					// Objects are keyed by tab name, so a later row with the same tab replaces an
					// earlier one.
					responseJson.put((String) linkRow.get(SupportUtil.SupportLinksColumns.TAB_NAME.value), rowLinks);
				
				}
			}
			
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SupportLinks  Exception in getting support link from support table" + e.toString());
		}
		responseJson.put("UpdateArray", productUpdateLinks);
		responseJson.put("key", key);
		out.print(responseJson);
		return null;
	}
	
	/**
	 * Describes the home page layout for this product as ordered, comma-joined component names:
	 * top-level components by ROW_ORDER, SupportTilesWrapper children by COLUMN_ORDER,
	 * PostsWrapper children by COLUMN_ORDER skipping column 0, and SixSupportTiles children
	 * grouped into one array per row. TreeMaps do the ordering, so two components with the same
	 * order number keep only the last one read.
	 */
	public ActionForward homeCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		JSONObject responseJson = new JSONObject();
		TreeMap parent = new TreeMap<>();
		TreeMap postWrapperChild = new TreeMap<>();
		TreeMap tileWrapperChild = new TreeMap<>();
		JSONObject sixSupportTilesChild = new JSONObject();
		
		String parentString = "";
		String postWrapperChildString = "";
		String tileWrapperChildString = "";
		String sixSupportTilesChildString = "";

		String localProduct = CommonUtil.getProductDetails().getProperty("product.name").toLowerCase();
		String key = "";
		if (localProduct.contains("event")) {
			key = "eventlog";
		} else if (localProduct.contains("adself")) {
			key = "adself";
		} else if (localProduct.contains("admanager")) {
			key = "admanager";
		} else if (localProduct.contains("exchange")) {
			key = "exchange";
		} else if (localProduct.contains("adaudit")) {
			key = "adaudit";
		} else if (localProduct.contains("file")) {
			key = "file";
		} else if (localProduct.contains("share")) {
			key = "share";
		} else if (localProduct.contains("recovery")) {
			key = "recovery";
		}else if (localProduct.contains("ad360")) {
			key = "ad360";
		} else if (localProduct.contains("office365")) {
			key = "office365";
		} else {
			key = "null";
		}
		
		Persistence persistence = null;
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			Criteria parentComponentAndProductCheck = new Criteria(new Column(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.PRODUCT_NAME.value), key, 12);
			// Top-level rows are those whose PARENT_COMPONENT compares to "no" with comparator 0;
			// the child query below uses comparator 1 on the same column and value.
			parentComponentAndProductCheck = parentComponentAndProductCheck.and(new Column(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.PARENT_COMPONENT.value), "no", 0);
			DataObject parentComponentDO = persistence.get(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, parentComponentAndProductCheck);
			Iterator parentComponentIterator = parentComponentDO.getRows(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value);
			while(parentComponentIterator.hasNext()) {
				Row parentComponentRow = (Row) parentComponentIterator.next();
				parent.put((Integer) parentComponentRow.get(SupportUtil.HomeCustomizationColumns.ROW_ORDER.value), (String) parentComponentRow.get(SupportUtil.HomeCustomizationColumns.COMPONENT_NAME.value));
			}
			SelectQuery sql = new SelectQueryImpl(Table.getTable(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value));
			Criteria childAndProductCheck = new Criteria(new Column(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.PRODUCT_NAME.value), key, 12);
			childAndProductCheck = childAndProductCheck.and(new Column(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.PARENT_COMPONENT.value), "no", 1);
			sql.setCriteria(childAndProductCheck);
			sql.addSelectColumn(Column.getColumn(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, "*"));
			// Sorting by row, then column, fixes the order in which SixSupportTiles names are
			// appended to each row's array; the TreeMaps order the other groups themselves.
			ArrayList sortList= new ArrayList();
	        sortList.add(new SortColumn(Column.getColumn(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.ROW_ORDER.value),true));
	        sortList.add(new SortColumn(Column.getColumn(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value, SupportUtil.HomeCustomizationColumns.COLUMN_ORDER.value),true));
	        sql.addSortColumns(sortList);
			DataObject childComponentDO = persistence.get(sql);
			Iterator childComponentIterator = childComponentDO.getRows(SupportUtil.SupportTables.HOME_CUSTOMIZATION.value);
			while(childComponentIterator.hasNext()) {
				Row childComponentRow = (Row) childComponentIterator.next();
				// Parent names are matched by substring in this order, and a row whose parent
				// contains none of the three names is ignored.
				if(((String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.PARENT_COMPONENT.value)).contains("SupportTilesWrapper")) {
				tileWrapperChild.put((Integer) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COLUMN_ORDER.value), (String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COMPONENT_NAME.value));
				}else if(((String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.PARENT_COMPONENT.value)).contains("SixSupportTiles")) {
					// Row order becomes a string key; for example, tiles T1 (row 1, column 1), T2
					// (row 1, column 2) and T3 (row 2) give {"1":["T1","T2"],"2":["T3"]}.
					String rowOrder = Integer.toString((Integer) childComponentRow.get(SupportUtil.HomeCustomizationColumns.ROW_ORDER.value));
					JSONArray json = (sixSupportTilesChild.optJSONArray(rowOrder) != null)?sixSupportTilesChild.getJSONArray(rowOrder):new JSONArray();
					json.put((String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COMPONENT_NAME.value));
					sixSupportTilesChild.put(rowOrder, json);
				}else if(((String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.PARENT_COMPONENT.value)).contains("PostsWrapper")) {
					// Posts with COLUMN_ORDER 0 are left out of postWrapperChild.
					if((Integer) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COLUMN_ORDER.value) != 0) {
					postWrapperChild.put((Integer) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COLUMN_ORDER.value), (String) childComponentRow.get(SupportUtil.HomeCustomizationColumns.COMPONENT_NAME.value));
				}}
			}

			Set parentSet = parent.entrySet();
	        Iterator parentIterator = parentSet.iterator();
	        while (parentIterator.hasNext()) {
	            Map.Entry parentEntry = (Map.Entry) parentIterator.next();
	            // Each value is followed by a comma, so {1:"A",2:"B"} gives "A,B,"; the trailing
	            // comma is cut after the try.
	            parentString += parentEntry.getValue() + ",";
	        }
			
	        Set tileWrapperChildSet = tileWrapperChild.entrySet();
	        Iterator tileWrapperChildIterator = tileWrapperChildSet.iterator();
	        while (tileWrapperChildIterator.hasNext()) {
	            Map.Entry tileWrapperChildEntry = (Map.Entry) tileWrapperChildIterator.next();
	            tileWrapperChildString += tileWrapperChildEntry.getValue() + ",";
	        }
	        
	        Set postWrapperChildSet = postWrapperChild.entrySet();
	        Iterator postWrapperChildIterator = postWrapperChildSet.iterator();
	        while (postWrapperChildIterator.hasNext()) {
	            Map.Entry postWrapperChildEntry = (Map.Entry) postWrapperChildIterator.next();
	            postWrapperChildString += postWrapperChildEntry.getValue() + ",";
	        }
			
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "HomeCustomization  Exception in getting HomeCustomization from support table" + e.toString());
		}
		// Trimming runs outside the try, so whatever was built before a failure is still returned
		// without a trailing comma; empty groups stay "".
		if(parentString.endsWith(",")) {
			parentString = parentString.substring(0, parentString.length() - 1);
		}
		if(tileWrapperChildString.endsWith(",")) {
			tileWrapperChildString = tileWrapperChildString.substring(0, tileWrapperChildString.length() - 1);
		}
		if(postWrapperChildString.endsWith(",")) {
			postWrapperChildString = postWrapperChildString.substring(0, postWrapperChildString.length() - 1);
		}
		responseJson.put("parent", parentString);
		responseJson.put("tileWrapperChild", tileWrapperChildString);
		responseJson.put("sixSupportTilesChild", sixSupportTilesChild.toString());
		responseJson.put("postWrapperChild", postWrapperChildString);
		out.print(responseJson);
		return null;
	}

	/**
	 * Fetches the renewal details link with raw=true and returns the body as a string under
	 * renewal. The parameter is joined with "&", so the stored renewalDetails URL is expected to
	 * carry a query string already.
	 */
	public ActionForward renewalData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject responseJson = new JSONObject();
		HttpSession session = request.getSession();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		try {
		LOGGER.log(Level.FINE, "  renewalData After creating HttpGet ob in renewal  " + System.getProperty("line.separator"));
		String url = getCommunityLinksProperties(session).getProperty("renewalDetails") + "&raw=true";
		String result = getConnectionResult(url);
		responseJson.put("renewal", result);
		responseJson.put("error", 0);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting renewalData:" + e.toString());
			responseJson.put("error", 1);
		}
		out.println(responseJson);
		out.flush();
		return null;
	}
	
	/**
	 * Echoes the key parameter as plain text. For a key containing "ad360", it first appends the
	 * key of every integrated product whose name appears among the integrated products' display
	 * names. The nosniff header keeps browsers from treating the text as another content type. If
	 * key is missing, the NullPointerException is caught and the text "null" is printed.
	 */
	public ActionForward getEventKey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("text/plain");
		response.setHeader("X-Content-Type-Options", "nosniff");
		PrintWriter out = response.getWriter();
		String key = null;
		try {
		key = request.getParameter("key");
		if(key.contains("ad360")) {
			JSONArray productList = JumpToHandler.getIntegratedProductsDisplayName(true);
			LOGGER.log(Level.FINE, "Getting integrated products");
			if(productList != null && productList.length() > 0) {
				// Matching runs on the whole lowercased JSON text of the list in a fixed order, so
				// a list whose names contain "event" and "file" turns "ad360" into
				// "ad360,eventlog,file". Unlike the single-key chain used elsewhere, every match
				// is appended, not just the first.
				String products = productList.toString().toLowerCase();
				LOGGER.log(Level.FINE, "Integrated products:" + products);
				if(products.contains("event")) key = key + ",eventlog";
				if(products.contains("adself")) key = key + ",adself";
				if(products.contains("admanager")) key = key + ",admanager";
				if(products.contains("exchange")) key = key + ",exchange";
				if(products.contains("adaudit")) key = key + ",adaudit";
				if(products.contains("file")) key = key + ",file";
				if(products.contains("share")) key = key + ",share";
				if(products.contains("recovery")) key = key + ",recovery";
				if(products.contains("office365")) key = key + ",office365";
				LOGGER.log(Level.INFO, "List of integrated products:" + key);
				}
		}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " GetEventKey - Exception while execution : " + e.toString());
		}
		out.println(key);
		out.flush();
		return null;
	}

	/**
	 * Requests promotions for the key, extended with integrated products in the same way as
	 * getEventKey, and returns the raw reply under promotion. The two copies of that extension
	 * block must stay in step for both replies to agree.
	 */
	public ActionForward promotionData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject responseJson = new JSONObject();
		HttpSession session = request.getSession();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		String result = "";
		try {
		String key = request.getParameter("key");
		LOGGER.log(Level.FINE, "  PromotionData After getting key:" + key);
		Properties communityProperties = getCommunityLinksProperties(session);
		JSONObject params = new JSONObject();
		if(key.contains("ad360")) {
			JSONArray productList = JumpToHandler.getIntegratedProductsDisplayName(true);
			LOGGER.log(Level.FINE, "Getting integrated products");
			if(productList != null && productList.length() > 0) {
				String products = productList.toString().toLowerCase();
				LOGGER.log(Level.FINE, "Integrated products:" + products);
				if(products.contains("event")) key = key + ",eventlog";
				if(products.contains("adself")) key = key + ",adself";
				if(products.contains("admanager")) key = key + ",admanager";
				if(products.contains("exchange")) key = key + ",exchange";
				if(products.contains("adaudit")) key = key + ",adaudit";
				if(products.contains("file")) key = key + ",file";
				if(products.contains("share")) key = key + ",share";
				if(products.contains("recovery")) key = key + ",recovery";
				if(products.contains("office365")) key = key + ",office365";
				LOGGER.log(Level.INFO, "List of integrated products:" + key);
				}
		}
		params.put("requestURL", communityProperties.getProperty("Server_displayDetails"));
		params.put("content", "promotions");
		params.put("key", key);
		LOGGER.log(Level.FINE, "  PromotionData After creating HttpGet ob in promotion  " + System.getProperty("line.separator"));
		String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		result = getConnectionResult(url);
		responseJson.put("promotion", result);
		responseJson.put("error", 0);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " PromotionData  Exception while execution in promotion : " + e.toString());
			responseJson.put("error", 1);
		}
		out.println(responseJson);
		out.flush();
		return null;
	}
	
	/**
	 * Fetches the user's registered products from the server. For the first entry whose
	 * Product_name contains the local product name but records a different Purchase_build, it sets
	 * that entry to the local build, writes the corrected JSON at once, then reports
	 * "user/Product_name/build" to the update endpoint. The outCheck flag makes sure the reply is
	 * written exactly once, either there or in the finally. If the first fetch fails, the reply is
	 * {"user":[]}.
	 */
	public ActionForward displaydetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		HttpSession session =   request.getSession();
		response.setContentType("application/json");
		JSONObject responseJson = null;
		PrintWriter out = response.getWriter();
		boolean outCheck = true;

		String urlBuild = getCommunityLinksProperties(session).getProperty("Server_updateDetails") + "?user=";

		BufferedReader productDetailsResponseReader = null;
		try {
			try {
				new HttpGet();
				Properties communityProperties = getCommunityLinksProperties(session);
				JSONObject params = new JSONObject();
				params.put("requestURL", communityProperties.getProperty("Server_displayDetails"));
				params.put("content", "product");
				params.put("communityID", request.getParameter("communityID"));
				String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
				String result = getConnectionResult(url);
				responseJson = new JSONObject(result);
		
				try {
					JSONArray productDetailsArray = responseJson.getJSONArray("user");
					Properties localProductProperties = CommonUtil.getProductDetails();
					String productName = localProductProperties.getProperty("product.name");
					String purchaseBuild = localProductProperties.getProperty("product.build_number");
					// The cut is by length from the start whenever the tested prefix appears
					// anywhere in the name, so the prefix and its following space are removed only
					// when the name begins with it.
					if (productName.contains("ManageEngine"))
						productName = productName.substring("ManageEngine ".length(), productName.length());
					for (int i = 0; i < productDetailsArray.length(); i++) {
						String productNameLower = productName.toLowerCase();
						String JSONProductNameLower = productDetailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
						// Matching is a case-insensitive substring test, so local "Sample Tool"
						// matches a registered "Sample Tool Pro". With local build 6100 and that
						// entry at 6000, the entry becomes 6100, the update string for user u1 is
						// "u1/Sample Tool Pro/6100", and the loop stops. Entries whose builds are
						// equal are passed over.
						if (JSONProductNameLower.contains(productNameLower) && purchaseBuild.equals(productDetailsArray.getJSONObject(i).getString("Purchase_build")) == false) {
							productDetailsArray.getJSONObject(i).put("Purchase_build",purchaseBuild);
							responseJson.put("user", productDetailsArray);
					
							// The corrected data is written before the update call, so the reply
							// does not depend on whether that call succeeds.
							if (outCheck) {
								out.println(responseJson);
								outCheck = false;
							}
							
							String productDetailsSentToCommunity = request.getParameter("user") + "/"
									+ productDetailsArray.getJSONObject(i).getString("Product_name") + "/" + purchaseBuild;
							
							try {
								
								params = new JSONObject();
								params.put("requestURL", communityProperties.getProperty("Server_updateDetails"));
								params.put("user", productDetailsSentToCommunity);
								url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
									result = getConnectionResult(url);
									LOGGER.log(Level.SEVERE, "   Displaydetails response from build update:" + result);
								
							} catch (Exception eb) {
								LOGGER.log(Level.SEVERE, "  Displaydetails Exception in try of httppost in Build :" + eb.toString());
							}
							break;
						} else {
							LOGGER.log(Level.SEVERE, "Displaydetails Both builds are equal");
						}
					}

				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Displaydetails Exception in checking build and updating in server: " + e.toString());
				}
			} catch (Exception ee) {
				LOGGER.log(Level.SEVERE, " Displaydetails  Exception in try of httppost :" + ee.toString());
				responseJson = new JSONObject();
				JSONArray arr = new JSONArray();
				responseJson.put("user", arr);
			}
		} finally {
			if (outCheck) {
				out.println(responseJson);
				outCheck = false;
			}
			if (productDetailsResponseReader != null) {
				try {
					productDetailsResponseReader.close();
				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "Displaydetails   Exception while closing buffer reader:" + ex.toString());
				}
			}
		}
		return null;
	}
	
	/**
	 * Performs the same build comparison as displaydetails, but on product JSON the client fetched
	 * itself and sent as the data parameter. It returns that JSON corrected, plus updateDetails,
	 * the "user/Product_name/build" string for the client to send on, or "" when no entry differs.
	 * If data cannot be parsed, responseJson stays null and the put after the try throws out of
	 * the action.
	 */
	public ActionForward updateBuildClient(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType("application/json");
		JSONObject responseJson = null;
		PrintWriter out = response.getWriter();
		String updateDetails = "";
		
		try {
			responseJson = new JSONObject(request.getParameter("data"));
			JSONArray productDetailsArray = responseJson.getJSONArray("user");
			Boolean.valueOf(true);
			Properties prop = CommonUtil.getProductDetails();
			String productName = prop.getProperty("product.name");
			String purchaseBuild = prop.getProperty("product.build_number");
			if (productName.contains("ManageEngine"))
				productName = productName.substring("ManageEngine ".length(), productName.length());
			for (int i = 0; i < productDetailsArray.length(); i++) {
				String productNameLower = productName.toLowerCase();
				String JSONProductNameLower = productDetailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
				if (JSONProductNameLower.contains(productNameLower) && purchaseBuild.equals(productDetailsArray.getJSONObject(i).getString("Purchase_build")) == false) {
					productDetailsArray.getJSONObject(i).put("Purchase_build",purchaseBuild);
					responseJson.put("user", productDetailsArray);					
					updateDetails = request.getParameter("user") + "/"+ productDetailsArray.getJSONObject(i).getString("Product_name") + "/" + purchaseBuild;
				break;
				} else {
					LOGGER.log(Level.SEVERE, "updateBuildClient Both builds are equal");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "updateBuildClient Exception in checking build and updating in server: " + e.toString());
		}
		responseJson.put("updateDetails", updateDetails);
		out.print(responseJson);
		out.flush();
		return null;
	}
	
/**
 * Assembles the local product summary: expiry date and primary contact from the license, product
 * name and build, whether renewal applies, and the latest released build. Expiry and contact are
 * cached in ../conf/community.properties, resolved against the process working directory, and read
 * back when the license has no usable expiry date. The latest-build list comes from the client's
 * value parameter when present=yes, and otherwise from a POST to the product-details endpoint.
 */
public ActionForward localDetails (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseJson = new JSONObject();
		JSONObject product = new JSONObject();
		JSONObject licenseDetails = new JSONObject();
		new LicenseManager();
		HttpSession session =  request.getSession();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();		
		LOGGER.log(Level.INFO, "LocalDetails  productName:" +com.manageengine.ads.fw.util.CommonUtil.getProductName());
		Properties localProductProperties = CommonUtil.getProductDetails();
		Properties storeLocalDetailsInFile = new Properties();
		String clientCheck = request.getParameter("present");
		try {
			LOGGER.log(Level.INFO, " LocalDetails  inside try");
			licenseDetails = LicenseManager.getLicenseDetails();
				String productName = localProductProperties.getProperty("product.name");
				// The full name, taken before the prefix is cut, is what gets stored in the file.
				storeLocalDetailsInFile.setProperty("productName", productName);
				if (productName.contains("ManageEngine"))
				productName = productName.substring("ManageEngine ".length(), productName.length());
				SimpleDateFormat simpDate = new SimpleDateFormat("MMM dd,yyyy");
				SimpleDateFormat simpToStore = new SimpleDateFormat("dd-MMM-yyyy");
				Date dateCheck = null;
				String Expiry_dt = "";
				String primaryMail = "";
				File confFolder = new File("../conf");
				File communityPropsFile = new File(confFolder.getPath() + File.separator + "community.properties");
				try {
					// The file is created empty if it is absent, so the fallback read below finds
					// a file; failures here are only logged.
					if (communityPropsFile.exists())
						LOGGER.log(Level.INFO, "LocalDetails File present");
					else if (communityPropsFile.createNewFile()) {
						LOGGER.log(Level.INFO, "LocalDetails File created");
					} else {
						LOGGER.log(Level.WARNING, "LocalDetails Error while creating file");
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "LocalDetails File check exception:" + e.toString());
				}
				boolean exceptionCheck = true;
				try {					
					// Expiry strings of four characters or fewer are not parsed and lead to the
					// file fallback. A value in pattern "MMM dd,yyyy" is rewritten as
					// "dd-MMM-yyyy", with month names read and written in the default locale.
					if (licenseDetails.getString("EXPIRY_DATE").length() > 4) {
						try {
							dateCheck = simpDate.parse(licenseDetails.getString("EXPIRY_DATE"));
							Expiry_dt = simpToStore.format(dateCheck);
							storeLocalDetailsInFile.setProperty("ExpiryDate", Expiry_dt);
							try {
								JSONObject temp = new JSONObject(com.manageengine.ads.fw.license.LicenseManager.getLicenseDetails().getJSONObject("COMPONENT_DETAILS").getString("LicenseDetails"));
								primaryMail = temp.getString("PrimaryContact");
							} catch (Exception ex) {
								LOGGER.log(Level.WARNING, "LocalDetails Exception while getting primary contact/admin :" + ex.toString());
							}
							storeLocalDetailsInFile.setProperty("PrimaryContact", primaryMail);
							// The flag is cleared before the file write, so a failed write does
							// not trigger the file fallback.
							exceptionCheck = false;
							FileOutputStream communityPropertiesFileOutput = new FileOutputStream(communityPropsFile);
							try {
								storeLocalDetailsInFile.store(communityPropertiesFileOutput, "Product Details");
							} catch (Exception ex) {
								LOGGER.log(Level.WARNING, "LocalDetails Exception while writing properties file:" + ex.toString());
							} finally {
								communityPropertiesFileOutput.close();
							}
							LOGGER.log(Level.INFO, "LocalDetails  Admin:" + primaryMail);	
						} catch (Exception e) {
							Expiry_dt = "";
							LOGGER.log(Level.INFO, "LocalDetails  Exception in converting date and admin details from license:" + e.toString());
						}
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "LocalDetails Exception while getting expiry date:" + e.toString());
				}
				if(exceptionCheck) {
					InputStream communityPropertiesAsInput = null;
					Properties settingDetails = new Properties();
					try {
						communityPropertiesAsInput = new FileInputStream(communityPropsFile);
						settingDetails.load(communityPropertiesAsInput);
						// getProperty returns null for a key the file lacks, and org.json then
						// leaves Expiry_date out of the reply.
						Expiry_dt = settingDetails.getProperty("ExpiryDate");
						primaryMail = settingDetails.getProperty("PrimaryContact");
						LOGGER.log(Level.INFO, "LocalDetails Fetched details from file");
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE, "LocalDetails Cannot set Expiry date and Primary Mail due to:" + e.toString());
					}
				}
				try {
					// The contact from the license, when it can be read, overrides any contact
					// read from the file.
					primaryMail = new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("LicenseDetails")).getString("PrimaryContact");
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "LocalDetails Exception while getting primaryMail from licenseDetails : " + e.toString());
				}
				responseJson.put("Expiry_date", Expiry_dt);
				LOGGER.log(Level.INFO, "LocalDetails  license details:" + LicenseManager.getLicenseDetails());				
				responseJson.put("Admin", primaryMail);
				responseJson.put("Product_name", productName);
				responseJson.put("Purchase_build",localProductProperties.getProperty("product.build_number"));
				// License type codes "f" and "t", compared case-insensitively, give Renew_license
				// "no"; every other code gives "yes".
				if (LicenseManager.getLicenseDetails().getString("LICENSE_TYPE_CODE").equalsIgnoreCase("f") || LicenseManager.getLicenseDetails().getString("LICENSE_TYPE_CODE").equalsIgnoreCase("t")) {
					responseJson.put("Renew_license", "no");
				} else {
					responseJson.put("Renew_license", "yes");
				}
				if(clientCheck != null && clientCheck.equalsIgnoreCase("yes")) {
					try {
						product = new JSONObject(request.getParameter("value"));
					} catch (Exception ee) {
						LOGGER.log(Level.SEVERE, "LocalDetails Exception while setting value fetched through client for latest details:" + ee.toString());
					}
				}else {
					try {
					Properties communityProperties = getCommunityLinksProperties(session);
					JSONObject params = new JSONObject();
					params.put("requestURL", communityProperties.getProperty("Server_productDetails"));
					String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
					String result = getConnectionResult(url, "POST");
					product = new JSONObject(result);
					} catch (Exception ee) {
						LOGGER.log(Level.SEVERE," LocalDetails Exception in try of httppost :" + ee.toString());
					}
				}
				// A product object without a latest array, including the empty object left after a
				// failed fetch or parse, throws here, and the outer catch returns only the fields
				// set so far.
				JSONArray latestProductDetailsArray = product.getJSONArray("latest");
				Boolean flag = true;
				for (int i = 0; i < latestProductDetailsArray.length(); i++) {
					String productNameLower = productName.toLowerCase();
					String JSONProductNameLower = latestProductDetailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
					// The first entry whose name contains the local name wins; if none does,
					// Latest_build is sent as "".
					if (JSONProductNameLower.contains(productNameLower)) {
						responseJson.put("Latest_build", latestProductDetailsArray.getJSONObject(i).getString("Latest_build"));
						flag = false;
					break;
					}
				}
				if(flag) {
					responseJson.put("Latest_build", "");
				}
				LOGGER.log(Level.INFO," LocalDetails After putting in obj:" + responseJson.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE," LocalDetails Exception:" + e.toString());
		}
		out.println(responseJson);
		out.flush();
		return null;
	}
	
	/**
	 * Asks the forgot-password endpoint to mail the given address, using POST instead of the
	 * default GET, and returns the raw reply as data.
	 */
	public ActionForward sendForgotPasswordMail(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		JSONObject responseJson = new JSONObject();
		HttpSession session = request.getSession();
		response.setContentType("application/json");		
		PrintWriter out = response.getWriter();
		
		try {
		LOGGER.log(Level.INFO, " forgot password  "  + System.getProperty("line.separator"));				
		String forgotEmail = request.getParameter("email");
		Properties communityProperties = getCommunityLinksProperties(session);
		
		JSONObject params = new JSONObject();
		params.put("requestURL", communityProperties.getProperty("Server_forgotPassword"));
		params.put("email", forgotEmail);
		String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		String result = getConnectionResult(url, "POST");
		responseJson.put("data", result);
		responseJson.put("error", 0);		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting forgot password:" + e.toString());
			responseJson.put("error", 1);
		}
		
		out.println(responseJson);
		out.flush();
		return null;		
	}
	
/**
 * Sends email, action and key to the change-password endpoint; only action "change" also carries
 * the new password. A missing action parameter throws on equals and gives error 1. The raw reply
 * is returned as data.
 */
public ActionForward changePasswordKeyCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		JSONObject responseJson = new JSONObject();
		HttpSession session = request.getSession();
		response.setContentType("application/json");		
		PrintWriter out = response.getWriter();
		
		try {
			String action = request.getParameter("action");
			String key = request.getParameter("key");	
			
		LOGGER.log(Level.FINE, " Change password  "  + System.getProperty("line.separator"));				
		String forgotEmail = request.getParameter("email");
		Properties communityProperties = getCommunityLinksProperties(session);
		JSONObject params = new JSONObject();
		params.put("requestURL", communityProperties.getProperty("Server_changePassword"));
		params.put("email", forgotEmail);
		params.put("action", action);
		params.put("key", key);
		if(action.equals("change")) {
			params.put("password", request.getParameter("password"));
		}
		String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		String result = getConnectionResult(url);
		responseJson.put("data", result);
		responseJson.put("error", 0);		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting change password:" + e.toString());
			responseJson.put("error", 1);
		}
		
		out.println(responseJson);
		out.flush();
		return null;		
	}

	/**
	 * Sends an access request from the session's email, which adSupportSession sets, to the admin
	 * address for the named product, and returns the raw reply. With no session email, org.json
	 * leaves user out of the request.
	 */
	public ActionForward sendRequestMail(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception {
		JSONObject responseJson = new JSONObject();	
		response.setContentType("application/json");		
		PrintWriter out = response.getWriter();
		
		try {
		LOGGER.log(Level.FINE, " sendRequestMail  "  + System.getProperty("line.separator"));				
		String admin = request.getParameter("email");
		String product = request.getParameter("productName");
		HttpSession session =request.getSession();
		String user = (String) session.getAttribute("email");
		Properties communityProperties = getCommunityLinksProperties(session);
		
		JSONObject params = new JSONObject();
		params.put("requestURL", communityProperties.getProperty("Server_domainAccessRequest"));
		params.put("admin", admin);
		params.put("product", product);
		params.put("user", user);
		String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		String result = getConnectionResult(url);
		responseJson.put("data", result);
		responseJson.put("error", 0);		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in getting sendRequestMail:" + e.toString());
			responseJson.put("error", 1);
		}
		
		out.println(responseJson);
		out.flush();
		return null;		
	}
	/**
	 * Deletes the COMMUNITY_LOGIN rows for the email, so checkUser fails afterwards. When
	 * serverSignout is "true", it also signs out at the community server. The server step
	 * overwrites "no", so the reply reflects the last step attempted. serverSignout is read
	 * outside any try, so a request without it throws out of the action after the local delete.
	 */
	public ActionForward signOut(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType("application/json");
			HttpSession session = request.getSession();
			PrintWriter out = response.getWriter();
			String user = request.getParameter("email");
			JSONObject responseJson = new JSONObject();
			try {
				Criteria checkUSer = new Criteria(new Column(SupportUtil.SupportTables.COMMUNITY_LOGIN.value, SupportUtil.CommunityLoginColumns.EMAIL.value), user, 0);				
				DataAccess.delete(checkUSer);
				LOGGER.log(Level.FINE,"community Signout successfull:");
				responseJson.put("no", 0);
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while signOut:" + e.toString());
				responseJson.put("no", 1);
			}
			if(request.getParameter("serverSignout").equalsIgnoreCase("true")) {
			try {
		LOGGER.log(Level.FINE, " Commmunity Server Signout  "  + System.getProperty("line.separator"));				
		String communityID = request.getParameter("communityID");		
		Properties communityProperties = getCommunityLinksProperties(session);
		
		JSONObject params = new JSONObject();
		params.put("requestURL", communityProperties.getProperty("Server_communitySignout"));
		params.put("communityID", communityID);
		params.put("email", user);
		String url = communityProperties.getProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
		String result = getConnectionResult(url);
		responseJson.put("data", result);
		responseJson.put("no", 0);		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception in serverSignout:" + e.toString());
			responseJson.put("no", 1);
		}}
			out.println(responseJson);
		return null;		
	}
	
	/**
	 * Returns the local product's name, build and version as JSON; unlike the other handlers it
	 * sets no content type.
	 */
	public ActionForward getProductInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject responseJson = new JSONObject();	
		PrintWriter out = response.getWriter();
		
		try {
			
		Properties localProductProperties = CommonUtil.getProductDetails();
		String productName = localProductProperties.getProperty("product.name");
		String currentBuild = localProductProperties.getProperty("product.build_number");
		String productVersion = localProductProperties.getProperty("product.version");
		responseJson.put("name", productName);
		responseJson.put("build", currentBuild);
		responseJson.put("version", productVersion);
		responseJson.put("no", 0);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception while fething product info" + e.toString());
			responseJson.put("no", 1);
		}	
	out.println(responseJson);
	out.flush();
	return null;		
	}	

	/**
	 * These overloads default to GET and to joining lines without separators.
	 */
	private static String getConnectionResult(String url) throws Exception {
		return getConnectionResult(url, "GET", false);
	}

	private static String getConnectionResult(String url, String requestType) throws Exception {
		return getConnectionResult(url, requestType, false);
	}

	private static String getConnectionResult(String url, Boolean addNewLine) throws Exception {
		return getConnectionResult(url, "GET", addNewLine);
	}

	/**
	 * Fetches a URL through CSURLConnection and returns the body. Any status other than 200 throws
	 * a plain Exception with no message; because getInputStream is called first, HttpURLConnection
	 * may already have thrown an IOException for an error status. Lines are joined as read: a body
	 * "a\nb" gives "ab", or "a\nb\n" with addNewLine. The reader decodes with the platform default
	 * charset.
	 */
	private static String getConnectionResult(String url, String requestType, Boolean addNewLine) throws Exception {
		String result = "";
		BufferedReader reader = null;
		try {

			HttpURLConnection conn = CSURLConnection.openCSURLConnection(url);
			conn.setRequestMethod(requestType);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new Exception();
			}
			String line;
			while ((line = reader.readLine()) != null) {
				result += line;
				if (addNewLine) {
					result += "\n";
				}
			}

		} catch (Exception ex) {
			// The exception is rethrown unchanged, so each caller's own catch decides what reply
			// to send.
			throw ex;
		} finally {
			if (reader != null) {
				try {
					// The reader is closed whether the read succeeded or not; a failed close is
					// only logged, so the result or exception is unaffected.
					reader.close();
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Exception in getConnectionResult: close reader");
				}
			}
		}
		return result;
	}
}
