/*
 * Tracks running Elasticsearch searches per session so they can be removed or cancelled. One
 * lazily created instance holds a map from session ID to a map from query ID to ESQueryDetails.
 * addQuery files a request under a new ID, removeQuery drops one, and clearQueryMap cancels
 * cancellable requests older than a cut-off, dropping the session once nothing remains.
 */
package com.zoho.za.commons.controller;

import com.zoho.za.commons.controller.details.ESQueryDetails;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.time.FastDateFormat;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.search.SearchResponse;

public class ESQueryController {

	private final Logger logger = Logger.getLogger(ESQueryController.class.getName());

	/**
	 * Created by getInstance, which is synchronized so two threads cannot create two instances.
	 */
	private static ESQueryController esQueryController = null;

	private AtomicLong esQueryID = new AtomicLong(0l);

	private ConcurrentHashMap<String, ConcurrentHashMap<Long, ESQueryDetails>> esQueryMap = new ConcurrentHashMap<>();

	/**
	 * FastDateFormat instances are thread-safe, so this one is shared, including by
	 * ESQueryDetails.toString.
	 */
	private FastDateFormat formatter = FastDateFormat.getInstance("dd/MMM/yyyy hh:mm:ss aa");

	public static synchronized ESQueryController getInstance() {

		if (esQueryController == null) {

			esQueryController = new ESQueryController();
		}

		return esQueryController;
	}

	public ConcurrentHashMap<String, ConcurrentHashMap<Long, ESQueryDetails>> getEsQueryMap() {
		return esQueryMap;
	}

	public Long getEsQueryID() {
		// Returns the last ID handed out, not a new one.
		return esQueryID.longValue();
	}

	public FastDateFormat getFormatter() {
		return formatter;
	}

	public Long addQuery(String sessionID, ListenableActionFuture<SearchResponse> actionFuture, String queryDetails, boolean isCancellable) {

		ConcurrentHashMap<Long, ESQueryDetails> queryMap = null;
		ESQueryDetails details = new ESQueryDetails(new Date().getTime(), actionFuture, queryDetails, isCancellable);

		// Reuses the session's inner map if present; the put below is what registers a newly
		// created one.
		if(esQueryMap.containsKey(sessionID)) queryMap = esQueryMap.get(sessionID);

		if (queryMap == null) queryMap = new ConcurrentHashMap<>();

		// IDs come from one counter shared by all sessions, starting at 1.
		Long queryID = esQueryID.incrementAndGet();

		queryMap.put(queryID, details);

		esQueryMap.put(sessionID, queryMap);

		logger.log(Level.FINE,"Added Query Details: {0}",details.toString());

		return queryID;
	}

	/**
	 * Unknown sessions or query IDs change nothing; the session entry is removed once its inner
	 * map is empty.
	 */
	public void removeQuery(String sessionID, Long queryID) {

		if (esQueryMap.isEmpty()) return;

		Boolean isEmptyQueryMap = false;

		if (esQueryMap.containsKey(sessionID)) {

			ConcurrentHashMap<Long, ESQueryDetails> queryMap = esQueryMap.get(sessionID);

			if (queryMap != null) {

				if (!queryMap.isEmpty()) {

					if (queryMap.containsKey(queryID)) queryMap.remove(queryID);

					if (queryMap.isEmpty()) isEmptyQueryMap = true;

				} else isEmptyQueryMap = true;
			}

			if (isEmptyQueryMap) esQueryMap.remove(sessionID);

			logger.log(Level.FINE,"Removed Query Details:\nQuery ID: {0}\nUser ID: {1}\nTime: {2}", new Object[]{queryID,sessionID,formatter.format(new Date())});
		}
	}

	/**
	 * Cancels, with interruption, each cancellable query added before limitTime and removes it.
	 * Example: entries added at 100 (cancellable) and 300, with limitTime 200, cancel the first
	 * and keep the second, so the session stays.
	 */
	public void clearQueryMap(String sessionID, Long limitTime) {

		Boolean notCancelled = false;

		try {

			if (esQueryMap.containsKey(sessionID)) {

				ConcurrentHashMap<Long, ESQueryDetails> queryMap = esQueryMap.get(sessionID);

				if (queryMap != null) {

					Iterator iterator = queryMap.entrySet().iterator();

					while (iterator.hasNext()) {

						Map.Entry<Long, ESQueryDetails> entry = (Map.Entry<Long, ESQueryDetails>) iterator.next();

						ESQueryDetails details = entry.getValue();

						if (details.isCancellable() && details.getAddedTime() < limitTime) {

							ListenableActionFuture<SearchResponse> actionFuture = details.getActionFuture();

							actionFuture.cancel(true);

							iterator.remove();

						} else notCancelled = true;
					}

					if(!notCancelled) esQueryMap.remove(sessionID);
				}
			}

		} catch (Exception e) {

			// Exceptions are only logged at INFO by their message.
			logger.log(Level.INFO, e.getMessage());
		}
	}
}
