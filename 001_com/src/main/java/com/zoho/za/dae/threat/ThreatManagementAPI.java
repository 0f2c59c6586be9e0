/*
 * Offers one static entry point for threat features. Most methods pass straight through to the
 * schedule, TAXII server, executor, whitelist and log-store helpers. IP lookups take the floor
 * entry of the analytics IP_RANGE tree in ThreatStore and read DataStore by that entry's key. URL
 * lookups let ThreatAnalyticsURI try candidate strings, each keyed in DataStore by its uppercase
 * MD5 hex. STIX/TAXII checks scan the trees of every enabled server and stop at the first hit. Two
 * methods call the remote analytics service over HTTP and return its JSON, or null on failure.
 */
package com.zoho.za.dae.threat;

import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.AgentUtils;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.config.taxii.TAXIIServerSettings;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.constants.creator.CreatorConstants;
import com.zoho.za.dae.threat.data.AbstractThreatStore;
import com.zoho.za.dae.threat.data.DataStore;
import com.zoho.za.dae.threat.data.ThreatSourceData;
import com.zoho.za.dae.threat.data.ThreatSourceValueDataPair;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.threat.data.taxii.MapDBLogCallbackHandler;
import com.zoho.za.dae.threat.data.taxii.MapDBLogFieldContainer;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.threat.util.ThreatUtil;
import com.zoho.za.dae.threat.util.analytics.ThreatAnalyticsURI;
import com.zoho.za.dae.threat.util.analytics.ThreatAnalyticsUtils;
import com.zoho.za.dae.threat.util.taxii.TAXIIRequestUtil;
import com.zoho.za.dae.threat.util.taxii.TAXIIServerUtils;
import com.zoho.za.dae.utils.SubnetUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatManagementAPI
{
	private static final Logger LOGGER = Logger.getLogger(ThreatManagementAPI.class.getName());
	
	public static void clearIsRefreshTokenAvailable()
	{
		ThreatAnalyticsUtils.clearIsRefreshTokenAvailable();
	}

	public static Long getThreatAnalyticsScheduleID() throws Exception
	{
		return ThreatAnalyticsUtils.getThreatAnalyticsScheduleID();
	}

	public static boolean isRefreshTokenAvailable()
	{
		return ThreatAnalyticsUtils.isRefreshTokenAvailable();
	}
	
	/**
	 * Drops every tree this server could own, one per entry in CreatorConstants.FILE_NAME.
	 * IP_RANGE trees go through removeTree and all other types through removeSTree.
	 */
	public static void removeTAXIITrees( long serverId )
	{
		for ( int i = 0 ; i < CreatorConstants.FILE_NAME.length ; i++ )
		{
			MapName type = ThreatUtil.getFileType(CreatorConstants.FILE_NAME[i]);
			
			if ( type == MapName.IP_RANGE )
			{
				ThreatStore.getThreatStore().removeTree( ThreatStore.getCreatorTaxiiTreeName(serverId, type) );
			}
			else
			{
				ThreatStore.getThreatStore().removeSTree( ThreatStore.getCreatorTaxiiTreeName(serverId, type) );
			}
		}
	}
	
	public static void updateFeedStatus( long feedId, long status ) throws Exception
	{
		TAXIIServerUtils.updateFeedStatus( feedId, status );
	}
	
	public static void updateServerIdsSet( long serverId, boolean shouldEnable )
	{
		TAXIIServerUtils.updateServerIdsSet( serverId, shouldEnable );
	}
	

	public static void updateThreatAnalyticsScheduleID( Long scheduleID ) throws Exception
	{
		ThreatAnalyticsUtils.updateThreatAnalyticsScheduleID( scheduleID );
	}
	
	public static void updateThreatAnalyticsScheduleStatus( ThreatServerStatus status ) throws Exception
	{
		ThreatAnalyticsUtils.updateThreatAnalyticsScheduleStatus( status );
	}
	
	/**
	 * Posts a form with OPERATION and, when parameters is non-null, PARAMETERS as a JSON string.
	 * Returns null on a failed request or an unparseable body.
	 */
	public static JSONObject getThreatAnalyticsPopupData( JSONObject parameters ) throws IOException {
	    List<NameValuePair> nameValuePairs = new ArrayList<>();
	    nameValuePairs.add(new BasicNameValuePair("OPERATION", "GET_THREAT_ANALYTICS_POPUP_DATA"));

	    	if (parameters != null) {
	        nameValuePairs.add(new BasicNameValuePair("PARAMETERS", parameters.toString()));
	    	}
	    		HttpPost httpPost = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri());
	    		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
	    		HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
	    		if (!httpResult.isSuccess()) {
	    			return null;
	    		}

	    HttpUtils.HttpResult httpRes = httpResult;
	    // A body that is not valid JSON throws from the constructor and lands in the outer catch,
	    // giving null.
	    try {
	        JSONObject responseJSON = new JSONObject(httpRes.getContent());
	        	Long reputation = null;
	        // A missing POPUP_DATA, INFO or REPUTATION_SCORE raises JSONException, which is
	        // logged, and the response is returned unmodified.
	        try {
	        	JSONObject ataPopupInfo = responseJSON.getJSONObject("THREAT_ANALYTICS_POPUP_DATA").getJSONObject("INFO");
	        	reputation = ataPopupInfo.getLong("REPUTATION_SCORE");
	        try {
			// a reputation of 100 with no threat history is replaced by the locally stored reputation
	        if (reputation == 100) {
	            JSONArray attributes = ataPopupInfo.getJSONArray("ATTRIBUTES");
	            	int historyCount = 0;
	            // Scans from the end, so when the attribute appears twice the later occurrence
	            // wins. An absent attribute leaves the count at 0.
	            for(int i = attributes.length() - 1; i >= 0; i--) {
	                if (attributes.getJSONObject(i).getString("name").equals("ember_threat_analytics_popup_threatHistoryCount")) {
	                    historyCount = attributes.getJSONObject(i).getInt("value");
						break;
	                }
	            }
	            if (historyCount == 0) {
	                Long storeReputation = ThreatManagementAPI.getReputationForIP(IPtoCIDR.ip2long(ataPopupInfo.getString("DISPLAY_NAME")));
			            if (null != storeReputation) {
			                reputation = storeReputation;
	                    }
			        }
	            ataPopupInfo.put("REPUTATION_SCORE", reputation);
	            return responseJSON;
	        }
		   } catch (NumberFormatException exception) {
		            LOGGER.log(Level.SEVERE, "NumberFormatException while parsing Reputation in ATA popup data. Reputation: '" + reputation + "' Info: " + exception.getMessage());
	       	    }
	        } catch (JSONException e) {
	            LOGGER.log(Level.SEVERE, "Exception while checking and updating Reputation in ATA popup data. Info: " + e.getMessage());
	       	     }
	        return responseJSON;
	    } catch (Exception e) {
	        return null;
	    }
	}
	
	public static void makeDiscoveryRequest( String serverUrl , String username , String password ) throws Exception
	{
		TAXIIRequestUtil.makeDiscoveryRequest( new TAXIIServerSettings( serverUrl , username , password ) );
	}
	
	/**
	 * Uses two steps. A GET to the configured host URL exchanges the URL-encoded refresh token for
	 * an access token, and that token authorizes a TEST_CONNECTION post. Either request failing
	 * returns null. A reply without oAuthAccessToken throws a JSONException to the caller.
	 */
	public static JSONObject testThreatAnalyticsConnection( String accessToken )
			throws IOException
	{
		HttpUtils.HttpResult loginDetailsResult = HttpUtils.getUrlResponseString(AgentUtils.getProperty("log360.host.url") + "/getAccessToken?refToken=" + URLEncoder.encode(accessToken, "UTF-8"));

		if (!loginDetailsResult.isSuccess()) {
			LOGGER.log(Level.INFO, "testThreatAnalyticsConnection: refreshToken status:"+loginDetailsResult);
			return null;
		}

		String content = loginDetailsResult.getContent();
		JSONObject jsonObject = new JSONObject(content);
		String oAuthToken = jsonObject.getString("oAuthAccessToken");
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("OPERATION", "TEST_CONNECTION"));
		HttpPost httpPost = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri());
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		httpPost.setHeader("Authorization", "Zoho-oauthtoken " + oAuthToken);
		HttpUtils.HttpResult httpResult = HttpUtils.getResponse(httpPost);
		if (!httpResult.isSuccess()) {
			LOGGER.log(Level.INFO, "testThreatAnalyticsConnection: testConnection status:"+httpResult);
			return null;
		}
		// Login details are cleared only after a successful test, and before the body is parsed.
		// An unparseable body therefore still clears them and returns null.
		ConnectionUtils.cleanThreatLoginDetails();
			try
			{
				HttpUtils.HttpResult httpRes = httpResult;
				return new JSONObject(httpRes.getContent());
			}
			catch (Exception e)
			{
				return null;
			}
	}
	
	public static void addDiscoveryAction( Long serverId , Long lastPollTime , boolean shouldTriggerPoll  )
	{
		ThreatActionExecutorServiceAPI.addDiscoveryAction(serverId, lastPollTime, shouldTriggerPoll);
	}
	
	public static void addPollTask( Long serverId , Long feedId  )
	{
		ThreatActionExecutorServiceAPI.addPollTask( serverId , feedId  );
	}
	
	public static void addReDiscoveryAction( Long serverId )
	{
		ThreatActionExecutorServiceAPI.addReDiscoveryAction( serverId );
	}	
	
	public static void addThreatAnalyticsPollTask()
	{
		ThreatActionExecutorServiceAPI.addThreatAnalyticsPollTask();
	}
	
	public static void removeServerPollTask( Long serverId , Long feedId )
	{
		ThreatActionExecutorServiceAPI.removeServerPollTask( serverId , feedId );
	}	
	
	public static void removeServerPollTasks( Long serverId )
	{
		ThreatActionExecutorServiceAPI.removeServerPollTasks( serverId );
	}
	
	public static void removeServerTasks( Long serverId )
	{
		ThreatActionExecutorServiceAPI.removeServerTasks( serverId );
	}
	
	/**
	 * Looks up by the greatest range key at or below ip. With keys 100 and 200, ip 250 reads the
	 * data of 200, and ip 50 finds no entry and returns null.
	 */
	public static JSONArray getCategoriesForIP( Long ip )
	{	
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry( ThreatStore.getThreatAnalyticsTreeName( ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP_RANGE) , ip );
		
		return floorEntry != null ? DataStore.getDataStore().getCategories(floorEntry.getKey()) : null;
	}
	
	public static JSONArray getCategoriesForURL( String url )
	{
		// Each candidate string is hashed as 32 uppercase hex characters to match DataStore's
		// keys.
		return ThreatAnalyticsURI.getValueForURL( url , s -> DataStore.getDataStore().getCategories( DigestUtils.md5Hex(s).toUpperCase() ) );
	}	
	
	/**
	 * Uses the same floor-entry lookup as getCategoriesForIP, but reads the score instead.
	 */
	public static Long getReputationForIP( Long ip )
	{
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry( ThreatStore.getThreatAnalyticsTreeName( ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP_RANGE) , ip );
		
		return floorEntry != null ? DataStore.getDataStore().getScore(floorEntry.getKey()) : null;
	}
	
	public static Long getReputationForURLHash( String url )
	{
		return ThreatAnalyticsURI.getValueForURL( url , s -> DataStore.getDataStore().getScore( DigestUtils.md5Hex(s).toUpperCase() ) );
	}
	
	/**
	 * True on the first enabled server whose URL tree holds the exact domain string. No enabled
	 * servers gives false.
	 */
	public static boolean isDomainFlaggedInSTIXTAXIIFeeds( String domain )
	{
		for ( Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers() )
		{
			if ( ThreatStore.getThreatStore().contains( ThreatStore.getCreatorTaxiiTreeName( ENABLED_SERVER_ID , MapName.URL ) , domain ) )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks exact matches across all enabled servers first. Only an IPv4 string then gets a
	 * second pass that tests its integer form for overlap with each server's IP_RANGE tree. IPv6
	 * strings are never checked against ranges.
	 */
	public static boolean isIPFlaggedInSTIXTAXIIFeeds( String ip )
	{
		for ( Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers() )
		{
			if (ThreatStore.getThreatStore().contains( ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID , MapName.IP), ip))
			{
				return true;
			}
		}
		if ( InetAddressUtils.isIPv4Address(ip) )
		{
			for ( Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers() )
			{
				if (ThreatStore.getThreatStore().isOverlapped(ThreatStore.getCreatorTaxiiTreeName(ENABLED_SERVER_ID , MapName.IP_RANGE), new SubnetUtils(ip + "/32").toInteger(ip)))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the threat data of the floor entry's key, or null when ip is below every key.
	 */
	public static ThreatSourceData getIPDataInThreatAnalyticsFeeds( Long ip )
	{
		Map.Entry<Long, Long> floorEntry = ThreatStore.getThreatStore().floorEntry( ThreatStore.getThreatAnalyticsTreeName( ThreatUtil.providerId, ThreatUtil.ipFullVersion, MapName.IP_RANGE) , ip );
		
		return floorEntry != null ? DataStore.getDataStore().getThreatData(floorEntry.getKey()) : null;
	}
	
	public static boolean isURLFlaggedInSTIXTAXIIFeeds( String url )
	{
		for ( Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers() )
		{
			if (ThreatStore.getThreatStore().contains( ThreatStore.getCreatorTaxiiTreeName( ENABLED_SERVER_ID , MapName.URL), url))
			{
				return true;
			}
		}
		return false;
	}
	
	public static ThreatSourceData getURLDataInThreatAnalyticsFeeds( String url )
	{
		return ThreatAnalyticsURI.getValueForURL( url , s -> DataStore.getDataStore().getThreatData( DigestUtils.md5Hex(s).toUpperCase() ) );
	}	
	/**
	 * The whitelist map is picked by name from "WHITELISTED_" plus the feed type's string form. An
	 * IP not found there is also tested against whitelisted subnet ranges. Any exception, such as
	 * a feed type with no matching MapName constant, yields false.
	 */
	public static boolean isWhiteListed(ThreatSourceValue threatSourceValue)
	{
		try {
			boolean isWhitelisted = ( (AbstractThreatStore) ThreatStore.getThreatStore() ).isWhitelisted( threatSourceValue , MapName.valueOf( "WHITELISTED_" + threatSourceValue.threatFeedType ) );
			if ( !isWhitelisted && threatSourceValue.threatFeedType.equals(ThreatFeedType.IP) )
			{
				return ((AbstractThreatStore) ThreatStore.getThreatStore()).isAddressInWhitelistedSubnetRanges( Long.valueOf( new SubnetUtils( threatSourceValue.threatValue + "/32" ).toInteger( threatSourceValue.threatValue ) ) ) ;
			}
			return isWhitelisted;
		}
		catch(Exception e) {}
		return false;
	}
	
	public static JSONObject addWhitelistedSource( ThreatSourceValue threatSourceValue , String description , String userName ) throws Exception 
	{
		return ThreatUtil.addWhitelistedSource(threatSourceValue, description, userName);
	}
	
	public static void deleteWhitelistedSource( ThreatSourceValue threatSourceValue ) throws Exception
	{
		ThreatUtil.deleteWhitelistedSources( threatSourceValue );
	}
	
	public static void updateWhitelistedSourceDescription( String source , String description ) throws Exception
	{
		ThreatUtil.updateDescription(source, description);
	}
	
	public static void addLogToSecondaryStore(String docId , String time , String ip , String domain , String url) 
	{
		MapDBLogFieldContainer.addLogToSecondaryStore(docId, time, ip, domain, url);
	}
	
	public static void addLogToSecondaryStore(String docId , String time , Set<ThreatSourceValue> threatSourceValues) 
	{
		MapDBLogFieldContainer.addLogToSecondaryStore(docId, time, threatSourceValues);
	}
	
	/**
	 * True only when neither the threat store nor the data store is locked.
	 */
	public static boolean isPrimaryStoreAvailable() 
	{
		return ! ( ThreatStore.getThreatStore().isLocked() || DataStore.getDataStore().isLocked() );
	}
	
	/**
	 * Both functions are handed to MapDBLogCallbackHandler, which decides whether they get
	 * registered.
	 */
	public static void tryRegisterMaliciousLogCallback( Function<ThreatSourceValue, Boolean> isMalicious  , BiConsumer<Map,ThreatSourceValueDataPair> maliciousCallback ) 
	{
		MapDBLogCallbackHandler.tryRegisterMaliciousLogCallback( isMalicious, maliciousCallback );
	}
}
