/*
 * Upgrades search index folders with the Lucene IndexUpgrader, loaded from jars through a separate
 * class loader, working from two property files under the index root. Cold indexes are
 * gzip-compressed zip archives listed per day in cold.properties. Each is unpacked to a temp
 * folder, upgraded, zipped and gzipped again, swapped into the cold folder, and then struck from
 * the file. Hot index folders listed in hot.properties are upgraded in place, and their keys are
 * removed as they finish. main reads indexDir from the database first, picks a mode by argument
 * count, and prints size and time estimates before reading consent from standard input; a spinner
 * thread meanwhile shows the shared migratedPercentage. The two Properties maps and indexDir are
 * static and shared by every method, so several public methods call updateIndexLocation themselves
 * when indexDir is still null.
 */
package com.adventnet.logsearch.index.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.logsearch.LogSearchException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Every method of the class is static except startAnimate, and all of its state lives in static
 * fields shared by all callers.
 */
@Deprecated
public class MigrateIndex {
	
	/**
	 * Starts from the server.dir system property, but main overwrites it with server.home before
	 * anything reads it. Public methods entered without main keep the server.dir value, which then
	 * decides the conf folder and the default index path.
	 */
	private static String homeDir = System.getProperty("server.dir");
	/**
	 * Root of the index tree, null until updateIndexLocation finds an indexPath row. Every cold,
	 * hot, temp and jar path is built under it, which is why several public methods call
	 * updateIndexLocation first when it is still null.
	 */
	private static String indexDir = null;
	/**
	 * Install language, read once by getLanguage and cached; "ja" or "zh" selects the CJK analyzer
	 * in upgradeIndexTo36.
	 */
	private static String lang = null;
	/**
	 * Cold map, keyed by epoch seconds as decimal strings (getDatesToMigrate parses them and
	 * multiplies by 1000), each holding a comma-separated list of gz archive names. It is filled
	 * with load, which adds to existing entries rather than clearing them, and written back by
	 * updateColdProperties.
	 */
	private static Properties properties = new Properties();
	/**
	 * Hot map whose keys are hot index folder names, matched against File.getName() in
	 * migrateFromHot; entries are removed once a folder is upgraded, and the map is stored back to
	 * hot.properties.
	 */
	private static Properties hotProperties = new Properties();
	/**
	 * Progress shown by PrintAnimate; written by migrateFromSortedSet on the main thread and read
	 * by the spinner thread.
	 */
	static double migratedPercentage = 0;
	/**
	 * Maps a folder name to the File object used as a monitor, so callers with the same key
	 * serialize on one object. The entry is dropped after the guarded work, so a later caller gets
	 * a new object.
	 */
	private static HashMap<String, File> gzFileLockMap = new HashMap<String, File>();
	private static final Logger LOGGER = Logger.getLogger(MigrateIndex.class.getName());

	/**
	 * Exits with 0 when nothing remains or consent is refused, and with -1 on unreadable property
	 * files or an unexpected argument count. It always ends with System.exit, so the timer thread
	 * and the spinner thread, which never stop on their own, end with it.
	 */
	public static void main(String args[]) {

		Thread.currentThread().getContextClassLoader();

		String startDate = null;
		String endDate = null;
		SortedSet<Object> sortedSet = null;
		boolean hotAvailability = true;
		boolean coldAvailability = true;
		long numIndexes = 0;

		// Replaces the server.dir value set at class load; the database configuration is read from
		// this directory's conf folder next.
		homeDir = System.getProperty("server.home");

		// Must run before updateIndexLocation, which reads the index path through DataAccess.
		initializeDBAndMickey();

		updateIndexLocation();

		// Both property file paths depend on indexDir, which the previous call has just set.
		File coldPropertiesFile = new File(indexDir + File.separator + "cold.properties");
		File hotPropertiesFile = new File(indexDir + File.separator + "hot.properties");

		if (!coldPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE,
					"No cold properties file found, looks like all your cold indices have been migrated");
			LOGGER.info("No cold properties file found, looks like all your cold indices have been migrated");
			coldAvailability = false;
		}

