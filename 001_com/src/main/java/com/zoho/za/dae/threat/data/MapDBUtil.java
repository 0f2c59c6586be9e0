package com.zoho.za.dae.threat.data;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

/**
 * MapDB utilities
 * <p>
 * For common methods used while creating, opening, closing or committing MapDB
 */
public class MapDBUtil {
	private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());

	/**
	 * To check if the os.arch property names a 64-bit architecture
	 * @return true for x64 machines. false for x86
	 */
	private static boolean is64BitMachine() {
		String arch = System.getProperty("os.arch");
		// Any value containing 64, such as amd64 or aarch64, counts as 64-bit, and a missing
		// property counts as 32-bit.
		return arch != null && arch.contains("64");
	}

	/**
	 * Commits the store and compacts it to remove old records, then closes it.<br><br>
	 * WARN: Operations on {@code store} after calling this method may result in error. <br>
	 * Eg: mapDB.getTreeMap("ABC").put("DEF"); // Error. Operation on unopened MapDB
	 * @param store MapDB DB object with all its stored information
	 * @param file MapDB file
	 */
	public static void commitAndCompactMapDBStore(DB store, String file) {
		if (is64BitMachine()) {
			if (!store.isClosed()) {
				store.commit();
				store.close();
				// The store is closed, then the file is reopened without memory mapping just to
				// compact it. On other machines, compaction runs on the open store. Both branches
				// leave the store closed, and an already closed store is neither committed nor
				// compacted.
				DB temp_forCompact = DBMaker.fileDB(file).closeOnJvmShutdown().make();
				temp_forCompact.getStore().compact();
				temp_forCompact.close();
			}
		} else {
			if (!store.isClosed()) {
				store.commit();
				store.getStore().compact();
				store.close();
			}
		}
	}

	/**
	 * Used to check if mapDB is corrupted. And, if corrupted: <br>
	 * 1. Try to recover corrupted file 2. If not recoverable, try moving file to
	 * recovery (backup) file 3. If move fails, delete file
	 *
	 * @param currentFile mapDB file to check
	 * @param crrpFIleBack backup file the corrupted file is moved to
	 * @return true if mapDB file is open, finely tuned or could be recovered.<br>
	 *         false if mapDB is corrupted and couldn't be recovered.
	 */
	public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {
		if (!checkMapDBConsistency(currentFile)) { // try to recover if mapDB is corrupted
			// renameTo is tried only when no backup exists, so an existing backup is never
			// overwritten. If one exists, the corrupted file stays in place and false is returned.
			if (currentFile.exists() && !crrpFIleBack.exists() && !currentFile.renameTo(crrpFIleBack)) {
				// currentFile exists // backupFile doesnt exist // rename attempt to currentFile failed
				LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[] { currentFile, crrpFIleBack }); // No I18N
				// The file remains until the JVM exits, so false is still returned now.
				currentFile.deleteOnExit();
			}
			return !currentFile.exists(); // if currentFile exists, recovery failed. Else return true.
		}
		// if mapDB is not corrupted
		return true;
	}

	// the file-lock error is logged only the first time it occurs
	private static boolean isProcessLockExceptionThrottled = false;
	private static boolean checkMapDBConsistency(File store) {
		try {
			// Opening and closing with file locking off is the whole test. A checksum failure goes
			// on to recovery.
			DBMaker.fileDB(store)
			.fileLockDisable()
			.make()
			.close();
			return true;
		} catch (DBException.DataCorruption exception) {
			// checksum failed
			LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
			return recoverFromCorruption(store);
		} catch (DBException.VolumeIOError exception) {
			// Volume I/O errors count as consistent. The locked-region message is logged only the
			// first time; after that, true is returned without logging.
			if(exception.getCause() instanceof IOException) {
				if("The process cannot access the file because another process has locked a portion of the file".equals(exception.getCause().getMessage())) {
					if(isProcessLockExceptionThrottled) {
						return true;
					}
					isProcessLockExceptionThrottled = true;
				}
			}
			LOGGER.log(Level.SEVERE, "VError occurred during MapDB init", exception);
			return true;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
			// Any other error counts as corruption and leads to the move or delete in
			// checkAndResolveCorptn.
			return false;
		}
	}

	/**
	 * Tries to repair MapDB and close it properly.
	 *
	 * @param store mapDB file
	 * @return true if mapDB could be closed properly. Else, false.
	 */
	private static boolean recoverFromCorruption(File store) {
		try {
			// Bypassing the header checksum lets the file open, and commit and close then rewrite
			// it. Success keeps the file in place.
			DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().closeOnJvmShutdown().make();
			mapDB.commit();
			mapDB.close();
			LOGGER.log(Level.INFO, "MapDB closed successfully.");
			return true;
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Builds and returns MapDB DB object.<br>
	 * Assumes the requested file's directory exists and is accessible. Returns null
	 * if the requested file doesn't exists.
	 *
	 * @param requestedFile Location for file to store persisted data
	 * @return DB object
	 */
	public static DB openMapDBFile(File requestedFile) {
		if (!requestedFile.exists()) {
			return null;
		}

		return createOrOpenMapDBFile(requestedFile);
	}

	/**
	 * Creates or opens MapDB DB object. Which includes all mapDB file information.
	 *
	 * @param file mapDB file
	 * @return mapDB object
	 */
	private static DB createOrOpenMapDBFile(File file) {

		// memory-mapped file on 64-bit machines
		if (is64BitMachine()) {
			// Memory mapping is used only on 64-bit machines, and closeOnJvmShutdown closes the DB
			// when the JVM exits.
			return DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable().closeOnJvmShutdown().make();
		}
		return DBMaker.fileDB(file).closeOnJvmShutdown().make();
	}

	/**
	 * Builds and returns MapDB object.<br>
	 * Assumes the requested file's directory exists and is accessible. Returns null
	 * if requested file already exists.
	 *
	 * @param requestedFile Location for file to store persisted data
	 * @return DB object
	 */
	public static DB createMapDB(File requestedFile) {
		if (requestedFile.exists()) {
			return null;
		}


		return createOrOpenMapDBFile(requestedFile);
	}
}
