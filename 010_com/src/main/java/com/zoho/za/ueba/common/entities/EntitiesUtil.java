/*
 * Reads the ids of entities of the given types that are not deleted from UEBAUniqueEntitiesTable,
 * in ascending id order, as a JSON array.
 */
package com.zoho.za.ueba.common.entities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;

public class EntitiesUtil {

	private EntitiesUtil() {
	}

	/**
	 * Ids of the entities (users, hosts ...) that are not deleted, selected by their type.
	 * @param entityTypes values of UEBAUniqueEntitiesTable.ENTITY_TYPE
	 * @param comparator QueryConstants comparator for the types (8 IN, 9 NOT_IN)
	 */
	public static JSONArray getEntitiesList(int[] entityTypes, int comparator) {
		JSONArray entities = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			// Example: types {1, 2} with IN keep only those types, and with NOT_IN keep every
			// other type.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), entityTypes, comparator);
			// Both conditions must hold: the type filter and IS_DELETED compared with false.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, 0));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = dataObject.getRows("UEBAUniqueEntitiesTable");
			while(rows.hasNext()) {
				entities.put(((Row) rows.next()).get("ENTITY_ID"));
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entities;
	}
}
