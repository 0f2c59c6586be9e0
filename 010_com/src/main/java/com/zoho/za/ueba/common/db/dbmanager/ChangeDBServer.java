/*
 * Reads, tests and rewrites the connection settings used to move the product between PostgreSQL,
 * MSSQL and MySQL. The settings are Properties files under server.home/conf. The detail getters
 * parse their JDBC url back into host, port, instance and database with two patterns.
 * getUpdatedDBParams builds the url for a server type and, for any database other than that type's
 * maintenance database, keeps the result in the singleton's destDBParams. postMigrationTasks reads
 * that field, so it needs getUpdatedDBParams to have been called for the destination earlier in
 * the same process. Server checks and database creation connect to the maintenance database, since
 * the target may not exist yet.
 */
package com.zoho.za.ueba.common.db.dbmanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.dbmanager.dbchange.ChangeDBUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Back end of the Change DB tool ({@link ChangeDBServerGUI}). The database in use is described by
 * conf/database_params.conf (url, username, password, DBName = postgres, mssql or mysql); the settings of each server
 * type used so far are kept in conf/database_params_&lt;type&gt;.conf, so the tool can offer them again.
 * Messages returned are keys of the ChangeDB resource bundle unless said otherwise.
 */
public class ChangeDBServer {

	/**
	 * Eagerly created singleton; static methods reach destDBParams through this field.
	 */
	private static final ChangeDBServer INSTANCE = new ChangeDBServer();

	private static final String CONF_FILE = "database_params.conf";
	private static final Pattern URL_PATTERN = Pattern.compile("jdbc:(postgresql|mysql)://([^:/;?]+)(?::(\\d+))?/([^?;]*).*");
	private static final Pattern MSSQL_URL_PATTERN = Pattern.compile("jdbc:sqlserver://([^:;\\\\]+)(?:\\\\([^:;]+))?(?::(\\d+))?(.*)");
	/**
	 * The name is concatenated into CREATE DATABASE, so only plain identifiers of a letter or
	 * underscore, then letters, digits or underscores, are accepted.
	 */
	private static final Pattern DB_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Success values that callers compare against; the other results are bundle keys or plain
	 * messages, as each method says.
	 */
	private static final String RUNNING = "yes";
	private static final String BCP_OK = "BCP OK";

	/** settings of the database migrated to by this run of the tool */
	private Properties destDBParams;

	private ChangeDBServer() {
	}

	public static ChangeDBServer getInstance() {
		return INSTANCE;
	}

	/** postgres, mssql or mysql */
	public static String getActiveDB() {
		// A missing conf file falls back to the persistence defaults, and an unrecognised url
		// counts as postgres.
		return serverType(readParams(confFile(CONF_FILE)));
	}

	/** the bundled (PostgreSQL) database: DB_SERVER_TYPE, DB_SERVER_NAME, HOST_NAME, PORT (Long), DB_NAME, USERNAME */
	public static HashMap getInbuildDBDetails() {
		// When another type is active, the saved postgres file is used, or the defaults when none
		// was saved.
		Properties params = readParams(confFile(CONF_FILE));
		if(!"postgres".equals(serverType(params))) {
			File saved = confFile("database_params_postgres.conf");
			params = saved.isFile() ? readParams(saved) : PersistenceInitializer.getDefaultDBProps();
		}
		HashMap<String, Object> details = new HashMap<>();
		details.put("DB_SERVER_TYPE", "PostgreSQL Server");
		details.put("DB_SERVER_NAME", "postgres");
		Matcher matcher = URL_PATTERN.matcher(params.getProperty("url", ""));
		boolean matches = matcher.matches();
		details.put("HOST_NAME", matches ? matcher.group(2) : "localhost");
		// A url that does not match gives localhost, 5432 and an empty name; a matching url
		// without a port still gives 5432.
		details.put("PORT", matches && matcher.group(3) != null ? Long.valueOf(matcher.group(3)) : Long.valueOf(5432));
		details.put("DB_NAME", matches ? matcher.group(4) : "");
		details.put("USERNAME", params.getProperty("username", ""));
		return details;
	}

