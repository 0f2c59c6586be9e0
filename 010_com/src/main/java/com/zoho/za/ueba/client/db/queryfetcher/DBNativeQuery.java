package com.zoho.za.ueba.client.db.queryfetcher;

/**
 * Native SQL that the query API cannot express (recursive entry walk, score histogram), one implementation per
 * database server; chosen by DBUtil.getNativeQueryImpl() from the active database.
 */
public interface DBNativeQuery {

	/**
	 * @param peakScoreQuery	- select query with an integer RISK_SCORE column (0 - 100), one row per entity
	 * @param tableAlias		- alias given to that query in the native query
	 * @param range				- width of each score group
	 * @return rows of (range string, entity count, range minimum, range maximum), one for every group, by range minimum
	 */
	String riskScoreDistribution(String peakScoreQuery, String tableAlias, int range);

	/**
	 * @param idsList	- comma separated card history entry ids
	 * @return query of column ENTRY_ID: the given entries and every entry below them in UEBACardCardMapper
	 */
	String getEntryIDRecursiveQuery(String idsList);

	/**
	 * @param entryIds			- comma separated entry ids, or a select query of entry ids
	 * @param searchQuery		- WHERE clause on UEBACardCatalog columns, or empty
	 * @param sortQuery			- ORDER BY clause, or empty
	 * @param languageSuffix	- suffix of the localized CARD_NAME column
	 * @return rows of (ANOMALY_ID, ANOMALY_SCORE, CARD_ID, ENTRY_ID, CARD_NAME, RISK_SCORE) of the anomalies mapped to the entries and to every entry below them
	 */
	String entryAnoamlyHistoy(String entryIds, String searchQuery, String sortQuery, String languageSuffix);
}
