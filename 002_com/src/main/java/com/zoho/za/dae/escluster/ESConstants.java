/*
 * Holds the shared constants for managing the ES search cluster: database table names, file paths
 * under the product folder, operation and setting names, dotted message keys for the UI and alert
 * mails, and fixed fragments of command and OS output. The nested ErrorCodes enum pairs each
 * failure kind with its message key through getErrorMessage. Every path constant is built once,
 * when this class first initializes, from static folder fields of DAEUtils, so each keeps whatever
 * value that field held at that moment. Two fields are mutable statics shared across the whole
 * process: the shard count, reached through its getter and setter, and the JVM options path.
 */
package com.zoho.za.dae.escluster;

import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;

public class ESConstants
{
	/**
	 * The three table names stay private and are reached only through the getters further down, so
	 * renaming a table means changing just its value here.
	 */
	private static final String ESNODE_DETAILS_TABLE = "ESNodesDetails";
	private static final String ESCLUSTER_SETTINGS_TABLE = "ESClusterSettings";
	private static final String COMPONENT_DETAILS_TABLE = "ESComponentDetails";
	public static final String ADSPRODUCTPARAMS = "ADSPRODUCTPARAMS";
	/**
	 * This String shares its name with the enum constant ErrorCodes.INSUFFICIENTSPACE. Inside the
	 * enum body the bare name means the constant. Elsewhere in this class it means this text, so
	 * the constant must be written qualified.
	 */
	public static final String INSUFFICIENTSPACE = "Insufficient disk space";
	public static final String UNBUNDLE_FILENAME = "Unbundle.xml";
	public static final String BUNDLE_FILENAME = "Bundled.xml";
	public static final String LINUX_NOT_SUPPORTED = "ads.admin.serchenginemgmt.display.linuxnotsupported";
	public static final String PATH_REPO = "path.repo";
	public static final String PATH_DATA = "path.data";
	
	
	/**
	 * Each constant names one failure kind, and getErrorMessage turns it into the message key
	 * shown to the user. A constant added here needs a matching case there, or it maps to null.
	 */
	public enum ErrorCodes
	{
		ERROR_STOPING_SERVICE_INVALID_JAVAHOME,ERROR_REMOVING_DATA,ERROR_BUILDING_CONGIGFILE,ERROR_BUILDING_JVMCONGIGFILE,ERROR_COPYINGFILES,ERROR_DISPLAY_INVALID_DIR,
		ERROR_COPYINGFILES_INVALID_DIR,ERROR_COPYING_CONFIGFILES,ERROR_COPYING_JVMCONFIGFILES,ERROR_STARTING_SERVICE_INSUFFICIENTHEAP,ERROR_COPYING_JREFILES,
		ERROR_INSTALLING_SERVICE,ERROR_INVALID_JAVAHOME,ERROR_STARTING_SERVICE,ERROR_STARTING_SERVICE_RESTART,ERROR_STOPING_SERVICE,ERROR_DELETING_NODE,
		ERROR_DELETE_DATABASE,ERROR_REMOVING_FROM_INTEGRATION,ERROR_ADDING_TODATABASE,ERROR_COPYING_NEWLOCATION,ERROR_CHANGING_DIR,ERROR_BUILDING_LOCALCONFIG_FILE,
		AUTHENTICATION_FAILED,FAILED_INSTALLING_NEWLOCATION,FAILED_STARTING_NEWLOCATION,FAILED_APPLY_SETTINGS,HOST_NOT_REACHABLE,
		LOCALHOST_NOT_ALLOWED,PORT_NOT_AVAILABLE,UNKNOWN_NODE,JRE_NOTCOMPATIBLE,ACCESSDENIEDFORDIR,ALERTNOTSET,FAILED_TO_ACCESS,DUPLICATE_HOST,ALREADY_UNASSIGNEDSHARDS_PRESENT,
		NOT_ENOUGH_SPACE_LOG360,NOT_ENOUGH_SPACE_LOG360_COPYDATA,NOT_ENOUGH_SPACE_MASTER,NOT_ENOUGH_SPACE_ANY_NODE,SIZEDETAILS_NOT_AVAILABLE,NOT_ENOUGH_SPACE_FOR_REPLICA,INSUFFICIENTSPACE,
		FAILED_TO_CONNECT,SERVICE_MARKED_FOR_DELETION,FILES_PRESENT_ALREADY,REMOTE_ES_NOT_CONNECTED;
		