	/** last settings of that server type: HOST, PORT, DATABASE, USERNAME, INSTANCE (empty when never used) */
	public static HashMap getDBDetails(String dbType) {
		// MSSQL is tried first because URL_PATTERN rejects its ;-style url. A MySQL or PostgreSQL
		// url without a port gives an empty PORT, whereas MSSQL gives 1433. An absent or
		// unparsable url gives localhost and the type's default port, and INSTANCE is then not
		// set.
		Properties params = getDBSettings(dbType);
		HashMap<String, String> details = new HashMap<>();
		String url = params.getProperty("url", "");
		Matcher mssql = MSSQL_URL_PATTERN.matcher(url);
		Matcher other = URL_PATTERN.matcher(url);
		if(mssql.matches()) {
			details.put("HOST", mssql.group(1));
			details.put("INSTANCE", mssql.group(2) == null ? "" : mssql.group(2));
			details.put("PORT", mssql.group(3) == null ? "1433" : mssql.group(3));
			// Example: ";databaseName=appdb" gives appdb.
			details.put("DATABASE", urlProperty(mssql.group(4), "databaseName"));
		}
		else if(other.matches()) {
			details.put("HOST", other.group(2));
			details.put("PORT", other.group(3) == null ? "" : other.group(3));
			details.put("DATABASE", other.group(4));
		}
		else {
			details.put("HOST", "localhost");
			details.put("PORT", "mssql".equals(dbType) ? "1433" : "mysql".equals(dbType) ? "3306" : "5432");
			details.put("DATABASE", "");
		}
		details.put("USERNAME", params.getProperty("username", ""));
		return details;
	}

	/** whether the MSSQL settings use Windows authentication */
	public static boolean isWinAuthType() {
		// Example: a url ending ;integratedSecurity=TRUE gives true; an absent property gives
		// false.
		String url = getDBSettings("mssql").getProperty("url", "");
		return "true".equalsIgnoreCase(urlProperty(url, "integratedSecurity"));
	}

	/**
	 * Live settings when that type is active, else its saved file, else empty Properties, so
	 * callers then see no url.
	 */
	private static Properties getDBSettings(String dbType) {
		Properties params = readParams(confFile(CONF_FILE));
		if(dbType.equals(serverType(params))) {
			return params;
		}
		File saved = confFile("database_params_" + dbType + ".conf");
		return saved.isFile() ? readParams(saved) : new Properties();
	}

	/** "yes" when the server accepts the credentials, else the key of the reason */
	public static String isDBServerRunning(String dbType, String host, String port, boolean isWinAuth, String user, String pwd, String instance) {
		// Connects to the maintenance database, so a server without the product database still
		// passes, and destDBParams stays unchanged. The test connection is closed at once.
		try(Connection connection = connect(getUpdatedDBParams(dbType, host, port, maintenanceDB(dbType), isWinAuth, user, pwd, instance))) {
			return RUNNING;
		} catch (SQLException e) {
			ChangeDBUtil.logger("Connection to the " + dbType + " server " + host + ":" + port + " failed: " + e);
			return failureKey(e);
		}
	}

	/**
	 * Creates the database. Messages (not keys): "Successfully Executed", "Database &lt;name&gt; already exist" or the error.
	 */
	public static String createDB(String dbType, String host, String port, String dbName, boolean isWinAuth, String user, String pwd, String instance) {
		// Checked before connecting, so a rejected name never reaches the server.
		if(!DB_NAME_PATTERN.matcher(dbName).matches()) {
			return "Invalid database name " + dbName;
		}
		String existsQuery = "mssql".equals(dbType) ? "SELECT 1 FROM sys.databases WHERE name = ?"
				: "mysql".equals(dbType) ? "SELECT 1 FROM information_schema.schemata WHERE schema_name = ?"
				: "SELECT 1 FROM pg_database WHERE datname = ?";
		try(Connection connection = connect(getUpdatedDBParams(dbType, host, port, maintenanceDB(dbType), isWinAuth, user, pwd, instance))) {
			try(PreparedStatement stmt = connection.prepareStatement(existsQuery)) {
				// PostgreSQL folds an unquoted name in CREATE DATABASE to lower case, so AppDB is
				// looked up as appdb.
				stmt.setString(1, "postgres".equals(dbType) ? dbName.toLowerCase() : dbName);
				try(ResultSet rs = stmt.executeQuery()) {
					if(rs.next()) {
						return "Database " + dbName + " already exist";
					}
				}
			}
			// A database name cannot be a bind parameter, so the validated name is concatenated.
			try(Statement stmt = connection.createStatement()) {
				stmt.execute("CREATE DATABASE " + dbName);
			}
			ChangeDBUtil.logger("Database " + dbName + " created in the " + dbType + " server " + host);
			return "Successfully Executed";
		} catch (SQLException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// Returns the driver's message text, not a bundle key.
			return e.getMessage();
		}
	}

