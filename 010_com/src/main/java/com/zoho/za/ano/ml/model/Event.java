/*
 * A map of string event attributes tagged HISTORIC or REALTIME; HashMap equality ignores that tag.
 */
package com.zoho.za.ano.ml.model;

import java.util.HashMap;

public class Event extends HashMap<String, String> {
	public enum TYPE {
		HISTORIC, REALTIME
	}

	private static final long serialVersionUID = 1L;

	private TYPE type;

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}
}
