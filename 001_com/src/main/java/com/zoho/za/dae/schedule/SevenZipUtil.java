/*
 * Builds 7-Zip command lines and runs them as child processes to create or update zip archives and
 * to extract them, optionally with a password and an encryption method. zip and the eight-argument
 * unZip each assemble an argument list, log it with the password masked by commandForLog, start it
 * through ProcessUtils, copy the tool's standard output into the log, and return the exit code.
 * get7zPath resolves the executable path once and caches it in a static field. getPasswordArgument
 * shapes the password switch for the current OS, and that same string is later matched to mask it
 * in logs.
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

public class SevenZipUtil extends SevenZipUtils {

	/**
	 * Computed once at class load; used only to decide whether the password switch is quoted.
	 */
	private static final boolean IS_WINDOWS = OSCheckUtil.isWindows(OSCheckUtil.getOS());
	private static Logger logger = Logger.getLogger(SevenZipUtil.class.getName());

	/**
	 * Zip file
	 * @param zipFolder
	 * @param zipFileName
	 * @param contentDirectory
	 * @param includeContentDirectoryToo
	 * @param includeFileList
	 * @param excludeFileList
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo,boolean includeFilesInContentDirectory,
						  List<String> includeFileList,List<String> excludeFileList, String archivePassword, String encAlgo, ArrayList additionalCmd) throws IOException, InterruptedException {
		logger.log(Level.INFO, "Entered createZip(), backupDir :: [{0}], zipFileName :: [{1}], contentDirectory :: [{2}], includeContentDirectoryToo :: [{3}], includeFileList :: [{4}], excludeFileList :: [{5}]", new Object[]{zipFolder, zipFileName, contentDirectory, includeContentDirectoryToo, includeFileList, excludeFileList});
		if (!zipFolder.exists()) {
			// Creates missing parent folders so the archive path passed to 7-Zip has a folder to
			// live in; the mkdirs result is not checked.
			zipFolder.mkdirs();
		}
		logger.log(Level.INFO, "Going to create the Incremental/Full BackUpFile :: [{0}]", zipFileName);

		// Argument order is: the executable, the u command, the archive path and -tzip. Then come
		// the caller's extra switches, the content directory and/or its * wildcard, the -i! and
		// -x! filters, and last the password and -mem switches. With u, an existing archive is
		// updated in place rather than replaced.
		List<String> commandList = new ArrayList<String>();
		commandList.add(get7zPath());

		// mandatory arguments
		commandList.add("u");
		commandList.add(zipFolder.getAbsolutePath() + File.separator + zipFileName);
		commandList.add("-tzip");

		if(additionalCmd != null && additionalCmd.size() >0)
		{
			commandList.addAll(additionalCmd);
		}

		// optional arguments
		if (includeContentDirectoryToo) {
			// Both flags may be set at once, giving 7-Zip the directory and its wildcard as
			// separate inputs; with neither set, the include filters are the only file selectors.
			commandList.add(contentDirectory.getAbsolutePath());
		}

		if (includeFilesInContentDirectory) {
			commandList.add(contentDirectory.getAbsolutePath() + File.separator + "*");
		}

		if (includeFileList != null) {
			for (String file : includeFileList) {
				commandList.add("-i!" + file);
			}
		}

		if (excludeFileList != null) {
			for (String file : excludeFileList) {
				commandList.add("-x!" + file);
			}
		}
		// Adds nothing when the password is null or empty, so encAlgo has no effect without a
		// password.
		addEncryptionToCommand(commandList, archivePassword, encAlgo);

		int exitValue = -1;

		// start process
		Process start = null;
		BufferedReader ipBuf = null;
		try
		{
			logger.info("commandList: " + commandForLog(commandList, archivePassword));
			start = ProcessUtils.startProcess(commandList.toArray(new String[0]));

			ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));

			// log 7zip output
			String line = null;
			// Standard output is read to end of stream before waitFor, so the child cannot stall
			// on a full output pipe; the loop ends when the process closes its output.
			while ((line = ipBuf.readLine()) != null)
			{
				logger.info(line);
			}

			// get exit value
			start.waitFor();
			// Exceptions from starting or reading the process propagate after the finally block. A
			// returned value is therefore always the real exit code; the initial -1 is never
			// returned.
			exitValue = start.exitValue();
		}
		finally
		{
			if (ipBuf != null)
			{
				ipBuf.close();
			}

			if (start != null)
			{
				// destroy runs even after a normal exit; on a process that has already finished it
				// has no effect.
				start.destroy();
			}
		}

		logger.log(Level.INFO, "Exiting createZip() with value :: [{0}]", exitValue);

		return exitValue;
	}

	/**
	 * Unzip file
	 * @param zipFile
	 * @param destinationFolder
	 * @param includeFileList
	 * @param excludeFileList
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList additionalCmd) throws IOException, InterruptedException
	{
		// Delegates with runAsDifferentUser false, so no sudo prefix is added and extraction runs
		// as the current user.
		return unZip(zipFile, destinationFolder, includeFileList, excludeFileList, archivePassword, additionalCmd, false, null);
	}

	/**
	 * Unzip file using given user from current linux platform.
	 *
	 * @param zipFile
	 * @param destinationFolder
	 * @param includeFileList
	 * @param excludeFileList
	 * @param runAsDifferentUser
	 * @param username
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int unZip(File zipFile, File destinationFolder, List<String> includeFileList, List<String> excludeFileList, String archivePassword, ArrayList additionalCmd, boolean runAsDifferentUser, String username) throws IOException, InterruptedException {
		logger.log(Level.INFO, "Entered extract7zipFile() :: zipFileName :: [{0}]", zipFile);
		List<String> commandList = new ArrayList<String>();

		if (runAsDifferentUser) {
			// The sudo prefix comes before the executable, so 7-Zip runs as username; username is
			// passed as given and not checked here.
			commandList.add("sudo");
			commandList.add("-u");
			commandList.add(username);
		}

		commandList.add(get7zPath());

		// mandatory arguments
		commandList.add("x");
		commandList.add(zipFile.getCanonicalPath());
		// x extracts with stored paths, and -y answers yes to every prompt. The -o switch is
		// joined to its folder with no space, and a null destinationFolder gives the relative
		// folder tmp.
		commandList.add("-y");
		commandList.add("-o" + (destinationFolder == null ? "tmp" : destinationFolder.getCanonicalPath()));

		// optional arguments
		if(additionalCmd != null && additionalCmd.size() >0)
		{
			commandList.addAll(additionalCmd);
		}

		if (includeFileList != null) {
			for (String file : includeFileList) {
				commandList.add("-i!" + file);
			}
		}

		if (excludeFileList != null) {
			for (String file : excludeFileList) {
				commandList.add("-x!" + file);
			}
		}

		// Unlike zip, only the password switch is added here; no encryption-method switch is
		// passed when extracting.
		if ((archivePassword != null) && (archivePassword.length() > 0)) {
			commandList.add(getPasswordArgument(archivePassword));
		}
		int exitValue = -1;

		// start process
		Process start = null;
		BufferedReader ipBuf = null;
		try {
			logger.info("commandList: " + commandForLog(commandList, archivePassword));
			start = ProcessUtils.startProcess(commandList.toArray(new String[0]));

			ipBuf = new BufferedReader(new InputStreamReader(start.getInputStream()));

			// log 7zip output
			String line = null;
			while ((line = ipBuf.readLine()) != null) {
				logger.info(line);
			}

			// get exit value
			start.waitFor();
			exitValue = start.exitValue();
		} finally {
			if (ipBuf != null) {
				ipBuf.close();
			}

			if (start != null) {
				start.destroy();
			}
		}
		logger.log(Level.INFO, "Exiting extract7zipFile() with value :: [{0}]", exitValue);
		return exitValue;
	}

	/**
	 * Command list as text for logging, with the password argument masked
	 * @param commandList
	 * @param archivePassword
	 * @return
	 */
	private static String commandForLog(List<String> commandList, String archivePassword)
	{
		if ((archivePassword == null) || (archivePassword.length() == 0))
		{
			// With no password there is nothing to mask, so the list's own text is returned.
			return commandList.toString();
		}

		String passwordArgument = getPasswordArgument(archivePassword);
		List<String> masked = new ArrayList<String>(commandList.size());
		for (String arg : commandList)
		{
			// Matching uses exact equality with the switch that getPasswordArgument builds. For
			// example, with password abc on Linux, the element -pabc becomes -p****.
			masked.add(passwordArgument.equals(arg) ? "-p****" : arg);
		}
		return masked.toString();
	}

	/**
	 * Add encryption to command list
	 * @param commandList
	 * @param archivePassword
	 * @param encAlgo
	 */
	private static void addEncryptionToCommand(List<String> commandList, String archivePassword, String encAlgo)
	{
		if ((archivePassword != null) && (archivePassword.length() > 0))
		{
			commandList.add(getPasswordArgument(archivePassword));

			if (encAlgo != null)
			{
				commandList.add("-mem=" + encAlgo);
			}
		}
	}

	/**
	 * Get password argument
	 * @param archivePassword
	 * @return
	 */
	private static String getPasswordArgument(String archivePassword)
	{
		if (IS_WINDOWS)
		{
			// On Windows the password is wrapped in double quotes, so abc becomes -p"abc"; on
			// other systems it is -pabc.
			return "-p\"" + archivePassword + '"';
		}

		return "-p" + archivePassword;
	}

	/**
	 * Set by the first get7zPath call that matches Windows or Linux, then shared by zip and unZip.
	 */
	private static String sevenZPath = null;

	/**
	 * Returns the cached path once it is set. Windows uses server.dir/tools/archiver/7za.exe.
	 * Linux first passes server.dir/tools/archiver/7za to FileUtils.changePermissionForFile and
	 * then uses that path. On any other OS the field stays null, null is returned, and the lookup
	 * repeats on every call.
	 */
	protected static String get7zPath() throws IOException, InterruptedException
	{
		if (sevenZPath != null)
		{
			return sevenZPath;
		}

		if (OSCheckUtil.isWindows(OSCheckUtil.getOS()))
		{
			sevenZPath = System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator+"7za.exe";
		}
		else if (OSCheckUtil.getOSName().contains("linux"))
		{
			FileUtils.changePermissionForFile(System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator + "7za");
			sevenZPath = System.getProperty("server.dir") + File.separator + "tools" + File.separator + "archiver" + File.separator + "7za";
		}

		return sevenZPath;
	}

}
