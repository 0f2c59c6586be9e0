/*
 * Holds one card's id, risk score denominator and two flags, and its identity rests on the id
 * alone, so collections keep one Card per id.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class Card
{
	private Integer cardID;
	private Double riskScoreDenom;
	private Boolean isCardGroup;
	private Boolean hasChanged;//Has the Card occurred again
	
	public Card(Integer cardID,Double riskScoreDenom,Boolean isCardGroup,Boolean hasChanged)
	{
		this.cardID=cardID;
		this.riskScoreDenom=riskScoreDenom;
		this.isCardGroup=isCardGroup;
		this.hasChanged=hasChanged;
	}
	/**
	 * Leaves the other three fields null; setFields must run before hasChanged or isCardGroup,
	 * because those methods unbox the Boolean fields.
	 */
	public Card(Integer cardID)
	{
		this.cardID=cardID;
	}
	public void setFields(Double riskScoreDenom,Boolean isCardGroup,Boolean hasChanged)
	{
		this.riskScoreDenom=riskScoreDenom;
		this.isCardGroup=isCardGroup;
		this.hasChanged=hasChanged;
	}
	public void setRiskScoreDenom(Double riskScoreDenom)
	{
		this.riskScoreDenom=riskScoreDenom;
	}
	public Integer getCardID()
	{
		return cardID;
	}
	public Double getRiskScoreDenom()
	{
		return riskScoreDenom;
	}
	public boolean hasChanged()
	{
		return hasChanged;
	}
	public boolean isCardGroup()
	{
		return isCardGroup;
	}
	/**
	 * Two Cards with the same id but different scores or flags are equal, which matches hashCode
	 * below.
	 */
	public boolean equals(Object object) 
	{
		return object instanceof Card && ((Card) object).getCardID().equals(cardID);
	}
	public String toString()
	{
		return "{"+cardID+","+riskScoreDenom+","+isCardGroup+","+hasChanged+"}";
	}
	public int hashCode()
	{
		return (cardID==null) ? 0 : cardID.hashCode();
	}
}
