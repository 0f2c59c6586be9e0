/*
 * Starts and stops the alert pipeline as a whole. Startup initialises the anomaly processor, then
 * AlertProcessor (which creates its queue), then the notification settings. It then starts
 * AlertProcessor before the anomaly processor. Shutdown stops the anomaly processor first and
 * AlertProcessor after it.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.notification.NotificationSettings;

public class AlertProcessorHandler {

	public static void initiateAlertProcess() {
		AlertAnomalyProcessor.getInstance().initProcessor();
		AlertProcessor.getInstance().init();
		NotificationSettings.getInstance().init();
		AlertProcessor.getInstance().startProcessing();
		AlertAnomalyProcessor.getInstance().startProcessing();
	}

	/*
     * Parses card evaluation details to create card alerts
     */
	public static void doCardAlertProcess() {
		AlertCardParser.parseCards();
	}
	/**
	 * Checks every 100 ms with no time limit, so it blocks until the processor reports completion.
	 */
	public static void stopAlertAnomalyProcessor() {
		LogWriter.ALERT.info("stopAlertAnomalyProcessor called");
		AlertAnomalyProcessor processor= AlertAnomalyProcessor.getInstance();
		processor.stopProcessing();
		while(!processor.isProcessCompleted()) {
			try {
				Thread.sleep(100);
				LogWriter.ALERT.info("Waiting for AlertAnomalyProcessor module to complete");
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		LogWriter.ALERT.info("stopAlertAnomalyProcessor completed");
	}
	/**
	 * Returns only after AlertProcessor's worker has emptied its queue and flushed the indexer.
	 */
	public static void stopAlertProcessor() {
		LogWriter.ALERT.info("stopAlertProcessor called");
		AlertProcessor processor= AlertProcessor.getInstance();
		processor.stopProcessing();
		while(!processor.isProcessCompleted()) {
			try {
				Thread.sleep(100);
				LogWriter.ALERT.info("Waiting for AlertProcessor module to complete");
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		LogWriter.ALERT.info("stopAlertProcessor completed");
	}
	public static void stopAlertProcess() {
		stopAlertAnomalyProcessor();
		stopAlertProcessor();
	}

	
}