		if (!hotPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE, "No hot properties file found, looks like all your hot indices have been migrated");
			hotAvailability = false;
		}

		// Exits here only when both files are missing; when only one is present, a mode that needs
		// the other one exits later in its own branch.
		if (!coldAvailability && !hotAvailability) {
			LOGGER.log(Level.SEVERE, "No properties file found, looks like all your indices have been migrated");
			LOGGER.info("No properties file found, looks like all your indices have been migrated");
			System.exit(0);
		}
		
		// Each file is loaded only if it exists, so the map for a missing file stays empty.
		try {
			if (coldAvailability) {
				properties.load(new FileInputStream(coldPropertiesFile));
			}
			if (hotAvailability) {
				hotProperties.load(new FileInputStream(hotPropertiesFile));
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error opening properties file");
			LOGGER.info("SEVERE :: Error opening properties file");
			e.printStackTrace();
			System.exit(-1);
		}
		// Runs at once (delay 0) and then every 300000 ms, that is 1000 * 60 * 5; the task is
		// given indexDir, so indexDir must already be set.
		TimerTask task = new TouchFileTask(indexDir);
		Timer timer = new Timer();
		// Create a touch file for every 5 mins
		timer.schedule(task, 0, 1000 * 60 * 5);

		// The argument count picks the mode: two arguments give a date range, one gives a single
		// date or the word list, and none runs the hot migration. Any other count exits with -1.
		if (args.length == 2) {

			// Date range migration
			if (!coldAvailability) {
				LOGGER.log(Level.SEVERE, "Looks like all your cold indices have been migrated, quitting now");
				LOGGER.info("Looks like all your cold indices have been migrated, quitting now");
				System.exit(0);
			}

			// MigrateIndex fromDate toDate

			LOGGER.log(Level.INFO, "Date Range Migration Initiated");
			startDate = args[0].trim();
			endDate = args[1].trim();

			// A start date of "0" replaces both arguments with the first two entries from
			// getScheduledReportsForMigrate: the earliest from-date the schedules need and today's
			// date, both in yyyy-MM-dd.
			if ("0".equals(startDate)) {
				List<String> scheduleDates = getScheduledReportsForMigrate();
				if(scheduleDates.isEmpty()){
					LOGGER.info("No scheduled reports to be migrated");
					System.exit(0);
				}
				startDate = scheduleDates.get(0);
				endDate = scheduleDates.get(1);
			}
			
			LOGGER.log(Level.INFO, "Start Date : {0} and End Date : {1}", new Object[]{startDate, endDate});

			// Dates must be in yyyy-MM-dd form; a parse failure exits the process inside
			// getSortedSetforDates.
			sortedSet = getSortedSetforDates(startDate, endDate);

			// Returns the number of listed archive names in the range once the user agrees. It
			// returns 0 on refusal, on an unknown answer, or when the range holds none, and main
			// then exits with 0.
			numIndexes = consentForColdMigration(sortedSet);
			if (numIndexes > 0) {
				migrateFromSortedSet(sortedSet, numIndexes);
			} else {
				System.exit(0);
			}
		} else if (args.length == 1) {

			// Single day migration

			if (!coldAvailability) {
				LOGGER.log(Level.SEVERE, "Looks like all your cold indices have been migrated, quitting now");
				LOGGER.info("Looks like all your cold indices have been migrated, quitting now");
				System.exit(0);
			}

			// MigrateIndex date

			startDate = args[0].trim();

			// In case we want to get the list, migrated by calling
			// MigrateIndex list

			if (startDate.equals("list")) {
				// Dates come back sorted newest first, so with more than 20 only the count and the
				// newest and oldest dates are printed.
				ArrayList<String> dates = getDatesToMigrate();
				int datesSize = dates.size();
				if (datesSize > 20) {
					LOGGER.info("You have " + datesSize + " days of indexes to be migrated between " + dates.get(0)
							+ " and " + dates.get(datesSize - 1));
				} else {
					LOGGER.info("You have unmigrated indices for the below dates, dates in YYYY-MM-DD format, sorted in descending order : ");
					Iterator datesIterator = dates.iterator();
					while (datesIterator.hasNext()) {
						LOGGER.info(datesIterator.next() + ",");
					}
				}
				LOGGER.log(Level.SEVERE, "List of unmigrated cold dates : {0}", new Object[]{dates});
				System.exit(0);
			}

			LOGGER.log(Level.SEVERE, "Single Date Migration Initiated");
			LOGGER.info("Single Date Migration Initiated");
			// Passing the same date as start and end selects only the key equal to that day's
			// local midnight in seconds; see getSortedSetforDates.
			sortedSet = getSortedSetforDates(startDate, startDate);
			LOGGER.log(Level.INFO, "Currently migrating : {0}", startDate);
			LOGGER.info("Currently migrating " + startDate);

			numIndexes = consentForColdMigration(sortedSet);
			if (numIndexes > 0) {
				migrateFromSortedSet(sortedSet, numIndexes);
			} else {
				System.exit(0);
			}
		} else if (args.length == 0) {

			// Hot folder migration

			if (!hotAvailability) {
				LOGGER.log(Level.SEVERE, "Looks like all your hot indices have been migrated");
				LOGGER.info("Looks like all your hot indices have been migrated");
				System.exit(0);
			}

			LOGGER.log(Level.INFO, "Hot Folder Migration Initiated");
			LOGGER.info("Hot folder migration initiated");

			// The consent step counts the entries of both hot folders, while migrateFromHot
			// reloads the properties and walks the folders again itself.
			numIndexes = consentForHotMigration();
			if (numIndexes > 0) {
				migrateFromHot(indexDir);
			} else {
				System.exit(0);
			}
		} else {
			LOGGER.log(Level.SEVERE,"ERROR WHILE JAVA-SCRIPT COMMUNICATION. CONTACT EVENTLOG ANALYZER SUPPORT");
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * Builds the conf path under homeDir and hands it to PersistenceInitializer. Any failure
	 * prints the trace and exits with -1, since updateIndexLocation, which runs next, reads from
	 * the database.
	 */
	private static void initializeDBAndMickey() {
		try {
			// Initialize Db and mickey
			String confFileDir = homeDir + File.separator + "conf";
			PersistenceInitializer.initializeDB(confFileDir);
			PersistenceInitializer.initializeMickey(false);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Reads IndexConfigurations rows for indexPath. The stored value "indexes" stands for the
	 * default tree homeDir/server/default/indexes, and any other value is used as the path itself.
	 * With several matching rows, the last one read wins. On a DataAccessException only the trace
	 * is printed, and indexDir keeps its earlier value, which is null on a fresh start.
	 */
	public static void updateIndexLocation(){
		SelectQuery query = new SelectQueryImpl(new Table("IndexConfigurations"));
		query.addSelectColumn(new Column("IndexConfigurations", "*"));
		Criteria crt = new Criteria(new Column("IndexConfigurations", "CONF_NAME"), "indexPath", 0);
		query.setCriteria(crt);
		try{
			DataObject obj = DataAccess.get(query);
			Iterator iter = obj.getRows("IndexConfigurations");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String confName = (String) row.get("CONF_NAME");
				String confValue = (String) row.get("CONF_VALUE");
				// The name is checked again in code, so only indexPath rows can set indexDir,
				// whatever the criteria matches.
				if(confName.equals("indexPath")){
					if(confValue.equals("indexes")){
						indexDir = homeDir + File.separator + "server" + File.separator + "default" + File.separator +
								"indexes";
						LOGGER.log(Level.INFO, "Indices are present at the default location: {0}", indexDir);
					}
					else{
						indexDir = confValue;
					}
					LOGGER.log(Level.INFO, "Indices are present at : {0}", indexDir);
				}
			}
		}
		catch(DataAccessException ex){
			LOGGER.log(Level.SEVERE, "DataAccessException while fetching values from the DB. Contact ELA Support");
			ex.printStackTrace();
		}
	}

	/**
	 * Turns two yyyy-MM-dd dates into local-midnight epoch seconds and returns the cold keys
	 * between them, newest first. Keys are compared as strings, so the range matches numeric order
	 * only while the keys and the bounds have the same number of digits.
	 */
	private static SortedSet<Object> getSortedSetforDates(String startDate, String endDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		Long unixStartDate = 0L;
		Long unixEndDate = 0L;
		try {
			date = sdf.parse(startDate.toString());
			unixStartDate = date.getTime();
			date = sdf.parse(endDate.toString());
			unixEndDate = date.getTime();
			unixStartDate = unixStartDate / 1000;
			unixEndDate = unixEndDate / 1000;
			Long l = unixStartDate;
			// The reverse-ordered subSet below includes its first bound and excludes its second,
			// so lowering the start by one second brings the start key itself in. Example with
			// keys "1700", "1800" and "1900", start 1700 and end 1800: the set runs from "1800"
			// down to just above "1699" and yields "1800" then "1700". "1900" lies above the end
			// and is left out.
			unixStartDate -= 1;
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE, "Looks like there is a problem with the date format. Quitting");
			LOGGER.info("Looks like there is a problem with the date format. Quitting");
			e.printStackTrace();
			System.exit(-1);
		}
		Set<Object> propKeys = properties.keySet();

		Comparator<Object> comparator = Collections.reverseOrder();
		TreeSet<Object> propKeysTreeSet = new TreeSet<Object>(comparator);
		
		propKeysTreeSet.addAll(propKeys);
		// The returned set is a view backed by the TreeSet, holding key strings only; callers look
		// up the archive lists in properties.
		SortedSet<Object> subSet = propKeysTreeSet.subSet(unixEndDate.toString(), unixStartDate.toString());

		return subSet;
	}

	/**
	 * Starts a PrintAnimate spinner on a new thread; migrateFromSortedSet builds the same thread
	 * inline.
	 */
	private void startAnimate() {
		PrintAnimate printAnimate = new PrintAnimate();
		Thread t = new Thread(printAnimate);
		t.start();
	}

	/**
	 * For each date key, each gz name in its list is unpacked to a temp folder and upgraded in
	 * place. Only when the upgrade returns true is it packed again and swapped into cold by
	 * postMigrationMethod. A name whose archive cannot be found or unpacked is struck from
	 * cold.properties without being migrated. Names not ending in gz are logged and left in the
	 * list.
	 */
	private static void migrateFromSortedSet(SortedSet<Object> subSet, long numIndexes) {
		String key = null;
		String value = null;
		File fileObject = null;
		String fullPath=null;
		Iterator<Object> iterator = subSet.iterator();
		long migratedIndexes = 0;
		// numIndexes comes from consentForColdMigration and is above 0 on this path, so the
		// division is finite.
		double singleFactor = 100.0 / (double) numIndexes;

		LOGGER.info("Migrating indexes");

		PrintAnimate printAnimate = new PrintAnimate();
		Thread t = new Thread(printAnimate);
		t.start();
		
		while (iterator.hasNext()) {
			// Progress gains a quarter step per key and three quarter steps per archive that
			// unpacks. Example: one key with 4 archives gives singleFactor 25, so 6.25 for the key
			// plus 18.75 per archive. That reaches 81.25 before the value is forced to 100 at the
			// end.
			migratedPercentage += singleFactor / 4;
			key = iterator.next().toString();
			value = properties.getProperty(key.toString());
			LOGGER.log(Level.INFO, "For Date : {0} the files are : {1}", new Object[]{key, value});
			// A trailing comma in the stored value yields no empty last element, since split drops
			// trailing empty strings.
			String valueArr[] = value.split(",");
			for(int i=0; i< valueArr.length;i++)
			{
				if(valueArr[i].endsWith("gz"))
				{
					// unzipperUtility returns the folder the archive was unpacked into, or the
					// literal "error" when the archive is missing or unpacking fails.
					fullPath = unzipperUtility(valueArr[i]);
					if(!fullPath.equals("error"))
					{
						LOGGER.log(Level.INFO,"Migration Initiated for {0}",fullPath);
						migratedPercentage += singleFactor / 4;
						boolean migrationStatus = upgradeIndexTo36(fullPath);
						LOGGER.log(Level.INFO," Migration status for {0} is {1}",new Object[]{fullPath,migrationStatus});
						fileObject = new File(fullPath);
						migratedPercentage += singleFactor / 4;
						LOGGER.log(Level.INFO,"Post migration call Initiated for {0} and passing {1}",new Object[]{fileObject,fileObject.getParent()});
						if (migrationStatus) {
							// fileObject.getParent() is the temp folder, whose parent is the tree
							// that holds cold. The original gz name gives the folder name to pack
							// again, and key selects the property entry to update.
							postMigrationMethod(fileObject.getParent() , valueArr[i] ,key, "temp");
						}
						migratedPercentage += singleFactor / 4;
					}
					else
					{
						LOGGER.log(Level.SEVERE, " File {0} does not exist. Might have been moved by batch. Ignoring and continuing", valueArr[i]);
						// Striking the name means later runs and the list command no longer count
						// it.
						updateColdProperties(key, valueArr[i], indexDir);
					}
				}
				else
				{
					LOGGER.log(Level.SEVERE,"FileName {0} doesnot ends with .gz", valueArr[i]);
				}
			}
		}

		// Forced to 100 so the spinner ends on a full value; the 100 ms pause lets it print at
		// least once more, since it refreshes every 75 ms, before the final messages.
		migratedPercentage = 100;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LOGGER.info(" ");
		LOGGER.info("Cold migration completed");

  	}

	/**
	 * Upgrades in place each entry of the warm folder whose name plus ".gz" appears in
	 * cold.properties under the key that isToBeMigrated derives. Nothing is packed again and no
	 * property is changed. Returns quietly when cold.properties is absent.
	 */
	public static void migrateFromWarm(String indexDirectory) {
		File coldPropertiesFile = new File(indexDirectory + File.separator + "cold.properties");
		String key = null;
		String value = null;
		if (!coldPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE, "No cold.properties found. Looks like all files have been migrated already, quitting");

			return;
		}
		File warmFolder = new File(indexDirectory + File.separator + "univindexes" + File.separator + "warm");

		// Two passes: the first checks univindexes/warm and the second the warm folder directly
		// under the index root, reassigned at the end of each pass.
		for (int i = 0; i < 2; i++) {
			if (!warmFolder.exists()) {
				LOGGER.log(Level.INFO,
						"No warm folder found. Trying out the other location", warmFolder.getAbsolutePath());

			} else {
				File warmFiles[] = warmFolder.listFiles();
				for (int j = 0; j < warmFiles.length; j++) {
					if (isToBeMigrated(warmFiles[j].getName() + ".gz", "cold", indexDirectory)) {
						LOGGER.log(Level.INFO, "Migrating warm file {0}", warmFiles[j].getAbsolutePath());
						upgradeIndexTo36(warmFiles[j].getAbsolutePath());
					}
				}
			}
			warmFolder = new File(indexDirectory + File.separator + "warm");
		}
	}
				

	/**
	 * Sums the sizes of the listed archives, looking first under univindexes/cold and then under
	 * cold. It prints the file count, total size, disk space and time estimates, then reads one
	 * line of consent from standard input.
	 */
	private static long consentForColdMigration(SortedSet<Object> subSet) {
		String key = null;
		String value = null;
		String valueArray[];
		File fileObject = null;
		long fileCount = 0L;
		long totalSize = 0L;
		Double totalSizeInGB = 0d;
		Double maxSize = 0d;
		Double maxSizeInGB = 0d;
		DecimalFormat df = new DecimalFormat("#.##");
		String consent = "no";

		Iterator<Object> iterator = subSet.iterator();
		while (iterator.hasNext()) {
			key = iterator.next().toString();
			value = properties.getProperty(key.toString());
			
			valueArray = value.split(",");
			// The count includes every listed name, even names whose file exists in neither
			// folder; such files add nothing to the sizes.
			fileCount += valueArray.length;
			for (int i = 0; i < valueArray.length; i++) {
				fileObject = new File(indexDir + File.separator + "univindexes" + File.separator + "cold"
						+ File.separator + valueArray[i]);
				// The second test assigns the cold-folder file only when the univindexes/cold file
				// is missing, so each size comes from whichever copy is found first.
				if (fileObject.exists() || ((fileObject = new File(indexDir + File.separator + "cold" + File.separator + valueArray[i])).exists())) {
					if (maxSize < fileObject.length()) {
						maxSize = (double) fileObject.length();
					}
					totalSize += fileObject.length();
				}
			}
		}
		if (fileCount > 0) {
			// Both sizes are converted from bytes to GiB by dividing three times by 1024.
			totalSizeInGB = totalSize / 1024.0 / 1024.0 / 1024.0;
			maxSizeInGB = maxSize / 1024 / 1024 / 1024.0;

			LOGGER.log(Level.INFO, "Total number of files to be migrated is {0}", fileCount);
			LOGGER.info("Total number of files   :: " + fileCount);

			// Totals of 0.99 GiB or less are printed in MiB instead; for example, 0.5 GiB prints
			// as 512 MB.
			if (totalSizeInGB > 0.99) {
				LOGGER.log(Level.INFO, "Total size of files to be migrated is {0} GB", df.format(totalSizeInGB));
				LOGGER.info("Total size of files     :: " + df.format(totalSizeInGB) + " GB");
			} else {
				LOGGER.log(Level.INFO, "Total size of files to be migrated is {0} MB", df.format(totalSizeInGB * 1024));
				LOGGER.info("Total size of files     :: " + df.format(totalSizeInGB * 1024) + " MB");
			}
			// Disk space asked for is ten times the largest archive plus 2 GB, and time is ten
			// minutes per GiB. Example: a largest archive of 0.3 GiB and a total of 0.5 GiB ask
			// for 5 GB and about 5 minutes.
			LOGGER.log(Level.SEVERE, "Have a free disk space of atleast {0} GB", df.format((maxSizeInGB * 10) + 2));
			LOGGER.log(Level.SEVERE, "It will approximately take {0} minutes for the migration to complete", df.format(totalSizeInGB * 10));
			LOGGER.info("Disk space required     :: " + df.format((maxSizeInGB * 10) + 2) + " GB");
			LOGGER.info("Estimated time (Approx) :: " + Math.ceil(totalSizeInGB * 10) + " minutes");
			LOGGER.info("Are you sure you want to continue? [y/n]");

			
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			
			try {
				// Only "y" or "yes", in any case, lets the migration proceed. At end of input the
				// line is null, so the equalsIgnoreCase call throws and the catch returns 0, the
				// same as a refusal.
				consent = br.readLine();
				if (consent.equalsIgnoreCase("yes") || consent.equalsIgnoreCase("y")) {
					LOGGER.log(Level.INFO, "Cold consent given by the user");
					LOGGER.info("Killing the process midway might lead to index corruption");
					return fileCount;
				} else if (consent.equalsIgnoreCase("no") || consent.equalsIgnoreCase("n")) {
					LOGGER.log(Level.INFO, "Cold consent denied by the user");
					return 0;
				} else {
					LOGGER.log(Level.SEVERE, "Your answer {0} is not valid, only y/n permitted ", consent);
					LOGGER.info("Your answer " + consent + " is not valid, only y/n permitted");
					return 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return 0;
			}
		} else {
			LOGGER.info("No files to be migrated for the given time range");
			// fileCount is 0 on this branch, so main exits.
			return fileCount;
		}
	}

	/**
	 * Scans univindexes/hot and then hot, counting the entries of each and summing the lengths of
	 * the files one level inside them, then asks for consent.
	 */
	private static long consentForHotMigration() {
		File hotFiles = new File(indexDir + File.separator + "univindexes" + File.separator + "hot");
		Double size = 0.0;
		Double timeTaken = 0.0;
		String consent = "no";
		long totalFileCount = 0;
		DecimalFormat df = new DecimalFormat("#.##");

		for (int j = 0; j < 2; j++) {
			if (!hotFiles.exists()) {

			} else {
				File[] listOfHotFiles = hotFiles.listFiles();
				totalFileCount += listOfHotFiles.length;
				LOGGER.log(Level.INFO, "The total number of files in the hot folder are : {0}", listOfHotFiles.length);

				for (int i = 0; i < listOfHotFiles.length; i++) {
					File[] listOfSubFiles = listOfHotFiles[i].listFiles();
					for (int k = 0; k < listOfSubFiles.length; k++) {
						size += listOfSubFiles[k].length();
					}
				}
			}
			hotFiles = new File(indexDir + File.separator + "hot");
		}

		// Estimated minutes, taken as the size in GB
		timeTaken = size / 1073741824.0;
		// Example: 3 GiB of hot files, that is 3221225472 bytes, gives an estimate of 3 minutes.
		LOGGER.log(Level.SEVERE, "It will take atleast {0} minutes and 2GB of addditional disk space for the hot folder migration.", timeTaken);
		LOGGER.log(Level.SEVERE, "Killing the process midway might lead to an irrecoverable index corruption. Are you sure you want to continue? [yes/no]");
		LOGGER.info("It will take atleast " + df.format(timeTaken) + " minutes and 2GB of additional space for the hot folder migration");
		LOGGER.info("Killing the process midway might lead to an irrecoverable index corruption. Are you sure you want to continue? [yes/no]");

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		try {
			consent = br.readLine();
			// Only the full word "yes", in any case, is accepted here, unlike cold consent, which
			// also takes "y". A null line falls into the catch and reaches the return 0 below.
			if (consent.equalsIgnoreCase("yes")) {
				LOGGER.log(Level.INFO, "Hot consent given by the user");
				return totalFileCount;
			} else if (consent.equalsIgnoreCase("no")) {
				LOGGER.log(Level.INFO, "Hot consent denied by the user");
				return 0;
			} else {
				LOGGER.log(Level.SEVERE, "Your answer {0} is not valid, only yes/no permitted ", consent);
				LOGGER.info("Your answer " + consent + " is not valid, only yes/no permitted");
				return 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Quit if the answer could not be read.
		return 0;
	}

	/**
	 * Looks for the archive under univindexes/cold first and then under cold, and unpacks it into
	 * the temp folder beside whichever cold folder held it.
	 */
	private static String unzipperUtility(String fileName) {
		LOGGER.log(Level.INFO, "Unzipper utility gets this fileName {0}", fileName);
		File file = new File(indexDir + File.separator + "univindexes" + File.separator + "cold" + File.separator + fileName);
		String extractedPath = "error";

		if (file.exists()) {
			try {
				// extractGZFiles returns the unpacked folder path; an already unpacked folder with
				// the same name is reused as it is.
				extractedPath = extractGZFiles(indexDir, file.getAbsolutePath(), indexDir + File.separator + "univindexes" + File.separator + "temp");
			} catch (LogSearchException ex) {
				ex.printStackTrace();
				return "error";
			}
		} else {
			file = new File(indexDir + File.separator + "cold" + File.separator + fileName);
			if (file.exists()) {
				try {
					extractedPath = extractGZFiles(indexDir, file.getAbsolutePath(), indexDir + File.separator + "temp");
				} catch (LogSearchException ex) {
					ex.printStackTrace();
					return "error";
				}
			} else {
				return "error";
			}
		}
		LOGGER.log(Level.INFO, "Unzipper utility returns this extractedPath {0}", extractedPath);
		return extractedPath;
	}
				

	/**
	 * Reloads both property files, then upgrades each entry of univindexes/hot and then of hot
	 * whose name is a key in hotProperties. After each success it removes the key and rewrites
	 * hot.properties, so a run that stops resumes with the folders that remain.
	 */
	public static void migrateFromHot(String indexDirectory) {
		File hotPropertiesFile = new File(indexDirectory + File.separator + "hot.properties");
		long migratedIndexes = 0;
		boolean migrated;
		if (!hotPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE,
					"No hot.properties found. Looks like all files have been migrated already, quitting");
			return;
		}

		File hotFiles = new File(indexDirectory + File.separator + "univindexes" + File.separator + "hot");
		LOGGER.info("Migrating hot indexes");

		// Fills hotProperties from disk, so callers other than main also see the current entries.
		updateGlobalProperties(indexDirectory);

		for (int j = 0; j < 2; j++) {
			if (!hotFiles.exists()) {

			} else {
				File[] listOfHotFiles = hotFiles.listFiles();
				LOGGER.log(Level.INFO, "The number of files in this hot folder are : {0}", listOfHotFiles.length);

				for (int i = 0; i < listOfHotFiles.length; i++) {
					// Folders with no key are either already migrated or were never listed, and
					// are skipped.
					if (hotProperties.containsKey(listOfHotFiles[i].getName())) {

						LOGGER.log(Level.INFO, "Going to migrate : {0}", listOfHotFiles[i].getPath());

						migrated = upgradeIndexTo36(listOfHotFiles[i].getPath());
						LOGGER.log(Level.INFO, "{0} has been successfully migrated to M36", listOfHotFiles[i].getPath());

						LOGGER.log(Level.INFO, "Hot folder migration progress : "
								+ "Successfully completed {0} of {1} files. That is around {2}% complete",
								new Object[] { (i + 1),
										listOfHotFiles.length, ((double) (i + 1) / listOfHotFiles.length) * 100 });

						LOGGER.log(Level.INFO, "Migrated Status " +migrated);
						if (migrated) {
							// Delete the entry from hot properties and flush it.
							hotProperties.remove(listOfHotFiles[i].getName());
							// When the last key goes, the file is deleted rather than rewritten
							// empty, and the inner loop breaks. The second pass over the other hot
							// folder still runs but finds no keys left, so it only logs.
							if (hotProperties.size() < 1) {
								hotPropertiesFile.delete();
								LOGGER.log(Level.SEVERE, "Properties file size has become zero. Deleting it.");
								break;
							} else {
								try {
									// Rewriting after every folder keeps the file matching the
									// work done if the process stops midway.
									hotProperties
											.store(new FileOutputStream(hotPropertiesFile),
													"Updated Properties at " + System.currentTimeMillis()
															+ " Last removed " + listOfHotFiles[i].getName());
									LOGGER.log(Level.INFO, "Flushed to the properties file");
								} catch (Exception ex) {
									LOGGER.log(Level.SEVERE, "Exception while flushing to hot properties file");
									ex.printStackTrace();
								}
							}
						}
					} else {
						LOGGER.log(Level.SEVERE, "{0} is missing, ignoring and continuing", listOfHotFiles[i].getPath());
					}

				}
			}
			hotFiles = new File(indexDirectory + File.separator + "hot");
		}
		LOGGER.info("Hot migration completed");
}				

	/**
	 * Converts each cold key from epoch seconds to a local yyyy-MM-dd string and sorts the results
	 * newest first; the zero-padded year-month-day form makes string order match date order. Two
	 * keys on the same local day give the same string twice. A key that is not a decimal number
	 * throws NumberFormatException out of the method, because only the formatting step is inside
	 * the try.
	 */
	private static ArrayList<String> getDatesToMigrate() {
		Set<Object> keys = properties.keySet();
		Iterator<Object> iterator = keys.iterator();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String timestamp;
		Date migrationDate = null;
		ArrayList<String> sortedDates = new ArrayList<String>();
		while (iterator.hasNext()) {
			timestamp = iterator.next().toString();
			migrationDate = new Date(Long.parseLong(timestamp) * 1000);
			try {
				sortedDates.add(sdf.format(migrationDate));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		Collections.sort(sortedDates, Collections.reverseOrder());
		return sortedDates;
	}

	/**
	 * Loads the two Lucene jars under indexDir/lucene-core-3.6.2 into a new URLClassLoader, whose
	 * parent is the system class loader. It then drives IndexUpgrader through reflection on the
	 * folder at location. Returns true on success, and false after logging any exception.
	 */
	public static boolean upgradeIndexTo36(String location) {
		try {
			LOGGER.log(Level.INFO,"Migration initiated for indices at {0} ", location);
			ClassLoader mainClassLoader = Thread.currentThread().getContextClassLoader();
			// Resolves indexDir when the method is called from outside main, since the jar URLs
			// depend on it.
			if( indexDir == null){
		 	   updateIndexLocation();
			}
			lang = lang == null ? getLanguage() : lang;
			URL url_36 = new URL("file", "localhost", indexDir + File.separator + "lucene-core-3.6.2" + File.separator
					+ "lucene-core-3.6.2.jar");
			URL url_analyzer_36 = new URL("file", "localhost", indexDir + File.separator + "lucene-core-3.6.2" + File.separator
					+ "lucene-analyzers-3.6.2.jar");

			URLClassLoader loader_36 = new URLClassLoader(new URL[] { url_36, url_analyzer_36 });
			// Set as the context class loader while the upgrade runs, for code inside the jars
			// that looks classes up through it; the success path restores the earlier loader.
			Thread.currentThread().setContextClassLoader(loader_36);

			Class indexUpgrader36Class = loader_36.loadClass("org.apache.lucene.index.IndexUpgrader");
			Class version36Class = loader_36.loadClass("org.apache.lucene.util.Version");
			Class simpleFSDirectory36Class = loader_36.loadClass("org.apache.lucene.store.SimpleFSDirectory");
			Class directory36Class = loader_36.loadClass("org.apache.lucene.store.Directory");
			Class indexWriterConfig36Class = loader_36.loadClass("org.apache.lucene.index.IndexWriterConfig");
			// Japanese and Chinese installs get the CJK analyzer; any other language gets
			// ClassicAnalyzer.
			Class classicAnalyzer36Class = ("ja".equals(lang)) || ("zh".equals(lang)) ? loader_36.loadClass("org.apache.lucene.analysis.cjk.CJKAnalyzer") : loader_36.loadClass("org.apache.lucene.analysis.standard.ClassicAnalyzer");
			Class analyzer36Class = loader_36.loadClass("org.apache.lucene.analysis.Analyzer");
			Class mergePolicy36Class = loader_36.loadClass("org.apache.lucene.index.MergePolicy");
			Class upgradeIndexMergePolicy36Class = loader_36.loadClass("org.apache.lucene.index.UpgradeIndexMergePolicy");
			Class printStream36Class = loader_36.loadClass("java.io.PrintStream");

			// LUCENE_23 is the Version constant handed to both the analyzer and the writer config.
			Enum lucene23Version = Enum.valueOf(version36Class, "LUCENE_23");

			Constructor directory36Constructor = simpleFSDirectory36Class.getConstructor(new Class[] { File.class });
			Constructor classicAnalyzer36Constructor = classicAnalyzer36Class.getConstructor(new Class[] { version36Class });
			Constructor indexWriterConfig36Constructor = indexWriterConfig36Class.getConstructor(new Class[] { version36Class, analyzer36Class });
			Constructor upgradeIndexMerge36Constructor = upgradeIndexMergePolicy36Class.getConstructor(new Class[] { mergePolicy36Class });
			Constructor upgrade36Constructor = indexUpgrader36Class.getConstructor(new Class[] { directory36Class, indexWriterConfig36Class, printStream36Class, Boolean.TYPE });

			Object analyzer36Object = classicAnalyzer36Constructor.newInstance(new Object[] { lucene23Version });
			Object config36Object = indexWriterConfig36Constructor.newInstance(new Object[] { lucene23Version, analyzer36Object });

			Method setMergePolicy36Method = indexWriterConfig36Class.getDeclaredMethod("setMergePolicy", new Class[] { mergePolicy36Class });
			Method getMergePolicy36Method = indexWriterConfig36Class.getDeclaredMethod("getMergePolicy", new Class[0]);

			// The config's default merge policy is wrapped in UpgradeIndexMergePolicy and set back
			// on the config, so merges rewrite the old segments.
			Object upgradeIndexMergePolicy36Object = upgradeIndexMerge36Constructor.newInstance(new Object[] { getMergePolicy36Method.invoke(config36Object, new Object[0]) });
			setMergePolicy36Method.invoke(config36Object, new Object[] { upgradeIndexMergePolicy36Object });

			File locationFileObject = new File(location);

			// The upgrader gets the directory, the config, a null PrintStream for its info output,
			// and false for the last boolean argument.
			Object object_36 = upgrade36Constructor.newInstance(new Object[] { directory36Constructor.newInstance(new Object[] { locationFileObject }), config36Object, null, Boolean.FALSE }); 
			Method upgrader36Method = indexUpgrader36Class.getDeclaredMethod("upgrade", new Class[0]);
			// The lock is keyed by the last name element of the folder. The upgrade runs under it,
			// and the map entry is removed before the monitor is released.
			File lock = getGZFileLock(locationFileObject.getName(), location);

			synchronized (lock) {
				upgrader36Method.invoke(object_36, new Object[0]);
				removeGZFileLock(locationFileObject.getName());
			}

			LOGGER.log(Level.INFO, "Indices at {0} has been successfully migrated to M36", location);

			Thread.currentThread().setContextClassLoader(mainClassLoader);
			return true;
		} catch (ClassNotFoundException ex) {
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			return false;
		} catch (MalformedURLException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (SecurityException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (NoSuchMethodException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (IllegalArgumentException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (InstantiationException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (IllegalAccessException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (InvocationTargetException ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		} catch (Exception ex) {
			LOGGER.info("An exception occured. Details in ../logs/migrateIndex.txt");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		}
	}

	/**
	 * Mirrors upgradeIndexTo36 for the jars under homeDir/lib/migration, using the LUCENE_36
	 * constant and the IndexUpgrader constructor that takes a Directory and a Version. Any
	 * exception prints its trace and returns false.
	 */
	@SuppressWarnings("unused")
	private static boolean upgradeIndexTo40(String location, ClassLoader mainClassLoader) {
		try {
			URL url_40 = new URL(homeDir + File.separator + "lib" + File.separator + "migration" + File.separator
					+ "lucene-core-4.0.jar");
			URL urlAnalyzer_40 = new URL(homeDir + File.separator + "lib" + File.separator + "migration" + File.separator
					+ "lucene-analyzer-4.0.jar");

			URLClassLoader loader_40 = new URLClassLoader(new URL[] { url_40, urlAnalyzer_40 });

			Thread.currentThread().setContextClassLoader(loader_40);
			Class indexUpgrader40Class = loader_40.loadClass("org.apache.lucene.index.IndexUpgrader");
			Class version40Class = loader_40.loadClass("org.apache.lucene.util.Version");
			Class simpleFSDirectory40Class = loader_40.loadClass("org.apache.lucene.store.SimpleFSDirectory");
			Class directory40Class = loader_40.loadClass("org.apache.lucene.store.Directory");
			Class indexWriterConfig40Class = loader_40.loadClass("org.apache.lucene.index.IndexWriterConfig");
			Class classicAnalyzer40Class = loader_40.loadClass("org.apache.lucene.analysis.standard.ClassicAnalyzer");
			Class analyzer40Class = loader_40.loadClass("org.apache.lucene.analysis.Analyzer");
			Class mergePolicy40Class = loader_40.loadClass("org.apache.lucene.index.MergePolicy");
			Class upgradeIndexMergePolicy40Class = loader_40.loadClass("org.apache.lucene.index.UpgradeIndexMergePolicy");
			loader_40.loadClass("java.io.PrintStream");

			Enum lucene36Version = Enum.valueOf(version40Class, "LUCENE_36");

			Constructor upgrade40Constructor = indexUpgrader40Class.getConstructor(new Class[] { directory40Class,
					version40Class });

			Constructor classicAnalyzer40Constructor = classicAnalyzer40Class.getConstructor(new Class[] { version40Class });
			Constructor indexWriterConfig40Constructor = indexWriterConfig40Class.getConstructor(new Class[] { version40Class, analyzer40Class });
			Constructor upgradeIndexMerge40Constructor = upgradeIndexMergePolicy40Class.getConstructor(new Class[] { mergePolicy40Class });

			Constructor directory40Constructor = simpleFSDirectory40Class.getConstructor(new Class[] { File.class });

			Object analyzer40Object = classicAnalyzer40Constructor.newInstance(new Object[] { lucene36Version });
			Object config40Object = indexWriterConfig40Constructor.newInstance(new Object[] { lucene36Version, analyzer40Object });

			Method setMergePolicy40Method = indexWriterConfig40Class.getDeclaredMethod("setMergePolicy", new Class[] { mergePolicy40Class });
			Method getMergePolicy40Method = indexWriterConfig40Class.getDeclaredMethod("getMergePolicy", new Class[0]);

			Object upgradeIndexMergePolicy40Object = upgradeIndexMerge40Constructor.newInstance(new Object[] { getMergePolicy40Method.invoke(config40Object, new Object[0]) });
			setMergePolicy40Method.invoke(config40Object, new Object[] { upgradeIndexMergePolicy40Object });

			Object object_40 = upgrade40Constructor.newInstance(new Object[] { directory40Constructor.newInstance(new Object[] { new File(location) }), lucene36Version });

			Method upgrader40Method = indexUpgrader40Class.getDeclaredMethod("upgrade", new Class[0]);
			upgrader40Method.invoke(object_40, new Object[0]);
			LOGGER.log(Level.INFO, "Indices at {0} has been successfully migrated to M40", location);
			Thread.currentThread().setContextClassLoader(mainClassLoader);
			return true;
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
			return false;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return false;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return false;
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
			return false;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			return false;
		} catch (InstantiationException ex) {
			ex.printStackTrace();
			return false;
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
			return false;
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

/**
 * Packs the upgraded folder again and swaps it into cold. indexDirPath is the temp folder holding
 * the upgraded index, and its parent is the tree whose cold folder receives the result.
 * directoryName is the archive name, and the part before its first dot names the folder; for
 * example, "idx_1700.gz" gives "idx_1700". Returns false when packing or the move fails.
 */
public static boolean postMigrationMethod(String indexDirPath, String directoryName, String key, String tempFolderName){
    String baseIndexDir = new File(indexDirPath).getParent();
    if(indexDir == null){
    updateIndexLocation();
    }
    String zipFileName = null;
    String gzFileName = null;
    String value = null;
    // createZipFile deletes the folder after zipping it, and compressZipFile deletes the zip after
    // gzipping it, so on success only the .gz is left in the temp folder.
    zipFileName = createZipFile(indexDirPath, directoryName.split("\\.")[0]);
    gzFileName = compressZipFile(indexDirPath, zipFileName);
    if (gzFileName == null) {
	LOGGER.log(Level.WARNING, "gzFileName returned from compressZipFile is null");
	return false;
    }
    File source = new File(gzFileName);
    File destination = new File(baseIndexDir + File.separator + "cold" + File.separator + source.getName());
    File tempDestination = new File(baseIndexDir + File.separator + "cold" + File.separator + "_" + source.getName());
    // The existing archive is first renamed to "_" plus its name, so the new one can take its
    // place. If the second move fails, the old archive is renamed back and the properties are left
    // alone.
    if (destination.renameTo(tempDestination)) {
	LOGGER.log(Level.INFO, "Moving from {0} ", source);
	if (!source.renameTo(destination)) {
	    LOGGER.log(Level.INFO,"Move failed from {0} to {1}, leaving the index at cold intact ",new Object[]{source, destination});
	    tempDestination.renameTo(destination);
	    return false;
	}
	LOGGER.log(Level.INFO, "Successfully moved to {0} ", destination);
	// The entry is struck only after the new archive is in place, and the copy set aside is
	// deleted last.
	updateColdProperties(key, destination.getName(), indexDir);
	tempDestination.delete();
	}
	// Also reached when the existing archive could not be set aside; in that case nothing has
	// moved and cold.properties is unchanged.
	return true;
    }




	/**
	 * Reloads cold.properties into the shared map, removes fileName from the list stored under
	 * key, and writes the map back. The size check runs before the removal, so emptying the last
	 * entry writes an empty file, and the file is deleted on the next call. Returns false when key
	 * has no entry or the store fails.
	 */
	public static boolean updateColdProperties(String key, String fileName, String indexDirectory) {
		File coldProperties = new File(indexDirectory + File.separator + "cold.properties");

		if (coldProperties.exists()) {
			try {
				properties.load(new FileInputStream(coldProperties));
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Exception :: ",ex);
			}
		}

		if (properties.size() < 1) {
			coldProperties.delete();
			LOGGER.log(Level.SEVERE, "Properties file empty, deleting it. The last entry was {0}", fileName);
			return true;
		}

		String value = properties.getProperty(key);

		if (value == null) {
			LOGGER.log(Level.INFO, "Value null in properties file for key {0} returning", key);
			return false;
		}

		// Removes the name together with its following comma; for example, "a.gz,b.gz," with
		// fileName "a.gz" becomes "b.gz,". Only the comma-terminated form is matched.
		value = value.replace(fileName + ",", "");

		// A list left with only whitespace removes the key altogether.
		if (value.trim().length() < 1) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}

		try {
			properties.store(new FileOutputStream(coldProperties), "Updated Properties at " + System.currentTimeMillis()
					+ " Last removed " + fileName);
			LOGGER.log(Level.INFO, "updated cold properties at location {0}", coldProperties);
			return true;
		} catch (Exception ex) {
			LOGGER.info("Exception while flushing to migration.properties");
			LOGGER.log(Level.WARNING, "Exception :: ",ex);
			return false;
		}
	}

	/**
	 * Zips the files directly inside sourceDirPath/directoryName into a .zip beside that folder,
	 * then deletes those files and the folder. Returns the zip path, or null when the folder is
	 * absent, holds fewer than 3 entries, or zipping fails.
	 */
	private static String createZipFile(String sourceDirPath, String directoryName) {
		File directory = new File(sourceDirPath, directoryName);
		if (!directory.isDirectory()) {
			return null;
		}
		
		File[] innerFiles = directory.listFiles();
		// A folder with fewer than 3 entries is treated as an empty index: its contents and the
		// folder are deleted and no zip is made, so postMigrationMethod returns false for it.
		if (innerFiles.length < 3) {
			for (int i = 0; i < innerFiles.length; i++) {
				innerFiles[i].delete();
			}
			if (directory.delete()) {
				LOGGER.log(Level.INFO, "Deleted the empty index file {0}", directory.getAbsolutePath());
			}
			return null;
		}

		File[] files = directory.listFiles();
		String zipFileName = sourceDirPath + File.separator + directoryName + ".zip";
		FileOutputStream dest = null;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		FileInputStream fi = null;
		try {
			File f = new File(zipFileName);
			dest = new FileOutputStream(f);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[8192];
			for (int i = 0; i < files.length; i++) {
				String filename = files[i].getName();
				fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, 8192);
				// Entries are named by file name alone, so the zip is flat and extractZipFiles
				// rebuilds the folder from it.
				ZipEntry entry = new ZipEntry(filename);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, 8192)) != -1) {
					out.write(data, 0, count);
				}
				fi.close();
				origin.close();
			}
		} catch (Exception ee) {
			LOGGER.log(Level.INFO, "Exception while creating Zip file {0}", zipFileName);
			LOGGER.log(Level.WARNING, "Exception :: ", ee);
			return null;
		} finally {
			try {
				if (origin != null) {
					origin.close();
				}
				if (out != null) {
					out.close();
				}
				if (dest != null) {
					dest.close();
				}
				if (fi != null) {
					fi.close();
				}
			} catch (Exception ee) {
				LOGGER.log(Level.WARNING, "Exception :: ", ee);
			}
		}
		// Originals are deleted only after the streams are closed and the catch has not returned,
		// so a failed zip leaves the folder in place.
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		directory.delete();
		LOGGER.log(Level.INFO, "Created zip file at {0}", zipFileName);
		return zipFileName;
	}

	/**
	 * Gzips the zip into a file with the same base name ending in .gz; for example, ".../idx.zip"
	 * becomes ".../idx.gz". The zip is deleted in finally whether or not compression worked.
	 * Returns the gz path, or null on a null input or an exception.
	 */
	private static String compressZipFile(String sourceDir, String zipFileName) {

		if (zipFileName == null) {
			return null;
		}
		BufferedInputStream bis = null;
		BufferedOutputStream output = null;
		FileInputStream fis = null;
		File ofile = null;
		File file = null;
		String indexFileName = zipFileName.substring(0, zipFileName.lastIndexOf(".zip")) + ".gz";

		try {
			ofile = new File(zipFileName);
			fis = new FileInputStream(ofile);

			bis = new BufferedInputStream(fis);

			file = new File(indexFileName);
			output = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
			byte buffer[] = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = bis.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.flush();
			LOGGER.log(Level.FINER, " Successfully created compressed file == {0}", file.getAbsolutePath());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while creating gunzip for {0}", zipFileName);
			LOGGER.log(Level.WARNING, "Exception :: ", e);
			return null;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (fis != null) {
					fis.close();
				}
				if (output != null) {
					// Closing the gzip stream writes its trailer. This happens here, before the
					// path is returned, so the caller receives a complete file.
					output.close();
				}
				if (ofile != null) {
					ofile.delete();
				}
			} catch (Exception ee) {
				LOGGER.log(Level.WARNING, "Exception :: ", ee);

			}
		}
		return file != null ? file.getAbsolutePath() : zipFileName;
	}

	/**
	 * Returns true only when both temp folders are empty, that is, when no unpacked folder is left
	 * in either.
	 */
	private static boolean concurrencyCheck() {
		File indexesTemp = new File(indexDir + File.separator + "temp");
		File univIndexesTemp = new File(indexDir + File.separator + "univindexes" + File.separator + "temp");
		if (indexesTemp.list().length > 0 || univIndexesTemp.list().length > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Derives the property key from the text after the first underscore and reports whether that
	 * key's list contains fileName. Example: "idx_1700.gz" gives key "1700", and "idx_1700" gives
	 * the same key. fileName must contain an underscore, otherwise the index 1 lookup throws.
	 * "warm" and any type other than "cold" or "hot" give false.
	 */
	public static boolean isToBeMigrated(String fileName, String type, String indexDirectory) {
		// We need to get the index name from a file name, for which we need to
		// pick the properties from either hot or cold, based on type
		boolean isToBeMigrated = false;
		if (type.equals("warm")) {
			return isToBeMigrated;
		}
		// If either map is empty, both files are reloaded, and load adds to the entries already
		// there.
		if(properties.isEmpty() || hotProperties.isEmpty()){
			updateGlobalProperties(indexDirectory);
		}
		String value = null;
		String key = null;
		if(fileName.endsWith("gz")){
			key = fileName.split("_")[1].split("\\.")[0];
		}
		else{
			key = fileName.split("_")[1];
		}
		if (type.equals("cold")) {
			value = properties.getProperty(key);
		} else if (type.equals("hot")) {
			value = hotProperties.getProperty(key);
		} else {
			return isToBeMigrated;
		}
		// contains is a substring test, so a name that forms part of a longer listed name also
		// matches.
		if(value != null && value.contains(fileName)){
		  isToBeMigrated = true;
		}
		return isToBeMigrated;
	}
	
	
	/**
	 * Loads each property file that exists into its shared map, adding to the entries already
	 * there; a missing file leaves its map as it is. IOExceptions are logged, not thrown.
	 */
	private static void updateGlobalProperties(String indexDirectory){
		
		File coldPropertiesFile = new File(indexDirectory + File.separator + "cold.properties");
		File hotPropertiesFile = new File(indexDirectory + File.separator + "hot.properties");

		boolean coldAvailability  = true;
		boolean hotAvailability = true;

		if (!coldPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE,
					"No cold properties file found, looks like all your cold indices have been migrated");
			coldAvailability = false;
		}

		if (!hotPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE, "No hot properties file found, looks like all your hot indices have been migrated");
			hotAvailability = false;
		}

		if (!coldAvailability && !hotAvailability) {
			LOGGER.log(Level.SEVERE, "No properties file found, looks like all your indices have been migrated");
		}
		try {
			if (coldAvailability) {
				properties.load(new FileInputStream(coldPropertiesFile));
			}
			if (hotAvailability) {
				hotProperties.load(new FileInputStream(hotPropertiesFile));
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error opening properties file");
			LOGGER.log(Level.WARNING, "IOException :: ", e);
		}
	}
	
	

	/**
	 * Gunzips gzFile to a temporary zip in extractDir, unpacks that into a folder named after the
	 * archive, deletes the zip and returns the folder path. Returns null for a name not ending in
	 * .gz. Only extractDir itself is created, not its parents, and helper failures surface as
	 * LogSearchException.
	 */
	public static String extractGZFiles(String baseIndexDir, String gzFile, String extractDir) throws LogSearchException {
		if (!gzFile.endsWith(".gz")) {
			LOGGER.log(Level.INFO, "Returning null while trying to extract file {0}", gzFile);
			return null;
		}
		new File(extractDir).mkdir();
		int startIndex = gzFile.lastIndexOf(File.separator);
		if (startIndex < 0) {
			LOGGER.log(Level.SEVERE, "IndexOf File.separator is -1 during extractGZFiles for {0}", gzFile);
		}
		// The substring keeps the leading separator, so "/root/cold/idx.gz" gives "/idx", and the
		// paths below contain a doubled separator, which File treats as one.
		String subDirWithoutExtn = gzFile.substring(startIndex, gzFile.length() - 3);
		File f = new File(extractDir + File.separator + subDirWithoutExtn);
		File lock = getGZFileLock(subDirWithoutExtn, gzFile);
		synchronized (lock) {
			// An existing folder means the archive was already unpacked, so it is reused and
			// nothing is written.
			if (!f.isDirectory()) {
				String zipName = extractDir + File.separator + subDirWithoutExtn + ".zip";
				loadGUNZipContent(gzFile, zipName);
				extractZipFiles(zipName, extractDir + File.separator + subDirWithoutExtn);
				new File(extractDir + File.separator + subDirWithoutExtn + ".zip").delete();
				// The lock entry is removed only when extraction ran; when the folder already
				// existed, the entry stays in the map.
				removeGZFileLock(subDirWithoutExtn);
			}
		}
		return extractDir + File.separator + subDirWithoutExtn;
	}


/**
 * Writes every file entry under destinationName by its entry name, creating directory entries and
 * destinationName as needed. Any IOException is logged and rethrown as LogSearchException, and the
 * streams are closed in finally.
 */
public static void extractZipFiles(String zipFilename, String destinationName) throws LogSearchException {
		ZipInputStream zipIPStream = null;
		FileOutputStream out = null;
		try {
			byte[] buf = new byte[8192];
			ZipEntry zipEntry;
			int n;
			zipIPStream = new ZipInputStream(new FileInputStream(zipFilename));
			while ((zipEntry = zipIPStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					File dir = new File(destinationName, entryName);
					dir.mkdirs();
					continue;
				}
				File fileToCreate = new File(destinationName, entryName);
				File destDir = new File(destinationName);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				out = new FileOutputStream(fileToCreate);
				// read returns -1 at the end of the current entry, after which the entry is closed
				// and the next one is read.
				while ((n = zipIPStream.read(buf, 0, 8192)) > -1) {
					out.write(buf, 0, n);// File being created
				}
				zipIPStream.closeEntry();
				out.close();
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "IOException :: ", e);
			throw new LogSearchException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (zipIPStream != null) {
					zipIPStream.close();
				}
			} catch (IOException e1) {
				LOGGER.log(Level.WARNING, "IOException :: ", e1);
			}
		}
	}


/**
 * Decompresses the gzip file input1 into input2, replacing input2 if it exists; an IOException
 * becomes a LogSearchException.
 */
public static void loadGUNZipContent(String input1, String input2) throws LogSearchException {
		File inputGZFile = new File(input1);
		File tempZipFile = new File(input2);
		GZIPInputStream in = null;
		OutputStream out = null;
		
		try {
			in = new GZIPInputStream(new FileInputStream(inputGZFile));
			out = new FileOutputStream(tempZipFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception :: ", e);
			throw new LogSearchException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ee) {
				LOGGER.log(Level.WARNING, "Exception :: ", ee);
			}
		}
	}
 
	/**
	 * Synchronized on the class, so two threads asking for the same key get one File object, which
	 * callers then use as a monitor; the File itself is never opened.
	 */
	private static synchronized File getGZFileLock(String warmFolderName, String gzFileName) {
		File lock = gzFileLockMap.get(warmFolderName);
		if (lock == null) {
			lock = new File(gzFileName);
			gzFileLockMap.put(warmFolderName, lock);
		}
		return lock;
	}

	/**
	 * Not synchronized, unlike getGZFileLock; callers remove their entry while still holding the
	 * monitor.
	 */
	private static void removeGZFileLock(String warmFolderName) {
		gzFileLockMap.remove(warmFolderName);
	}

	/**
	 * Returns [fromDate, toDate, reportName], with dates in yyyy-MM-dd form. These are the
	 * earliest start date the selected scheduled reports look back to, today, and the profile name
	 * of the last report examined. Returns an empty list when neither property file exists or the
	 * query finds nothing. On a DataAccessException the list is [null, today, null].
	 */
	public static List<String> getScheduledReportsForMigrate() {
		// Returns the from date, to date and report name covering the scheduled reports still to run
 		if(indexDir == null){
	   	  updateIndexLocation();

		}
		File coldPropertiesFile = new File(indexDir + File.separator + "cold.properties");
		File hotPropertiesFile = new File(indexDir + File.separator + "hot.properties");
		if (!coldPropertiesFile.exists() && !hotPropertiesFile.exists()) {
			LOGGER.log(Level.SEVERE, "No hot and cold properties file found at {0} and {1}", 
					new Object[]{coldPropertiesFile, hotPropertiesFile});
			return new ArrayList<String>();
		}
 		List<String> reportAttributesList = new ArrayList<String>();
		Table taskDetails = new Table("TaskDetails");
		Table reportConfig = new Table("ReportConfig");
		Table taskToScheduleMap = new Table("TaskToScheduleMap");
		SelectQueryImpl sqImpl = new SelectQueryImpl(taskDetails);
		String notNeededSchedules[] = { "ONCE", "DAILY", "HOURLY" };
		Criteria criteria = new Criteria(new Column("TaskDetails", "TYPE"), notNeededSchedules, 9);
		criteria = criteria.and(new Criteria(new Column("Task_Input", "ADMIN_STATUS"), 3, 0));
		String reportId[] = { "REPORTID" };
		String taskName[] = { "TASKNAME" };
		String scheduleId[] = { "SCHEDULE_ID" };
		String scheduleName[] = { "SCHEDULENAME" };
		String schedule_Name[] = { "SCHEDULE_NAME" };
		Join join1 = new Join("TaskDetails", "ReportConfig", reportId, reportId, 2);
		Join join2 = new Join("TaskDetails", "TaskToScheduleMap", taskName, taskName, 2);
		Join join3 = new Join("TaskToScheduleMap", "Schedule", scheduleName, schedule_Name, 2);
		Join join4 = new Join("Schedule", "Task_Input", scheduleId, scheduleId, 2);
		sqImpl.addJoin(join1);
		sqImpl.addJoin(join2);
		sqImpl.addJoin(join3);
		sqImpl.addJoin(join4);
		sqImpl.addSelectColumn(new Column("ReportConfig", "*"));
		sqImpl.addSelectColumn(new Column("TaskDetails", "*"));
		sqImpl.setCriteria(criteria);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// all the variable needed to fetch the data from the DataObject
		DataObject dObj = null;
		Row taskDetailsRow = null;
		Row reportConfigRow = null;
		String type = null;
		Long reportCriteria = null;
		String fromDate = null;
		Calendar calendar = GregorianCalendar.getInstance();
		String toDate = sdf.format(calendar.getTime());
		Date maxFromDate = null;
		String details = null;
		Pattern pattern = null;
		Matcher matcher = null;
		String firstInt = null;
		String reportName = null;
 		try {
 			dObj = DataAccess.get(sqImpl);
			if (dObj.isEmpty()) {
				LOGGER.log(Level.INFO, "No scheduled reports available for migration");
				return new ArrayList<String>();
			} else {
				LOGGER.log(Level.INFO, "Scheduled reports data object {0}",dObj);
			}
			// Only one schedule type is used: Monthly tasks if there are any, else Weekly, else
			// Daily.
			Iterator dObjIterator = dObj.getRows("TaskDetails", new Criteria(new Column("TaskDetails", "TYPE"), "Monthly", 0));
			dObjIterator = dObjIterator.hasNext() ? dObjIterator : dObj.getRows("TaskDetails", new Criteria(new Column("TaskDetails","TYPE"), "Weekly", 0));
			dObjIterator = dObjIterator.hasNext() ? dObjIterator : dObj.getRows("TaskDetails", new Criteria(new Column("TaskDetails","TYPE"), "Daily", 0));
 
			while (dObjIterator.hasNext()) {
				taskDetailsRow = (Row) dObjIterator.next();
				Criteria reportIDCrt = new Criteria(new Column("ReportConfig", "REPORTID"),(Long) taskDetailsRow.get("REPORTID"), 0);
				reportConfigRow = dObj.getRow("ReportConfig", reportIDCrt);
				type = taskDetailsRow.get("TYPE").toString();
				reportCriteria = Long.parseLong(taskDetailsRow.get("REPORT_CRITERIA").toString());
				// The look-back depends on REPORT_CRITERIA. For 10 or 8 it goes back 30 days and
				// then sets the day of month to the first number in DETAILS. For 7 or 9 it takes
				// the first day of the previous month, and for 3 to 6 it goes back 10 days. Any
				// other value keeps today.
				if (reportCriteria == 10 || reportCriteria == 8) {
					details = taskDetailsRow.get("DETAILS").toString();
					String re1 = ".*?";  // Non-greedy match on filler
					String re2 = "(\\d+)";   // Integer Number 1
					pattern = Pattern.compile(re1 + re2, Pattern.CASE_INSENSITIVE);
					// The pattern finds the first run of digits; DETAILS text "day 12 and 20"
					// gives firstInt "12".
					matcher = pattern.matcher(details);
					if (matcher.find()){
					firstInt = matcher.group(1);
					}
					calendar.add(Calendar.DAY_OF_MONTH, -30);
					calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(firstInt));
 				} else if (reportCriteria == 7 || reportCriteria == 9) {
					calendar.add(Calendar.MONTH, -1);
					calendar.set(Calendar.DAY_OF_MONTH, 1);
 				} else if (reportCriteria >= 3 && reportCriteria <= 6) {
					calendar.add(Calendar.DAY_OF_MONTH, -10);
				}
				fromDate = sdf.format(calendar.getTime());
				// maxFromDate keeps the earliest from-date seen so far, and the calendar is reset
				// to now before the next row.
				maxFromDate = maxFromDate == null ? calendar.getTime() : maxFromDate.after(calendar.getTime()) ? calendar.getTime() : maxFromDate;
				calendar.setTimeInMillis(System.currentTimeMillis());
			}
			reportName = reportConfigRow.get("PROFILENAME").toString();
			fromDate = sdf.format(maxFromDate);
		} catch (DataAccessException ex) {
			LOGGER.log(Level.WARNING, "DataAccessException :: " , ex);
		}
		// main reads only elements 0 and 1, as the start and end of a date range.
		reportAttributesList = Arrays.asList(fromDate, toDate, reportName);
		return reportAttributesList;
	}
	
	/**
	 * Returns true when the given map has a key from startDate's local midnight in seconds up to,
	 * but not including, endDate's; keys are compared as strings in ascending order. Example with
	 * keys "1700" and "1800", start 1700 and end 1800: only "1700" falls in the range. Returns
	 * false on an empty map or a date that cannot be parsed.
	 */
	public static boolean checkScheduleRange(Properties coldProperties, String startDate, String endDate) {
		// Checks whether any unmigrated cold index falls within the given date range
		if(coldProperties.isEmpty()){
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		Long unixStartDate = 0L;
		Long unixEndDate = 0L;
		try {
			date = sdf.parse(startDate);
			unixStartDate = date.getTime();
			date = sdf.parse(endDate);
			unixEndDate = date.getTime();
			unixStartDate = unixStartDate / 1000;
			unixEndDate = unixEndDate / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		Set<Object> propKeys = coldProperties.keySet();
		// TreeSet to respect ascending order
		TreeSet<Object> propKeysTreeSet = new TreeSet<Object>();
		propKeysTreeSet.addAll(propKeys);
		// Unlike getSortedSetforDates, the end bound here is exclusive and the start is not
		// lowered.
		SortedSet<Object> subSet = propKeysTreeSet.subSet(unixStartDate.toString(), unixEndDate.toString());
		if(subSet.isEmpty()){
			return false;
		}
		return true;
	}


	/**
	 * Reads the language entry of server/conf/install_lang.txt under the server.home property. It
	 * defaults to "en" when the file or the entry is missing, and lowercases the result for
	 * comparison with "ja" and "zh".
	 */
	private static String getLanguage(){
	      String installedLang = null;
	      String fileName = System.getProperty("server.home")+ File.separator + "server" + File.separator + "conf" + File.separator + "install_lang.txt";
	      File file = new File(fileName);
		if(file.exists()){
	         FileInputStream fi = null; 
		 Properties installProp = new Properties();
	         try{
		    fi = new FileInputStream(file);
		    installProp.load(fi);
 
	         }catch(Exception e){
		   e.printStackTrace();
	         }finally{
		   try{
		     if(fi != null){
		        fi.close();
		     }
		   }catch(Exception ee){
		      ee.printStackTrace();
		   }
   	      } 
		installedLang = (String) installProp.get("language");
	        	if(installedLang == null)
		   {
		   installedLang = "en";
		   }
	       }
	     return installedLang == null ? "en" : installedLang.toLowerCase();
}

	
	// Prints the migration progress with a spinner
	static class PrintAnimate extends Thread {
		/**
		 * Loops until the process exits. Every 75 ms it prints migratedPercentage with one decimal
		 * after a run of backspaces meant to overwrite the previous output, and steps the spinner
		 * through its four characters. An interrupt exits the process with status 1.
		 */
		public void run() {
			int i = 0;
			DecimalFormat df = new DecimalFormat("#.#");
			char c[] = {'|','/','-','\\'};
			while (true) {
				LOGGER.info("\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b"+df.format(migratedPercentage) + "%  " + c[i]);
				i++;
				// i wraps from 3 back to 0 so it stays within the four-character array.
				i = i>3 ? 0 :i;
				try {
					Thread.sleep(75);
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.exit(1);
				} catch (Exception ee) {
					ee.printStackTrace();
					System.exit(1);
				}
			}
		}
	}
}
