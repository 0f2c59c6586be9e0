/*
 * Runs one scheduled analytics pass: it checks disk space and licensing, records each integrated
 * product's run status in system parameters, then for each integrated product on its latest build
 * repeatedly calls execute until analysis catches up with the current time. execute loads the
 * enabled query mappings for a product, sends ML reports and paged non-ML event batches to a
 * shared thread pool, and waits in turn for the pool, the dumper, risk scoring and alert
 * processing. A single shared instance holds the current operation, the event counter and the
 * status flags. A caller must take the lock through lockCheck before executeTask, which always
 * releases it in its finally block.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.common.api.NotificationMessage;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertProcessorHandler;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.analytics.ml.MLThread;
import com.zoho.za.ueba.server.analytics.ml.MLThreadPool;
import com.zoho.za.ueba.server.analytics.nonml.NonMLThread;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;
import com.zoho.za.ueba.server.risk.riskhandler.RiskCustomization;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide coordinator for the Training and Analyze runs. The operation and flags in its
 * fields are overwritten by each executeTask call.
 */
public class AnalyticsTask {

	/**
	 * Volatile so that the unsynchronized first null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile AnalyticsTask instance = null;
	/**
	 * Taken in lockCheck and released only in executeTask's finally block, so both calls must
	 * happen on the same thread; ReentrantLock.unlock from a thread that does not hold it throws
	 * IllegalMonitorStateException.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	private String operation;
	/**
	 * Replaced with a new pool by each execute call that finds query rows; startNonMLAnalyze
	 * submits to whichever pool the current execute created.
	 */
	private MLThreadPool mlThreadPool;
	/**
	 * Reset to false at the start of each execute and set true once the pool's wait loop has
	 * ended, even if that loop threw.
	 */
	public boolean isMLCompleted=false;

