/*
 * Hash key identified by entity id, entity type and parent card id. It also carries an entry date
 * and an update flag that travel with the key but take no part in equality or hashing.
 */
package com.zoho.za.ueba.server.risk.riskutil;

public class UserRiskKeyClass {

     private Object entityID;			
     private Object entityType;		
     private Object parentCardID;		
     private Object entryDate;			
     /**
      * entryDate starts at -1 in both constructors, and only setEntryDate changes it; isUpdate is
      * false unless passed in.
      */
     private Object isUpdate;			


     public UserRiskKeyClass(long entityID, int entityType, long parentCardID) 
     {
          this.entityID = entityID;
          this.entityType = entityType;
          this.parentCardID = parentCardID;
          isUpdate = false;
          entryDate = -1L;
     }

     public UserRiskKeyClass(long entityID, int entityType, long parentCardID, boolean isUpdate) 
     {
          this.entityID = entityID;
          this.entityType = entityType;
          this.parentCardID = parentCardID;
          this.isUpdate = isUpdate;
          entryDate = -1L;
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

     public Object getIsUpdate() 
     {
          return isUpdate;
     }

     public Object getEntryDate() 
     {
          return entryDate;
     }

     /**
      * Because entryDate and isUpdate lie outside equals and hashCode, changing them while the key
      * sits in a HashMap leaves it findable.
      */
     public void setEntryDate(long entryDate) 
     {
          this.entryDate = entryDate;
     }

     public void setIsUpdate(boolean isUpdate) 
     {
          this.isUpdate = isUpdate;
     }

     @Override
     public boolean equals(Object object)
     {
          // Two keys that differ only in entryDate or isUpdate are equal. Putting one into a
          // HashMap that already holds the other keeps the stored key object, along with its
          // values for those two fields.
          return (object instanceof UserRiskKeyClass) && ((UserRiskKeyClass)object).getEntityID().equals(entityID) && ((UserRiskKeyClass)object).getEntityType().equals(entityType) 
                        && ((UserRiskKeyClass)object).getParentCardID().equals(parentCardID);
     }

     @Override
     public String toString()
     {
          return "{"+entityID+","+entityType+","+parentCardID+","+entryDate+","+isUpdate+"}";
     }

     @Override
     public int hashCode()
     {
          // Same additive scheme over the three identity fields: key (7, 1, 3) hashes to 11.
          int hashCode = (entityID == null) ? 0 : entityID.hashCode();
          hashCode += (entityType == null) ? 0 : entityType.hashCode();
          hashCode += (parentCardID == null) ? 0 : parentCardID.hashCode();
          return hashCode;
     }
}
