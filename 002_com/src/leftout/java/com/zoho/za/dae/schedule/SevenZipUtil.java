/*
 * Builds 7-Zip command lines for creating and extracting zip archives and runs the bundled 7-Zip
 * binary as a child process, returning its exit code. zip and both unZip overloads assemble an
 * argument list in a fixed order: binary path, action, archive, switches, paths, filters and then
 * the password. Then each runs it, logs every output line and waits for the process. get7zPath
 * caches the binary location in a static field the first time it is called. getPasswordArgument
 * builds the password switch for both commands and for maskPassword, so all three format it the
 * same way.
 */
package com.zoho.za.dae.schedule;

import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.za.dae.utils.ProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SevenZipUtil extends SevenZipUtils
{
    /**
     * Evaluated once when the class loads; it only decides whether getPasswordArgument wraps the
     * password in double quotes.
     */
    private static final boolean IS_WINDOWS = OSCheckUtil.isWindows(OSCheckUtil.getOS());

    private static Logger logger = Logger.getLogger(SevenZipUtil.class.getName());

    /**
     * Adds contentDirectory and/or its children to backupDir/zipFileName in zip format and returns
     * the 7-Zip exit code, or -1 if it was never read; the two booleans are independent, so both
     * can be true.
     */
    public static int zip(File backupDir,String zipFileName, File contentDirectory, boolean iscontentDirectoryIncluded, boolean insideincludedDirectory, List<String> includeFile, List<String> excludeFile,String password,String compressionMethod,ArrayList additionalCmd) throws IOException, InterruptedException {
        logger.log(Level.INFO,"Entered createZip(), backupDir :: [{0}], zipFileName :: [{1}], contentDirectory :: [{2}], includeContentDirectoryToo :: [{3}], includeFileList :: [{4}], excludeFileList :: [{5}]", new Object[]{backupDir, zipFileName, contentDirectory, iscontentDirectoryIncluded, includeFile, excludeFile});
        // The archive path is built from backupDir, so the folder has to exist before 7-Zip writes
        // into it.
        if (!backupDir.exists())
        {
            backupDir.mkdirs();
        }
        logger.log(Level.INFO,"Going to create the Incremental/Full BackUpFile :: [{0}]",zipFileName);
        List<String> commandList = new ArrayList<>();
        commandList.add(get7zPath());
        // The 7-Zip "u" action updates an existing archive or creates a new one, so calling this
        // again on the same file adds or refreshes entries instead of failing.
        commandList.add("u");
        commandList.add(backupDir.getAbsolutePath() + File.separator + zipFileName);
        commandList.add("-tzip");

        // Extra switches come right after the archive type and before any path, filter or password
        // arguments.
        if(additionalCmd != null && additionalCmd.size()>0)
        {
            commandList.addAll(additionalCmd);
        }
        if (iscontentDirectoryIncluded)
        {
            commandList.add(contentDirectory.getAbsolutePath());
        }
        // The trailing "*" adds the folder's children without the folder itself, so entries start
        // below contentDirectory.
        if(insideincludedDirectory)
        {
            commandList.add(contentDirectory.getAbsolutePath() + File.separator + "*");
        }
        if(includeFile != null)
        {
            for(String file :includeFile)
            {
                // The "!" form makes 7-Zip take each name as a literal wildcard pattern rather
                // than a list-file name.
                commandList.add("-i!" + file);
            }
        }

        if(excludeFile != null)
        {
            for(String file :excludeFile)
            {
                commandList.add("-x!" + file);
            }
        }
        // The password and encryption method are always the last arguments.
        addEncryptionToCommand(commandList, password, compressionMethod);
        Process start   = null;
        BufferedReader  ipBuf  = null;
        int value = -1;
        try
        {

            // The raw list would show the password switch, so only the masked copy is logged.
            logger.info("commandList: " + maskPassword(commandList, password));
            start = ProcessUtils.startProcess(commandList.toArray(new String[0]));
            ipBuf  = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            // Reading output until end of stream before waitFor keeps the child from stalling on a
            // full output pipe.
            while ((line = ipBuf.readLine()) != null)
            {
                logger.info(line);
            }
            start.waitFor();
            value = start.exitValue();
        }
        finally {
            // The cleanup runs even when reading or waiting throws, so the stream is closed and
            // the process handle released.
            if(ipBuf != null)
            {
                ipBuf.close();
            }
            if (start != null)
            {
                start.destroy();
            }
        }
        logger.log(Level.INFO,"Exiting createZip() with value :: [{0}]", value);
        return value;
    }

    /**
     * Extracts as the current user; it is the same as the full overload with no user switch.
     */
    public static int unZip(File zipFile,File destinationDir,List<String> inclList,List<String> exclList,String password,ArrayList additionalCmd) throws IOException, InterruptedException {
        return unZip( zipFile, destinationDir, inclList, exclList,password, additionalCmd, false, null);
    }

    public static int unZip(File zipFile,File destinationDir,List<String> inclList,List<String> exclList,String password,ArrayList additionalCmd,boolean isSwitchUserReq,String user) throws IOException, InterruptedException
    {
        logger.log(Level.INFO, "Entered extract7zipFile() :: zipFileName :: [{0}]", zipFile);
        List<String> commandList = new ArrayList<>();
        // With switching on, the command becomes "sudo -u <user> 7za ...", so 7-Zip runs and
        // writes files as that account.
        if(isSwitchUserReq){
            commandList.add("sudo");
            commandList.add("-u");
            commandList.add(user);
        }
        commandList.add(get7zPath());
        commandList.add("x");
        commandList.add(zipFile.getCanonicalPath());
        // The "x" action keeps stored folder paths, and -y answers every prompt with yes, so
        // existing files are overwritten without waiting for input.
        commandList.add("-y");
        // The folder must follow -o with no space; a null destination gives "-otmp", which is
        // relative to the process working directory.
        commandList.add("-o"+ (destinationDir == null ? "tmp" : destinationDir.getCanonicalPath()));
        if(additionalCmd != null && additionalCmd.size()>0)
        {
            commandList.addAll(additionalCmd);
        }
        if(inclList != null)
        {
            for(String file :inclList)
            {
                commandList.add("-i!" + file);
            }
        }

        if(exclList != null)
        {
            for(String file :exclList)
            {
                commandList.add("-x!" + file);
            }
        }
        if (password != null && password.length() > 0)
        {
            commandList.add(getPasswordArgument(password));
        }
        Process start   = null;
        BufferedReader  ipBuf  = null;
        int value = -1;
        try
        {
            logger.info("commandList: " + maskPassword(commandList, password));
            start = ProcessUtils.startProcess(commandList.toArray(new String[0]));
            ipBuf  = new BufferedReader(new InputStreamReader(start.getInputStream()));
            String line = null;
            while ((line = ipBuf.readLine()) != null)
            {
                logger.info(line);
            }
            start.waitFor();
            value = start.exitValue();
        }
        finally {
            if(ipBuf != null)
            {
                ipBuf.close();
            }
            if (start != null)
            {
                start.destroy();
            }
        }
        logger.log(Level.INFO, "Exiting extract7zipFile() with value :: [{0}]", value);
        return value;
    }
    /**
     * Adds the password switch only for a non-empty password, and the -mem method only together
     * with it; a method given without a password is dropped.
     */
    private static void addEncryptionToCommand(List<String> commandList, String password, String compressionMethod)
    {
        if (password != null && password.length() > 0)
        {
            commandList.add(getPasswordArgument(password));
            if (compressionMethod != null)
            {
                commandList.add("-mem=" + compressionMethod);
            }
        }
    }
    private static String getPasswordArgument(String password)
    {
        // For password abc this gives -p"abc" on Windows and -pabc on other systems.
        if (IS_WINDOWS)
        {
            return "-p\"" + password + '"';
        }
        else
        {
            return "-p".concat(password);  //No I18N
        }
    }

    // Copy of the command for logging, with the archive password hidden
    private static String maskPassword(List<String> commandList, String password)
    {
        // With no password there is nothing to hide, so the list is printed as it is.
        if (password == null || password.length() == 0)
        {
            return commandList.toString();
        }
        // Matching uses the exact switch text the commands hold, so the quoted Windows form is
        // found too; "-p\"abc\"" is logged as -p****.
        String passwordArgument = getPasswordArgument(password);
        List<String> maskedList = new ArrayList<>();
        for (String argument : commandList)
        {
            maskedList.add(passwordArgument.equals(argument) ? "-p****" : argument);
        }
        return maskedList.toString();
    }

    /**
     * Set by the first get7zPath call that finds a path, and reused by every later call.
     */
    private static String sevenZPath = null;

    /**
     * Picks 7za.exe on Windows or 7za on Linux under the server.dir system property's
     * tools/archiver folder.
     */
    private static String get7zPath() throws IOException, InterruptedException
    {
        if(sevenZPath!= null)
        {
            return sevenZPath;
        }
        if (OSCheckUtil.isWindows(OSCheckUtil.getOS()))
        {
            sevenZPath = System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator + "7za.exe";
        }
        else if (OSCheckUtil.getOSName().contains("linux"))  //No i18n
        {
            // Permissions are changed only while the path is still unset, so this runs once per
            // JVM.
            FileUtils.changePermissionForFile(System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator + "7za");
            sevenZPath = System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator + "7za";
        }
        return sevenZPath;
    }

}
