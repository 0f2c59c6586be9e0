/*
 * Describes one link from a card to a parent card, with the weight, decay factor and merge-logic
 * code for that link; CardUtils builds these from UEBACardDetails rows.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class CardDetails 
{
	private float weight;
	private float decayFactor;
	private int mergeLogic;
	private long parentCardID;
	
	public CardDetails(float weight, float decayFactor, int mergeLogic, long parentCardID)
	{
		this.weight= weight;
		this.decayFactor= decayFactor;
		this.mergeLogic= mergeLogic;
		this.parentCardID= parentCardID;
	}

	public long getParentCardID()
	{
		return parentCardID;
	}
	public int getMergeLogic()
	{
		return mergeLogic;
	}
	public float getWeight()
	{
		return weight;
	}
	public float getDecayFactor()
	{
		return decayFactor;
	}
	public String toString()
	{
		return "{"+weight+","+decayFactor+","+mergeLogic+","+parentCardID+"}";
	}
	
	/**
	 * Strips the outer characters and expects exactly four fields in toString order, else returns
	 * null; "{0.5,0.9,3,12}" yields weight 0.5, merge logic 3 and parent card 12.
	 */
	public static CardDetails getCardDetails(String cardDetailsString)
	{
		cardDetailsString=cardDetailsString.substring(1, cardDetailsString.length()-1); 
		String [] cardDetailsArray=cardDetailsString.split(",");
		
		if(cardDetailsArray.length == 4)
			return new CardDetails(Float.parseFloat(cardDetailsArray[0]),Float.parseFloat(cardDetailsArray[1]), Integer.parseInt(cardDetailsArray[2]), Long.parseLong(cardDetailsArray[3]));
		else
			return null;
	}
}
