/*
 * Runs a named REST API call for a product through one RestAPI instance, retrying after any
 * exception and returning the response text of the first attempt that succeeds.
 */
package com.zoho.za.ueba.server.util;

import com.manageengine.ads.fw.api.RestAPI;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Properties;

public class RestAPIUtil {

    private RestAPIUtil() {
    }

    public static String executeWithRetry(int productId,String apiName,Properties properties){

            // The int product id widens to long, so this goes to the four-argument overload with
            // two attempts.
            return executeWithRetry(productId,apiName,properties,2);

        }

    public static String executeWithRetry(long productId,String apiName,Properties properties,int retryCount){
        RestAPI cntAPI = new RestAPI();
        int cnt = 0;
        while(cnt<retryCount){
            try {
                cntAPI.execute(productId,apiName,properties);
                return cntAPI.getResponseText();
            } catch (Exception ex) {
                LogWriter.EXCEPTION.info("Exception in RestAPI excute, Message : " + ex.getMessage());
                LogWriter.EXCEPTION.severe("Exception in RestAPI excute StackTrace : " + LogWriter.getStackTrace(ex));
                cnt++;
            }
        }
        // Reached when every attempt threw, or at once when retryCount is zero or less, so callers
        // get null instead of an exception.
        return null;
    }

}
