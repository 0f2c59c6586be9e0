package com.zoho.za.dae.threat.data;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;

public class MapDBUtil {
	private static final Logger LOGGER = Logger.getLogger(MapDBUtil.class.getName());
	/**
	 * Method to check if the system is 64-bit.
	 * @return true if the system architecture contains "64".
	 */
	private static boolean is64BitMachine() {
		// Matches any architecture name containing "64", for example "amd64" or "aarch64".
		String arch = System.getProperty("os.arch");
		return arch != null && arch.contains("64");
	}

	/**
	 * Method to commit, close and compact the MapDB store.
	 * @param store DB Object.
	 * @param file file path of MapDB Store.
	 */
	public static void commitAndCompactMapDBStore(DB store, String file) {
		// On 64-bit, stores opened here are memory-mapped, so that handle is committed and closed
		// first and compaction runs on a newly opened plain file DB. Elsewhere compaction runs on
		// the open handle before it is closed.
		if (MapDBUtil.is64BitMachine()) {
			// A store that is already closed is left untouched: nothing is committed or compacted.
			if (!store.isClosed()) {
				store.commit();
				store.close();
				DB temp_forCompact = DBMaker.fileDB(file).make();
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
     * Checks the consistency of the current file and moves a corrupted file to the backup file if necessary.
     * @param currentFile  the file to check
     * @param crrpFIleBack the backup file
     * @return true if the file is consistent or no longer exists
     */
    public static boolean checkAndResolveCorptn(File currentFile, File crrpFIleBack) {
        if (!checkMapDBConsistency(currentFile)) {
            // Renames only when no backup exists yet, so an earlier backup is never overwritten.
            // If the rename fails, the file is only scheduled for deletion at JVM exit.
            if (currentFile.exists() && !crrpFIleBack.exists() && !currentFile.renameTo(crrpFIleBack)) {
            	LOGGER.log(Level.INFO, "Cant move corrupted MapDB Store {0} to {1}", new Object[] {currentFile, crrpFIleBack});
            	currentFile.deleteOnExit();
            }
            // False while the corrupted file is still at this path, whether the rename failed or
            // an existing backup prevented it.
            return !currentFile.exists();
        }
        return true;
    }

    /**
     * Checks the consistency of the MapDB store. If the store is corrupted,
     * attempts to recover from the corruption.
     * @param store               the file to check
     * @return true if the store is consistent or repaired successfully
     */
    private static boolean checkMapDBConsistency(File store) {
        try {
        	// Opens with file locking disabled and closes at once, only to run MapDB's open-time
        	// checks.
        	DBMaker.fileDB(store).fileLockDisable().make().close();
            return true;
        } catch (DBException.DataCorruption exception) {
            LOGGER.log(Level.WARNING, "MapDB header checksum broken. Wasn't closed properly.");
            return recoverFromCorruption(store);
        } catch (DBException.VolumeIOError exception) {
        	LOGGER.log(Level.SEVERE, "VError occurred during MapDB init", exception);
            return true;
        } catch (Exception exception) {
        	LOGGER.log(Level.SEVERE, "Error occurred during MapDB init", exception);
            return false;
        }
    }

    /**
     * Recover from the corruption.
     */
    private static boolean recoverFromCorruption(File store) {
        try {
            // Reopens with header checksum checking bypassed, then commits and closes. Any
            // exception here makes the store count as unrecoverable.
            DB mapDB = DBMaker.fileDB(store).fileLockDisable().checksumHeaderBypass().make();
            mapDB.commit();
            mapDB.close();
            LOGGER.log(Level.INFO, "MapDB closed successfully.");
            return true;
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Opens an existing MapDB file if it exists; otherwise, returns null.
     *
     * @param requestedFile the file to open
     * @return the opened MapDB instance or null if the file does not exist
     */
    public static DB openMapDBFile(File requestedFile) {
        if (!requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }

    /**
     * Creates or opens a MapDB store based on the system architecture.
     * @param file MapDB Store file.
     * @return DB object
     */
    private  static DB createOrOpenMapDBFile(File file) {
        if (is64BitMachine()) {
            // The cleaner hack lets MapDB unmap the memory-mapped buffers when the store is
            // closed.
            return  DBMaker.fileDB(file).fileMmapEnable().cleanerHackEnable().make();
        } else {
            return  DBMaker.fileDB(file).make();
        }
    }

    /**
     * Creates the MapDB store File.
     * @return DB object. If the file already exists it returns null.
     */
    public static DB createMapDB(File requestedFile) {
        if (requestedFile.exists()) {
            return null;
        }
        return createOrOpenMapDBFile(requestedFile);
    }
}
