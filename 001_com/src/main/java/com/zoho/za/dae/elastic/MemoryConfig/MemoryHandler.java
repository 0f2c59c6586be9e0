/*
 * Raises the Java heap settings for an Elasticsearch service wrapper, then deletes the node lock
 * file under the configured data path. main resolves the script directory and calls
 * checkMemoryConfig. That method reads the current max memory from
 * ../config/es-additional-wrapper.conf and computes a new size from system RAM and processor
 * architecture. If the new size is at least 50 MB larger, it rewrites both the maxmemory and
 * initmemory lines through editConfigFile, which first copies the file into a backUp folder beside
 * the scripts. All sizes are in megabytes.
 */
package com.zoho.za.dae.elastic.MemoryConfig;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.yaml.YamlXContentParser;

public class MemoryHandler {
  private static Logger logger = Logger.getLogger("General");
  /**
   * Heap cap in MB used when the architecture is not reported as 64bit, or cannot be read at all.
   */
  private static final long MAX_MEMORY_32_BIT = 1536; // 1.5 GB
  private static final long MAX_MEMORY_64_BIT = 8192; // 8 GB
  /**
   * Added to the current max heap on each run on 64-bit; the result is then capped at
   * MAX_MEMORY_64_BIT.
   */
  private static final long RAM_INCREMENT_SIZE = 1024; // 1 GB , to increase JVM on every OOM occurrence

  public static void checkMemoryConfig(String scriptDirectory) {
    logger.log(Level.INFO, " Out of Memory Exception Occured FOr Elasticsearch,going to increase java heap space");
    long ramSize = getSystemRamSizeinMB();
    logger.log(Level.INFO, "System RAM Size" + ramSize);

    long existingMaxMemory = getExistingMaxMemory(scriptDirectory);
    long canBeSetMem = getNewSizeForRAM(ramSize, existingMaxMemory);

    // A RAM size of 0 means it could not be determined, so nothing is written.
    if ((ramSize != 0) && (!(MemoryHandler.isAlreadySet(canBeSetMem, existingMaxMemory)))) {
      String memValueStr = new Long(canBeSetMem).toString();
      logger.log(Level.INFO, "memValueStr " + memValueStr);
      String filePath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
      logger.log(Level.INFO, "filePath: " + filePath);

      String findStr = "wrapper.java.maxmemory";
      String replaceStr = "wrapper.java.maxmemory=" + memValueStr;
      // Each editConfigFile call takes its own backup, so after the second call the backup holds
      // the file as it was after the maxmemory edit.
      editConfigFile(scriptDirectory, filePath, findStr, replaceStr);

      findStr = "wrapper.java.initmemory";
      replaceStr = "wrapper.java.initmemory=" + memValueStr;
      // Init and max heap receive the same value, so the JVM starts at its full heap size.
      editConfigFile(scriptDirectory, filePath, findStr, replaceStr);

    } else {
      logger.log(Level.INFO, "Current Memory Settings are OK");
    }
  }