	public static AnalyticsTask getInstance() {
		// double check lock singleton instance
		if (instance == null) {
			synchronized (AnalyticsTask.class) {
				if (instance == null) {
					instance = new AnalyticsTask();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Blocks until the lock is free and always returns true. Holding the class monitor while
	 * waiting also blocks getInstance's synchronized block for any caller that reaches it before
	 * the instance exists.
	 */
	public boolean lockCheck() {
		LogWriter.ML.severe("Inside AnalyticsTask LockCheck in");
		synchronized(AnalyticsTask.class) {
			LogWriter.ML.severe("Inside AnalyticsTask LockCheck before Lock");
			lock.lock();
			LogWriter.ML.severe("Inside AnalyticsTask LockCheck after Lock");
		}
		LogWriter.ML.severe("Outside AnalyticsTask LockCheck out");
		return true;		
	}

	private void lockRelease() {
		LogWriter.ML.severe("AnalyticsTask lock going to release");
		lock.unlock();
		LogWriter.ML.severe("AnalyticsTask lock released");

	}
	
	public boolean isLocked() {
		return lock.isLocked();
	}
	
	public String getOperation() {
		return this.operation;
	}

	/**
	 * Query ids to skip in execute. executeTask replaces it with an empty list on each run, and
	 * nothing in this class adds to it.
	 */
	public static ArrayList<Long> queryList = new ArrayList();

	/**
	 * Reset at the start of executeTask and increased through updateEventsCount; execute snapshots
	 * it to report per-call counts.
	 */
	private long scheduleEventsCount = 0L;    // monitoring	
	private boolean analyzeAndTrain = false; // to ensure mltraining done in analyze condition
	private boolean riskTablesUpdate = false; // set while the risk tables are being updated
	private boolean executeFailed = false; // set when the last execute call ended with an exception
	/**
	 * Called from outside during a run; execute clears the flag at its start and reads it after
	 * the dumper finishes, to decide whether to process count anomalies during Training.
	 */
	public void setAnalyzeAndTrain() {
		this.analyzeAndTrain =true;
	}
	
	  /**
	   * True only while RiskCustomization.updateRiskScoreModule runs at the end of a Training
	   * pass.
	   */
	  public boolean isRiskTablesUpdate() {
	    return riskTablesUpdate;
	  }
	
	/**
	 * Entry point for a pass with operation "Training" or "Analyze" (compared case-insensitively
	 * in most places). Any exception is logged and swallowed, and the finally block releases the
	 * lock on every path, including the early return after the disk space check.
	 */
	@SuppressWarnings("deprecation")
	public void executeTask(String operation, boolean isSchedule) {
		//Clear query list
		queryList = new ArrayList();
		
		// The Redis flag passed to the ML engine is refreshed on every run, so a server that goes
		// down or comes back takes effect on the next pass.
		if(RedisUtil.checkServerStatus()) {
			AnomalyAnalyser.setMLProperty("ENABLE_REDIS", "true");
		}else {
			AnomalyAnalyser.setMLProperty("ENABLE_REDIS", "false");
		}
		
		try {
			if(ESUtil.spaceCheck()){
				NotificationMessage.addNotificationMsg("ads.notification_center.disk_cleanup_manual_message","danger");
				LogWriter.ML.severe("AnalyticsTask.executeTask()- spaceCheck error.");
				return;
			}
			
			// The start time is taken after the disk check, so the EPS figure at the end covers
			// only the licensed work.
			scheduleEventsCount = 0;//monitoring
			long startTime = System.currentTimeMillis();
			LogWriter.ML.fine("Schedule Start time : "+ GeneralUtil.millisToTime(startTime));
			this.operation = operation;

			//Check executable
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			// The subscription type is stored in a static field that other code may read after
			// this pass.
			ProductSubscriptionInfo.subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			int daysToExpire = LicenseUtil.getDaysToExpire(licenseDetails);
			boolean isProductIntegratedToLog360 = CommonUtil.isProductIntegrated("ManageEngine Log360");

			// The full fetch path runs for any edition other than Free, except Standard with a
			// days-to-expire value of -1. Those two cases only record product run statuses in the
			// else branch.
			if(ProductSubscriptionInfo.subscriptionType != EditionType.Free.ordinal() && 
					((ProductSubscriptionInfo.subscriptionType != EditionType.Standard.ordinal()) || (daysToExpire != -1))) {
				// Without the outer integration nothing is fetched. The product run status is
				// refreshed, and a down-time mail is sent when it is not running.
				if(isProductIntegratedToLog360) {
					boolean runStatus = Boolean.parseBoolean(ProductUtil.getProductSatus("ManageEngine Log360").get("runStatus").toString());
					if( runStatus == false) {
						LogWriter.GENERAL.info("LOG360 not running");
						ProductUtil.sendProductDownTimeMail("ManageEngine Log360");
						GeneralUtil.updateSystemParams("LOG360_RUN_STATUS", "false");
					}else {
						GeneralUtil.updateSystemParams("LOG360_RUN_STATUS", "true");
					}

					// Each integrated product is scheduled on its own, in a fixed order. An
					// exception from one call aborts the remaining products through the outer
					// catch.
					boolean isELAProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine EventLog Analyzer");
					boolean isADAPProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine ADAudit Plus");
					boolean isCSProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine Cloud Security Plus");
					if(isELAProductIntegrated) {
						LogWriter.ML.fine(" running ELA reporting schedule ");
						performProductBasedSchedule(isSchedule, "ManageEngine EventLog Analyzer","ELA_RUN_STATUS", ProductConstants.PRODUCT_ID_ME_ELA);
					}else {
						LogWriter.GENERAL.info("Skipping operation since ELA not integrated: "+ this.operation);
					}
					if(isADAPProductIntegrated) {
						LogWriter.ML.fine(" running ADAP reporting schedule ");
						performProductBasedSchedule(isSchedule, "ManageEngine ADAudit Plus","ADAP_RUN_STATUS", ProductConstants.PRODUCT_ID_ME_ADAP);
					}else {
						LogWriter.GENERAL.info("Skipping operation since ADAP not integrated: "+ this.operation);
					}
					if(isCSProductIntegrated) {
						LogWriter.ML.fine(" running CSP reporting schedule ");
						performProductBasedSchedule(isSchedule, "ManageEngine Cloud Security Plus","CSP_RUN_STATUS", ProductConstants.PRODUCT_ID_ME_CSP);
					}else {
						LogWriter.GENERAL.info("Skipping operation since CSP not integrated: "+ this.operation);
					}

					// Deleting the retrain, count and inner-model indices asynchronously happens
					// after all products have trained; a failure here is logged and does not stop
					// the counter updates below.
					try {
						if (operation.equalsIgnoreCase("Training")) {
								LogWriter.ML.info("delete raw index in ES");
								ESIndexer.deleteIndexAsync("ueba_retraindata_*");

								LogWriter.ML.info("delete count index in ES");
								ESIndexer.deleteIndexAsync("ueba_countdata_*");

								LogWriter.ML.info("delete count index - inner model -> frequency map");
								ESIndexer.deleteIndexAsync("ueba_innermdlids_*");
								
								// delete all old generated simple count profile indices
								Dumper.deleteSeasonalCountIndices();
						}
					} catch (Exception exc) {
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exc));
					}

					if(this.operation.equalsIgnoreCase("Analyze")) {
						int lastHourInMinutes = 0;
						String lastScheduleInMinutes = GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR");
						String lastTraingCountString = GeneralUtil.getSysParams("LAST_TRAINING_COUNT"); 

						// The training count is bumped from 0 to 1 only on the very first Analyze,
						// when no schedule hour has been stored yet.
						if(lastScheduleInMinutes.equalsIgnoreCase("") && lastTraingCountString.equalsIgnoreCase("0")) {
							int lastTrainingCount = Integer.parseInt(lastTraingCountString);
							++lastTrainingCount;
							GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT", Integer.toString(lastTrainingCount));
							lastTrainingCount = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
							LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+lastTrainingCount+". For Operation: Analyze");
						}

						// LAST_SCHEDULE_HOUR cycles through 60..1440 in steps of 60: a stored
						// "180" becomes 240, while an empty value or "1440" restarts at 0 and
						// becomes 60. It is written after the products ran, so execute saw the
						// previous value and added the same 60.
						if(!lastScheduleInMinutes.equals("") && !lastScheduleInMinutes.equals("1440")) {
							lastHourInMinutes = Integer.parseInt(lastScheduleInMinutes);	
						}
						int currentHourInMinutes = (lastHourInMinutes + 60);
						GeneralUtil.updateSystemParams("LAST_SCHEDULE_HOUR", Integer.toString(currentHourInMinutes));

						LogWriter.ML.info("Update count based anomaly based on schedule count");
						LogWriter.ML.info("delete document in inner model -> frequency map index");

					}else if(this.operation.equalsIgnoreCase("Training")) {
						// When CHECK_CASES is "true" and the fetch status holds, the training
						// count is forced to 1 and CHECK_CASES is cleared; otherwise the count is
						// incremented, with an empty value treated as 0.
						String checkCases = GeneralUtil.getSysParams("CHECK_CASES");
						if(!checkCases.equalsIgnoreCase("") && Boolean.parseBoolean(checkCases) && ProductUtil.getELAFetchStatus() ) {
							GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT", String.valueOf(1));
							int lastTrainingCount = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
							LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+lastTrainingCount+". For Operation: Training with events");
							GeneralUtil.updateSystemParams("CHECK_CASES", "false");
							LogWriter.GENERAL.info("In AnalyticsTask, Upadating system params: CHECK_CASES");
						}else {
							String lastTraingCountString = GeneralUtil.getSysParams("LAST_TRAINING_COUNT");
							int lastTrainingCount = 0;
							if(!lastTraingCountString.equals("")) {
								lastTrainingCount = Integer.parseInt(lastTraingCountString);
							}
							++lastTrainingCount;
							GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT", Integer.toString(lastTrainingCount));
							lastTrainingCount = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
							LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+lastTrainingCount+". For Operation: Training");
						}
					}	
				}else {
					LogWriter.GENERAL.info("Skipping operation since LOG360 not integrated: "+ this.operation);
				}

			}
			else {
				// Unlicensed path: only run statuses are recorded, and no execute call or counter
				// update happens.
				if(isProductIntegratedToLog360) {
					boolean runStatus = Boolean.parseBoolean(ProductUtil.getProductSatus("ManageEngine Log360").get("runStatus").toString());
					if( runStatus == false) {
						LogWriter.GENERAL.info("LOG360 not running");
						ProductUtil.sendProductDownTimeMail("ManageEngine Log360");
						GeneralUtil.updateSystemParams("LOG360_RUN_STATUS", "false");
					}else {
						GeneralUtil.updateSystemParams("LOG360_RUN_STATUS", "true");
					}

					boolean isELAProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine EventLog Analyzer");
					boolean isADAPProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine ADAudit Plus");
					boolean isCSProductIntegrated = CommonUtil.isProductIntegrated("ManageEngine Cloud Security Plus");

					if(isELAProductIntegrated) {
						JSONObject prodStatus = ProductUtil.getProductSatus("ManageEngine EventLog Analyzer"); 
						if( Boolean.parseBoolean(prodStatus.get("runStatus").toString()) == true) {
							GeneralUtil.updateSystemParams("ELA_RUN_STATUS", "true");
						}else {
							LogWriter.GENERAL.info("ELA not running");
							GeneralUtil.updateSystemParams("ELA_RUN_STATUS", "false");
						}
					}
					if(isADAPProductIntegrated) {
						JSONObject prodStatus = ProductUtil.getProductSatus("ManageEngine ADAudit Plus");
						if( Boolean.parseBoolean(prodStatus.get("runStatus").toString()) == true ) {
							GeneralUtil.updateSystemParams("ADAP_RUN_STATUS", "true");
						}else {
							LogWriter.GENERAL.info("ADAP not running");
							GeneralUtil.updateSystemParams("ADAP_RUN_STATUS", "false");
						}
					}
					if(isCSProductIntegrated) {
						JSONObject prodStatus = ProductUtil.getProductSatus("ManageEngine Cloud Security Plus");
						if( Boolean.parseBoolean(prodStatus.get("runStatus").toString()) == true ) {
							GeneralUtil.updateSystemParams("CSP_RUN_STATUS", "true");
						}else {
							LogWriter.GENERAL.info("CSP not running");
							GeneralUtil.updateSystemParams("CSP_RUN_STATUS", "false");
						}
					}
				}
				LogWriter.ML.info("Free license or license expired... So skipping fetch from ELA");
			}

			// The flag brackets the risk table update for readers of isRiskTablesUpdate; it runs
			// after the license branches, whatever edition is active.
			if(this.operation.equalsIgnoreCase("Training")) {
			   riskTablesUpdate = true;
			   RiskCustomization.updateRiskScoreModule(); 
			   riskTablesUpdate = false;
			}
			
			long endTime = System.currentTimeMillis();
			LogWriter.ML.info("Schedule End time : "+ GeneralUtil.millisToTime(endTime));
			LogWriter.ML.info("Total time taken : "+ (endTime - startTime) + " ms");
			LogWriter.ML.info("Events count of schedule : "+ scheduleEventsCount);
			// Math.max avoids division by zero; for example, 5000 events over 2500 ms gives an EPS
			// of 2000.
			LogWriter.ML.info("EPS " + (scheduleEventsCount*1000)/Math.max(endTime - startTime, 1L));
		} catch (Exception e) {
			LogWriter.ML.info("Exception in AnalyticsTask, lockStatus -> " + isLocked());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			LogWriter.ML.info("Finally block - AnalyticsTask before release, lockStatus -> " + isLocked());
			lockRelease();
			LogWriter.ML.info("Finally block - AnalyticsTask after release, lockStatus -> " + isLocked());
		}
	}

	/**
	 * Runs a product's schedule only when its status reports both runStatus and latestBuild as
	 * true. A non-numeric LAST_TRAINING_COUNT makes parseInt throw, and the exception reaches
	 * executeTask's catch.
	 */
	private void performProductBasedSchedule(boolean isSchedule, String productName, String sysParams, int productID) throws Exception {
		JSONObject prodStatus = ProductUtil.getProductSatus(productName); 
		// The product's status parameter is written before the build check, so it is "true" even
		// when an older build is skipped.
		if( Boolean.parseBoolean(prodStatus.get("runStatus").toString()) == true) {
			GeneralUtil.updateSystemParams(sysParams, "true");
			if( Boolean.parseBoolean(prodStatus.get("latestBuild").toString()) == true) {
				if(productID == ProductConstants.PRODUCT_ID_ME_ELA) GeneralUtil.updateSystemParams("ELA_UPGRADE_STATUS", "true");

				LogWriter.ML.info("Going to start : "+this.operation);

				int lastTrainingCount = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
				LogWriter.ML.fine("LAST_TRAINING_COUNTin executeTask is: "+lastTrainingCount);
				// A stored -1 is normalized to 0 before any execute call.
				if (lastTrainingCount == -1) {
					GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT", "0");
					lastTrainingCount = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
					LogWriter.ML.fine("Update LAST_TRAINING_COUNT to: "+lastTrainingCount+" in Analytics task for operation: "+this.operation);
				}
				
				Long lastAnalyze;
				do { // repeats until analyze reaches current time
					LogWriter.ML.info("Calling execute for "+this.operation);
					execute(isSchedule, productID);
				      // Training performs exactly one execute per product, whatever the last
				      // analyze time is.
				      if(this.operation.equalsIgnoreCase("Training"))
				        return; // return immediately if trainng executed
					lastAnalyze = AnalyticsUtil.getLastAnalyzetime(productID);
					// A failed execute stops the catch-up loop so that a persistent error cannot
					// repeat it forever.
					if(executeFailed) {
						break;
					}
					LogWriter.ML.info("Checking wheather analyze completed till current time. LastAnalyzeTime:"+GeneralUtil.millisToTime(lastAnalyze)+" currentTime:"+GeneralUtil.millisToTime(System.currentTimeMillis()));
					int noOfHours = Integer.parseInt(GeneralUtil.getSysParams("ANALYZE_HOURS"));
					// The loop stops when no analyze time exists (-1) or the next window would end
					// in the future. With ANALYZE_HOURS 1 and now 12:30, a last analyze time of
					// 10:00 repeats (11:00 < 12:30), while 12:00 stops (13:00 > 12:30).
					if(lastAnalyze == -1 || ((lastAnalyze + (noOfHours*60*60*1000L ))>System.currentTimeMillis())) {
						break;
					}
				}while (true); 
				LogWriter.ML.info("Future time for analyze : "+GeneralUtil.millisToTime(lastAnalyze));
			}else {
				LogWriter.ML.info(productName +" has older build number. Hence skipping operation: "+ this.operation);
				if(productID == ProductConstants.PRODUCT_ID_ME_ELA) GeneralUtil.updateSystemParams("ELA_UPGRADE_STATUS", "false");
			}
		}else {
			LogWriter.ML.info("Skipping operation since "+productName+" not running: "+ this.operation);
			GeneralUtil.updateSystemParams(sysParams, "false");
			ProductUtil.sendProductDownTimeMail(productName);
		}
	}

	  /**
	   * Accumulates into the pass-wide counter; execute subtracts its snapshot to log per-call
	   * figures.
	   */
	  public void updateEventsCount(long eventsCount) {
            this.scheduleEventsCount += eventsCount;
        }

	/**
	 * One fetch-and-process cycle for a product. Failures inside the task loop or the dumper stage
	 * are logged only, while any other exception sets executeFailed, which ends
	 * performProductBasedSchedule's loop.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(boolean isSchedule, int productID) {
		long startTime = 0L;
	      long prevEventsCount = scheduleEventsCount;
	      executeFailed = false;
	      analyzeAndTrain = false;
		try {
			startTime = System.currentTimeMillis();
			LogWriter.ML.info("Schedule execute Start time : "+ GeneralUtil.millisToTime(startTime) + " for productID:"+productID);

			isMLCompleted = false;//Initializing to false everytime

			Map<String,Object> productAnalyticsConf = AnalyticsUtil.getAnalyticsConfigurations(productID);

			// Selects the enabled mappings of this product. For Analyze, it also adds a condition
			// comparing LAST_ANALYZE_TIME with the start of the current hour.
			Criteria crit = new Criteria(Column.getColumn("QueryMapping","PRODUCT_ID"),productID,0);
			crit = crit.and(new Criteria(Column.getColumn("QueryMapping","REPORT_ENABLED"),true,0));
			if(this.operation.equals("Analyze")) {
				crit = crit.and(Column.getColumn("QueryMapping","LAST_ANALYZE_TIME"),DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis()),7);
			}
			
			DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);

			if(!dobj.isEmpty()) {
				Iterator iter = dobj.getRows("QueryMapping");

				// The pool and the downstream handlers are started only when there are rows, so an
				// empty result skips all waiting below.
				mlThreadPool = new MLThreadPool(5);

				// These handlers are started before any task is submitted and shut down in order
				// after the pool and the dumper have finished.
				Dumper.initiateQueueMonitoring();
				AnomalyHandler.getInstance().initiateAnomalyHandling();
				AlertProfileManager.getInstance().populateAlertProfileInstance();
				AlertProcessorHandler.initiateAlertProcess();
				
				try {
					while (iter.hasNext()) {
						Row row = (Row) iter.next();

						Long queryId = Long.parseLong(row.get("QUERY_ID").toString());

						// Rows whose query id is in queryList are skipped for this pass.
						if(queryList.size() > 0 && queryList.contains(queryId)) {
							LogWriter.ML.info("Skipping execution since fetch not completed in the component for query: "+queryId);
							continue;
						}

						// Product configuration is copied first, so a row column with the same
						// name overrides it.
						Map<String,Object> predefinedReport =new HashMap<String, Object>();
						predefinedReport.putAll(productAnalyticsConf);
						
						List<String> columnList = row.getColumns();
						for(Object object: columnList) {
							predefinedReport.put(object.toString(),  row.get(object.toString()));
							LogWriter.ML.fine(object.toString()+": "+row.get(object.toString()));
						}

						// IS_ML must be non-null, since unboxing a null Boolean throws and ends
						// the row loop. ML rows are submitted only for Analyze (training flag
						// false) or Training (flag true).
						if((Boolean) row.get("IS_ML")) {
							if(this.operation.equalsIgnoreCase("Analyze")) {
								MLThread mlThread = new MLThread(predefinedReport,false,isSchedule, productID ); 
								mlThreadPool.runTask(mlThread);
							}
							else if(this.operation.equalsIgnoreCase("Training")) {
								MLThread mlThread = new MLThread(predefinedReport,true,isSchedule, productID ); 
								mlThreadPool.runTask(mlThread);
							}
						} else {
							// Non-ML reports are skipped during training
							if(this.operation.equalsIgnoreCase("Training")) continue; 
							// Non-ML rows are fetched here on the calling thread; their processing
							// runs on the same pool.
							startNonMLAnalyze(predefinedReport);
						}
					}


					//wait for all MLTHread to finish execution before persistence
					mlThreadPool.shutDown();
					LogWriter.ML.info("Waiting for mlThreadPool started");
					// Polls every 3 seconds until shutDown has drained all ML and non-ML tasks; an
					// interrupt is logged and the wait continues.
					while (!mlThreadPool.isTerminated()) {
						try {
							Thread.sleep(3000);
							LogWriter.ML.info("Waiting for mlThreadPool - "+ mlThreadPool.getQueueInfo().toString());
						} catch (InterruptedException e) {
							LogWriter.ML.info("mlThreadPool InterruptedException");
						}
					}
					LogWriter.ML.info("Waiting for mlThreadPool completed and DBServerUtil.dataObject reset");
				} catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}

				isMLCompleted = true;

				try {
					LogWriter.ML.info("Waiting for Dumper module started");
					// Waits until the dumper has written out all queued anomalies, polling every 3
					// seconds.
					while (!Dumper.checkDumpStatus()) {
						LogWriter.ML.info("Waiting for Dumper module");
						Thread.sleep(3000);
					}
					LogWriter.ML.info("Waiting for Dumper module completed");
					 
					// Count and seasonal anomalies are processed for Analyze, or for Training when
					// setAnalyzeAndTrain was called during this run.
					if (this.operation.equalsIgnoreCase("Analyze") || analyzeAndTrain ) {
						int lastHourInMinutes = 0;  
						String lastScheduleInMinutes = GeneralUtil.getSysParams("LAST_SCHEDULE_HOUR");
						if(!lastScheduleInMinutes.equals("") && !lastScheduleInMinutes.equals("1440")) {
							lastHourInMinutes = Integer.parseInt(lastScheduleInMinutes);
						}
						// For example, a stored LAST_SCHEDULE_HOUR of "180" gives 240 minutes, so
						// hour 4 is passed to hourToFrequencyList.
						int currentHourInMinutes = lastHourInMinutes + 60;
						Dumper.copyCountAnomalies(GeneralUtil.hourToFrequencyList(currentHourInMinutes/60)); // count base anomalies
						LogWriter.ML.info("Going to process Seasonal Count Anomalies");
						Dumper.processSeasonalCounts(); // seasonal base anomalies
					}
				} catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}

				// Document ids are saved and anomaly alerting is stopped before the anomaly
				// handler is told processing is finished, so risk scoring starts from complete
				// data.
				EsIndices.updateDocumentIdsDO();
				AlertProcessorHandler.stopAlertAnomalyProcessor();
				LogWriter.DUMPER.info("Calling storeCards...");
				AnomalyHandler.getInstance().anomProcessFinished();

				LogWriter.ML.info("Waiting for Risk Scoring module started");
				// Polls every 5 seconds; an interrupt here reaches the outer catch and marks the
				// execute as failed.
				while (!AnomalyHandler.getInstance().getRiskCompletionStatus()) {
					LogWriter.ML.info("Waiting for Risk Scoring module");
					Thread.sleep(5000);
				}
				LogWriter.ML.info("Waiting for Risk Scoring module completed");

				// Card alerts run only after risk scoring has completed, then the alert process is
				// stopped.
				AlertProcessorHandler.doCardAlertProcess();
				
				AlertProcessorHandler.stopAlertProcess();

			}else {
				LogWriter.ML.info("Future analyze time for all reports");
			}
		} catch (Exception e) {
			executeFailed = true;
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		long endTime  = System.currentTimeMillis() + 1;// extra 1 ms to avoid divide by zero in the EPS calculation
		LogWriter.ML.info("Schedule execute End time : "+ GeneralUtil.millisToTime(endTime));
		LogWriter.ML.info("Schedule execute Total time taken : "+ (endTime - startTime) + " ms"); // +1 is for only eps calculation to avoid divide by 0
		LogWriter.ML.info("Schedule execute Events count of schedule : "+ (scheduleEventsCount - prevEventsCount));
		// For example, 3000 events with a start 1499 ms before the raw end time gives
		// 3000*1000/1500 = 2000 EPS.
		LogWriter.ML.info("Schedule EPS " + ((scheduleEventsCount - prevEventsCount)*1000)/(endTime - startTime));
	}

	/*NonML execution method start here*/
	private void startNonMLAnalyze(Map predefinedReport) {
		
		// Fetches one non-ML report's events between its last processed time and the start of the
		// current hour in pages of at most 10000, submitting each page as a NonMLThread. Any
		// failure is logged and only this report is skipped.
		LogWriter.ML.info("startNonMLAnalyze Fetching data for analyze started");
		try {
			//Fetch Anlyze data
			long endTime = System.currentTimeMillis();//Point of time before fetching data in which all evnets are inclusive
			// The end point is captured before the fetch, so events that arrive during it fall
			// into the next window.
			long startTime = AnalyticsUtil.getLastEventTime(predefinedReport.get("SUB_CATEGORY_ID"));						

			long lastanalyzeTime = Long.parseLong(predefinedReport.get("LAST_ANALYZE_TIME").toString());
			if(lastanalyzeTime > startTime) {//use the later of last event time and last analyze time
				startTime = lastanalyzeTime;
			}

			// The two-hour fallback uses the unrounded current time: at 10:25 the window becomes
			// 08:25 to 10:00 after rounding.
			if(startTime == -1) {//no earlier time available
				startTime = endTime - 2*60*60*1000;//two hours before
			}
                        
			// Rounding the end down to the hour makes each window close on an hour boundary.
			endTime = DateTimeOpertionsUtil.floorRoundOfHour(endTime);
			if(startTime == endTime) {//Lastevent and currenttime may be same for devies
				LogWriter.ML.info("startNonMLAnalyze Anlyze start and end time are equal");
				return;
			}
			if(endTime > System.currentTimeMillis()) {
				LogWriter.ML.info("Analyze end time is in future...");
				return;//return from here if data is not yet ready
			}

			LogWriter.ML.info("startNonMLAnalyze Fetch data for Anlyze StartTime:"+GeneralUtil.millisToTime(startTime)+" EndTime:"+GeneralUtil.millisToTime(endTime));

			boolean isAsc = true;
			int fetchCnt = 0;
			int fetchFrom = 0;
			String addCriteria = "";
			Properties eventProps = new Properties();
			eventProps.put("reportName", URLEncoder.encode(predefinedReport.get("REPORT_NAME").toString(), "UTF-8"));
			eventProps.put("grpName", URLEncoder.encode(predefinedReport.get("GROUP_NAME").toString(), "UTF-8"));
			eventProps.put("formatName", URLEncoder.encode(predefinedReport.get("FORMAT_NAME").toString(), "UTF-8"));
			eventProps.put("addCriteria", URLEncoder.encode(addCriteria, "UTF-8"));//Additional criteria for fetching the events seperated by comma. It has to be encoded.
			eventProps.put("isAsc", URLEncoder.encode(Boolean.toString(isAsc), "UTF-8"));
			// The start is sent as startTime+1 so that the event at the previous boundary is not
			// fetched again. This first request has size 0 and only reads the total count.
			eventProps.put("startTime", URLEncoder.encode(Long.toString(startTime+1), "UTF-8"));
			eventProps.put("endTime", URLEncoder.encode(Long.toString(endTime), "UTF-8"));
			eventProps.put("fromValue", URLEncoder.encode(Integer.toString(fetchFrom), "UTF-8"));
			eventProps.put("size", URLEncoder.encode(Integer.toString(fetchCnt), "UTF-8"));
			eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));

			String cntValue = RestAPIUtil.executeWithRetry(ProductConstants.PRODUCT_ID_ME_ELA, "UEBA_FETCH", eventProps);
			LogWriter.ML.info("startNonMLAnalyze events count: "+cntValue);
			JSONArray cntArray = new JSONArray(cntValue);
			if(cntArray.length() > 0) {
				JSONObject cntObj = cntArray.getJSONObject(0);
				// Pages are taken in order: a count of 25000 gives sizes 10000, 10000 and 5000 at
				// offsets 0, 10000 and 20000.
				int totalEventsCnt = Integer.parseInt(cntObj.getString("Count"));
				while(totalEventsCnt > 0) {
					int loop = 0;
					if(totalEventsCnt <= 10000) {
						fetchCnt = totalEventsCnt;
					}else {
						fetchCnt = 10000;
					}

					// These paging values are digit strings, so they are put without encoding.
					eventProps.put("fromValue", Integer.toString(fetchFrom));
					eventProps.put("size", Integer.toString(fetchCnt));
					eventProps.put("scrollTime", URLEncoder.encode(Long.toString(1), "UTF-8"));
					String response = RestAPIUtil.executeWithRetry(ProductConstants.PRODUCT_ID_ME_ELA, "UEBA_FETCH", eventProps);
					JSONArray eventsArray = new JSONArray(response);

					List<Event> eventsList = new ArrayList();
					// Each event field is stored as its string form.
					for(loop = 0; loop < eventsArray.length(); loop++) {
						JSONObject eventObj = eventsArray.getJSONObject(loop);

						Event event = new Event();
						Iterator<String> keysItr = eventObj.keys();
						while(keysItr.hasNext()) {
							String key = keysItr.next();

							event.put(key, eventObj.get(key).toString());
						}
						eventsList.add(event);
					}

					// The last event's TIME marks how far a page reaches, and the final page uses
					// endTime. An empty page makes get(-1) throw, which ends this report's fetch
					// through the catch.
					long lasteventtime = Long.parseLong((String) eventsList.get(eventsList.size()-1).get("TIME"));
					if( (totalEventsCnt - fetchCnt) <= 0) {
						lasteventtime = endTime;
					}

					// SUB_CATEGORY_ID must be a Long here, or the cast throws.
					NonMLThread nonMLThread = new NonMLThread(eventsList, ((Long) predefinedReport.get("SUB_CATEGORY_ID")).intValue(), lasteventtime, true); 
					mlThreadPool.runTask(nonMLThread);

					// The remaining count and offset advance by the requested size, not by the
					// number of events returned.
					totalEventsCnt -= fetchCnt;
					fetchFrom += fetchCnt;
				}
			}

			//If there is no events and startTime and endTime are not equal update the LAST_ANALYZE_TIME 
			if(fetchFrom == 0) {
				// With nothing fetched, LAST_ANALYZE_TIME is moved to the window end so that the
				// next pass starts from there.
				AnalyticsUtil.updateTime(Integer.parseInt(predefinedReport.get("SUB_CATEGORY_ID").toString()), "LAST_ANALYZE_TIME", endTime);			
			}
			LogWriter.ML.info("startNonMLAnalyze Fetching data for analyze ended: "+ fetchFrom);
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}
}
