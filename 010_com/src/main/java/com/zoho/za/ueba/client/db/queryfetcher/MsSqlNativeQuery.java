/*
 * Builds SQL Server query text for a histogram of risk scores and for anomalies found by walking
 * card entries from a set of starting ids. The two entry queries share one recursive CTE that
 * starts at the given ids in UEBAUserCardHistory and follows UEBACardCardMapper child links.
 * Caller-supplied subqueries have a trailing ORDER BY cut off before they are nested. All
 * arguments are concatenated into the SQL text as they are.
 */
package com.zoho.za.ueba.client.db.queryfetcher;

public class MsSqlNativeQuery implements DBNativeQuery {

	@Override
	public String riskScoreDistribution(String peakScoreQuery, String tableAlias, int range) {
		// Largest multiple of range not above 99, which is the start of the last bucket: range 10
		// gives 90, and range 30 gives 3 * 30 = 90.
		int lastMin = (99 / range) * range;
		// Caps the top bucket's upper bound at 100, so with range 30 the last bucket reads 90-100
		// rather than 90-120.
		String rangeMax = "CASE WHEN ranges.RANGE_MIN + " + range + " > 100 THEN 100 ELSE ranges.RANGE_MIN + " + range + " END";
		// A score of 57 with range 10 gives FLOOR(5.7) * 10 = 50.
		String bucket = "(FLOOR(" + tableAlias + ".RISK_SCORE / " + range + ") * " + range + ")";
		// Every bucket start from 0 to lastMin is generated, and the LEFT JOIN with COUNT of the
		// score column reports 0 for empty buckets. A score of 100 clamps to lastMin and negative
		// scores clamp to 0.
		return "WITH ranges (RANGE_MIN) AS (SELECT 0 UNION ALL SELECT RANGE_MIN + " + range + " FROM ranges WHERE RANGE_MIN + " + range + " <= " + lastMin + ")"
				+ " SELECT CONCAT(ranges.RANGE_MIN, '-', " + rangeMax + ") AS RANGE_STRING, COUNT(scores.RISK_SCORE) AS ENTITY_COUNT,"
				+ " ranges.RANGE_MIN AS RANGE_MIN, " + rangeMax + " AS RANGE_MAX"
				+ " FROM ranges LEFT JOIN (SELECT CASE WHEN " + bucket + " > " + lastMin + " THEN " + lastMin + " WHEN " + bucket + " < 0 THEN 0 ELSE " + bucket + " END AS RANGE_MIN, "
				+ tableAlias + ".RISK_SCORE FROM (" + withoutOrderBy(peakScoreQuery) + ") " + tableAlias + ") scores ON scores.RANGE_MIN = ranges.RANGE_MIN"
				+ " GROUP BY ranges.RANGE_MIN ORDER BY ranges.RANGE_MIN";
	}

	@Override
	public String getEntryIDRecursiveQuery(String idsList) {
		// DISTINCT is needed because an entry reached by several paths appears once per path.
		return recursiveEntries(idsList) + " SELECT DISTINCT entries.ENTRY_ID FROM entries";
	}

	@Override
	public String entryAnoamlyHistoy(String entryIds, String searchQuery, String sortQuery, String languageSuffix) {
		// searchQuery and sortQuery are appended right after the last join, so each must start
		// with its own leading space and keyword.
		return recursiveEntries(entryIds)
				+ " SELECT UEBACardAnomalyMapper.ANOMALY_ID AS ANOMALY_ID, UEBACardAnomalyMapper.ANOMALY_SCORE AS ANOMALY_SCORE,"
				+ " UEBACardAnomalyMapper.CARD_ID AS CARD_ID, UEBACardAnomalyMapper.ENTRY_ID AS ENTRY_ID,"
				+ " UEBACardCatalog.CARD_NAME" + languageSuffix + " AS CARD_NAME, UEBACardAnomalyMapper.ANOMALY_SCORE AS RISK_SCORE"
				+ " FROM UEBACardAnomalyMapper INNER JOIN (SELECT DISTINCT entries.ENTRY_ID FROM entries) walked ON UEBACardAnomalyMapper.ENTRY_ID = walked.ENTRY_ID"
				+ " INNER JOIN UEBACardCatalog ON UEBACardAnomalyMapper.CARD_ID = UEBACardCatalog.CARD_ID"
				+ (searchQuery == null ? "" : searchQuery) + (sortQuery == null ? "" : sortQuery) + "";
	}

	/** SQL Server's recursive member takes UNION ALL only (the walk stops at depth 100, the default recursion limit, so a cycle ends there). */
	private static String recursiveEntries(String entryIds) {
		return "WITH entries (ENTRY_ID, DEPTH) AS (SELECT UEBAUserCardHistory.ENTRY_ID, 0 FROM UEBAUserCardHistory WHERE UEBAUserCardHistory.ENTRY_ID IN (" + withoutOrderBy(entryIds) + ")"
				+ " UNION ALL SELECT UEBACardCardMapper.CHILD_ENTRY_ID, entries.DEPTH + 1 FROM UEBACardCardMapper INNER JOIN entries ON UEBACardCardMapper.ENTRY_ID = entries.ENTRY_ID WHERE entries.DEPTH < 100)";
	}

	/** SQL Server refuses ORDER BY in a derived table or subquery without TOP. */
	private static String withoutOrderBy(String query) {
		// Upper-casing makes the search case-insensitive, and lastIndexOf finds only the final
		// ORDER BY.
		int index = query.toUpperCase().lastIndexOf(" ORDER BY ");
		// The clause is cut only when no ')' follows it, so an ORDER BY inside a nested subquery
		// or an OVER clause stays in place.
		return index > 0 && query.indexOf(')', index) < 0 ? query.substring(0, index) : query;
	}
}
