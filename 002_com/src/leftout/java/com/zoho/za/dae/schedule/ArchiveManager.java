/*
 * Archives old Elasticsearch indices into zip files, restores them on demand, and deletes indices
 * and zips that are past a retention age. As a scheduled task, executeTask reads the archive age
 * and calls archiveIndices. That call filters candidate indices in parallel, snapshots each one
 * into its own filesystem repository one at a time through archiveIndex, and then zips and cleans
 * up in parallel. Un-archiving runs the reverse: unzip in parallel, restore each snapshot in turn,
 * then clean up each repository in parallel. Every public entry point except getArchivedIndicesSet
 * works under ARCHIVE_LOCK, and each parallel step is a SnapshotRestoreActionHandler run on
 * snapshotRestoreExecutor.
 */
package com.zoho.za.dae.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.index.api.LogIndexingAPI;
import com.adventnet.logsearch.index.util.LogSearchUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.migration.LogSearchIndex;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveManager implements Task{
	
	/**
	 * Appended to an index name to give its zip name in the archive folder, used as the file
	 * filter when scanning that folder, and stripped again to recover the index name.
	 */
	private static final String INDEX_ARCHIVE_SUFFIX = ".zip";
	/**
	 * Action keys passed to SnapshotRestoreActionHandler and matched in its call switch; each key
	 * selects one private step of the handler.
	 */
	private static final String PRE_ARCHIVE_SERVER = "preArchiveProcess";
	private static final String CREATEZIP_CLEANUP = "createZipandCleanup";
	private static final String CLEANREPO = "cleanUpRepo";
	private static final String CREATEREPO_UNZIP = "createRepoAndUnzip";
	/**
	 * Loaded once when the class loads; createRepository reads the snapshot and restore byte rate
	 * limits from it.
	 */
	private static Properties daeProperties = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath);
	private static Logger logger = Logger.getLogger(ArchiveManager.class.getName());
	/**
	 * One lock serializes archive, un-archive and delete runs. It is taken through tryLock and
	 * released in the finally block of each entry point. Because it is reentrant, every successful
	 * acquire by a thread needs its own unlock.
	 */
	private static final ReentrantLock ARCHIVE_LOCK = new ReentrantLock();
	/**
	 * Zip files queued by isIndexAvailable for un-archiving, keyed by file name. isIndexAvailable
	 * fills it before the lock is taken, so concurrent callers may write it at once. The range
	 * form of unArchiveIndices drains every entry, including entries queued by other calls.
	 */
	private static Map<String, File> listOfFilesForUnArchive = new ConcurrentHashMap<>();
	/**
	 * Cached by getArchiveFolder on its first call and reused after that.
	 */
	private static File archiveFolder = null;
	// Pool that runs the snapshot, zip, unzip and cleanup actions in parallel
	public static ExecutorService snapshotRestoreExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	/**
	 * Runs one action for one index and returns a JSON result carrying INDEXNAME, REPOPATH,
	 * SNAPSHOTPATH, ARCHIVEFILE and SUCCESS. Each constructor fills only the fields its action
	 * group reads; the other fields stay null or false.
	 */
	public static class SnapshotRestoreActionHandler implements Callable<JSONObject> {

			/**
			 * Inclusive bounds in day-seconds, read only by preArchiveProcess; null means no bound
			 * on that side.
			 */
			Long fromSec;
			Long toSec;
			Client client;
			String index;
			String repoPath;
			File archiveFile;
			/**
			 * Base directory; the unzip target and the cleanup folder are built as
			 * snapShotPath/index.
			 */
			String snapShotPath;
			String action;
			/**
			 * Full zip path used by createZipandCleanup, which splits it into a folder and a file
			 * name for the zip call.
			 */
			String zipdestination;
			/**
			 * Selects which underscore-separated token of the index name holds its day-seconds
			 * value.
			 */
			boolean isMigrationRunning;

			/**
			 * Used for the CREATEREPO_UNZIP and CLEANREPO actions.
			 */
			SnapshotRestoreActionHandler(Client client_value, String index_value, String repoPath_value, File archiveFile_value, String snapShotPath_value, String action_value) {
				this.client = client_value;
				this.index = index_value;
				this.repoPath = repoPath_value;
				this.archiveFile = archiveFile_value;
				this.snapShotPath = snapShotPath_value;
				this.action = action_value;
			}

			/**
			 * Used for the CREATEZIP_CLEANUP action.
			 */
			SnapshotRestoreActionHandler(Client client_value, String index_value, String repoPath_value, String zipdestination_value, String action_value) {
				this.client = client_value;
				this.index = index_value;
				this.repoPath = repoPath_value;
				this.zipdestination = zipdestination_value;
				this.action = action_value;
			}

			/**
			 * Used for the PRE_ARCHIVE_SERVER action.
			 */
			SnapshotRestoreActionHandler(Client client_value, String index_value, Long from_value, Long to_value, boolean isMigrationRunning_value, String action_value) {
				this.client = client_value;
				this.index = index_value;
				this.fromSec = from_value;
				this.toSec = to_value;
				this.action = action_value;
				this.isMigrationRunning = isMigrationRunning_value;
			}

			/**
			 * Zips the snapshot folder repoPath/index into zipdestination, then removes the
			 * snapshot, the repository, the folder and finally the live index. The snapshot and
			 * repository are both named after the index, as archiveIndices creates them. If
			 * zipping throws, the partial destination is removed and false is returned, leaving
			 * the snapshot and the live index in place.
			 */
			private boolean createZipandCleanup() {
				String srcFolder = repoPath + File.separator + index;
				String destFile = FilenameUtils.getName(zipdestination); //$NON-NLS-1$
				String destPath = FilenameUtils.getFullPath(zipdestination);
				logger.info("<<<<srcFolder: "+srcFolder);
				logger.info("<<<<destFile: "+destFile);
				logger.info("<<<<destPath: "+destPath);

				try {
					Long start = System.currentTimeMillis();
					// 7-Zip switches: -mx=1 chooses the fastest compression level and -mmt sets
					// the thread count, for example -mmt8 on an 8-core host.
					ArrayList additionalCmd = new ArrayList();
					additionalCmd.add("-mx=1");
					int core = Runtime.getRuntime().availableProcessors(); //No i18n
					String cmd = "-mmt" + core; //No i18n
					additionalCmd.add(cmd);
					SevenZipUtil.zip(new File(destPath),destFile, new File(srcFolder), false, true, null, null, null, null, additionalCmd);
					logger.info("zipping done in " + (System.currentTimeMillis() - start) + "ms");
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while zipping repository", e);
					FileUtils.deleteDirectory(new File(zipdestination));
					return false;
				}
				// The live index is deleted only after the zip has been written without error. The
				// two cluster helpers catch and log their own errors, so a failed snapshot or
				// repository delete does not stop the index delete.
				deleteSnapshotResponse(client, index, index);
				deleteRepository(client, index);

				logger.info("deleteDirectory " + srcFolder);
				FileUtils.deleteDirectory(new File(srcFolder));
				deleteIndex(client, index);
				logger.info("Archive ended for index:'" + index + "'");
				return true;
			}
			
			/**
			 * Registers a repository named after the index and unpacks the zip into
			 * snapShotPath/index. It returns false only when the unzip throws. createRepository
			 * logs its own failures and returns null, which this method does not check.
			 */
			private boolean createRepoAndUnzip() {
				createRepository(client, index, repoPath, true, false);
				try {
					Long start = System.currentTimeMillis();
					 ArrayList additionalCmd = new ArrayList();
					 additionalCmd.add("-mx=1");
					 int core = Runtime.getRuntime().availableProcessors(); //No i18n
					 String cmd = "-mmt" + core; //No i18n
		             additionalCmd.add(cmd);
					if(!DAEUtils.getIsWindows()) {
						SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()), new File(snapShotPath + File.separator + index), null, null, null, additionalCmd, true, "elasticsearch"); //No Ic18n
					}
					else {
						SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()), new File(snapShotPath + File.separator + index), null, null, null, additionalCmd);
					}
					logger.info("unzipping done in " + (System.currentTimeMillis() - start) + "ms");
					return true;
				} catch (Exception e) {
					logger.log(Level.SEVERE, "IOException while un-zipping archive", e);
					return false;
				}
			}

			/**
			 * Decides whether an index should be snapshotted. The day-seconds value comes from the
			 * last underscore token, or from the second-to-last token while a migration runs. For
			 * example, logs_1700000000 gives 1700000000 in the normal case. The method returns
			 * false for a non-numeric token, a value outside the bounds, or an index whose zip
			 * already exists without a snapshot. Otherwise it clears leftovers and returns true.
			 */
			private boolean preArchiveProcess() {
				String indexDayInSecStr = "";
				String[] splits = index.split("_");
				if(isMigrationRunning) {
					indexDayInSecStr = splits[splits.length-2];
				}else {
					indexDayInSecStr = splits[splits.length-1];
				}
				
				// This local shadows the static field, but getArchiveFolder still fills the static
				// cache.
				File archiveFolder = getArchiveFolder();
				String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
				File dstFile = new File(dstFilePath);
				long indexDayInSec = -1;
				try{
					indexDayInSec = Long.valueOf(indexDayInSecStr);
				}catch (NumberFormatException e) {
					e.printStackTrace();
					return false;
				}

				// Both checks are inclusive: an index whose value equals fromSec or toSec passes.
				if(fromSec!=null && indexDayInSec < fromSec) {
					return false;
				}
				if(toSec!=null && indexDayInSec > toSec) {
					return false;
				}

				// An existing zip with no snapshot counts as a finished archive from an earlier
				// run. Only the live index is dropped, and the index is not snapshotted again.
				if(dstFile.exists() && !isSnapshotExist(client,
						repoPath + File.separator + index, index)){
					logger.info("index archive exists and snapshot doesnt exists. " +
							"so, delete and continue to next:" + dstFile);
						deleteIndex(client, index);
					return false;
				}

				// IF dstFile exists, then by this time snapshot should have also been verified
				// To be on safe side, deleting FilePath here for any residue that may have come in its previous delete.
				FileUtils.deleteDirectory(new File(dstFilePath));
				
				//deleting residue snapshot. Exception will not be Severe because this happens after of delete.
				logger.info("Clearing Residue snapshot. Exceptions will not be Severe");
				deleteSnapshotResponse(client, index, index);
				return true;
			}
			@Override
			public JSONObject call() throws Exception {
				// The result keys are set before the action runs, so callers can read INDEXNAME
				// and ARCHIVEFILE even when the action fails. With org.json, putting a null value
				// removes the key, so ARCHIVEFILE and SNAPSHOTPATH are absent for the archive-side
				// actions.
				JSONObject response = new JSONObject()
						.put("INDEXNAME", index)
						.put("REPOPATH", repoPath)
						.put("SNAPSHOTPATH", snapShotPath)
						.put("ARCHIVEFILE", archiveFile);
				try {
					switch (action) {
						case CREATEZIP_CLEANUP:
							if(createZipandCleanup()) {
								response.put("SUCCESS", true);
							} else {
								response.put("SUCCESS", false);
							}
							break;
						case CLEANREPO:
							cleanUpRepo();
							response.put("SUCCESS", true);
							break;
						// Success needs both a clean unzip and a snapshot that the cluster can
						// list, so a corrupt or incomplete zip is reported as a failure.
						case CREATEREPO_UNZIP:
							if(createRepoAndUnzip()) {
								if (isSnapshotExist(client,
										repoPath + File.separator + index, index)) {
									response.put("SUCCESS", true);
								} else {
									response.put("SUCCESS", false);
								}
							} else {
								response.put("SUCCESS", false);
							}
							break;
						case PRE_ARCHIVE_SERVER:
							if(preArchiveProcess()) {
								response.put("SUCCESS", true);
							} else {
								response.put("SUCCESS", false);
							}
							break;
						// An unknown action leaves SUCCESS unset in the result.
						default:
							logger.info("Action Not supported");
					}
				} catch (Exception e) {
					response.put("SUCCESS", false);
				}

				return response;
			}

			/**
			 * Removes the snapshot, the repository and the unzipped folder after a restore. The
			 * two cluster helpers log their own errors, so call always reports success for this
			 * action.
			 */
			private void cleanUpRepo() {
				deleteSnapshotResponse(client, index, index);
				deleteRepository(client, index);
				FileUtils.deleteDirectory(new File(snapShotPath + File.separator + index));
				logger.info("Un-archive ended for index: '" + index + "'");
			}
	}

	/**
	 * Deletes corr_ indices, and corr_ archive zips, that are older than indexDeleteDays; zero or
	 * a negative value disables the method. The cutoff is now minus days×86400 seconds, so 30 days
	 * gives now−2592000. The method waits for the lock.
	 */
	public static void deleteCorrIndices(int indexDeleteDays){
		logger.info("indexDeleteDays is ["+indexDeleteDays+"]");
		if(indexDeleteDays > 0){
			tryLock(true,"deleteOldIndices");
			try{
				long toSec = System.currentTimeMillis()/1000 - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
				HashSet<String> allCorrIndices = ElasticUtils.getIndicesSet(Node.getClient(),"corr_");
				HashSet<String> toBeDeletedCorrIndices = LogSearchUtils.getIndicesInRange(allCorrIndices,null,toSec,false);

				// The indices to be deleted are added to ARCHIVE_INDICES_SET and the corr indices
				// set is refreshed before any delete. The names are removed from the set once the
				// loop ends.
				ARCHIVE_INDICES_SET.addAll(toBeDeletedCorrIndices);
				LogIndexingAPI.getInstance().updateCorrIndicesSet();

				for(String index:toBeDeletedCorrIndices){
					logger.warning("deleting index:"+index);
					// deleteIndex does not catch exceptions, so a failed flush or delete ends this
					// loop and skips the later steps. The finally block still releases the lock.
					deleteIndex(Node.getClient(),index);
				}

				ARCHIVE_INDICES_SET.removeAll(toBeDeletedCorrIndices);

				// A second pass applies the same cutoff to zip files. getArchivedIndicesSet also
				// returns names held in ARCHIVE_INDICES_SET, not only the names found on disk.
				File indexArchiveFolder = getArchiveFolder();
				Set<String> allCorrIndicesArchive = ArchiveManager.getArchivedIndicesSet("corr_");
				HashSet<String> toBeDeletedCorrIndicesArchive = LogSearchUtils.getIndicesInRange(allCorrIndicesArchive, null, toSec, false);
				for(String index : toBeDeletedCorrIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}
			}finally {
				ARCHIVE_LOCK.unlock();
			}
		}
	}

	/**
	 * Deletes every live index with the prefix, whatever its age, following the same mark,
	 * refresh, delete and unmark order. It returns true whenever no exception escapes.
	 */
	public static boolean deleteByIndexPrefix(String indexPrefix) {
		tryLock(true,"deleteOldIndices");
		try {
			HashSet<String> toBeDeletedLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);			
			ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
			LogIndexer.updateLogIndicesSetAndMap();
			for(String index:toBeDeletedLogIndices){
				logger.warning("deleting index:"+index);
				deleteIndex(Node.getClient(),index);
			}
			ARCHIVE_INDICES_SET.removeAll(toBeDeletedLogIndices);
		}finally {
			ARCHIVE_LOCK.unlock();
		}
		return true;
	}
	

	/**
	 * The no-prefix form applies the default logs_ prefix.
	 */
	public static void deleteOldIndices(int indexDeleteDays){
		deleteOldIndices(indexDeleteDays,"logs_");
	}

	/**
	 * Same flow as deleteCorrIndices for any prefix, but it refreshes the log index sets through
	 * LogIndexer. While a Lucene-to-Elasticsearch migration runs, it also removes expired Lucene
	 * indices.
	 */
	public static void deleteOldIndices(int indexDeleteDays, String indexPrefix){
		logger.info("indexDeleteDays is ["+indexDeleteDays+"]");
		if(indexDeleteDays > 0){
			tryLock(true,"deleteOldIndices");
			try{
				long toSec = System.currentTimeMillis()/1000 - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
				HashSet<String> allLogIndices = ElasticUtils.getIndicesSet(Node.getClient(),indexPrefix);
				HashSet<String> toBeDeletedLogIndices = LogSearchUtils.getIndicesInRange(allLogIndices,null,toSec,false);

				ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
				LogIndexer.updateLogIndicesSetAndMap();

				for(String index:toBeDeletedLogIndices){
					logger.warning("deleting index:"+index);
					deleteIndex(Node.getClient(),index);
				}

				ARCHIVE_INDICES_SET.removeAll(toBeDeletedLogIndices);

				File indexArchiveFolder = getArchiveFolder();
				Set<String> allLogIndicesArchive = ArchiveManager.getArchivedIndicesSet(indexPrefix);
				HashSet<String> toBeDeletedLogIndicesArchive = LogSearchUtils.getIndicesInRange(allLogIndicesArchive, null, toSec, false);
				for(String index : toBeDeletedLogIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}

				boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
				logger.info("isMigrationRunning:" +isMigrationRunning);
				// Only Lucene indices that are not yet migrated and whose index status is true are
				// considered. The date comes from the last underscore token of the DAE index name.
				if(isMigrationRunning) {
					logger.info("Deleting old data in lucene");
					List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();
					for (LogSearchIndex logSearchIndex : logSearchIndices) {
						logger.fine("Migration status : "+ logSearchIndex.getIndexMigrationStatus()+ " & indexstatus : "+logSearchIndex.getIndexStatus() +" for :"+logSearchIndex.getDAEIndexName());
						if(!logSearchIndex.getIndexMigrationStatus() && logSearchIndex.getIndexStatus()) {
							try {
								String numStr = logSearchIndex.getDAEIndexName().substring(logSearchIndex.getDAEIndexName().lastIndexOf("_")+1);
								long curDate = Long.valueOf(numStr);
								// The test is strict, so an index whose value equals toSec is
								// deleted. A failure on one index is logged and the loop moves on
								// to the next.
								if(curDate > toSec) {
									continue;
								}
								logger.fine("Date over retension so deleting : "+logSearchIndex.getDAEIndexName());
								logSearchIndex.delete();
							}catch(Exception e) {
								logger.info("##Severe in deleting migration index : "+e.toString());
								e.printStackTrace();
							}
						}
					}
					
				}
			}finally {
				ARCHIVE_LOCK.unlock();
			}
		}
	}

	@Override
	public void executeTask(TaskContext arg0) throws TaskExecutionException {
		String indexArchiveDaysStr = "-1";
		try {
			String indexconfTableStr = "IndexConfigurations";
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(indexconfTableStr));
			sql.addSelectColumn(new Column(indexconfTableStr, "*"));
			sql.setCriteria(new Criteria(new Column(indexconfTableStr, "CONF_NAME"),"archiveTime",0));
			DataObject dataObject = DataAccess.get(sql);
			Row row = dataObject.getFirstRow(indexconfTableStr);
			indexArchiveDaysStr = (String)row.get("CONF_VALUE");
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "exception while getting indexArchive/deleteDays",e);
		}
		long indexArchiveDays = -1;
		try {
			indexArchiveDays = Long.valueOf(indexArchiveDaysStr);
		} catch (NumberFormatException e) {
			logger.severe("Illegal indexArchiveDays value for arching DAE data:" + indexArchiveDaysStr);
		}
		logger.info("indexArchiveDays is ["+indexArchiveDays+"]");
		if(indexArchiveDays > 0){
			
			long toSec = System.currentTimeMillis()/1000 - TimeUnit.SECONDS.convert(indexArchiveDays, TimeUnit.DAYS);
			archiveIndices(Node.getClient(), null, toSec, true);
		}

	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * Lists the cluster's registered repositories and compares their names with repositoryName.
	 * Any error is logged as a warning and yields false.
	 */
	private static boolean isRepositoryExist(Client client, String repositoryName) {
		boolean result = false;
		try {
			List<RepositoryMetaData> repositories = client.admin().cluster().prepareGetRepositories().get().repositories();
			if (repositories.size() > 0) {
				for (RepositoryMetaData repo: repositories) {
					result = repositoryName.equals(repo.name());
				}
			}
		} catch (Exception ex) {
			logger.warning("Exception in getRepository method: "+ ex.toString());
		}
		return result;
	}

	/**
	 * Registers an fs repository whose location setting is the repository name, with the given
	 * compress flag and the rate limits from the DAE properties. Verification is skipped when
	 * verify is false. It returns null when the repository already exists or when the call throws.
	 */
	private static PutRepositoryResponse createRepository(Client client, String repositoryName, String path, boolean compress, boolean verify) {
		PutRepositoryResponse putRepositoryResponse = null;
		try {
			if (!isRepositoryExist(client, repositoryName)) {
				Settings settings = Settings.builder()
		                .put("location", repositoryName) //No Ic18n
		                .put("compress", compress) //No Ic18n
						.put("max_snapshot_bytes_per_sec", daeProperties.getProperty("max.snapshot.bytes"))//No i18n
						.put("max_restore_bytes_per_sec", daeProperties.getProperty("max.restore.bytes"))//No i18n
		                .build();
				putRepositoryResponse = client.admin().cluster().preparePutRepository(repositoryName).setType("fs").setSettings(settings).setVerify(verify).get();
				logger.info(repositoryName+" repository was created.");
			} else {
				logger.info(repositoryName+" repository already exists");
			}
			return putRepositoryResponse;
		} catch (Exception ex) {
			logger.warning("Exception in createRepository method: "+ ex.toString());
		}
		return null;
	}

	private static DeleteRepositoryResponse deleteRepository(Client client, String repositoryName) {
		DeleteRepositoryResponse deleteRepositoryResponse = null;
		try {
			deleteRepositoryResponse = client.admin().cluster().deleteRepository(new DeleteRepositoryRequest(repositoryName)).get();
			logger.info(repositoryName+" repository deleted");
		} catch (Exception ex) {
			logger.warning("Exception in deleteRepository method: "+ ex.toString());
		}
		return deleteRepositoryResponse;
	}

	/**
	 * Deletes a snapshot and blocks until the cluster answers. Errors are only logged, because
	 * callers often run it to clear leftovers that may not exist; on error it returns null.
	 */
	private static DeleteSnapshotResponse deleteSnapshotResponse(Client client, String repositoryName, String snapshotName) {
		DeleteSnapshotResponse deleteSnapshotResponse = null;
		try {
			deleteSnapshotResponse = client.admin().cluster().deleteSnapshot(new DeleteSnapshotRequest(repositoryName, snapshotName)).actionGet();
			logger.info("snapshot deleted. respositoryName:"+repositoryName+ " snapshotName:"+snapshotName);
		} catch (Exception e) {
			logger.warning("Exception in deleteSnapshot method. snapshotName:"+snapshotName+" repositoryName:"+repositoryName+" Error "+ e.getMessage());
		}
		return deleteSnapshotResponse;
	}

	/**
	 * Lists snapshots through prepareGetSnapshots(snapshotName) and compares their names with
	 * snapshotName. Any error, such as a missing repository, is logged and gives false.
	 */
	private static boolean isSnapshotExist(Client client, String repositoryName, String snapshotName) {
		boolean result = false;
		try{
			List<SnapshotInfo> snapshotInfo = client.admin().cluster().prepareGetSnapshots(snapshotName).get().getSnapshots();
			if(snapshotInfo.size() > 0){
				for(SnapshotInfo snapshot: snapshotInfo){
					result = snapshotName.equals(snapshot.snapshotId().getName());
				}
			}
		}catch (Exception ex) {
			logger.warning("Exception in getSnapshot method: "+ ex.toString());
		}
		return result;
	}

	/**
	 * Snapshots one index into the repository repositoryName and verifies the files on disk. It
	 * returns null when the snapshot already exists, when the index cannot be moved to the master,
	 * or on any failure, so archiveIndices skips zipping that index. After a failed verification
	 * or a non-OK status, the snapshot, repository and folder are removed. The method is
	 * synchronized in addition to ARCHIVE_LOCK.
	 */
	public static synchronized CreateSnapshotResponse archiveIndex(Client client, String repositoryPath, String repositoryName, String archiveName, String indexName) {
		CreateSnapshotResponse createSnapshotResponse = null;
		try{
			// The index is marked as archived, and the index sets are refreshed, before the
			// snapshot starts.
			updateArchivedIndicesSet(indexName);
			if (!isRepositoryExist(client, repositoryName)) {
				createRepository(client, repositoryName, repositoryPath, true, false);
			}
			if(isSnapshotExist(client, repositoryName + File.separator + archiveName, archiveName)){
				logger.info(archiveName+" snapshot already exists");
				return createSnapshotResponse;
			} else if((DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) && !ESClusterUtil.moveIndextoMaster(indexName)){
				logger.info(indexName + " Failed to move the index to master ");
				deleteRepository(client, indexName);
				FileUtils.deleteDirectory(new File(repositoryPath + File.separator + archiveName));
				return null;
			}
			long start = System.currentTimeMillis();
			// Global cluster state is left out and the call blocks until the snapshot finishes, so
			// verifySnapshot sees the complete files.
			createSnapshotResponse = client.admin().cluster().prepareCreateSnapshot(repositoryName, archiveName)
					.setIncludeGlobalState(false) .setWaitForCompletion(true) .setIndices(indexName).get();
			boolean isVerified = verifySnapshot( repositoryPath + File.separator + archiveName, archiveName);
			logger.info("snapshot completed in " + (System.currentTimeMillis()-start) + "ms");
			if(isVerified && createSnapshotResponse.status() == RestStatus.OK){
				return createSnapshotResponse;
			} else {
				deleteSnapshotResponse(client, indexName, indexName);
				deleteRepository(client, indexName);
				FileUtils.deleteDirectory(new File(repositoryPath + File.separator + archiveName));
				return null;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in createSnapshot method: "+ ex.toString(), ex);
			return null;
		} finally {
			if(DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())){
				ESClusterUtil.moveIndexBack(indexName);
			}
		}
	}

	/**
	 * A snapshot passes when location holds index.latest and the first entry under its indices
	 * folder holds a set number of files. That number is shard count + 1 for a new index, or 2
	 * otherwise; with 3 shards, for example, 4 are expected. A missing or empty indices folder
	 * throws an unchecked exception, which archiveIndex catches and turns into null.
	 */
	private static boolean verifySnapshot(String location, String archiveName) {
		if (!new File(location + File.separator + "index.latest").exists()) { //No i18n
			return false;
		}
		try{
			boolean isNewIndex = ESClusterUtil.isNewIndex(archiveName);
			File folder = new File(location + File.separator + "indices").listFiles()[0];
			if (folder.listFiles().length == (isNewIndex ? ESConstants.getNumberOfshards()+1 : 2)) {
				logger.info("Number of files are correct in" + folder.getCanonicalPath().toString()); //No i18n
				return true;
			} else{
				logger.severe("Number of files are not correct in "+ folder.getCanonicalPath().toString());
				return false;
			}
		}catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Restores the snapshot archiveName from the repository of the same name and blocks until it
	 * finishes. The setting named by UpdateDynamicSettings.indexRoutingAllocationRequire is
	 * dropped from the restored index. Errors are logged and give null; callers here ignore the
	 * result.
	 */
	public static synchronized RestoreSnapshotResponse restoreArchive(Client client, String repoPath, String archiveName){
		RestoreSnapshotResponse restoreSnapshotResponse = null;
		try {
			RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(archiveName, archiveName)
					.includeGlobalState(false) .waitForCompletion(true)
					.ignoreIndexSettings(UpdateDynamicSettings.indexRoutingAllocationRequire);
			long start = System.currentTimeMillis();
			restoreSnapshotResponse = client.admin().cluster().restoreSnapshot(restoreSnapshotRequest).get();
			logger.info(archiveName+" snapshot was restored.");
			logger.info("snaprestore completed in " + (System.currentTimeMillis()-start) + "ms");
		} catch (Exception ex) {
			logger.warning("Exception in restoreSnapshot method: "+ ex.toString());
		}
		return restoreSnapshotResponse;
	}

	/**
	 * Force-flushes and then deletes the index. An unacknowledged delete is only logged, while
	 * exceptions from either call reach the caller.
	 */
	private static void deleteIndex(Client client, String indexName) {
		client.admin().indices().flush(new FlushRequest(indexName).force(true)).actionGet();
		DeleteIndexResponse delete = client.admin().indices().delete(new DeleteIndexRequest(indexName)).actionGet();
		if (!delete.isAcknowledged()) {
			logger.warning("Index wasn't deleted");
		} else {
			logger.info(indexName+" index has been deleted.");
		}
	}

	/**
	 * When waitIfLocked is true it blocks until the lock is free and returns true. Otherwise it
	 * returns false at once if another thread holds the lock. Callers must unlock only after a
	 * true result, which is why they return before their try block when it is false.
	 */
	private static boolean tryLock(boolean waitIfLocked, String methodDesc){
		logger.info("tryLock for method :"+methodDesc+",waitIfLocked:"+waitIfLocked);
		boolean result = true;
		if(waitIfLocked) {
			ARCHIVE_LOCK.lock();
		}else{
			result = ARCHIVE_LOCK.tryLock();
		}
		logger.log((result)?Level.INFO:Level.WARNING,  (result?"accquired":"cannot accquire") +" archiveLock through method:"+methodDesc);
		return result;
	}

	/**
	 * Waits for Elasticsearch recovery before taking the lock, so the index listing below sees
	 * every index.
	 */
	public static void archiveIndices(Client client, Long fromSec, Long toSec, boolean waitIfLocked) {
		if (!ElasticUtils.isESRecoveryDone()) {
			logger.info("ARCHIVE CALLED: Recovery not done yet, waiting");
			ElasticUtils.waitForESRecovery();
		}

		if(!tryLock(waitIfLocked,"archiveIndices:"+fromSec+" to "+toSec)){ return;}
		try{
		//ReentrantLock for this archiveIndices
		if(fromSec!=null) {
			// The lower bound moves one day earlier; for example, fromSec 1700000000 becomes
			// 1699913600.
			fromSec = fromSec - TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);		//Exclusive fromSec
		}
		String snapshotPath = getSnapShotLocation();
		File archiveFolder = getArchiveFolder();
		Set<String> allIndices = new HashSet<>();

		// Candidates are all live indices that match any prefix in ARCHIVEINDEX_PREFIX_LIST.
		for(String index:DAEUtils.ARCHIVEINDEX_PREFIX_LIST) {
			allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(),index));
		}

		ArrayList<SnapshotRestoreActionHandler> callablelist = new ArrayList<>();

		boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
		logger.info("isMigrationRunning:" +isMigrationRunning);

		for (String index : allIndices) {
			callablelist.add(new SnapshotRestoreActionHandler(client, index, fromSec, toSec, isMigrationRunning, PRE_ARCHIVE_SERVER));
		}

		try {
			ArrayList<SnapshotRestoreActionHandler> callablelistForZip = new ArrayList<>();
			// The pre-archive checks run in parallel, then each accepted index is snapshotted on
			// this thread in result order. Only indices whose snapshot returned OK are queued for
			// zipping.
			for(Future<JSONObject> future : snapshotRestoreExecutor.invokeAll(callablelist)) {
					JSONObject response = future.get();
					if(response.getBoolean("SUCCESS")) {
						CreateSnapshotResponse createSnapshotResponse = ArchiveManager.archiveIndex(client, snapshotPath,
								response.getString("INDEXNAME"), response.getString("INDEXNAME"), response.getString("INDEXNAME"));

						if (createSnapshotResponse == null) {
							logger.severe("createSnapshotResponse null. skipping current index");
							continue;
						}
						if (createSnapshotResponse.status() != RestStatus.OK) {
							logger.severe("restStatus not Ok:" + createSnapshotResponse.status());
							continue;
						}
							String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + response.getString("INDEXNAME") + INDEX_ARCHIVE_SUFFIX;
						callablelistForZip.add(new SnapshotRestoreActionHandler(client, response.getString("INDEXNAME"),
								snapshotPath, dstFilePath, CREATEZIP_CLEANUP));
					}
			}
			// Passing null adds no names and only refreshes the index sets before zipping starts.
			ArchiveManager.updateArchivedIndicesSet(null);
			// Blocks until every zip job finishes; the results are ignored because each handler
			// logs its own failure.
			snapshotRestoreExecutor.invokeAll(callablelistForZip);
		} catch (ExecutionException | InterruptedException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Each pair of backslashes becomes a backslash followed by File.separator, which leaves
	 * Windows paths unchanged. The result is then made canonical, and the raw path is returned if
	 * that throws IOException.
	 */
	private static String getSnapShotLocation() {
		String unresolvedPath = DAEUtils.getSnapShotPath();
		if(unresolvedPath.startsWith("\\\\")){
			unresolvedPath = unresolvedPath.replace("\\\\", "\\" + File.separator);
		}
		try {
			return new File(unresolvedPath).getCanonicalPath().toString();
		} catch (IOException e) {
			e.printStackTrace();
			return unresolvedPath;
		}
	}

	/**
	 * Returns true when no zip with the prefix needs restoring. A zip needs restoring when its
	 * index is not live and its last underscore token is within the inclusive bounds. Each such
	 * zip sets the result to false and is queued in listOfFilesForUnArchive; a name already queued
	 * is not added again.
	 */
	private static boolean isIndexAvailable(Long from, Long to, String indexPrefix){
		boolean isAvailable = true;
		File archiveFolder = getArchiveFolder();
		FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(
				FileFilterUtils.prefixFileFilter(indexPrefix),
				FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX)
		);
		Set<String> allIndices = new HashSet<>();

		for(String index:DAEUtils.ARCHIVEINDEX_PREFIX_LIST) {
			allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(),index));
		}

		for (File archiveFile: archiveFolder.listFiles(archiveFileFilter)) {
			String archiveFileName = archiveFile.getName();
			String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
			if (allIndices.contains(index)) {
				logger.fine("index already exists. skipping un-Archive for index:" + index);
				continue;
			}

			String indexDayInSecStr = index.substring(index.lastIndexOf("_")+1);
			long indexDayInSec = -1;
			try{
				indexDayInSec = Long.valueOf(indexDayInSecStr);
			}catch (NumberFormatException e) {
				logger.warning("ParseException while unzip old indices. Exception:" + e.toString());
				continue;
			}

			if((from!=null && indexDayInSec < from) || (to!=null && indexDayInSec > to)) {
				continue;
			}
			isAvailable = false;
			if(!listOfFilesForUnArchive.containsKey(archiveFileName)){
				listOfFilesForUnArchive.put(archiveFileName, archiveFile);
			}
		}
		return isAvailable;
	}

	public static void unArchiveIndices(Client client, Long from, Long to, boolean waitIfLocked, String indexPrefix) {
		// When nothing in range needs restoring, the method returns before taking the lock.
		if(isIndexAvailable(from, to, indexPrefix)) return;

		if(!tryLock(waitIfLocked,"unarchiveIndices:"+from+" to "+to+","+indexPrefix)){ return;}
		try{
		logger.log(Level.INFO, "un-archiving indices between " + from + " and " + to + " with prefix:" + indexPrefix);
	
		String snapShotPath = getSnapShotLocation();
		File daeRepositoriesFolder = new File(snapShotPath);
		daeRepositoriesFolder.mkdirs();
		daeRepositoriesFolder.mkdir();

		Iterator iterator = listOfFilesForUnArchive.entrySet().iterator();
		ArrayList<SnapshotRestoreActionHandler> callablelist = new ArrayList<>();
		String repoPath = ArchiveManager.getSnapShotLocation();

		// The check is repeated after recovery, because recovered indices may now be live. An
		// early return leaves the queued entries for a later call, and the finally block still
		// unlocks.
		if(iterator.hasNext()){

			logger.info("Files exist that needs to be unarchived.");
			ElasticUtils.waitForESRecovery();
			if(isIndexAvailable(from, to, indexPrefix)) {
				logger.info("After recovery: Indices already exist! No need to unarchive. Skipping");
				return;
			}
		}
		// Drains the shared queue, including entries that other calls added for other prefixes or
		// ranges.
		while (iterator.hasNext()) {

			Map.Entry<String, File> entry = (Map.Entry)iterator.next();
			File archiveFile = entry.getValue();
			String archiveFileName = archiveFile.getName();
			String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
			callablelist.add(new SnapshotRestoreActionHandler(client, index, repoPath, archiveFile, snapShotPath, CREATEREPO_UNZIP));
			iterator.remove();
		}
		ArrayList<SnapshotRestoreActionHandler> callablelistForCleanUp = new ArrayList<>();

		try {
			// Unzips in parallel, then restores each successful result in turn on this thread.
			// Cleanup is queued for every result, so failed unzips are also removed.
			for(Future<JSONObject> future : snapshotRestoreExecutor.invokeAll(callablelist)) {
					JSONObject response = future.get();
					if (response.getBoolean("SUCCESS")) {
					ArchiveManager.restoreArchive(client, repoPath, response.getString("INDEXNAME"));
					}
					callablelistForCleanUp.add(new SnapshotRestoreActionHandler(client, response.getString("INDEXNAME"),
							repoPath, (File) response.get("ARCHIVEFILE"), snapShotPath, CLEANREPO));
			}
			ArchiveManager.updateArchivedIndicesSet(null);
		} catch (ExecutionException | InterruptedException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleanup runs even when the restore loop above threw.
		try {
			snapshotRestoreExecutor.invokeAll(callablelistForCleanUp);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		}finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Restores the named indices on the node's client and waits for the lock.
	 */
	public static void unArchiveIndices(String... indices) {
		ArchiveManager.unArchiveIndices(Node.getClient(), true, indices);
	}

	/**
	 * Restores indices by exact name. A name with no zip in the archive folder is logged and
	 * skipped. Recovery is awaited only when at least one zip was found, and restore and cleanup
	 * then follow the same order as the range form.
	 */
	public static void unArchiveIndices(Client client, boolean waitIfLocked, String... indices) {
		if(!tryLock(waitIfLocked,"archiveIndices:"+ Arrays.asList(indices))){ return;}
		ArrayList<SnapshotRestoreActionHandler> callablelist = new ArrayList<>();
		try {
			String snapShotPath = getSnapShotLocation();
			File archiveFolder = getArchiveFolder();
			for (String index:indices) {

				String archiveFileName = index + INDEX_ARCHIVE_SUFFIX;
				logger.info("un-archiving and restoring index: '" + archiveFileName + "'");

				File archiveFile = new File(archiveFolder, archiveFileName);
				if (!archiveFile.exists()) {
					logger.info("Archive file: " + archiveFileName + " doesn't exist. Ignoring");
					continue;
				} else {
					callablelist.add(new SnapshotRestoreActionHandler(client, index, snapShotPath, archiveFile, snapShotPath, CREATEREPO_UNZIP));
				}
			}

			if(!callablelist.isEmpty()) {
				logger.info("Files exist that needs to be unarchived.");
				ElasticUtils.waitForESRecovery();
			}
			ArrayList<SnapshotRestoreActionHandler> callablelistForCleanUp = new ArrayList<>();
			try {
				for (Future<JSONObject> future : snapshotRestoreExecutor.invokeAll(callablelist)) {
					JSONObject response = future.get();
					if(response.getBoolean("SUCCESS")) {
						ArchiveManager.restoreArchive(client, snapShotPath, response.getString("INDEXNAME"));
					}
					callablelistForCleanUp.add(new SnapshotRestoreActionHandler(client, response.getString("INDEXNAME"),
							snapShotPath, (File) response.get("ARCHIVEFILE"), snapShotPath, CLEANREPO));
				}
				updateArchivedIndicesSet(null);
			} catch (ExecutionException | InterruptedException ex) {
				ex.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				snapshotRestoreExecutor.invokeAll(callablelistForCleanUp);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Names of indices that are archived or are being archived or deleted. It is filled from zip
	 * scans, archiveIndex and the delete methods, and emptied only by the delete methods'
	 * removeAll.
	 */
	private static final Set<String> ARCHIVE_INDICES_SET = new HashSet<String>();

	/**
	 * Adds every matching zip name to the shared set, then returns a filtered copy. The copy can
	 * include names added by archiveIndex or the delete methods that have no zip yet. A null
	 * listing, such as an unreadable folder, just skips the scan.
	 */
	public static HashSet<String> getArchivedIndicesSet(String indexPrefix){
		File archiveFolder = getArchiveFolder();
		FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(
				FileFilterUtils.prefixFileFilter(indexPrefix),
				FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX)
		);

		File[] archivedIndexZips = archiveFolder.listFiles(archiveFileFilter);
		if (archivedIndexZips != null) {
			for (File archivedIndexZip : archivedIndexZips) {
				String archiveFileName = archivedIndexZip.getName();
				// Strips the suffix; for example, logs_1700000000.zip gives logs_1700000000.
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(INDEX_ARCHIVE_SUFFIX));
				ARCHIVE_INDICES_SET.add(index);
			}
		}
		HashSet<String> archivedIndicesSet = new HashSet<>(ARCHIVE_INDICES_SET);

		HashSet<String> resultSet = new HashSet<>();
		for(String archivedIndex : archivedIndicesSet) {
			if(archivedIndex.startsWith(indexPrefix)) resultSet.add(archivedIndex);
		}
		return resultSet;
	}

	/**
	 * Called with null, it adds nothing and only refreshes the corr and log index sets. The
	 * refresh and LogIndexer.flush run after every call.
	 */
	private static void updateArchivedIndicesSet(String... indices) {
		if(indices!=null){
			for(String index:indices){
				ARCHIVE_INDICES_SET.add(index);
			}
		}

		LogIndexingAPI.getInstance().updateCorrIndicesSet();
		LogIndexer.updateLogIndicesSetAndMap();

		LogIndexer.flush();
	}

	/**
	 * Resolves path.data from the product's ES folder, falling back to the DAE folder, and places
	 * the archive folder beside it as path.data/../archive. The folder is created if missing and
	 * cached in archiveFolder for later calls.
	 */
	private static File getArchiveFolder() {
		if(archiveFolder == null) {
			String repopath = null;
			try {
				repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.PRODUCT_FOLDER_PATH+File.separator+"ES", "path.data");
			} catch (Exception ex) {
				try {
					repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.daEfolderPath, "path.data");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			String archiveFolderPath = repopath + File.separator + ".." + File.separator + "archive"; //No i18n
			File archiveFoldertemp = new File(archiveFolderPath);
			archiveFoldertemp.mkdirs();
			archiveFoldertemp.mkdir();
			archiveFolder = archiveFoldertemp;
			return archiveFolder;
		}
		return archiveFolder;
	}
}
