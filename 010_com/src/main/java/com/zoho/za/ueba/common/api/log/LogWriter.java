/*
 * Exposes fixed named java.util.logging loggers as shared constants, plus static helpers that
 * render a Throwable's stack trace as text and that log only one call in every fifty.
 */
package com.zoho.za.ueba.common.api.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Logger;

public class LogWriter {

	private LogWriter() {

	}

	private static Date logDate = new Date();
	private static final int PERIODIC_LOG_COUNT = 50;
	/**
	 * Static and shared by every caller of periodicLog, whichever logger they pass.
	 */
	private static long periodicCounter = 0;

	public static final Logger REPORT = Logger.getLogger("report");
	public static final Logger ALERT = Logger.getLogger("alert");
	public static final Logger GENERAL = Logger.getLogger("general");
	public static final Logger ADSYNC = Logger.getLogger("adsync");
	public static final Logger UEBA = Logger.getLogger("ueba");
	public static final Logger DUMPER = Logger.getLogger("dumper");
	public static final Logger ES = Logger.getLogger("es");
	public static final Logger RISK = Logger.getLogger("risk");
	public static final Logger ML = Logger.getLogger("ml");
	public static final Logger DBSYNC = Logger.getLogger("ADSDBSyncLogger");
	public static final Logger SERVEROUT = Logger.getLogger("serverout");
	public static final Logger EXCEPTION = Logger.getLogger("exception");

	public static String getStackTrace(Throwable throwable) {
		// The trace is printed into this in-memory buffer, whose contents are returned as text.
		StringWriter sWriter = new StringWriter ();
		PrintWriter pWriter = new PrintWriter(sWriter,true);
		throwable.printStackTrace(pWriter);
		return sWriter.getBuffer().toString();
	}

	public static void logDuration(String log) {
		logDate = new Date();
	}

	// Logs only every PERIODIC_LOG_COUNT-th call
	public static void periodicLog(Logger logger, String logString) {
		periodicCounter++;
		// Calls 1 to 49 are dropped, the 50th logs, then the 100th, and so on.
		if(periodicCounter % PERIODIC_LOG_COUNT == 0) {
			// Logged at FINE, so it appears only when the logger's level allows FINE.
			logger.fine(logString);
		}
	}

}
