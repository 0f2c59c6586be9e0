/*
 * Runs one-time data-migration operations after an upgrade and records each one's progress in the
 * UEBADataMigrationInfo table. A marker row for the running build number, with OPERATION_TYPE set
 * to the DataMigration value, shows that migration is pending while its status is Start.
 * checkForDataMigration polls getDataMigrationStatus, which reads that marker through
 * hasDataMigration, fills the static oldVersion/currVersion from it and starts startMigration on a
 * background thread. startMigration chooses groups of operation ids by comparing oldVersion with
 * build thresholds and passes each group to performDataMigration, which writes a Start row and
 * then a Finish row per operation. The helpers that build criteria and rows read
 * oldVersion/currVersion, so hasDataMigration must run before them.
 */
package com.zoho.za.ueba.startup.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.HostHandler;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.i18n.I18NKeyValuesHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchManager {
	
	/**
	 * Set to true by the polling caller just before the migration thread starts, and cleared by
	 * that thread when it ends; checkForDataMigration keeps waiting while it is true.
	 */
	private static Boolean dataMigrationInProgress = false;
	private static volatile boolean dataMigrationFailed = false; // a failed migration stays started and is retried at the next start
	private static final Logger LOGGER = Logger.getLogger(PatchManager.class.getName());
	/**
	 * Cached marker DataObject from getDataMigrationInfo; startMigration sets its row to Finish in
	 * place, so later polls in the same run read Finish without querying again.
	 */
	private static DataObject dataMigrationDobj = null;
	/**
	 * Build numbers being migrated from and to, copied from the marker row; they are part of the
	 * key of every per-operation row.
	 */
	protected static Long oldVersion;
	protected static Long currVersion;
	
	private static void startMigration() {
		try {
			LOGGER.log(Level.INFO , "Starting data migration");
			// The marker row is taken before the operations run so that this same row can be
			// marked Finish at the end.
			Row row = dataMigrationDobj.getFirstRow("UEBADataMigrationInfo");			
			LOGGER.log(Level.INFO , "waiting for elastic search to start");
			ESUtil.waitForElasticsearchToGetStarted();
			LOGGER.log(Level.INFO , "Started migrating data"); 
			// One JSON object is reused for every group; each group overwrites "OPERATIONS" before
			// its call. For example, oldVersion 4010 skips the <4010 and <4003 groups and runs the
			// <4011 group, then the <4020 group, then the final one.
			JSONObject migrationInfo = new JSONObject();
			// Operations are run only when upgrading from a build older than the one that introduced them
			if (oldVersion < 4010L) {
				JSONArray operations = new JSONArray();
				operations.put(0, MigrationConstants.processADAPRunStatus.id);
				operations.put(1, MigrationConstants.processADAPDevicesHostType.id);
				operations.put(2, MigrationConstants.processDomainScheduleClass.id);
				migrationInfo.put("OPERATIONS",operations);
				performDataMigration(migrationInfo);
			}
			if(oldVersion < 4003L) {
				JSONArray operations = new JSONArray();
				operations.put(0,MigrationConstants.processDomainSchedules.id);
				migrationInfo.put("OPERATIONS",operations);
				performDataMigration(migrationInfo);
			}
			
			if(oldVersion < 4011L) {
				JSONArray operations = new JSONArray();
				operations.put(0,MigrationConstants.processUniqueEntitiesTable.id);
				operations.put(1,MigrationConstants.processESJavaOPTS.id);
				operations.put(2,MigrationConstants.processTranslationKeys.id);
				operations.put(3,MigrationConstants.processGroupAndMembersSync.id);
				migrationInfo.put("OPERATIONS",operations);
				performDataMigration(migrationInfo);
			}
			
			if(oldVersion < 4020L) {
				JSONArray operations = new JSONArray();
				operations.put(0,MigrationConstants.processDuplicateHost.id);
				operations.put(1,MigrationConstants.processADSProductSetting.id);
				migrationInfo.put("OPERATIONS",operations);
				performDataMigration(migrationInfo);
			}
			
			// No version check here, so this operation is queued on every migration; its
			// per-operation row is still keyed on the old and current versions, so it runs once
			// for each upgrade pair.
			JSONArray operations = new JSONArray();
			operations.put(MigrationConstants.processI8NTableColumnsConfiguration.id);
			migrationInfo.put("OPERATIONS",operations);
			performDataMigration(migrationInfo);
			
			dataMigrationInProgress = false;
			// Marking the marker Finish makes hasDataMigration return false, so no later poll
			// starts the migration again.
			row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
			dataMigrationDobj.updateRow(row);
			CommonUtil.getPersistence().update(dataMigrationDobj);
			LOGGER.log(Level.INFO , "completed migrating data");
		} catch (Exception e) {
			LOGGER.log(Level.INFO , "exception while migrating data");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			dataMigrationFailed = true;
		} finally {
			dataMigrationInProgress = false;
		}
	}
	
	/**
	 * Goes through the ids in order. An id whose row is Finish is skipped. An id with no row
	 * (status -1) gets a Start row inserted first. An id with a Start row left by an interrupted
	 * run is run again under that row. After the operation returns, its row is set to Finish.
	 */
	private static void performDataMigration(JSONObject migrationInfo) {
		
		try {
			JSONArray operations = migrationInfo.getJSONArray("OPERATIONS");
			for (int i = 0; i < operations.length(); i++) {
				Long operationMaskValue = operations.getLong(i);
				// The mask value is kept as the row key, and the int from getIntValue selects the
				// switch case.
				int operationId = MigrationConstants.getIntValue(operationMaskValue);
				int toDo = checkIfToDoOperation(operationMaskValue);
				if (toDo == MigrationConstants.Finish.id) {
					continue;
				}
				if (toDo != MigrationConstants.Start.id) {
					insertStartOperation(operationMaskValue);
				}
				switch (operationId) {
				case 1:
					I18NKeyValuesHandler.processI8NTableColumnsConfiguration();
					break;
				case 2:
					ProductUtil.updateADAPRunStatus();
					break;
				case 3:
					HostHandler.updateADAPHostType();
					break;
				case 4:
					DomainHandler.createDomainSchedules();
					break;
				case 5:
					DomainHandler.updateDomainSchedulerClass();
					break;
				case 6:
					DataMigration.updateUniqueEntitiesTable();
					break;
				case 7:
					DataMigration.deletESJavaOPTS();
					break;
				case 8:
					DataMigration.updateTranslationKeys();
					break;
				case 9:
					DataMigration.startSyncForGroupandGroupMembers();
					break;
				case 11:
					DataMigration.deleteDuplicateHost();
					break;
				case 12:
					ProductSettingsHandler.setADSProductSettings();
					break;
				// An id with no case here still gets its row marked Finish.
				default:
					
					break;
				}
				// Finish is written only after the operation returns, so a throwing operation
				// keeps its Start row and runs again on a later migration.
				updateFinishOperation(operationMaskValue);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// Wrapping the exception in a RuntimeException stops the remaining ids and reaches
			// startMigration's handler.
			throw new RuntimeException(e);
		}
		
		

	}
	
	/**
	 * Returns OPERATION_STATUS of the first row matching this version pair and operation, or -1
	 * when there is no such row.
	 */
	protected static int checkIfToDoOperation(Long operationId) throws Exception {
		Criteria criteria = getOperationCriteria(operationId);
		DataObject dobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
		int toDo = -1; 
		if (!dobj.isEmpty()) {
			Row row = dobj.getFirstRow("UEBADataMigrationInfo");
			toDo = (Integer)row.get("OPERATION_STATUS");
		}
		return toDo;
	}

	/**
	 * Matches PREVIOUS_VERSION, CURRENT_VERSION and OPERATION_TYPE against the static versions, so
	 * results depend on hasDataMigration having set them.
	 */
	private static Criteria getOperationCriteria(Long operationId) {
		Criteria criteria = new Criteria(Column.getColumn("UEBADataMigrationInfo", "PREVIOUS_VERSION"), oldVersion, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "CURRENT_VERSION"), currVersion, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "OPERATION_TYPE"), operationId, 0));
		return criteria;
	}

	protected static void insertStartOperation(Long operationId) throws Exception {
		Row row = new Row("UEBADataMigrationInfo");
		row.set("PREVIOUS_VERSION", oldVersion);
		row.set("CURRENT_VERSION", currVersion);
		row.set("OPERATION_TYPE", operationId);
		row.set("OPERATION_STATUS", MigrationConstants.Start.id);
		DataObject dObj = CommonUtil.getPersistence().constructDataObject();
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
	}
	
	/**
	 * Relies on the row that performDataMigration found or inserted just before the operation ran.
	 */
	protected static void updateFinishOperation(Long operationId) throws Exception {
		Criteria criteria = getOperationCriteria(operationId);

		DataObject dobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
		Row row = dobj.getFirstRow("UEBADataMigrationInfo");
		row.set("OPERATION_STATUS", MigrationConstants.Finish.id);
		dobj.updateRow(row);
		CommonUtil.getPersistence().update(dobj);
	}
	
	
	/**
	 * Drops product.has_data_migration from conf/product.conf under server.home and rewrites the
	 * file only when that key is present; a missing file is left alone, and errors are only
	 * logged.
	 */
	private static void updateProductConf() {
		try {
			String fileHome = System.getProperty("server.home") + File.separator + "conf"; 

			File installFile = new File(fileHome + File.separator + "product.conf");
			Properties installProp = new Properties();
			if(installFile.exists()) {
				installProp.load(new FileInputStream(installFile));				
				if(installProp.containsKey("product.has_data_migration")){
					installProp.remove("product.has_data_migration");
					installProp.store(new FileOutputStream(installFile) , null);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));		
		}
	}
	
	private static void updateMeTracker(Long baseBuildNumber, boolean inProgress) {
		try {
			Properties meTrackerData = new Properties();
			
			meTrackerData.put("Base_Build_Version", baseBuildNumber.toString());
			meTrackerData.put("Previous_Build_Version", oldVersion.toString()); 
			meTrackerData.put("Current_Build_Version", currVersion.toString());
			meTrackerData.put("Migration_Status", inProgress ? "Started" : "Finished");
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	
	/**
	 * Reads BASE_BUILD_NUMBER from SYSTEMPARAMS. When it is absent, it takes the smallest
	 * PREVIOUS_VERSION among marker rows and stores that value as a string; for example, markers
	 * from 4003 and 4011 store 4003. Returns 0 if anything throws.
	 */
	private static Long getBaseBuildNumber() {
		Long baseBuildNumber = 0L;
		DataSet data = null;
		Connection connection = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "BASE_BUILD_NUMBER", 0,false);

			DataObject dobj = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
			if(dobj.isEmpty()) {
				Row row = new Row("SYSTEMPARAMS");
				row.set("PARAM_NAME", "BASE_BUILD_NUMBER");
				SelectQuery query = new SelectQueryImpl(Table.getTable("UEBADataMigrationInfo"));
				Column col2 = Column.getColumn("UEBADataMigrationInfo", "PREVIOUS_VERSION").minimum();
				col2.setColumnAlias("PREVIOUS_VERSION");
				query.addSelectColumn(col2);
				Criteria crit = new Criteria(Column.getColumn("UEBADataMigrationInfo" ,"OPERATION_TYPE"), MigrationConstants.DataMigration.value, 0);
				query.setCriteria(crit);
				data=null;
				RelationalAPI relApi = RelationalAPI.getInstance();
				connection = relApi.getConnection();
				data = relApi.executeQuery(query, connection);
				// The MIN query gives a single row, and its first column is the base build number.
				data.next();
				baseBuildNumber = data.getLong(1);
				row.set("PARAM_VALUE", baseBuildNumber.toString());
				dobj.addRow(row);
				CommonUtil.getPersistence().add(dobj);
			}else {
				Row row = dobj.getFirstRow("SYSTEMPARAMS");
				baseBuildNumber = Long.parseLong((String)row.get("PARAM_VALUE"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			// Runs on both paths, including when the stored value was found and no query was
			// opened.
			DBUtil.closeDataSetAndConnection(data, connection);
		}
		return baseBuildNumber;
	}
	/**
	 * Blocks the caller, checking every 5 seconds, until no migration is in progress. The first
	 * check may be the one that starts the migration. An interrupt is logged and the wait
	 * continues.
	 */
	public static void checkForDataMigration() {
		try {
			while(getDataMigrationStatus()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					LogWriter.UEBA.log(Level.SEVERE , "Thread interruptedd: Waiting for data migration to complete,  exception{0}" , e);
				}
			}
		}catch(Exception e) {
			LogWriter.UEBA.info(String.format("PatchManager.checkForDataMigration %s",e));
		}
	}
	/**
	 * Returns the in-progress flag. After a failure, dataMigrationFailed stops new threads and the
	 * flag is already cleared, so waiting callers can continue.
	 */
	public static boolean getDataMigrationStatus() {
		try {
			// Starts the migration in the background the first time a pending migration is found
			if(!dataMigrationInProgress && !dataMigrationFailed && hasDataMigration()) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						startMigration();
					}
				};
				// Set before start(): if the thread finished and cleared the flag first, setting
				// it afterwards would leave it true with nothing left to clear it.
				dataMigrationInProgress = true;
				thread.start();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dataMigrationInProgress;
	}
	/**
	 * True only when a marker row exists for the running build with status Start. As a side effect
	 * it loads oldVersion and currVersion. Returns false when there is no row or any error occurs.
	 */
	public static boolean hasDataMigration() {
		try {
			DataObject dobj = getDataMigrationInfo();
			if(dobj.isEmpty()){
				return false;
			}
			Row row = dobj.getFirstRow("UEBADataMigrationInfo");
			oldVersion = (Long)row.get("PREVIOUS_VERSION");
			currVersion = (Long)row.get("CURRENT_VERSION");
			boolean status = (Integer)row.get("OPERATION_STATUS") == MigrationConstants.Start.id;
			return status;	
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Loaded once; later calls return the same object, so changes made to the table by others
	 * after the first load are not seen.
	 */
	private static DataObject getDataMigrationInfo() throws Exception {
		
		if (dataMigrationDobj == null) {

			// A missing or non-numeric product.build_number throws NumberFormatException, which
			// hasDataMigration turns into false.
			Long currentVersion = Long.parseLong(GeneralUtil.getBuildProperty("product.build_number"));
			Criteria criteria = new Criteria(Column.getColumn("UEBADataMigrationInfo", "CURRENT_VERSION"),
					currentVersion, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBADataMigrationInfo", "OPERATION_TYPE"),
					MigrationConstants.DataMigration.value, 0));
			dataMigrationDobj = CommonUtil.getPersistence().get("UEBADataMigrationInfo", criteria);
		}
		
		return dataMigrationDobj;
	}
	

}
