/*
 * Moves Elasticsearch log and correlation indices between the live cluster and zip archives under
 * the ES path, and purges expired ones. To archive an index, the code registers a filesystem
 * snapshot repository named after it under the repo folder, snapshots the index into it, and zips
 * that folder into the archive folder. It then removes the snapshot, the repository and the
 * folder, and deletes the live index. Un-archiving runs the same steps in reverse and keeps the
 * zip. Every bulk operation holds the one static ARCHIVE_LOCK, and the shared ARCHIVE_INDICES_SET
 * records indices known to be archived or being removed.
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
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.migration.LogSearchIndex;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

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

/**
 * Scheduled task: executeTask reads the archive age in days and archives every index older than
 * that, blocking until any other archive or delete operation releases the lock.
 */
public class ArchiveManager implements Task {
	
	/**
	 * Appended to an index name to form its archive file name, and stripped from file names to
	 * recover the index name.
	 */
	private static final String INDEX_ARCHIVE_SUFFIX = ".zip";
	
	private static Logger logger = Logger.getLogger(ArchiveManager.class.getName());

	/**
	 * Deletes live "corr_" indices and their zip archives once they fall past the retention
	 * window; zero or negative days does nothing.
	 */
	public static void deleteCorrIndices(int indexDeleteDays) {
		logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
		if (indexDeleteDays > 0) {
			// Called with waitIfLocked true, so this blocks rather than failing, and the unlock in
			// finally always matches a held lock.
			tryLock(true, "deleteOldIndices");
			try {
				// Cut-off in epoch seconds: for 30 days, 30 * 86400 = 2,592,000 seconds are taken
				// off the current time.
				long toSec = (System.currentTimeMillis() / 1000) - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
				
				HashSet<String> allCorrIndices = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
				// Selected by LogSearchUtils.getIndicesInRange with no lower bound and toSec as
				// the upper bound.
				HashSet<String> toBeDeletedCorrIndices = LogSearchUtils.getIndicesInRange(allCorrIndices, null, toSec, false);
				
				// While they are being deleted, these indices are reported by
				// getArchivedIndicesSet, and the indexer's correlation set is refreshed before any
				// of them disappears.
				ARCHIVE_INDICES_SET.addAll(toBeDeletedCorrIndices);
				LogIndexingAPI.getInstance().updateCorrIndicesSet();
				
				for (String index : toBeDeletedCorrIndices) {
					logger.warning("deleting index:" + index);
					// An exception from deleteIndex ends the loop and the method; the finally
					// block still releases the lock.
					deleteIndex(Node.getClient(), index);
				}
				// Removes only these names; names added from zip files by getArchivedIndicesSet
				// stay in the set.
				ARCHIVE_INDICES_SET.removeAll(toBeDeletedCorrIndices);
				
				File indexArchiveFolder = getArchiveFolder();
				Set<String> allCorrIndicesArchive = getArchivedIndicesSet("corr_");
				// Archives older than the same cut-off are removed as well, so the zip outlives
				// its live index by no more than the retention period.
				HashSet<String> toBeDeletedCorrIndicesArchive = LogSearchUtils.getIndicesInRange(allCorrIndicesArchive, null, toSec, false);
				
				for(String index : toBeDeletedCorrIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}
			} finally {
				ARCHIVE_LOCK.unlock();
			}
		}
	}

	/**
	 * Same purge as deleteCorrIndices for "logs_" indices, plus, while a Lucene migration is
	 * running, deletion of unmigrated Lucene indices past the cut-off.
	 */
	public static void deleteOldIndices(int indexDeleteDays) {
		logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
		if (indexDeleteDays > 0) {
			tryLock(true, "deleteOldIndices");
			try {
				long toSec = (System.currentTimeMillis() / 1000) - TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);
				
				HashSet<String> allLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), "logs_");
				HashSet<String> toBeDeletedLogIndices = LogSearchUtils.getIndicesInRange(allLogIndices, null, toSec, false);
				
				ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
				// Refreshes the log indexer's sets after the doomed indices are added to the
				// shared set and before they are deleted.
				LogIndexer.updateLogIndicesSetAndMap();
				for (String index : toBeDeletedLogIndices) {
					logger.warning("deleting index:" + index);
					deleteIndex(Node.getClient(), index);
				}
				ARCHIVE_INDICES_SET.removeAll(toBeDeletedLogIndices);
				
