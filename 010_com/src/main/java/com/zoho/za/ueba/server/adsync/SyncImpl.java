/*
 * Receives directory rows for one domain and writes them to database tables. Rows passed to addRow
 * go into a sync queue, which hands them back to queuePopHandler. That method routes each row to
 * the SyncUtil update method for the current object type. When the importer reports a batch is
 * ready, a clone of the SyncUtil is passed to a BatchDump thread and the live writer starts over.
 * initialize(domainName, ...) creates temp tables for every type. initialize(objectType, ...) must
 * run before that type's rows arrive, because it sets the current type and creates the BatchDump.
 * waitForCompletion(type) stops the thread, writes what is left, merges the temp table into the
 * main table and drops it.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.adsync.ADSyncInterface;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.server.dump.DumpQueue;
import com.zoho.za.ueba.server.queue.UEBASyncQueue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SyncImpl implements ADSyncInterface, UEBASyncQueue.SyncQueuePopper<Properties, String> {
	/**
	 * Background writer for the current object type. queueProcessing hands it no batches while it
	 * is null, and waitForCompletion(type) sets it to null once it has been joined.
	 */
	private BatchDump usersDBDump;
	private UEBASyncQueue<Properties> syncQueue;
	/**
	 * Live row accumulator; full batches are cloned off it so this instance can keep collecting
	 * while the clone is written.
	 */
	private SyncUtil sync;
	long domainId;
	/**
	 * Chooses the SyncUtil update method and is also read by the BatchDump thread when it writes a
	 * batch.
	 */
	String currObjectType;
	/**
	 * Starts as the completed key; handleError overwrites it with an error key, and
	 * waitForCompletion() stores whatever it holds last.
	 */
	private String status;
	JSONObject initiator;
	/**
	 * Set by initialize(objectType, ...), not by the constructor; SyncInitiator.run reads it to
	 * decide whether to remove domain user details.
	 */
	boolean isFullSync;

	public SyncImpl(long domainId, JSONObject initiator) {
		this.domainId = domainId;
		this.syncQueue = new UEBASyncQueue<>(100);
		this.sync = new SyncUtil(domainId);
		this.status = "ueba.import_users.completed";
		this.initiator = initiator;
		this.isFullSync = false;
	}

	/**
	 * Each call makes a new BatchDump because a Java Thread can be started only once, so every
	 * object type needs its own thread; searchString is returned unchanged even when setup fails.
	 */
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib) {
		try {
			this.isFullSync = isFullSync;
			this.currObjectType = objectType;
			LogWriter.ADSYNC.info("Initializing ADSync tables...");
			this.sync.dbImporter.tableWriterInit(domainId, currObjectType);
			this.usersDBDump = new BatchDump();

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return searchString;
	}

	/**
	 * Runs the per-type table setup; an exception for one type is logged and skips all types after
	 * it.
	 */
	public void initialize(String domainName, ArrayList objectTypes, boolean isFullSync) {
		try {
			String tableName = "";
			for (int i = 0; i < objectTypes.size(); i++) {
				List<String> currCols = new ArrayList<>();
				String type = (String) objectTypes.get(i);

				if (type.equalsIgnoreCase(ADSyncConstants.USER)) {
					tableName = "UEBAADUserDetails_" + domainId;
					currCols.add("ENTITY_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("OBJECT_SID");
					currCols.add("NAME");
					currCols.add("DISPLAY_NAME");
					currCols.add("DISTINGUISHED_NAME");
					currCols.add("SAMACCOUNT_NAME");
					currCols.add("USERPRINCIPAL_NAME");
					currCols.add("EMAIL_ID");
					currCols.add("IS_DELETED");

					// isInitSync is true when the per-domain user table is missing, so it is
					// created here before the temp copy; on a lookup error isInitSync returns
					// false and nothing is created.
					if (DomainTablesHandler.isInitSync(domainId)) {
						LogWriter.ADSYNC.info("Init backup for domain " + domainName + ", creating tables");
						DomainTablesHandler.createDomainTables(domainId);
					}

					List<String> currUniqueCols = new ArrayList<>();
					currUniqueCols.add("ENTITY_ID");
					currUniqueCols.add("ENTITY_NAME");
					currUniqueCols.add("DOMAIN_NAME");
					currUniqueCols.add("ENTITY_TYPE");
					currUniqueCols.add("SOURCE");
					currUniqueCols.add("IS_WATCHLISTED");
					currUniqueCols.add("IS_DELETED");
					// Unique-entity temp table exists only for user syncs; waitForCompletion(type)
					// merges its IS_DELETED column and drops it.
					DBUtil.createTable("UEBAUniqueEntitiesTable", "_" + domainId + "_temp", currUniqueCols, false, false, null);
				} else if (type.equalsIgnoreCase(ADSyncConstants.GROUP)) {
					tableName = "UEBADomainGroupDetails";
					currCols.add("GROUP_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("SAMACCOUNT_NAME");
					currCols.add("DISTINGUISHED_NAME");
					currCols.add("GROUPTYPE");
					currCols.add("CREATED_ON");
					currCols.add("CHANGED_ON");
					currCols.add("MANAGED_BY_DN");
					currCols.add("DOMAIN_NAME");
					currCols.add("OBJECT_CLASS");
					currCols.add("IS_DELETED");
				} else if (type.equalsIgnoreCase(ADSyncConstants.GROUP_MEMBER)) {
					tableName = "UEBADomainGroupMemberDetails";
					currCols.add("MEMBER_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("GROUP_MEMBER_OBJECTGUID");
					currCols.add("DISTINGUISHED_NAME");
					currCols.add("IS_DELETED");
				}
				// The user table name already holds the domain id, so its suffix is only "_temp";
				// group tables share one base name and get "_<domainId>_temp", e.g. domainId 7
				// gives suffix "_7_temp".
				DBUtil.createTable(tableName, type.equalsIgnoreCase(ADSyncConstants.USER) ? "_temp" : "_" + domainId + "_temp", currCols, false, false, null);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The queue is given this object as popper, so queued rows come back through queuePopHandler.
	 */
	public void addRow(Properties prop) {
		this.syncQueue.insertSyncQueue(prop, this);
	}

	/**
	 * Deleted objects are only logged; no table is changed here.
	 */
	public void handleDeletedObjects(String deletedObjects) {
		LogWriter.ADSYNC.info("In handleDeletedObjects");
	}

	public boolean isCompleted() {
		return false;
	}

	public void postNativeUpdation(Hashtable nativeUpdates) {
		LogWriter.ADSYNC.info("In postNativeUpdation");
	}

	public void updateOtherObjects(Properties otherObjects) {
		LogWriter.ADSYNC.info("In updateOtherObjects");
	}

	/**
	 * Records the final status of the whole sync: completed unless handleError replaced it.
	 */
	public void waitForCompletion() {
		LogWriter.ADSYNC.info("Updating completion status...");
		SyncInitiator.updateSyncStatus(this.domainId, this.status, initiator);
	}

	public boolean waitForCompletion(String type) {
		try {
			// The thread is alive only if some batch was handed off. syncDone must be set before
			// notifying, so the woken thread exits once its queue is empty. join makes every
			// queued batch finish before the remainder below is written.
			if (this.usersDBDump.isAlive()) {
				this.usersDBDump.syncDone = true;
				this.usersDBDump.dumpQueue.notifyQueue();
				this.usersDBDump.join();
				this.usersDBDump = null;
			}
			// Rows still queued are handed to this popper before the final dump, so none are left
			// out.
			syncQueue.emptySyncQueue(this);

			sync.dumpToDB(type);

			List<String> columns = new ArrayList<>();
			String tableName = "";
			String tempTableName = "";

			if (type.equalsIgnoreCase(ADSyncConstants.USER)) {
				tableName = "UEBAADUserDetails_" + domainId;
				tempTableName = DBUtil.getTempTableName(tableName);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				// Update columns are set only when the temp table has rows. ENTITY_ID and
				// OBJECT_GUID are created in the temp table but are not among the updated columns.
				if (!dobj.isEmpty()) {
					columns.add("OBJECT_SID");
					columns.add("NAME");
					columns.add("DISPLAY_NAME");
					columns.add("DISTINGUISHED_NAME");
					columns.add("SAMACCOUNT_NAME");
					columns.add("USERPRINCIPAL_NAME");
					columns.add("EMAIL_ID");
					columns.add("IS_DELETED");
				}

				SelectQueryImpl uniqueQquery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable_" + domainId + "_temp"));
				uniqueQquery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable_" + domainId + "_temp", "*"));
				DataObject uniqueDobj = CommonUtil.getPersistence().get(uniqueQquery);
				// Only IS_DELETED is copied from the unique-entity temp table; the temp table is
				// dropped whether or not it had rows.
				if (!uniqueDobj.isEmpty()) {
					List<String> uiqueColumns = new ArrayList<>();
					uiqueColumns.add("IS_DELETED");
					DBUtil.updateDB("UEBAUniqueEntitiesTable", DBUtil.getTempTableName("UEBAUniqueEntitiesTable" + "_" + domainId), uiqueColumns);
				}
				DBUtil.dropTempTable(DBUtil.getTempTableName("UEBAUniqueEntitiesTable" + "_" + domainId));
			} else if (type.equalsIgnoreCase(ADSyncConstants.GROUP)) {
				tableName = "UEBADomainGroupDetails";
				// The main group table name has no domain id, but its temp name is built from name
				// plus "_" plus domainId, matching the suffix used in initialize.
				tempTableName = DBUtil.getTempTableName(tableName + "_" + domainId);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if (!dobj.isEmpty()) {
					columns.add("OBJECT_GUID");
					columns.add("SAMACCOUNT_NAME");
					columns.add("DISTINGUISHED_NAME");
					columns.add("GROUPTYPE");
					columns.add("CREATED_ON");
					columns.add("CHANGED_ON");
					columns.add("MANAGED_BY_DN");
					columns.add("DOMAIN_NAME");
					columns.add("OBJECT_CLASS");
					columns.add("IS_DELETED");
				}
			} else if (type.equalsIgnoreCase(ADSyncConstants.GROUP_MEMBER)) {
				tableName = "UEBADomainGroupMemberDetails";
				tempTableName = DBUtil.getTempTableName(tableName + "_" + domainId);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if (!dobj.isEmpty()) {
					columns.add("OBJECT_GUID");
					columns.add("GROUP_MEMBER_OBJECTGUID");
					columns.add("DISTINGUISHED_NAME");
					columns.add("IS_DELETED");
				}
			}

			// columns is empty when the temp table had no rows, so the update is skipped but the
			// temp table is still dropped.
			if (columns.size() > 0) {
				DBUtil.updateDB(tableName, tempTableName, columns);
			}
			DBUtil.dropTempTable(tempTableName);

		} catch (Exception e) {
			// Errors are only logged; the method still returns true.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}

	/**
	 * Returns false when the error is recognised, after storing its key in status, and true
	 * otherwise. A credential message from DomainHandler takes precedence over the substring
	 * checks. For example, with no credential message and an error containing
	 * "no_read_permission", status becomes the no-read-permission key and false is returned. A
	 * missing ERROR_MESSAGE is checked as an empty string.
	 */
	public boolean handleError(Properties prop) {
		try {
			LogWriter.ADSYNC.info("SyncImpl.handleError domainId: " + this.domainId + "properties: " + prop);
			String errorMsg = prop.containsKey("ERROR_MESSAGE") ? prop.getProperty("ERROR_MESSAGE") : "";
			boolean isSuccessful = false;
			String credentialErrorMessage = DomainHandler.getcredentialErrorMessage(errorMsg);

			if (!credentialErrorMessage.equalsIgnoreCase("")) {
				status = credentialErrorMessage;
			} else {
				if (errorMsg.contains("invalid_user_pwd")) {
					status = "ueba.import_users.err_msg_invalid_passwor";
				} else if (errorMsg.contains("no_read_permission")) {
					status = "ueba.import_users.err_msg_no_read_permission";
				} else if (errorMsg.contains("authentication_problem")) {
					status = "ueba.import_users.err_msg_auth_problem";
				} else if (errorMsg.contains("servers_not_operational")) {
					status = "ueba.import_users.err_msg_server_not_oper";
				} else {
					isSuccessful = true;
				}
			}

			return isSuccessful;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}

	@Override
	public void queuePopHandler(Properties prop) {
		try {
			if (currObjectType.equalsIgnoreCase(ADSyncConstants.USER)) {
				sync.updateUserDetails(prop);
			} else if (currObjectType.equalsIgnoreCase(ADSyncConstants.GROUP)) {
				sync.updateGroupDetails(prop);
			} else if (currObjectType.equalsIgnoreCase(ADSyncConstants.GROUP_MEMBER)) {
				sync.updateGroupMemberDetails(prop);
			}
			queueProcessing();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * When a BatchDump exists and the importer says the file should go to the database, the live
	 * SyncUtil is cloned and queued for the thread. The writer is then re-initialised so later
	 * rows start a new batch.
	 */
	private void queueProcessing() {
		try {
			if (this.usersDBDump != null && sync.dbImporter.filetoDBDump(currObjectType)) {
				SyncUtil syncClone = sync.clone(currObjectType);
				List<SyncUtil> details = new ArrayList<>();
				details.add(0, syncClone);
				this.usersDBDump.dumpQueue.add(details);
				// The thread is started on the first handed-off batch only; a second start on the
				// same Thread would throw.
				if (!usersDBDump.isAlive()) {
					usersDBDump.start();
				}
				sync.dbImporter.tableWriterInit(domainId, currObjectType);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/*
	 * Writes queued batches to the DB on a background thread until the sync is marked done.
	 */
	class BatchDump extends Thread {
		/**
		 * Shared between the popping thread, which adds batches, and this thread, which removes
		 * them.
		 */
		protected DumpQueue dumpQueue;
		public Boolean syncDone;

		public BatchDump() {
			this.dumpQueue = new DumpQueue();
			this.syncDone = false;
		}

		@Override
		public void run() {
			// remove can yield null after a wake-up with nothing queued; the null check skips that
			// pass.
			while (!waitOrNotify()) {
				List details = this.dumpQueue.remove();
				if (details != null) {
					SyncUtil syncClone = (SyncUtil) details.get(0);
					syncClone.dumpToDB(currObjectType);
				}
			}
		}

		/**
		 * Returns true only when the queue is empty and syncDone is set. If the queue is empty but
		 * the sync is not done, it waits and returns false so the loop checks again.
		 */
		public boolean waitOrNotify() {
			if (this.dumpQueue.isEmpty()) {
				if (this.syncDone) {
					return true;
				}
				this.dumpQueue.waitQueue();
			}
			return false;
		}
	}
}
