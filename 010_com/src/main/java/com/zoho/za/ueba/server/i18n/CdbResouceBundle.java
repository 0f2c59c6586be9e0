/*
 * Provides a ResourceBundle backed by a properties file under UEBA_RB_DIR/ChangeDB. The
 * constructor loads CdbMessage_<locale>.properties and falls back to CdbMessage.properties when
 * the locale file is absent. Lookups return the key itself when loading failed or the value is
 * missing or empty, so callers get text rather than a MissingResourceException.
 */
package com.zoho.za.ueba.server.i18n;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class CdbResouceBundle extends ResourceBundle{
    /**
     * This stays null if opening the file fails, and both overrides check for that.
     */
    private Properties cdbProps= null;

    public CdbResouceBundle(Locale locale){
        String dir    = "ChangeDB";
        String fileName = "CdbMessage";
        FileInputStream stream = null;
        try{
            String UEBA_RB_DIR = UebaPaths.UEBA_RB_DIR;
            // For example, Locale ja_JP resolves to
            // UEBA_RB_DIR/ChangeDB/CdbMessage_ja_JP.properties.
            String resourceFileName = UEBA_RB_DIR + File.separator + dir + File.separator + getLocaleFile(fileName, locale);
            File propFile = new File(resourceFileName);

            if(!propFile.exists()){
                resourceFileName = UEBA_RB_DIR + File.separator + dir + File.separator + fileName + ".properties";
            }

            // If the fallback file is missing too, the constructor throws here, logs the error and
            // leaves cdbProps null.
            stream = new FileInputStream(resourceFileName);
            cdbProps = new Properties();
            cdbProps.load(stream);
        }
        catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally{
            try{
                if(stream!=null)
                {
                    stream.close();
                }
            } catch(Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }//CdbResouceBundle
    private String getLocaleFile(String fName,Locale locale){
        String file="";
        try{
            if(locale!=null)
            {
                // Locale.toString joins language and country with an underscore, such as ja_JP; a
                // null locale selects the base file.
                file=fName+"_"+locale+".properties";
            }
            else{
                file=fName+".properties";
            }
        }catch(Exception ex){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return  file;
    }//getLocaleFile

    @Override
    protected Object handleGetObject(String key) {
        if (cdbProps == null) {
            return key;
        }
        // Empty values count as missing, so for a line "x=" the lookup returns "x".
        if (cdbProps.get(key) == null || "".equals(cdbProps.get(key))) {
            return key;
        }
        return cdbProps.get(key);
    }

    @Override
    public Enumeration getKeys() {
        if (cdbProps == null) {
            return Collections.emptyEnumeration();
        }
        // Only this file's keys are listed; no parent bundle is consulted.
        return cdbProps.keys();
    }

 }//CdbResourceBundle
