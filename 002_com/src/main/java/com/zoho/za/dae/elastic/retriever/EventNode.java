package com.zoho.za.dae.elastic.retriever;

import com.zoho.za.dae.tree.Node;

import org.json.JSONObject;

/** An event of the event tree (a row of EventDetails): its query and aggregation, and its sub-events as children. */
public class EventNode extends Node {

	private final Long eventID;
	private final String eventName;
	private final String eventDisplayName;
	private final String type;
	private final String queryString;
	private final String aggString;

	public EventNode(Long eventID, String eventName, String eventDisplayName, String type, String queryString, String aggString) {
		this.eventID = eventID;
		this.eventName = eventName;
		this.eventDisplayName = eventDisplayName;
		this.type = type;
		this.queryString = queryString;
		this.aggString = aggString;
	}

	public Long getEventID() {
		return eventID;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventDisplayName() {
		return eventDisplayName;
	}

	public String getType() {
		return type;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getAggString() {
		return aggString;
	}

	public JSONObject getDataAsJSON() {
		JSONObject data = new JSONObject();
		data.put(Utils.EVENT_ID_ATTRIBUTE, eventID);
		data.put(Utils.EVENT_NAME_ATTRIBUTE, eventName);
		data.put(Utils.EVENT_TYPE_ATTRIBUTE, type);
		data.put(Utils.QUERY_STRING_ATTRIBUTE, queryString);
		data.put(Utils.AGG_STRING_ATTRIBUTE, aggString);
		return data;
	}

	/** The same event: the same name, and the same type unless either gives none (a search by name alone). */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof EventNode)) {
			return false;
		}
		EventNode node = (EventNode) other;
		return eventName != null && eventName.equals(node.eventName) && (type == null || node.type == null || type.equals(node.type));
	}

	@Override
	public int hashCode() {
		return eventName == null ? 0 : eventName.hashCode();
	}
}
