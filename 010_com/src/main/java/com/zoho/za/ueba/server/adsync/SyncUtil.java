/*
 * Turns directory attribute sets (Properties whose values are ArrayLists) for users, groups and
 * group memberships into JSON rows and queues them on a FiletoDBImporter. The importer is later
 * flushed to the database by dumpToDB. Each update method first queries the existing tables by
 * object GUID. That query decides whether a record goes to the importer's new-record path or its
 * temp path. User records are also linked to a shared unique-entity row through ENTITY_ID. The
 * importer queued by the update methods is the same one that dumpToDB later drains, so the update
 * calls for a type must come before dumpToDB for that type.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.QueryGenerator;
import com.zoho.za.ueba.common.api.querygenerator.QueryGeneratorFactory;
import com.zoho.za.ueba.common.domain.GetDomainDetails;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class SyncUtil implements Cloneable
{
	/**
	 * Collects the commit calls made by the update methods until dumpToDB imports them;
	 * clone(String) gives each copy its own importer.
	 */
	public FiletoDBImporter dbImporter = new FiletoDBImporter();
	public QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	/**
	 * Selects the per-domain user table, for example 3 gives "UEBAADUserDetails_3", and the domain
	 * settings read from GetDomainDetails.
	 */
	private long domainId;

	public SyncUtil(long domainId)
	{
		this.domainId = domainId;
	}
	
	/**
	 * super.clone() copies the fields shallowly, so the copy starts out sharing dbImporter and
	 * queryGenerator with this instance. The object type is set before the importer is cloned, so
	 * the new importer is made from one that already carries that type. Returns null if anything
	 * throws.
	 */
	public SyncUtil clone(String currObjectType)
	{
		try
		{
			SyncUtil syncClone = (SyncUtil)super.clone();
			syncClone.dbImporter.objectType = currObjectType;
			syncClone.dbImporter = syncClone.dbImporter.clone();
			return syncClone;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return null;
		}
	}


	/**
	 * Every field defaults to "-" when the attribute is missing or its list is empty. Text fields
	 * are escaped for import before they are lowercased. GUID and SID are neither escaped nor
	 * lowercased, and EMAIL_ID is escaped but keeps its case. Any exception is logged and a partly
	 * filled or empty JSON object is returned.
	 */
	public JSONObject constructUsersJSON(Properties props)
	{
		JSONObject userDetails = new JSONObject();
		try
		{
			String guid ="-" ,sid ="-", name ="-", displayName="-", distinguishedName="-", samName ="-", upnName ="-";
			String mail = "-";
			int isDeleted = 0;

			if(props.containsKey("objectGUID"))
			{
				Object obj = getGuid(props,"objectGUID");
				if(obj != null)
				{
					guid = (String)obj;
				}
			}

			if(props.containsKey("objectSid"))
			{
				Object obj = getSingleValue(props,"objectSid");
				if(obj != null)
				{
					sid = (String)obj;
				}
			}

			if(props.containsKey("name"))
			{
				Object obj = getSingleValue(props,"name");
				if(obj != null)
				{
					name = (String)obj;
					name = queryGenerator.escapeImportString(name);
				}
			}

			if(props.containsKey("displayName"))
			{
				Object obj = getSingleValue(props,"displayName");
				if(obj != null)
				{
					displayName = (String)obj;
					displayName = queryGenerator.escapeImportString(displayName);
				}
			}
                        
                        if(props.containsKey("distinguishedName"))
			{
				Object obj = getSingleValue(props,"distinguishedName");
				if(obj != null)
				{
					distinguishedName = (String)obj;
					distinguishedName = queryGenerator.escapeImportString(distinguishedName);
				}
			}

			if(props.containsKey("sAMAccountName"))
			{
				Object obj = getSingleValue(props,"sAMAccountName");
				if(obj != null)
				{
					samName = (String)obj;
					samName = queryGenerator.escapeImportString(samName);
				}
			}

			if(props.containsKey("userPrincipalName"))
			{
				Object obj = getSingleValue(props,"userPrincipalName");
				if(obj != null)
				{
					upnName = (String)obj;
					upnName = queryGenerator.escapeImportString(upnName);
				}
			}

			// Only the exact string "1" marks the user deleted; any other value, such as "TRUE",
			// leaves 0.
			if(props.containsKey("isDeleted"))
			{
				Object obj = getSingleValue(props,"isDeleted");
				if(obj != null)
				{
					String isDeletedString = (String)obj;
					if(isDeletedString.equals("1"))
					{
						isDeleted=1;
					}
				}
			}

			if(props.containsKey("mail"))
			{
				Object obj = getSingleValue(props,"mail");
				if(obj != null)
				{
					mail = (String)obj;
					mail = queryGenerator.escapeImportString(mail);
				}
			}

			// The "-" default is not empty, so this applies only when the name attribute is
			// present with an empty string value.
			if(name.isEmpty())
                        {
                                name="Unknown";
                        }

			userDetails.put("OBJECT_GUID",guid);
			userDetails.put("OBJECT_SID",sid);
			userDetails.put("NAME",name.toLowerCase());
			userDetails.put("DISPLAY_NAME",displayName.toLowerCase());
			userDetails.put("DISTINGUISHED_NAME",distinguishedName.toLowerCase());
			userDetails.put("SAMACCOUNT_NAME",samName.toLowerCase());
			userDetails.put("USERPRINCIPAL_NAME",upnName.toLowerCase());
			userDetails.put("EMAIL_ID",mail);
			userDetails.put("IS_DELETED",isDeleted);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userDetails;
	}
	
	/**
	 * With flag "create" a new ENTITY_ID is drawn from the unique-entities table's value
	 * generator; with any other flag no ENTITY_ID is set, and the caller supplies it. A null flag
	 * or a missing DOMAIN_FLAT_NAME throws, and the exception is caught and logged, leaving the
	 * JSON partly filled.
	 */
	public JSONObject constructUniqueUsersJSON(Properties props, String flag)
	{
		JSONObject uniqueUserDetails = new JSONObject();
		try
		{
			String name ="";
			int isDeleted = 0;
			// Never changes, so ENTITY_TYPE is always "0" here.
			long entityType = 0;
			if(flag.equalsIgnoreCase("create"))
			{
				Row row = new Row("UEBAUniqueEntitiesTable");
				DataAccess.generateValues(row);
				String entityId = row.get("ENTITY_ID").toString();
				uniqueUserDetails.put("ENTITY_ID", entityId);
			}
			Properties details = GetDomainDetails.getConfiguredValues(domainId);
			String domain = details.getProperty("DOMAIN_FLAT_NAME").toLowerCase();
			if(props.containsKey("name"))
			{
				Object obj = getSingleValue(props,"name");
				if(obj != null)
				{
					name = (String)obj;
					name = name.toLowerCase();
				}
			}

			if(props.containsKey("isDeleted"))
			{
				Object obj = getSingleValue(props,"isDeleted");
				if(obj != null)
				{
					String isDeletedString = (String)obj;
					if(isDeletedString.equals("1"))
					{
						isDeleted=1;
					}
				}
			}

			// Here the default is the empty string, so a missing name attribute also becomes
			// "Unknown".
			if(name.isEmpty())
                        {
                                name="Unknown";
                        }

			// Both raw and escaped forms are kept: updateUserDetails matches rows using the raw
			// forms, while the escaped forms go to the importer.
			uniqueUserDetails.put("UNESCAPED_ENTITY_NAME", name);
			uniqueUserDetails.put("ENTITY_NAME",queryGenerator.escapeImportString(name));
			uniqueUserDetails.put("UNESCAPED_DOMAIN_NAME", domain);
			uniqueUserDetails.put("DOMAIN_NAME",queryGenerator.escapeImportString(domain));
			uniqueUserDetails.put("ENTITY_TYPE",Long.toString(entityType));
			uniqueUserDetails.put("SOURCE","AD");
			uniqueUserDetails.put("IS_WATCHLISTED",0);
			uniqueUserDetails.put("IS_DELETED",isDeleted);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));			
		}
		return uniqueUserDetails;
	}
	
	/**
	 * Finds the user's row in the per-domain table by OBJECT_GUID and picks one of three paths.
	 * For a new user with no unique entity of the same name and domain, it queues both as new
	 * records under a freshly generated ENTITY_ID. For a new user whose name and domain already
	 * exist, it reuses an existing ENTITY_ID. For a known user, it keeps the stored ENTITY_ID and
	 * queues both records on the temp paths. Returns false if any step throws.
	 */
	public boolean updateUserDetails(Properties prop)
        {
                try
                {
			JSONObject usersJson = constructUsersJSON(prop);
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBAADUserDetails_"+domainId));
		
                        Criteria criteria = new Criteria(Column.getColumn("UEBAADUserDetails_"+domainId, "OBJECT_GUID"), usersJson.getString("OBJECT_GUID"), 0); 
                        query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBAADUserDetails_"+domainId, "*"));
			DataObject dobj = CommonUtil.getPersistence().get(query);
                        // A missing objectGUID gives the GUID "-", so the lookup searches for rows
                        // with that literal GUID.
                        if(dobj.isEmpty())
                        {
				JSONObject uniqUserJson = constructUniqueUsersJSON(prop, "create");
				SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
				Criteria nameCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), uniqUserJson.getString("UNESCAPED_ENTITY_NAME"), 0, false);
						nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), uniqUserJson.getString("UNESCAPED_DOMAIN_NAME"), 0, false));
				selQuery.setCriteria(nameCriteria);
				selQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "*"));
				DataObject dataobj = CommonUtil.getPersistence().get(selQuery);
				if(dataobj.isEmpty())
				{
					usersJson.put("ENTITY_ID", uniqUserJson.getString("ENTITY_ID"));
					dbImporter.commitUniqueUsersInfo(uniqUserJson);
					dbImporter.commitADUserInfo(usersJson);
				}
				else
				{
					// A GUID found among deleted domain users takes precedence, so a returning
					// user keeps its former entity. Otherwise the matching unique entity's
					// ENTITY_ID is used. The ID generated by the "create" call is overwritten in
					// either case.
					long entityId =  getDeletedDomainUserID(usersJson.getString("OBJECT_GUID"));
					if(entityId == -1)
					{
						entityId = (long) dataobj.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_ID");
					}
					usersJson.put("ENTITY_ID", Long.toString(entityId));
					uniqUserJson.put("ENTITY_ID", Long.toString(entityId));
					dbImporter.commitADUserInfo(usersJson);
					dbImporter.commitUniqueUsersTempInfo(uniqUserJson);
				}
                        }
                        else
                        {
				JSONObject uniqUserJson = constructUniqueUsersJSON(prop, "update");
				long entityId = (long) dobj.getFirstValue("UEBAADUserDetails_"+domainId, "ENTITY_ID");
				usersJson.put("ENTITY_ID", Long.toString(entityId));
				uniqUserJson.put("ENTITY_ID", Long.toString(entityId));
                                dbImporter.commitUsersTempInfo(usersJson);
				dbImporter.commitUniqueUsersTempInfo(uniqUserJson);
                        }
                        return true;
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        LogWriter.ADSYNC.severe("BackupUpdater.updateObjectCurrentInfo "+e);
                        return false;
                }
        }


	/**
	 * Draws a new GROUP_ID on every call, including for groups that already exist. The domain here
	 * comes from DOMAIN_NAME, not DOMAIN_FLAT_NAME. All put calls come after the parsing, so a
	 * non-numeric whenCreated, whenChanged or groupType (for example "abc") is caught and an empty
	 * object is returned.
	 */
	public JSONObject constructGroupsJSON(Properties props)
	{
		JSONObject groupDetails = new JSONObject();
		try
		{
			Row row = new Row("UEBADomainGroupDetails");
			DataAccess.generateValues(row);
			String groupId = row.get("GROUP_ID").toString();
			String guid ="-", distinguishedName ="-", samName ="-", managedBy ="-", objectClass ="-";
			Long whenCreated = 0L, whenChanged = 0L;
			Integer isDeleted = 0, groupType = 0;

			if(props.containsKey("objectGUID"))
			{
				Object obj = getGuid(props,"objectGUID");
				if(obj != null)
				{
					guid = (String)obj;
				}
			}

			if(props.containsKey("distinguishedName"))
			{
				Object obj = getSingleValue(props,"distinguishedName");
				if(obj != null)
				{
					distinguishedName = (String)obj;
					distinguishedName = queryGenerator.escapeImportString(distinguishedName);
				}
			}

			if(props.containsKey("sAMAccountName"))
			{
				Object obj = getSingleValue(props,"sAMAccountName");
				if(obj != null)
				{
					samName = (String)obj;
					samName = queryGenerator.escapeImportString(samName);
				}
			}

			if(props.containsKey("isDeleted"))
			{
				Object obj = getSingleValue(props,"isDeleted");
				if(obj != null)
				{
					String isDeletedString = (String)obj;
					if(isDeletedString.equals("1"))
					{
						isDeleted=1;
					}
				}
			}

			if(props.containsKey("objectClass"))
			{
				Object obj = getSingleValue(props,"objectClass");
				if(obj != null)
				{
					// Taken with toString() and neither escaped nor lowercased, unlike the other
					// text fields.
					objectClass = obj.toString();
				}
			}

			if(props.containsKey("whenChanged"))
			{
				Object obj = getSingleValue(props,"whenChanged");
				if(obj != null)
				{
					whenChanged = Long.parseLong(obj.toString());
				}
			}

			if(props.containsKey("whenCreated"))
			{
				Object obj = getSingleValue(props,"whenCreated");
				if(obj != null)
				{
					whenCreated = Long.parseLong(obj.toString());
				}
			}

			if(props.containsKey("managedBy"))
			{
				Object obj = getSingleValue(props,"managedBy");
				if(obj != null)
				{
					managedBy = (String)obj;
					// Escaped but not lowercased, unlike the distinguished name and account name.
					managedBy = queryGenerator.escapeImportString(managedBy);
				}
			}

			if(props.containsKey("groupType"))
			{
				Object obj = getSingleValue(props,"groupType");
				if(obj != null)
				{
					groupType = Integer.parseInt(obj.toString());
				}
			}
			
			Properties details = GetDomainDetails.getConfiguredValues(domainId);
			String domain = details.getProperty("DOMAIN_NAME").toLowerCase();
			groupDetails.put("GROUP_ID",groupId);
			groupDetails.put("OBJECT_GUID",guid);
			groupDetails.put("DISTINGUISHED_NAME",distinguishedName.toLowerCase());
			groupDetails.put("SAMACCOUNT_NAME",samName.toLowerCase());
			groupDetails.put("GROUPTYPE",groupType);
			groupDetails.put("CREATED_ON",whenCreated);
			groupDetails.put("CHANGED_ON",whenChanged);
			groupDetails.put("MANAGED_BY_DN",managedBy);
			groupDetails.put("DOMAIN_NAME",domain);
			groupDetails.put("IS_DELETED",isDeleted);
			groupDetails.put("OBJECT_CLASS",objectClass);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));			
		}
		return groupDetails;
	}

	/**
	 * If constructGroupsJSON returned an empty object, getString("OBJECT_GUID") throws and this
	 * method returns false without queuing anything. Otherwise the group goes to the new-record
	 * path when its GUID is absent from the group table and to the temp path when it is present.
	 */
	public boolean updateGroupDetails(Properties prop)
        {
                try
                {
			JSONObject groupJson = constructGroupsJSON(prop);
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBADomainGroupDetails"));
		
                        Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"), groupJson.getString("OBJECT_GUID"), 0);
                        query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "*"));
			DataObject dobj = CommonUtil.getPersistence().get(query);
                        if(dobj.isEmpty())
                        {
                                dbImporter.commitDomainGroupInfo(groupJson);
                        }
                        else
                        {
                                dbImporter.commitDomainGroupTempInfo(groupJson);
                        }
                        return true;
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        LogWriter.ADSYNC.severe("SyncUtil.updateGroupDetails "+e);
                        return false;
                }
        }

	/**
	 * Relies on updateGroupMemberDetails having placed GROUP_ID, IS_DELETED,
	 * GROUP_MEMBER_OBJECTGUID and DISTINGUISHED_NAME into props. OBJECT_GUID here is the group's
	 * GUID. If DISTINGUISHED_NAME is missing, the exception is caught and the object is returned
	 * without that key.
	 */
	public JSONObject constructGroupMembersJSON(Properties props)
	{
		JSONObject groupDetails = new JSONObject();
		try
		{
			Row row = new Row("UEBADomainGroupMemberDetails");
			DataAccess.generateValues(row);
			String memberId = row.get("MEMBER_ID").toString();
			String guid = "-";
			if(props.containsKey("objectGUID"))
			{
				Object obj = getGuid(props,"objectGUID");
				if(obj != null)
				{
					guid = (String)obj;
				}
			}

			groupDetails.put("MEMBER_ID",memberId);
			groupDetails.put("GROUP_ID",props.get("GROUP_ID"));
			groupDetails.put("OBJECT_GUID",guid);
			groupDetails.put("IS_DELETED",props.get("IS_DELETED"));
			groupDetails.put("GROUP_MEMBER_OBJECTGUID",props.get("GROUP_MEMBER_OBJECTGUID"));
			groupDetails.put("DISTINGUISHED_NAME",queryGenerator.escapeImportString(props.get("DISTINGUISHED_NAME").toString()).toLowerCase());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));			
		}
		return groupDetails;
	}

	/**
	 * Members under "member;range=0-0" are tagged IS_DELETED "1" (removed), and those under
	 * "member;range=1-1" are tagged "0" (added). Removed members come first in the returned list.
	 * Each value must be an ArrayList or the cast throws.
	 */
	public ArrayList getMemberValues(Properties prop)
        {
                ArrayList dbValues = new ArrayList();
                if(prop.get("member;range=0-0") != null)
                {
                        ArrayList removedMembersList = (ArrayList)prop.get("member;range=0-0");
                        fillList(dbValues,removedMembersList,"1");
                }
                if(prop.get("member;range=1-1") != null)
                {
                        ArrayList addedMembersList = (ArrayList)prop.get("member;range=1-1");
                        fillList(dbValues,addedMembersList,"0");
                }
                return dbValues;
        }

        /**
         * Each kept DN becomes a Hashtable holding DISPLAY_MEMBERS and IS_DELETED. The null check
         * also matters because Hashtable rejects null values.
         */
        public void fillList(ArrayList dbValues, ArrayList membersList, String isDeleted)
        {
                for(int i=0;i<membersList.size();i++)
                {
			String memberDN = (String)membersList.get(i);
                        // Only a DN whose final characters are exactly "CN=Deleted Objects," is
                        // skipped. "CN=x,CN=Deleted Objects,DC=corp" still passes.
                        if(memberDN == null || memberDN.endsWith("CN=Deleted Objects,"))
			{
				continue;
			}
                        Hashtable member = new Hashtable();
                        member.put("DISPLAY_MEMBERS",(String)membersList.get(i));
                        member.put("IS_DELETED",isDeleted);
                        dbValues.add(member);
                }
        }

        /**
         * Resolves the group's GUID and GROUP_ID once, then handles each added or removed member
         * in turn. Each member is looked up by DN in the per-domain user table, and only members
         * found there are recorded. The (group GUID, member GUID) pair decides between the
         * new-record and temp paths. The caller's Properties are modified, and the per-member keys
         * are overwritten on each pass.
         */
        public boolean updateGroupMemberDetails(Properties prop)
        {
                try
                {
			ArrayList dbValues = getMemberValues(prop);
			String guid = "-";
                        if(prop.containsKey("objectGUID"))
                        {
                                Object obj = getGuid(prop,"objectGUID");
                                if(obj != null)
                                {
                                        guid = (String)obj;
                                }
                        }
			// An unknown group yields -1, and processing still continues with that value as
			// GROUP_ID.
			Long groupId = getGroupIdFromguid(guid);
			prop.put("GROUP_ID", groupId);

			// If an exception occurs partway through, the members already queued stay queued and
			// the method returns false.
			for(int i=0;i<dbValues.size(); i++)
			{
				Hashtable groupMembers = (Hashtable)dbValues.get(i);
				String distinguishedName = groupMembers.get("DISPLAY_MEMBERS").toString();
				String group_member_object_guid = getGuidIdFromDN(distinguishedName);
				if(!group_member_object_guid.equals(""))
				{
					prop.put("DISTINGUISHED_NAME", distinguishedName);
					prop.put("GROUP_MEMBER_OBJECTGUID", group_member_object_guid);
					prop.put("IS_DELETED", groupMembers.get("IS_DELETED").toString());
					JSONObject groupJson = constructGroupMembersJSON(prop);
					SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));

					Criteria groupGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "OBJECT_GUID"), groupJson.getString("OBJECT_GUID"), 0);
					Criteria memberGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"), groupJson.getString("GROUP_MEMBER_OBJECTGUID"), 0);
					query.setCriteria(groupGuidCriteria.and(memberGuidCriteria));
					query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "*"));
					DataObject dobj = CommonUtil.getPersistence().get(query);
					if(dobj.isEmpty())
					{
						dbImporter.commitDomainGroupMemberInfo(groupJson);
					}
					else
					{
						dbImporter.commitDomainGroupMemberTempInfo(groupJson);
					}
				}
			}
                        return true;
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        LogWriter.ADSYNC.severe("SyncUtil.updateGroupMemberDetails "+e);
                        return false;
                }
        }

	/**
	 * Returns the OBJECT_GUID of the first user row whose distinguished name matches. Returns ""
	 * when there is no match or the query fails, which the caller treats as "skip this member".
	 */
	private String getGuidIdFromDN(String dn)
        {
                String guid ="";
                try
                {
                        Criteria criteria = new Criteria(Column.getColumn("UEBAADUserDetails_"+domainId, "DISTINGUISHED_NAME"), dn, 0, false);
                        DataObject dataObject = CommonUtil.getPersistence().get("UEBAADUserDetails_"+domainId, criteria);
                        if(!dataObject.isEmpty())
                        {
                                guid = dataObject.getFirstValue("UEBAADUserDetails_"+domainId, "OBJECT_GUID").toString();
                        }
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
                return guid;
        }

	/**
	 * Returns the first matching GROUP_ID, or -1 when no group has this GUID or the query fails.
	 */
	private Long getGroupIdFromguid(String guid)
        {
                Long groupId = -1L;
                try
                {
                        Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"), guid, 0, false);
                        DataObject dataObject = CommonUtil.getPersistence().get("UEBADomainGroupDetails", criteria);
                        if(!dataObject.isEmpty())
                        {
                                groupId = Long.parseLong(dataObject.getFirstValue("UEBADomainGroupDetails", "GROUP_ID").toString());
                        }
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
                return groupId;
        }

	/**
	 * Attribute values are expected as ArrayLists, and only the first element is returned. A
	 * missing key or an empty list gives null. Any other value type throws ClassCastException to
	 * the caller.
	 */
	public static Object getSingleValue(Properties properties, String propertyName)
	{
		ArrayList value =(ArrayList) properties.get(propertyName);
		if(value != null && !value.isEmpty())
		{
			return value.get(0);
		}
		return null;
	}

	/**
	 * Every brace is removed once any "{" is present, so "{ab-12}" becomes "ab-12"; a value
	 * without braces is returned unchanged.
	 */
	public static Object getGuid(Properties properties, String propertyName)
	{
		Object obj = getSingleValue(properties,propertyName);
		if(obj !=null)
		{
			obj = (String)obj;
			if(((String) obj).contains("{")){
				obj = (String)obj;
				obj = ((String)obj).replaceAll("[{}]","") ;
			}
			return obj;
		}
		return null;
	}

	/**
	 * The type is matched without regard to case, and an unrecognised type does nothing. For each
	 * type, the importer's main data is imported before its temp data.
	 */
	public void dumpToDB(String type)
	{
		if(type.equalsIgnoreCase("user"))
		{
			dbImporter.importBackupDataToDB();
			dbImporter.importTempUsersDataToDB();
		}
		else if(type.equalsIgnoreCase("group"))
		{
			dbImporter.importGroupDataToDB();
			dbImporter.importTempGroupsDataToDB();
		}
		else if(type.equalsIgnoreCase("groupMember"))
		{
			dbImporter.importGroupMemberDataToDB();
			dbImporter.importTempGroupMembersDataToDB();
		}
	}

	/**
	 * Returns the ENTITY_ID recorded for this GUID among deleted domain users. Returns -1 when
	 * there is none or the query fails, which tells updateUserDetails to fall back to the
	 * unique-entity row.
	 */
	private Long getDeletedDomainUserID(String guid)
        {
                Long entityId = -1L;
                try
                {
                        Criteria criteria = new Criteria(Column.getColumn("UEBADeletedDomainUserDetails", "OBJECT_GUID"), guid, 0, false);
                        DataObject dataObject = CommonUtil.getPersistence().get("UEBADeletedDomainUserDetails", criteria);
                        if(!dataObject.isEmpty())
                        {
                                entityId = Long.parseLong(dataObject.getFirstValue("UEBADeletedDomainUserDetails", "ENTITY_ID").toString());
                        }
                }
                catch(Exception e)
                {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
                return entityId;
        }
}
