/*
 * Builds operator option lists from rows of {numeric id, Ember id, resource key}; idIndex 0 or 1
 * picks which id each option carries, and its label is the bundle text of the key.
 * getQueryConstants turns a stored numeric id into a Criteria comparator.
 */
package com.zoho.za.ueba.client.constants;

import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operators of the report and alert-profile filters. Stored filters (UEBAFilterDetails, read by ReportFilter) use the
 * numeric ids below, custom reports (ReportsDisplayUtil) the Ember ids; both per column data type (UEBAColumns.COLUMN_DATA_TYPE).
 */
public class ActionConstants {

	/**
	 * The only two data types given relational operators; other types get no map key.
	 */
	private static final int STRING_TYPE = 1;
	private static final int NUMERIC_TYPE = 2;

	/**
	 * Numeric ids kept in saved filters, so changing one alters filters already stored.
	 */
	private static final int EQUALS = 0;
	private static final int NOT_EQUALS = 2;
	private static final int STARTS_WITH = 10;
	private static final int ENDS_WITH = 11;
	private static final int CONTAINS = 12;
	private static final int NOT_CONTAINS = 13;

	/**
	 * Logical ids sit above 100, apart from the relational ids.
	 */
	private static final int AND = 101;
	private static final int OR = 102;

	/**
	 * Positions matter: operations reads index 0 or 1 as the id and index 2 as the label key.
	 */
	private static final Object[][] STRING_OPERATORS = {
		{ EQUALS, "equals", "ueba.filter.operator.equals" },
		{ NOT_EQUALS, "notEquals", "ueba.filter.operator.not_equals" },
		{ STARTS_WITH, "startsWith", "ueba.filter.operator.starts_with" },
		{ ENDS_WITH, "endsWith", "ueba.filter.operator.ends_with" },
		{ CONTAINS, "contains", "ueba.filter.operator.contains" },
		{ NOT_CONTAINS, "notContains", "ueba.filter.operator.not_contains" } };
	/**
	 * Shares the equals and not-equals rows, so numeric columns offer only those two, with the
	 * same ids and labels.
	 */
	private static final Object[][] NUMERIC_OPERATORS = { STRING_OPERATORS[0], STRING_OPERATORS[1] };
	private static final Object[][] LOGICAL_OPERATORS = {
		{ AND, "AND", "ueba.filter.operator.and" },
		{ OR, "OR", "ueba.filter.operator.or" } };

	private ActionConstants() {
	}

	/** Relational operators per column data type, as {id, label} with the stored numeric ids. */
	public static Map<Integer, List<HashMap<String, Object>>> getRelationalOperations(ADSResourceBundle rb) {
		return relationalOperations(rb, 0);
	}

	/** Relational operators per column data type, as {id, label} with the Ember ids ("equals", "contains", ...). */
	public static Map<Integer, List<HashMap<String, Object>>> getEmberRelationalOperations(ADSResourceBundle rb) {
		return relationalOperations(rb, 1);
	}

	public static List<HashMap<String, Object>> getLogicalOperaions(ADSResourceBundle rb) {
		return operations(LOGICAL_OPERATORS, rb, 0);
	}

	public static List<HashMap<String, Object>> getEmberLogicalOperaions(ADSResourceBundle rb) {
		return operations(LOGICAL_OPERATORS, rb, 1);
	}

	/** The Criteria comparator (QueryConstants) of a stored relational operator. */
	public static int getQueryConstants(int relationalOp) {
		// Any other id, EQUALS (0) included, falls back to EQUAL: 12 gives CONTAINS, 5 gives
		// EQUAL.
		switch (relationalOp) {
		case NOT_EQUALS:
			return QueryConstants.NOT_EQUAL;
		case STARTS_WITH:
			return QueryConstants.STARTS_WITH;
		case ENDS_WITH:
			return QueryConstants.ENDS_WITH;
		case CONTAINS:
			return QueryConstants.CONTAINS;
		case NOT_CONTAINS:
			return QueryConstants.NOT_CONTAINS;
		default:
			return QueryConstants.EQUAL;
		}
	}

	private static Map<Integer, List<HashMap<String, Object>>> relationalOperations(ADSResourceBundle rb, int idIndex) {
		// LinkedHashMap keeps the string type before the numeric type.
		Map<Integer, List<HashMap<String, Object>>> operations = new LinkedHashMap<>();
		operations.put(STRING_TYPE, operations(STRING_OPERATORS, rb, idIndex));
		operations.put(NUMERIC_TYPE, operations(NUMERIC_OPERATORS, rb, idIndex));
		return operations;
	}

	private static List<HashMap<String, Object>> operations(Object[][] operators, ADSResourceBundle rb, int idIndex) {
		// New maps are built on each call and labelled from the bundle passed in, so callers never
		// share or alter one list.
		List<HashMap<String, Object>> list = new ArrayList<>();
		for (Object[] operator : operators) {
			HashMap<String, Object> operation = new HashMap<>();
			operation.put("id", operator[idIndex]);
			operation.put("label", rb.getString((String) operator[2]));
			list.add(operation);
		}
		return list;
	}
}
