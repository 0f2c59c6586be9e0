/*
 * Moves time-bucketed Elasticsearch indices between the live cluster and zip files in an archive
 * folder, and deletes data past a retention age. Archiving snapshots each index into a filesystem
 * repository named after it, zips that repository folder, then removes snapshot, repository,
 * folder and live index; un-archiving unzips into the snapshot location, registers the repository,
 * restores and cleans up. Repository, snapshot, zip base name and index all share one string, and
 * many lookups rely on that. Per-index steps run as SnapshotRestoreActionHandler callables on a
 * shared pool, while the delete, archive and un-archive runs each take ARCHIVE_LOCK through
 * tryLock and release it in a finally block.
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
import com.manageengine.ads.fw.util.FileUtil;
import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.migration.LogSearchIndex;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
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
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.elasticsearch.snapshots.SnapshotState;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Task so the task engine can invoke executeTask, which starts an archive run for
 * indices older than the configured age.
 */
public class ArchiveManager implements Task {
	public static final String INDEX_ARCHIVE_SUFFIX = ".zip";

	/**
	 * Loaded once at class initialization; createRepository reads the snapshot and restore
	 * throughput caps from it.
	 */
	private static Properties daeProperties = PropertiesHandler.getProperties(DAEUtils.daePropertiesFilePath);

	private static Logger logger = Logger.getLogger(ArchiveManager.class.getName());

	/**
	 * Serializes archive, un-archive and delete runs. Holders must unlock in a finally block;
	 * being reentrant, the holding thread may take it again, but each lock needs its own unlock.
	 */
	private static final ReentrantLock ARCHIVE_LOCK = new ReentrantLock();

	/**
	 * Cached by getArchiveFolder after the first lookup; null means not yet resolved.
	 */
	private static File archiveFolder = null;

	private static Pattern sizeCheckPattern = Pattern.compile("\\d+");

	/**
	 * Index settings applied to every restored index; the value is read from the cluster once when
	 * the class loads, so later changes to that setting do not reach restores.
	 */
	private static HashMap<String, Object> restoreIndexSettings = new HashMap<String, Object>() {
		{
			put(UpdateDynamicSettings.indexMaxWindowResult,
					ESClusterUtil.getSettingValue(UpdateDynamicSettings.indexMaxWindowResult));
		}
	};

	/**
	 * Shared pool with one thread per available processor, used both for the parallel pre-archive
	 * checks through invokeAll and for zip or cleanup tasks that are submitted without waiting.
	 */
	public static ExecutorService snapshotRestoreExecutor = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

	/**
	 * One unit of per-index work whose behaviour is picked by action in call; each constructor
	 * fills only the fields its actions read, leaving the rest null or false.
	 */
	public static class SnapshotRestoreActionHandler implements Callable<JSONObject> {
		String index;
		String repoPath;
		File archiveFile;
		String snapShotPath;
		String action;
		String zipdestination;
		/**
		 * Inclusive day bounds in epoch seconds for preArchiveProcess; null means no bound on that
		 * side.
		 */
		Long fromSec;
		Long toSec;
		boolean isMigrationRunning;

		/**
		 * Used by unArchiveIndex only to reach the argument-taking helper methods, which read no
		 * fields.
		 */
		SnapshotRestoreActionHandler() {

		}

		// For create and unzip
		SnapshotRestoreActionHandler(String index, String repoPath, File archiveFile, String snapShotPath,
				String action) {
			this.index = index;
			this.repoPath = repoPath;
			this.archiveFile = archiveFile;
			this.snapShotPath = snapShotPath;
			this.action = action;
		}

		// For Create ZIp and Clean-up
		SnapshotRestoreActionHandler(String index, String repoPath, String zipdestination, String action) {
			this.index = index;
			this.repoPath = repoPath;
			this.zipdestination = zipdestination;
			this.action = action;
		}

		// For Pre-Archive
		SnapshotRestoreActionHandler(String index, Long from, Long to, boolean isMigrationRunning, String action) {
			this.index = index;
			this.fromSec = from;
			this.toSec = to;
			this.action = action;
			this.isMigrationRunning = isMigrationRunning;
		}

		/**
		 * Zips the snapshot folder repoPath/index into zipdestination, then removes the snapshot
		 * folder, the repository registration, the source folder and last the live index. Zipping
		 * comes first so the index is only deleted once its data sits in the zip; if zipping
		 * throws, the partial destination is removed and false is returned with snapshot and index
		 * left in place.
		 */
		private boolean createZipandCleanup() {

			String srcFolder = this.repoPath + File.separator + this.index;
			// For a destination such as /data/archive/logs_5.zip, destFile is logs_5.zip and
			// destPath is /data/archive/ with its trailing separator.
			String destFile = FilenameUtils.getName(this.zipdestination);
			String destPath = FilenameUtils.getFullPath(this.zipdestination);
			logger.info("<<<<srcFolder: " + srcFolder);
			logger.info("<<<<destFile: " + destFile);
			logger.info("<<<<destPath: " + destPath);

			try {
				Long start = System.currentTimeMillis();
				ArrayList additionalCmd = new ArrayList();
				additionalCmd.add("-mx=1");
				SevenZipUtil.zip(new File(destPath), destFile, new File(srcFolder), false, true, (List) null,
						(List) null, (String) null, (String) null, additionalCmd);
				logger.info("zipping for index: " + this.index + " done in " + (System.currentTimeMillis() - start)
						+ "ms");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while zipping repository", e);
				FileUtils.deleteDirectory(new File(this.zipdestination));
				return false;
			}

			// The index name serves as repository, snapshot and index name in these calls.
			deleteSnapshotFolder(Node.getClient(), this.index, this.index);
			deleteRepository(Node.getClient(), this.index);

			logger.info("deleteDirectory " + srcFolder);
			FileUtils.deleteDirectory(new File(srcFolder));
			deleteIndex(Node.getClient(), this.index);

			logger.info("Archive ended for index:'" + this.index + "'");

			return true;

		}

		private boolean createRepoAndUnzip() {
			return createRepoAndUnzip(Node.getClient(), this.index, this.repoPath, this.archiveFile, this.snapShotPath);
		}

