/*
 * Sends one prepared _reindex POST to Elasticsearch, trying it up to three times, and logs the
 * response body. The first attempt uses the shared client from ESUtil. Each retry gets a fresh
 * client, chosen with the retry number and whether the last error was retryable, and closes it
 * after that attempt.
 */
package com.zoho.za.ueba.server.anomalydumper.reindex;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

public class ReindexThread implements Runnable {

    private Map<String, String> params;
    private HttpEntity entity;
    private String targetIndexName;

    public ReindexThread(String targetIndexName, Map<String, String> params, HttpEntity entity) {
        this.params = params;
        this.entity = entity;
        this.targetIndexName = targetIndexName;
    }

    @Override
    public void run() {
        try {
            LogWriter.ES.info("ESDumper: Reindexing started. New index name: "+targetIndexName);
            Response response = null;
            RestClient restClient = ESUtil.getRestClient();
            // Because alwaysRetry is fixed true, the condition below never stops on a
            // non-retryable error; the loop ends only on a response, on the health check's verdict
            // or after three tries.
            boolean alwaysRetry = true;
            boolean isRetryableException = false;
            boolean stopRetrying = false;
            for(int i=0; i < 3; i++){
                if(i != 0) {
                    restClient = ESUtil.getRestClientForRetry(i, isRetryableException);
                    LogWriter.ES.info("ESDumper: Retry reindexing. Index Name: "+targetIndexName);
                }
                try{
                    response = restClient.performRequest("POST", "_reindex", params, entity);
                }catch (Exception e){
                    isRetryableException = ESUtil.isRetryableException(e);
                    // The health check decides whether to give up early, for example when the
                    // target index should not be retried further.
                    stopRetrying = ESUtil.checkHealthAndStopRetrying(alwaysRetry, targetIndexName);
                    LogWriter.ES.severe("ESDumper: Reindexing failed. Index Name: "+targetIndexName+" Exception: "+e+" isRetryableException: "+isRetryableException+" stopRetrying: "+ stopRetrying);
                }
                if(i!=0){
                    // Only retry clients are closed; the shared client from getRestClient stays
                    // open for others.
                    ESUtil.closeClient(restClient);
                }
                // Example: if the first try throws and the health check returns false, response is
                // null and stopRetrying is false, so a second try follows with a new client.
                if(response != null || !(isRetryableException || alwaysRetry) || stopRetrying){
                    break;
                }
            }
            // When all three tries fail, response is null and this line throws, so the outer catch
            // logs the run as a failure.
            LogWriter.ES.info("ESDumper: Reindexing completed. Index Name: "+targetIndexName+", Response: "+ EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            LogWriter.ES.severe("ESDumper: Reindexing failed. Index Name: "+targetIndexName+" Exception stack trace: " + LogWriter.getStackTrace(e));
        }
    }
}
