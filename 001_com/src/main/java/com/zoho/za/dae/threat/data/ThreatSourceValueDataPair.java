/*
 * Pairs a threat source value with its data; both public fields are set by the constructor and can
 * be reassigned.
 */
package com.zoho.za.dae.threat.data;

import com.zoho.za.dae.threat.constants.ThreatSourceValue;

public class ThreatSourceValueDataPair
{
	public ThreatSourceValue threatSourceValue = null;
	public ThreatSourceData threatSourceData = null;

	public ThreatSourceValueDataPair(ThreatSourceValue threatSourceValue, ThreatSourceData threatSourceData)
	{
		this.threatSourceValue = threatSourceValue;
		this.threatSourceData = threatSourceData;
	}
}
