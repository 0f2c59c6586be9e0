package com.zoho.za.ueba.common.util;

import java.io.File;

/**
 * Locations under the product home (system property server.home) of the bundled Elasticsearch and the UEBA resources.
 */
public final class UebaPaths {

	private UebaPaths() {
	}

	public static final String SERVER_HOME = System.getProperty("server.home", ".");

	public static final String ES_PATH = SERVER_HOME + File.separator + "elasticsearch";
	public static final String ES_BIN = ES_PATH + File.separator + "bin";
	public static final String ES_CONF_PATH = ES_PATH + File.separator + "config";
	public static final String ES_JVM_OPTIONS_PATH = ES_CONF_PATH + File.separator + "jvm.options";
	public static final String ES_LOGS_PATH = ES_PATH + File.separator + "data";

	public static final String UEBA_RB_DIR = SERVER_HOME + File.separator + "resources";
}
