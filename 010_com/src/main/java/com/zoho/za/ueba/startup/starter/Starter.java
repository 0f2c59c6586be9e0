/*
 * Servlet context listener that reads two system flags into AppData and loads license data, then
 * checks for data migration on a background thread. On a cold start it also fills the I18N
 * key-value table, the RSC client columns and the product settings. Each first initialization then
 * clears the stored date-range parameters and starts a background scan for unindexed Elasticsearch
 * templates. A static flag makes these steps run at most once per loaded class, and
 * contextDestroyed does nothing.
 */
package com.zoho.za.ueba.startup.starter;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESTemplateIndexer;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.I18NKeyValuesHandler;
import com.zoho.za.ueba.server.risk.riskhandler.RiskCustomization;
import com.zoho.za.ueba.startup.patch.PatchManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Runs the one-time application initialization when the web context starts
 *
 */
public class Starter implements ServletContextListener {

	/**
	 * The flag is set before any step runs, so a failure partway through still keeps later context
	 * starts from retrying.
	 */
	private static boolean isInitialized = false;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			if (!isInitialized) {
				isInitialized = true;

				checkSystemParams();
				setLicenseData();
				// The migration check runs off the listener thread, so it can overlap the
				// cold-start steps and the date-range cleanup below.
				new Thread() {
					@Override
					public void run() {
						updateAnyInterruptedOperation();
					}
				}.start();
				if(PersistenceInitializer.isColdStart()) {
					updateI18NKeyValuesTable();
					RiskCustomization.populateRSCClientColumns();
					ProductSettingsHandler.setADSProductSettings();
				}
				// This runs on every first initialization, not only on cold starts, so a saved
				// date range never survives a restart.
				updateRange();
				new Thread(ESTemplateIndexer::checkForUnindexedTemplates).start();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

	private void checkSystemParams() {
		// Each flag holds the boolean that GeneralUtil.checkSystemParams returns for its key and
		// the given value.
		AppData.isDefaultPassword = GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD", "true");
		AppData.isUsersImported = GeneralUtil.checkSystemParams("IS_USERS_IMPORTED", "false");
	}

	private void setLicenseData() {
		LicenseUtil.setLicenseData();
	}

	private void updateI18NKeyValuesTable() {
		I18NKeyValuesHandler.processI8NTableColumnsConfiguration();
	}

	private void updateRange() {
		GeneralUtil.removeSystemParams("START_DATE");
		GeneralUtil.removeSystemParams("END_DATE");
		GeneralUtil.removeSystemParams("DATE_RANGE_LABEL");
	}

	private void updateAnyInterruptedOperation() {
		try {
			PatchManager.checkForDataMigration();
		} catch (Exception e) {
			// Only the exception's string form is logged, and because this runs on its own thread,
			// the failure never reaches contextInitialized.
			LogWriter.GENERAL.severe("Starter.updateAnyInterruptedOperation " + e);
		}
	}

}
