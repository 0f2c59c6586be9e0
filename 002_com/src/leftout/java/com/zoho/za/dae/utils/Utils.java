/*
 * Static helpers and constants shared across the program. Most methods are stateless, but some
 * static state must be set before it is read: the web-app folder, the product properties and the
 * properties file path are stored by setters, and the temp folder path is cached on its first
 * lookup. Zipping takes three steps: zipFile turns the source into an absolute path,
 * generateFileList walks it recursively into paths relative to that root (built by
 * generateZipEntry), and zipIt streams each listed file into the archive. Other helpers start and
 * kill external processes, find free ports, and flatten a Lucene query into a field-to-text map.
 */
package com.zoho.za.dae.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class Utils
{
	private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
	
	/**
	 * Absolute parent of the process's working directory; for example, a JVM started in
	 * /opt/app/bin gives /opt/app.
	 */
	public static final String PRODUCT_FOLDER_PATH = new File(Paths.get(".").normalize().toString()).getAbsoluteFile().getParent();
	
	//ES
	public static final String ES_PID_FILE="espid.txt";
	public static final String STRING_STORAGE = "storage";
	public static final String STRING_TRANSPORT = "transport";
	
	//Properties
	public static final String PROPERTIES_NODE_TYPE = "node.type";
	public static final String PROPERTIES_NODE_PORT = "node.port";
	public static final String PROPERTIES_NODE_IP = "node.ip";
	public static final String PROPERTIES_NODE_TIMEOUT = "node.timeout";
	public static final String PROPERTIES_ENDPOINT_PORT = "endpoint.port";
	public static final String PROPERTIES_ENDPOINT_HOST = "endpoint.host";
	public static final String PROPERTIES_INDEX_TEMPFOLDER = "index.temp.path";
	public static final String PROPERTIES_INDEX_TEMP_MAXCOUNT = "index.temp.event.maxcount";
	public static final String PROPERTIES_INDEX_ARCHIVE_DAYS = "index.archive.days";
	
	//STRINGS
	public static final String PROPERTIES_COLLECTORPORT = "collector.port";
	public static final String ENDPOINT_TRANSPORTKEY = "query";
	public static final String STRING_PERSISTENCE = "Persistence";
	public static final String STRING_SCHEDULER = "Scheduler";
	public static final String STRING_DAILY = "Daily";
	
	//ESE
	public static final String INDEXNAME = "logs";
	
	//EXPORTS
	public static final String EXPORT_NEW_LINE = "\r\n";
	public static final String EXPORT_REPORT_COVER_MAIN_JRXML_PATH = "com/zoho/za/log360/resource/LOG360ReportCoverMain.jrxml";
	public static final String EXPORT_REPORT_COVER_DETAILS_JRXML_PATH = "com/zoho/za/log360/resource/LOG360ReportCoverDetails.jrxml";
	public static final String APPLICATION_CONTENT_OCTET_STREAM =  "application/octet-stream";
	public static final String APPLICATION_CONTENT_JSON =  "application/json";
	
	//Repository
	public static final String ES_REPO_PATH = "../DAERepository/";
	public static final String ES_REPO_NAME = "DAERepository";
	
	//Event
	public static final int BULKINDEXBUFFER = 10000;
	public static final String INDEXTYPE = "logs";
	
	/**
	 * Public mutable state shared by every caller; the first two are filled only through the
	 * setters below.
	 */
	public static String propertiesFilePath; 
	public static Properties productProperties;
	public static int tempIndexMaxEventPerFile;
	
	/**
	 * One pool, sized to the processor count at class load, is handed to every caller of
	 * getExecutorService.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	private static Logger logger = Logger.getLogger(Utils.class.getName());

	public static ExecutorService getExecutorService() 
	{
		return executorService;
	}
	
	private static String webAppFolderPath = null;
	
	public static void setWebAppFolderPath(String folderPath){
		webAppFolderPath = folderPath;
	}
	
	/**
	 * Plain concatenation with no check, so a call before setWebAppFolderPath yields a path
	 * starting with the text "null".
	 */
	public static String getWebAppRealPath(String relativePath){
		return webAppFolderPath + File.separator + relativePath;
	}
	
	private static String tempFolderPath;
	
	/**
	 * Finds the system temp directory by creating an empty temp file, keeping everything before
	 * its last separator and deleting the file; for example, /tmp/temp-file-name123.tmp gives
	 * /tmp. The result is cached, but if creation fails the cache stays null, null is returned and
	 * the next call tries again.
	 */
	public static String getTempFolderPath() 
	{
		if(tempFolderPath != null){
			return tempFolderPath;
		}
		File temp;
		try {
			temp = File.createTempFile("temp-file-name", ".tmp");
			String absolutePath  = temp.getAbsolutePath();
			tempFolderPath = absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
			 deleteFile(absolutePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tempFolderPath;
	}
	
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Every caller receives the same instance, so changing its pattern or time zone affects all
	 * users.
	 */
	public static DateFormat getCommonDateFormat() 
	{
		return dateFormat;
	}
	
	private static DateFormat exportDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mma zz");

	public static String getExportFileName(String responseFileFormat) 
	{
		// Builds "LOG360 Export ", the current time (24-hour hour with AM/PM marker and zone), a
		// dot and the given extension, e.g. "csv".
		return "LOG360 Export "+exportDateFormat.format(new Date())+"."+responseFileFormat;
	}
	
	public static void setProductProperties(Properties productProperties) {
		Utils.productProperties = productProperties;
	}

	public static void setPropertiesFilePath(String propertiesFile) {
		Utils.propertiesFilePath = propertiesFile;
	}
	
	public static int getCurrentYear()
	{
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR);
	}
	
	public static int getCurrentMonth()
	{
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.MONTH) + 1; // Note that Month value is 0-based. e.g., 0 for January.
	}
	
	public static int getCurrentDay()
	{
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.DAY_OF_MONTH);
	}
	
	/*	Utility method to delete file or directory  */
	public static void deleteFile(String path){
		// Errors are logged as warnings and never thrown, so callers cannot tell whether the
		// delete happened; a directory is removed only if it is already empty.
		try {Files.delete(Paths.get(path));}
		catch (NoSuchFileException x) {
			LOGGER.log(Level.WARNING,path+"  ---  file or directory not exist");
		}catch (DirectoryNotEmptyException x) {
			LOGGER.log(Level.WARNING,path+"  ---  directory not empty");
		}catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Exception : "+ex);
		}
	}

	/*	Utility method to start executable process	*/
	public static Process startProcess(String... args){
		// args[0] must be the executable; an empty array throws. Its parent folder becomes the
		// working directory (the JVM's own if it has none), and stdout and stderr are merged into
		// logs/output_<name>.log under PRODUCT_FOLDER_PATH, replacing the previous contents.
		File executableFile = new File(args[0]);
		File outputFile = new File(PRODUCT_FOLDER_PATH+File.separator+"logs"+File.separator + "output_"+ executableFile.getName() + ".log");
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		processBuilder.redirectErrorStream(true);
		processBuilder.redirectOutput(outputFile);
		processBuilder.directory(executableFile.getParentFile());
		Process process = null;
		try {
			process = processBuilder.start();
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Error : ", e);
		}
		// Null when the process could not be started; the error is only logged.
		return process;
	}
	
	/*	Utility method to end process	 */
	public static void endProcess(int pid){
		// Ignores pids of zero or below. Windows uses a forced taskkill; elsewhere plain kill
		// sends the default signal. The returned Process is discarded, so this does not wait for
		// the target to exit.
		if(pid>0){
			String cmd=null;
			if(SystemUtils.IS_OS_WINDOWS){
				cmd = "cmd /c taskkill /F /PID "+pid;
			}
			else{
				cmd = "kill "+pid;
			}
			executeCmd(cmd);
		}
	}
	
	/*	Utility method to execute cmd	*/
	public static Process executeCmd(String cmd){
		Process process = null;
		try {
			// Runtime.exec with a single string splits the command on whitespace, so arguments
			// containing spaces are not kept together; on failure null is returned after a severe
			// log entry.
			process = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Error : ", e);
		}
		return process;
	}
	
    public static boolean zipFile(String srcFolder, String outputZip)throws IOException{
    	boolean success = false;
    	List<String> fileList = new ArrayList<String>();
    	// Making the path absolute is needed because generateFileList produces absolute file
    	// paths, and generateZipEntry strips this exact prefix from them.
    	srcFolder = new File(srcFolder).getAbsolutePath();
    	fileList = generateFileList(new File(srcFolder), srcFolder);
    	success = zipIt(fileList, srcFolder, outputZip);
		return success;
    }
    
       /**
     * Zip it
     */
    private static boolean zipIt(List<String> fileList, String sourceFolder, String outputZipFile)throws IOException{

    boolean success = false;
    // Files are copied through a 1 KB buffer. The result is true only if every listed file was
    // written; a read or write error is logged and gives false, while an error while closing the
    // streams propagates to the caller.
    byte[] buffer = new byte[1024];
    long start = System.currentTimeMillis();
    String zipFile =	outputZipFile;
    		
    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    		
    	try{
    		fos = new FileOutputStream(zipFile);
    		zos = new ZipOutputStream(fos);

    		// Entries are written in list order; putNextEntry closes the previous entry before
    		// opening the next.
    		for(String file: fileList){
                    ZipEntry ze= new ZipEntry(file);
                    zos.putNextEntry(ze);
                    FileInputStream in = null;
                     	try{
                     		 in = new FileInputStream(sourceFolder + File.separator + file);
 							int len;
 							while ((len = in.read(buffer)) > 0) {
 								zos.write(buffer, 0, len);
 							}
                        }catch(IOException ex){
                             throw ex;
                        }finally{
                            if(in != null){
                                in.close();
                            }
                        }
                 }
    		success = true;
    		LOGGER.log(Level.INFO, "zipping Done in : "+(System.currentTimeMillis() - start));
    	}catch(IOException ex){
    		LOGGER.log(Level.WARNING, "zipping Exception : "+ex);
    		return success;
    	}finally{
                if(zos != null){
                    zos.closeEntry();
                    zos.close();
                }
                if(fos != null){
                    fos.close();
                }
        }
    return success;
    }

    /**
     * Traverse a directory and get all files,
     * and add the file into fileList  
     * @param node file or directory
     */
    private static ArrayList<String> generateFileList(File node, String srcFolder){

    //add file only
    ArrayList<String> fileList = new ArrayList<String>();
    // Only regular files become entries, so empty directories are not stored in the archive.
    if(node.isFile()){
            fileList.add(generateZipEntry(node.getAbsoluteFile().toString(), srcFolder));
    }

    if(node.isDirectory()){
            // Recurses into each child; entry order follows the order the file system lists names
            // in.
            String[] subNote = node.list();
            for(String filename : subNote){
                    fileList.addAll(generateFileList(new File(node, filename), srcFolder));
            }
    }
    return fileList;
    }

    /**
     * Format the file path for zip
     * @param file file path
     * @return Formatted file path
     */
    private static String generateZipEntry(String file, String sourceFolder){
    	  	// Drops the root plus one separator character; for example, /data/x/a/b.txt under
    	  	// /data/x gives a/b.txt.
    	  	return file.substring(sourceFolder.length()+1, file.length());
    }
    
    public static boolean unzipFile(String zipFile, String outputFolder)  throws IOException {
		boolean success = false;
				 byte[] buffer = new byte[1024];
				 ZipInputStream zis = null;
				 try{

						 //create output directory if it doesn't exist
				         File folder = new File(outputFolder);
				     // mkdir creates only the last level, so the parent of outputFolder must
				     // already exist.
				     if(!folder.exists()){
				         folder.mkdir();
				     }
				         String folderPath = folder.getCanonicalPath();
				         // The trailing separator makes the prefix test exact, so /out2/f is not
				         // counted as inside /out.
				         String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;

				         //get the zip file content
				         zis = 
				        new ZipInputStream(new FileInputStream(zipFile));
				         //get the zipped file list entry
				         ZipEntry ze = zis.getNextEntry();

				         while(ze!=null){
				                 String fileName = ze.getName();
				            File newFile = new File(outputFolder + File.separator + fileName);
				            // Each entry is resolved canonically before anything is written; for
				            // example, "../x.txt" under /out resolves to /x.txt and aborts the
				            // extraction. Files extracted before that point remain, and the outer
				            // catch turns the error into a false result.
				            if(!newFile.getCanonicalPath().startsWith(folderPrefix)){
				                throw new IOException("Zip entry is outside of the target folder : " + fileName);
				            }
				            if(ze.isDirectory()){
				                newFile.mkdirs();
				                ze = zis.getNextEntry();
				                continue;
				            }
				            // Parent folders are created here because an archive may list a file
				            // without listing its directory entry first.
				            new File(newFile.getParent()).mkdirs();

							FileOutputStream fos = null;
				            try{
				             fos = new FileOutputStream(newFile);
	            			int len;
	            			// The zip stream returns end-of-data at the end of the current entry,
	            			// so this loop copies exactly one entry.
	            			while ((len = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, len);
	            			}          
				            }catch(IOException ex){
				       		         throw ex; 
				            }finally{  
				             if(fos != null){
				                 fos.close();
				             }
				            }
				         ze = zis.getNextEntry();
				         }
				       success = true;
				     }catch(IOException ex){
				       LOGGER.log(Level.WARNING, "upzipping Exception : "+ex);
				     }finally{
				         if(zis != null){
				             zis.closeEntry();
				             zis.close();
				         }
				     }
				
				 return success;
			}
	
	   public static int getFreePortFrom(int portNum) {
	        // Outside 0–65535 the result is -1 at once. Otherwise the loop binds a ServerSocket to
	        // each port in turn and closes it straight away; for example, with 8080 busy and 8081
	        // free it returns 8081. The port is released before returning, so it is only known to
	        // have been free at the moment of the check.
	        if( portNum<0 || portNum>65535) return -1;
	        ServerSocket socket=null;
	        while(true){
	        	try {
	        		socket=new ServerSocket(portNum);
	        		socket.close();
	        		LOGGER.log(Level.INFO,"port "+portNum+" available");
	        		return portNum;
	        	} 
	            catch (IOException e) {
	            	LOGGER.log(Level.INFO,"port "+portNum+" not available. trying next port");
	            	if(socket!=null){
	            		try 
	            		{socket.close();} 
	            		catch (IOException e1) 
	            		{LOGGER.log(Level.WARNING,"socket closing error");}
	            	}
	                portNum++;
	                // The search ends with -1 once the counter reaches 65535.
	                if(portNum>=65535) return -1;
	            }
	        }
	    }
	    
	   /**
	    * Returns null if processing throws an Exception (after printing its stack trace) or any
	    * other Throwable (which is ignored without output).
	    */
	   public static Map<String,String> getCriteriaMapFromQuery(Query query){
			try{
				Map<String,String> queryMap = new HashMap<String, String>();
				processQuery(query, queryMap);
				return queryMap;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			catch(Throwable t)
			{}
			return null;
		}
		
		private static void processQuery(Query query,Map<String,String> queryMap)
		{
			// Recurses through nested boolean clauses, skipping MUST_NOT ones, and records field
			// and text for each term leaf; other query types add nothing. If a field repeats, the
			// later clause overwrites the earlier one. For example, +status:failed +host:a -user:x
			// gives {status=failed, host=a}.
			if(query instanceof BooleanQuery)
			{
				for(BooleanClause booleanClause : ((BooleanQuery) query).clauses())
				{
					if(booleanClause.getOccur() != BooleanClause.Occur.MUST_NOT)
					{
						Query booleanQuery = booleanClause.getQuery();
						processQuery(booleanQuery, queryMap);
					}
				}
			}
			else if(query instanceof TermQuery)
			{
				Term term = ((TermQuery) query).getTerm();
				queryMap.put(term.field(), term.text());
			}
		}
		
		public static int getFreeTCPPortInRange(String transportHost, int low,int high) 
		{
			// Checks low to high inclusive and returns the first port
			// ESClusterUtil.isPortAvailable accepts for the host; if none is accepted, or low is
			// greater than high, it returns -1.
			for(int i=low;i<=high;i++)
			{
				int tcpPort = i;
				if(ESClusterUtil.isPortAvailable(transportHost,tcpPort)){
					return tcpPort;
				}
			}
			return -1;
		}
}
