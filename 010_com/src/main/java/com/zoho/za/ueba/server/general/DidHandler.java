/*
 * Makes sure an RMP_DID value exists in SYSTEMPARAMS and caches it in the static uebaDid.
 * insertDidToDb tries the cache first, then the database through getDid, then the "did" property
 * of customerInfo.txt under server.home/logs. It inserts the file value only when both earlier
 * sources are empty. Errors are logged and never thrown.
 */
package com.zoho.za.ueba.server.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DidHandler {
    private DidHandler() {}

    /**
     * An empty string means the value is not yet known; getDid and insertDidToDb both overwrite
     * it.
     */
    public static String uebaDid = "";
    private static final String PARAM_NAME = "RMP_DID";
    public static final String CUSTOMER_INFO_FILE_NAME = System.getProperty("server.home") + "/logs/customerInfo.txt";

    private static String getDid(){
        try {
            LogWriter.GENERAL.info("Reading Did from DB");
            Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), PARAM_NAME, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
            if (!dataObject.isEmpty()) {
                // Only the first matching row is used, and the cache is updated as a side effect.
                uebaDid = dataObject.getFirstValue("SYSTEMPARAMS", "PARAM_VALUE").toString();
            }
        } catch (Exception e) {
            LogWriter.GENERAL.severe("Exception in getDid " + LogWriter.getStackTrace(e));
        }
        // If there is no row or the query fails, this returns whatever uebaDid already held.
        return uebaDid;
    }

    private static String getDidFromFile(){
        // This local shadows the static cache, so reading the file never changes uebaDid.
        String uebaDid = "";
        try{
            Properties prop = new Properties();
            InputStream input = new FileInputStream(CUSTOMER_INFO_FILE_NAME);
            prop.load(input);
            uebaDid = prop.getProperty("did");
            // A missing key becomes "" so callers can compare with equals without checking for
            // null.
            uebaDid = uebaDid == null ? "" :  uebaDid;
            input.close();
        }catch(Exception e){
            LogWriter.GENERAL.severe("Exception in getDidFromFile " + LogWriter.getStackTrace(e));
        }
        return uebaDid;
    }

    public static void insertDidToDb(){
        try {
            LogWriter.GENERAL.info("rmpDid "+uebaDid);
            // Short-circuit evaluation runs getDid only when the cache is empty, and if the
            // database already has a value nothing is inserted.
            if(uebaDid.equals("") && getDid().equals("")) {
                String rmpDidFromFile = getDidFromFile();
                if (!rmpDidFromFile.equals("")) {
                    LogWriter.GENERAL.info("Inserting DID into system params " + rmpDidFromFile);
                    Row row = new Row("SYSTEMPARAMS");
                    row.set("PARAM_NAME", PARAM_NAME);
                    row.set("PARAM_VALUE", rmpDidFromFile);
                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(row);
                    CommonUtil.getPersistence().add(dataObject);
                    // The cache is set only after add succeeds; if add throws, uebaDid stays "".
                    uebaDid = rmpDidFromFile;
                }
            }
        } catch (Exception e) {
            LogWriter.GENERAL.severe("Exception in insertDid " + LogWriter.getStackTrace(e));
        }
    }

}