		/**
		 * Maps a code to its dotted message key through a plain switch, for example
		 * ERROR_INVALID_JAVAHOME to the key ending in failed_invalidjavahome_retry. Each constant
		 * declared above has its own case, so the trailing return of null is reached only by a
		 * constant added without one. A null argument throws NullPointerException at the switch,
		 * because switching on an enum dereferences the value before any case is tested.
		 */
		public static String getErrorMessage(ErrorCodes errorCode)
		{
			switch (errorCode)
			{
			case ERROR_STOPING_SERVICE_INVALID_JAVAHOME:
				return "ads.admin.serchenginemgmt.display.failed_errorstoppingESservice_invalidjavahome_retry";
			case ERROR_REMOVING_DATA:
				return "ads.admin.serchenginemgmt.display.failed.removing.data_troubleshoot";
			case ERROR_BUILDING_CONGIGFILE:
				return "ads.admin.serchenginemgmt.display.failed_errorinbuildingconfigfile";
			case ERROR_BUILDING_JVMCONGIGFILE:
				return "ads.admin.serchenginemgmt.display.failed_errorinbuildingjvmconfigfile";
			case ERROR_COPYINGFILES:
				return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_retry";
			case ERROR_DISPLAY_INVALID_DIR:
				return "ads.admin.serchenginemgmt.display.failed_errorcopyingfolder_invalid_dir";
			case ERROR_COPYINGFILES_INVALID_DIR:
				return "ads.admin.serchenginemgmt.display.invalid_dir";
			case ERROR_COPYING_CONFIGFILES:
				return "ads.admin.serchenginemgmt.display.failed_errorcopyingconfigfile_retry";
			case ERROR_COPYING_JVMCONFIGFILES:
				return "ads.admin.serchenginemgmt.display.failed_errorcopyingjvmconfigfile";
			case ERROR_STARTING_SERVICE_INSUFFICIENTHEAP:
				return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry_insufficientheap";
			case ERROR_COPYING_JREFILES:
				return "ads.admin.serchenginemgmt.display.failed_errorcopyingjrefolder_retry";
			case ERROR_INSTALLING_SERVICE:
				return "ads.admin.serchenginemgmt.display.failed_errorinstallingESservice_retry";
			case ERROR_INVALID_JAVAHOME:
				return "ads.admin.serchenginemgmt.display.failed_invalidjavahome_retry";
			case ERROR_STARTING_SERVICE:
				return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_retry";
			case ERROR_STARTING_SERVICE_RESTART:
				return "ads.admin.serchenginemgmt.display.failed_errorstartingservice_restart";
			case ERROR_STOPING_SERVICE:
				return "ads.admin.serchenginemgmt.display.failed_errorstopingservice";
			case ERROR_DELETING_NODE:
				return "ads.admin.serchenginemgmt.display.failed_errordeleteingnode";
			case ERROR_DELETE_DATABASE:
				return "ads.admin.serchenginemgmt.display.failed_errordeleteingnodefromdatabase";
			case ERROR_REMOVING_FROM_INTEGRATION:
				return "ads.admin.serchenginemgmt.display.failed_to_remove_from_integration";
			case ERROR_ADDING_TODATABASE:
				return "ads.admin.serchenginemgmt.display.failed_errorAddingtoDatabase_retry";
			case ERROR_COPYING_NEWLOCATION:
				return "ads.admin.serchenginemgmt.display.failed_errorincopyingfilesnewloc";
			case ERROR_CHANGING_DIR:
				return "ads.admin.serchenginemgmt.display.failed_errorchangingDir";
			case ERROR_BUILDING_LOCALCONFIG_FILE:
				return "ads.admin.serchenginemgmt.display.failed_errorinbuildingLocalconfigfile";
			case ALERTNOTSET:
				return "ads.admin.serchenginemgmt.display.alert_not_activated";
			case AUTHENTICATION_FAILED:
				return "ads.admin.serchenginemgmt.display.failed_authenticationfailed";
			case FAILED_INSTALLING_NEWLOCATION:
				return "ads.admin.serchenginemgmt.display.error_failedtoinstallESinNewLocation";
			case FAILED_STARTING_NEWLOCATION:
				return "ads.admin.serchenginemgmt.display.error_failedtostartESinNewLocation";
			case FAILED_APPLY_SETTINGS:
				return "ads.admin.serchenginemgmt.display.failedtoapplysettings";
			case HOST_NOT_REACHABLE:
				return "ads.admin.serchenginemgmt.display.hostNotReachable";
			case LOCALHOST_NOT_ALLOWED:
				return "ads.admin.serchenginemgmt.display.enterhost_notLocalhost";
			case PORT_NOT_AVAILABLE:
				return "ads.admin.serchenginemgmt.display.failed_portnotavailable";
			case UNKNOWN_NODE:
				return "ads.admin.serchenginemgmt.display.unknownnode";
			case JRE_NOTCOMPATIBLE:
				return "ads.admin.serchenginemgmt.display.failed_javanotcompatible_retry";
			case ACCESSDENIEDFORDIR:
				return "ads.admin.serchenginemgmt.display.accessdeniedfordir";
			case FAILED_TO_ACCESS:
				return "ads.admin.serchenginemgmt.display.failedtoAccessMachine";
			case DUPLICATE_HOST:
				return "ads.admin.serchenginemgmt.display.failed.hostAlreadyAdded";
			case ALREADY_UNASSIGNEDSHARDS_PRESENT:
				return "ads.admin.serchenginemgmt.display.failed.unassignedShardsPresent";
			case NOT_ENOUGH_SPACE_ANY_NODE:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceAnyNode";
			case NOT_ENOUGH_SPACE_LOG360:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360";
			case NOT_ENOUGH_SPACE_LOG360_COPYDATA:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceLog360_CopyData";
			case NOT_ENOUGH_SPACE_MASTER:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceMaster";
			case SIZEDETAILS_NOT_AVAILABLE:
				return "ads.admin.serchenginemgmt.display.failed.sizeDetailsNotAvailable";
			case NOT_ENOUGH_SPACE_FOR_REPLICA:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceReplica";
			// Case labels in an enum switch always name constants of that enum, so this is
			// ErrorCodes.INSUFFICIENTSPACE, not the outer String of the same name.
			case INSUFFICIENTSPACE:
				return "ads.admin.serchenginemgmt.display.failed.notEnoughSpaceToCopy_retry";
			case FAILED_TO_CONNECT:
				return "ads.admin.serchenginemgmt.display.failed.didnotConnect_troubleshoot";
			// Likewise the enum constant. The outer String SERVICE_MARKED_FOR_DELETION holds the
			// service manager's message text, not a key.
			case SERVICE_MARKED_FOR_DELETION:
				return "ads.admin.serchenginemgmt.display.failed.installationFailed_serviceMarkedForDeletion_revert";
			case FILES_PRESENT_ALREADY:
				return "ads.admin.serchenginemgmt.display.failed.filespresentAlready";
			case REMOTE_ES_NOT_CONNECTED:
				return "ads.admin.serchenginemgmt.display.failed.remoteESNotConnected";
				
			}
			// Reached only by a constant that has no case above.
			return null;
		}
	}
	
