/*
 * Buffers alerts in a bounded queue and handles them on one background thread. Each batch is
 * drained, every alert in it is dumped, and the batch is then passed as an AlertActionProcessor to
 * a single-thread pool. init must run before addAlert or startProcessing, because it creates the
 * queue. stopProcessing only sets a flag; the worker acts on it once the queue is empty, then
 * flushes the indexer and marks itself completed.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.general.SingletonThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class AlertProcessor {
	private static volatile AlertProcessor instance=null;
	
	private ArrayBlockingQueue<AlertMap> alertQueue;
	private AtomicBoolean isAlertProcessorCompleted= new AtomicBoolean(false);
	private AtomicBoolean stopSignal = new AtomicBoolean(false);
	public static AlertProcessor getInstance() {
		if(instance==null) {
			instance=new AlertProcessor();
		}
		return instance;
	}
	/**
	 * Loads the alert macros once, when the first instance is created.
	 */
	private AlertProcessor() {
		AlertUtil.populateAlertMacros();
		
	}
	public void init() {
		LogWriter.ALERT.info("AlertProcessor initiated");
		stopSignal.set(false);
		// With a capacity of 1000, addAlert blocks its caller while the queue is full.
		alertQueue = new ArrayBlockingQueue<AlertMap>(1000);
	}
	public void startProcessing() {
		LogWriter.ALERT.info("AlertProcessor startProcessing");
		isAlertProcessorCompleted.set(false);
		new Thread(() ->
		{
			SingletonThreadPool threadPool = SingletonThreadPool.getInstance("AlertActionProcessor", 1);
			while(true) {
				if(!alertQueue.isEmpty()) {
					List<AlertMap> alertMapList = new ArrayList<AlertMap>();

					alertQueue.drainTo(alertMapList);
					for(AlertMap alertMap: alertMapList) {
						AlertDumper.dump(alertMap);
					}
					AlertActionProcessor processor = new AlertActionProcessor(alertMapList);
					threadPool.runTask(processor);
				}else {
					// Reached only when the queue is empty, so alerts queued before the stop are
					// still drained first.
					if(stopSignal.get()) {
						AlertDumper.flushBulkProcessor();
						isAlertProcessorCompleted.set(true);
						LogWriter.ALERT.log(Level.INFO, "AlertProcessor completed. Dumped Alerts count : {0}", Long.valueOf(AlertDumper.dumpedAlertsCount.getAndSet(0)));
						return;
					}else {
						try {
							// While idle, the worker checks the queue every 100 ms.
							Thread.sleep(100);		
						} catch (Exception e) {
							LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
						}
					}
				}
			}

		}).start();
	}
	/**
	 * After destroy the queue is null; the resulting exception is logged rather than thrown.
	 */
	public void addAlert(AlertMap alertMap) {
		try {
			alertQueue.put(alertMap);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
    public void stopProcessing() {
    	stopSignal.set(true);
    }
       
    public boolean isProcessCompleted() {
    	return isAlertProcessorCompleted.get();
    }

	public void destroy() {
		alertQueue = null;
	}
}
