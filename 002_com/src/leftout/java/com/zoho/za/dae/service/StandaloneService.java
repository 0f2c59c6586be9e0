/*
 * Starts and stops the search-node side of the module: snapshot path, node, log indexer and index
 * migration. It can also run alone from main under an optional time limit. init starts the node
 * before the indexer; destroy stops them in the reverse order and then shuts down the cluster
 * executor.
 */
package com.zoho.za.dae.service;

import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.logging.Logger;

public class StandaloneService {
	private static Logger logger = Logger.getLogger(StandaloneService.class.getName());
	public static void init() throws Exception {
		logger.info("StandaloneService Starting ");
		DAEUtils.loadSnapShotPath();
		Node.init();
		// Indexer and migration failures are printed and swallowed, so init still goes on to the
		// dynamic settings.
		try{
			LogIndexer.init();
			LuceneToESManager.manageForAfterPPM();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try {
			// Dynamic settings load on a background thread, so init returns without waiting for
			// them.
			new Thread() {
				public void run() {
					logger.info("Updating dynamic settings");
					UpdateDynamicSettings.loadDynamicSettings(DAEUtils.isChildProduct());
					logger.info("Updating dynamic settings done");
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void destroy() {
		logger.info("StandaloneService destroying...");
		LuceneToESManager.interruptMigration();
		LogIndexer.destroy();
        Node.destroy();
        ESClusterUtil.shutDownExecutorService();
	}
	
	/**
	 * args[0] is a time limit in milliseconds; with no argument or a value of 0 or less, main only
	 * calls init and returns.
	 */
	public static void main(String args[]){
		long startTime = System.currentTimeMillis();
		long timeInterval = 0;
		long timeLimit = 0;
		if(args.length >= 1){
			timeLimit = Long.parseLong(args[0]);
			if(timeLimit > 0){
				timeInterval = 1000;
			}
		}
		logger.info("time Limit:"+timeLimit);
		// The hook runs destroy on any JVM exit, including the System.exit calls below.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					StandaloneService.destroy();
				} catch (Exception e) {
                    e.printStackTrace();
				}
			}
		});
		try{
			logger.info("Starting DAE in Standalone mode");
			init();
			if(timeInterval != 0){
				// The do-while sleeps at least once; the limit is counted from before init, so
				// with "5000" and a 2-second init about three 1-second sleeps follow.
				do{
					Thread.sleep(timeInterval);
				}while((System.currentTimeMillis()-startTime) < timeLimit);
				logger.info("Time limit reached. Shutting down DAE.");
				System.exit(0);
	        }
		}catch(Exception ex){
			ex.printStackTrace();
			System.exit(0);
		}
        
	}

}