	/** connection settings (url, username, password, DBName) of a database; remembered as the destination of the migration */
	public static Properties getUpdatedDBParams(String dbType, String host, String port, String dbName, boolean isWinAuth, String user, String pwd, String instance) {
		Properties params = new Properties();
		String url;
		if("mssql".equals(dbType)) {
			String server = host + (instance != null && !instance.isEmpty() ? "\\" + instance : "");
			url = "jdbc:sqlserver://" + server + (port != null && !port.isEmpty() ? ":" + port : "") + ";databaseName=" + dbName
					+ (isWinAuth ? ";integratedSecurity=true" : "");
		}
		else if("mysql".equals(dbType)) {
			url = "jdbc:mysql://" + host + ":" + port + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
		}
		else {
			url = "jdbc:postgresql://" + host + ":" + port + "/" + dbName;
		}
		params.setProperty("url", url);
		// Windows authentication blanks the credentials, and null becomes empty because Properties
		// rejects null values.
		params.setProperty("username", isWinAuth || user == null ? "" : user);
		params.setProperty("password", isWinAuth || pwd == null ? "" : pwd);
		params.setProperty("DBName", dbType);
		// Only a non-maintenance database is remembered, so server checks and createDB do not
		// replace the migration destination.
		if(!maintenanceDB(dbType).equals(dbName)) {
			INSTANCE.destDBParams = params;
		}
		return params;
	}

	/** the bcp utility the MSSQL bulk copy needs is installed: "BCP OK", else the key of the missing part */
	public static String checkBCPFiles() {
		try {
			// bcp is found through the PATH; stderr is merged so that one drain empties both
			// streams.
			Process process = new ProcessBuilder("bcp", "-v").redirectErrorStream(true).start();
			// Reads until bcp closes its output, so the 30-second wait that follows only bounds
			// the exit after that.
			drain(process.getInputStream());
			if(process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) {
				return BCP_OK;
			}
		} catch (Exception e) {
			ChangeDBUtil.logger("bcp not found: " + e);
		}
		return "ueba.changedb.alert.install_sql_native_client_and_bcp_utility";
	}

	/** bcp can query the server with these credentials: "BCP OK", else the output of bcp */
	public static String checkBCPQuery(String host, boolean isWinAuth, String user, String pwd, String instance) {
		File out = null;
		try {
			// queryout needs a file for the one-row result; finally deletes it on every path.
			out = File.createTempFile("bcpcheck", ".txt");
			String server = host + (instance != null && !instance.isEmpty() ? "\\" + instance : "");
			// -T uses Windows authentication; otherwise -U and -P pass the credentials.
			ProcessBuilder builder = isWinAuth ? new ProcessBuilder("bcp", "SELECT 1", "queryout", out.getPath(), "-c", "-S", server, "-T")
					: new ProcessBuilder("bcp", "SELECT 1", "queryout", out.getPath(), "-c", "-S", server, "-U", user, "-P", pwd);
			Process process = builder.redirectErrorStream(true).start();
			String output = drain(process.getInputStream());
			if(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) {
				return BCP_OK;
			}
			// Non-zero exit or timeout returns bcp's own output, not a bundle key.
			return output.trim().isEmpty() ? "bcp could not query the server " + server : output.trim();
		} catch (Exception e) {
			return "bcp could not be run: " + e.getMessage();
		} finally {
			if(out != null) {
				out.delete();
			}
		}
	}

	/**
	 * Makes the database the one the product uses: the present settings are kept as database_params_&lt;type&gt;.conf,
	 * the new ones written to database_params.conf (and database_params_&lt;new type&gt;.conf).
	 */
	public void updateDBConfigFile(String dbType, String host, String port, String dbName, boolean isWinAuth, String user, String pwd, Properties params, String instance) throws Exception {
		// Given params take precedence, and the other arguments then only supply dbType.
		Properties newParams = params != null ? params : getUpdatedDBParams(dbType, host, port, dbName, isWinAuth, user, pwd, instance);
		Properties current = readParams(confFile(CONF_FILE));
		// The current settings are saved under their own type before database_params.conf is
		// replaced. When the current and new types are equal, the next step overwrites this save
		// with the new settings.
		writeParams(confFile("database_params_" + serverType(current) + ".conf"), current);
		writeParams(confFile("database_params_" + dbType + ".conf"), newParams);
		writeParams(confFile(CONF_FILE), newParams);
		ChangeDBUtil.logger("Database settings changed to " + dbType + " " + newParams.getProperty("url"));
	}

