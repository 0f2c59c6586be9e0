/*
 * Builds JSON for the client's start-up data and connectivity check, and pushes this machine's
 * system details to the community server. getInitData combines i18n text from the given bundle,
 * the community path and a product key. checkNetworkConnection reports online or offline depending
 * on whether one community URL can be fetched. updateSystemDetails sends the system details,
 * encrypted, when a license ID exists. Failures inside the try blocks are logged rather than
 * thrown; the first two methods turn them into fields of the returned object.
 */
package com.zoho.za.communityclient;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.SystemUtil;

import java.security.Principal;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommunityClientHandler {

    private static Logger logger = Logger.getLogger(CommunityClientHandler.class.getName());

    public static JSONObject getInitData(ResourceBundle rb) {
        JSONObject responseJson = new JSONObject();
        try {
            // This replaces the empty object from the line above. If getI18nContent throws, the
            // original empty object receives error 1, so the reply is {"error":1}.
            responseJson = new JSONObject().put("i18n", CommunityUtil.getI18nContent(rb));
            responseJson.put("communityPath", CommunityUtil.getCommunityPath());
            String productKey = CommunityHandler.getCommunityPropertyByKey( "product_key");
            // The stored product_key property wins; without it, the lowercased product name is
            // used.
            responseJson.put("key", (productKey != null) ? productKey : CommonUtil.getProductName().toLowerCase());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting init data", e);
            responseJson.put("error", 1);
        }
        return responseJson;
    }

    public static JSONObject checkNetworkConnection(Principal userPrincipal) {

        JSONObject responseJson = new JSONObject();
        // This line is outside the try block, so a null principal throws to the caller instead of
        // producing an offline result.
        responseJson.put("user", userPrincipal.getName());
        try {
            // Only whether the fetch completes matters, and the returned body is discarded. Any
            // exception is reported as result offline-system with no 2, while success gives online
            // with no 1.
            CSURLConnection.getConnectionResult(CommunityUtil.getCommunityLinkProperty("displayDetails")+"?content=promotions");
            responseJson.put("result", "online");
            responseJson.put("no", 1);
            
            logger.log(Level.FINE, "CheckNet Connection to adcommunity is success");
        } catch (Exception e) {
            responseJson.put("result", "offline-system");
            responseJson.put("no", 2);
            logger.log(Level.WARNING, "CheckNet  System net connection is off " + e.toString());
        }
        return responseJson;
    }

    public static void updateSystemDetails(String communityID) {

        JSONObject responseJson = null;
        try {
            String licenseIdentifier = CommunityUtil.getLicenseID();
            // Without a license ID nothing is sent, and the log line below then shows a null
            // response.
            if (!StringUtil.isNullorEmpty(licenseIdentifier)) {
                JSONObject params = new JSONObject();
                params.put("LICENSE_IDENTIFIER", licenseIdentifier);
                params.put("communityID", communityID);
                params.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_ProductDetails"));
                params.put("method", "addAdditionalProductInformation");
                params.put("ADDITIONAL_INFO", SystemUtil.getSystemDetails());
                // The whole parameter object, including requestURL and method, is encrypted and
                // sent as the single params query value.
                String url = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
                String result = CSURLConnection.getConnectionResult(url);
                responseJson = new JSONObject(result);
            }
            logger.log(Level.INFO, "License identifier : {0} | Add/Update system details response : {1}", new Object[]{licenseIdentifier, responseJson});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while updating system details : ", e);
        }
    }
}