	/**
	 * Evaluated once at class initialization. With product folder P this gives P/temp/jvm.options,
	 * and File.separator makes it a backslash on Windows.
	 */
	public static final String TEMPJVMOPTIONFILE = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp" + File.separator + "jvm.options";
	
	public static final String JRESOURCE = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "jre";
	
	/**
	 * Lives in the same temp folder as TEMPJVMOPTIONFILE and TEMPFOLDERLOC. All three are built
	 * from the same DAEUtils field, so they agree on that folder.
	 */
	public static final String CONFIGFILEPATH = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp" + File.separator + "elasticsearch.yml";
	
	/**
	 * Fragment of the Windows ping summary. The leading space is part of the value.
	 */
	public static final String ALL_PACKETS_RECEIVED = " Lost = 0";
	
	/**
	 * The leading comma and space stop a total loss from matching. In ", 100% packet loss" the
	 * characters before "0%" are "10", not ", ", so this fragment is not found there.
	 */
	public static final String ALL_PACKETS_RECEIVED_LINUX = ", 0% packet loss";
	
	/**
	 * Wording kept exactly as the OS prints it; any change in case or spelling makes it differ
	 * from that output.
	 */
	public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";
	
	public static final String DEVICE_NOT_READY = "The device is not ready";
	
	public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";
	
