/*
 * Makes sure a domain has a row in UEBAADSyncObjects for each synced object type: users, groups
 * and group members. It reads the domain's rows once and adds a row for each missing type to that
 * same DataObject. It writes only when at least one row was added, so repeated calls for a
 * configured domain change nothing.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.TableName;

/*
 * The AD objects synchronised for each domain (UEBAADSyncObjects: DOMAIN_ID, OBJECT_TYPE).
 */
public class SyncObjectsConfig {

	private static final String[] SYNC_OBJECTS = { ADSyncConstants.USER, ADSyncConstants.GROUP, ADSyncConstants.GROUP_MEMBER };

	private SyncObjectsConfig() {
	}

	/*
	 * Adds the sync configuration of the objects (users, groups, group members) the domain does not have yet.
	 */
	public static void addSyncConfigForObject(long domainId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(TableName.UEBA_ADSYNC_OBJECTS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(TableName.UEBA_ADSYNC_OBJECTS, criteria);
			boolean added = false;
			for (String objectType : SYNC_OBJECTS) {
				// Narrows the domain criteria to one object type and checks the rows already
				// fetched, without a new query.
				Criteria objectCriteria = criteria.and(new Criteria(Column.getColumn(TableName.UEBA_ADSYNC_OBJECTS, "OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
				if (dataObject.getRow(TableName.UEBA_ADSYNC_OBJECTS, objectCriteria) == null) {
					Row row = new Row(TableName.UEBA_ADSYNC_OBJECTS);
					row.set("DOMAIN_ID", domainId);
					row.set("OBJECT_TYPE", objectType);
					dataObject.addRow(row);
					added = true;
				}
			}
			if (added) {
				CommonUtil.getPersistence().add(dataObject);
				LogWriter.ADSYNC.info("Sync objects configured for domain " + domainId);
			}
		} catch (Exception e) {
			// Failures are only logged; the caller gets no signal that the configuration was not
			// written.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
