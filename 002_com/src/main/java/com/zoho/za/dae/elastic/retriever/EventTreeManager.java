/*
 * Builds the event tree from three tables and keeps it in one static root. frameEventTree loads
 * the query and aggregation strings by id, creates one EventNode per event row, and links each
 * node under its parent. Only then does it swap the new root in; getRootEventNode returns the root
 * last swapped in.
 */
package com.zoho.za.dae.elastic.retriever;

import com.zoho.za.dae.database.DBManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event tree: the events of the EventDetails table (each with the query of QueryDetails and the aggregation of
 * AggDetails that it names), each below the event its PARENT_EVENT_ID names, the top ones (PARENT_EVENT_ID 0) below the root.
 */
public class EventTreeManager {

	private static final Logger LOGGER = Logger.getLogger(EventTreeManager.class.getName());

	/**
	 * Empty root until frameEventTree succeeds; a failed framing keeps the previous tree.
	 */
	private static EventNode rootEventNode = new EventNode(Utils.ROOT_PARENT_EVENT_ID, null, null, null, null, null);

	public static EventNode getRootEventNode() {
		return rootEventNode;
	}

	public static void frameEventTree() {
		try {
			Map<Long, String> queries = getStrings(Utils.QUERY_DETAILS_TABLE, Utils.QUERY_ID_COLUMN, Utils.QUERY_STRING_COLUMN);
			Map<Long, String> aggregations = getStrings(Utils.AGG_DETAILS_TABLE, Utils.AGG_ID_COLUMN, Utils.AGG_STRING_COLUMN);
			JSONArray events = DBManager.getAllRows(Utils.EVENT_DETAILS_TABLE, new String[] {Utils.EVENT_ID_COLUMN, Utils.EVENT_NAME_COLUMN,
					Utils.EVENT_DISPLAY_NAME_COLUMN, Utils.TYPE_COLUMN, Utils.PARENT_EVENT_ID_COLUMN, Utils.QUERY_ID_COLUMN, Utils.AGG_ID_COLUMN}, null, null);
			TreeMap<Long, EventNode> nodes = new TreeMap<Long, EventNode>();
			Map<Long, Long> parents = new HashMap<Long, Long>();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				Long eventID = event.getLong(Utils.EVENT_ID_COLUMN);
				// The display name falls back to the event name, and the type to null. An event
				// without a query or aggregation id is looked up as -1, which gives null unless
				// that table has a row with id -1.
				nodes.put(eventID, new EventNode(eventID, event.getString(Utils.EVENT_NAME_COLUMN), event.optString(Utils.EVENT_DISPLAY_NAME_COLUMN, event.getString(Utils.EVENT_NAME_COLUMN)),
						event.optString(Utils.TYPE_COLUMN, null), queries.get(event.optLong(Utils.QUERY_ID_COLUMN, -1)), aggregations.get(event.optLong(Utils.AGG_ID_COLUMN, -1))));
				parents.put(eventID, event.optLong(Utils.PARENT_EVENT_ID_COLUMN, Utils.ROOT_PARENT_EVENT_ID));
			}
			EventNode root = new EventNode(Utils.ROOT_PARENT_EVENT_ID, null, null, null, null, null);
			// The TreeMap iterates in ascending event id, so siblings are added to their parent in
			// id order.
			for (Map.Entry<Long, EventNode> node : nodes.entrySet()) {
				EventNode parent = nodes.get(parents.get(node.getKey()));
				if (parent == null) {
					// An event whose parent id matches no event and is not the root id is left
					// out. Its own sub-events still attach to it, so that whole branch is missing
					// from the tree.
					if (!Utils.ROOT_PARENT_EVENT_ID.equals(parents.get(node.getKey()))) {
						LOGGER.log(Level.WARNING, "parent event " + parents.get(node.getKey()) + " not found for event : " + node.getValue().getDataAsJSON());
						continue;
					}
					parent = root;
				}
				parent.addChild(node.getValue());
			}
			// Assigned only after every node is linked, so the old tree is replaced by a complete
			// one.
			rootEventNode = root;
			LOGGER.log(Level.INFO, "event tree framed with " + nodes.size() + " events");
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occured while framing the event tree", exception);
		}
	}

	private static Map<Long, String> getStrings(String table, String idColumn, String stringColumn) throws Exception {
		Map<Long, String> strings = new HashMap<Long, String>();
		JSONArray rows = DBManager.getAllRows(table, new String[] {idColumn, stringColumn}, null, null);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// A repeated id keeps the last row's string; a missing string is stored as null.
			strings.put(row.getLong(idColumn), row.optString(stringColumn, null));
		}
		return strings;
	}
}
