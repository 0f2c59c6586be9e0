/*
 * Service lifecycle hooks for the UEBA module. start launches a usage-tracking thread and a
 * background Elasticsearch start, registers collections, and initializes alert profiles and
 * notification settings. It then configures the ML module, either on a separate thread after Redis
 * is set up or inline without Redis, depending on RedisUtil.bit32ProdArchitecture. stop shuts down
 * tracking and Elasticsearch, and shuts down Redis only under that same flag; create and destroy
 * only log.
 */
package com.zoho.za.ueba.startup.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.Starter;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.io.File;
import java.util.logging.Logger;

public class UEBAService implements Service{

	private static final Logger LOGGER = Logger.getLogger(UEBAService.class.getName());

	@Override
	public void create(DataObject daDo) {
		LOGGER.info("Creating Log360 UEBA ...");
	}

	@Override
	public void destroy() {
		LOGGER.info("Destroying Log360 UEBA ...");
	}

	@Override
	public void start() {
		try{
			LOGGER.info("Starting Log360 UEBA ...");
			String homeDir = System.getProperty("server.home");
			String confDir = homeDir+File.separator+"conf";
			METrack metrack = new METrack(confDir, homeDir, "mickeylite", null);
			Thread metrackThread = new Thread(metrack);
			metrackThread.start();

			Starter starter = new Starter();
			// Start Elasticsearch server in local
			new Thread(ESUtil::startElasticsearch).start();

			CollectionManager.getInstance().register();

			// Only the singleton's construction is wanted here, so the returned instance is
			// discarded.
			AlertProfileManager.getInstance(); //initialization

			NotificationSettings.getInstance().init();

	     // When the flag is false, Redis configuration, server start, ML configuration and the
	     // memory policy all run in that order on one background thread, so configureMLModule only
	     // runs once startServer has returned.
	     if(!RedisUtil.bit32ProdArchitecture) {
			new Thread(){
				public void run() {
					try {
						RedisUtil.initializeRedisConfigurations();
						RedisUtil.startServer();
						starter.configureMLModule();
						// Caps Redis memory at 512mb and evicts with the allkeys-lfu policy once
						// that limit is reached.
						RedisUtil.setMaxMemory("512mb", "allkeys-lfu");// No I18N
						RedisUtil.reWrite();
					} catch (Exception e) {
						// A failure here is only logged and skips the remaining Redis steps,
						// without affecting the rest of start.
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
				}
			}.start();
	    }else {
	    	starter.configureMLModule();
	    }
		}catch(Exception e) {
			// Any earlier failure skips the remaining startup steps, and it is logged rather than
			// rethrown, so start still returns normally.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	@Override
	public void stop() {
		LOGGER.info("Stopping Log360 UEBA...");
		METrack.shutdown();
		ESUtil.stopElasticsearch();
		if(!RedisUtil.bit32ProdArchitecture) {
		RedisUtil.checkAndShutdownIfAlreadyRunning();
		}
	}

}
