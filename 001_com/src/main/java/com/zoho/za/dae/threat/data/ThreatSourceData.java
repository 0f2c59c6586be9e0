/*
 * Mutable holder for a source's optional reputation and category array; either may be null, and
 * the serializer keeps that.
 */
package com.zoho.za.dae.threat.data;

import java.io.Serializable;

import org.json.JSONArray;

public class ThreatSourceData implements Serializable
{
	public Long reputation;
	public JSONArray categories;

	public ThreatSourceData()
	{
	}

	public ThreatSourceData(Long reputation, JSONArray categories)
	{
		this.reputation = reputation;
		this.categories = categories;
	}
}
