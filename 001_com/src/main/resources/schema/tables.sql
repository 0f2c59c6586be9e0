-- Database schema of the DAE program (001_com, 002_com, 003_commons, 004_commons; 010_com: com.adventnet,
-- com.zoho.za.dae, com.zoho.za.commons).
-- Read by the persistence stand-in (stubs/) as its data dictionary; one column or constraint per line.
-- Tables shared with the UEBA program (010_com/src/main/resources/schema/tables.sql) are defined identically in both files.
-- DBManager takes table names from its callers; the tables it reaches are the ones below.

-- The task engine's tables come with the host's stand-in (stubs/src/main/resources/schema/taskengine.sql).
-- The DAE's scheduled tasks: the node health check every 5 minutes from the first start (its schedule "ESnodehealth Check",
-- which ESHealthCheck.enableDisableSchedule looks up with its id as the task id too: both are the first rows), the archiving
-- (ArchiveManager, of indices older than IndexConfigurations' archiveTime) every day, first run a day after install.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ESHealthCheck', 'com.zoho.za.dae.escluster.schedule.ESHealthCheck');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ArchiveManager', 'com.zoho.za.dae.schedule.ArchiveManager');
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('ESnodehealth Check', 'DAE Elasticsearch node health check');
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('ArchiveSchedule', 'DAE daily archiving of old indices');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE, EXECUTE_IMMEDIATELY) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ESnodehealth Check'), 5, 'minutes', now(), true);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME, START_DATE, EXECUTE_IMMEDIATELY) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ArchiveSchedule'), 24, 'hours', date_trunc('hour', now()) + interval '1 day', false);
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SCHEDULE_MODE, SKIP_MISSED_SCHEDULE) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ESnodehealth Check'), (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ESHealthCheck'), 0, false);
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SCHEDULE_MODE, SKIP_MISSED_SCHEDULE) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ArchiveSchedule'), (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ArchiveManager'), 0, false);
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ESnodehealth Check'), (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ESHealthCheck'), now(), 3);
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) VALUES ((SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ArchiveSchedule'), (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'ArchiveManager'), date_trunc('hour', now()) + interval '1 day', 3);

-- ADSProducts and ADSPRODUCTS are one table (names are case-insensitive).
CREATE TABLE ADSProducts (
PRODUCT_ID BIGINT NOT NULL,
PRODUCT_NAME VARCHAR(255),
DISPLAY_NAME VARCHAR(255),
TAG_NAME VARCHAR(255),
PRIMARY KEY (PRODUCT_ID)
);
INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) VALUES (1, 'Log360 UEBA', 'Log360 UEBA', 'UEBA');

-- Log360 scheduled-report tables read by MigrateIndex (joined to Schedule and Task_Input).
CREATE TABLE ReportConfig (
REPORTID BIGINT NOT NULL,
PROFILENAME VARCHAR(255),
PRIMARY KEY (REPORTID)
);

CREATE TABLE TaskDetails (
TASKNAME VARCHAR(255) NOT NULL,
REPORTID BIGINT,
TYPE VARCHAR(50),
REPORT_CRITERIA BIGINT,
DETAILS TEXT,
PRIMARY KEY (TASKNAME),
FOREIGN KEY (REPORTID) REFERENCES ReportConfig (REPORTID) ON DELETE CASCADE
);

CREATE TABLE TaskToScheduleMap (
TASKNAME VARCHAR(255) NOT NULL,
SCHEDULENAME VARCHAR(255) NOT NULL,
PRIMARY KEY (TASKNAME, SCHEDULENAME)
);

-- Product framework tables.
CREATE TABLE ADSProductDetails (
PRODUCT_ID BIGINT NOT NULL,
SEQUENCE_ID VARCHAR(255),
INTEGRATED_PRODUCT_NAME VARCHAR(255),
HOST VARCHAR(255),
PRIMARY KEY (PRODUCT_ID)
);

-- ADSProductParams and ADSPRODUCTPARAMS are one table.
CREATE TABLE ADSProductParams (
PARAM_ID BIGSERIAL NOT NULL,
PRODUCT_ID BIGINT,
PARAM_NAME VARCHAR(255) NOT NULL,
PARAM_VALUE TEXT,
PRIMARY KEY (PARAM_ID),
UNIQUE (PRODUCT_ID, PARAM_NAME)
);

CREATE TABLE ADSClassLoader (
MODULE_NAME VARCHAR(255) NOT NULL,
IMPL_CLASS VARCHAR(500),
PRIMARY KEY (MODULE_NAME)
);

-- Index and Elasticsearch cluster.
CREATE TABLE IndexConfigurations (
CONF_NAME VARCHAR(255) NOT NULL,
CONF_VALUE TEXT,
PRIMARY KEY (CONF_NAME)
);
-- Read, never inserted, by DAEService.create and MigrateIndex: the folder of the old Lucene indices ('indexes': the
-- default <home>/server/default/indexes).
INSERT INTO IndexConfigurations (CONF_NAME, CONF_VALUE) VALUES ('indexPath', 'indexes');

CREATE TABLE ESNodesDetails (
NODE_NAME VARCHAR(255) NOT NULL,
HOST_NAME VARCHAR(255),
IP VARCHAR(100),
OS VARCHAR(100),
USER_NAME VARCHAR(255),
PASSWORD VARCHAR(500),
DOMAIN_NAME VARCHAR(255),
DIRECTORY VARCHAR(1000),
TCP_PORT VARCHAR(20),
STATUS VARCHAR(255),
ISMASTER BOOLEAN,
IS_SUCCESSFUL BOOLEAN,
PRODUCTNAME VARCHAR(255),
NOTIFIED_FOR_STATUS BOOLEAN,
NOTIFIED_FOR_STORAGE BOOLEAN,
PRIMARY KEY (NODE_NAME)
);

CREATE TABLE ESClusterSettings (
SETTING_NAME VARCHAR(255) NOT NULL,
VALUE VARCHAR(1000),
IS_DYNAMIC BOOLEAN,
PRIMARY KEY (SETTING_NAME)
);
-- The replica count of the indices (read and updated, never inserted, by UpdateDynamicSettings and ESClusterUtil); not
-- dynamic: loadDynamicSettings applies each dynamic row as an index setting.
INSERT INTO ESClusterSettings (SETTING_NAME, VALUE, IS_DYNAMIC) VALUES ('replica', '0', false);
-- The node health check's alerts (ESHealthCheck reads them at every run): no mails by default, a disk used above 80 % notified.
INSERT INTO ESClusterSettings (SETTING_NAME, VALUE, IS_DYNAMIC) VALUES ('alertForNodeStatus', 'false', false), ('alertForNodeStorage', 'false', false), ('StorageValueForAlert', '80%', false);

CREATE TABLE ESComponentDetails (
PRODUCT_ID BIGINT NOT NULL,
STATUS VARCHAR(255),
PRIMARY KEY (PRODUCT_ID)
);

-- Threat intelligence (TAXII servers and the analytics feed).
CREATE TABLE ThreatServers (
ID BIGSERIAL NOT NULL,
DISPLAY_NAME VARCHAR(255),
URL VARCHAR(1000),
USERNAME VARCHAR(255),
PASSWORD VARCHAR(500),
STATUS BIGINT,
IS_ENABLED BOOLEAN,
SCHEDULE_ID BIGINT,
PRIMARY KEY (ID)
);

CREATE TABLE ThreatFeeds (
FEEDS_ID BIGSERIAL NOT NULL,
SERVER_ID BIGINT,
NAME VARCHAR(255),
DESCRIPTION TEXT,
TYPE VARCHAR(100),
FEED_STATUS BIGINT,
IS_FEED_ENABLED BOOLEAN,
LAST_POLL_TIME BIGINT,
POLLING_SERVICES TEXT,
PRIMARY KEY (FEEDS_ID),
FOREIGN KEY (SERVER_ID) REFERENCES ThreatServers (ID) ON DELETE CASCADE
);

CREATE TABLE ThreatServices (
SERVICE_ID BIGSERIAL NOT NULL,
SERVER_ID BIGINT,
TYPE_ENUM VARCHAR(255),
URL VARCHAR(1000),
IS_AVAILABLE BOOLEAN,
PRIMARY KEY (SERVICE_ID),
FOREIGN KEY (SERVER_ID) REFERENCES ThreatServers (ID) ON DELETE CASCADE
);

CREATE TABLE ThreatActivities (
FEED_ID BIGINT NOT NULL,
FEED_TIME BIGINT NOT NULL,
BEGIN_TIME BIGINT,
END_TIME BIGINT,
MESSAGE BIGINT,
PRIMARY KEY (FEED_ID, FEED_TIME),
FOREIGN KEY (FEED_ID) REFERENCES ThreatFeeds (FEEDS_ID) ON DELETE CASCADE
);

CREATE TABLE ThreatAnalyticsServers (
ANALYTICS_SERVER_ID BIGINT NOT NULL,
ANALYTICS_SERVER_PROVIDER_ID BIGINT,
ANALYTICS_SERVER_STATUS INTEGER,
ANALYTICS_SERVER_SCHEDULE_ID BIGINT,
PRIMARY KEY (ANALYTICS_SERVER_ID)
);

CREATE TABLE ThreatAnalyticsFeeds (
ANALYTICS_FEED_ID BIGSERIAL NOT NULL,
ANALYTICS_FEED_SERVER_ID BIGINT,
ANALYTICS_FEED_TYPE VARCHAR(50),
ANALYTICS_FEED_VERSION BIGINT,
ANALYTICS_FEED_CURRENT_FULL_VERSION BIGINT,
PRIMARY KEY (ANALYTICS_FEED_ID),
FOREIGN KEY (ANALYTICS_FEED_SERVER_ID) REFERENCES ThreatAnalyticsServers (ANALYTICS_SERVER_ID) ON DELETE CASCADE
);

CREATE TABLE ThreatAnalyticsActivities (
ANALYTICS_ACTIVITY_FEED_ID BIGINT NOT NULL,
ANALYTICS_ACTIVITY_TIME BIGINT NOT NULL,
ANALYTICS_ACTIVITY_STATUS BOOLEAN,
ANALYTICS_ACTIVITY_VERSION BIGINT,
PRIMARY KEY (ANALYTICS_ACTIVITY_FEED_ID, ANALYTICS_ACTIVITY_TIME),
FOREIGN KEY (ANALYTICS_ACTIVITY_FEED_ID) REFERENCES ThreatAnalyticsFeeds (ANALYTICS_FEED_ID) ON DELETE CASCADE
);

CREATE TABLE WhiteListedSources (
WHITELISTED_SOURCE_ID BIGSERIAL NOT NULL,
WHITELISTED_SOURCE VARCHAR(255),
WHITELISTED_SOURCE_TYPE VARCHAR(50),
WHITELISTED_DESCRIPTION TEXT,
WHITELISTED_BY VARCHAR(255),
WHITELISTED_TIME BIGINT,
PRIMARY KEY (WHITELISTED_SOURCE_ID)
);

-- The analytics server row and its IP and URL feeds are read and updated, never inserted, by the code:
-- ThreatAnalyticsUtils selects ANALYTICS_SERVER_ID = "1"; ThreatUtil/MapDBThreatContent read the IP and URL feed rows.
INSERT INTO ThreatAnalyticsServers (ANALYTICS_SERVER_ID, ANALYTICS_SERVER_PROVIDER_ID, ANALYTICS_SERVER_STATUS) VALUES (1, 0, 0);
INSERT INTO ThreatAnalyticsFeeds (ANALYTICS_FEED_SERVER_ID, ANALYTICS_FEED_TYPE, ANALYTICS_FEED_VERSION, ANALYTICS_FEED_CURRENT_FULL_VERSION) VALUES (1, 'IP', 0, 0);
INSERT INTO ThreatAnalyticsFeeds (ANALYTICS_FEED_SERVER_ID, ANALYTICS_FEED_TYPE, ANALYTICS_FEED_VERSION, ANALYTICS_FEED_CURRENT_FULL_VERSION) VALUES (1, 'URL', 0, 0);
-- The built-in ("creator") feeds are server 0 (ThreatConstants.DEFAULT_SERVER_ID); TAXII servers added later take ids from 1.
INSERT INTO ThreatServers (ID, DISPLAY_NAME, STATUS, IS_ENABLED) VALUES (0, 'Built-in feeds', 0, FALSE);
-- The threat stores' classes (ObjectFactory "threat.store_class"/"threat.data_class"; StoreSwitchHandler switches them): MapDB off-heap.
INSERT INTO ADSClassLoader (MODULE_NAME, IMPL_CLASS) VALUES ('threat.store_class', 'com.zoho.za.dae.threat.data.OffHeapThreatStore');
INSERT INTO ADSClassLoader (MODULE_NAME, IMPL_CLASS) VALUES ('threat.data_class', 'com.zoho.za.dae.threat.data.OffHeapDataStore');

-- The mail server the product sends its mails through (one row).
CREATE TABLE MailServerSettings (
SERVER_NAME VARCHAR(255) NOT NULL,
PORT INTEGER,
USER_NAME VARCHAR(255),
PASSWORD VARCHAR(255),
FROM_MAIL_ID VARCHAR(255),
TO_ADDRESSES TEXT,
TLS VARCHAR(10),
PRIMARY KEY (SERVER_NAME)
);

-- The event tree (EventTreeManager.frameEventTree, read by ESDataRetriever): each event names its parent
-- (PARENT_EVENT_ID 0: below the root), its query (a clause added to the time range and the HOSTID/APPID access
-- clause) and its aggregation (date_histogram/terms, nested through "aggregations"); $#name# placeholders are
-- filled at the search.
CREATE TABLE QueryDetails (
QUERY_ID BIGSERIAL NOT NULL,
QUERY_STRING TEXT,
PRIMARY KEY (QUERY_ID)
);

CREATE TABLE AggDetails (
AGG_ID BIGSERIAL NOT NULL,
AGG_STRING TEXT,
PRIMARY KEY (AGG_ID)
);

CREATE TABLE EventDetails (
EVENT_ID BIGSERIAL NOT NULL,
EVENT_NAME VARCHAR(255) NOT NULL,
EVENT_DISPLAY_NAME VARCHAR(255),
TYPE VARCHAR(100),
PARENT_EVENT_ID BIGINT,
QUERY_ID BIGINT,
AGG_ID BIGINT,
PRIMARY KEY (EVENT_ID),
FOREIGN KEY (QUERY_ID) REFERENCES QueryDetails (QUERY_ID),
FOREIGN KEY (AGG_ID) REFERENCES AggDetails (AGG_ID)
);