  /**
   * Returns 0 when the file cannot be read, has no matching line, or holds a non-numeric value;
   * every exception is printed and swallowed.
   */
  private static long getExistingMaxMemory(String scriptDirectory) {
    logger.log(Level.INFO, "Getting current memory settings");
    String processFileStr = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "es-additional-wrapper.conf";
    String confText = "", containsStr = "";
    FileReader inputFileReader = null;
    long existingMaxMemorySize = 0;
    try {
      File processFile = new File(processFileStr);
      inputFileReader = new FileReader(processFile);
      BufferedReader bufReader = new BufferedReader(inputFileReader);
      containsStr = "wrapper.java.maxmemory";

      while ((confText = bufReader.readLine()) != null) {

        // Stops at the first line that contains the key, even if that line is commented out.
        if (confText.contains(containsStr)) {
          break;
        }
      }
      // If no line matched, confText is null and this throws NullPointerException, which the catch
      // turns into a return value of 0. For "wrapper.java.maxmemory=2048" the text after the first
      // '=' is "2048".
      String confSizeStr = confText.substring(confText.indexOf('=') + 1).trim();

      // Parses plain decimal only; a value with a unit suffix such as "2048m" throws
      // NumberFormatException, and the method returns 0.
      existingMaxMemorySize = new Long(confSizeStr);
      logger.log(Level.INFO, "Max Memory set in wrapper.conf is " + existingMaxMemorySize);
      bufReader.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      try {
        if (inputFileReader != null)
          inputFileReader.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return existingMaxMemorySize;
  }

  private static boolean isAlreadySet(long currMemSize, long existingMaxMemory) {
    //This method will do diff between currMemSize and existingMaxMemSize
    //If the diff>= threshold then we can return false
    boolean ret = false;
    logger.log(Level.INFO, "Checking current memory settings");
    logger.log(Level.INFO, "Max Memory set in wrapper.conf is " + existingMaxMemory);
    // A negative diff also counts as already set, so the heap is never lowered. Example: 4096
    // proposed against 4070 existing gives 26, which returns true and skips the edit.
    long diff = currMemSize - existingMaxMemory;
    if (diff < 50) {
      ret = true;
    }
    return ret;
  }

  private static long getNewSizeForRAM(long ramSize, long existingMaxMemory) {
    // Example: 16384 MB of RAM gives 5461.
    long allowedRamSize = ramSize / 3; //  use only 1/3 RAM for Java VM process
    long newSize = allowedRamSize;

    String processorArch = getBuildProcessorArchitecture();
    if (processorArch != null) {
      // Any result other than "64bit", for instance "86bit" from x86, takes the 32-bit branch: the
      // heap is the smaller of one third of RAM and 1536.
      if (!"64bit".equalsIgnoreCase(processorArch.trim())) {
        if (allowedRamSize > MAX_MEMORY_32_BIT) {
          newSize = MAX_MEMORY_32_BIT;
        }
      } else {
        //  Use the existing memory size
        //  increment the memory by 1GB  if Elastic search throws out of memory exception
        //  check that memory shouldn't excced the MAX RAM size
        if (existingMaxMemory > 0) {
          // With RAM 16384 (third 5461), an existing 2048 becomes 3072. An existing 5000 gives
          // 6024, which is not below 5461, so newSize stays at 5461. An existing 7500 gives 8524,
          // which exceeds 8192, so newSize becomes 8192.
          long memoryToBeSet = existingMaxMemory + RAM_INCREMENT_SIZE;
          if (memoryToBeSet > MAX_MEMORY_64_BIT) {
            newSize = MAX_MEMORY_64_BIT;
          } else if (memoryToBeSet < allowedRamSize) {
            newSize = memoryToBeSet;
          }
        }
      }
    } else {
      //  processor arch = null => safer option is to go with 32bit
      logger.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
      // Applied whatever the RAM size is.
      newSize = MAX_MEMORY_32_BIT;
    }
    return newSize;
  }

  public static String getBuildProcessorArchitecture() {
    try {
      String architecture = System.getProperty("os.arch");
      // Keeps the last two characters of os.arch: "amd64" becomes "64bit". A missing property or a
      // one-character value throws, and the method returns null.
      architecture = architecture.substring(architecture.length() - 2, architecture.length()) + "bit";
      return architecture;
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in getBuildProcessorArchitecture " + e);
    }
    return null;
  }

  public static long getSystemRamSizeinMB() {

    logger.log(Level.INFO, "getSystemRAMSizeInBytes");
    String ramMem = System.getProperty("RAM_MEM");
    logger.log(Level.INFO, "find ram memory: " + ramMem);
    long ramSize = 0;
    if (ramMem != null) {
      // The first space-separated token is read as kilobytes and divided by 1024. Example:
      // "16777216 kB" gives 16384 MB. A non-numeric token throws NumberFormatException to the
      // caller.
      ramMem = ramMem.trim().split(" ")[0];
      long test = Long.parseLong(ramMem);
      ramSize = test / 1024;
    } else {
      // Falls back to the JVM's total physical memory in bytes, converted to MB by dividing by
      // 1048576.
      ramSize = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
      logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);

      if (ramSize != 0) {
        ramSize = ramSize / (1024 * 1024);
      }
    }
    logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
    return ramSize;
  }

  public static void main(String[] args) {
    logger.log(Level.INFO," Rewriting wrapper.conf file...... ");
    String location = "";
    // args[0] is the Elasticsearch bin directory; config paths are resolved as ../config from it.
    if (args.length == 0 || args[0] == null) {
      logger.log(Level.INFO," Location not provided ");
      location = System.getProperty("product.home");
      location = location + File.separator + "ES" + File.separator + "bin";
    } else {
      location = args[0];
    }
    checkMemoryConfig(location);
    // Runs after the memory check so the next start finds no stale lock.
    deleteNodeLockFile(location);
  }

  /**
   * Returns true only when the file was rewritten. It returns false if the backup could not be
   * made or if writing failed, in which case the backup is copied back over the original.
   */
  public static boolean editConfigFile(String scriptDirectory, String processFileStr, String containsStr, String replaceStr) {
    boolean backUp = false;
    File processFile = new File(processFileStr);
    BufferedWriter bw = null;
    BufferedReader bfre = null;
    String backUpDirStr = scriptDirectory + File.separator + "backUp";
    File backUpDir = new File(backUpDirStr);

    // create backup directory and copy the file into it before editing
    if (!backUpDir.exists()) {
      backUpDir.mkdir();
    }
    // Short-circuit order means the copy runs only when both the backup folder and the target pass
    // the checks.
    if ((isEveryThingOk(backUpDir)) && (isEveryThingOk(processFile)) && copy(processFileStr, backUpDirStr)) {
      backUp = true;
    }
    if (backUp && (isEveryThingOk(processFile))) {
      RandomAccessFile file = null;
      try {
        file = new RandomAccessFile(processFileStr, "rw");
        FileChannel channel = file.getChannel();
        InputStream inputStream = Channels.newInputStream(channel);
        OutputStream outputStream = Channels.newOutputStream(channel);
        bfre = new BufferedReader(new InputStreamReader(inputStream));
        String fileStr = null;
        String wholefile = "";
        while ((fileStr = bfre.readLine()) != null) {
          // The whole matching line is replaced, not just its value, and every matching line is
          // replaced.
          if (fileStr.contains(containsStr)) {
            fileStr = replaceStr;
          }
          // Rewritten lines end with the platform line separator, whatever the file used before.
          wholefile += (fileStr + System.lineSeparator());
        }
        // The file is truncated after it has been fully read through the same channel. Truncation
        // also moves the file offset back to 0, so the write starts at the beginning.
        file.setLength(0);
        bw = new BufferedWriter(new OutputStreamWriter(outputStream));
        bw.write(wholefile);
        bw.flush();
        logger.log(Level.INFO, processFileStr + " is successfully updated : ");
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        // restore the file from the backup
        logger.log(Level.INFO, "Restoring the backup file:");
        String source = backUpDirStr + File.separator + processFile.getName();
        // copy treats a directory target as "same name inside it", so the backup lands back on the
        // original path.
        String dest = processFile.getParent();
        if (copy(source, dest)) {
          logger.log(Level.INFO, "Sucessfully Restored");
        }
      } finally {
        try {
          if (bw != null) {
            bw.close();
          }
        } catch (IOException e) {
          logger.log(Level.WARNING, "Error", e);
        }
      }
    }
    return false;
  }

  /**
   * Any failure, including a missing or unparsable YAML file, is logged and swallowed so that main
   * still completes.
   */
  private static void deleteNodeLockFile(String scriptDirectory) {
    try {
    	String lockFileLocation = getLockFileLocation(scriptDirectory);
        logger.info("Going to delete Node.lock file. File location " + lockFileLocation);
        File lockFile = new File(lockFileLocation);
        if(lockFile.exists()) {
            boolean deleteResponse = lockFile.delete();
            if(deleteResponse) {
            	logger.info("Already existing lock file was deleted");
            }else {
            	logger.severe("Failed to remove Already existing lock file.");
            }
        }else {
        	logger.info("Lock file doesn't exists.");
        }
    }catch (Exception e) {
    	logger.info("Exception While deleting the Lock file. " + e.getMessage());
	}
    
  }
  
  /**
   * Resolves the lock file as <first path.data entry>/nodes/0/node.lock, in canonical form.
   */
  private static String getLockFileLocation(String scriptDirectory) throws Exception {
      FileReader reader = null;
      YamlXContentParser parser2 = null;
      String elasticsearchYMLPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "elasticsearch.yml";
      String key = "path.data";
      try {
          File file = new File(elasticsearchYMLPath);
          reader = new FileReader(file);
          YAMLFactory factory = new YAMLFactory();
          final JsonParser parser = factory.createParser(file);
          parser2 = new YamlXContentParser(new NamedXContentRegistry(new ArrayList<>()), parser);
          // map() returns nested maps, so the literal dotted key "path.data" is found only when
          // the YAML writes it at top level in that form.
          final Map<String, Object> yamlMap = parser2.map();
          // Expects path.data to be a list. A single string value throws ClassCastException, which
          // is not caught here and reaches deleteNodeLockFile.
          String dataPath = ((ArrayList) yamlMap.get(key)).get(0).toString();
          String nodeLockPath = dataPath + File.separator + "nodes" + File.separator + "0" + File.separator + "node.lock";
          File nodeLockFile = new File(nodeLockPath);
          nodeLockPath = nodeLockFile.getCanonicalPath();
          return nodeLockPath;
      } catch (IOException e) {
          e.printStackTrace();
          // Wraps IO failures in a plain Exception carrying the reason.
          throw new Exception("Unable to get Value from YML. Reason: " + e.getLocalizedMessage());
      } finally {
          if (parser2 != null) {
              parser2.close();
          }
          if (reader != null) {
              try {
                  reader.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      }
  }


  /**
   * Checks, in order, that the file exists, is a file or directory, and is readable and writable.
   * The first failing check is logged and the method returns false.
   */
  public static boolean isEveryThingOk(File file) {

    if (!file.exists()) {
      logger.log(Level.INFO, "The File: " + file + " " + "does not exist");
      return false;
    }
    if (!file.isFile() && !file.isDirectory()) {
      logger.log(Level.INFO, file + " : " + "is not a file");
      return false;
    }
    if (!file.canRead()) {
      logger.log(Level.INFO, "The File: " + file + " " + "does not have read permission");
      return false;
    }
    if (!file.canWrite()) {
      logger.log(Level.INFO, "The File: " + file + " " + "does not have write permission");
      return false;
    }
    return true;
  }

  /**
   * Copies text line by line and writes every line ending as "\r\n". An existing target is
   * overwritten. Returns false if the source fails isEveryThingOk or any exception occurs.
   */
  public static boolean copy(String fromFileName, String toFileName) {
    boolean ret = false;
    File fromFile = new File(fromFileName);
    File toFile = new File(toFileName);
    FileReader inputFileReader = null;
    FileWriter outFileWriter = null;

    if (isEveryThingOk(fromFile)) {
      try {
        // A directory target resolves to a file of the same name inside it.
        if (toFile.isDirectory()) {
          toFile = new File(toFile, fromFile.getName());
        }
        inputFileReader = new FileReader(fromFile);
        BufferedReader bfre = new BufferedReader(inputFileReader);
        String Inline = null;
        String wholefile = "";
        while ((Inline = bfre.readLine()) != null) {
          wholefile = wholefile + Inline + "\r\n";
        }
        outFileWriter = new FileWriter(toFile);
        outFileWriter.write(wholefile);
        ret = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        try {
          if (inputFileReader != null)
            inputFileReader.close();
          if (outFileWriter != null)
            outFileWriter.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return ret;
  }
}
