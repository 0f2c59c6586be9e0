/*
 * Command-line check that exits with status 1 when the server at the LOG360UEBA product URL is
 * running, and with 0 when it is not.
 */
package com.zoho.za.ueba.startup;

import com.manageengine.ads.startup.util.ServerHandler;
import com.manageengine.ads.startup.util.StartupUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class UEBAStartupUtil {

	public static void main(String[] args) {

		try { 
			String url = StartupUtil.getProductURL("LOG360UEBA");
            if(ServerHandler.isServerRunning(url)) {
                System.exit(1);
            } else {
                System.exit(0);
            }
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// A failed check exits with the same status as a stopped server.
			System.exit(0);
		}
	}

}