	/** checks that every table reached the new database with all its rows; throws when one did not */
	public void postMigrationTasks() throws Exception {
		// destDBParams is set only by getUpdatedDBParams for a non-maintenance database.
		if(destDBParams == null) {
			throw new IllegalStateException("No migration destination");
		}
		StringBuilder mismatches = new StringBuilder();
		// The source is the product's current connection; the destination is a direct JDBC
		// connection with the remembered settings. Both are closed after the loop.
		try(Connection source = RelationalAPI.getInstance().getConnection(); Connection dest = connect(destDBParams)) {
			for(TableDefinition table : MetaDataUtil.getTableDefinitions()) {
				// The source name goes through SQLGenerator.ident; the destination query uses the
				// plain table name.
				long sourceCount = count(source, SQLGenerator.ident(table.getTableName()));
				long destCount = count(dest, table.getTableName());
				// All mismatches are collected so one exception lists them, e.g. " Events (120 /
				// 118)" for source and destination counts.
				if(sourceCount != destCount) {
					mismatches.append(' ').append(table.getTableName()).append(" (").append(sourceCount).append(" / ").append(destCount).append(')');
				}
			}
		}
		if(mismatches.length() > 0) {
			throw new Exception("Rows missing after the migration in:" + mismatches);
		}
		ChangeDBUtil.logger("All tables migrated completely");
	}

	private static long count(Connection connection, String table) throws SQLException {
		try(Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
			// COUNT(*) yields one row, so the result of next() is not checked.
			rs.next();
			return rs.getLong(1);
		}
	}

	private static Connection connect(Properties params) throws SQLException {
		// The login timeout is JVM-wide in DriverManager, so it also holds for later DriverManager
		// connections in the process.
		DriverManager.setLoginTimeout(15);
		return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
	}

	private static String failureKey(SQLException e) {
		String state = e.getSQLState() == null ? "" : e.getSQLState();
		// DriverManager reports "No suitable driver" when no loaded driver accepts the url.
		if(e.getMessage() != null && e.getMessage().startsWith("No suitable driver")) {
			return "ueba.changedb.alert.jdbc_driver_not_found";
		}
		// SQLState class 28 is invalid authorization; 18456 is SQL Server's and 1045 MySQL's
		// login-failure code.
		if(state.startsWith("28") || e.getErrorCode() == 18456 || e.getErrorCode() == 1045) {
			return "ueba.changedb.alert.invalid_username_or_password";
		}
		return "ueba.changedb.alert.unable_to_connect_db_server";
	}

	/** the database every server of that type has, to connect to before the product database exists */
	private static String maintenanceDB(String dbType) {
		// Any type other than mssql or mysql maps to postgres.
		return "mssql".equals(dbType) ? "master" : "mysql".equals(dbType) ? "mysql" : "postgres";
	}

	private static String serverType(Properties params) {
		// DBName decides when it names one of the three types in any case or spacing. Otherwise
		// the url prefix decides: jTDS counts as MSSQL, and anything else, including an empty url,
		// is postgres.
		String dbName = params.getProperty("DBName", "").trim().toLowerCase();
		if(dbName.equals("postgres") || dbName.equals("mssql") || dbName.equals("mysql")) {
			return dbName;
		}
		String url = params.getProperty("url", "");
		return url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds") ? "mssql" : url.startsWith("jdbc:mysql") ? "mysql" : "postgres";
	}

	private static String urlProperty(String url, String key) {
		// Returns the trimmed value of the first part whose name equals key in any case; a part
		// starting with '=' is skipped. A missing key gives empty text.
		for(String part : url.split(";")) {
			int index = part.indexOf('=');
			if(index > 0 && part.substring(0, index).trim().equalsIgnoreCase(key)) {
				return part.substring(index + 1).trim();
			}
		}
		return "";
	}

	private static File confFile(String name) {
		// Relative to the server.home property, or the working directory when that is unset.
		return new File(System.getProperty("server.home", ".") + File.separator + "conf", name);
	}

	private static Properties readParams(File file) {
		// A missing file gives the persistence defaults, not empty settings. A read failure is
		// logged and whatever was loaded is returned.
		if(!file.isFile()) {
			return PersistenceInitializer.getDefaultDBProps();
		}
		Properties params = new Properties();
		try(InputStream in = new FileInputStream(file)) {
			params.load(in);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return params;
	}

	private static void writeParams(File file, Properties params) throws Exception {
		// Creates conf when absent; the file is then fully replaced.
		file.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(file)) {
			params.store(out, "Database settings");
		}
	}

	private static String drain(InputStream in) throws Exception {
		StringBuilder output = new StringBuilder();
		byte[] buffer = new byte[4096];
		int read;
		// Blocks until end of stream, i.e. until the process closes its output; bytes are decoded
		// with the platform charset.
		while((read = in.read(buffer)) != -1) {
			output.append(new String(buffer, 0, read));
		}
		return output.toString();
	}
}
