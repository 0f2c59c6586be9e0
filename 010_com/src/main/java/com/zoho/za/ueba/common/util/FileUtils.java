package com.zoho.za.ueba.common.util;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 *File Utilities 
 *
 *
 */

public class FileUtils {
    
    public enum CompressType {
        ZIP
    }
    
    private static final Logger LOGGER = LogWriter.GENERAL;
    
    /**
     * Replacing invalid filename using regex
     * @param fileName 
     */
    public static String getValidFilename(String fileName) {
        if(fileName != null){
            // Each of \ / : * ? " < > | becomes an underscore, so "a:b?.txt" gives "a_b_.txt". A
            // null name gives "File".
            return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        }
        return "File";
    }
    
    /**
     * Compressing given files into target file using password to encrypt the same.
     * @param sourceFiles Source files to be added into target file
     * @param type Given target file type
     * @param targetFile File name after adding into archive
     * @param password Password to encrypt the given input files
     * @return operation status as boolean
     */
    public static boolean compressFiles(String[] sourceFiles,CompressType type,String targetFile,String password) {
        boolean returnValue=false;
        // Any type other than ZIP, including null, returns false without touching the file system.
        if(type==CompressType.ZIP){
            returnValue=compressToZip(sourceFiles,targetFile,password);
        }
        return returnValue;
    }
    
