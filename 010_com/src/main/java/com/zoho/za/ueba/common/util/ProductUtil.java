package com.zoho.za.ueba.common.util;

import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State of the products the UEBA is integrated with (Log360, EventLog Analyzer, ADAudit Plus, Cloud Security Plus) and
 * of the first training. A product runs when its web address (ADSProductDetails.HOST) answers.
 */
public class ProductUtil {

	private static final ProductUtil INSTANCE = new ProductUtil();
	/** products reported down by mail and not seen running since */
	private static final Set<String> DOWN_MAIL_SENT = ConcurrentHashMap.newKeySet();
	private static final String[] COMPONENTS = { ProductConstants.PRODUCT_NAME_ME_ELA, ProductConstants.PRODUCT_NAME_ME_ADAP, ProductConstants.PRODUCT_NAME_ME_CSP };

	private ProductUtil() {
	}

	public static ProductUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * @return integrationStatus (the product is integrated), runStatus (it answers at its address) and latestBuild (its
	 *         build, product param BUILD_NUMBER, is not below the build the UEBA needs, product param MIN_BUILD_NUMBER;
	 *         true when either is unknown)
	 */
	public static JSONObject getProductSatus(String productName) {
		JSONObject status = new JSONObject().put("integrationStatus", false).put("runStatus", false).put("latestBuild", false);
		JSONArray products = JumpToHandler.getProductSettingsWOP(null);
		for(int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			if(!productName.equalsIgnoreCase(product.optString("PRODUCT_NAME")) || !product.optBoolean("IS_INTEGRATED")) {
				continue;
			}
			status.put("integrationStatus", true);
			try {
				JumpToHandler.testConnection(product, false);
				status.put("runStatus", true);
				DOWN_MAIL_SENT.remove(productName);
			} catch (Exception e) {
				LogWriter.GENERAL.info(productName + " is not reachable: " + e);
			}
			status.put("latestBuild", status.getBoolean("runStatus") && isLatestBuild(product.getLong("PRODUCT_ID")));
		}
		return status;
	}

	private static boolean isLatestBuild(Long productId) {
		try {
			String build = CommonUtil.getProductParamValue(productId, "BUILD_NUMBER");
			String minBuild = CommonUtil.getProductParamValue(productId, "MIN_BUILD_NUMBER");
			return build == null || minBuild == null || Long.parseLong(build.trim()) >= Long.parseLong(minBuild.trim());
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** mails the configured recipients once when the product goes down */
	public static void sendProductDownTimeMail(String productName) {
		try {
			NotificationSettings settings = NotificationSettings.getInstance();
			Map<String, String> mailSettings = settings.getMailServerSettings();
			String to = mailSettings.get("TO_ADDRESSES");
			if(!settings.isMailServerConfigured() || to == null || to.trim().isEmpty() || !DOWN_MAIL_SENT.add(productName)) {
				return;
			}
			JSONObject mail = new JSONObject();
			mail.put("FROM_MAIL_ID", mailSettings.get("FROM_MAIL_ID"));
			mail.put("TO_ADDRESSES", to);
			mail.put("ENABLE_HTML_FORMAT", false);
			mail.put("SUBJECT", productName + " is not running");
			mail.put("MESSAGE", productName + " could not be reached at " + GeneralUtil.millisToTime(System.currentTimeMillis())
					+ ". Log360 UEBA cannot fetch and analyze its logs until it runs again.");
			MailAction.sendMail(mail, new JSONObject(mailSettings));
			LogWriter.GENERAL.info("Down time mail sent for " + productName);
		} catch (Exception e) {
			DOWN_MAIL_SENT.remove(productName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/** whether the training fetched events from EventLog Analyzer (the retraining data holds documents) */
	public static boolean getELAFetchStatus() {
		ESRetriever retriever = new ESRetriever("ueba_retraindata_*");
		retriever.setSize(0);
		retriever.executeWithRetry();
		return retriever.getTotalHits() > 0;
	}

	/** checks of a setup without data yet: isELAWithData, isTrainingStarted */
	public static void getCheckCases(JSONObject checkCases) {
		checkCases.put("isELAWithData", getELAFetchStatus());
		checkCases.put("isTrainingStarted", isTrainingStarted());
	}

	/** run states of the integrated products as last recorded in the system params (unknown counts as running) */
	public static void getRunningStatus(JSONObject json, JSONObject systemParams) {
		json.put("isLOG360Running", Boolean.parseBoolean(systemParams.optString("LOG360_RUN_STATUS", "true")));
		json.put("isELARunning", Boolean.parseBoolean(systemParams.optString("ELA_RUN_STATUS", "true")));
		json.put("isELAUpgraded", Boolean.parseBoolean(systemParams.optString("ELA_UPGRADE_STATUS", "true")));
		json.put("isADAPRunning", Boolean.parseBoolean(systemParams.optString("ADAP_RUN_STATUS", "true")));
		json.put("isCSPRunning", Boolean.parseBoolean(systemParams.optString("CSP_RUN_STATUS", "true")));
	}

	public static boolean isTrainingStarted() {
		AnalyticsTask task = AnalyticsTask.getInstance();
		return task.isLocked() && "Training".equalsIgnoreCase(task.getOperation());
	}

	/** runs a training now, in the background, unless an analytics operation is running */
	public static void startTraining(int lastTrainingCount) {
		LogWriter.ML.info("Training started on demand, LAST_TRAINING_COUNT: " + lastTrainingCount);
		new Thread(() -> {
			AnalyticsTask task = AnalyticsTask.getInstance();
			if(task.lockCheck()) {
				task.executeTask("Training", false);
			}
		}, "UEBA-Training").start();
	}

	/** records in the system param ADAP_RUN_STATUS whether ADAudit Plus runs */
	public static void updateADAPRunStatus() {
		JSONObject status = getProductSatus(ProductConstants.PRODUCT_NAME_ME_ADAP);
		if(status.getBoolean("integrationStatus")) {
			GeneralUtil.updateSystemParams("ADAP_RUN_STATUS", String.valueOf(status.getBoolean("runStatus")));
		}
	}

	/** over the integrated log components: integrationStatus (any is integrated) and runStatus (all integrated ones run) */
	public JSONObject integratedProductStatus() {
		boolean integrated = false;
		boolean running = true;
		for(String productName : COMPONENTS) {
			JSONObject status = getProductSatus(productName);
			if(status.getBoolean("integrationStatus")) {
				integrated = true;
				running &= status.getBoolean("runStatus");
			}
		}
		return new JSONObject().put("integrationStatus", integrated).put("runStatus", integrated && running);
	}
}