				File indexArchiveFolder = getArchiveFolder();
				Set<String> allLogIndicesArchive = getArchivedIndicesSet("logs_");
				HashSet<String> toBeDeletedLogIndicesArchive = LogSearchUtils.getIndicesInRange(allLogIndicesArchive, null, toSec, false);
				
				for(String index : toBeDeletedLogIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}

				boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
				logger.info("isMigrationRunning:" + isMigrationRunning);
				if (isMigrationRunning) {
					logger.info("Deleting old data in lucene");
					List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();
					for(LogSearchIndex logSearchIndex : logSearchIndices) {
						logger.fine("Migration status : "+logSearchIndex.getIndexMigrationStatus()+" & indexstatus : "+logSearchIndex.getIndexStatus()+" for :"+ logSearchIndex.getDAEIndexName());
						// Only indices that are not yet migrated and whose index status is true
						// are candidates.
						if (!logSearchIndex.getIndexMigrationStatus() && logSearchIndex.getIndexStatus()) {
							try {
								// The day is the text after the last '_': "x_86400" gives 86400,
								// which is kept only if it is newer than toSec.
								String numStr = logSearchIndex.getDAEIndexName().substring(logSearchIndex.getDAEIndexName().lastIndexOf("_") + 1);
								long curDate = Long.valueOf(numStr);
								if (curDate > toSec) {
									continue;
								}
								logger.fine("Date over retension so deleting : " + logSearchIndex.getDAEIndexName());
								logSearchIndex.delete();
							} catch (Exception e) {
								logger.info("##Severe in deleting migration index : " + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			} finally {
				ARCHIVE_LOCK.unlock();
			}
		}
	}
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		// Starts as "-1" so that a failed lookup leaves archiving disabled.
		String indexArchiveDaysStr = "-1";
		try
		{
			String indexconfTableStr = "IndexConfigurations";
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(indexconfTableStr));
			sql.addSelectColumn(new Column(indexconfTableStr, "*"));//NO I18N
			// Reads the single IndexConfigurations row whose CONF_NAME is "archiveTime"; its
			// CONF_VALUE holds the number of days.
			sql.setCriteria(new Criteria(new Column(indexconfTableStr, "CONF_NAME"), "archiveTime", 0));//NO I18N
			
			DataObject dataObject = DataAccess.get(sql);
			Row row = dataObject.getFirstRow(indexconfTableStr);
			indexArchiveDaysStr = (String) row.get("CONF_VALUE");
		}
		catch (DataAccessException e)
		{
			logger.log(Level.SEVERE, "exception while getting indexArchive/deleteDays", e);
		} 
		long indexArchiveDays = -1;
		try {
			// A null or non-numeric value throws NumberFormatException, which leaves
			// indexArchiveDays at -1, so no archiving happens.
			indexArchiveDays = Long.valueOf(indexArchiveDaysStr);
		} catch (NumberFormatException e) {
			logger.severe("Illegal indexArchiveDays value for arching DAE data:" + indexArchiveDaysStr);
		}
		logger.info("indexArchiveDays is [" + indexArchiveDays + "]");
		if(indexArchiveDays > 0) {
			long toSec = (System.currentTimeMillis() / 1000) - TimeUnit.SECONDS.convert(indexArchiveDays, TimeUnit.DAYS);
			// There is no lower bound, so every index whose day is at or before the cut-off is
			// archived.
			archiveIndices(Node.getClient(), null, toSec, true);
		}
	}

