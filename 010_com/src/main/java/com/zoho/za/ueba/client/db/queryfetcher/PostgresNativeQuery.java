/*
 * Builds PostgreSQL query strings by concatenation: a risk score histogram over fixed-width
 * buckets, and a recursive walk from given entry ids through UEBACardCardMapper children, used to
 * list either the reached entry ids or their card anomalies.
 */
package com.zoho.za.ueba.client.db.queryfetcher;

public class PostgresNativeQuery implements DBNativeQuery {

	@Override
	public String riskScoreDistribution(String peakScoreQuery, String tableAlias, int range) {
		// Start of the last bucket: range 10 gives 90, so buckets start at 0, 10, ..., 90; range
		// 30 also gives 90, and LEAST labels that last bucket 90-100.
		int lastMin = (99 / range) * range;
		return "SELECT CONCAT(ranges.RANGE_MIN, '-', LEAST(ranges.RANGE_MIN + " + range + ", 100)) AS RANGE_STRING,"
				+ " COUNT(scores.RISK_SCORE) AS ENTITY_COUNT, ranges.RANGE_MIN AS RANGE_MIN, LEAST(ranges.RANGE_MIN + " + range + ", 100) AS RANGE_MAX"
				+ " FROM GENERATE_SERIES(0, " + lastMin + ", " + range + ") AS ranges (RANGE_MIN)"
				+ " LEFT JOIN (SELECT LEAST(GREATEST(FLOOR(" + tableAlias + ".RISK_SCORE / " + range + ") * " + range + ", 0), " + lastMin + ") AS RANGE_MIN, " + tableAlias + ".RISK_SCORE"
				+ " FROM (" + peakScoreQuery + ") " + tableAlias + ") scores ON scores.RANGE_MIN = ranges.RANGE_MIN"
				+ " GROUP BY ranges.RANGE_MIN ORDER BY ranges.RANGE_MIN";
	}

	@Override
	public String getEntryIDRecursiveQuery(String idsList) {
		return recursiveEntries(idsList) + " SELECT entries.ENTRY_ID FROM entries";
	}

	@Override
	public String entryAnoamlyHistoy(String entryIds, String searchQuery, String sortQuery, String languageSuffix) {
		return recursiveEntries(entryIds)
				+ " SELECT UEBACardAnomalyMapper.ANOMALY_ID AS ANOMALY_ID, UEBACardAnomalyMapper.ANOMALY_SCORE AS ANOMALY_SCORE,"
				+ " UEBACardAnomalyMapper.CARD_ID AS CARD_ID, UEBACardAnomalyMapper.ENTRY_ID AS ENTRY_ID,"
				+ " UEBACardCatalog.CARD_NAME" + languageSuffix + " AS CARD_NAME, UEBACardAnomalyMapper.ANOMALY_SCORE AS RISK_SCORE"
				+ " FROM UEBACardAnomalyMapper INNER JOIN entries ON UEBACardAnomalyMapper.ENTRY_ID = entries.ENTRY_ID"
				+ " INNER JOIN UEBACardCatalog ON UEBACardAnomalyMapper.CARD_ID = UEBACardCatalog.CARD_ID"
				+ (searchQuery == null ? "" : searchQuery) + (sortQuery == null ? "" : sortQuery);
	}

	/** UNION drops repeated entries, so a cycle in the mapper ends the walk. */
	private static String recursiveEntries(String entryIds) {
		return "WITH RECURSIVE entries (ENTRY_ID) AS (SELECT UEBAUserCardHistory.ENTRY_ID FROM UEBAUserCardHistory WHERE UEBAUserCardHistory.ENTRY_ID IN (" + entryIds + ")"
				+ " UNION SELECT UEBACardCardMapper.CHILD_ENTRY_ID FROM UEBACardCardMapper INNER JOIN entries ON UEBACardCardMapper.ENTRY_ID = entries.ENTRY_ID)";
	}
}
