/*
 * Runs select, insert, update and delete statements on the persistence layer, and turns their rows
 * into plain values or JSON. Filters arrive as a JSONArray of objects with "column", "value" and
 * an Integer "condition". executeSELECTQuery, setCriteria and both executeUPDATEQuery overloads
 * join those objects with AND on the given table; executeDELETEQuery also joins them with AND, but
 * the column lookup is its own. formCriteriaMap builds that array from a map. The read helpers
 * call executeSELECTQuery and then pull values out of the returned row iterator. The methods hold
 * no state, and every exception reaches the caller.
 */
package com.zoho.za.dae.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
	
	/**
	 * Returns the value of columntoreturn from the first row only, or null when the query yields
	 * no rows; any further rows are ignored.
	 */
	public static Object getSingleResult(String tableName, String[] column, JSONArray criteria, List<String> groupbylist, String columntoreturn) throws Exception{
		try{
			Iterator<?> it = executeSELECTQuery(tableName, column, criteria, groupbylist);
			if(!it.hasNext()){
				return null;
			}
			Row row = (Row) it.next();
			return row.get(columntoreturn);
			
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Unlike getSingleResult, the loop overwrites result on each row, so the value from the last
	 * row is returned, and "" if there are no rows; a non-String value in that column fails the
	 * cast.
	 */
	public static String getSingleStringResult(String tableName, String[] column, JSONArray criteria, List<String> groupbylist, String columntoreturn) throws Exception{
		String result = "";
		try{
			Iterator<?> it = executeSELECTQuery(tableName, column, criteria, groupbylist);
			while(it.hasNext()){
				Row row = (Row) it.next();
				result = (String) row.get(columntoreturn);
			}
			return result;
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Builds one JSONObject per row, keyed by the names in column, so column must not be null here
	 * even though executeSELECTQuery accepts null.
	 */
	public static JSONArray getAllRows(String tableName, String[] column, JSONArray criteria, List<String> groupbylist) throws Exception{
		JSONArray array= new JSONArray();
		try{
			Iterator<?> it = executeSELECTQuery(tableName, column, criteria, groupbylist);
			while(it.hasNext()){
				Row row = (Row) it.next();
				JSONObject obj = new JSONObject();
				for(int i=0;i<column.length;i++){
					obj.put(column[i], row.get(column[i]));
				}
				array.put(obj);
			}
			return array;
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Collects the distinct String values of one column from an iterator of Row objects, such as
	 * the one executeSELECTQuery returns; repeated values collapse into one entry.
	 */
	public static HashSet<String> getSingleRow(Iterator<?> it, String dimensiontarget) throws Exception{
		HashSet<String> result = new HashSet<String>();
		try{
			while(it.hasNext()){
				Row row = (Row) it.next();
				String value = (String) row.get(dimensiontarget);
				result.add(value);
			}
			return result;
		}
		catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Every map entry becomes one column value on a single new Row, which is wrapped in a
	 * WritableDataObject and added in one DataAccess.add call.
	 */
	public static void executeINSERTQuery(String tableName, Map<String,Object> valuesToInsert) throws Exception{
		Row row = new Row(tableName);
		Iterator<Map.Entry<String,Object>> it = valuesToInsert.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,Object> entry = it.next();
			String column_name = entry.getKey();
			Object column_obj = entry.getValue();
			row.set(column_name, column_obj);
		}
		DataObject dobj = new WritableDataObject();
		try {
			dobj.addRow(row);
			DataAccess.add(dobj);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * All rows go into one DataObject and are added with a single DataAccess.add call; the rows
	 * are built before the try, so nothing is added if building any row throws.
	 */
	public static void executeBatchINSERTQuery(String tableName, Set<Map<String, Object>> allValues) throws Exception {
		DataObject dobj = new WritableDataObject();
		for(Map<String, Object> valuesToInsert : allValues) {
			Row row = new Row(tableName);
			Iterator<Map.Entry<String,Object>> it = valuesToInsert.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,Object> entry = it.next();
				String column_name = entry.getKey();
				Object column_obj = entry.getValue();
				row.set(column_name, column_obj);
			}
			dobj.addRow(row);
		}
		try {
			DataAccess.add(dobj);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Shown with null column, criteria and groupbylist, it adds no select columns, filter or
	 * grouping and only names the table.
	 */
	public static Iterator<?> executeSELECTQuery(String table, String [] column, JSONArray criteria, List<String> groupbylist) throws Exception{
		
		Iterator<?> it = null;
		try{
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			if(column != null){
				for(int i=0;i<column.length;i++){
					sq.addSelectColumn(Column.getColumn(table, column[i]));
				}
			}
			if(criteria != null){
				// A non-null but empty criteria array makes getJSONObject(0) throw, so callers
				// pass null when they want no filter.
				JSONObject jsonobj = criteria.getJSONObject(0);
				// The "condition" value is cast straight to Integer, so it must be stored as an
				// Integer, as formCriteriaMap does with 0.
				Criteria c1 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
				// Each later entry is joined with AND; for [{NAME,"a",0},{TYPE,2,0}] the result is
				// the NAME criterion AND the TYPE criterion.
				for(int i=1; i<criteria.length();i++){
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
				sq.setCriteria(c1);
			}
			if(groupbylist != null){
				List<Column> groupList = new ArrayList<Column>();
				for(int i=0; i<groupbylist.size() ; i++){
					// Grouping here uses plain Column objects, while setGroupBy wraps each column
					// in a GroupByColumn.
					groupList.add(new Column(table, groupbylist.get(i)));
				}
				GroupByClause gr = new GroupByClause(groupList);
				sq.setGroupByClause(gr);
			}
			// The rows are read back from the returned DataObject by the same table name that the
			// query was built on.
			DataObject dobj = per.get(sq);
			it = dobj.getRows(table);
			return it;
		}
		catch(Exception e){
			throw e;
		}
	}
	public static Persistence getPersistence() throws Exception{
		return (Persistence) BeanUtil.lookup("Persistence");
	}
	
	/**
	 * Fetches the table with a null Criteria and reports whether the returned DataObject holds any
	 * rows.
	 */
	public static boolean isEmpty(String tableName) throws Exception{
		boolean status = true;
		try{
			status = DataAccess.get(tableName, (Criteria) null).isEmpty();
			return status;
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Adds each named column to sq and returns the same query, so it can be chained with
	 * setCriteria and setGroupBy.
	 */
	public static SelectQuery setColumn(SelectQuery sq, String[] column, String table){
		if(column != null){
			List<Column> colList = new ArrayList<Column>();
			for(int i=0;i<column.length;i++){
				sq.addSelectColumn(Column.getColumn(table, column[i]));
			}
			sq.addSelectColumns(colList);
		}
		return sq;
	}
	/**
	 * Applies the same AND-joined criteria rules as executeSELECTQuery to a query the caller
	 * built, and returns that query.
	 */
	public static SelectQuery  setCriteria(SelectQuery sq, JSONArray criteria, String table) throws Exception{
		if(criteria != null){
			try{
				JSONObject jsonobj = criteria.getJSONObject(0);
				Criteria c1 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
				for(int i=1; i<criteria.length();i++){
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
				sq.setCriteria(c1);
			}
			catch(Exception e){
				throw e;
			}
		}
		return sq;
	}
	public static SelectQuery setGroupBy(SelectQuery sq, List<String> groupbylist, String table){
		if(groupbylist != null){
			List<GroupByColumn> groupList = new ArrayList<GroupByColumn>();
			for(int i=0; i<groupbylist.size() ; i++){
				groupList.add(new GroupByColumn(new Column(table, groupbylist.get(i)),true));
			}
			GroupByClause gr = new GroupByClause(groupList);
			sq.setGroupByClause(gr);
		}
		return sq;
	}
	
	/**
	 * Sets one column to newValue; when criteria is null, no criteria is set on the update query.
	 */
	public static void executeUPDATEQuery(String table, JSONArray criteria, String columnToReplace, Object newValue) throws Exception{
		try{
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			UpdateQuery s = new UpdateQueryImpl(table);
			if(criteria != null){
				JSONObject jsonobj = criteria.getJSONObject(0);
				Criteria c1 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
				for(int i=1; i<criteria.length();i++){
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
				s.setCriteria(c1);
			}
			s.setUpdateColumn(columnToReplace, newValue);
			per.update(s);
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Same criteria handling as the single-column overload, but sets every column in columnValues
	 * within one update query.
	 */
	public static void executeUPDATEQuery(String table, JSONArray criteria, Map<String,Object> columnValues) throws Exception {
		try {
			Persistence per = (Persistence) BeanUtil.lookup("Persistence");
			UpdateQuery updateQuery = new UpdateQueryImpl(table);
			if(criteria != null){
				JSONObject jsonobj = criteria.getJSONObject(0);
				Criteria c1 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
				for(int i=1; i<criteria.length();i++){
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
				updateQuery.setCriteria(c1);
			}
			Iterator<Map.Entry<String, Object>> it = columnValues.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String,Object> entry = it.next();
				updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
			}
			per.update(updateQuery);
		} catch(Exception e) {
			throw e;
		}
	}
	/**
	 * Columns are resolved against table; c1 stays null when criteria is null, and that null is
	 * passed to DataAccess.delete.
	 */
	public static void executeDELETEQuery(String table, JSONArray criteria) throws Exception{
		try{
			Criteria c1 = null;
			if(criteria != null){
				JSONObject jsonobj = criteria.getJSONObject(0);
				c1 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
				for(int i=1; i<criteria.length();i++){
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(table, jsonobj.getString("column")), jsonobj.get("value"), (Integer) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
			}
			DataAccess.delete(c1);
		}
		catch(Exception e){
			throw e;
		}
	}
	/**
	 * Turns each map entry into a criteria object with condition 0; for {"NAME":"a"} it yields
	 * [{"column":"NAME","value":"a","condition":0}], and the order follows the map's iteration
	 * order.
	 */
	public static JSONArray formCriteriaMap(Map<String, Object> criteriaMap) throws Exception{
		JSONArray array = new JSONArray();
		for(Map.Entry<String, Object> entry : criteriaMap.entrySet()){
			try{
				JSONObject obj = new JSONObject();
				obj.put("column", entry.getKey());
				obj.put("value", entry.getValue());
				obj.put("condition", 0);
				array.put(obj);
			}
			catch(Exception e){
				throw e;
			}
		}
		return array;
	}
}