	public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";
	
	public static final String ES_IPCHANGED = "ES_IP_CHANGED";
	
	public static final String CONNECTION_REFUSED = "ads.admin.serchenginemgmt.display.failed.connectionRefused";
	
	public static final String REPLICA_NOT_ALLOWED = "ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed";
	
	/**
	 * The spaces at both ends are part of the value, so joining it to a path or to further
	 * arguments keeps the tokens apart. The -XshowSettings:properties flag lists the JVM's system
	 * properties, and -version makes the JVM exit after printing.
	 */
	public static final String JAVA_CHECK_WINDOWS = " java -XshowSettings:properties -version ";	

	/**
	 * Fragment of java -version output that names a server-class VM.
	 */
	public static final String JAVA_CHECK_WINDOWS_SERVER_VM = "Server VM";	

	public static final String DELETE_NOW = "DELETENOW";
	
	public static final String REMOVE_COMPONENT = "REMOVECOMPONENT";
	
	public static final String AUTH_FAILED = "Auth fail";
	
	public static final String FAILED = "Failed";
	
	public static final String REVERT = "REVERT";
	
	public static final String INDICIES = "indices";
	
	public static final String ES_USER = "elasticsearch";
	
	/**
	 * Unlike its neighbours this field is not final, so any code can reassign it at run time. It
	 * is built from DAEUtils.daEfolderPath rather than PRODUCT_FOLDER_PATH, so it can point under
	 * a different folder than TEMPJVMOPTIONFILE.
	 */
	public static String jvmconfigfilepath = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "jvm.options";
	
	public static final String BUNDLEDCONFFILE = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "bundled_products.conf";	
	
	public static final String TEMPFOLDERLOC = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "temp";
	
	public static final String PRODUCT_PROPERTIES_FILE_PATH = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "product.conf";
	
	public static final String SHARE_NAME = "snapshotShare";
	
	/**
	 * Getter for the private table name above.
	 */
	public static String getEsnodeDetailsTable() {
		return ESNODE_DETAILS_TABLE;
	}
	
	/**
	 * Getter for the private settings table name above.
	 */
	public static String getSettingsTablename() {
		return ESCLUSTER_SETTINGS_TABLE;
	}
	
	/**
	 * Getter for the private component details table name above.
	 */
	public static String getComponentDetailsTableName() {
		return COMPONENT_DETAILS_TABLE;
	}
	
	public static final String NOT_LOOKING_FOR_CORRECT_IP = "ads.admin.serchenginemgmt.display.failed.destination_not_looking_for_correct_ip_retry";
	
	public static final String WAITING_FOR_NODE = "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive";
	
	public static final String STARTING_SERVICE = "ads.admin.serchenginemgmt.display.loading_startingesservice";
	
	public static final String WAITING_TO_STOP = "ads.admin.serchenginemgmt.display.loading_waitingfornodetostop";
	
	public static final String STOPING_SERVICE = "ads.admin.serchenginemgmt.display.loading_stopingesservice";
	
	public static final String COPYING_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingesfolder";
	
	public static final String COPYING_JRE_FOLDER = "ads.admin.serchenginemgmt.display.loading_copyingjavafolder";
	
	public static final String COPYING_CONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingconfigfile";
	
	public static final String COPYING_JVMCONFIG_FILE = "ads.admin.serchenginemgmt.display.loading_copyingjvmconfigfile";
	
	public static final String REMOVED_DATA_FROM_NODE = "ads.admin.serchenginemgmt.display.data_removed";
	