		/**
		 * Registers a compressed, unverified repository named after the index, then unpacks the
		 * archive into snapShotPath/index so the repository finds the snapshot files. A failed
		 * registration is only logged by createRepository, so unzipping goes ahead regardless;
		 * false comes back only when unzipping throws, and callers confirm the outcome with
		 * isSnapshotExist.
		 */
		private boolean createRepoAndUnzip(Client client, String index, String repoPath, File archiveFile,
				String snapShotPath) {
			createRepository(client, index, repoPath, true, false);
			try {
				Long start = System.currentTimeMillis();
				ArrayList additionalCmd = new ArrayList();
				additionalCmd.add("-mx=1");
				if (!DAEUtils.getIsWindows()) {
					SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()),
							new File(snapShotPath + File.separator + index), (List) null, (List) null, (String) null,
							additionalCmd, true, "elasticsearch");
				} else {
					SevenZipUtil.unZip(new File(archiveFile.getAbsolutePath()),
							new File(snapShotPath + File.separator + index), (List) null, (List) null, (String) null,
							additionalCmd);
				}
				logger.info("unzipping for index: " + index + " done in " + (System.currentTimeMillis() - start) + "ms");
				return true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "IOException while un-zipping archive", e);
				return false;
			}

		}

		/**
		 * Decides whether index should be snapshotted: true only when its day value parses, lies
		 * within fromSec..toSec, and no existing zip already covers it. Before returning true it
		 * deletes anything at the zip path and any leftover snapshot folder so the new snapshot
		 * starts clean.
		 */
		private boolean preArchiveProcess() {
			String indexDayInSecStr = "";
			String[] splits = index.split("_");
			// The day in seconds is the last underscore-separated part, e.g. logs_1979053 gives
			// 1979053; while migration runs it is the second-to-last part, so a_100_b gives 100. A
			// non-numeric part makes the method return false.
			if (isMigrationRunning)
				indexDayInSecStr = splits[splits.length - 2];
			else
				indexDayInSecStr = splits[splits.length - 1];
			File archiveFolder = ArchiveManager.getArchiveFolder();
			String dstFilePath = archiveFolder.getAbsolutePath() + File.separator + index + ArchiveManager.INDEX_ARCHIVE_SUFFIX;
			File dstFile = new File(dstFilePath);
			long indexDayInSec = -1;
			try {
				indexDayInSec = Long.valueOf(indexDayInSecStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}

			if (fromSec != null && indexDayInSec < fromSec)
				return false;
			if (toSec != null && indexDayInSec > toSec) {
				return false;
			}

			// An existing zip with no matching snapshot is treated as already archived: the
			// leftover snapshot folder and the live index are removed, and false keeps
			// archiveIndices from snapshotting it again.
			if (dstFile.exists()
					&& !ArchiveManager.isSnapshotExist(Node.getClient(), repoPath + File.separator + index, index)) {
				logger.info("index archive exists and snapshot doesnt exists. so, delete and continue to next:"
						+ dstFile);
				ArchiveManager.deleteSnapshotFolder(Node.getClient(), index, index);
				ArchiveManager.deleteIndex(Node.getClient(), index);
				return false;
			}

			// Reached when no zip exists or a snapshot is still registered; whatever sits at the
			// zip path is deleted so the later zip step writes a fresh one.
			FileUtils.deleteDirectory(new File(dstFilePath));
			logger.info("Clearing Residue snapshot. Exceptions will not be Severe");
			ArchiveManager.deleteSnapshotFolder(Node.getClient(), index, index);

			return true;
		}

		@Override
		public JSONObject call() throws Exception {
			// The inputs are echoed so callers can tell which index a result belongs to;
			// archiveIndices reads INDEXNAME and SUCCESS. JSONObject.put with a null value removes
			// the key, so fields a constructor left null are simply absent.
			JSONObject response = new JSONObject().put("INDEXNAME", this.index).put("REPOPATH", this.repoPath)
					.put("SNAPSHOTPATH", this.snapShotPath).put("ARCHIVEFILE", this.archiveFile);
			try {
				switch (this.action) {
				case CREATEZIP_CLEANUP:
					if (this.createZipandCleanup()) {
						response.put("SUCCESS", true);
					} else {
						response.put("SUCCESS", false);
					}
					break;
				// Success needs both the unzip and a snapshot named after the index being visible
				// to the cluster.
				case CREATEREPO_UNZIP:
					if (this.createRepoAndUnzip()) {
						if (ArchiveManager.isSnapshotExist(Node.getClient(),
								repoPath + File.separator + this.index, this.index)) {
							response.put("SUCCESS", true);
						} else {
							response.put("SUCCESS", false);
						}
					} else {
						response.put("SUCCESS", false);
					}
					break;
				case PRE_ARCHIVE_SERVER:
					if (this.preArchiveProcess()) {
						response.put("SUCCESS", true);
					} else {
						response.put("SUCCESS", false);
					}
					break;
				case RESTORE_SNAPSHOT:
					RestoreSnapshotResponse restoreResponse = ArchiveManager.restoreArchive(Node.getClient(),
							this.repoPath, this.index);
					if (restoreResponse != null) {
						logger.log(Level.INFO,
								"snaprestore completed with status: " + restoreResponse.status().getStatus());
					}
					this.cleanUpRepo();
					break;
				case CLEANREPO:
					this.cleanUpRepo();
					response.put("SUCCESS", true);
					break;
				default:
					logger.info("Action Not supported");
					break;
				}
			} catch (Exception e) {
				// Any exception from the chosen action becomes SUCCESS false instead of failing
				// the future, so invokeAll callers get an ordinary result.
				response.put("SUCCESS", false);
			}
			return response;
		}

		/**
		 * Removes everything tied to an index's temporary repository: the snapshot folder, the
		 * repository registration and the snapShotPath/index folder. The first two steps catch
		 * their own failures, so later steps still run.
		 */
		private void cleanUpRepo() {
			cleanUpRepo(index, snapShotPath);
		}

		private void cleanUpRepo(String index, String snapShotPath) {
			ArchiveManager.deleteSnapshotFolder(Node.getClient(), index, index);
			ArchiveManager.deleteRepository(Node.getClient(), index);
			FileUtils.deleteDirectory(new File(snapShotPath + File.separator + index));
			logger.info("cleanUpRepo ended for index: '" + index + "'");
		}

	}

	/**
	 * Deletes live corr_ indices and their zips that LogSearchUtils.getIndicesInRange selects with
	 * no lower bound and toSec as upper bound; zero or negative days do nothing. Example: 30 days
	 * subtracts 2,592,000 seconds from the current epoch second.
	 */
	public static void deleteCorrIndices(int indexDeleteDays) {
		logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
		if (indexDeleteDays > 0) {
			tryLock(true, "deleteOldIndices");
			try {
				long toSec = System.currentTimeMillis() / 1000L
						- TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);

				// CORR INDEX
				HashSet<String> allCorrIndices = ElasticUtils.getIndicesSet(Node.getClient(), "corr_");
				HashSet<String> toBeDeletedCorrIndices = LogSearchUtils.getIndicesInRange(allCorrIndices, null, toSec,
						false);
				ARCHIVE_INDICES_SET.addAll(toBeDeletedCorrIndices);// incase anything wrong happens, we can easily
																	// archive(unarchive) those indices.
				LogIndexingAPI.getInstance().updateCorrIndicesSet();
				// Each index leaves ARCHIVE_INDICES_SET once its delete call returns, whether or
				// not the delete worked, since deleteIndex only logs failures.
				for (String index : toBeDeletedCorrIndices) {
					logger.warning("deleting index:" + index);
					ArchiveManager.deleteIndex(Node.getClient(), index);
					ARCHIVE_INDICES_SET.remove(index);
				}

				// ARCHIVE
				File indexArchiveFolder = getArchiveFolder();
				// Zips are pruned with the same cutoff; getArchivedIndicesSet also returns names
				// still held in ARCHIVE_INDICES_SET, for which the built path may not exist on
				// disk.
				Set<String> allCorrIndicesArchive = getArchivedIndicesSet("corr_");
				HashSet<String> toBeDeletedCorrIndicesArchive = LogSearchUtils.getIndicesInRange(allCorrIndicesArchive,
						null, toSec, false);
				for (String index : toBeDeletedCorrIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index
							+ INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}

			} finally {
				ARCHIVE_LOCK.unlock();
			}
		}

	}

	/**
	 * Deletes every live index whose name starts with indexPrefix, with no date filter and no zip
	 * cleanup; blocks until the lock is free and always returns true.
	 */
	public static boolean deleteByIndexPrefix(String indexPrefix) {
		tryLock(true, "deleteOldIndices");
		try {

			HashSet<String> toBeDeletedLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);
			ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);
			LogIndexer.updateLogIndicesSetAndMap();
			for (String index : toBeDeletedLogIndices) {
				logger.warning("deleting index:" + index);
				ArchiveManager.deleteIndex(Node.getClient(), index);
				ARCHIVE_INDICES_SET.remove(index);

			}

		} finally {
			ARCHIVE_LOCK.unlock();
		}
		return true;
	}

	/**
	 * Retention run for the logs_ prefix.
	 */
	public static void deleteOldIndices(int indexDeleteDays) {
		deleteOldIndices(indexDeleteDays, "logs_");
	}

	/**
	 * Retention run for one prefix in three passes under the lock: live indices, zipped archives,
	 * then unmigrated legacy indices, all measured against one cutoff computed at the start.
	 */
	public static void deleteOldIndices(int indexDeleteDays, String indexPrefix) {
		logger.info("indexDeleteDays is [" + indexDeleteDays + "]");
		if (indexDeleteDays > 0) {
			tryLock(true, "deleteOldIndices");
			try {
				long toSec = System.currentTimeMillis() / 1000L
						- TimeUnit.SECONDS.convert(indexDeleteDays, TimeUnit.DAYS);

				// LOG INDEX
				HashSet<String> allLogIndices = ElasticUtils.getIndicesSet(Node.getClient(), indexPrefix);
				HashSet<String> toBeDeletedLogIndices = LogSearchUtils.getIndicesInRange(allLogIndices, null, toSec,
						false);
				ARCHIVE_INDICES_SET.addAll(toBeDeletedLogIndices);// incase anything wrong happens, we can easily
																	// archive(unarchive) those indices.
				LogIndexer.updateLogIndicesSetAndMap();
				for (String index : toBeDeletedLogIndices) {
					logger.warning("deleting index:" + index);
					ArchiveManager.deleteIndex(Node.getClient(), index);
					ARCHIVE_INDICES_SET.remove(index);

				}

				// ARCHIVE
				File indexArchiveFolder = getArchiveFolder();
				// Archive names come from both the folder listing and ARCHIVE_INDICES_SET,
				// filtered by indexPrefix.
				Set<String> allLogIndicesArchive = getArchivedIndicesSet(indexPrefix);
				HashSet<String> toBeDeletedLogIndicesArchive = LogSearchUtils.getIndicesInRange(allLogIndicesArchive,
						null, toSec, false);
				for (String index : toBeDeletedLogIndicesArchive) {
					String currIndexArchivePath = indexArchiveFolder.getPath() + File.separator + index
							+ INDEX_ARCHIVE_SUFFIX;
					logger.warning("deleting index archive:" + currIndexArchivePath);
					FileUtils.deleteFile(currIndexArchivePath);
				}

				/* Lucene To Elastic Migration Start */
				// Delete expired lucene indices that are not migrated yet
				boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
				logger.info("isMigrationRunning:" + isMigrationRunning);
				// Only while migration runs: legacy indices whose migration flag is false and
				// status flag true are deleted when their trailing number is at most toSec; a name
				// that fails to parse is logged and skipped, so one bad entry does not stop the
				// loop.
				if (isMigrationRunning) {
					logger.info("Deleting old data in lucene");
					List<LogSearchIndex> logSearchIndices = LogSearchIndex.getSortedIndices();
					for (LogSearchIndex logSearchIndex : logSearchIndices) {
						logger.fine("Migration status : " + logSearchIndex.getIndexMigrationStatus() + " & indexstatus : "
								+ logSearchIndex.getIndexStatus() + " for :" + logSearchIndex.getDAEIndexName());
						if (!logSearchIndex.getIndexMigrationStatus() && logSearchIndex.getIndexStatus()) {
							try {
								// For a name ending in _1979053 the part after the last underscore
								// is 1979053; with no underscore, lastIndexOf gives -1 and the
								// whole name is parsed.
								String numStr = logSearchIndex.getDAEIndexName().substring(
										logSearchIndex.getDAEIndexName().lastIndexOf("_") + 1);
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
				/* Lucene To Elastic Migration End */
			} finally {
				ARCHIVE_LOCK.unlock();
			}
		}

	}

	/**
	 * Reads the archive age in days from the IndexConfigurations row whose CONF_NAME is
	 * archiveTime, then archives every index older than that. A database error keeps the default
	 * -1 and an unparseable value also yields -1, so archiving runs only for a positive day count.
	 */
	@Override
	public void executeTask(TaskContext tc) throws TaskExecutionException {

		String indexArchiveDaysStr = "-1";
		try {
			String indexconfTableStr = "IndexConfigurations";
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(indexconfTableStr));
			sql.addSelectColumn(new Column(indexconfTableStr, "*"));
			sql.setCriteria(new Criteria(new Column(indexconfTableStr, "CONF_NAME"), "archiveTime", 0));
			DataObject dataObject = DataAccess.get(sql);
			Row row = dataObject.getFirstRow(indexconfTableStr);
			indexArchiveDaysStr = (String) row.get("CONF_VALUE");
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "exception while getting indexArchive/deleteDays", e);
		}

		long indexArchiveDays = -1;
		try {
			indexArchiveDays = Long.valueOf(indexArchiveDaysStr);
		} catch (NumberFormatException e) {
			logger.severe("Illegal indexArchiveDays value for arching DAE data:" + indexArchiveDaysStr);
		}
		logger.info("indexArchiveDays is [" + indexArchiveDays + "]");
		if (indexArchiveDays > 0) {
			logger.info("Waiting for cluster to recover");
			// Cutoff in epoch seconds, e.g. 7 days gives the current second minus 604,800.
			long toSec = System.currentTimeMillis() / 1000L
					- TimeUnit.SECONDS.convert(indexArchiveDays, TimeUnit.DAYS);
			// Waits up to 30 seconds for green health, but the outcome is only logged; archiving
			// goes ahead either way.
			ClusterHealthResponse healthResponse = Node.getClient().admin().cluster().prepareHealth()
					.setWaitForGreenStatus().setTimeout(TimeValue.timeValueMillis(30000)).execute().actionGet();
			if (healthResponse.isTimedOut()) {
				logger.info("cluster not in green state!");
			} else {
				logger.info("cluster ready and in green state.");
			}
			// No lower bound, and the run waits for the lock rather than skipping.
			archiveIndices(null, toSec, true);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * Lists all registered repositories and matches by exact name; a failed request is logged and
	 * reported as false.
	 */
	private static boolean isRepositoryExist(Client client, String repositoryName) {
		boolean result = false;
		try {
			List<RepositoryMetaData> repositories = client.admin().cluster()
					.prepareGetRepositories(new String[0]).get().repositories();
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
	 * Registers an fs repository only when none of this name exists; its location setting is the
	 * repository name itself, with throughput caps from daeProperties. Null is returned both when
	 * the repository already exists and when the call fails, so null alone does not mean failure.
	 */
	private static PutRepositoryResponse createRepository(Client client, String repositoryName, String path,
			boolean compress, boolean verify) {
		PutRepositoryResponse putRepositoryResponse = null;
		try {
			if (!isRepositoryExist(client, repositoryName)) {
				Settings settings = Settings.builder().put("location", repositoryName).put("compress", compress)
						.put("max_snapshot_bytes_per_sec", daeProperties.getProperty("max.snapshot.bytes"))
						.put("max_restore_bytes_per_sec", daeProperties.getProperty("max.restore.bytes")).build();
				putRepositoryResponse = client.admin().cluster().preparePutRepository(repositoryName).setType("fs")
						.setSettings(settings).setVerify(verify).get();
				logger.info(repositoryName + " repository was created.");
			} else {
				logger.info(repositoryName + " repository already exists");
			}
		} catch (Exception ex) {
			logger.warning("Exception in createRepository method: " + ex.toString());
			return null;
		}

		return putRepositoryResponse;
	}

	/**
	 * Unregisters the repository from the cluster only, leaving files on disk; a missing
	 * repository or other error is logged and null returned.
	 */
	private static DeleteRepositoryResponse deleteRepository(Client client, String repositoryName) {
		DeleteRepositoryResponse deleteRepositoryResponse = null;
		try {
			deleteRepositoryResponse = (DeleteRepositoryResponse) client.admin().cluster()
					.deleteRepository(new DeleteRepositoryRequest(repositoryName)).get();
			logger.info(repositoryName + " repository deleted");
		} catch (Exception ex) {
			logger.warning("Exception in deleteRepository method: " + ex.toString());
		}

		return deleteRepositoryResponse;
	}

	/**
	 * Deletes the folder named repositoryName under the snapshot location; only the file system is
	 * touched, not the cluster. Returns false if the deletion throws.
	 */
	private static boolean deleteSnapshotFolder(Client client, String repositoryName, String snapshotName) {
		try {
			String location = getSnapShotLocation() + File.separator + repositoryName;
			FileUtils.deleteDirectory(new File(location));
			logger.info("Removed repo folder location " + location);

			return true;
		} catch (Exception e) {
			logger.severe("Failed to remove the repo folder " + getSnapShotLocation() + File.separator + repositoryName);
			return false;
		}
	}

	/**
	 * Passes snapshotName to prepareGetSnapshots, which takes a repository name, so this relies on
	 * repository and snapshot sharing a name; it then looks for a snapshot with exactly that name.
	 * Errors, such as an unknown repository, give false.
	 */
	private static boolean isSnapshotExist(Client client, String repositoryName, String snapshotName) {
		boolean result = false;
		try {
			List<SnapshotInfo> snapshotInfo = client.admin().cluster().prepareGetSnapshots(snapshotName).get()
					.getSnapshots();
			if (snapshotInfo.size() > 0) {
				for (SnapshotInfo snapshot : snapshotInfo) {
					if (snapshotName.equals(snapshot.snapshotId().getName())) {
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
	 * Snapshots one index into its own repository and checks the files on disk. Returns TRUE when
	 * the snapshot succeeded and verifySnapshot passes, FALSE when either fails (the snapshot is
	 * then deleted), and null on an exception or when the index could not be moved to the master
	 * node in bundled or integrated mode. Synchronized, so snapshots are taken one at a time even
	 * though pre-archive and zipping run in parallel.
	 */
	public static synchronized Boolean archiveIndex(Client client, String repositoryPath, String repositoryName,
			String archiveName, String indexName) {
		boolean snapshotCreated = false;
		try {
			// Support for partial restore/archive
			updateArchivedIndicesSet(indexName);
			if (!isRepositoryExist(client, repositoryName)) {
				createRepository(client, repositoryName, repositoryPath, true, false);
			}
			if (DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
				if (!ESClusterUtil.moveIndextoMaster(indexName)) {
					logger.info(indexName + " Failed to move the index to master ");
					return null;
				}
			}

			long start = System.currentTimeMillis();
			logger.info("Going to create snapshot for " + indexName);
			snapshotCreated = createSnapshot(repositoryName, archiveName, indexName);

			// verifySnapshot inspects repositoryPath/archiveName on disk, which is the
			// repository's folder only because repository and archive names are equal.
			if (snapshotCreated && verifySnapshot(repositoryPath + File.separator + archiveName, archiveName)) {
				logger.info("snapshot completed in " + (System.currentTimeMillis() - start) + "ms");
				return true;
			} else {
				deleteSnapshot(repositoryName, repositoryName);
				logger.info("snapshot failed in " + (System.currentTimeMillis() - start) + "ms");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in createSnapshot method: " + ex.toString(), ex);
			deleteSnapshot(repositoryName, repositoryName);
			return null;
		} finally {
			// Runs on every exit, including the early null return after a failed move, so a move
			// back is always requested.
			if (DAEUtils.isBundled || CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
				ESClusterUtil.moveIndexBack(indexName);
			}
		}
		return false;
	}

	/**
	 * Takes the snapshot with global state excluded and waits for completion. An OK response gives
	 * true and any other response false; only when the call throws does it fall back to polling
	 * getSnapshotStatus every 5 seconds until the state leaves IN_PROGRESS, turns null, or
	 * DAEUtils.SNAPSHOT_TIMEOUT elapses, returning true only for SUCCESS.
	 */
	private static boolean createSnapshot(String repositoryName, String archiveName, String indexName) {
		try {
			CreateSnapshotResponse createSnapshotResponse = Node.getClient()
					.admin()
					.cluster()
					.prepareCreateSnapshot(repositoryName, archiveName).setIncludeGlobalState(false).setWaitForCompletion(true)
					.setIndices(indexName).get();
			if (createSnapshotResponse != null && createSnapshotResponse.status() == RestStatus.OK) {
				return true;
			}
			logger.severe(
					"CreateSnapshot response " + (createSnapshotResponse == null ? " Null " : createSnapshotResponse.status()));
			return false;
		} catch (Exception e) {
			logger.severe("Exception in CreateSnapshot response " + e.getMessage());
		}
		// Poll the snapshot state until it leaves IN_PROGRESS or the timeout is reached
		SnapshotState snapshotStatus = null;
		long startTime = System.currentTimeMillis();
		do {
			// An interrupt can only arrive while the last known status is null or IN_PROGRESS, so
			// breaking out here makes the method return false.
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException ex) {
				break;
			}
			snapshotStatus = getSnapshotStatus(indexName);
		} while ((snapshotStatus != null && snapshotStatus == SnapshotState.IN_PROGRESS)
				&& (System.currentTimeMillis() - startTime < DAEUtils.SNAPSHOT_TIMEOUT));
		logger.info("snapshot status for " + indexName + " is " + snapshotStatus);
		if (snapshotStatus != null && snapshotStatus == SnapshotState.SUCCESS)
			return true;
		return false;
	}

	/**
	 * Uses indexName as the repository to query and returns the state of the first snapshot listed
	 * there; an empty list or any error gives null, which ends the polling loop.
	 */
	private static SnapshotState getSnapshotStatus(String indexName) {
		try {
			GetSnapshotsResponse snapshots = Node.getClient().admin().cluster()
					.getSnapshots(new GetSnapshotsRequest(indexName)).actionGet();
			return snapshots.getSnapshots().get(0).state();
		} catch (Exception e) {
			logger.info("Exception while getting snapshot details for " + indexName + " " + e.getMessage());
		}
		return null;
	}

	/**
	 * Fetches snapshots for _all and deletes each through a repository and snapshot named after
	 * its first index, which matches only snapshots made the way archiveIndex makes them. Any
	 * error stops the remaining deletions without a log entry.
	 */
	private static void deleteAllRunningSnapshot() {
		logger.info("Going to delete all the existing snapshots");
		try {
			GetSnapshotsResponse snapshots = Node.getClient().admin().cluster()
					.getSnapshots(new GetSnapshotsRequest("_all")).actionGet();
			for (SnapshotInfo snaps : snapshots.getSnapshots()) {
				String indexName = snaps.indices().get(0);
				logger.info("Going to delete " + indexName + " snapshot");
				deleteSnapshot(indexName, indexName);
				logger.info(indexName + " snapshot has been deleted.");
			}
			logger.info("deleteAllRunningSnapshot Done");
		} catch (Exception e) {

		}
	}

	/**
	 * Deletes the snapshot from the cluster; failures, such as a missing snapshot, are logged and
	 * null returned.
	 */
	private static DeleteSnapshotResponse deleteSnapshot(String repositoryName, String snapshotName) {
		DeleteSnapshotResponse deleteSnapshotResponse = null;
		try {
			deleteSnapshotResponse = Node.getClient().admin().cluster()
					.prepareDeleteSnapshot(repositoryName, snapshotName).execute().actionGet();
			logger.info(snapshotName + " snapshot has been deleted.");
		} catch (Exception ex) {
			logger.severe("Exception in deleteSnapshot method: " + ex.toString());
		}
		return deleteSnapshotResponse;
	}

	/**
	 * Checks the repository folder on disk: index.latest must exist, and the first entry under
	 * indices must hold shard count plus one entries for an index ESClusterUtil.isNewIndex reports
	 * as new, otherwise exactly 2. With 5 shards a new index needs 6 entries. Only the first
	 * listed folder is checked, and an IOException yields false.
	 */
	private static boolean verifySnapshot(String location, String index_name) {
		if (!new File(location + File.separator + "index.latest").exists())
			return false;
		try {
			boolean isNewIndex = ESClusterUtil.isNewIndex(index_name);
			String path_to_folder = location + File.separator + "indices";
			File folder = new File(path_to_folder).listFiles()[0];
			if (folder.listFiles().length == (isNewIndex ? ESConstants.getNumberOfshards() + 1 : 2)) {
				logger.info("Number of files are correct in" + folder.getCanonicalPath().toString());
				return true;
			} else {
				logger.severe("Number of files are not correct in " + folder.getCanonicalPath().toString());
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Restores the snapshot named archiveName from the repository of the same name and blocks
	 * until done. The routing-allocation-require index setting is dropped and restoreIndexSettings
	 * applied; any failure is logged at INFO and null returned.
	 */
	public static synchronized RestoreSnapshotResponse restoreArchive(Client client, String repoPath,
			String archiveName) {
		RestoreSnapshotResponse restoreSnapshotResponse = null;
		try {
			logger.info("Adding Index settings " + restoreIndexSettings);
			RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(archiveName, archiveName)
					.includeGlobalState(false).waitForCompletion(true)
					.ignoreIndexSettings(UpdateDynamicSettings.indexRoutingAllocationRequire)
					.indexSettings(restoreIndexSettings);
			long start = System.currentTimeMillis();
			restoreSnapshotResponse = client.admin().cluster().restoreSnapshot(restoreSnapshotRequest).get();
			logger.info(archiveName + " snapshot was restored.");
			logger.info("snaprestore completed in " + (System.currentTimeMillis() - start) + "ms");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception occurred during restore index: {0}", archiveName);
			logger.log(Level.INFO, "Exception: {0}", ex.toString());
		}

		return restoreSnapshotResponse;
	}

	/**
	 * Force-flushes and then deletes the index; an unacknowledged delete is only logged and
	 * exceptions are printed, so callers never learn of a failure.
	 */
	private static void deleteIndex(Client client, String indexName) {
		try {

			// flush index to disk before deleting it
			client.admin().indices()
					.flush(new FlushRequest(new String[] { indexName }).force(true)).actionGet();

			DeleteIndexResponse delete = client.admin().indices().delete(new DeleteIndexRequest(indexName)).actionGet();
			if (delete.isAcknowledged()) {
				logger.info(indexName + " index has been deleted.");
			} else {
				logger.warning("Index wasn't deleted");
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * With waitIfLocked the call blocks and always returns true; otherwise it returns at once,
	 * false when another thread holds the lock. A true result obliges the caller to unlock later.
	 */
	private static boolean tryLock(boolean waitIfLocked, String methodDesc) {
		logger.info("tryLock for method :" + methodDesc + ",waitIfLocked:" + waitIfLocked);
		boolean result = true;
		if (waitIfLocked) {
			ARCHIVE_LOCK.lock();
		} else {
			result = ARCHIVE_LOCK.tryLock();
		}

		logger.log(result ? Level.INFO : Level.WARNING,
				(result ? "accquired" : "cannot accquire") + " archiveLock through method:" + methodDesc);
		return result;
	}

	/**
	 * Full archive run: waits for cluster recovery, takes the lock (or returns when waitIfLocked
	 * is false and it is held), clears leftover snapshots and repository folders, then runs
	 * preArchiveProcess in parallel for every index under DAEUtils.ARCHIVEINDEX_PREFIX_LIST.
	 * Results are handled in submission order: each accepted index is snapshotted through the
	 * synchronized archiveIndex, and zipping or cleanup is submitted to the pool without waiting,
	 * so those tasks can still be running after the lock is released.
	 */
	public static void archiveIndices(Long fromSec, Long toSec, boolean waitIfLocked) {

		if (!ElasticUtils.isESRecoveryDone()) {
			logger.info("ARCHIVE CALLED: Recovery not done yet, waiting");
			try {
				ElasticUtils.waitForESRecovery();
			} catch (InterruptedException e) {
				logger.severe("Interrupted while waiting for recovery. returning.");
				return;
			}
		}

		if (!tryLock(waitIfLocked, "archiveIndices:" + fromSec + " to " + toSec)) {
			return;
		}
		deleteAllRunningSnapshot();
		clearResidueRepoFolders();
		try {
			if (fromSec != null) // archiving previous day index
			{
				// Widens the lower bound by one day, e.g. fromSec 1,000,000 becomes 913,600, so
				// the previous day's index is included.
				fromSec = fromSec - TimeUnit.SECONDS.convert(1L, TimeUnit.DAYS);
			}

			String snapshotPath = getSnapShotLocation();
			// Support for partial restore/archive
			File archiveFolder = getArchiveFolder();
			Set<String> allIndices = new HashSet<>();
			for (String index : DAEUtils.ARCHIVEINDEX_PREFIX_LIST)
				allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));
			ArrayList<SnapshotRestoreActionHandler> callablelist = new ArrayList<SnapshotRestoreActionHandler>();
			boolean isMigrationRunning = LuceneToESManager.isMigrationRunning();
			logger.info("isMigrationRunning:" + isMigrationRunning);
			for (String index : allIndices) {
				callablelist.add(new SnapshotRestoreActionHandler(index, fromSec, toSec, isMigrationRunning,
						PRE_ARCHIVE_SERVER));
			}
			List<Future<JSONObject>> futureresults;
			try {
				futureresults = snapshotRestoreExecutor.invokeAll(callablelist);
				for (Future<JSONObject> future : futureresults) {
					// Indices being reindexed right now, or listed as unmapped by the migration,
					// stay live and unarchived for this run.
					JSONObject response = future.get();
					/* Lucene To Elastic Migration Changes */
					if ((ReIndexingUtil.isReindexing()
							&& ReIndexingUtil.getReindexingIndex().equalsIgnoreCase(response.getString("INDEXNAME")))
							|| ReIndexingUtil.getUnMappedIndices().contains(response.getString("INDEXNAME"))) {
						logger.severe("Migration is running for current index. skipping current index : "
								+ response.getString("INDEXNAME"));
						continue;
					}
					if (response.getBoolean("SUCCESS")) {
						// The index name doubles as repository and snapshot name; its repository
						// folder sits under snapshotPath.
						Boolean indexArchived = archiveIndex(Node.getClient(), snapshotPath,
								response.getString("INDEXNAME"), response.getString("INDEXNAME"),
								response.getString("INDEXNAME"));
						if (indexArchived != null && indexArchived) {
							String dstFilePath = archiveFolder.getAbsolutePath() + File.separator
									+ response.getString("INDEXNAME") + INDEX_ARCHIVE_SUFFIX;
							snapshotRestoreExecutor.submit(new SnapshotRestoreActionHandler(
									response.getString("INDEXNAME"), snapshotPath, dstFilePath, CREATEZIP_CLEANUP));
						} else {
							// Both FALSE and null land here; the repository and its folder are
							// removed but the live index stays.
							logger.severe("IndexArchived response false");
							snapshotRestoreExecutor.submit(new SnapshotRestoreActionHandler(
									response.getString("INDEXNAME"), snapshotPath, null, CLEANREPO));
						}
					}
				}
				// Refreshes the indexers' sets once after all snapshots; an exception caught below
				// skips this refresh.
				updateArchivedIndicesSet(null);
			} catch (ExecutionException | InterruptedException ex) {
				ex.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Empties the snapshot location of every file and folder so no leftover repository data is
	 * present before new snapshots; errors are logged and the run continues.
	 */
	private static void clearResidueRepoFolders() {
		try {
			logger.info("Going to clear the Residue folders in repo folder");
			File snapshotFolder = new File(getSnapShotLocation());
			File[] files = snapshotFolder.listFiles();
			if (files != null) { // null if not a directory or on I/O error
				for (File f : files) {
					if (f.isDirectory()) {
						FileUtil.deleteDir(f);
					} else {
						f.delete();
					}
				}
			}
			logger.info("Clearing done");
		} catch (Exception e) {
			logger.info("Exception while clearing the Residue folders in repo folder " + e.getMessage());
		}
	}

	/**
	 * Resolves DAEUtils.getSnapShotPath to a canonical path. A path starting with two backslashes
	 * has every double backslash replaced by a backslash plus File.separator, which leaves it
	 * unchanged on Windows; if canonicalization throws, the possibly rewritten path is returned as
	 * is.
	 */
	private static String getSnapShotLocation() {
		String unresolvedPath = DAEUtils.getSnapShotPath();
		if (unresolvedPath.startsWith("\\\\")) {
			unresolvedPath = unresolvedPath.replace("\\\\", "\\" + File.separator);
		}
		try {
			return new File(unresolvedPath).getCanonicalPath().toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return unresolvedPath;
	}

	/**
	 * Returns true when no zip with this prefix lies within from..to (seconds, null meaning open)
	 * without its index already being live; otherwise false. As a side effect each such zip is
	 * queued in listOfFilesForUnArchive, keyed by file name so repeated calls add no duplicates.
	 */
	private static boolean isIndexAvailable(Long from, Long to, String indexPrefix) {
		boolean isAvailable = true;
		File archiveFolder = getArchiveFolder();
		FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix),
				FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX));
		Set<String> allIndices = new HashSet<>();
		for (String index : DAEUtils.ARCHIVEINDEX_PREFIX_LIST)
			allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));

		for (File archiveFile : archiveFolder.listFiles(archiveFileFilter)) {
			String archiveFileName = archiveFile.getName();

			// e.g. logs_1979053 for 1979053.zip
			String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(".")); // remove .zip

			if (allIndices.contains(index)) {
				logger.fine("index already exists. skipping un-Archive for index:" + index);
				continue;
			}

			// e.g. 1979053 for logs_1979053
			String indexDayInSecStr = index.substring(index.lastIndexOf("_") + 1);

			long indexDayInSec = -1;
			try {
				indexDayInSec = Long.valueOf(indexDayInSecStr);
			} catch (NumberFormatException e) {
				logger.warning("ParseException while unzip old indices. Exception:" + e.toString());
				continue;
			}

			if (from != null && indexDayInSec < from) {
				continue;
			}
			if (to != null && indexDayInSec > to) {
				continue;
			}
			isAvailable = false;
			if (!listOfFilesForUnArchive.containsKey(archiveFileName)) {
				listOfFilesForUnArchive.put(archiveFileName, archiveFile);
			}
		}
		return isAvailable;
	}

	/**
	 * Queue of zips awaiting un-archive, filled by isIndexAvailable and drained by the range form
	 * of unArchiveIndices; static and concurrent, so entries persist across calls until processed.
	 */
	private static Map<String, File> listOfFilesForUnArchive = new ConcurrentHashMap<String, File>();

	/**
	 * from and to are in seconds; they are multiplied by 1000 because isFreeSpaceAvailable expects
	 * milliseconds and divides back, e.g. 1,700,000 becomes 1,700,000,000. Checks run in order:
	 * free space, whether anything needs restoring (which queues the zips), then the lock. Once
	 * past them it returns UNARCHIVE_SUCCESS even if single restores failed, since unArchiveIndex
	 * reports no result.
	 */
	public static Long unArchiveIndices(Client client, Long from, Long to, boolean waitIfLocked, String indexPrefix) {

		if (!isFreeSpaceAvailable(from * 1000, to * 1000, indexPrefix)) {
			logger.log(Level.INFO, "no space available for unarchiving");
			return DAEUtils.NOSPACE_AVAILABLE_FOR_UNARCHIVE;
		}
		if (isIndexAvailable(from, to, indexPrefix)) {
			return DAEUtils.INDEX_UNAVAILABLE;
		}
		if (!tryLock(waitIfLocked, "unarchiveIndices:" + from + " to " + to + "," + indexPrefix)) {
			return DAEUtils.CANT_ACQUIRE_ARCHIVE_LOCK;
		}

		try {
			logger.log(Level.INFO,
					"un-archiving indices between " + from + " and " + to + " with prefix:" + indexPrefix);
			String snapShotPath = getSnapShotLocation();
			File daeRepositoriesFolder = new File(snapShotPath);

			daeRepositoriesFolder.mkdirs();
			daeRepositoriesFolder.mkdir();
			Iterator<Map.Entry<String, File>> iterator = listOfFilesForUnArchive.entrySet().iterator();
			String repoPath = getSnapShotLocation();
			// Recovery is awaited only when work is queued; the recheck afterwards finds indices
			// that became live during recovery, and then nothing is unzipped.
			if (iterator.hasNext()) {
				logger.info("Files exist that needs to be unarchived.");
				try {
					ElasticUtils.waitForESRecovery();
				} catch (InterruptedException e) {
					logger.severe("Interrupted while waiting for recovery. returning.");
					return DAEUtils.INDEX_UNAVAILABLE;
				}
				if (isIndexAvailable(from, to, indexPrefix)) {
					logger.info("After recovery: Indices already exist! No need to unarchive. Skipping");
					return DAEUtils.UNNECESSARY_UNARCHIVE;
				}
			}
			while (iterator.hasNext()) {
				Map.Entry<String, File> entry = iterator.next();
				File archiveFile = entry.getValue();
				String archiveFileName = archiveFile.getName();

				// e.g. logs_1979053 for 1979053.zip
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(".")); // remove .zip

				unArchiveIndex(client, index, repoPath, archiveFile, snapShotPath);
				// Each entry leaves the queue after its attempt, whether or not the restore
				// worked.
				iterator.remove();
			}

			updateArchivedIndicesSet(null);
			/* Lucene To Elastic Migration Start */
			ReIndexingUtil.findUnmappedIndices();
			/* Lucene To Elastic Migration End */
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ARCHIVE_LOCK.unlock();
		}
		return DAEUtils.UNARCHIVE_SUCCESS;
	}

	/**
	 * Restores the named indices with the default client, waiting for the lock.
	 */
	public static void unArchiveIndices(String... indices) {
		unArchiveIndices(Node.getClient(), true, indices);
	}

	/**
	 * Restores each named index from its zip in the archive folder, skipping names without one.
	 * Unlike the range variant it checks neither free space nor live indices, and an interrupted
	 * recovery wait is only logged before restoring goes ahead.
	 */
	public static void unArchiveIndices(Client client, boolean waitIfLocked, String... indices) {
		if (!tryLock(waitIfLocked, "archiveIndices:" + Arrays.asList(indices))) {
			return;
		}
		try {
			String snapShotPath = getSnapShotLocation();
			File archiveFolder = getArchiveFolder();

			if (indices.length > 0) {
				logger.info("Files exist that needs to be unarchived.");
				try {
					ElasticUtils.waitForESRecovery();

				} catch (InterruptedException e) {
					logger.severe("Interrupted while waiting for recovery. returning.");
				}
			}
			for (String index : indices) {
				String archiveFileName = index + INDEX_ARCHIVE_SUFFIX;
				logger.info("un-archiving and restoring index: '" + archiveFileName + "'");
				File archiveFile = new File(archiveFolder, archiveFileName);
				if (!archiveFile.exists()) {
					logger.info("Archive file: " + archiveFileName + " doesn't exist. Ignoring");
					continue;
				}

				// The snapshot location serves as both repository path and unzip target.
				unArchiveIndex(client, index, snapShotPath, archiveFile, snapShotPath);

			}
			updateArchivedIndicesSet(null);
			/* Lucene To Elastic Migration Start */
			ReIndexingUtil.findUnmappedIndices();
			/* Lucene To Elastic Migration End */
		} finally {
			ARCHIVE_LOCK.unlock();
		}
	}

	/**
	 * Action keys matched in SnapshotRestoreActionHandler.call; the strings only need to be
	 * distinct from one another.
	 */
	private static final String CREATEZIP_CLEANUP = "createZipandCleanup";
	private static final String CLEANREPO = "cleanUpRepo";
	private static final String PRE_ARCHIVE_SERVER = "preArchiveProcess";
	private static final String CREATEREPO_UNZIP = "createRepoAndUnzip";
	private static final String RESTORE_SNAPSHOT = "restoreSnapstho";

	/**
	 * Synchronized single-index restore: unzip and register, confirm the snapshot is visible,
	 * restore it, then remove the temporary repository and folder. When unzipping or the snapshot
	 * check fails, neither restore nor cleanup is attempted here.
	 */
	private static synchronized void unArchiveIndex(Client client, String index, String repoPath, File archiveFile,
			String snapShotPath) {

		SnapshotRestoreActionHandler obj = new SnapshotRestoreActionHandler();
		if (obj.createRepoAndUnzip(client, index, repoPath, archiveFile, snapShotPath)) {
			if (isSnapshotExist(client, repoPath + File.separator + index, index)) {
				RestoreSnapshotResponse restoreResponse = restoreArchive(client, repoPath, index);
				if (restoreResponse != null) {
					logger.log(Level.INFO, "snaprestore completed for index: " + index + " with status: "
							+ restoreResponse.status().getStatus());
				}

				try {
					new SnapshotRestoreActionHandler().cleanUpRepo(index, snapShotPath);
					logger.log(Level.INFO, "cleanupRepo completed for index: " + index);
				} catch (Exception e) {
					logger.log(Level.INFO, "cleanupRepo failed for index: " + index);
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Names of indices that are archived, being archived or being deleted; filled from the zip
	 * folder, archiveIndex and the delete methods, and read through getArchivedIndicesSet, which
	 * copies it before iterating.
	 */
	private static final Set<String> ARCHIVE_INDICES_SET = new HashSet<>();

	/**
	 * Adds every name in the archive folder that starts with indexPrefix and ends in .zip, minus
	 * the suffix (logs_5.zip gives logs_5), to ARCHIVE_INDICES_SET, then returns a new set of all
	 * tracked names starting with indexPrefix.
	 */
	public static HashSet<String> getArchivedIndicesSet(String indexPrefix) {
		File archiveFolder = getArchiveFolder();
		FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix),
				FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX));
		File[] archivedIndexZips = archiveFolder.listFiles(archiveFileFilter);
		if (archivedIndexZips != null) {
			for (File archivedIndexZip : archivedIndexZips) {
				String archiveFileName = archivedIndexZip.getName();
				// e.g. daae_order_1979053 for 1979053.zip
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(".zip")); // remove .zip
				ARCHIVE_INDICES_SET.add(index);
			}
		}
		HashSet<String> archivedIndicesSet = new HashSet<>(ARCHIVE_INDICES_SET);// to avoid modification while
																				// iterating
		HashSet<String> resultSet = new HashSet<>();

		for (String archivedIndex : archivedIndicesSet)
			if (archivedIndex.startsWith(indexPrefix))
				resultSet.add(archivedIndex);

		return resultSet;
	}

	/**
	 * Adds any given names to ARCHIVE_INDICES_SET and always refreshes the correlation and log
	 * indexers' index sets and flushes LogIndexer; passing null only refreshes.
	 */
	private static void updateArchivedIndicesSet(String... indices) {
		if (indices != null) {
			for (String index : indices)
				ARCHIVE_INDICES_SET.add(index);
		}

		LogIndexingAPI.getInstance().updateCorrIndicesSet();
		LogIndexer.updateLogIndicesSetAndMap();
		LogIndexer.flush();
	}

	/**
	 * Resolves once to an archive folder beside the ES data path: path.data from the product ES
	 * folder, or from DAEUtils.daEfolderPath when that lookup throws, followed by ../archive. The
	 * folder is created if missing and cached in archiveFolder for later calls.
	 */
	public static File getArchiveFolder() {
		if (archiveFolder == null) {
			String repopath = null;
			try {
				repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "ES",
						"path.data");
			} catch (Exception e) {
				try {
					repopath = DAEUtils.getProductSpecificEsPath(DAEUtils.daEfolderPath, "path.data");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			String archiveFolderPath = repopath + File.separator + ".." + File.separator + "archive";
			File archiveFoldertemp = new File(archiveFolderPath);
			archiveFoldertemp.mkdirs();
			archiveFoldertemp.mkdir();
			archiveFolder = archiveFoldertemp;
			return archiveFolder;
		}
		return archiveFolder;
	}

	/**
	 * method to see if there is enough space available for un-archiving indices
	 * (users are advised not to run assuming all bytes are available!)
	 * 
	 * @param from   from time(ms) of un-archiving index
	 * @param to     to time(ms) of un-archiving index
	 * @param prefix prefix of archived index to be un-archived
	 * @param indices indexNames to be un-archived
	 * @return returns true if sufficient space available, else returns false
	 */
	public static boolean isFreeSpaceAvailable(Long from, Long to, String prefix, String... indices) {
		// Converts milliseconds to seconds, e.g. 1,700,000,000,000 becomes 1,700,000,000, to
		// compare with the day value in index names.
		from = (from != null) ? (from / 1000) : null;
		to = (to != null) ? (to / 1000) : null;

		// Only zips whose index is not live, that match the names when given, and that lie within
		// range are counted; the sum of their uncompressed sizes must be strictly less than the
		// usable space of the first ES data path.
		Long totalFileSize = 0L;
		try {
			File archiveFolder = getArchiveFolder();
			FileFilter archiveFileFilter;
			if (prefix != null) {
				archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(prefix),
						FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX));
			} else {
				archiveFileFilter = FileFilterUtils.suffixFileFilter(INDEX_ARCHIVE_SUFFIX);
			}

			Set<String> unarchiveIndicesSet = null;
			// A null indices array, as the three-argument overload passes, turns the name filter
			// off.
			if (indices != null) {
				unarchiveIndicesSet = new HashSet<>(Arrays.asList(indices));
			}

			Set<String> allIndices = new HashSet<>();
			for (String index : DAEUtils.ARCHIVEINDEX_PREFIX_LIST)
				allIndices.addAll(ElasticUtils.getIndicesSet(Node.getClient(), index));

			for (File archiveFile : archiveFolder.listFiles(archiveFileFilter)) {
				String archiveFileName = archiveFile.getName();

				// e.g. logs_1979053 for 1979053.zip
				String index = archiveFileName.substring(0, archiveFileName.lastIndexOf(".")); // remove .zip

				if (allIndices.contains(index)) {
					continue;
				}

				if (unarchiveIndicesSet != null && !unarchiveIndicesSet.contains(index)) { // e.g. unarchiveIndicesSet
																							// contains conf_names,
																							// archive folder contains
																							// logs_1234
					continue;
				}

				// e.g. 1979053 for logs_1979053
				String indexDayInSecStr = index.substring(index.lastIndexOf("_") + 1);

				long indexDayInSec = -1;
				try {
					indexDayInSec = Long.valueOf(indexDayInSecStr);
				} catch (NumberFormatException e) {
					logger.warning("ParseException while unzip old indices. Exception:" + e.toString());
					continue;
				}

				if (from != null && indexDayInSec < from) {
					continue;
				}
				if (to != null && indexDayInSec > to) {
					continue;
				}
				String zipPath = archiveFile.getAbsolutePath();
				Long fileSize = getUncompressedSize(zipPath);
				totalFileSize += fileSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		File path = new File(DAEUtils.getESdataPaths().get(0));
		Long totalFreeSpace = path.getUsableSpace();
		logger.log(Level.INFO, "fileSize: " + totalFileSize);
		logger.log(Level.INFO, "freeSpace: " + totalFreeSpace);
		return (totalFileSize < totalFreeSpace);
	}

	/**
	 * The explicit null reaches the varargs parameter as a null array, not as an array holding
	 * null.
	 */
	public static boolean isFreeSpaceAvailable(Long from, Long to, String prefix) {
		return isFreeSpaceAvailable(from, to, prefix, null);
	}

	/**
	 * Counts every zip whose name is listed, regardless of date or prefix.
	 */
	public static boolean isFreeSpaceAvailable(String... indices) {
		return isFreeSpaceAvailable(null, null, null, indices);
	}

	/**
	 * Sums the uncompressed sizes recorded for the zip's entries; if the file cannot be opened or
	 * read, the total gathered so far, 0 if none, is returned.
	 */
	public static Long getUncompressedSize(String file) {
		Long uncompressedSize = 0L;
		try (ZipFile zipFile = new ZipFile(file)) {
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				uncompressedSize += entry.getSize();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uncompressedSize;
	}

}
