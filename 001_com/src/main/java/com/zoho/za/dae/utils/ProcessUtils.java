package com.zoho.za.dae.utils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts external processes whose output is read by the caller (e.g. 7-Zip in SevenZipUtil).
 * Same as Utils.startProcess(String...), except that the output is not redirected to logs/output_&lt;exe&gt;.log:
 * the standard error is merged into the standard output, which the caller reads through Process.getInputStream()
 * (reading that one stream until its end is enough to keep the child from blocking on a full pipe).
 */
public class ProcessUtils {

	private static final Logger LOGGER = Logger.getLogger(ProcessUtils.class.getName());

	private ProcessUtils() {
	}

	/**
	 * @param args the executable (args[0]) and its arguments; the process runs in the folder of the executable
	 * @return the started process
	 * @throws IOException if the process could not be started
	 */
	public static Process startProcess(String... args) throws IOException {
		if (args == null || args.length == 0) {
			throw new IOException("No command given to start");
		}
		File executableFile = new File(args[0]);

		ProcessBuilder processBuilder = new ProcessBuilder(args);
		processBuilder.redirectErrorStream(true);
		processBuilder.directory(executableFile.getParentFile());

		try {
			return processBuilder.start();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to start process " + executableFile.getName() + " with " + (args.length - 1) + " argument(s)", e);
			throw e;
		}
	}
}
