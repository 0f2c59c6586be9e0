/*
 * Handles the outcome of bulk indexing batches and decides which requests get another try. One
 * shared instance, reached through get(), logs each batch. After a whole-batch exception or
 * per-item failures, it puts a BulkRequest into BulkResponseHandler's failed queue and asks that
 * class to drain it. Connection-loss errors also mark LogIndexer as not ready and pass the error
 * to NodeConnectionHandler. Requests that hit unavailable shards are moved to an index name that
 * LogIndexer recomputes from the numeric suffix of their old index, and each callback is then
 * forwarded to every listener registered in CONTAINER.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.transport.ReceiveTimeoutTransportException;

/**
 * Only one instance exists because the constructor is private; outside code adds its own behaviour
 * through the static callback registry instead of subclassing.
 */
public class BulkProcessListener implements BulkProcessor.Listener {

	private static final BulkProcessListener LISTENER = new BulkProcessListener();
	/**
	 * Used as a concurrent set of extra listeners, and the Boolean value is only a placeholder.
	 * Iterating keySet() while another thread registers or removes a listener does not throw, and
	 * the order in which listeners are called is not defined.
	 */
	private static final Map<BulkProcessor.Listener,Object> CONTAINER = new ConcurrentHashMap<>();
	private static final Logger LOGGER = Logger.getLogger(BulkProcessListener.class.getName());
	
	static BulkProcessListener get() {
		return LISTENER;
	}
	
	
	private BulkProcessListener() {
	}
	
	/**
	 * Registering the same listener twice keeps a single entry, so it is still called once per
	 * event.
	 */
	public static void registerCallBack(BulkProcessor.Listener listener) {
		CONTAINER.put(listener, Boolean.TRUE);
	}
	
