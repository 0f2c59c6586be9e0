/*
 * Holds a lock on a named file for the object's lifetime. The constructor optionally creates the
 * file, opens it read-write and asks FileUtils for the lock. deleteFileLock releases that lock and
 * then removes the file.
 */
package com.zoho.za.commons.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.logging.Logger;

public class LockFileObject {
	private FileLock lockFile;
	private String fileName;
	private FileChannel channel;
	
	private static Logger logger = Logger.getLogger(LockFileObject.class.getName());
	
	public LockFileObject (String fileName, boolean waitIfLocked, boolean createIfDoesntExists) {
		RandomAccessFile file = null;
		try {
			File file_tocheck = new File(fileName);
			if (!file_tocheck.exists() && createIfDoesntExists) {
				file_tocheck.createNewFile();
			}
			else if (!file_tocheck.exists() && !createIfDoesntExists) {
				logger.severe("File does not exists");
				return;
			}
			file = new RandomAccessFile(fileName, "rw");
			FileChannel channel = file.getChannel();
			this.channel = channel;
			lockFile = FileUtils.getLockForFile(channel, fileName, false, waitIfLocked);
			this.fileName = fileName;
		} catch (Exception e) {
			// Failures are only logged, so callers must check getLockFile for null.
			logger.severe("Failed to get the lock on file " + fileName);
		}
	}
	
	public boolean deleteFileLock() {
		if (this.lockFile == null) {
			return false;
		}
		logger.info("Releasing lock on file " + this.fileName);
		FileUtils.releaseLock(lockFile, this.channel, this.fileName);
		File file = new File(this.fileName);
		if (file.exists()) {
			logger.info("Deleting lock file " + this.fileName);
			file.delete();
			// Returns true once the file is found, whatever delete itself reports.
			return true;
		}
		return false;
	}

	public FileLock getLockFile() {
		return lockFile;
	}

	public String getFileName() {
		return fileName;
	}

}