	/**
	 * Nothing to interrupt; a running archive pass finishes on its own.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {}

	/**
	 * Returns true only if the cluster lists a repository with exactly this name; any error in the
	 * lookup is logged and reported as false.
	 */
	private static boolean isRepositoryExist(Client client, String repositoryName) {
		boolean result = false;
		try {
			List<RepositoryMetaData> repositories = client.admin().cluster().prepareGetRepositories().get().repositories();
			if (repositories.size() > 0) {
				for (RepositoryMetaData repo : repositories) {
					if (repositoryName.equals(repo.name())) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			logger.warning("Exception in getRepository method: " + ex.toString());
		}
		return result;
	}

	/**
	 * Registers a compressed-or-not "fs" repository at path/repositoryName; returns null if it
	 * already exists or the request fails.
	 */
	private static PutRepositoryResponse createRepository(Client client, String repositoryName, String path, boolean compress) {
		PutRepositoryResponse putRepositoryResponse = null;
		try {
			if(!isRepositoryExist(client, repositoryName)) {
				// The location ends in the repository name, so each index's repository lives in
				// its own folder under the repo path.
				Settings settings = Settings.settingsBuilder()
								.put("location", path + File.separator + repositoryName)
								.put("compress", compress)
								.build();
				putRepositoryResponse = client.admin().cluster()
								.preparePutRepository(repositoryName)
								.setType("fs")
								.setSettings(settings)
								.get();
				logger.info(repositoryName+" repository was created.");
			} else {
				logger.info(repositoryName+" repository already exists");
			}
		} catch (Exception ex) {
			logger.warning("Exception in createRepository method: " + ex.toString());
		}
		return putRepositoryResponse;
	}

	/**
	 * Returns null when unregistering fails; only the cluster registration is removed, and callers
	 * delete the folder themselves.
	 */
	private static DeleteRepositoryResponse deleteRepository(Client client, String repositoryName) {
		DeleteRepositoryResponse deleteRepositoryResponse = null;
		try {
			deleteRepositoryResponse = client.admin().cluster().deleteRepository(new DeleteRepositoryRequest(repositoryName)).get();
			logger.info(repositoryName + " repository deleted");
		} catch (Exception ex) {
			logger.warning("Exception in deleteRepository method: " + ex.toString());
		}
		return deleteRepositoryResponse;
	}
	
	/**
	 * Deletes one snapshot and waits for the response; failures, including a missing repository,
	 * are only logged, and null is returned.
	 */
	private static DeleteSnapshotResponse deleteSnapshotResponse(Client client, String repositoryName, String snapshotName) {
		DeleteSnapshotResponse deleteSnapshotResponse = null;
		try {
			deleteSnapshotResponse = client.admin().cluster().deleteSnapshot(new DeleteSnapshotRequest(repositoryName, snapshotName)).actionGet();
			logger.info("snapshot deleted. respositoryName:" + repositoryName + " snapshotName:" + snapshotName);
		} catch (Exception e) {
			logger.warning("Exception in deleteSnapshot method. snapshotName:" + snapshotName + " repositoryName:" + repositoryName);
		}
		return deleteSnapshotResponse;
	}
	
	/**
	 * Like isRepositoryExist but for snapshots inside one repository; a missing repository makes
	 * the lookup fail, which yields false.
	 */
	private static boolean isSnapshotExist(Client client, String repositoryName, String snapshotName) {
		boolean result = false;
		try {
			List<SnapshotInfo> snapshotInfo = client.admin().cluster().prepareGetSnapshots(repositoryName).get().getSnapshots();
			if (snapshotInfo.size() > 0) {
				for (SnapshotInfo snapshot : snapshotInfo) {
					if (snapshotName.equals(snapshot.name())) {
						result = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			logger.warning("Exception in getSnapshot method: " + ex.toString());
		}
		return result;
	}

	/**
	 * Snapshots one index and blocks until the snapshot completes; returns null if the snapshot
	 * already existed or anything failed.
	 */
	public static CreateSnapshotResponse archiveIndex(Client client, String repositoryPath,
			String repositoryName, String archiveName, String indexName) {
		CreateSnapshotResponse createSnapshotResponse = null;
		try {
			// The index is recorded as archived and the indexer sets are refreshed before the
			// snapshot starts, so it is already treated as archived while the copy is made.
			ArchiveManager.updateArchivedIndicesSet(indexName);
			if (!isRepositoryExist(client, repositoryName)) {createRepository(client, repositoryName, repositoryPath, true);}
			if (isSnapshotExist(client, repositoryName, archiveName)) {
				logger.info(archiveName+" snapshot already exists");
			} else {
				// Global cluster state is left out, so the snapshot carries only this index.
				createSnapshotResponse = client.admin().cluster()
						.prepareCreateSnapshot(repositoryName, archiveName)
						.setIncludeGlobalState(false)
						.setWaitForCompletion(true)
						.setIndices(indexName)
						.get();
				logger.info(archiveName+" snapshot was created.");
			}
			// Called again with no names, which only refreshes and flushes the indexer state.
			ArchiveManager.updateArchivedIndicesSet();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in createSnapshot method: " + ex.toString(), ex);
		}
		return createSnapshotResponse;
	}
	
	/**
	 * Restores every index in the named snapshot and waits for completion; returns null if the
	 * repository or snapshot is absent or the restore fails.
	 */
	public static RestoreSnapshotResponse restoreArchive(Client client, String repositoryName, String archiveName) {
		RestoreSnapshotResponse restoreSnapshotResponse = null;
		try {
			if (isRepositoryExist(client, repositoryName) && isSnapshotExist(client, repositoryName, archiveName)) {
				RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(repositoryName, archiveName).includeGlobalState(false).waitForCompletion(true);
				restoreSnapshotResponse = client.admin().cluster().restoreSnapshot(restoreSnapshotRequest).get();
				logger.info(archiveName+" snapshot was restored.");
			} else {
				logger.warning("No such repository/snapshot to restore");
			}
			// Runs whether or not the restore happened, so the indexer sets always reflect the
			// current cluster.
			ArchiveManager.updateArchivedIndicesSet();
		} catch (Exception ex) {
			logger.warning("Exception in restoreSnapshot method: " + ex.toString());
		}
		return restoreSnapshotResponse;
	}
	
	/**
	 * Forces a flush before deleting; an unacknowledged delete is only logged, and an exception
	 * from either call is passed to the caller.
	 */
	private static void deleteIndex(Client client, String indexName) {
		client.admin().indices().flush(new FlushRequest(indexName).force(true)).actionGet();
		DeleteIndexResponse delete = client.admin().indices().delete(new DeleteIndexRequest(indexName)).actionGet();
		if (!delete.isAcknowledged()) {
			logger.warning("Index wasn't deleted");
		} else {
			logger.info(indexName + " index has been deleted.");
		}
	}
	
	/**
	 * Serialises archiving, un-archiving and purging across all threads; every path that takes it
	 * releases it in a finally block.
	 */
	private final static ReentrantLock ARCHIVE_LOCK = new ReentrantLock();
	
	/**
	 * With waitIfLocked true it blocks on lock() and always returns true; otherwise it returns
	 * false at once if another thread holds the lock.
	 */
	private static boolean tryLock(boolean waitIfLocked, String methodDesc) {
		logger.info("tryLock for method :" + methodDesc + ",waitIfLocked:" + waitIfLocked);
		boolean result = true;
		if(waitIfLocked) {
			ARCHIVE_LOCK.lock();
		} else {
			result = ARCHIVE_LOCK.tryLock();
		}
		logger.log(result?Level.INFO:Level.WARNING, (result?"accquired":"cannot accquire") + " archiveLock through method:" + methodDesc);
		return result;
	}

	/**
	 * Archives every "logs_" or "corr_" index whose day falls within [fromSec, toSec]; a null
	 * bound is open. It returns without work if the lock is busy and waitIfLocked is false.
	 */
	public static void archiveIndices(Client client, Long fromSec, Long toSec, boolean waitIfLocked) {
		if (!tryLock(waitIfLocked, "archiveIndices:" + fromSec + " to " + toSec)) {
			return;
		}
		try {
			if(fromSec != null) {
				// Widens the lower bound by one day: a fromSec of 172800 becomes 86400.
				fromSec = fromSec - TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
			}
			
			String esPath = DAEUtils.getESPath();
			File archiveFolder = getArchiveFolder();
			
			Set<String> logIndices = ElasticUtils.getIndicesSet(Node.getClient(), "logs_");
			Set<String> corindices = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
			Set<String> allIndices = new HashSet<>();
			allIndices.addAll(logIndices);
			allIndices.addAll(corindices);
			boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
			logger.info("In archieve process: isMigrationRunning:" + isMigrationRunning);
			for (String index : allIndices) {
				String indexDayInSecStr = "";
				// during migration the day is the part between the first and the last '_'
				if(isMigrationRunning) {
					indexDayInSecStr = index.substring(index.indexOf("_")+1, index.lastIndexOf("_"));
				} else {
					indexDayInSecStr = index.substring(index.lastIndexOf("_")+1);
				}
				String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + index + INDEX_ARCHIVE_SUFFIX;
				File dstFile = new File(dstFilePath);
				long indexDayInSec = -1;
				try {
					indexDayInSec = Long.valueOf(indexDayInSecStr);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					// Indices whose day part is not a number are skipped and never archived.
					continue;
				}
				if ((fromSec == null || indexDayInSec >= fromSec) && (toSec == null || indexDayInSec <= toSec)) {
					// A zip with no matching snapshot is treated as a finished archive whose index
					// was never deleted, so only the live index is removed.
					if(dstFile.exists() && !isSnapshotExist(client, index, index)) {
						logger.info("index archive exists and snapshot doesnt exists. so, delete and continue to next:" + dstFile);
						deleteIndex(client, index);
						continue;
					}
					// Clears any leftover at the zip path and any stale snapshot, so archiveIndex
					// creates a fresh snapshot instead of returning null.
					FileUtils.deleteDirectory(new File(dstFilePath));
					deleteSnapshotResponse(client, index, index);
					logger.info("Archive started for index:" + index);
					String repoPath = esPath + File.separator + "repo";
					CreateSnapshotResponse createSnapshotResponse = archiveIndex(client, repoPath, index, index, index);
					if (createSnapshotResponse != null) {
						// On a non-OK status the repository and snapshot are left in place and the
						// live index is kept.
						if (createSnapshotResponse.status() != RestStatus.OK) {
							logger.severe("restStatus not Ok:"+createSnapshotResponse.status());
							continue;
						}
						String srcFolder = repoPath + File.separator + index;
						try {
							// The repository folder is zipped before the snapshot or repository is
							// removed, so the archive holds a complete snapshot.
							FileUtils.zip(new File(srcFolder).getAbsolutePath(), dstFilePath);
						} catch (IOException e) {
							logger.log(Level.SEVERE, "IOException while zipping repository", e);
							// A partial zip is removed and the index stays live, so a later pass
							// can retry.
							FileUtils.deleteDirectory(dstFile);
							continue;
						}
						deleteSnapshotResponse(client, index, index);
						deleteRepository(client, index);
						FileUtils.deleteDirectory(new File(srcFolder));
						
						// The live index is deleted only after the zip exists and the repository
						// is cleaned up.
						deleteIndex(client, index);
					} else {
						logger.severe("createSnapshotResponse null. skipping current index");
						continue;
					}
					logger.info("Archive ended for index:'" + index + "'");
				}
			}
		} finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Restores archived indices whose name starts with indexPrefix and whose day lies within
	 * [from, to], skipping any already live; zips are left in the archive folder.
	 */
	public static void unArchiveIndices(Client client, Long from, Long to, boolean waitIfLocked, String indexPrefix) {
		if (!tryLock(waitIfLocked, "unarchiveIndices:" + from + " to " + to + "," + indexPrefix)) {
			return;
		}
		try {
			logger.log(Level.INFO, "un-archiving indices between " + from + " and " + to + " with prefix:" + indexPrefix);
			
			String esPath = DAEUtils.getESPath();
			String daeRepositoriesFolderPath = esPath + File.separator + "repo";
			File archiveFolder = getArchiveFolder();
			
			File daeRepositoriesFolder = new File(daeRepositoriesFolderPath);
			// Makes sure the repo folder exists before archives are unzipped into it.
			daeRepositoriesFolder.mkdirs();
			daeRepositoriesFolder.mkdir();
			FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix), FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX));
			Set<String> logIndices = ElasticUtils.getIndicesSet(Node.getClient(), "logs_");
			Set<String> corIndices = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
			Set<String> allIndices = new HashSet<>();
			allIndices.addAll(logIndices);
			allIndices.addAll(corIndices);
			for (File archiveFile : archiveFolder.listFiles(archiveFileFilter)) {
				String archiveFileName = archiveFile.getName();
				// Strips the extension: "logs_86400.zip" becomes "logs_86400".
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf("."));
				if (allIndices.contains(index)) {
					logger.fine("index already exists. skipping un-Archive for index:" + index);
					continue;
				}
				// Unlike archiveIndices, the day is always read after the last '_', even during
				// migration.
				String indexDayInSecStr = index.substring(index.lastIndexOf("_")+1);
				long indexDayInSec = -1;
				try {
					indexDayInSec = Long.valueOf(indexDayInSecStr);
				} catch (NumberFormatException e) {
					logger.warning("ParseException while unzip old indices. Exception:" + e.toString());
					continue;
				}
				if ((from == null || indexDayInSec >= from) && (to == null || indexDayInSec <= to)) {
					logger.info("un-archiving and restoring index: '" + archiveFileName + "'");
					String repoPath = esPath + File.separator + "repo";
					// The repository is registered first, at the same folder the archive is
					// unzipped into, so the restore reads the unpacked snapshot.
					createRepository(client, index, repoPath, true);
					try {
						FileUtils.unZip(archiveFile.getAbsolutePath(), daeRepositoriesFolderPath + File.separator + index);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "IOException while un-zipping archive", e);
						// If the unzip fails, the registered repository is left in place and the
						// loop moves to the next file.
						continue;
					}
					restoreArchive(client, index, index);
					// After the restore, the snapshot, the repository registration and the
					// unpacked folder are all removed; only the restored index and the zip remain.
					deleteSnapshotResponse(client, index, index);
					deleteRepository(client, index);
					FileUtils.deleteDirectory(new File(daeRepositoriesFolderPath + File.separator + index));
					logger.info("Un-archive ended for index: '" + index + "'");
				}
			}
		} finally {
			ARCHIVE_LOCK.unlock();
		}
	}
	
	/**
	 * Restores exactly the named indices from their zips, with no date filter and no check for an
	 * existing live index; names without a zip are skipped.
	 */
	public static void unArchiveIndices(Client client, boolean waitIfLocked, String... indices) {
		if (!tryLock(waitIfLocked, "archiveIndices:" + Arrays.asList(indices))) {
			return;
		}
		try {
			String esPath = DAEUtils.getESPath();
			String daeRepositoriesFolderPath = esPath + File.separator + "repo";
			File archiveFolder = getArchiveFolder();
			
			for (String index : indices) {
				String archiveFileName = index + INDEX_ARCHIVE_SUFFIX;
				logger.info("un-archiving and restoring index: '" + archiveFileName + "'");
				String repoPath = esPath + File.separator + "repo";
				File archiveFile = new File(archiveFolder, archiveFileName);
				if(!archiveFile.exists()) {
					continue;
				}
				createRepository(client, index, repoPath, true);
				try {
					FileUtils.unZip(archiveFile.getAbsolutePath(), daeRepositoriesFolderPath + File.separator + index);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "IOException while un-zipping archive", e);
					continue;
				}
				restoreArchive(client, index, index);
				deleteSnapshotResponse(client, index, index);
				deleteRepository(client, index);
				FileUtils.deleteDirectory(new File(daeRepositoriesFolderPath + File.separator + index));
				logger.info("Un-archive ended for index: '" + index + "'");
			}
		} finally {
			ARCHIVE_LOCK.unlock();
		}
	}
	
