/*
 * Gives one static entry point to the threat-intelligence subsystem: it forwards schedule,
 * feed-status, task and whitelist calls to the util and executor classes, and answers lookups
 * against the MapDB threat content. Lookups split three ways: creator feeds stored under
 * DEFAULT_SERVER_ID, TAXII feeds stored under every other enabled server, and threat-analytics
 * maps keyed by feed type. IP lookups try exact set membership first and then IPv4 subnet ranges.
 * The two HTTP methods post form-encoded OPERATION requests to the dynamic analytics URI and turn
 * the reply into a JSONObject, returning null when the call fails or the body is not JSON.
 */
package com.zoho.za.dae.threat;

import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.AgentUtils;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.config.taxii.TAXIIServerSettings;
import com.zoho.za.dae.threat.constants.MapDBMapName;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.constants.ThreatSourceValue;
import com.zoho.za.dae.threat.data.MapDBCompactHandler;
import com.zoho.za.dae.threat.data.MapDBThreatContent;
import com.zoho.za.dae.threat.data.MapDBThreatStore;
import com.zoho.za.dae.threat.data.taxii.MapDBLogCallbackHandler;
import com.zoho.za.dae.threat.data.taxii.MapDBLogFieldContainer;
import com.zoho.za.dae.threat.util.IPtoCIDR;
import com.zoho.za.dae.threat.util.ThreatUtil;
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

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThreatManagementAPI {
	private static final Logger LOGGER = Logger.getLogger(ThreatManagementAPI.class.getName());

	public static void clearIsRefreshTokenAvailable()
	{
		ThreatAnalyticsUtils.clearIsRefreshTokenAvailable();
	}
	
	 public static Long getThreatAnalyticsScheduleID() throws Exception{
		 return ThreatAnalyticsUtils.getThreatAnalyticsScheduleID();
	 }
	 
	 public static boolean isRefreshTokenAvailable()
		{
		 return ThreatAnalyticsUtils.isRefreshTokenAvailable();
	 }
		 
	 public static void updateFeedStatus(long feedId, long status) throws Exception{
		 TAXIIServerUtils.updateFeedStatus(feedId, status);
	 }
	 
	 public static void updateServerIdsSet(long serverId, boolean shouldEnable)
		{
		 TAXIIServerUtils.updateServerIdsSet(serverId, shouldEnable);
	 }
		 
	 public static void  updateThreatAnalyticsScheduleID(Long  scheduleID) throws Exception{
		 ThreatAnalyticsUtils. updateThreatAnalyticsScheduleID(scheduleID);
	 }
	 
		 
	 public static void  updateThreatAnalyticsScheduleStatus( ThreatServerStatus status) throws Exception{
		 ThreatAnalyticsUtils. updateThreatAnalyticsScheduleStatus(status);
	 }
		 
	 
	 /**
	  * The PARAMETERS field is sent only when params is non-null, so a null argument sends just
	  * the OPERATION. Authorization is left to ConnectionUtils.getAuthorizedThreatResponse. Null
	  * means either a failed HTTP result or a body that JSONObject cannot parse; callers cannot
	  * tell these apart.
	  */
	 public static JSONObject getThreatAnalyticsPopupData(JSONObject params) throws IOException{
		 List<NameValuePair> param = new ArrayList<NameValuePair>();
		 param.add(new BasicNameValuePair("OPERATION", "GET_THREAT_ANALYTICS_POPUP_DATA"));
		 if(params != null) {
			 param.add(new BasicNameValuePair("PARAMETERS", params.toString()));	 
		 }
		 HttpPost post = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri());
 		 post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
 		 HttpUtils.HttpResult result = ConnectionUtils.getAuthorizedThreatResponse(post);
 		 if (!result.isSuccess()) {
			return null;
		 }
 		 try {
			return new JSONObject(result.getContent());
		 } catch (Exception e) {
 			return null;
 		 }
	 }

	 
	 public static void makeDiscoveryRequest(String url, String ltUsername, String ltPassword) throws Exception{
		 TAXIIRequestUtil.makeDiscoveryRequest(new TAXIIServerSettings(url, ltUsername, ltPassword));
	 }
	 
	 /**
	  * Works in two steps. It trades the refresh token for an access token with a GET on the host
	  * URL property, then posts TEST_CONNECTION with that token set by hand in the Authorization
	  * header. A token reply without an oAuthAccessToken key makes getString throw a JSONException
	  * that is not caught here, unlike the final parse. URLEncoder.encode throws on a null
	  * refreshToken.
	  */
	 public static JSONObject testThreatAnalyticsConnection(String refreshToken) throws IOException{
 		 HttpUtils.HttpResult oAuthTokenStatus = HttpUtils.getUrlResponseString(AgentUtils.getProperty("log360.host.url")+"/getAccessToken?refToken="+URLEncoder.encode(refreshToken, "UTF-8"));
		 if(!oAuthTokenStatus.isSuccess()) {
			 LOGGER.log(Level.INFO, "testThreatAnalyticsConnection: refreshToken status:" + oAuthTokenStatus);
			 return null;
		 }
		 
		 String oAuthTokenStatusStr = oAuthTokenStatus.getContent();
		 JSONObject tokenStatus = new JSONObject(oAuthTokenStatusStr);
		 String oAuthToken = tokenStatus.getString("oAuthAccessToken");
		 
		 List<NameValuePair> param = new ArrayList<NameValuePair>();
		 param.add(new BasicNameValuePair("OPERATION", "TEST_CONNECTION"));
 		 HttpPost post = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsDynamicUri());
 		 post.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
 		 post.setHeader("Authorization","Zoho-oauthtoken " + oAuthToken);
 		 // Sent with HttpUtils.getResponse rather than getAuthorizedThreatResponse, because the
 		 // token under test is already attached.
 		 HttpUtils.HttpResult result = HttpUtils.getResponse(post);
 		 if (!result.isSuccess()) {
 			LOGGER.log(Level.INFO, "testThreatAnalyticsConnection: testConnection status:" + result);
			 return null;
		 }
 		 // Stored threat login details are cleared only after the test request succeeds. A failed
 		 // test returns before this line and leaves them in place.
 		 ConnectionUtils.cleanThreatLoginDetails();
 		 try {
			return new JSONObject(result.getContent());
		 } catch (Exception e) {
 			return null;
 		 }
	 }
	 
	 
	 public static void addDiscoveryAction(Long serverID, Long taskNextRunTime, boolean runFirstPoll){
		 ThreatActionExecutorServiceAPI.addDiscoveryAction(serverID, taskNextRunTime, runFirstPoll);
	 }
	 
	 public static void addPollTask(Long serverID, Long feedID){
		 ThreatActionExecutorServiceAPI.addPollTask(serverID, feedID);
	 }
	 
	 public static void addReDiscoveryAction(Long serverID) {
		 ThreatActionExecutorServiceAPI.addReDiscoveryAction(serverID);
	 }
	 
	 public static void addThreatAnalyticsPollTask(){
		 ThreatActionExecutorServiceAPI.addThreatAnalyticsPollTask();
	 }
	 
	 public static void  removeServerPollTask(Long serverID, Long feedID){
		 ThreatActionExecutorServiceAPI.removeServerPollTask(serverID, feedID);
	 }
	 
	 public static void removeServerPollTasks(Long serverID) {
		 ThreatActionExecutorServiceAPI.removeServerPollTasks(serverID);
	 }
	 
	 public static void removeServerTasks(Long serverID) {
		 ThreatActionExecutorServiceAPI.removeServerTasks(serverID);
	 }
	 
	 
	 
	 
	 
	 public static JSONArray getCategoriesForIP(String ipAddress) {
		 try{
		 	Long ipAsLong = IPtoCIDR.ip2long(ipAddress);
		 	Long key = MapDBThreatContent.mapFloorKeyHelperTA(ThreatFeedType.IP, MapDBMapName.IP_RANGE, ipAsLong);
		 	if(key != null) {
	 			String ipUnit = IPtoCIDR.long2ip(key);
		 		return MapDBThreatContent.getCategoriesForIP(ipUnit);
		 	}
		 	return MapDBThreatContent.getCategoriesForIP(ipAddress);
		 }catch(NumberFormatException e) {
			 return null;
		 }
	 }
	 
	 public static JSONArray getCategoriesForURLHash(String urlhash) {
				return MapDBThreatContent.getCategoriesForURLHash(urlhash);
	 }
	 
	 /**
	  * Follows the same key-or-address path as getCategoriesForIP and also returns null for an
	  * unparseable address.
	  */
	 public static String getReputationForIP(String ipAddress) {
		 try{
			 Long ipAsLong = IPtoCIDR.ip2long(ipAddress);
			 Long key = MapDBThreatContent.mapFloorKeyHelperTA(ThreatFeedType.IP, MapDBMapName.IP_RANGE, ipAsLong);
			 if(key != null) {
		 		String ipUnit = IPtoCIDR.long2ip(key);
				return MapDBThreatContent.getReputationForIP(ipUnit);
			 }
		 	return MapDBThreatContent.getReputationForIP(ipAddress);
		 }catch(NumberFormatException e) {
			 return null;
		 }
	 }
	 
	 public static String getReputationForURLHash(String urlHash) {
			return MapDBThreatContent.getReputationForURLHash(urlHash);
	 }
		
	 
	 /**
	  * Checks only the first row of DOMAIN_FILES. Each name in it must match a MapDBMapName
	  * constant, or valueOf throws IllegalArgumentException. Returns on the first map that holds
	  * the domain.
	  */
	 public static boolean isDomainFlaggedInCreatorFeeds(String domainName) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.DOMAIN_FILES[i].length; j++) {
				 if(MapDBThreatContent.setContainsHelper(ThreatConstants.DEFAULT_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.DOMAIN_FILES[i][j]), domainName)) {
					 return true;
				 }
			 }
		 }
		 return false;
	 }
	 
	 
	 /**
	  * Enabled servers are fetched again for each map name. The default server is skipped so that
	  * creator-feed entries are not counted as TAXII hits. An empty enabled set gives false.
	  */
	 public static boolean isDomainFlaggedInTAXIIFeeds(String domainName) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.DOMAIN_FILES[i].length; j++) {
				 for(Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers()) {
					 if(ThreatConstants.DEFAULT_SERVER_ID.equals(ENABLED_SERVER_ID)) {
						 continue;
					 }
					 if(MapDBThreatContent.setContainsHelper(ENABLED_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.DOMAIN_FILES[i][j]), domainName)) {
						 return true;
					 }
				 }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * Exact matches in the first row of IP_FILES come first. Only an IPv4 address then gets the
	  * subnet-range check, so an IPv6 address that is not an exact match returns false.
	  */
	 public static boolean isIPFlaggedInCreatorFeeds(String ipAddress) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.IP_FILES[i].length; j++) {
				 if(MapDBThreatContent.setContainsHelper(ThreatConstants.DEFAULT_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.IP_FILES[i][j]), ipAddress)) {
					 return true;
				 }
			 }
		 }
		 // The address is wrapped as a /32 subnet only to reach SubnetUtils.toInteger, which gives
		 // the numeric form that the range lookup compares against.
		 if(InetAddressUtils.isIPv4Address(ipAddress)) {
				SubnetUtils utils = new SubnetUtils(ipAddress +"/32");
				Long ipInt = utils.toInteger(ipAddress);
				if(MapDBThreatContent.isAddressInSubnetRanges(ThreatConstants.DEFAULT_SERVER_ID, ipInt)){
					return true;
				}
			}
		 return false;
	 }
	 
	 /**
	  * The same two stages as the creator-feed check, each run over every enabled server except
	  * the default one. The exact-match stage ends before any range is checked.
	  */
	 public static boolean isIPFlaggedInTAXIIFeeds(String ipAddress) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.IP_FILES[i].length; j++) {
				 for(Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers()) {
					 if(ThreatConstants.DEFAULT_SERVER_ID.equals(ENABLED_SERVER_ID)) {
						 continue;
					 }
					 if(MapDBThreatContent.setContainsHelper(ENABLED_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.IP_FILES[i][j]), ipAddress)) {
						 return true;
					 }
				 }
			 }
		 }
		 if(InetAddressUtils.isIPv4Address(ipAddress)) {
			 for(Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers()) {
				 if(ThreatConstants.DEFAULT_SERVER_ID.equals(ENABLED_SERVER_ID)) {
					 continue;
				 }
				 SubnetUtils utils = new SubnetUtils(ipAddress +"/32");
				 Long ipInt = utils.toInteger(ipAddress);
				 if(MapDBThreatContent.isAddressInSubnetRanges(ENABLED_SERVER_ID, ipInt)){
					 return true;
				 }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * An unparseable address counts as not flagged. Otherwise the IP_RANGE key must exist and its
	  * dotted form must be in IP_CATEGORIES; if either fails the result is false.
	  */
	 public static boolean isIPFlaggedInThreatAnalyticsFeeds(String ipAddress) {
			 Long ipAsLong;
			 try {
				 ipAsLong = IPtoCIDR.ip2long(ipAddress);
			 }catch(NumberFormatException e) {
				 return false;
			 }
			 Long key = MapDBThreatContent.mapFloorKeyHelperTA(ThreatFeedType.IP, MapDBMapName.IP_RANGE, ipAsLong);
			 if(key != null) {
		 		String ipUnit = IPtoCIDR.long2ip(key);
		 		if(MapDBThreatContent.mapContainsHelperTA(ThreatFeedType.IP, MapDBMapName.IP_CATEGORIES, ipUnit)== true) {
		 			// flagged unless a readable reputation of 40 or more says otherwise
		 			boolean flag = true;
		 			try {
		 				// getReputationForIP repeats the key lookup on ipUnit. For example, a
		 				// reputation of "10" gives true and "55" gives false, while null or
		 				// non-numeric text throws and leaves flag at true.
		 				flag = Integer.valueOf(getReputationForIP(ipUnit)) < 40 ? true : false;
		 			}catch(Exception e){

		 			}
		 			return flag;
		 		}
		 		else return false;
		 	}
		 	else return false;
	 }
	 
	 
	 public static boolean isURLFlaggedInCreatorFeeds(String url) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.URL_FILES[i].length; j++) {
				 if(MapDBThreatContent.setContainsHelper(ThreatConstants.DEFAULT_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.URL_FILES[i][j]), url)) {
					 return true;
				 }
			 }
		 }
		 return false;
	 }
	 
	 
	 public static boolean isURLFlaggedInTAXIIFeeds(String url) {
		 for(int i = 0; i < 1; i++) {
			 for(int j = 0; j < ThreatConstants.URL_FILES[i].length; j++) {
				 for(Long ENABLED_SERVER_ID : TAXIIServerUtils.getEnabledServers()) {
					 if(ThreatConstants.DEFAULT_SERVER_ID.equals(ENABLED_SERVER_ID)) {
						 continue;
					 }
					 if(MapDBThreatContent.setContainsHelper(ENABLED_SERVER_ID, MapDBMapName.valueOf(ThreatConstants.URL_FILES[i][j]), url)) {
						 return true;
					 }
				 }
			 }
		 }
		 return false;
	 }
	 
	 /**
	  * Unlike the IP variant, this is plain membership in URLHASH_CATEGORIES, with no reputation
	  * threshold.
	  */
	 public static boolean isURLHashFlaggedInThreatAnalyticsFeeds(String urlhash) {
		 return MapDBThreatContent.mapContainsHelperTA(ThreatFeedType.URL, MapDBMapName.URLHASH_CATEGORIES, urlhash);
	 }
	 
	 /**
	  * The map name comes from the feed type, so an IP source reads WHITELISTED_IP. A feed type
	  * with no matching constant makes valueOf throw.
	  */
	 public static boolean isWhiteListed(ThreatSourceValue source)
		{
			boolean flag= MapDBThreatContent.isWhitelisted(source, MapDBMapName.valueOf("WHITELISTED_" + source.threatFeedType));
			
			// The subnet fallback runs only when the exact check failed, and only for IPv4 values
			// of IP type. Domains and URLs rely on exact matches alone.
			if(flag==false)
			{
				if(source.threatFeedType.equals(ThreatFeedType.IP) && InetAddressUtils.isIPv4Address(source.threatValue))
				{
					SubnetUtils utils=new SubnetUtils(source.threatValue+"/32");
					Long ipInt=utils.toInteger(source.threatValue);
					flag=MapDBThreatContent.isAddressInWhitelistedSubnetRanges(ipInt);
				}
			}
			return flag;
		}
	 
	 public static JSONObject addWhitelistedSource(ThreatSourceValue source, String description, String username) throws Exception		
		{
			return ThreatUtil.addWhitelistedSource(source, description, username);
		}
	 
	 public static void deleteWhitelistedSource(ThreatSourceValue source) throws Exception
		{
			ThreatUtil.deleteWhitelistedSources(source);
		}
	 
	 public static void updateWhitelistedSourceDescription(String source, String description) throws Exception
		{
			 ThreatUtil.updateDescription(source, description);
		}
	 
	 /**
	  * Each source field is passed on as a single string. The overload below takes parsed
	  * ThreatSourceValue entries instead.
	  */
	 public static void addLogToSecondaryStore(String logId, String logTime, String ipSources, String domainSources, String urlSources) {
		MapDBLogFieldContainer.addLogToSecondaryStore(logId, logTime, ipSources, domainSources, urlSources);
	 }

	 public static void addLogToSecondaryStore(String logId, String logTime, Set<ThreatSourceValue> sources) {
		MapDBLogFieldContainer.addLogToSecondaryStore(logId, logTime, sources);
	 }

	 /**
	  * Returns whatever tryCommitCompactLock reports, so a false here means that lock attempt did
	  * not succeed.
	  */
	 public static boolean isPrimaryStoreAvailable() {
		 return MapDBThreatStore.getThreatStore().tryCommitCompactLock();
	 }
	 
	 
	 /**
	  * Only sets the deletion flag on MapDBCompactHandler. Any work that depends on the flag
	  * happens there.
	  */
	 public static void setServerDeleted() {
		 MapDBCompactHandler.setIsServerDeleted(true);
	 }
	 
	 /**
	  * The predicate decides whether a source is malicious. The BiConsumer gets a Map for the log
	  * and the set of sources. Whether a second registration replaces the first is up to
	  * MapDBLogCallbackHandler.
	  */
	 public static void tryRegisterMaliciousLogCallback(Function<ThreatSourceValue, Boolean> isSourceMalicious, BiConsumer<Map, Set<ThreatSourceValue>> onMaliciousLogCallback) {
		 MapDBLogCallbackHandler.tryRegisterMaliciousLogCallback(isSourceMalicious, onMaliciousLogCallback);
	 }
}
