/*
 * Periodic timer task that keeps a "migration.lock" file current in an index directory: each run
 * creates the file when it is absent, otherwise sets its modification time to now.
 */
package com.adventnet.logsearch.index.api;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;
import java.util.logging.Logger;

class TouchFileTask extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(TouchFileTask.class
			.getName());

	private File touchFile = null;

	/**
	 * Only builds the path; nothing touches the disk until run.
	 */
	public TouchFileTask(String indexDirectory) {
		touchFile = new File(indexDirectory + File.separator
				+ "migration.lock");
	}

	@Override
	public void run() {
		if (!touchFile.exists()) {
			// create the lock file
			FileOutputStream out = null;
			try {
				// Opening the stream creates an empty file, which is closed straight away.
				out = new FileOutputStream(touchFile);
			} catch (final Exception ex1) {
				LOGGER.info("Exception while touchTask");
			} finally {
				try {
					out.close();
				} catch (final Exception ex) {
					LOGGER.info("Exception while touchTask");
				}
			}
		} else {
			// An existing file keeps its content; only its timestamp changes.
			touchFile.setLastModified(System.currentTimeMillis());
		}
	}
}
