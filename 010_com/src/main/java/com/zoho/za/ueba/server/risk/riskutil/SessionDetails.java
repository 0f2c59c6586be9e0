/*
 * Mutable record of one session entry: its id, last update time, risk score and decay factor. The
 * entry id is fixed once constructed, while the update methods overwrite the other three in place.
 * toString prints them braced and comma-separated in constructor order.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class SessionDetails
{
	private long entryID;
	private long lastUpDate;
	private float riskScore;
	private float decayFactor;
	
	public SessionDetails(long entryID,long lastUpDate,float riskScore,float decayFactor)
	{
		this.entryID= entryID;
		this.lastUpDate= lastUpDate;
		this.riskScore=riskScore;
		this.decayFactor=decayFactor;
	}
	public long getEntryID()
	{
		return entryID;
	}
	public long getLastUpDate()
	{
		return lastUpDate;
	}
	public float getRiskScore()
	{
		return riskScore;
	}
	public float getDecayFactor()
	{
		return decayFactor;
	}
	public void updateRiskScore(float riskScore)
	{
		this.riskScore=riskScore;
	}
	public void updateDecayFactor(float decayFactor)
	{
		this.decayFactor=decayFactor;
	}
	public void updateLastUpDate(long lastUpDate)
	{
		this.lastUpDate=lastUpDate;
	}
	public String toString()
	{
		return "{"+entryID+","+lastUpDate+","+riskScore+","+decayFactor+"}";
	}
	
}
