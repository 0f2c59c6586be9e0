/*
 * Supplies shared helpers to community client servlet code: it stores a resource bundle and
 * parameters in the HTTP session, reads cookies and request parameters, spots a lost server
 * session and answers with a login form, and derives country, license and product keys. Two
 * properties files under the community folder in the server's webapps directory are loaded on
 * first use and cached in static fields; a failed load returns an empty set and is not cached, so
 * the next call retries. getCountry feeds both the license lookup and the link filtering.
 */
package com.zoho.za.communityclient.util;

import com.adventnet.tools.prevalent.Wield;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.CommunityHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityUtil
{

	/**
	 * Cache for the country-filtered links; stays null until a load succeeds.
	 */
	private static Properties propertiesFile = null;
	private static Properties formUrlProperties = null;
	private static Logger logger = Logger.getLogger(CommunityUtil.class.getName());

	public static final String VERSION_NUMBER = "4.0.21";

	public static final String BUILD_NUMBER = "4021";

	public static void initCommunityResourceBundle(ResourceBundle rb,HttpSession session)
	{
		logger.log(Level.FINE,"initCommunityResourceBundle Inside setting commnuityResourceBundle in session: "+rb);
		// The bundle is stored under "communityResourceBundle", so readers of the session must use
		// the same attribute name; a later call replaces the earlier bundle.
		session.setAttribute("communityResourceBundle", rb);
		logger.log(Level.INFO,"initCommunityResourceBundle After setting commnuityResourceBundle in session: "+rb);
	}
	public static void initCommunityParams(JSONObject params,HttpSession session)
	{
		logger.log(Level.FINE,"initCommunityParams Inside setting commnunityParams in session: "+params);
		session.setAttribute("communityParams", params);
		logger.log(Level.INFO,"initCommunityParams After setting commnunityParams in session: "+params);
	}
	public static boolean checkSession(JSONObject respJson, HttpServletResponse response){
		// optString yields an empty string for a missing key, so a response lacking STATUS or
		// STATUS_MESSAGE falls through and counts as a live session.
		String status = respJson.optString("STATUS");
		String statusMessage = respJson.optString("STATUS_MESSAGE");
		if(!StringUtil.isAnyNullOrEmpty(status, statusMessage)){
			// Only status "error" with one of these two exact messages counts as a lost session;
			// the response then gets a bare j_security_check form and false tells the caller to
			// stop.
			if(status.equals("error") && (statusMessage.equals("Invalid Session") || statusMessage.equals("Connection refused"))){
				String html = "<form action=\"j_security_check\" method=\"POST\"><input type=\"text\" name=\"j_username\" /><input type=\"password\" name=\"j_password\" /></form>";
				CommonUtil.setResponseText(response, html);
				return false;
			}
		}
		return true;
	}
	public static JSONObject getAsJSONParams(HttpServletRequest request,String ...paramNames) {
		JSONObject jsonParams=new JSONObject();
		for(String paramName: paramNames) {
			// A missing request parameter gives null, and org.json drops a key put with null, so
			// absent parameters leave no key rather than a null value.
			jsonParams.put(paramName,request.getParameter(paramName));
		}
		return jsonParams;
	}

	/**
	 * <p>Fetches all keys and values from ResourceBundle {@code rb} and puts it in {@code JSONObject i18nContent}.</p>
	 * @param {@code ResourceBundle rb} - some resource bundle file.
	 * @return {@code JSONObject i18nContent} - Keys and values from ResourceBundle {@code rb}.
	 */
	public static JSONObject getI18nContent(ResourceBundle rb) {
		JSONObject i18nContent = new JSONObject();
		// keySet includes keys inherited from parent bundles, so fallback texts are copied too.
		rb.keySet().forEach(key -> i18nContent.put(key, rb.getString(key)));
		return i18nContent;
	}


	public static String getCountry()
	{
		// Any locale country other than JP, including an empty one, maps to "in", so callers only
		// ever see "jp" or "in".
		return I18NUtil.getLocale((Long) null).getCountry().equalsIgnoreCase("jp") ? "jp" : "in" ;
	}

	public static String getLicenseID()
	{
		return getLicenseID(getCountry());
	}

	public static String getLicenseID(String country)
	{
		String licenseCode = LicenseManager.getLicenseCode();
		// A missing license code, or the code F or T in any case, yields no ID before the country
		// is considered.
		if (licenseCode == null || licenseCode.equalsIgnoreCase("F") || licenseCode.equalsIgnoreCase("T"))
		{
			return null;
		}
		else if("jp".equalsIgnoreCase(country))
		{
			// For "jp" the ID is the user name from Wield; every other country reads LicenseID
			// from the LicenseDetails module properties.
			return Wield.getInstance().getUserName();
		}
		return Wield.getInstance().getModuleProperties("LicenseDetails").getProperty("LicenseID");
	}

	public static String getCommunityID(Cookie[] cookies)
	{
		try
		{
			// When no communityID cookie exists getCookie returns null, getValue throws, and the
			// catch below turns that into a logged null result.
			return getCookie(cookies, "communityID").getValue();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting communityID from cookie",e);
		}
		return null;
	}

	public static Cookie getCookie(Cookie[] cookies,String cookieName) 
	{
		Cookie respCookie = null;
		try
		{
			if (cookies != null)
        	{
				// Takes the first cookie whose name matches exactly and case-sensitively; a null
				// array or no match gives null.
				respCookie = Arrays.stream(cookies).filter(cookie -> cookie.getName().equals(cookieName)).findFirst().orElse(null);
        	}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting cookie by name | Cookie Name : "+cookieName,e);
		}
		return respCookie;
	}

	private static boolean isSameProduct(String key) {

		// Compares the lowercased first word of the product display name with key as given, so key
		// must already be lowercase to match.
		return CommonUtil.getProductDisplayName().toLowerCase().split(" ")[0].equals(key);
		
		
	}
	public static String getIntegratedProductsKey(String key)
	{		
		String integratedProductsKey="";
		boolean isPresent =false;
		try
		{
			logger.log(Level.FINE, "Getting integrated products");
			isPresent = isSameProduct(key);

			logger.log(Level.INFO, "Is Same Product : "+isPresent);

			JSONArray productList = JumpToHandler.getProductAttribute(true, "DISPLAY_NAME");
			if (productList != null && productList.length() > 0)
			{
				
				for (int productIndex=0; productIndex <  productList.length(); productIndex++)
				{
					String productKey ;
					// Each display name is lowercased, trimmed and cut to its first word, then
					// appended after a comma whether or not it matches; key "abc" with "Foo Bar"
					// and "Abc Plus" builds ",foo,abc" and returns "abc,foo,abc".
					productKey=productList.getString(productIndex).toLowerCase().trim().split(" ")[0];

					if (productKey.equals(key))
					{
						isPresent=true;
					}

					integratedProductsKey=integratedProductsKey+ ","+ productKey;
				}
				logger.log(Level.INFO, "List of integrated products:" +integratedProductsKey);

			}

		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, " GetIntegratedProductsKey - Exception while execution : "+e.toString());
		}

		logger.log(Level.INFO, "Is Integrated Product : "+isPresent);

		// If neither this product nor any listed product matches key, the gathered list is
		// discarded and key alone is returned.
		return isPresent ? key+ integratedProductsKey : key;
	}
	public static String getCommunityPath()
	{
		String defaultPath = File.separator + "community"+File.separator;
		String communityPath = CommunityHandler.getCommunityPropertyByKey("community_location");
		// The configured location is joined straight onto getRootPath and a file name is appended
		// to it, so it needs a leading and a trailing separator like the default.
		return !StringUtil.isNullorEmpty(communityPath) ? communityPath : defaultPath;
	}
	
	public static String getRootPath()
	{
		return System.getProperty("server.home") + File.separator + "webapps";
	}

	public static Properties getFormSubmitUrlProperties()
	{
		if (formUrlProperties == null)
		{
			Properties loadedProperties = new Properties();
			String propertiesFileLocation = getRootPath() + getCommunityPath();
			propertiesFileLocation = propertiesFileLocation.replace("\\", "\\\\");
			propertiesFileLocation += "FormSubmitUrls.properties";
			try
			{
				loadPropertiesFile(propertiesFileLocation,loadedProperties);
				formUrlProperties = loadedProperties;
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "  Exception while getting form submit urls PropsFile : "+e.toString());
				return loadedProperties;
			}

		}
		return formUrlProperties;

	}
	public static Properties getCommunityLinksProperties()
	{
		if (propertiesFile == null)
		{
			Properties loadedLinks = new Properties();
			String propertiesFileLocation = getRootPath() + getCommunityPath();
			propertiesFileLocation = propertiesFileLocation.replace("\\", "\\\\");
			propertiesFileLocation += "CommunityLinks.properties";
			try
			{
				Properties allCommunityLinks = new Properties();
				loadPropertiesFile(propertiesFileLocation,allCommunityLinks);
				// With country "in", "helpLink_in" is stored as "helpLink", "helpLink_jp" is
				// dropped, "ServerUrl" is kept as is, and "Server_jp" stays unchanged because
				// lastIndexOf finds no "_in".
				String countryKey="_"+getCountry().toLowerCase();
				allCommunityLinks.forEach((key, value) -> {
					String linkKey = key.toString();
					if(linkKey.startsWith("Server") || linkKey.endsWith(countryKey)) {
						int keyIndex = linkKey.lastIndexOf(countryKey);
						if(keyIndex!=-1) {
							loadedLinks.put(linkKey.substring(0, keyIndex),value);
						}else {
							loadedLinks.put(linkKey,value);
						}
					}
				});
				propertiesFile = loadedLinks;
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "  Exception while getting community PropsFile : "+e.toString());
				return loadedLinks;
			}

		}
		return propertiesFile;
	}

	public static String getCommunityLinkProperty(String key)
	{
		return getCommunityLinksProperties().getProperty(key);
	}

	private static void loadPropertiesFile(String propertiesFileLocation,Properties propertiesFile) throws Exception
	{
		InputStream propertiesFileInput = null;
		try
		{
			propertiesFileInput= new FileInputStream(propertiesFileLocation);
			propertiesFile.load(propertiesFileInput);
			logger.log(Level.FINE, "***************** getCommunityLinksProperties ************* propertiesFile : "+propertiesFile);	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "  Exception while loading PropsFile : "+e.toString());
			// Rethrown so callers see the failure; the stream is still closed in finally, and a
			// close failure is only logged.
			throw e;
		}
		finally
		{
			if (propertiesFileInput != null)
			{
				try
				{
					propertiesFileInput.close();
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE, " Exception while closing inputStream used for link propFile : "+e.toString());

				}
			}
		}
		
	}
	
	public static String escapeStr(String str)
	{
		if(str!=null)
		{
			// Each entity is replaced in turn through replaceAll; none contains regex
			// metacharacters, so they match literally, and null input comes back as null.
			String[] keys={"&gt;","&lt;","&quot;"};
			String[] vals={">","<","\""};
			for(int i=0;i<keys.length;i++)
			{
				str = str.replaceAll(keys[i], vals[i]);
			}
		}
		
		return str;		
	}
	
	
}
