/*
 * Holds per-card settings: decay factors, session period, risk score denominator and two flags,
 * none of which change after construction. The card converts to a braced, comma-separated string
 * in constructor order and can be rebuilt from one.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class CardCatalog
{
	private long cardID;
	private float decayFactor;
	private long sessionPeriod;
	private float sessionDecayFactor;
	private float riskScoreDenom;
	private boolean isCardGroup;
	private boolean toDisplay;
	
	public CardCatalog(long cardID,float decayFactor,long sessionPeriod,float sessionDecayFactor,float riskScoreDenom,boolean isCardGroup,boolean toDisplay)
	{
		this.cardID=cardID;
		this.decayFactor=decayFactor;
		this.sessionPeriod=sessionPeriod;
		this.sessionDecayFactor=sessionDecayFactor;
		this.riskScoreDenom=riskScoreDenom;
		this.isCardGroup=isCardGroup;
		this.toDisplay = toDisplay;
	}
	
	public long getcardID()
	{
		return cardID;
	}
	public float getdecayFactor()
	{
		return decayFactor;
	}
	public long getsessionPeriod()
	{
		return sessionPeriod;
	}
	public float getsessionDecayFactor()
	{
		return sessionDecayFactor;
	}
	public float getriskScoreDenom()
	{
		return riskScoreDenom;
	}
	public boolean getIsCardGroup()
	{
		return isCardGroup;
	}
	public boolean isToDisplay() {
		return toDisplay;
	}
	public String toString()
	{
		return "{"+cardID+","+decayFactor+","+sessionPeriod+","+sessionDecayFactor+","+riskScoreDenom+","+isCardGroup+","+toDisplay+"}";
	}
	
	/**
	 * Reverses toString by dropping the first and last characters as braces; the rest must split
	 * into exactly seven comma-separated fields, or null is returned. For example
	 * "{5,0.5,3600,0.2,100.0,false,true}" gives card 5, session period 3600 and toDisplay true. A
	 * non-numeric field throws NumberFormatException, and any boolean text other than true, in any
	 * case, reads as false.
	 */
	public static CardCatalog getCardCatalog(String cardCatalogString)
	{
		cardCatalogString=cardCatalogString.substring(1, cardCatalogString.length()-1); 
		String [] cardCatalogArray=cardCatalogString.split(",");
		
		if(cardCatalogArray.length == 7)
			return new CardCatalog(Long.parseLong(cardCatalogArray[0]),Float.parseFloat(cardCatalogArray[1]), Long.parseLong(cardCatalogArray[2]), Float.parseFloat(cardCatalogArray[3]), Float.parseFloat(cardCatalogArray[4]), Boolean.parseBoolean(cardCatalogArray[5]), Boolean.parseBoolean(cardCatalogArray[6]));
		else
			return null;
	}
}
