package com.adventnet.logsearch.index.api;

import java.util.logging.Logger;

import org.elasticsearch.common.UUIDs;

/**
 * Source of the unique ids given to log records before they are indexed.
 * The id is stored in the record under the key "$id$" and LogIndexer uses it as the Elasticsearch document id (_id).
 * Ids are the time based, url safe base64 UUIDs Elasticsearch itself generates for auto ids (unique across threads and
 * nodes, and with a time prefix, so that the ids of records indexed together are close in the index terms dictionary).
 */
public class UniqueIdGenerator {

	private static final Logger logger = Logger.getLogger(UniqueIdGenerator.class.getName());

	private static final UniqueIdGenerator INSTANCE = new UniqueIdGenerator();

	private UniqueIdGenerator() {
		logger.fine("UniqueIdGenerator initialized");
	}

	public static UniqueIdGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new unique id for a log record (thread safe)
	 */
	public String getNextId() {
		return UUIDs.base64UUID();
	}
}