	/**
	 * Shared across threads: names of archived indices, or of indices being deleted, gathered from
	 * zip files and from archive and delete operations.
	 */
	private static final Set<String> ARCHIVE_INDICES_SET = new HashSet<>();
	/**
	 * Adds every "<prefix>...zip" in the archive folder to the shared set, then returns a new set
	 * holding only the entries that start with the prefix; an empty prefix returns them all.
	 */
	public static Set<String> getArchivedIndicesSet(String indexPrefix) {
		File archiveFolder = getArchiveFolder();
		FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix), FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX));
		File[] archivedIndexZips = archiveFolder.listFiles(archiveFileFilter);
		if(archivedIndexZips != null) {
			for(File archivedIndexZip : archivedIndexZips) {
				String archiveFileName = archivedIndexZip.getName();
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(INDEX_ARCHIVE_SUFFIX));
				ARCHIVE_INDICES_SET.add(index);
			}
		}
		// Filters a copy, so the result does not change when the shared set is later modified.
		HashSet<String> archivedIndicesSet = new HashSet<>(ARCHIVE_INDICES_SET);
		HashSet<String> resultSet = new HashSet<>();
		for(String archivedIndex : archivedIndicesSet) {
			if(archivedIndex.startsWith(indexPrefix)) {
				resultSet.add(archivedIndex);
			}
		}
		return resultSet;
	}
	/**
	 * Called with no arguments, indices is an empty array rather than null, so this only refreshes
	 * the correlation and log index sets and flushes the indexer.
	 */
	private static void updateArchivedIndicesSet(String... indices) {
		if(indices != null) {
			for(String index : indices) {
				ARCHIVE_INDICES_SET.add(index);
			}
		}
		LogIndexingAPI.getInstance().updateCorrIndicesSet();
		LogIndexer.updateLogIndicesSetAndMap();
		LogIndexer.flush();
	}
	
	/**
	 * Returns the archive folder under the ES path, creating it and any missing parents on each
	 * call.
	 */
	private static File getArchiveFolder() {
		String esPath = DAEUtils.getESPath();
		String archiveFolderPath = esPath + File.separator + "archive";
		File archiveFolder = new File(archiveFolderPath);
		archiveFolder.mkdirs();
		archiveFolder.mkdir();
		return archiveFolder;
	}
}
