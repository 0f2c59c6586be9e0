package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONObject;

/**
 * Puts the index templates of the UEBA indices into Elasticsearch. Each template is a JSON file in conf/es_templates,
 * named after the template (ueba_anomalies.json is the template "ueba_anomalies").
 */
public class ESTemplateIndexer {

	private static final Logger LOGGER = LogWriter.ES;

	private static final String TEMPLATES_DIR = UebaPaths.SERVER_HOME + File.separator + "conf" + File.separator + "es_templates";
	private static final long MAX_WAIT_MILLIS = 10 * 60 * 1000L;

	private ESTemplateIndexer() {
	}

	/** waits for Elasticsearch, then indexes every template of the templates folder that Elasticsearch does not hold yet */
	public static void checkForUnindexedTemplates() {
		try {
			File[] files = new File(TEMPLATES_DIR).listFiles((dir, name) -> name.endsWith(".json"));
			if(files == null || files.length == 0) {
				LOGGER.info("No index templates in " + TEMPLATES_DIR);
				return;
			}
			long startTime = System.currentTimeMillis();
			while(ESUtil.getRestClient() == null) {
				if(System.currentTimeMillis() - startTime > MAX_WAIT_MILLIS) {
					LOGGER.severe("Elasticsearch not available, index templates not checked");
					return;
				}
				Thread.sleep(1000);
			}
			for(File file : files) {
				String templateName = file.getName().substring(0, file.getName().length() - ".json".length());
				if(!isTemplateIndexed(ESUtil.getRestClient(), templateName)) {
					JSONObject template = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
					ESIndexer.indexTemplateWithRetry(templateName, template);
				}
			}
		} catch (Exception e) {
			LOGGER.severe("Exception in ESTemplateIndexer.checkForUnindexedTemplates: " + LogWriter.getStackTrace(e));
		}
	}

	private static boolean isTemplateIndexed(RestClient restClient, String templateName) throws Exception {
		Response response = restClient.performRequest("HEAD", "/_template/" + templateName);
		return response.getStatusLine().getStatusCode() == 200;
	}
}
