/*
 * Installs, uninstalls and queries a wrapper-based system service by running batch scripts through
 * cmd and scanning their output. A static initializer records the OS name, builds the command
 * strings and runs an administrator check once at class load. Every operation goes through
 * executeCommand, which reports success only when an output line names the service and contains
 * the expected text. The outcome is kept in the shared static isServiceInstalled flag, which each
 * public method returns.
 */
package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrapperUtil {

    private static final String SERVICE_NAME = "ManageEngine Log360 UEBA";
    private WrapperUtil() {
    }
    /**
     * Install and status checks only ever set this flag true, and uninstall only sets it false. A
     * failed or unrecognised command leaves it unchanged.
     */
    private static boolean isServiceInstalled = false;
    private static boolean isAdminProcess = false;
    private static final int ADMIN_STATUS = 0;
    private static final Logger LOGGER = Logger.getLogger("WrapperUtil");
    private static String slsType = null;
    private static String installCommand = null;
    private static String uninstallCommand = null;
    private static String serviceStatus = null;

    static {
        // Runs once per class load. An exception here is only logged, leaving any fields not yet
        // set null and the admin flag false.
        try {
                slsType = System.getProperty("os.name");
                installCommand = "cmd /c start /b InstallService.bat";
                uninstallCommand = "cmd /c start /b UninstallService.bat";
                serviceStatus ="cmd /c start /b service.bat -q";
                checkAdminProcess();
            LOGGER.log(Level.INFO, "Server OS : {0}", slsType);
            LOGGER.log(Level.INFO, "IsAdministrator : {0}", isAdminProcess);
        }catch(Exception e){
            LOGGER.log(Level.INFO, e.getMessage());
        }
    }

    private static boolean checkIswindows() {
        return slsType != null && slsType.toUpperCase().contains("WINDOWS") ;
    }


    // Querying the LocalService hive succeeds only with administrator rights
    private static boolean checkAdminProcess() {
            try {
                String command="reg query \"HKU\\S-1-5-19\"";
                Process p = Runtime.getRuntime().exec(command);
                p.waitFor();
                int exitValue = p.exitValue();
                // Any nonzero exit code, or an exception before this line, leaves the flag false.
                isAdminProcess = exitValue == ADMIN_STATUS;
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        return isAdminProcess;
    }

    public static boolean isInstalledAsService() {
        try {

            // A negative answer does not reset the flag, so once true it stays true until
            // uninstallAsService confirms removal.
            if(executeCommand(serviceStatus,"Service is installed","Unable")){
                isServiceInstalled = true;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return isServiceInstalled;
    }

    public static boolean installAsService() {
        try {
             installService(installCommand);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isServiceInstalled;
    }

    private static void installService(String cmd) throws IOException, InterruptedException {
        if(executeCommand(cmd,"service installed","Unable to install")) {
            isServiceInstalled = true;
        }
    }

    public static boolean uninstallAsService() {
        try {
            if(executeCommand(uninstallCommand,"service removed","is not installed")) {
                isServiceInstalled = false;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Reports true whenever the flag is false, including when the service was never marked
        // installed and the script output matched nothing.
        return !isServiceInstalled;
    }

    public static boolean installAsService(String userName, String password) {
        try {
            // Checked before the credentials are spliced into the cmd line, where these characters
            // could split or redirect the command. On rejection nothing runs and the current flag
            // is returned.
            if (checkIswindows() && (hasCommandLineMetaChars(userName) || hasCommandLineMetaChars(password))) {
                LogWriter.GENERAL.severe("Service account credentials contain characters that cannot be passed on the command line");
                return isServiceInstalled;
            }
            String crdHandling = "\"wrapper.ntservice.account=\"" +
                    userName + "\" wrapper.ntservice.password=\"" +
                    password +  "\"" + " wrapper.ntservice.interactive=FALSE\"" ;
            // With user u and password p, the text appended to the install command is "1"
            // "wrapper.ntservice.account="u" wrapper.ntservice.password="p"
            // wrapper.ntservice.interactive=FALSE".
            crdHandling =  " \"1\"  "+crdHandling;
            if (checkIswindows()) {
                        installService(installCommand + crdHandling);
                    } else {
                        // Off Windows the credentials are ignored and the plain install command
                        // runs.
                        installService(installCommand);
                    }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isServiceInstalled;
    }

    private static boolean hasCommandLineMetaChars(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if ("&|<>^%\"\r\n".indexOf(value.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean executeCommand(String command, String successTxt, String errTxt) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(command);
        process.waitFor();
        // The process has already exited here. The error stream is checked first, and an error
        // match returns false before standard output is read.
        process.getOutputStream().close();
        if(!checkForErrorStream(process.getErrorStream(),errTxt)){
            return false;
        }
        BufferedReader tst = new BufferedReader(new InputStreamReader(process.getInputStream()));
        return    checkResultData(tst,successTxt);
    }

    // Waits briefly for error output; returns false if it contains the error text
    private static boolean checkForErrorStream(InputStream errorStream, String errorTxt) throws IOException, InterruptedException {
        int count=0;
        BufferedReader tst1 = new BufferedReader(new InputStreamReader(errorStream));

        // Polls readiness up to six times at 100 ms each, so a silent error stream adds about 600
        // ms. If nothing is ready by then, the check passes.
        while(!tst1.ready()) {
            count++;
            Thread.sleep(100);
            if(count>5)
                break;
        }	if (tst1.ready()) {
            return !checkResultData(tst1, errorTxt);
        }
        return  true;
    }

    private static boolean checkResultData(BufferedReader reader,String condnTxt) throws IOException {
        for(	String line = reader.readLine(); line != null;	line = reader.readLine()){
            LOGGER.log(Level.INFO, line);
            // A line must contain both the service name and the expected text. The reader is
            // consumed up to the first match, and each line read is logged.
            if (line.contains(WrapperUtil.SERVICE_NAME) && line.contains(condnTxt)){
                return true;
            }
        }
        return false;
    }

}