    /**
     * Copy file using {@link RandomAccessFile} API
     *
     * @param source
     * @param dest
     * @throws IOException
     * @see RandomAccessFile
     */
    public static void copyFile(String source, String dest) throws IOException {
        RandomAccessFile rSource = null, rDest = null;
        try {
            // Canonical paths resolve ".." and links, so two spellings of one file compare equal.
            // If that lookup throws, absolute paths are compared instead, and links are left
            // unresolved.
            try {
                source = new File(source).getCanonicalPath();
                dest = new File(dest).getCanonicalPath();
            } catch (IOException e) {
                source = new File(source).getAbsolutePath();
                dest = new File(dest).getAbsolutePath();
            }
            // Copying a file onto itself is skipped, because the destination is opened "rw" and
            // truncated, which would empty the source before it is written back.
            if (!(source.equals(dest))) {
                rSource = new RandomAccessFile(source, "r");
                rDest = new RandomAccessFile(dest, "rw");
                // The whole source is held in one array, so memory use equals the file size.
                byte[] bytes = new byte[(int) rSource.length()];
                rSource.readFully(bytes);
                // drop any old content that is longer than the new one
                rDest.setLength(0);
                rDest.write(bytes);
            }
        } finally {
            try {
                if (rSource != null) {
                    rSource.close();
                }
                if (rDest != null) {
                    rDest.close();
                }
            } catch (IOException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
        }
    }
    
    /**
     * Compressing input files into target zip format using zip4j API
     * @param sourceFiles input files as String
     * @param targetFile output File name after compression
     * @param password Password to encrypt the zip
     * @return operation status as boolean value
     */
    private static boolean compressToZip(String[] sourceFiles,String targetFile,String password) {
        boolean returnValue=false;
        try {
                    ArrayList<File> zipFileIncludeList = new ArrayList<>();
                for (String fileName : sourceFiles) {
                    zipFileIncludeList.add(new File(fileName));
                }
                                ZipFile zipFileObject = new ZipFile(targetFile); 
                                ZipParameters zipParameters = new ZipParameters();
                                         zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                                         zipParameters.setCompressionLevel(5); 
                                // Encryption is applied only for a non-blank password. Otherwise
                                // the archive is written unencrypted, with the same deflate level
                                // 5.
                                if(password!=null && !password.trim().isEmpty()){
                                         zipParameters.setEncryptFiles(true);
                                         zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); 
                                         zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256); 
                                         zipParameters.setPassword(password); 
                               }
                                // Any failure, including a null array or a missing source file,
                                // ends in false. The exception is logged, not thrown.
                                zipFileObject.addFiles(zipFileIncludeList, zipParameters); 
                                returnValue = true;
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "Exception while creating zip file with password : {0}", ex.getMessage());
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
        return returnValue;
    }
    
    /**
     * Remove all the files specified
     * @param files contains the file path array
     */
    public static void deleteFiles(String[] files){
        for(String fileName:files){
            deleteFile(fileName);
        }
    }
    
    /**
     * Remove file specified
     * @param file contains the file path
     * @return operation status as boolean
     */
    public static boolean deleteFile(String file){
        return deleteFile(new File(file));
    }
    
    /**
     * Remove file specified
     * @param file contains the file object
     * @return operation status as boolean
     */
    public static boolean deleteFile(File file){
        // Returns true whenever the file existed, whether or not the delete itself succeeded.
        if (file.exists()) {
            LOGGER.log(Level.FINE, "Removing Unwanted File : {0}", file.getAbsolutePath());
            deleteIndividualFile(file);
            return true;
        }
        LOGGER.log(Level.FINE, "File Not Exists : {0} ", file.getAbsolutePath());
        return false;
    }
    
    /**
     * Delete Individual File
     * @param file to delete
     * @return operation status
     */
    private static boolean deleteIndividualFile(File file) {
        boolean result = true;
        try {
            file.delete();
        } catch (Exception exp) {
            LOGGER.info("Delete File throws follwing exception Exception : " + exp.getMessage());
            result = false;
        }
        return result;
    }
    
      /**
   * Close InputStream and OutputStream
   * 
   * @param source InputStream
   * @param target OutputStream
   */
  public static void closeInputOutputStream(InputStream source,
      OutputStream target) {

    // Each close has its own try, so a failure closing the target still lets the source be closed.
    try {
      if (target != null) {
        target.close();
      }
    } catch (IOException e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing InputStream :{}", LogWriter.getStackTrace(e));
    }

    try {
      if (source != null) {
        source.close();
      }
    } catch (IOException e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing OutputStream :{}",
          LogWriter.getStackTrace(e));
    }

  }

  /**
   * Close FileReader and FileWriter
   * 
   * @param fileReader
   * @param fileWriter
   */
  public static void closeFileReaderWriter(FileReader fileReader,
      FileWriter fileWriter) {

    // The reader and writer are closed independently, and either may be null.
    try {
      if (fileReader != null) {
        fileReader.close();
      }
    } catch (IOException e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing FileReader :{}", LogWriter.getStackTrace(e));
    }

    try {
      if (fileWriter != null) {
        fileWriter.close();
      }
    } catch (IOException e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing FileWriter :{}", LogWriter.getStackTrace(e));
    }
  }

  /**
   * Close BufferedReader and BufferedWriter
   * 
   * @param bufferedReader
   * @param bufferedWriter
   */
  public static void closeBufferReaderWriter(BufferedReader bufferedReader,
      BufferedWriter bufferedWriter) {

    try {
      if (bufferedReader != null) {
        bufferedReader.close();
      }
    } catch (Exception e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing BufferedReader :{}",
          LogWriter.getStackTrace(e));
    }

    try {
      if (bufferedWriter != null) {
        bufferedWriter.close();
      }
    } catch (Exception e) {
      LogWriter.GENERAL.log(Level.SEVERE,
          "Exception while closing BufferedWriter :{}",
          LogWriter.getStackTrace(e));
    }
  }

  /**
   * Edits a non-zero files.
   * @param fileName - file to edit
   * @param searchText - text to search in the file
   * @param newText - text to replace
   * 
   * @return true if successfully replaced, else false
   */
  public static boolean editFile(
                         String fileName, String searchText, String newText) {
                         
    LOGGER.info(" FileUtils.editFile: " + fileName);
    boolean flag = false;
    BufferedReader bufferedReader = null;
    BufferedWriter bufferedWriter = null;
    // The temporary file sits beside the original and is named fileName + "_" + a timestamp in
    // dd_MM_yyyy_HH_mm_ss + ".temp". A leftover file with that name is deleted first.
    String tmpFileName = fileName + "_" + 
                         new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss").
                         format(new Date()) + ".temp";
    File tempFile = new File(tmpFileName);
    tempFile.delete();
    

    try {
      bufferedReader = new BufferedReader(new FileReader(fileName));
      bufferedWriter = new BufferedWriter(new FileWriter(tmpFileName));

      String line;
      // Any line that contains searchText anywhere is replaced as a whole by newText, and every
      // such line is replaced. Each line is written back ending in "\n", whatever the original
      // line endings were.
      while ((line = bufferedReader.readLine()) != null) {
        if (line.contains(searchText)) {
          line = newText;
          flag = true;
        }
        bufferedWriter.write(line + "\n");
      }
      bufferedWriter.flush();
    } catch (Exception e) {
        LOGGER.severe("Exception in FileUtils.editFile: " + 
                                       LogWriter.getStackTrace(e));
        // The streams are closed before the temporary file is deleted, since the finally block
        // would close them only after the delete.
        FileUtils.closeBufferReaderWriter(bufferedReader, bufferedWriter);
        tempFile.delete();
        return false;
    } finally {
      FileUtils.closeBufferReaderWriter(bufferedReader, bufferedWriter);
    }
    // The original is still replaced by the rewritten copy when nothing matched. A false result
    // therefore does not mean the file was left untouched.
    if(!flag){
    LOGGER.severe("FileUtils.editFile: search text (" + searchText + ") not found in " + fileName);
    }
    // The original is deleted before the rename. If the rename then fails, the content exists only
    // in the temporary file.
    File oldFile = new File(fileName);
    if (!oldFile.delete()) {
      LOGGER.severe("FileUtils.editFile: Could not delete the existing file - " + fileName);
      flag = false;
    }
    File newFile = new File(tmpFileName);
    if (!newFile.renameTo(oldFile)) {
        LOGGER.severe("FileUtils.editFile: Could not rename temporary file - " + 
                                                                    tmpFileName);
      flag = false;
    }

    return flag;
  }

}
