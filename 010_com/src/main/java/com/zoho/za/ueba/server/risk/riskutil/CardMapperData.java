/*
 * Carries a weight, a decay factor and a deleted flag as boxed values. isDeleted unboxes its flag,
 * so the constructor must have been given a non-null isDeleted.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class CardMapperData
{
     private Double weight;
     private Double decayFactor;
     private Boolean isDeleted;

     public CardMapperData(Double weight, Double decayFactor,Boolean isDeleted)
     {
          this.weight=weight;
          this.decayFactor=decayFactor;
          this.isDeleted=isDeleted;
     }

     public Double getWeight()
     {
          return weight;
     }

     public Double getDecayFactor()
     {
          return decayFactor;
     }
     public boolean isDeleted()
     {
    	 return isDeleted;
     }

     public String toString()
     {
          return "{"+weight+","+decayFactor+","+isDeleted+"}";
     }

}
