/*
 * Serves the web client's JSON endpoints through a Struts DispatchAction. These cover the
 * logged-in user, the bootstrap data for a page load, the training and check-case state, the run
 * and integration status of linked products, tabs, the JavaScript resource bundle, the stored date
 * range, global search and an Elasticsearch restart. Each handler writes its body straight to the
 * response and returns null, so Struts performs no forward. Every handler catches Exception and
 * only logs it, so a failure mid-way can leave an empty body. Handlers share state through session
 * attributes (START_DATE, END_DATE and DATE_RANGE_LABEL are written by storeRange and read by
 * getGlobalData; isLicenseApplied is read and then reset) and through the static
 * ProductSubscriptionInfo.subscriptionType.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.notifications.NotificationHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.api.settings.personalize.PersonalizeHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * DispatchAction picks one of these public methods by the value of the request parameter
 * configured on the ActionMapping, so renaming a method changes the URL contract with the client.
 */
public class Application extends DispatchAction {

	/**
	 * Replies with {"userInfo":{"LOGON_USER":name}}, taking the name from the session.
	 */
	public ActionForward getUserInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try{
			response.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();
			JSONObject userInfo = new JSONObject();
			// LOGIN_NAME must already be in the session; if it is absent, toString throws
			// NullPointerException, the catch logs it and nothing is written.
			String logonName = session.getAttribute("LOGIN_NAME").toString();
			userInfo.put("LOGON_USER", logonName);
			json.put("userInfo", userInfo);
			response.getWriter().print(json);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} 
		return null;              
	}

	public ActionForward isAdministrator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			// The boolean is printed as the whole body (true or false), not wrapped in a JSON
			// object.
			response.getWriter().print(UEBATechnicianHandler.isAdministrator());
		}
		catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Builds the single bootstrap payload a page needs: user and licence info, demo overrides,
	 * refresh interval, check-case or running status, personalisation, notifications, CSRF names,
	 * date formats, Elasticsearch state, the selected date range, purchase flag and locale.
	 */
	public ActionForward getGlobalData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try  { 
			response.setContentType("application/json;charset=utf-8");
			
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();
			UEBAADAuthentication.setI18nSessionAttributesonReload(request);
			JSONObject userInfo = new JSONObject();
			String logonName = session.getAttribute("LOGIN_NAME").toString();
			// isDomainUser must be set in the session like LOGIN_NAME; a missing value aborts the
			// whole response through the catch.
			Boolean isDomainUser = Boolean.parseBoolean(session.getAttribute("isDomainUser").toString());
			String isUsersImported = AppData.isUsersImported;
			// These hold what storeRange saved and are null on a session that never stored a
			// range; null values are left out of the JSON further down.
			Object startDate = session.getAttribute("START_DATE");
			Object endDate = session.getAttribute("END_DATE");
			Object chosenServerValue = session.getAttribute("DATE_RANGE_LABEL");
			json.put("userId", session.getAttribute("USER_ID"));		
			userInfo.put("USER_ID", session.getAttribute("USER_ID"));
			userInfo.put("LOGON_USER", logonName);
			userInfo.put("isUsersImported", isUsersImported);
			userInfo.put("IS_GDPR_ENABLED", GeneralUtil.isGDPREnabled());
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();		
			// Overwrites a static shared by all requests; the IS_LICENSE_PURCHASED decision below
			// reads this same field, so this assignment must run first.
			ProductSubscriptionInfo.subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			int daysToExpire = LicenseUtil.getDaysToExpire(licenseDetails);
			userInfo.put("subscriptionType", ProductSubscriptionInfo.subscriptionType);
			userInfo.put("daysToExpire", daysToExpire);
			userInfo.put("isAdministrator",UEBATechnicianHandler.isAdministrator());
			userInfo.put("isDomainUser", isDomainUser);
			json.put("isLicenseApplied", session.getAttribute("isLicenseApplied"));
			// Acts as a one-shot flag: the current value goes into this response, then it is reset
			// to false, so only the first call after it is set reports it.
			session.setAttribute("isLicenseApplied", false);
			json.put("userInfo", userInfo);
			Boolean isDemo= GeneralUtil.isDemo();
			json.put("isDemo", isDemo);
			// In demo mode the session range is replaced by configured start and end dates,
			// converted from "yyyy-MM-dd HH:mm:ss" to the ISO-like pattern with the server's zone
			// offset appended by Z, and the label is forced to "Custom Range".
			if(isDemo){
				String demoStartDate = GeneralUtil.getDemoConf("demo.startDate");
				String demoEndDate = GeneralUtil.getDemoConf("demo.endDate");
				// SimpleDateFormat is not thread-safe, so new local instances per request avoid
				// shared mutable state.
				DateFormat demoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat uiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date date = demoDateFormat.parse(demoStartDate);
				startDate = uiDateFormat.format(date);
				date = demoDateFormat.parse(demoEndDate);
				endDate = uiDateFormat.format(date);
				chosenServerValue = "Custom Range";
			}
			Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
			JSONObject systemParams = GeneralUtil.getSysParams();
			// The stored value is in minutes and is converted to milliseconds; for example 5
			// becomes 5 × 60000 = 300000. A non-numeric value throws NumberFormatException and
			// loses the response.
			json.put("dashboardRefreshTime", Long.parseLong(systemParams.getString("DASHOARD_AUTO_REFRESH")) * 60000);
			JSONObject checkCases = new JSONObject();
			// When CHECK_CASES is true, the check-case details come from ProductUtil; otherwise
			// data is assumed present (isELAWithData true) and training and running status are
			// reported instead.
			if (Boolean.parseBoolean(systemParams.getString("CHECK_CASES"))){
				ProductUtil.getCheckCases(checkCases);
				json.put("checkCases", checkCases);
			}
			else{
				checkCases.put("isELAWithData", true);
				json.put("checkCases", checkCases);
				
				int lastTrainingCount = Integer.parseInt(systemParams.getString("LAST_TRAINING_COUNT"));
				// Only counts 1 to 6 trigger the training message; for example 3 sends
				// trainingCount 3, while 0 or 7 and above send neither key.
				if (lastTrainingCount > 0 && lastTrainingCount < 7) {
					json.put("trainingCount", lastTrainingCount);
					json.put("showTrainingMessage", true);
				}
				
				ProductUtil.getRunningStatus(json,systemParams);
			}
			json.put("generalDetails",PersonalizeHandler.getPersonalizeSettings(request));
			json.put("NOTIFICATIONS",NotificationHandler.getAllNotifications(loggedOnUserId));
			// Set only when absent, so an existing value is kept, and placed before the CSRF name
			// lookups that follow.
			if (request.getAttribute("ZSEC_CONTEXT_PATH") == null) {
				request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
			}
			json.put("csrfParam", SecurityUtil.getCSRFParamName(request));
			json.put("csrfCookieName", SecurityUtil.getCSRFCookieName(request));
			json.put("dateFormat", DateTimeUtil.getDate());
			json.put("timeFormat", DateTimeUtil.getTime());
			// Combines the upper-cased date pattern with the time pattern; for example
			// "dd/MM/yyyy" and "HH:mm" give "DD/MM/YYYY HH:mm".
			json.put("datetimeFormat", DateTimeUtil.getDate().toUpperCase()+" "+DateTimeUtil.getTime());
			json.put("isESStarted", ESUtil.isElasticsearchStartedOrBeingStarted());
			if (startDate != null) {
				json.put("startDate",startDate);
			}
			if (endDate != null) {
				json.put("endDate",endDate);
			}
			if (chosenServerValue != null) {
				json.put("chosenServerValue",chosenServerValue);
			}
			// Purchased means any edition other than Free, Trial or ExtendedTrial, compared by
			// enum ordinal against the static set above.
			if (ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal()
					&& ProductSubscriptionInfo.subscriptionType != EditionType.Trial.ordinal()
					&& ProductSubscriptionInfo.subscriptionType != EditionType.ExtendedTrial.ordinal()) {
				json.put("IS_LICENSE_PURCHASED", true);
			} else {
				json.put("IS_LICENSE_PURCHASED", false);
			}
			
			ClientRequest cReq = new ClientRequest(request, response);
			json.put("locale", cReq.getLocale());
			response.getWriter().print(json);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Repeats only the check-case part of getGlobalData, reading CHECK_CASES through the
	 * single-key getSysParams overload.
	 */
	public ActionForward getErrorHandlingStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			JSONObject checkCases = new JSONObject();
			if (Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES"))) {
				ProductUtil.getCheckCases(checkCases);
				json.put("checkCases", checkCases);
			} else {
				checkCases.put("isELAWithData", true);
				json.put("checkCases", checkCases);
			}
			response.getWriter().print(json);
		} catch(Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Starts training only when CHECK_CASES is true, the check cases explicitly report
	 * isELAWithData as false and no training is already running. With CHECK_CASES false it replies
	 * with {}.
	 */
	public ActionForward startTraining(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject systemParams = GeneralUtil.getSysParams();
			JSONObject json = new JSONObject();
			if (Boolean.parseBoolean(systemParams.getString("CHECK_CASES"))) {
				JSONObject checkCases = new JSONObject();
				ProductUtil.getCheckCases(checkCases);
				// The has() test means a missing isELAWithData key never triggers training.
				if (checkCases.has("isELAWithData") && !checkCases.getBoolean("isELAWithData")) {
					if (!ProductUtil.isTrainingStarted()) {
						LogWriter.GENERAL.info("Start traing called since component has no data");
						
						// The last stored training count is passed through unchanged.
						ProductUtil.startTraining(Integer.parseInt(systemParams.getString("LAST_TRAINING_COUNT")));
						
						checkCases.put("isTrainingStarted", true);
					} else {
						LogWriter.GENERAL.info("Skipping since training schedule is already going on");
					}
				}
				json.put("checkCases", checkCases);
			}
			response.getWriter().print(json);
		} catch(Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * The inverse of startTraining's gate: running status and the 1-to-6 training message are sent
	 * only when CHECK_CASES is false, otherwise the reply is {}.
	 */
	public ActionForward getRunningStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject systemParams = GeneralUtil.getSysParams();
			JSONObject json = new JSONObject();
			if (!Boolean.parseBoolean(systemParams.getString("CHECK_CASES"))) {
				ProductUtil.getRunningStatus(json,systemParams);
				
				int lastTrainingCount = Integer.parseInt(systemParams.getString("LAST_TRAINING_COUNT"));
				if (lastTrainingCount > 0 && lastTrainingCount < 7) {
					json.put("trainingCount", lastTrainingCount);
					json.put("showTrainingMessage", true);
				}
			} 
			response.getWriter().print(json);
		} catch (Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}

	/**
	 * Reads a URL-encoded JSON req parameter holding product (matched case-insensitively) and
	 * type, and answers with run, integration or upgrade status. An unknown product or an
	 * unhandled type gives {}.
	 */
	public ActionForward checkProductStatus(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			// A missing req parameter makes URLDecoder.decode throw on null; the exception is
			// logged and no body is written.
			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));
			String product = inputJSONObject.getString("product");
			//0 - runStatus, 1 - integrationStatus, 2 - upgradeStatus;
			int type = inputJSONObject.getInt("type");
			String productName = "";
			String systemParam = "";
			String key = "";
			JSONObject json = new JSONObject();

			if (product.equalsIgnoreCase("Log360")) {
				productName = "ManageEngine Log360";
				if (type == 0) {
					systemParam = "LOG360_RUN_STATUS";
					key = "isLOG360Running";
					JSONObject productSatus = ProductUtil.getProductSatus(productName);
					String runStatus = productSatus.get("runStatus").toString();
					// For Log360 the run status is always saved, false included, whereas the ELA,
					// ADAP and CSP branches save only a true value.
					GeneralUtil.updateSystemParams(systemParam, runStatus);
					json.put(key, Boolean.parseBoolean(runStatus));
				} else if (type == 1) {
					Boolean status = CommonUtil.isProductIntegrated(productName);
					// The key is built from the lower-cased input; for example "Log360" gives
					// "log360IntegrationStatus".
					key = product.toLowerCase()+"IntegrationStatus";
					json.put(key, status);
				}
			} else if (product.equalsIgnoreCase("integratedComponents")) {
				// checking getRunningStatus of integrated products
				JSONObject integratedProductStatus = ProductUtil.getInstance().integratedProductStatus();
				if (type == 0) {
					// For the integrated components, type 0 adds the general running status to the
					// combined run flag.
					json.put("isELARunning", Boolean.parseBoolean(integratedProductStatus.get("runStatus").toString()));
					JSONObject systemParams = GeneralUtil.getSysParams();
					ProductUtil.getRunningStatus(json, systemParams);
				}else if (type == 1) {
					json.put("elaIntegrationStatus", integratedProductStatus.getBoolean("integrationStatus"));
				}
			} else if (product.equalsIgnoreCase("ELA")) {
				productName = "ManageEngine EventLog Analyzer";
				// Types 0 and 2 share one path, so both run status and upgrade status are returned
				// together.
				if (type == 0 || type == 2) {
					JSONObject productSatus = ProductUtil.getProductSatus(productName);
					Boolean runStatus = Boolean.parseBoolean(productSatus.get("runStatus").toString());
					Boolean isELAUpgraded = Boolean.parseBoolean(productSatus.get("latestBuild").toString());
					json.put("isELARunning", runStatus);
					json.put("isELAUpgraded", isELAUpgraded);
					// Only true values are persisted, so a later false result never overwrites a
					// previously stored true.
					if (runStatus) {
						GeneralUtil.updateSystemParams("ELA_RUN_STATUS", runStatus.toString());
					}
					if (isELAUpgraded) {
						GeneralUtil.updateSystemParams("ELA_UPGRADE_STATUS", isELAUpgraded.toString());
					}
				} else if (type == 1) {
					json.put(product.toLowerCase()+"IntegrationStatus", CommonUtil.isProductIntegrated(productName));
				}
			} else if (product.equalsIgnoreCase("ADAP")) {
				productName = "ManageEngine ADAudit Plus";
				if (type == 0) {
					JSONObject productSatus = ProductUtil.getProductSatus(productName);
					Boolean runStatus = Boolean.parseBoolean(productSatus.get("runStatus").toString());
					// Run status for this product is returned under the key isELARunning, the same
					// key the ELA branch uses.
					json.put("isELARunning", runStatus);
					if (runStatus) {
						GeneralUtil.updateSystemParams("ADAP_RUN_STATUS", runStatus.toString());
					}
				} else if (type == 1) {
					json.put(product.toLowerCase()+"IntegrationStatus", CommonUtil.isProductIntegrated(productName));
				}
			} else if (product.equalsIgnoreCase("CSP")) {
				productName = "ManageEngine Cloud Security Plus";
				if (type == 0) {
					JSONObject productSatus = ProductUtil.getProductSatus(productName);
					Boolean runStatus = Boolean.parseBoolean(productSatus.get("runStatus").toString());
					json.put("isELARunning", runStatus);
					if (runStatus) {
						GeneralUtil.updateSystemParams("CSP_RUN_STATUS", runStatus.toString());
					}
				} else if (type == 1) {
					json.put(product.toLowerCase()+"IntegrationStatus", CommonUtil.isProductIntegrated(productName));
				}
			}
			response.getWriter().print(json);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}

	public ActionForward GetTabs(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			response.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			// The session, request and response are all passed to the technician handler, which
			// produces the actions list.
			json.put("actions",UEBATechnicianHandler.getActions(request.getSession(),request,response));
			response.getWriter().print(json);
		} 
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getJSBundle(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try{
			response.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			// Returns the JavaScript resource bundle for this request under jsRb.
			json.put("jsRb",UEBAI18N.getInstance().getJSBundle(request));
			response.getWriter().print(json);
		} 
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Saves the client's chosen date range in the session, where getGlobalData later reads it.
	 */
	public ActionForward storeRange(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {

			response.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();

			JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "UTF-8"));

			// The three keys are required. getString throws on a missing key, and because the
			// attributes are set in order, a request missing endDate updates START_DATE but leaves
			// the old END_DATE and label.
			session.setAttribute("START_DATE", inputJSONObject.getString("startDate"));
			session.setAttribute("END_DATE", inputJSONObject.getString("endDate"));
			session.setAttribute("DATE_RANGE_LABEL", inputJSONObject.getString("label"));

			// The body is the plain word success even though the content type says JSON.
			response.getWriter().print("success");

		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	public ActionForward getFavouriteReports(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			ClientRequest cReq= new ClientRequest(request, response);
		
			// Both lists use the same user, bundle and limit of 8; only the boolean differs, and
			// the response key shows which list each value supplies.
			ret.put("frequentReports",GlobalSearchHandler.getRecentFavouriteReports(cReq.getUserId(), rb, true, 8));
			ret.put("recentReports",GlobalSearchHandler.getRecentFavouriteReports(cReq.getUserId(), rb, false, 8));
			ret.put("uebaNew",GlobalSearchHandler.getLatestUEBAFeatures(rb,cReq));
			// The content type is set only after all lists are built, just before the body is
			// written.
			response.setContentType("application/json;charset=utf-8");
			GeneralUtil.setResponseJSON(response, ret.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward getSearchDetails(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			// Unlike storeRange and checkProductStatus, the req parameter is parsed without
			// URL-decoding.
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			String searchString = inputJSONObject.getString("query");
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			JSONObject ret= new JSONObject();
			ClientRequest cReq= new ClientRequest(request, response);
			// All four result sections are looked up with the same query string and bundle.
			ret.put("reports",GlobalSearchHandler.getSearchResult(searchString,rb,cReq));
			ret.put("settings",GlobalSearchHandler.getSettings(searchString, rb,cReq));
			ret.put("help",GlobalSearchHandler.getHelpSearch(searchString, rb));
			ret.put("uebaNew",GlobalSearchHandler.getnewFeature(searchString, rb,cReq));
			response.setContentType("application/json;charset=utf-8");
			GeneralUtil.setResponseJSON(response,ret.toString());

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public ActionForward startES(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			JSONObject json = new JSONObject();
			// The restart result is reported under isESStarted, the same key getGlobalData uses
			// for the current Elasticsearch state.
			json.put("isESStarted", ESUtil.restartES());
			GeneralUtil.setResponseJSON(response, json.toString());
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
