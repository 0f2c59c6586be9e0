/*
 * Exposes community-portal actions as public methods that take a servlet request and response, and
 * each method writes a JSON or text body through CommonUtil. Requests enter through unspecified,
 * which uses reflection to pick the method named by the methodToCall parameter. Most handlers
 * follow one path. They copy chosen request parameters into a JSON object with
 * CommunityUtil.getAsJSONParams and add the community ID read from the request cookies. They pass
 * that object to a support or products handler, run CommunityUtil.checkSession on the reply, then
 * write the reply. The one shared instance from getInstance holds no per-request state; per-user
 * data lives in the session and cookies.
 */
package com.zoho.za.communityclient;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.FileUtil;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityClientAPI {
    
    private static final Logger LOGGER = Logger.getLogger(CommunityClientAPI.class.getName());
    /**
     * Declared volatile so that, with the double check in getInstance, another thread never sees a
     * reference to an object whose construction has not finished.
     */
    private static volatile CommunityClientAPI instance = null;
    
    private CommunityClientAPI() {
    }
    
    public static CommunityClientAPI getInstance() {
        // The first check skips locking once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CommunityClientAPI.class) {
                if (instance == null) {
                    instance = new CommunityClientAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Dispatches by name: getMethod finds only public methods whose parameters are exactly
     * (HttpServletRequest, HttpServletResponse), so every handler below is reachable by its name.
     * A null or unknown methodToCall, or an exception thrown by the target method, is caught and
     * logged at INFO level, and this method writes no response body of its own in that case.
     */
    public void unspecified(HttpServletRequest request, HttpServletResponse response) {
        try {
            String methodToCall = request.getParameter("methodToCall");
            Method method = this.getClass().getMethod(methodToCall, HttpServletRequest.class, HttpServletResponse.class);
            method.invoke(this, request, response);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while invoking method ", e);
        }
    }
    
    public void getFormSubmitUrls(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJson = null;
        // On success the reply is the form-submit properties plus error 0. On any failure it is
        // replaced by an object holding only error 1, so no part of a partly built object is sent.
        try {
            responseJson = new JSONObject(CommunityUtil.getFormSubmitUrlProperties());
            responseJson.put("error", 0);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting form submit links", e);
            responseJson = new JSONObject().put("error", 1);
        }
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void getCommunityProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // No try block is needed here because getCommunityProperties catches its own failures and
        // reports them through its error flag.
        CommonUtil.setResponseJSON(response, CommunityHandler.getCommunityProperties().toString());
    }
    
    public void getCommunityLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Starts as an empty object so the catch block always has something to mark with error 1.
        // If the constructor on the next line throws, the client receives just {"error":1}.
        JSONObject linksJson = new JSONObject();
        try {
            linksJson = new JSONObject(CommunityUtil.getCommunityLinksProperties());
            // The build number is a literal, so the client sees this exact value until this line
            // is edited.
            linksJson.put("buildNo", "4021");
            linksJson.put("error", 0);
        } catch (Exception e) {
            linksJson.put("error", 1);
            // Only the exception text is logged, without the stack trace.
            LOGGER.log(Level.SEVERE, "  Exception while sending link : " + e.toString());
        }
        CommonUtil.setResponseJSON(response, linksJson.toString());
    }
    public void supportLinks(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		
		// Reads the resource bundle and parameters that earlier calls stored in the session under
		// communityResourceBundle and communityParams.
		JSONObject responseJson = CommunityHome.getSupportLinks((ResourceBundle)request.getSession().getAttribute("communityResourceBundle"),(JSONObject)request.getSession().getAttribute("communityParams"));
		JSONObject communityJSON = responseJson.getJSONObject("Community");
		// When CommunityUtil.getCountry returns "jp", customName is forced to "enable"; otherwise
		// the existing value is kept. getString throws if the Community object has no customName,
		// even though the value is only being written back. Comparing from the literal side means
		// a null country simply falls into the else branch.
		communityJSON.put("customName", "jp".equals(CommunityUtil.getCountry()) ? "enable": communityJSON.getString("customName"));
		CommonUtil.setResponseJSON(response,responseJson.toString());
	}
	
	public void getInitData(HttpServletRequest request,HttpServletResponse response)
	{
		// There is no throws clause because CommunityClientHandler.getInitData catches its own
		// failures and returns an object flagged with error 1.
		CommonUtil.setResponseJSON(response,CommunityClientHandler.getInitData((ResourceBundle)request.getSession().getAttribute("communityResourceBundle")).toString());
	}
	
    public void checkNet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The request must be authenticated: checkNetworkConnection reads the principal's name,
        // and the servlet API returns a null principal for anonymous requests.
        CommonUtil.setResponseJSON(response, CommunityClientHandler.checkNetworkConnection(request.getUserPrincipal()).toString());
    }
    
    public void authUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJson = null;
        // In demo mode the reply is built without contacting the community, and the error value is
        // a message key rather than display text.
        if (CommonUtil.isDemo()) {
            responseJson = new JSONObject();
            responseJson.put("no", 1).put("error", "community.common.error.demo_mode");
            CommonUtil.setResponseJSON(response, responseJson.toString());
            return;
        }
        JSONObject params = CommunityUtil.getAsJSONParams(request, "email", "password");
        // The HTTP session ID goes along with the email and password, so the login is tied to this
        // session.
        responseJson = UserClientHandler.authenticateUser(request.getSession().getId(), params);
        // getJSONObject throws if the reply has no data object. A returned sid is kept in the
        // session as communityID, while the later handlers read the community ID from the cookies
        // instead.
        if (responseJson.getJSONObject("data").has("sid")) {
            request.getSession().setAttribute("communityID", responseJson.getJSONObject("data").getString("sid"));
        } 
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void checkUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        CommonUtil.setResponseJSON(response, UserClientHandler.checkUser(request.getCookies(), request.getSession().getId()).toString());
    }

    public void signOut(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String userEmail = request.getParameter("email");
        // The email comes straight from the request parameters and the community ID from the
        // cookies; neither is checked here.
        String communityID = CommunityUtil.getCommunityID(request.getCookies());
        CommonUtil.setResponseJSON(response, UserClientHandler.signOutFromCommunity(userEmail, communityID).toString());
    }

    public void loadSupportData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJson = SupportClientHandler.loadSupportData(CommunityUtil.getCommunityID(request.getCookies()));
        // checkSession receives the response before the body is written, so any header or cookie
        // it sets still reaches the client.
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void getDepartments(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "offset");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = SupportClientHandler.getSupportDepartments(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void getUserTickets(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // start and limit are passed through unchanged for paging, along with the filter fields
        // status, departmentID and tab.
        JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "status", "departmentID", "departmentDisplayName", "tab", "start", "limit");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = SupportClientHandler.getUserTickets(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void getSupportTicketDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "ticketId", "departmentID");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = SupportClientHandler.getSupportTicketDetails(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void getSupportTicketThreads(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "offset", "ticketId", "departmentID", "threadId");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = SupportClientHandler.getSupportTicketThreads(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void closeTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The ticket is identified by whatever arrives under subject-txt; no ticket ID parameter
        // is read.
        JSONObject params = CommunityUtil.getAsJSONParams(request, "subject-txt", "departmentID");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = SupportClientHandler.closeSupportTicket(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
    
    public void replyToTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "subject-txt", "description-txt", "departmentID");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        // The request is wrapped by SecurityRequestWrapper so FileUtil can read the uploaded parts
        // named ticket-attachment, which are added to the parameters as a JSON array under files.
        JSONArray files = FileUtil.getFilesFromRequest(SecurityRequestWrapper.getInstance(request), "ticket-attachment");
        params.put("files", files);
        JSONObject responseJson = SupportClientHandler.replyToSupportTicket(params);
        CommunityUtil.checkSession(responseJson, response);
        // The reply is written with setResponseText instead of setResponseJSON, as it is for
        // ticket creation, renewal and alternate-mail updates.
        CommonUtil.setResponseText(response, responseJson.toString());
    }

    public void createTicket(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_ID", "SUPPORT_PRODUCT_NAME", "DATABASE_USED_DROPDOWN", "PLATFORM_DROPDOWN", "BUILD_NUMBER_USED", "ALTERNATE_MAIL_ID", "subject-txt", "description-txt", "departmentID", "PREFERRED_LANGUAGE", "REMOTE_SESSION_DROPDOWN");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        // BROWSER_LIST may carry several values, or none, in which case getParameterValues returns
        // null and the loop runs over an empty array. For each browser, its note parameter is
        // copied as well. For example, BROWSER_LIST=Chrome adds "Chrome" to the array and copies
        // the Chrome_NOTE_INP parameter, which is null if absent.
        String[] browserUsed = request.getParameterValues("BROWSER_LIST");
        JSONArray browserList = new JSONArray();
        for (String browser : browserUsed != null ? browserUsed : new String[0]) {
            browserList.put(browser);
            params.put(browser + "_NOTE_INP", request.getParameter(browser + "_NOTE_INP"));
        }
        params.put("BROWSER_LIST", browserList);
        // Attachments are read the same way as in replyToTicket and sent under files.
        JSONArray files = FileUtil.getFilesFromRequest(SecurityRequestWrapper.getInstance(request), "ticket-attachment");
        params.put("files", files);
        JSONObject responseJson = SupportClientHandler.createSupportTicket(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseText(response, responseJson.toString());
    }
    
    public void fetchLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject params = CommunityUtil.getAsJSONParams(request, "product", "license_identifier", "isDownload");
        params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
        JSONObject responseJson = ProductsClientHandler.fetchLicenseDetails(params);
        CommunityUtil.checkSession(responseJson, response);
        CommonUtil.setResponseJSON(response, responseJson.toString());
    }
	

	/**
	 * A handler failure becomes a JSON reply of {"status":"failed"} plus a download=failed cookie
	 * on path "/", which any page of the site can read. On success, no cookie is set here and the
	 * handler's reply is sent as it is.
	 */
	public void downloadLicense(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject responseJson = null;
		
		JSONObject params = CommunityUtil.getAsJSONParams(request, "pid","product", "license_identifier");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		// Logs whether the response is already committed, at FINE level, before the handler is
		// called.
		LOGGER.log(Level.FINE, "Inside downloadLicense response.isCommited : "+response.isCommitted());
		try
		{
			responseJson = ProductsClientHandler.downloadLicense(params);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : "+response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : "+e.getMessage(), e);

			
			LOGGER.log(Level.SEVERE,	"   Exception in http client request in DownloadLicense:"+e.toString()+System.getProperty("line.separator"));												
			responseJson =  new JSONObject();
		responseJson.put("status", "failed");
		Cookie downloadStatus = new Cookie("download", "failed");
		downloadStatus.setPath("/");
		response.addCookie(downloadStatus);
		}		
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response,responseJson.toString());
	}

	/**
	 * Unlike the other handlers, this one writes the license file itself rather than JSON, and it
	 * reports the outcome only through the download cookie.
	 */
	public void getLicenseFromServer(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		OutputStream out = null;
		JSONObject params = CommunityUtil.getAsJSONParams(request, "filename","pid","product", "license_identifier");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		LOGGER.log(Level.FINE, "Inside getLicense response.isCommited : "+response.isCommitted());
		try
		{
			LOGGER.log(Level.FINE, "DownloadLicense  After creating httppost in download");
			JSONObject result = ProductsClientHandler.getLicenseFileFromServer(params);
			// content is read before status is checked, so that on "failure" it becomes the
			// exception message. A reply missing either key makes getString throw, and that also
			// ends in the catch block.
			String content = result.getString("content");
			if(result.getString("status").equals("failure"))
			{
				throw new Exception(content);
			}
			   
			LOGGER.log(Level.FINE, "DownloadLicense  after setting uri in download");
											
			// The cookie and headers must be set before getOutputStream and write, because they
			// cannot be added once the body is committed.
			Cookie downloadStatus = new Cookie("download", "success");
			downloadStatus.setPath("/");
			response.addCookie(downloadStatus);										
			response.setContentType("application/xml");
			// The attachment name is taken from the filename request parameter, not from the
			// server reply.
			response.setHeader("Content-Disposition", "attachment; filename="+request.getParameter("filename"));
			// These headers let a page from any origin make the request with the listed methods
			// and the x-requested-with header.
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS,DELETE");
			response.setHeader("Access-Control-Allow-Headers", "x-requested-with");
			out=response.getOutputStream();
			// getBytes with no argument encodes the content in the platform default charset.
			out.write(content.getBytes());
			
			LOGGER.log(Level.FINE, "downloaded License");
		}
		catch(Exception e)
		{
			// On failure nothing is written to the body; the client learns of it only through the
			// download=failed cookie.
			LOGGER.log(Level.INFO, "Inside outer catch response.isCommited : "+response.isCommitted());
			LOGGER.log(Level.SEVERE, "Inside outer catch since : "+e.getMessage(), e);																
			LOGGER.log(Level.SEVERE,	"   Exception in http client request in DownloadLicense:"+e.toString()+System.getProperty("line.separator"));																												
			
			
				Cookie downloadStatus = new Cookie("download", "failed");
				downloadStatus.setPath("/");
			response.addCookie(downloadStatus);
		}
		finally
		{

			// out is still null when the failure came before getOutputStream. The stream is only
			// flushed here, never closed.
			if(out != null)
			{
				out.flush();
			}
		
			LOGGER.log(Level.FINE, "   After executing close of streams in getLicenseFromServer"+System.getProperty("line.separator"));
		}
	}
	public void renewalData(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Takes no input from the request.
		CommonUtil.setResponseJSON(response,ProductsClientHandler.getRenewalData().toString());
	}
	public void renewLicense(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		
		// The renewal request fields are forwarded unchanged together with the community ID.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "SUPPORT_ID","LICENSE_IDENTIFIER","PRODUCT_NAME","RENEW_MESSAGE");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.sendRenewLicenseMail(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseText(response,responseJson.toString());
	}
	public void addAlternateMailID(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Both the release and the renewal alternate addresses are sent in the same call.
		JSONObject params = CommunityUtil.getAsJSONParams(request, "SUPPORT_ID","LICENSE_IDENTIFIER","PRODUCT_NAME","RELEASE_MAIL_ID","RENEWAL_MAIL_ID");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.addAlternateMailID(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseText(response,responseJson.toString());
	}
	public void getProductDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		JSONObject params = CommunityUtil.getAsJSONParams(request, "LICENSE_IDENTIFIER");
		params.put("communityID", CommunityUtil.getCommunityID(request.getCookies()));
		JSONObject responseJson = ProductsClientHandler.getProductDetails(params);
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response,responseJson.toString());
	}
	public void displaydetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// Only the community ID from the cookies is sent; no request parameters are read.
		JSONObject responseJson = ProductsClientHandler.getDisplayDetails(CommunityUtil.getCommunityID(request.getCookies()));
		CommunityUtil.checkSession(responseJson, response);
		CommonUtil.setResponseJSON(response,responseJson.toString());
	}
	
	public void localDetails(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// value is run through CommunityUtil.escapeStr before use, while present is passed as
		// received.
		CommonUtil.setResponseJSON(response,ProductsClientHandler.getLocalProductDetails(request.getParameter("present"),CommunityUtil.escapeStr(request.getParameter("value"))).toString());
	}
	public void homeCustomization(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The home-page, forum and product-info handlers below pass CommunityHome data straight
		// through, with no session check.
		CommonUtil.setResponseJSON(response,CommunityHome.getHomeCustomizationData().toString());
	}
	public void forumData(HttpServletRequest request,HttpServletResponse response) throws Exception
	{	
		CommonUtil.setResponseJSON(response,CommunityHome.getForumData().toString());
	}
	public void getProductInfo(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		CommonUtil.setResponseJSON(response,CommunityHome.getProductInfo().toString());
	}
	
	public void getEventKey(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The key parameter must be present, since toLowerCase on a missing key throws.
		// Lowercasing means "ABC" and "abc" look up the same entry.
		CommonUtil.setResponseText(response,CommunityUtil.getIntegratedProductsKey(request.getParameter("key").toLowerCase()));
	}
	public void promotionData(HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// As in getEventKey, the key is lowercased and must be present.
		CommonUtil.setResponseJSON(response,EventsClientHandler.getPromotionData(request.getParameter("key").toLowerCase()).toString());
	}

}