	public static void removeCallBack(BulkProcessor.Listener listener) {
		CONTAINER.remove(listener);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.elasticsearch.action.bulk.BulkProcessor.Listener#beforeBulk(long, org.elasticsearch.action.bulk.BulkRequest)
	 */
	@Override
	public void beforeBulk(long executionID, BulkRequest request) {
		LOGGER.info("ExecutionID:" + executionID + ". indexing " + request.numberOfActions() + " logs through bulk index API...");
		// Extra listeners see the batch only after it has been logged. An exception from one of
		// them propagates to the caller and skips any listeners not yet reached.
		CONTAINER.keySet().forEach(l -> l.beforeBulk(executionID, request));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.elasticsearch.action.bulk.BulkProcessor.Listener#afterBulk(long, org.elasticsearch.action.bulk.BulkRequest, java.lang.Throwable)
	 */
	@Override
	public void afterBulk(long executionID, BulkRequest request, Throwable throwable) {

		// Becomes true only when a request actually reaches the failed queue, so the drain below
		// starts only then. An interrupt while queueing leaves it false.
		boolean addedRequestToFailedQueue = false;
		LOGGER.log(Level.WARNING, "ExecutionID:" + executionID + ". exception while bulk indexing", throwable);
	
		// all nodes gone. Send all failed requests to queue and try again when nodes are recovered
		if(throwable instanceof NoNodeAvailableException) {
			LOGGER.info("NoNodeAvailableException occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
			try {
				BulkResponseHandler.addReqToFailedQueue(request);
				addedRequestToFailedQueue = true;
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
			}
			LOGGER.info("afterBulk() calling NodeConnectionHandler since NoNodeAvailableException");
			// The same two steps follow a closed client in the next branch. A receive timeout
			// takes neither step and is only queued.
			LogIndexer.setIsReadyToIndex(false);
			NodeConnectionHandler.handleConnection(null, (Exception) throwable);
		} else if(throwable instanceof IllegalStateException && (throwable.getMessage().contains("transport client is closed") || throwable.getMessage().contains("bulk request handler is closed"))) {
			LOGGER.info("transport client / handler is closed exception occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
			try {
				BulkResponseHandler.addReqToFailedQueue(request);
				addedRequestToFailedQueue = true;
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
			}
			LOGGER.info("afterBulk() calling NodeConnectionHandler since client is closed");
			LogIndexer.setIsReadyToIndex(false);
			NodeConnectionHandler.handleConnection(null, (Exception) throwable);
		} else {
			// A timeout retries the whole batch unchanged and leaves the connection state alone.
			if(throwable instanceof ReceiveTimeoutTransportException) {
				LOGGER.info("ReceiveTimeoutTransportException occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
				try {
					BulkResponseHandler.addReqToFailedQueue(request);
					addedRequestToFailedQueue = true;
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
				}
			}
			else if(throwable instanceof UnavailableShardsException) {
				BulkRequest freshBulkReq = new BulkRequest();
				List<DocWriteRequest> requests = request.requests();
				LOGGER.log(Level.SEVERE, "UnavailableShardsException Occurred");
				// Refreshed first so that the getIndexName calls in the loop resolve against the
				// current index set.
				LogIndexer.updateLogIndicesSetAndMap();
				
				// Only index and update requests are copied into the fresh batch; any other
				// request type, such as a delete, is dropped.
				for(DocWriteRequest indexReq:requests) {
					DocWriteRequest req=null;
					
					if(indexReq instanceof IndexRequest) {
						IndexRequest indReq = (IndexRequest) indexReq;
						
						String indexName=indReq.index();
						// The index name must end with an underscore and a number of seconds: for
						// name_42 the suffix 42 becomes 42000 ms for getIndexName. A non-numeric
						// suffix makes parseLong throw out of afterBulk, which skips the queueing
						// and the forwarded callbacks.
						String splits[]=indexName.split("_");
						
						String originalTimeStamp = splits[splits.length-1];
						// index(...) changes the existing request and returns it, so the same
						// request object goes into the fresh batch.
						indReq = indReq.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp)*1000 ));
						freshBulkReq.add(indReq);
					}
					else if(indexReq instanceof UpdateRequest) {
						UpdateRequest indReq = (UpdateRequest) indexReq;
						String indexName=indReq.index();
						String splits[]=indexName.split("_");
						
						String originalTimeStamp = splits[splits.length-1];
						indReq = indReq.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp)*1000 ));
						freshBulkReq.add(indReq);
					}
				}
				try {
					BulkResponseHandler.addReqToFailedQueue(freshBulkReq);
					addedRequestToFailedQueue = true;
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
				}
				LOGGER.log(Level.INFO, "Sending Request to FailedQueue with Fresh Indexset");
			}	
		}
		// Starts the drain only when this call queued something.
		if(addedRequestToFailedQueue){
			BulkResponseHandler.executeIfNeeded();
		}
		// Listeners are called last, after any retry has been queued and the drain started.
		CONTAINER.keySet().forEach(l -> l.afterBulk(executionID, request, throwable));
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.elasticsearch.action.bulk.BulkProcessor.Listener#afterBulk(long, org.elasticsearch.action.bulk.BulkRequest, org.elasticsearch.action.bulk.BulkResponse)
	 */
	@Override
	public void afterBulk(long executionID, BulkRequest request, BulkResponse response) {
		LOGGER.info("ExecutionID:" + executionID + ". indexed " + request.numberOfActions() + " in " + response.getTookInMillis() + "ms for ES");
		// Adds the estimated size of every batch that got a response, including batches whose
		// items partly failed.
		ElasticUtils.lastIndexedSizeTotal += request.estimatedSizeInBytes();
		boolean addedRequestToFailedQueue = false;
		
		if(response.hasFailures()) {
			LOGGER.info("ExecutionID:" + executionID + " Has failures");
			Iterator<BulkItemResponse> itr = response.iterator();
			Map<String,String>  mapOfFailedReq = new HashMap<String,String>();
			Set<String>			setOfRejectReq = new HashSet<String>();
			Set<String>			setOfUnknownException = new HashSet<String>();
			// Sorts failed items into three groups: unavailable shards (retried on a new index),
			// rejected execution (retried unchanged) and anything else (dropped, and logged once
			// per exception class per response).
			while(itr.hasNext()) {
				BulkItemResponse respo = itr.next();
				try
				{
					if(respo.isFailed()) {
						Exception cause = respo.getFailure().getCause();
						if(cause instanceof UnavailableShardsException) {
							mapOfFailedReq.put(respo.getId(), respo.getIndex()) ;
							
						} else if(cause.getCause() instanceof EsRejectedExecutionException){
							setOfRejectReq.add(respo.getId());
						} else {
							String exceptionName = cause.getClass().getSimpleName();
							if(!setOfUnknownException.contains(exceptionName)) {
								LOGGER.log(Level.SEVERE, "A Request failed with " + exceptionName , cause);
								setOfUnknownException.add(exceptionName);
							}
						}
					}
				} catch(Exception e) {
					 // A failure while inspecting one item is logged and skipped, so the remaining
					 // items are still sorted.
					 LOGGER.log(Level.SEVERE,"Exception occurred while handling Failed requests :: " + e.getMessage());
				}
			}
			
			if(!mapOfFailedReq.isEmpty() || !setOfRejectReq.isEmpty()) {
				if(!mapOfFailedReq.isEmpty()) {
					LOGGER.info("Handling " + mapOfFailedReq.size() + " UnavailableShard requests.");
					LogIndexer.updateLogIndicesSetAndMap();
				}
				
				if(!setOfRejectReq.isEmpty()) {
					LOGGER.info("Handling " + setOfRejectReq.size() + " ESRejected requests.");
				}
				
				BulkRequest freshBulkReq = new BulkRequest();
				// Items are matched back to requests by document id, so every request in the batch
				// that shares a failed id is resent.
				for(DocWriteRequest<?> indexReq : request.requests()) {
					// Rejected ids are checked first and their requests resent as they were, so an
					// id in both groups is added once, without a new index.
					if(setOfRejectReq.contains(indexReq.id())) {
						freshBulkReq.add(indexReq);
						continue;
					}
					if(indexReq instanceof IndexRequest){
						IndexRequest req =  (IndexRequest) indexReq;
	
						String id = req.id();
						String indexName=req.index();
						
						// Only the presence of the id matters here. Requests that succeeded, or
						// failed for another reason, are left out of the fresh batch.
						if(mapOfFailedReq.get(id) != null) {
							
							String splits[]=indexName.split("_");
							String originalTimeStamp = splits[splits.length-1];
							req = req.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp)*1000 ));
							freshBulkReq.add(req);
						}
					}
					else if(indexReq instanceof UpdateRequest)
					{
						UpdateRequest req =  (UpdateRequest) indexReq;
						
						String id = req.id();
						String indexName=req.index();
					
						if(mapOfFailedReq.get(id)!=null)
						{
							String splits[]=indexName.split("_");
							String originalTimeStamp = splits[splits.length-1];
							req = req.index(LogIndexer.getIndexName(Long.parseLong(originalTimeStamp)*1000 ));
							freshBulkReq.add(req);
						}
					}
				}
				try {
					BulkResponseHandler.addReqToFailedQueue(freshBulkReq);
					// Queueing and draining happen in one step here; an interrupt on put skips the
					// drain.
					BulkResponseHandler.executeIfNeeded();
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
				}
				LOGGER.log(Level.INFO,"Sending Request to FailedQueue with Fresh Indexset");
			}
		}
		CONTAINER.keySet().forEach(l -> l.afterBulk(executionID, request, response));
	}	
}
