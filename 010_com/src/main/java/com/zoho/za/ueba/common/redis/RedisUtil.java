/*
 * Runs and manages a local Redis server on Windows and hands out authenticated Jedis clients to
 * it. initializeRedisConfigurations prepares the data and log folders, reads the password flag,
 * points the server's dir setting at its bin folder, stops any earlier instance and picks a free
 * port. startServer then launches redis-server.exe on a background thread, polls until it answers
 * PING and records its PID as the REDIS_PID system parameter. Static state is shared by every
 * caller: port is filled by getRedisPort, isPasswordSet decides whether a new client sends AUTH or
 * first sets the password, and currCount caps how often getJedisConnection may restart the server.
 * On a 32-bit build no client is ever created, so the Redis operations skip their work and
 * checkRedisConnection returns false.
 */
package com.zoho.za.ueba.common.redis;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisUtil
{

	/**
	 * Application-side properties file under server.home holding redis.port and the redis.password
	 * flag; it is read and merged by getProperties and storeProperties, not by Redis.
	 */
	public static final String REDIS_SETTINGS_CONF_FILE = "conf"+File.separator+"redis_settings.conf";
	/**
	 * Server configuration file passed as the first argument to redis-server.exe and edited by
	 * editConfFile.
	 */
	public static final String REDIS_CONF_FILE = "redis"+File.separator+"conf"+File.separator+"redis.windows.conf";
	/**
	 * Image name matched against tasklist output by isProcessRunning.
	 */
	public static final String REDIS_EXE_FILENAME = "redis-server.exe";
	public static final String REDIS_EXE = "redis"+File.separator+"bin"+File.separator+"redis-server.exe";
	/**
	 * 10 * 1000 = 10,000 milliseconds.
	 */
	public static final Long DEFAULT_REDIS_SHUTDOWN_TIMEOUT = (long) 1000 * 10;
	public static int redisInstallationStatus = -1;

	/**
	 * Mirrors whether the settings file has a redis.password key; getJedisConnection sends AUTH
	 * when true and calls setRedisPassword when false.
	 */
	public static boolean isPasswordSet = false;
	/**
	 * Set only by getRedisPort, to 6379 unless redis.port overrides it; it is 0 until that first
	 * runs, and every client opened by getJedisConnection uses this value.
	 */
	public static int port;
	//for retryCount
	public static int retryCount = 3;
	/**
	 * Restart attempts used by the current getJedisConnection chain; compared to retryCount and
	 * zeroed by resetCurrCount.
	 */
	public static int currCount = 0;
	//check the architecture is 32 or 64
	public static Boolean bit32ProdArchitecture = CommonUtil.getBuildArchitecture().equalsIgnoreCase("32");

	/**
	 * Passes the "dir " setting and its replacement to FileUtils.editFile for the server conf
	 * file. The new value is a relative path, which Redis resolves against the working directory
	 * that StartRedisProcess gives the server process, redis\bin. Failures are only logged.
	 */
	private static void editConfFile()
	{
		try
		{
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			FileUtils.editFile(serverHome + File.separator + REDIS_CONF_FILE, "dir ","dir \"..\\\\bin\"");
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
	}

	/**
	 * Reads the INFO Server section, finds the process_id line and stores its value as the
	 * REDIS_PID system parameter, which isProcessRunning and the forced kill in
	 * checkAndShutdownIfAlreadyRunning rely on. It connects without retry, so it never restarts
	 * the server, and any failure leaves the old value in place.
	 */
	private static void setRedisPID()
	{
		Jedis jedis=null;
		try
		{

			LogWriter.GENERAL.info("Inside Redisutil.setRedisPID()");
			if(!bit32ProdArchitecture)
			{
				jedis = getJedisConnection(false);
			}
			if(jedis!=null)
			{
				try
				{
					String serverInfo = jedis.info("Server"); 

					String[] serverInfoList = serverInfo.split("\n");

					for(String info : serverInfoList)
					{

						if(info.contains("process_id"))
						{
							String[] processID = info.split(":");
							// INFO lines end in \r\n and splitting on \n leaves the \r, so trim is
							// needed: "process_id:5120\r" becomes "5120".
							String redisPID = processID[1].trim();
							GeneralUtil.updateSystemParams("REDIS_PID", redisPID);

							LogWriter.GENERAL.info("Inside Redisutil.setRedisPID(), set Redis PId to - " + redisPID);
						}

					}

				}
				catch (Exception e) 
				{
					LogWriter.GENERAL.info("Exception while finding Process ID of Redis : "
							+ e.getMessage());
				}

			}
		}
		catch(Exception e) {
			LogWriter.GENERAL.info("RedisUil.setRedisPID(): Exception while finding Process ID of Redis :"+ e.getMessage());
		}

		finally 
		{
			if(jedis !=null)
			{
				jedis.close();
			}
		}	

	}
	/**
	 * Applies maxmemory and maxmemory-policy to the running server with CONFIG SET; values are
	 * sent as given and a rejected value is logged, not thrown. The change is lost on restart
	 * unless reWrite is called afterwards.
	 */
	public static void setMaxMemory(String size,String maxMemoryPolicy) {

		Jedis jedis = null;
		try {
			LogWriter.GENERAL.info("Setting redis maxmemory and maxmemory-policy to: " + size+" , "+maxMemoryPolicy);
			if(!bit32ProdArchitecture)
			{
				// Zeroing the counter gives this call the full retry budget, so
				// getJedisConnection(true) may restart the server up to retryCount times.
				resetCurrCount();
				jedis = getJedisConnection(true);
			}
			if(jedis!=null)
			{
				try
				{
					jedis.configSet("maxmemory", size);	
					jedis.configSet("maxmemory-policy", maxMemoryPolicy);				

				}
				catch (Exception e) {
					LogWriter.GENERAL.info("Exception while setting max memory for redis server: " + e.getMessage());
				}

			}

		}
		catch (Exception e) {
			LogWriter.GENERAL.info("RedisUil.setMaxMemory(): Exception while setting max memory for redis server");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

		}
		finally {
			if(jedis!=null) {
				jedis.close();
				}
		}
	}
	/**
	 * Issues CONFIG REWRITE so settings changed at run time, such as those from setMaxMemory, are
	 * written back into the config file the server was started with.
	 */
	public static void reWrite() {

		Jedis jedis = null;
		try {
			LogWriter.GENERAL.info("Rewrite to configuration file");
			if(!bit32ProdArchitecture)
			{
				resetCurrCount();
				jedis = getJedisConnection(true);
			}
			if(jedis!=null)
			{
				try
				{
					jedis.configRewrite();	

				}
				catch (Exception e) {
					LogWriter.GENERAL.info("Exception while rewrite to configuration file: " + e.getMessage());
				}

			}	

		}
		catch (Exception e) {
			LogWriter.GENERAL.info("Exception while rewrite to configuration file");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

		}
		finally {
			if(jedis!=null) {
				jedis.close();
				}
		}
	
	}

	/**
	 * The launcher thread blocks reading the server's output for as long as the server runs, so it
	 * is started separately while this thread polls for PING for up to about 30 seconds.
	 * setRedisPID runs even when polling gave up; with no answering server it only logs.
	 */
	public static void startServer() {
		boolean isJedisRunning = false;
		try {
			StartRedisProcess redisServer = new StartRedisProcess();
			redisServer.start();
			isJedisRunning = jedisStatus(30000,5000);
			LogWriter.GENERAL.info("Check Connection after starting server :" + isJedisRunning);
			setRedisPID();
		}
		catch (Exception e) {
			LogWriter.GENERAL.log(Level.WARNING, "Exception while starting redis server",e);
		}
	}

	/**
	 * Polls checkRedisConnection, sleeping split milliseconds between tries, and returns true on
	 * the first PONG, or false once the loop ends or an exception such as an interrupt occurs.
	 */
	private static boolean jedisStatus(long timeOut,long split)
	{
		long startTime = System.currentTimeMillis();

		boolean isJedisRunning = false;
		try
		{
			for (long i = 0; i < timeOut; i = i+split)
			{
				// Together with the loop step, i grows by split + 1 per pass; with 30000 and 5000
				// it is checked at 1, 5002, 10003, 15004, 20005 and 25006, giving six tries.
				i=i+1;
				if(checkRedisConnection())
				{
					long totalTime = (System.currentTimeMillis() - startTime)/1000;

					LogWriter.GENERAL.log(Level.INFO,"Received connection from redis after " +totalTime+ " secs");
					return true;
				}

				Thread.sleep(split);
			}
		}
		catch (Exception e)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Exception while checking redis connection",e);
		}

		return isJedisRunning;


	}

	/**
	 * Launches redis-server.exe with the conf file and an explicit --port, which overrides any
	 * port in that file, reads its standard output until the process closes it, and then logs all
	 * of it.
	 */
	private static  class StartRedisProcess extends Thread
	{

		@Override
		public void run()
		{
			LogWriter.GENERAL.log(Level.INFO,"Going to start Redis Server" );

			try
			{
				String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
				String redisExeHome = serverHome + File.separator + "redis" + File.separator + "bin";

				String redisConfFileName = serverHome +File.separator + REDIS_CONF_FILE;
				String redisExe = serverHome +File.separator + REDIS_EXE ;


				List<String> command = new ArrayList<>();
				command.add(redisExe);
				command.add(redisConfFileName);

				// Calling getRedisPort here also refreshes the static port field that
				// getJedisConnection uses for every later client.
				Integer port = getRedisPort();
				command.add("--port");
				command.add(port.toString());



				ProcessBuilder p  = new ProcessBuilder(command);

				LogWriter.GENERAL.log(Level.INFO,"Command :" + p.command());

				// The working directory is redis\bin so the relative dir setting written by
				// editConfFile resolves there.
				File dir = new File(redisExeHome);

				p.directory(dir);
				p.redirectErrorStream();
				String result = "" ;	
				// The read loop below ends only when the server closes its output, so this thread
				// lives as long as the server does.
				Process proc = p.start();
				BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String str = buf.readLine();
				while(str != null)
				{
					result += str +"\n";
					str = buf.readLine();
				}

				LogWriter.GENERAL.log(Level.INFO,"Process Builder Execution Result :" + result);

			}
			catch(Exception e)
			{
				LogWriter.GENERAL.log(Level.WARNING, "Exception while starting server",e);
				LogWriter.GENERAL.log(Level.INFO,"Going to trigger server restart" );

			}
		}

	}

	/**
	 * The order matters. The password flag must be known before any client connects. An earlier
	 * instance is shut down before the port check so that its port is free again when isPortFree
	 * tests it; otherwise a new port would be chosen from the range.
	 */
	public static void initializeRedisConfigurations()
	{
		initRedisFolders();
		checkAndSetRedisPassword();
		editConfFile();
		checkAndShutdownIfAlreadyRunning();
		checkAndSetRedisPort();

	}

	/**
	 * mkdir creates only the last path element, so redis under server.home must already exist;
	 * existing folders are left alone.
	 */
	public static void initRedisFolders()
	{
		try
		{
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			String redisHome = serverHome + File.separator + "redis";

			String dataDirPath = redisHome + File.separator + "data";
			String logsDirPath = redisHome + File.separator + "logs";

			File dataDir = new File(dataDirPath);
			if (!dataDir.exists()) {
				dataDir.mkdir();
			}

			File logDir = new File(logsDirPath);
			if (!logDir.exists()) {
				logDir.mkdir();
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			LogWriter.GENERAL.log(Level.WARNING, "Exception while initializing redis folders",e);
		}

	}

	/**
	 * True only when tasklist shows redis-server.exe with the recorded PID and that server answers
	 * PING; a server whose PID was never stored reads as not running.
	 */
	public static Boolean checkServerStatus()
	{
		Boolean serverStatus = false;
		try
		{
			LogWriter.GENERAL.log(Level.INFO,"Inside checkServerStatus()" );
			boolean isServerRunning = isProcessRunning(REDIS_EXE_FILENAME);
			LogWriter.GENERAL.log(Level.INFO,"Is Redis Server already running :" + isServerRunning );

			if(isServerRunning && checkRedisConnection())
			{
				serverStatus = true;
			}
			return serverStatus;
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return serverStatus;
	}


	/**
	 * First asks a reachable server to shut down through Redis. Then, if tasklist still lists
	 * redis-server.exe with the recorded PID, it force-kills that PID with Taskkill run from
	 * server.home\bin.
	 */
	public static void checkAndShutdownIfAlreadyRunning()
	{
		try
		{
			boolean isServerRunning = isProcessRunning(REDIS_EXE_FILENAME);

			LogWriter.GENERAL.log(Level.INFO,"Is Redis Server already running :" + isServerRunning );
			if(isServerRunning && checkRedisConnection())
			{
				shutdownServer();
				LogWriter.GENERAL.log(Level.INFO,"Server status after shutting down :" + isProcessRunning(REDIS_EXE_FILENAME));
			}
			else
			{
				LogWriter.GENERAL.log(Level.INFO,"Inside checkAndShutdownIfAlreadyRunning(): skipping shutdown since server not running");
			}
			String redisPid = GeneralUtil.getSysParams("REDIS_PID");
			 isServerRunning = isProcessRunning(REDIS_EXE_FILENAME);
			if(isServerRunning)
			{
				executeCommand("Taskkill.exe", "/pid",redisPid,"/F");

			}
		}
		catch (Exception e)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Exception while starting redis server",e);
		}


	}


	/**
	 * Keeps redis.port when it can be bound; otherwise scans 8179 to 8189 inclusive and writes the
	 * first free port into the settings file, keeping its other keys. Example: with 6379, 8179 and
	 * 8180 taken, redis.port becomes 8181. It returns false when redis.port is missing or no port
	 * in the range is free, and the file is then left unchanged.
	 */
	private static boolean checkAndSetRedisPort() {
		try {
			Properties redisProps = getRedisServerProperties();
			String redisPortStr = redisProps.getProperty("redis.port");
			if(redisPortStr == null)
			{
				return false;
			}
			// A non-numeric value throws here and ends in the catch, returning false.
			int redisPort = Integer.parseInt(redisPortStr);

			if(isPortFree(redisPort))
			{
				return true;
			}

			String redisPortRangeStr = "8179-8189";
			LogWriter.GENERAL.log(Level.INFO,
					"Redis Port " + redisPort + " is not free. Going to find a free port from the given range: " + redisPortRangeStr);
			if(redisPortRangeStr == null)
			{
				LogWriter.GENERAL.log(Level.WARNING,"Unable to find free redis port. redis.port.range is empty.");
				return false;
			}
			String[] redisPortArr = redisPortRangeStr.split("-");
			if(redisPortArr.length < 2)
			{
				LogWriter.GENERAL.log(Level.WARNING,"Unable to find free redis port. redis.port.range is not in correct format.");
				return false;
			}

			int startPort = Integer.parseInt(redisPortArr[0]);
			int endPort = Integer.parseInt(redisPortArr[1]);
			boolean portFound = false;
			// Swapping lets a range written high-to-low still be scanned upward.
			if(startPort > endPort)
			{
				int s = startPort;
				startPort = endPort;
				endPort = s;
			}
			for(int s = startPort; s <= endPort; s++)
			{
				LogWriter.GENERAL.log(Level.INFO, "Checking port (for Redis) whether it is free: " + s);
				if(!isPortFree(s))
				{
					continue;
				}
				LogWriter.GENERAL.log(Level.INFO, "Port (for Redis): " + s + " is found free. Going to set this port as Redis port.");
				Properties props  = new Properties();
				props.setProperty("redis.port", String.valueOf(s));
				storeProperRedisProperties(props);

				portFound = true;
				break;
			}
			if(!portFound)
			{
				LogWriter.GENERAL.log(Level.WARNING, "Unable to find a free port for redis from given range. It will attempt to use the same port configured already.");
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Caught exception while checking whether ajp port is free.", e);
		}
		return false;
	}

	/**
	 * Any value of redis.password counts, since only its presence is tested; the result is also
	 * left in isPasswordSet.
	 */
	private static boolean checkAndSetRedisPassword() {
		try {
			Properties redisProps = getRedisServerProperties();
			String redisPassword = redisProps.getProperty("redis.password");
			if(redisPassword == null)
			{
				LogWriter.GENERAL.info("password not set");
				isPasswordSet = false;
			}
			else{
				isPasswordSet = true;
				LogWriter.GENERAL.fine("password already set");
			}

		}
		catch(Exception e)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Caught exception while checking whether ajp port is free.", e);
			return false;
		}
		return isPasswordSet;
	}



	/**
	 * Merges the given keys into the settings file under server.home through storeProperties;
	 * errors are logged.
	 */
	public static void storeProperRedisProperties(Properties rProps) {
		Properties props  = new Properties();
		try {
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			String confFile = serverHome + File.separator + REDIS_SETTINGS_CONF_FILE;
			storeProperties(rProps, confFile, null);
		}
		catch(Exception e)
		{
			LogWriter.GENERAL.log(Level.SEVERE, "Exception while storing redis properties: ", e);
		}
	}

	/**
	 * Loads the existing file if there is one, overlays newprops key by key and rewrites the whole
	 * file. Keys absent from newprops survive, and a key present in both takes the new value. A
	 * failed load or write is only logged.
	 */
	public static void storeProperties(Properties newprops, String confFileName, String comments) {
		Properties props  = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (new File(confFileName).exists()) {
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
			Enumeration keys = newprops.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				props.setProperty(key, newprops.getProperty(key));
			}
			fos = new FileOutputStream(confFileName);
			props.store(fos, comments);
			fos.close();
		}
		catch(Exception e)
		{
			LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: " + e);
		}
		finally
		{
			try
			{
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			}
			catch(Exception e)
			{
				LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: " + e);
			}
		}
	}

	/**
	 * Tests by binding a ServerSocket on the port and closing it at once; negative numbers and any
	 * bind failure, including numbers above 65535, give false.
	 */
	public static boolean isPortFree(int portNum) {
		if(portNum < 0)
		{
			return false;
		}
		boolean result = false;
		try{
			ServerSocket sock = new ServerSocket(portNum);
			sock.close();
			result = true;
		}
		catch(Exception e){}
		return result;
	}


	/**
	 * Runs the command in server.home\bin with stderr merged into stdout, logs each line and waits
	 * for exit. Lines are concatenated without separators, so output lines "a" and "b" return
	 * "ab". An IO error or interrupt returns whatever was read so far.
	 */
	public static String executeCommand(String... commandWithArgs) 
	{
		LogWriter.GENERAL.log(Level.INFO,"----------------------- In Execute command ----------------------------");
		String output = "";
		BufferedReader commandOutput = null;
		try 
		{
			ProcessBuilder processBuilder  = new ProcessBuilder(commandWithArgs);
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			File file = new File(serverHome + File.separator+"bin");
			processBuilder.directory(file);
			LogWriter.GENERAL.log(Level.INFO, "COMMAND: {0}", processBuilder.command());
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			commandOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String s= "";
			while ((s = commandOutput.readLine()) != null) 
			{
				LogWriter.GENERAL.log(Level.INFO,s);
				output+=s;
			}
			int exitValue = process.waitFor();
			LogWriter.GENERAL.log(Level.INFO, "EXIT VALUE :: {0}", exitValue);
		} 
		catch (IOException e) 
		{
			LogWriter.GENERAL.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs),e);
		} 
		catch (InterruptedException e) 
		{
			LogWriter.GENERAL.log(Level.WARNING, "IOException while executing command " + Arrays.asList(commandWithArgs),e);
		}
		finally 
		{
			try 
			{
				if(commandOutput != null) 
				{
					commandOutput.close();
				}
			} 
			catch (Exception e) 
			{
				LogWriter.GENERAL.log(Level.WARNING,"Exception : ",e );
			}	
		}
		LogWriter.GENERAL.log(Level.INFO,"---------------------- End of Execute command -------------------------");
		return output;
	}


	/**
	 * Connects without retry, so it never starts a server just to stop it. If PING answers, it
	 * waits 3 seconds, logs CLIENT LIST and sends SHUTDOWN; errors are logged and the client is
	 * closed.
	 */
	public static void shutdownServer()
	{
		LogWriter.GENERAL.log(Level.INFO,"Get Client List before shutting down" );
		Jedis jedis = null;
		try
		{
			if(!bit32ProdArchitecture)
			{
				resetCurrCount();
				jedis = getJedisConnection(false);
			}
			try {
				if(jedis !=null && jedis.ping().equalsIgnoreCase("PONG"))
				{
					Thread.sleep(3000);
					String clientList = jedis.clientList();
					LogWriter.GENERAL.log(Level.INFO,"CLIENT LIST BEFORE SHUTDOWN  :" + clientList);
					jedis.shutdown();
					LogWriter.GENERAL.log(Level.INFO,"REDIS SEVER IS SUCCESSFULLY SHUTDOWN ");
					LogWriter.GENERAL.log(Level.FINE,"REDIS SEVER SHUTDOWN FLAG IS SET" );
				}
			}
			catch (Exception e) {
				LogWriter.GENERAL.info("Exception while shutting down redis server: " + e.getMessage());
			}
		}

		catch (Exception e)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Exception while shutting down redis server",e);

		}
		finally 
		{
			if(jedis !=null)
			{
				jedis.close();
			}

		}
	}

	/**
	 * Returns true only when a client can be opened and PING replies PONG; every failure path
	 * returns false, with the log message chosen by the cause.
	 */
	public static boolean checkRedisConnection()
	{
		boolean isJedisRunning = false;
		Jedis jedis = null;
		try
		{
			if(!bit32ProdArchitecture)
			{
				jedis = RedisUtil.getJedisConnection(false);
			}
			if(jedis!=null)
			{ 
				try {
					String result = jedis.ping();
					if(result.equalsIgnoreCase("PONG"))
					{ 
						isJedisRunning = true;
					}
				}
				catch (Exception e) {
					LogWriter.GENERAL.info("Exception while checking redis connection: " + e.getMessage());

				}

			}

		}
		catch (JedisConnectionException e)
		{
			// Only for the log: tasklist is consulted to tell whether the process exists even
			// though it does not answer.
			LogWriter.GENERAL.log(Level.INFO,"Jedis Process is not running");
			try {
				boolean isRedisRunning = isProcessRunning(REDIS_EXE_FILENAME);
				LogWriter.GENERAL.log(Level.WARNING,"Redis Server Running (checking tasklist ) :" + isRedisRunning);

			}
			catch (Exception exp) {
				LogWriter.GENERAL.log(Level.WARNING,"Jedis Connection Exception while checking redis process from tasklist",exp);

			}

		}
		catch (JedisDataException e)
		{
			// Redis answers with this LOADING error while it reads its dataset at start-up, so it
			// is logged at INFO; the result is still false and jedisStatus keeps polling.
			if(e.getMessage().equalsIgnoreCase("LOADING Redis is loading the dataset in memory"))
			{
				LogWriter.GENERAL.log(Level.INFO,"Jedis is loading data into memory");
			}
			else
			{
				LogWriter.GENERAL.log(Level.WARNING,"Jedis Data Exception while checking redis connection",e);
			}

		}
		catch (Exception e) {
			LogWriter.GENERAL.log(Level.WARNING,"Exception while checking redis connection",e);
		}
		finally {
			if(jedis !=null)
			{
				jedis.close();
			}
		}
		return isJedisRunning;

	}



	/**
	 * Callers that pass retry true call this first, so each top-level request gets a fresh budget
	 * of retryCount restarts.
	 */
	public static void resetCurrCount()
	{
		try
		{
			currCount = 0;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Sets requirepass on the server to the fixed password string and authenticates with it. It
	 * then records redis.password=true in the settings file and sets isPasswordSet, so later
	 * clients send AUTH directly. If the server already demands a password, CONFIG SET fails with
	 * NOAUTH and only authentication is tried.
	 */
	private static void setRedisPassword(Jedis jedis) {
		try
		{
			LogWriter.GENERAL.log(Level.INFO,"Inside RedisUtil.setRedisPassword()");
			jedis.configSet("requirepass", "REDIS_PASSWORD_PLACEHOLDER");

			jedis.auth("REDIS_PASSWORD_PLACEHOLDER");

			Properties props = new Properties();
			props.setProperty("redis.password", "true");
			storeProperRedisProperties(props);
			isPasswordSet = true;
		}

		catch (Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			if (e.getMessage().contains("NOAUTH Authentication required")) {

				authenticateRedisPassword(jedis);
			}


		}
	}

	/**
	 * Sends AUTH with the fixed password string; the settings file and isPasswordSet are updated
	 * only on success, and failures are logged.
	 */
	private static void authenticateRedisPassword(Jedis jedis) {

		try {

			jedis.auth("REDIS_PASSWORD_PLACEHOLDER");

			Properties props = new Properties();
			props.setProperty("redis.password", "true");
			storeProperRedisProperties(props);
			isPasswordSet = true;
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
	}

	/**
	 * Joins the values with '#'; for example ("user", "42") gives "user#42".
	 */
	public static String getHashCaseString(String... values) {
		return String.join("#", values);
	}
	/**
	 * Opens a client to localhost on the static port and authenticates it, setting the password
	 * first when isPasswordSet is false. The returned client may be unusable if every step failed;
	 * callers close it.
	 */
	public static Jedis getJedisConnection(Boolean retry)
	{
		Jedis jedis = null;

		try {


			jedis = new Jedis("localhost",port);

			if(isPasswordSet)
			{

				jedis.auth("REDIS_PASSWORD_PLACEHOLDER");			}
			else
			{
				setRedisPassword(jedis);
			}

		}
		catch (Exception e) {
			LogWriter.GENERAL.warning("Exception while getting Redis Connection :"+e.getMessage());
			// The error text picks the repair. NOAUTH means the server wants a password this
			// client has not sent. "no password is set" means the server has none, so it is set
			// now. Other errors on a 64-bit build with retry allowed lead to a server restart and
			// another attempt.
			if (e.getMessage().contains("NOAUTH Authentication required")) {

				authenticateRedisPassword(jedis);
			}
			else if (e.getMessage().contains("Client sent AUTH, but no password is set")) {
				setRedisPassword(jedis);
			}
			else if(!CommonUtil.getBuildArchitecture().equalsIgnoreCase("32") && retry && currCount<retryCount)
			{
				// currCount bounds the recursion below: with retryCount 3, the server is
				// re-initialised and restarted at most three times per chain before the last
				// client is returned. When checkServerStatus still sees a healthy server, no
				// restart or retry happens.
				currCount++;

				if(!checkServerStatus())
				{
					LogWriter.GENERAL.log(Level.WARNING,"Check if redis server is running, else start the server" );
					initializeRedisConfigurations();
					startServer();
					jedis=getJedisConnection(retry);

				}
			}

		}
		return jedis;
	}


	/**
	 * Starts from 6379 and replaces it with redis.port from the settings file; a missing or
	 * non-numeric value throws in parseInt and leaves 6379. The result is also stored in the
	 * static port field.
	 */
	public static int getRedisPort() {

		port = Integer.parseInt("6379");
		try {
			Properties rProps = getRedisServerProperties();
			if(rProps!=null) {
				port = Integer.parseInt(rProps.getProperty("redis.port"));}

		} 
		catch(Exception e) {
			LogWriter.GENERAL.log(Level.WARNING, "Exception while checking redis connection",e);
		}
		return port;
	}

	/**
	 * Reads the settings file under server.home; a missing file or unset server.home yields empty
	 * Properties rather than null.
	 */
	public static Properties getRedisServerProperties() 
	{
		Properties redisProps = new Properties();
		try 
		{
			String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
			String confFile = serverHome + File.separator + REDIS_SETTINGS_CONF_FILE;
			redisProps = getProperties(confFile);
		} 
		catch (Exception e) 
		{
			LogWriter.GENERAL.log(Level.SEVERE, "Caught exception while getting redis properties : " + e);
		}
		return redisProps;
	}


	/**
	 * Returns an empty set when the file does not exist; a load error is logged and whatever was
	 * loaded is returned.
	 */
	public static Properties getProperties(String confFileName) {
		Properties props  = new Properties();
		FileInputStream fis = null;
		try
		{
			if (new File(confFileName).exists()) 
			{
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}
		}
		catch(Exception e)
		{
			LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: ",e);
		}
		finally
		{
			try
			{
				if(fis != null) fis.close();
			}
			catch(Exception e)
			{
				LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: ", e);
			}
		}
		return props;
	}



	/**
	 * Lists Windows tasks with tasklist.exe and reports true only when one line contains both
	 * processName and the stored REDIS_PID. With no PID recorded, it returns false without
	 * checking names.
	 */
	private static boolean isProcessRunning(String processName) throws IOException, InterruptedException
	{

		ProcessBuilder processBuilder = new ProcessBuilder("tasklist.exe");

		Process process = processBuilder.start();
		BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String result = "" ;

		String str = buf.readLine();
		while(str != null)
		{
			result += str +"\n";
			str = buf.readLine();
		}

		String [] tasks = result.split("\n");

		String redisPid  = GeneralUtil.getSysParams("REDIS_PID");
		if(!redisPid.equals("")) {
			for(String task : tasks)
			{
				if(task.contains(processName) && task.contains(redisPid))
				{
					LogWriter.GENERAL.log(Level.FINE,"Process is Running ");
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}

}
