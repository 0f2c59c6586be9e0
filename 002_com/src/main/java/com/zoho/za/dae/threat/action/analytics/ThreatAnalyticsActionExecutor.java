/*
 * Runs queued threat actions for one server one after another, and defines the poll action that
 * refreshes the IP and URL threat feeds from a remote endpoint. The executor drains the inherited
 * serverActions queue, and uses serverActionsLock to decide, together with the next poll, whether
 * to unregister itself. A poll action first loads the server and feed rows into one DataObject and
 * marks the server as polling. For each feed it then fetches metadata, downloads the update in
 * parts, joins them and hands the file to the intermediate processor. It records versions and
 * activity rows in that same DataObject, which the finally block writes back before emptying the
 * temporary folder.
 */
package com.zoho.za.dae.threat.action.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.log360.agent.threat.ThreatAnalyticsAgentConstants;
import com.zoho.log360.agent.util.ConnectionUtils;
import com.zoho.log360.agent.util.HttpUtils;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.threat.action.ThreatAction;
import com.zoho.za.dae.threat.action.ThreatActionExecutor;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatActionPriority;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.ThreatFeedType;
import com.zoho.za.dae.threat.constants.ThreatFileType;
import com.zoho.za.dae.threat.constants.ThreatServerStatus;
import com.zoho.za.dae.threat.data.MapDBThreatContent;
import com.zoho.za.dae.threat.data.analytics.ThreatAnalyticsIntermediateProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ThreatAnalyticsActionExecutor extends ThreatActionExecutor {

	public ThreatAnalyticsActionExecutor(long serverId, ReentrantLock serverActionsLock) {
		super(serverId, serverActionsLock);
	}

	@Override
	public void run() {
		// The first poll is made without the lock, and an empty queue ends the run at once.
		ThreatAction threatAction = serverActions.poll();
		if(null == threatAction) {
			return;
		}
		// Each action runs without the lock held. The lock is taken only for the interrupt check
		// and for the next poll, so a producer that also holds serverActionsLock cannot add an
		// action between an empty poll and the executor's removal.
		do {
			threatAction.run();
			serverActionsLock.lock();
			try {
				if(Thread.currentThread().isInterrupted()) {
					// Returns with the interrupt flag still set, leaving any queued actions in
					// place and the executor registered.
					Thread.currentThread().interrupt();
					return;
				}
				threatAction = serverActions.poll();
				if(null == threatAction) {
					ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
				}
			} finally {
				serverActionsLock.unlock();
			}
		} while(null != threatAction);
	}

	@Override
	public void startAction(ThreatAction threatAction) {
		// Only enqueues; actions run when run() drains the queue.
		serverActions.add(threatAction);
	}
	
	@Override
	public boolean stop() {
		// Discards pending actions but does not touch the action already running.
		serverActions.clear();
		return true;
	}

	@Override
	public boolean stopAction(ThreatActionPriority threatActionPriority) {
		// Only POLL can be cancelled, and cancelling clears every queued action whatever its
		// priority. Any other priority returns false and leaves the queue as it is.
		switch(threatActionPriority) {
			case POLL:
				serverActions.clear();
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean stopAction(ThreatActionPriority threatActionPriority, Object actionIdentifier) {
		// The identifier is ignored, so this behaves exactly like the one-argument form.
		return stopAction(threatActionPriority);
	}
	
	/**
	 * One poll cycle. The instance fields are state for a single run: create() fills them, the
	 * update methods change them in memory, and run's finally block persists them.
	 */
	public static class ThreatAnalyticsPollAction extends ThreatAction {
		
		private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsPollAction.class.getName());
		
		/**
		 * Part files, the joined file and unzipped files all go here, and run's finally block
		 * deletes every file directly inside it.
		 */
		private File tempFolder = ThreatConfigInfo.getThreatAnalyticsTemporaryDirectory();
		/**
		 * Holds the latest metadata reply, and the catch block in run reads FeedType from it.
		 */
		private JSONObject meta;
		private Row serverRow;
		private Row ipFeedRow;
		private Row urlFeedRow;
		private DataObject dataObject;

		public ThreatAnalyticsPollAction() {
			// Uses the POLL ordinal, which is the priority stopAction(POLL) cancels.
			super(ThreatActionPriority.POLL.ordinal());
		}

		/**
		 * One select joins the servers table to its feeds, limited to the single analytics server
		 * id. The IP and URL feed rows are then picked out by feed type. The server is set to
		 * POLLING and persisted at once, before any download, and an empty result throws.
		 */
		private void create() throws Exception {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ThreatAnalyticsServers"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_PROVIDER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_VERSION"));
			selectQuery.addSelectColumn(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_CURRENT_FULL_VERSION"));
			selectQuery.addJoin(new Join("ThreatAnalyticsServers", "ThreatAnalyticsFeeds", new String[]{"ANALYTICS_SERVER_ID"}, new String[]{"ANALYTICS_FEED_SERVER_ID"}, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ThreatAnalyticsServers", "ANALYTICS_SERVER_ID"), ThreatConstants.THREAT_ANALYTICS_ROW_ID, 0));
			Persistence persistence = DBManager.getPersistence();
			dataObject = persistence.get(selectQuery);
			if(!dataObject.isEmpty()){
				serverRow = dataObject.getFirstRow("ThreatAnalyticsServers");
				ipFeedRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.IP.name(), 0));
				urlFeedRow = dataObject.getRow("ThreatAnalyticsFeeds", new Criteria(Column.getColumn("ThreatAnalyticsFeeds", "ANALYTICS_FEED_TYPE"), ThreatFeedType.URL.name(), 0));
				serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.POLLING.ordinal());
				dataObject.updateRow(serverRow);
				persistence.update(dataObject);
			} else {
				throw new Exception("Database is empty");
			}
		}

		private JSONObject downloadMeta(ThreatFeedType feedType) throws Exception {
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			// Sends one form field, PARAMETERS, holding JSON built from the feed's stored version.
			// For an IP feed at version 42 the value is {"Version":42,"FeedType":"IP"}, so the
			// reply is relative to what is already stored.
			nameValuePairs.add(new BasicNameValuePair("PARAMETERS", new JSONObject().put("Version", (feedType == ThreatFeedType.IP) ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION")).put("FeedType", feedType.name()).toString()));
			HttpPost httpPost = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsUri());
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
			// A failed status throws, which abandons all remaining feeds and goes to run's catch
			// block.
			if(!httpResult.isSuccess()){
				throw new Exception("Log360Cloud connection failed with status: " + httpResult.getStatus());
			}
			// The reply is read as JSON; run and downloadUpdate use its STATUS_CODE, FileName,
			// PartsCount, Version, FileType and ProviderID.
			return new JSONObject(httpResult.getContent());
		}

		/**
		 * Each part is requested with the target Version from meta, not the stored one. With
		 * PartsCount 3 and FileName f, the parts are written as f.0, f.1 and f.2, then joined into
		 * f. With PartsCount 0 no request is made and an empty file results.
		 */
		private File downloadUpdate(ThreatFeedType feedType) throws Exception {
			String fileName = meta.getString("FileName");
			int partsCount = meta.getInt("PartsCount");
			for(int i = 0; i < partsCount; i++){
				List<NameValuePair> nameValuePairs = new ArrayList<>();
				nameValuePairs.add(new BasicNameValuePair("PARAMETERS", new JSONObject().put("Version", meta.getLong("Version")).put("FeedType", feedType.name()).put("PartNumber", i).toString()));
				HttpPost httpPost = new HttpPost(ThreatAnalyticsAgentConstants.getThreatAnalyticsUri());
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpUtils.HttpResult httpResult = ConnectionUtils.getAuthorizedThreatResponse(httpPost);
				if(!httpResult.isSuccess()){
					throw new Exception("Log360Cloud connection failed with status: " + httpResult.getStatus());
				}
				String content = httpResult.getContent();
				// The response text is turned back into bytes with INTERMEDIATE_CHARSET, so each
				// part file holds exactly that encoding of the text.
				try(BufferedInputStream bufferedInputStream = new BufferedInputStream(new ByteArrayInputStream(content.getBytes(ThreatAnalyticsAgentConstants.INTERMEDIATE_CHARSET)));
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(new File(tempFolder, fileName + "." + i)))) {
					IOUtils.copy(bufferedInputStream, bufferedOutputStream);
				}
			}
			return joinParts(fileName, partsCount);
		}

		/**
		 * Concatenates the parts in ascending order into tempFolder/fileName, overwriting any
		 * existing file. The part files stay until run's finally block deletes them.
		 */
		private File joinParts(String fileName, int partsCount) throws IOException {
			File updateFile = new File(tempFolder, fileName);
			try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(updateFile))) {
				for(int i = 0; i < partsCount; i++) {
					try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(tempFolder, fileName + "." + i)))) {
						IOUtils.copy(bufferedInputStream, bufferedOutputStream);
					}
				}
			}
			return updateFile;
		}

		/**
		 * DigestUtils.md5Hex yields 32 lowercase hex characters and equals is case-sensitive, so a
		 * checksum in uppercase never matches.
		 */
		private boolean md5Check(File updateFile, String md5Sum) throws IOException {
			return md5Sum.equals(DigestUtils.md5Hex(new FileInputStream(updateFile)));
		}

		/**
		 * Extracts every entry flat into tempFolder and returns the last one, or null for an
		 * archive with no entries. createNewFile returns false for an existing file, so a
		 * duplicate entry name or a leftover file throws. An entry whose parent directory doesn't
		 * exist makes createNewFile throw.
		 */
		private File mmUnZipFile(File updateFileZip) throws Exception {
			File updateFile = null;
			try(ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(updateFileZip)))) {
				for(ZipEntry zipEntry; (zipEntry = zipInputStream.getNextEntry()) != null; ) {
					updateFile = new File(tempFolder, zipEntry.getName());
					// Reject entries that would resolve outside the temporary folder
					if(!updateFile.getCanonicalPath().startsWith(tempFolder.getCanonicalPath() + File.separator)) {
						throw new IOException("Invalid zip entry: " + zipEntry.getName());
					}
					if(updateFile.createNewFile()) {
						try(BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(updateFile))) {
							byte[] buffer = new byte[2048];
							// read returns -1 at the end of the current entry, so each loop copies
							// exactly one entry.
							for(int len; (len = zipInputStream.read(buffer)) > 0; ) {
								bufferedOutputStream.write(buffer, 0, len);
							}
						}
					} else {
						throw new IOException("Can't create file");
					}
				}
			}
			return updateFile;
		}
		
		@Override
		public void run() {
			LOGGER.log(Level.INFO, "ThreatAnalytics poll action started");
			try {
				create();
				for(ThreatFeedType feedType : ThreatFeedType.values()) {
					// Seeded with just the feed type, so that if downloadMeta throws, the catch
					// block still knows which feed failed.
					meta = new JSONObject().put("FeedType", feedType.name());
					// Only IP and URL feeds are polled
					if((feedType == ThreatFeedType.DOMAIN) || (feedType == ThreatFeedType.CIDR)) {
						continue;
					}
					meta = downloadMeta(feedType);
					// Keep fetching updates while the server reports another one is available
					do {
					// "0" means an update is ready and "TA103" records the server as IDLE with a
					// successful activity. Any other code records nothing, and the loop ends.
					switch(meta.getString("STATUS_CODE")) {
						case "0":
							File updateFile = downloadUpdate(feedType);
							LOGGER.log(Level.INFO, "ThreatAnalytics update downloaded successfully: " + meta.optLong("Version"));
							boolean isFullFile = ThreatFileType.FULL.name().equals(meta.getString("FileType"));
							// For a FULL file, the provider comes from meta's ProviderID, falling
							// back to the stored one, and the version is meta's Version. Otherwise
							// the stored provider and the feed's stored current full version are
							// used. With a stored full version of 10 and a non-FULL file at
							// Version 12, the call gets (file, storedProvider, 10).
							ThreatAnalyticsIntermediateProcessor.processFile(updateFile, isFullFile ? meta.optLong("ProviderID", (long)serverRow.get("ANALYTICS_SERVER_PROVIDER_ID")) : (long)serverRow.get("ANALYTICS_SERVER_PROVIDER_ID"), isFullFile ? meta.getLong("Version") : ((feedType == ThreatFeedType.IP) ? (long)ipFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION") : (long)urlFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION")));
							LOGGER.log(Level.INFO, "ThreatAnalytics update processed successfully: " + meta.optLong("Version"));
							// These are captured before updateMeta overwrites the rows, so
							// updateSet can clear the set they identify.
							long oldProviderId = (long)serverRow.get("ANALYTICS_SERVER_PROVIDER_ID");
							long oldFullVersion = ((feedType == ThreatFeedType.IP) ? (long)ipFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION") : (long)urlFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION"));
							updateMeta(feedType);
							if(isFullFile){
								updateSet(feedType, oldProviderId, oldFullVersion);
							}
							// Asks again using the just-updated stored version, so successive
							// updates are applied one per pass until the code is no longer "0".
							meta = downloadMeta(feedType);
						break;
						case "TA103":
							updateMeta(feedType.name(), ThreatServerStatus.IDLE, true);
						break;
					}
					} while("0".equals(meta.getString("STATUS_CODE")));
				}
				updateMetaFinal();
			} catch (Exception e) {
				try {
					updateMeta(meta.optString("FeedType"), ThreatServerStatus.POLLING_FAILED, false);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception: ", ex);
				}
				LOGGER.log(Level.SEVERE, "Exception: ", e);
			} finally {
				try {
					// The DataObject is written back whether or not the run succeeded, so
					// in-memory status, version and activity changes are persisted.
					Persistence persistence = DBManager.getPersistence();
					persistence.update(dataObject);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception: ", e);
				}
				File[] tempFiles = tempFolder.listFiles();
				if(null != tempFiles) {
					for (File tempFile : tempFiles) {
						// Delete failures are ignored, and a subdirectory is removed only if it is
						// already empty.
						tempFile.delete();
					}
				}
			}
		}

		/**
		 * Sets the feed version to meta's Version, and for a FULL file also the current full
		 * version and, if present, the provider. It marks the server IDLE and appends a successful
		 * activity row carrying the new version. The changes stay in memory until run's finally
		 * block.
		 */
		private void updateMeta(ThreatFeedType threatFeedType) throws Exception {
			boolean isFullFile = ThreatFileType.FULL.name().equals(meta.getString("FileType"));
			if(threatFeedType == ThreatFeedType.IP) {
				ipFeedRow.set("ANALYTICS_FEED_VERSION", meta.getLong("Version"));
				if(isFullFile) {
					ipFeedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", meta.getLong("Version"));
				}
				dataObject.updateRow(ipFeedRow);
			} else {
				urlFeedRow.set("ANALYTICS_FEED_VERSION", meta.getLong("Version"));
				if(isFullFile) {
					urlFeedRow.set("ANALYTICS_FEED_CURRENT_FULL_VERSION", meta.getLong("Version"));
				}
				dataObject.updateRow(urlFeedRow);
			}
			serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal());
			if(isFullFile && meta.has("ProviderID")) {
				serverRow.set("ANALYTICS_SERVER_PROVIDER_ID", meta.getLong("ProviderID"));			
			}
			dataObject.updateRow(serverRow);
			Row activityRow = new Row("ThreatAnalyticsActivities");
			activityRow.set("ANALYTICS_ACTIVITY_TIME", System.currentTimeMillis());
			activityRow.set("ANALYTICS_ACTIVITY_FEED_ID", (threatFeedType == ThreatFeedType.IP) ? ipFeedRow.get("ANALYTICS_FEED_ID") : urlFeedRow.get("ANALYTICS_FEED_ID"));
			activityRow.set("ANALYTICS_ACTIVITY_VERSION", (threatFeedType == ThreatFeedType.IP) ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION"));
			activityRow.set("ANALYTICS_ACTIVITY_STATUS", true);
			dataObject.addRow(activityRow);
		}
		
		/**
		 * Changes only the server status and adds an activity row that carries the feed's stored,
		 * unchanged version.
		 */
		private void updateMeta(String feedType, ThreatServerStatus status, boolean activityStatus) throws Exception {
			serverRow.set("ANALYTICS_SERVER_STATUS", status.ordinal());
			dataObject.updateRow(serverRow);
			Row activityRow = new Row("ThreatAnalyticsActivities");
			activityRow.set("ANALYTICS_ACTIVITY_TIME", System.currentTimeMillis());
			activityRow.set("ANALYTICS_ACTIVITY_FEED_ID", feedType.equals(ThreatFeedType.IP.name()) ? ipFeedRow.get("ANALYTICS_FEED_ID") : urlFeedRow.get("ANALYTICS_FEED_ID"));
			activityRow.set("ANALYTICS_ACTIVITY_VERSION", feedType.equals(ThreatFeedType.IP.name()) ? (Long) ipFeedRow.get("ANALYTICS_FEED_VERSION") : (Long) urlFeedRow.get("ANALYTICS_FEED_VERSION"));
			activityRow.set("ANALYTICS_ACTIVITY_STATUS", activityStatus);
			dataObject.addRow(activityRow);
		}

		private void updateMetaFinal() throws Exception{
			// Moves the server to IDLE only if it is still POLLING, that is, when no feed update
			// or TA103 reply has already set a status.
			if(serverRow.get("ANALYTICS_SERVER_STATUS").equals(ThreatServerStatus.POLLING.ordinal())){
				serverRow.set("ANALYTICS_SERVER_STATUS", ThreatServerStatus.IDLE.ordinal());
				dataObject.updateRow(serverRow);
			}
		}

		/**
		 * The rows already hold the new provider and full version from updateMeta, so the new set
		 * is made current before the set named by the old values is cleared.
		 */
		private void updateSet(ThreatFeedType threatFeedType, Long oldProviderId, Long oldFullVersion) throws Exception {
			MapDBThreatContent.setCurrentSet(threatFeedType, (Long)serverRow.get("ANALYTICS_SERVER_PROVIDER_ID"), (threatFeedType == ThreatFeedType.IP) ? (Long)ipFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION") : (Long)urlFeedRow.get("ANALYTICS_FEED_CURRENT_FULL_VERSION"));
			MapDBThreatContent.clearThreatContentTA(oldProviderId, oldFullVersion);
		}
		
	}

}
