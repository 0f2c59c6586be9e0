/*
 * Mutable description of one model: identifiers, algorithm, encoding scheme, priority, an event,
 * and lists of document ids and field names that callers append to one at a time.
 */
package com.zoho.za.ano.ml.model;

import java.util.ArrayList;
import java.util.List;

public class Model {
	public enum Priority {
		HIGH, MEDIUM, LOW, VERY_LOW
	};

	public enum MLAlgorithm {
		RPCA, EMA, MARKOV_CHAIN
	};

	public enum EncodingScheme {
		TIME, TIME_PROCESS, TIME_EVENT, NULL
	};

	private List<Integer> docIDList;
	private List<String> fieldList;
	private int analyticsID;
	private String modelID;
	private MLAlgorithm algorithm;
	private EncodingScheme scheme;
	private Event event;
	private Priority priority;

	/**
	 * Both lists start empty so addDocID and addField can append without null checks; every other
	 * field stays null or zero until its setter runs.
	 */
	public Model() {
		this.docIDList = new ArrayList<Integer>();
		this.fieldList = new ArrayList<String>();
	}

	public String getModelId() {
		return modelID;
	}

	public void setModelId(String modelID) {
		this.modelID = modelID;
	}

	public MLAlgorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(MLAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public EncodingScheme getScheme() {
		return scheme;
	}

	public void setScheme(EncodingScheme scheme) {
		this.scheme = scheme;
	}

	/**
	 * Returns the live list, so changes made through it change this model.
	 */
	public List<Integer> getDocIDList() {
		return docIDList;
	}

	/**
	 * Duplicate ids are kept, and insertion order is preserved.
	 */
	public void addDocID(int docID) {
		this.docIDList.add(docID);
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public void addField(String field) {
		this.fieldList.add(field);
	}

	public int getAnalyticsID() {
		return analyticsID;
	}

	public void setAnalyticsID(int analyticsID) {
		this.analyticsID = analyticsID;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}
}
