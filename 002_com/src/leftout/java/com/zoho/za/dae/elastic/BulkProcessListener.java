/*
 * Acts as the single bulk processor listener: it logs each bulk execution, resends requests that
 * failed because shards were unavailable, and then forwards the callback to the listeners held in
 * a shared static set. A resend refreshes LogIndexer's index state once and derives a new index
 * name from the numeric suffix of each request's old index. It then passes index requests to
 * addReqToBulkIndexer and update requests to updateIndexedRecord. Registered listeners run after
 * this class's own handling and get the original arguments.
 */
package com.zoho.za.dae.elastic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.UnavailableShardsException;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;

public class BulkProcessListener implements BulkProcessor.Listener {

    /**
     * One shared instance; the constructor is private, so get() is the only way to obtain it.
     */
    private static final BulkProcessListener LISTENER = new BulkProcessListener();

    /**
     * Used as a concurrent set: only the keys matter and the value is a fixed true, so registering
     * the same listener twice keeps one entry. The concurrent map lets callbacks iterate while
     * other threads register or remove listeners.
     */
    private static final Map<BulkProcessor.Listener, Object> CONTAINER = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(BulkProcessListener.class.getName());

    static BulkProcessListener get(){
        return LISTENER;
    }

    private BulkProcessListener(){}

    /**
     * The listener receives every later beforeBulk and afterBulk call, after this class's own
     * handling.
     */
    public static void registerCallBack(BulkProcessor.Listener listener){
        CONTAINER.put(listener, true);
    }

    public static void removeCallBack(BulkProcessor.Listener listener){
        CONTAINER.remove(listener);
    }

    @Override
    public void beforeBulk(long executionID, BulkRequest request) {
        LOGGER.info("ExectutionID:" + executionID + ". indexing " + request.numberOfActions()
                + " logs throught bulk index API...");

        // Each registered listener gets the same arguments; a listener that throws stops the rest
        // from being called.
        CONTAINER.keySet().forEach(listener -> {
            listener.beforeBulk(executionID, request);
        });
    }

    @Override
    public void afterBulk(long executionID, BulkRequest request, Throwable throwable) {
        // Every failed execution is logged here, whatever the throwable; only
        // UnavailableShardsException goes on to a resend.
        LOGGER.log(Level.WARNING, "ExectutionID:" + executionID + ". exception while bulk indexing", throwable);
        if(throwable instanceof UnavailableShardsException){
            List<DocWriteRequest> requests = request.requests();
            LOGGER.log(Level.SEVERE, "UnavailableShardsException Occurred");
            // Called once, before any index name is recomputed below, so every getIndexName call
            // in the loop runs after the refresh.
            LogIndexer.updateLogIndicesSetAndMap();
            // Every request in the batch is retargeted because the whole execution failed;
            // requests that are neither index nor update requests are not resent.
            for(DocWriteRequest indexReq : requests){
                DocWriteRequest req = null;
                if(indexReq instanceof IndexRequest){
                    IndexRequest indReq = (IndexRequest) indexReq;
                    String indexName = indReq.index();
                    // The last underscore-separated part of the index name must be a number: for
                    // an index named abc_1234 the suffix 1234 becomes getIndexName(1234000). A
                    // name with no underscore uses the whole name, and a non-numeric suffix throws
                    // NumberFormatException out of this method before any registered listener
                    // runs.
                    String[] splits = indexName.split("_");
                    String originalTimeStamp = splits[(splits.length)-1];
                    indReq = indReq.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp) * 1000));
                    LogIndexer.addReqToBulkIndexer(indReq);
                }
                else if(indexReq instanceof UpdateRequest){
                    UpdateRequest indReq = (UpdateRequest) indexReq;
                    String indexName = indReq.index();
                    String[] splits = indexName.split("_");
                    String originalTimeStamp = splits[(splits.length)-1];
                    // Same suffix rule as above, but update requests go to updateIndexedRecord
                    // instead of the bulk indexer.
                    indReq = indReq.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp) * 1000));
                    LogIndexer.updateIndexedRecord(indReq);
                }
            }
            LOGGER.log(Level.INFO, "Sending Request to bulk processor with Fresh Indexset");
        }

        CONTAINER.keySet().forEach(listener -> {
            listener.afterBulk(executionID, request, throwable);
        });
    }

    @Override
    public void afterBulk(long executionID, BulkRequest request, BulkResponse response) {
        LOGGER.info("ExectutionID:" + executionID + ". indexed " + request.numberOfActions()
                + " in " + response.getTookInMillis() + "ms for ES");

        // Only items whose failure cause is UnavailableShardsException are resent; other failed
        // items are not retried here.
        if(response.hasFailures()){
            LOGGER.info("ExectutionID:" + executionID + "Has failures");
            Iterator<BulkItemResponse> itr = response.iterator();
            // Maps a failed item's document id to its index; only the presence of an id is checked
            // when matching requests below.
            Map<String, String> mapOfFailedReq = new HashMap<>();
            while(itr.hasNext()){
                BulkItemResponse respo = itr.next();
                // An error while inspecting one item is logged, and the loop moves on to the next
                // item.
                try{
                    if(respo.isFailed()){
                        Exception cause = respo.getFailure().getCause();
                        if(cause instanceof UnavailableShardsException){
                            LOGGER.log(Level.SEVERE, "UnavailableShardsException Occurred");
                            mapOfFailedReq.put(respo.getId(), respo.getIndex());
                        }

                    }
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Exception Occurred while handling UnavailableShardsException" + e.getMessage());
                }
            }

            // The refresh and resend happen only when at least one item failed for unavailable
            // shards.
            if(mapOfFailedReq.size() > 0){
                LogIndexer.updateLogIndicesSetAndMap();
                List<DocWriteRequest> requests = request.requests();
                for(DocWriteRequest indexReq : requests){
                    if(indexReq instanceof IndexRequest){
                        IndexRequest req = (IndexRequest)indexReq;
                        String id =  req.id();
                        String indexName =  req.index();
                        // Requests are matched to failed items by document id alone, so a request
                        // that shares an id with a failed item in another index is resent too.
                        if(mapOfFailedReq.get(id)!=null){
                            String[] splits = indexName.split("_");
                            String originalTimeStamp = splits[(splits.length)-1];
                            // Same suffix rule as in the exception path, where abc_1234 yields
                            // getIndexName(1234000); this loop is outside the try, so a bad suffix
                            // throws out of this method.
                            req = req.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp) * 1000));
                            LogIndexer.addReqToBulkIndexer(req);
                        }
                    }
                    else if(indexReq instanceof UpdateRequest){

                        UpdateRequest req = (UpdateRequest)indexReq;
                        String id =  req.id();
                        String indexName =  req.index();
                        if(mapOfFailedReq.get(id)!=null){
                            String[] splits = indexName.split("_");
                            String originalTimeStamp = splits[(splits.length)-1];
                            req = req.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp) * 1000));
                            LogIndexer.updateIndexedRecord(req);
                        }

                    }
                }
                LOGGER.log(Level.INFO, "Sending Request to bulk processor with Fresh Indexset");
            }
        }

        // Registered listeners see the original response, including failures that were resent
        // above.
        CONTAINER.keySet().forEach(listener -> {
            listener.afterBulk(executionID, request, response);
        });
    }
}
