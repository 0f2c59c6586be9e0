/*
 * Each constant pairs an index-name prefix, to which callers append a date suffix, with a table
 * used to generate document ids. generateUniqueId takes UNIQUE_ID from a newly generated row and
 * queues the row in a shared data object that is written every 250 rows. updateDocumentIdsDO
 * writes whatever is pending and resets the batch.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.atomic.AtomicInteger;

public enum EsIndices {

	ANOMALY_INDEX("ueba_anomalies_", "UEBAAnomaliesIdGenerator"),
	COUNT_INDEX("ueba_countdata_", "UEBACountIdGenerator"),
	RETRAIN_INDEX("ueba_retraindata_", "UEBARetrainIdGenerator"),
	INNERMODEL_INDEX("ueba_innermdlids_", "UEBAInnerModelsIdGenerator"),
	/**
	 * The daily and monthly constants share one table, so their ids come from a single sequence.
	 */
	DAILY_INNERMODEL_INDEX("ueba_dailyseasonalids_", "UEBASeasonalModelsIdGenerator"),
	MONTHLY_INNERMODEL_INDEX("ueba_monthlyseasonalids_", "UEBASeasonalModelsIdGenerator"),
	ALERT_INDEX("ueba_alerts_", "UEBAAlertsIdGenerator");

	private static final int BATCH_SIZE = 250;

	private static DataObject dobj = new WritableDataObject();

	private static final AtomicInteger COUNT = new AtomicInteger(0);

	private String indexName;

	private String tableName;

	private EsIndices(String indexName, String tableName) {
		this.indexName = indexName;
		this.tableName = tableName;
	}

	public long generateUniqueId() {
		long uniqueId = 0L;
		try {
			Row row = new Row(tableName);
			DataAccess.generateValues(row);
			uniqueId = (Long) row.get("UNIQUE_ID");
			// Generated rows are persisted in batches
			synchronized (COUNT) {
				dobj.addRow(row);
				COUNT.incrementAndGet();
				// Inside the lock, this resets the count exactly when the 250th row is added, and
				// that triggers the write.
				if (COUNT.compareAndSet(BATCH_SIZE, 0)) {
					DataAccess.add(dobj);
					dobj = new WritableDataObject();
				}
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Returns 0 if generation or the batch write fails.
		return uniqueId;
	}

	/**
	 * Writes the rows left over when the count has not yet reached 250.
	 */
	public static void updateDocumentIdsDO() {
		try {
			synchronized (COUNT) {
				DataAccess.add(dobj);
				dobj = new WritableDataObject();
				COUNT.set(0);
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public String getIndexName() {
		return indexName;
	}

	public String getTableName() {
		return tableName;
	}
}
