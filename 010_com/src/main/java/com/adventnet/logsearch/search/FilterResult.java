package com.adventnet.logsearch.search;

/**
 * Conditions of a search Constraint: how a key is matched against a value (or how advanced constraints combine),
 * written as a fragment of the query string syntax the search takes (Lucene / Elasticsearch query_string).
 */
public class FilterResult {

	public enum Condition {
		EQUALS, NOT_EQUALS, PARTIALEQUALS, STARTS_WITH, ENDS_WITH, CONTAINS, PARTIALCONTAINS, DOES_NOT_CONTAINS, GE, LE, AND, OR;

		/** the deprecated int condition codes are the positions of the conditions above */
		public static Condition getCondition(int condition) {
			// Each int code is the position of a constant in the list above, so inserting or
			// reordering constants changes what old codes mean; a code outside 0 to 11 throws
			// ArrayIndexOutOfBoundsException.
			return values()[condition];
		}

		public static String toString(String key, String value, Condition condition) {
			switch (condition) {
				case AND :
					// For AND, and for OR through default, key and value are whole fragments,
					// joined by the constant's name.
					return key + " " + condition + " " + value;
				case EQUALS :
					// The quotes make EQUALS a phrase match, while PARTIALEQUALS passes the value
					// unquoted.
					return key + ":\"" + value + "\"";
				case PARTIALEQUALS :
					return key + ":" + value;
				case NOT_EQUALS :
					return "-" + key + ":\"" + value + "\"";
				case STARTS_WITH :
					return key + ":" + value + "*";
				case ENDS_WITH :
					return key + ":*" + value;
				case CONTAINS :
				case PARTIALCONTAINS :
					return key + ":*" + value + "*";
				case DOES_NOT_CONTAINS :
					return "-" + key + ":*" + value + "*";
				case GE :
					return key + ":[" + value + " TO *]";
				case LE :
					return key + ":[* TO " + value + "]";
				default :
					return key + " " + condition + " " + value;
			}
		}
	}
}
