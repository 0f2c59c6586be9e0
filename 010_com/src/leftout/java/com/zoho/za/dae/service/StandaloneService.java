/*
 * Starts and stops the search engine in a fixed order. init first resolves the engine's base path
 * from its YAML config, then initialises the node, the indexer and the migration handling. destroy
 * works in the reverse order: it interrupts migration, then stops the indexer, then the node. main
 * runs the same sequence standalone, optionally for a limited time.
 */
package com.zoho.za.dae.service;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.migration.LuceneToESManager;
import com.zoho.za.dae.utils.DAEUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

@SuppressWarnings("unchecked")
public class StandaloneService
{
	private static Logger logger = Logger.getLogger(StandaloneService.class.getName());

	public static void init()
	{
		// The base path must be set before Node.init, so it is resolved first.
		loadESPath();
		Node.init();
		LogIndexer.init();
		LuceneToESManager.manageForAfterPPM();
	}
	
	public static void destroy()
	{
		logger.info("StandaloneService destroying...");
		LuceneToESManager.interruptMigration();
		LogIndexer.destroy();
		Node.destroy();
	}
	
	private static void loadESPath()
	{
		FileReader reader =  null;
	    YamlXContentParser parser = null;
		try
		{
			// Reading from yaml file of ELASTIC SEARCH
			File file = new File(DAEUtils.DAE_FOLDER_PATH+File.separator+"config"+File.separator+"elasticsearch.yml");
			reader = new FileReader(file);
			YAMLFactory factory = new YAMLFactory();
	        JsonParser jsnParser = factory.createParser(file);
	        parser = new YamlXContentParser(jsnParser);
	        Map<String, Object> yamlMap  = parser.map();
	        logger.info("yamlMap:"+yamlMap);
	        Object dataPathObj = yamlMap.get("path.data");
	        logger.info("repoPathObj:"+dataPathObj);
	        String dataPath = dataPathObj.toString();
	        // The path.data value may print as a bracketed list; brackets are stripped, both slash
	        // kinds become File.separator, and only the first comma-separated entry is kept, e.g.
	        // "[/opt/dae/data, /x]" gives "/opt/dae/data".
	        dataPath = dataPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\","\\"+File.separator).replaceAll("\\/","\\"+File.separator);
	        dataPath = dataPath.split(",")[0];
	    	logger.info("dataPath:"+dataPath);
			// The parent directory of the data path, made canonical, becomes the base path, so
			// "/opt/dae/data" yields "/opt/dae".
			String esPath = new File(dataPath+File.separator+"..").getCanonicalPath();
			logger.info("canonicalESPath:"+esPath);
			DAEUtils.setESPath(esPath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A config read failure aborts init as an unchecked exception.
			throw new RuntimeException(e);
		}
		finally
		{
			if(parser != null)
			{
				parser.close();
			}
			if(reader != null)
			{
				try
				{
					reader.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void main(String[] args) 
	{	
		long startTime=System.currentTimeMillis();
		long timeInterval=0;
		long timeLimit=0;
		
		// The optional first argument is a run time limit in milliseconds; without a positive
		// value no wait loop runs and main returns after init.
		if(args.length>=1){
		timeLimit=Long.parseLong(args[0]);
		if(timeLimit>0)
			timeInterval=1000;
		}
		logger.info("time Limit:"+timeLimit);
		// The hook calls destroy on any JVM shutdown, including the System.exit calls below.
		Runtime.getRuntime().addShutdownHook(new Thread() {
	        public void run() {	            
	           try {
	        	   StandaloneService.destroy();
			} catch (Exception e) {
				e.printStackTrace();				
			}
	        }
	    });
				try
				{
					logger.info("Starting DAE in Standalone mode");
					init();
					
					if(timeInterval!=0){
						// Polls once a second until the elapsed time reaches the limit, so an
						// argument of 5000 exits after about five sleeps.
						do{
							Thread.sleep(timeInterval);
					    } while ((System.currentTimeMillis() - startTime) < timeLimit);
						logger.info("Time limit reached. Shutting down DAE.");
						System.exit(0);
					}
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					System.exit(0);
				}
	}

}
