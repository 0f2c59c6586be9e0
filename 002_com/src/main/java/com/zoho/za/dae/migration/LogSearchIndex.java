/*
 * Finds the old log-search indexes on disk, builds one LogSearchIndex per entry found, and caches
 * them as an ordered list for the migration thread. The folders scanned are the hot and cold store
 * of each index type. Each instance keeps its type, store kind and on-disk name, and derives a
 * short name from the last two underscore-separated parts. Cold archives are expanded into the
 * warm folder before migration, and every copy is removed afterwards. The migration thread calls
 * prepareForMigration, then getLuceneIndexPathForMigration, then delete, which clears the flag
 * that getIndexStatus reports.
 */
package com.zoho.za.dae.migration;

import com.zoho.za.commons.utils.FileUtils;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class LogSearchIndex {
	private static Logger logger = Logger.getLogger(LogSearchIndex.class.getName());
	
	/**
	 * BATCH has no subfolder of its own; see getFolderPath.
	 */
	private static enum IndexType{
		BATCH,UNIVERSAL,CORRELATION
	}
	
	/**
	 * WARM is never scanned; it only holds the extracted copies of cold archives.
	 */
	private static enum IndexStoreType{
		HOT,COLD,WARM
	}
	/**
	 * Returns true when at least one hot or cold index was found, and runs the disk scan if this
	 * is the first call.
	 */
	public static boolean isMigrationNeeded() {
		List<LogSearchIndex> logSearchIndices = getSortedIndices();
		return (logSearchIndices.size() > 0);
	}
	/**
	 * Filled once by the first getSortedIndices call and never reset, so later calls return the
	 * same list and do not see folders added afterwards.
	 */
	private static List<LogSearchIndex> sortedIndices = null;
	
	private IndexType indexType;
	private IndexStoreType indexStoreType;
	private String givenIndexFolderName;
	private String indexName;
	
	public static List<LogSearchIndex> getSortedIndices(){
		if(sortedIndices == null) {
			sortedIndices = new ArrayList<LogSearchIndex>();
			
			// Correlation indexes come first, then universal, then batch; hot comes before cold
			// within each type.
			IndexType[] indexTypes = new IndexType[] {IndexType.CORRELATION, IndexType.UNIVERSAL, IndexType.BATCH};
			IndexStoreType[] indexStoreTypes = new IndexStoreType[] {IndexStoreType.HOT, IndexStoreType.COLD};
			for (IndexType indexType : indexTypes) {
				for (IndexStoreType indexStoreType : indexStoreTypes) {
					String indexStoreFolderPath = getFolderPath(indexType, indexStoreType);
					File indexStoreFolder = new File(indexStoreFolderPath);
					// A missing store folder is logged and skipped rather than treated as an
					// error.
					if(!indexStoreFolder.exists() || !indexStoreFolder.isDirectory()) {
						logger.info("skipping non existing folder path:" + indexStoreFolderPath);
						continue;
					}
					File[] logSearchIndexFiles = indexStoreFolder.listFiles();
					if(logSearchIndexFiles == null) {
						continue;
					}else if(logSearchIndexFiles.length == 0) {
						continue;
					}
					
					// Keyed by the derived indexName, so two entries in one folder that share a
					// name keep only the one listed last.
					TreeMap<String, LogSearchIndex> sortedMap = new TreeMap<String, LogSearchIndex>();
					for (File logSearchIndexFile : logSearchIndexFiles) {
						if(!logSearchIndexFile.exists()) {
							continue;
						}
						String lsFileName = logSearchIndexFile.getName();
						// Hot indexes must be directories and cold ones must be .zip or .gz files;
						// anything else is logged and left out.
						if(logSearchIndexFile.isDirectory() && indexStoreType == IndexStoreType.HOT) {
							LogSearchIndex logSearchIndex = new LogSearchIndex(indexType, indexStoreType, lsFileName);
							sortedMap.put(logSearchIndex.indexName,logSearchIndex);
						}else if(logSearchIndexFile.isFile() && indexStoreType == IndexStoreType.COLD) {
							if(lsFileName.endsWith(".zip") || lsFileName.endsWith(".gz")) {
								LogSearchIndex logSearchIndex = new LogSearchIndex(indexType, indexStoreType, lsFileName);
								sortedMap.put(logSearchIndex.indexName, logSearchIndex);
							}
						}else {
							logger.info("skipped file:" + logSearchIndexFile.getAbsolutePath());
						}
					}
					
					// Names are compared as strings, so within one folder "4_9" is added before
					// "4_10".
					for (Map.Entry<String, LogSearchIndex> entry : sortedMap.descendingMap().entrySet()) {
						sortedIndices.add(entry.getValue());
					}
				}
			}
		}
		return sortedIndices;
	}
	
	/**
	 * Builds <old indices path>/<type dir>/<store>, or just <old indices path>/<store> for BATCH.
	 * For example, UNIVERSAL with COLD gives .../univindexes/cold, and BATCH with HOT gives
	 * .../hot.
	 */
	private static String getFolderPath(IndexType indexType, IndexStoreType indexStoreType) {
		String indexTypeStr = null;
		if(indexType == IndexType.UNIVERSAL) {
			indexTypeStr = "univindexes";
		}else if(indexType == IndexType.CORRELATION) {
			indexTypeStr = "correl";
		}else {
			indexTypeStr = "";//BATCH
		}
		
		String indexStoreTypeStr = null;
		if(indexStoreType == IndexStoreType.HOT) {
			indexStoreTypeStr = "hot";
		}else if(indexStoreType == IndexStoreType.COLD) {
			indexStoreTypeStr = "cold";
		}else {//WARM
			indexStoreTypeStr = "warm";
		}
		
		String result = "";
		
		if(!indexTypeStr.equals("")) {
			result = DAEUtils.getOldIndicesPath() + File.separator + indexTypeStr + File.separator + indexStoreTypeStr;
		}else {
			result = DAEUtils.getOldIndicesPath() + File.separator + indexStoreTypeStr;
		}
		return result;
	}
	
	/**
	 * indexAvailable stays true until delete runs; indexMigrating is switched by the migration
	 * thread.
	 */
	private boolean indexAvailable = true;
	private boolean indexMigrating = false;
	
	/**
	 * Cold names drop the text after the last dot before splitting, so "x_y_z.gz" gives "y_z" and
	 * hot "x_y_z" gives the same. A name with no underscore leaves one part, and splits.length - 2
	 * is then out of range.
	 */
	private LogSearchIndex(IndexType indexType,IndexStoreType indexStoreType,String indexFolderName) {
		
		this.indexType = indexType;
		this.indexStoreType = indexStoreType;
		this.givenIndexFolderName = indexFolderName;
		
		String[] splits = null;
		if(indexStoreType == IndexStoreType.COLD) {
			splits = indexFolderName.substring(0, indexFolderName.lastIndexOf(".")).split("_");
		}else {
			splits = indexFolderName.split("_");
		}
		
		this.indexName = splits[splits.length -2] + "_" +  splits[splits.length -1];
	}
	
	public boolean isBatchIndex() {
		return (this.indexType == IndexType.BATCH);
	}
	/**
	 * Correlation indexes get the "corr_" prefix; hot/cold universal and batch indexes share
	 * "logs_".
	 */
	public String getDAEIndexName() {
		if(this.indexType == IndexType.CORRELATION) {
			return "corr_" + this.indexName;
		}
		return "logs_" + this.indexName;
	}
	
	/**
	 * Does nothing for hot indexes. A .zip is extracted straight into warm/<indexName>. A .gz is
	 * first unpacked to warm/<indexName>.zip, then extracted there. This must run before the path
	 * from getLuceneIndexPathForMigration is opened.
	 */
	public void prepareForMigration() {
		if(this.indexStoreType != IndexStoreType.COLD) {
			return;
		}
		logger.info("prepering for cold index migration");
		String originalPath = getFolderPath(this.indexType, this.indexStoreType) + File.separator + this.givenIndexFolderName;
		String proxyPath = getLuceneIndexPathForMigration();
		if(this.givenIndexFolderName.endsWith(".zip")){
			FileUtils.unZip(originalPath, proxyPath);
		}else if(this.givenIndexFolderName.endsWith(".gz")){
			//first unGZIP into the warm folder, then unzip to the proxy path
			String unGZippedFilePath = getFolderPath(this.indexType, IndexStoreType.WARM) + File.separator + this.indexName + ".zip";
			FileUtils.unGZip(originalPath, unGZippedFilePath);
			FileUtils.unZip(unGZippedFilePath, proxyPath);
		}
		logger.info("ready for cold index migration");
	}
	
	
	public void setIndexMigrationStatus(boolean migrationStatus) {
		logger.info("##Setting index migration status for : " + this.getDAEIndexName() + ": " + this.indexMigrating);
		this.indexMigrating = migrationStatus;
	}
	
	public boolean getIndexMigrationStatus() {
		logger.info("##Getting index migration status for : " + this.getDAEIndexName() + ": " + this.indexMigrating);
		return this.indexMigrating;
	}
	
	public boolean getIndexStatus() {
		logger.info("##Getting index status for : " + this.getDAEIndexName() + ": " + this.indexAvailable);
		return this.indexAvailable;
	}
	
	/**
	 * Cold indexes are read from their extracted folder under warm; hot ones are read in place.
	 */
	public String getLuceneIndexPathForMigration() {
		
		if(this.indexStoreType == IndexStoreType.COLD) {
			return getFolderPath(this.indexType, IndexStoreType.WARM) + File.separator + this.indexName;
		}
		return getFolderPath(this.indexType, this.indexStoreType) + File.separator + this.givenIndexFolderName;
		
	}
	/**
	 * For a hot index, removes its directory. For a cold index, removes the archive and the
	 * extracted folder, plus the intermediate .zip when the source was .gz. In both cases it then
	 * marks the index unavailable so it is not migrated again.
	 */
	public void delete() {
		String originalPath = getFolderPath(this.indexType, this.indexStoreType) + File.separator + this.givenIndexFolderName;
		if(this.indexStoreType != IndexStoreType.COLD) {
			FileUtils.deleteFolder(originalPath);
		}else {
			String proxyPath = getLuceneIndexPathForMigration();
			FileUtils.deleteFile(originalPath);
			FileUtils.deleteFolder(proxyPath);
			if(this.givenIndexFolderName.endsWith(".gz")) {
				String unGZippedFilePath = getFolderPath(this.indexType, IndexStoreType.WARM) + File.separator + this.indexName + ".zip";
				FileUtils.deleteFile(unGZippedFilePath);
			}
		}
		this.indexAvailable = false;
	}
	
	
	
	@Override
	public String toString() {
		// The leading newline puts each index on its own line when the whole list is logged.
		return "\n" + this.getDAEIndexName()+"(" + this.indexType + "," + this.indexStoreType + ")";
	}
	
}
