/*
 * Composite hash key built from entity id, entity type, parent card id and child card id, with
 * equality and hashing over all four.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class SessionKeyClass {

     /**
      * Declared as Object, but the constructor fills these with a boxed Long, Integer, Long and
      * Long, so they are never null here.
      */
     private Object entityID;			    
     private Object entityType;			   
     private Object parentCardID;		    
     private Object childCardID;			


     public SessionKeyClass(long entityID, int entityType, long parentCardID, long childCardID) 
     {
          this.entityID = entityID;
          this.entityType = entityType;
          this.parentCardID = parentCardID;
          this.childCardID = childCardID;
     }

     public Object getEntityID() 
     {
          return entityID;
     }

     public Object getEntityType() 
     {
          return entityType;
     }

     public Object getParentCardID() 
     {
          return parentCardID;
     }

     public Object getChildCardID() 
     {
          return childCardID;
     }

     @Override
     public boolean equals(Object object) 
     {
          // Compares all four boxed values with equals, so swapping the parent and child ids gives
          // an unequal key even though hashCode stays the same.
          return (object instanceof SessionKeyClass) && ((SessionKeyClass)object).getEntityID().equals(entityID) && ((SessionKeyClass)object).getEntityType().equals(entityType) 
                        && ((SessionKeyClass)object).getParentCardID().equals(parentCardID) && ((SessionKeyClass)object).getChildCardID().equals(childCardID);
     }

     @Override
     public String toString() 
     {
          return "{"+entityID+","+entityType+","+parentCardID+","+childCardID+"}";
     }

     @Override
     public int hashCode() 
     {
          // Sums the four hashes. For small non-negative values the boxed hash equals the value,
          // so key (7, 1, 3, 4) hashes to 15.
          int hashCode = (entityID == null) ? 0 : entityID.hashCode();
          hashCode += (entityType == null) ? 0 : entityType.hashCode();
          hashCode += (parentCardID == null) ? 0 : parentCardID.hashCode();
          hashCode += (childCardID == null) ? 0 : childCardID.hashCode();
          return hashCode;
     }
}