	public static final String INSTALLING_SERVICE = "ads.admin.serchenginemgmt.display.loading_installingESservice";
	
	public static final String CHECKING_JRE = "ads.admin.serchenginemgmt.display.loading_checkingjava";
	
	public static final String CHANGING_PORT = "ads.admin.serchenginemgmt.display.loading_changingport";
	
	public static final String REMOVING_DATAFROM_NODE = "ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode";
	
	public static final String INACTIVE = "ads.admin.serchenginemgmt.display.inactive";
	
	public static final String ACTIVE = "ads.admin.serchenginemgmt.display.active";
	
	public static final String ACTIVE_MASTER = "ads.admin.serchenginemgmt.display.active.master";
	
	public static final String RESTARTING_ES = "ads.admin.serchenginemgmt.display.loading.restarting"; 
	
	public static final String INITIATED = "ads.admin.serchenginemgmt.display.initiated";

	public static final String RETRYING_INSTALLATION = "ads.admin.serchenginemgmt.display.loading_retrying_installation";
	
	/**
	 * Process-wide shard count, starting at 1. It is not final, so every reader sees the last
	 * value passed to setNumberOfshards.
	 */
	private static int numberOfshards = 1;

	/**
	 * Returns the current shared value, 1 until a setter call changes it.
	 */
	public static int getNumberOfshards() {
		return numberOfshards;
	}

	/**
	 * Stores the value as given, with no range check, so 0 or a negative count is kept and later
	 * returned by the getter. The write goes through the class name because the parameter hides
	 * the static field.
	 */
	public static void setNumberOfshards(int numberOfshards) {
		ESConstants.numberOfshards = numberOfshards;
	}
	
	public static final String JAVA_CHECK  = "java -version";
	
	public static final String HOSTNAME  = "hostname";
	
	public static final String UPDATING_CREDENTIALS = "ads.admin.serchenginemgmt.display.loading_updatingcredentials";
	
	public static final String LOADING_INITIATED = "ads.admin.serchenginemgmt.display.loading_initiated";
	
	public static final String NOTHING_CHANGED = "ads.admin.serchenginemgmt.display.nothingtochange";
	
	public static final String CREDENTIALSVERIFIED = "ads.admin.serchenginemgmt.display.credentials_verified";
	
	/**
	 * Windows command that prints the OS architecture, such as 64-bit, under a header line.
	 */
	public static final String WINDOWSARCHCOMMAND = "wmic os get osarchitecture";
	
	public static final String MAILNODEDOWNSUBJECT="ads.admin.serchenginemgmt.MAILNODEDOWNSUBJECT";
	
	public static final String MAILNODEDOWNMESSAGE="ads.admin.serchenginemgmt.MAILNODEDOWNMESSAGE";
	
	public static final String MAILSTORAGESUBJECT="ads.admin.serchenginemgmt.MAILSTORAGESUBJECT";
	
	public static final String MAILSTORAGEMESSAGE="ads.admin.serchenginemgmt.MAILSTORAGEMESSAGE";

	/**
	 * Subject key for mail about shared storage. The message body comes in two keys, PART1 and
	 * PART2.
	 */
	public static final String MAIL_SHARED_STORAGE_SUBJECT = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT"; //No I18N
	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART1 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1"; //No I18N  
	public static final String MAIL_SHARED_STORAGE_MESSAGE_PART2 = "ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2"; //No I18N  
	
	public static final String MAILNODEDOWNSUBJECT_ESNOTCONNECTED = "ads.admin.serchenginemgmt.display.esnotconnected.subject";
	
	public static final String MAILNODEDOWNMESSAGE_ESNOTCONNECTED = "ads.admin.serchenginemgmt.display.esnotconnected.body";	

	public static final String MAIL_ES_IP_CHANGE_MESSAGE = "ads.admin.serchenginemgmt.display.esipchange.body";	
	
	public static final String MAIL_ES_IP_CHANGE_SUBJECT = "ads.admin.serchenginemgmt.display.esipchange.subject";	
	
	public static final String INIT_FILENAME  = "initES.sh";
	
	public static final String ALERT_FOR_NODESTATUS = "alertForNodeStatus";
	
