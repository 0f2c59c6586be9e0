package com.adventnet.logsearch.index.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Constants of the log search API.
 * The analyzers are the ones a product can pass to LogIndexingAPI.setAnalyzer(Analyzer); LogIndexingAPI maps them to
 * DAEUtils.AnalyzerType (CJK_ANALYZER -> CJK mapping of the index templates, anything else -> PER_FIELD).
 */
public final class LuceneConstants {

	private LuceneConstants() {
	}

	/**
	 * Analyzer for Chinese, Japanese and Korean text (bigrams of CJK characters).
	 */
	public static final Analyzer CJK_ANALYZER = new CJKAnalyzer();

	/**
	 * Default analyzer: standard analysis of the message text, the fixed valued fields (time, severity, log type and
	 * format id) are kept as a single term.
	 */
	public static final Analyzer PER_FIELD_ANALYZER = createPerFieldAnalyzer();

	private static Analyzer createPerFieldAnalyzer() {
		Map<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();
		Analyzer keywordAnalyzer = new KeywordAnalyzer();
		// the fields of LogSearchUtils.TIME_FIELD_STRING, SEVERITY_FIELD_STRING, LOGTYPE_FIELD_STRING, FORMATID_FIELD_STRING
		fieldAnalyzers.put("TIME", keywordAnalyzer);
		fieldAnalyzers.put("SEVERITY", keywordAnalyzer);
		fieldAnalyzers.put("LOGTYPE", keywordAnalyzer);
		fieldAnalyzers.put("FORMATID", keywordAnalyzer);
		return new PerFieldAnalyzerWrapper(new StandardAnalyzer(), fieldAnalyzers);
	}

	/**
	 * Format of the rows of a search result (see BaseSearchHandler).
	 */
	public enum ResultFormat {
		/** each row is a Map of field name to value */
		LIST_OF_MAP,
		/** each row is a List of the values of the view fields, in their order */
		LIST_OF_LIST
	}

	/**
	 * Kind of hit count a basic search has to compute (CombinedCriteria.setBasicSearchInputs).
	 */
	public enum SearchCount {
		/** exact number of hits */
		EXACT,
		/** exact count of a part of the indices, extended over the others */
		PARTIAL,
		/** estimated number of hits */
		APPROXIMATE,
		/** no count needed */
		NONE
	}
}