	public static final String ALERT_FOR_NODESTORAGE = "alertForNodeStorage";
	
	public static final String STORAGE_VALUE_ALERT = "StorageValueForAlert";
	
	/**
	 * The _all pattern covers every index at once.
	 */
	public static final String ALL_INDEX = "_all";
	
	public static final String ADD_NODE = "ADDNODE";
	
	public static final String DELETE = "DELETENODE";
	
	public static final String START = "STARTSERVER";
	
	public static final String STOP = "STOPSERVER";
	
	/**
	 * Unlike the upper-case operation names around it, this value is camel case, so it must be
	 * compared with that exact spelling.
	 */
	public static final String UPDATE_STATIC_SETTING = "updateStaticSetting";

	public static final String EDIT_CONFIGRATION = "EDITCONFIGURATION";
	
	public static final String RETRY = "RETRY";
	
	/**
	 * Error text printed by the Windows net command.
	 */
	public static final String SYSTEM53ERROR = "System error 53 has occurred";
	
	public static final String RESTART = "RESTART";
	
	public static final String SUCCESS = "Success";
	
	public static final String WRONGCREDENTIALS = "The user name or password is incorrect";
	
	/**
	 * Message the JVM prints when it cannot reserve its heap at startup.
	 */
	public static final String INSUFFICIENTHEAP = "Could not reserve enough space for object heap";
	
	/**
	 * Message the node's start script prints when it finds no java binary.
	 */
	public static final String INVALIDJAVAHOME = "Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";
	
	public static final String ACCESSDENIED = "Access is denied";
	
	public static final String INVALID_DIR = "No such file or directory";
	
	public static final String PATH_NOT_FOUND = "The system cannot find the path specified";
	
	public static final String DRIVE_NOT_FOUND = "The system cannot find the drive specified";
	
	/**
	 * Service state names as printed by the Windows sc query command, which match only in upper
	 * case.
	 */
	public static final String SERVICE_STOPPED = "STOPPED";
	
	public static final String SERVICE_RUNNING = "RUNNING";
	
	public static final String SERVICE_START_PENDING = "START_PENDING";
	
	/**
	 * Same text as SERVICE_UNKNOWN_STATUS below, so output containing it matches both constants.
	 */
	public static final String SERVICE_NOT_INSTALLED = "The specified service does not exists as an installed service";
	
	public static final String SERVICE_UNKNOWN_STATUS = "The specified service does not exists as an installed service";	
	
	public static final String SERVICE_MARKED_FOR_DELETION = "The specified service has been marked for deletion";
	
	/**
	 * Linux counterpart of ACCESSDENIED.
	 */
	public static final String ACCESSDENIED_LINUX = "Permission denied";

	/**
	 * The leading space is part of the value. The getconf LONG_BIT command prints 32 or 64.
	 */
	public static final String LINUXARCHITECTURE = " getconf LONG_BIT";
	
	public static final String WINDOWS = "WINDOWS";
	
	public static final String STARTCLUSTER = "startCluster";
	
	public static final String RESTARTES = "RESTARTES";
	
	public static final String STOPCLUSTER = "stopCluster";

	public static final String SETTINGNAME  = "SETTING_NAME";
	
	public static final String VALUE = "VALUE";
	
	public static final String VERIFYCREDENTIALS = "VERIFYCREDENTIALS";
	
	/**
	 * The //No I18N mark here and on the mail keys above notes that the text is not translated.
	 */
	public static final String LOG360 = "ManageEngine Log360"; //No I18N
	
	/**
	 * Prefix placed before a name, so "node1" becomes "int_node1".
	 */
	public static final String INTEGRATED_NODEPREFIX = "int_";
	
	public static final String EVENELOGANALYZER = "EventLog Analyzer"; //No I18N
	
	/**
	 * Twelve times DEFAULT_ES_RECOVERY_POLL_INTERVAL (120000 / 10000), in the same unit.
	 */
	public static final long EXTENDED_TIMEOUT_LOCKFILE = 120000L;
	
	 public static final long DEFAULT_ES_RECOVERY_POLL_INTERVAL = 10000L; 
	
}
