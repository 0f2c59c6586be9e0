/*
 * Extends the framework I18N as a lazily created singleton and reads its bundle base names from
 * the product parameters. It adds a per-locale cache of ChangeDB bundles and database helpers for
 * locale ids in ADSLocaleDetails and ADSUserVsLocale. It also builds language lists and per-locale
 * column names, and reduces any Locale to en_US, ja_JP or zh_CN by language code.
 */
package com.zoho.za.ueba.server.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAI18N extends I18N{
    /**
     * Whichever of getInstance and getInitInstance runs first creates this; if getInitInstance
     * runs first, getInstance returns that instance without applying the product parameters.
     */
    private static UEBAI18N i18n = null;
    /**
     * Caches one bundle per Locale; only CdbResouceBundle instances are stored here, which the
     * cast in getCdbBundle relies on.
     */
    private HashMap<Locale, ResourceBundle> uebaLocaleVsRb = new HashMap<>();
    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
    public static final String LOCALE_ENGLISH = "en_US";
    public static final String LOCALE_JAPANESE = "ja_JP";
    public static final String LOCALE_CHINESE = "zh_CN";
    private static Map<String, String> localeStrMap = new HashMap<>();
    /**
     * Kept so that getJSBundle(Locale) can pass the same base name back to the framework.
     */
    private String defaultJSBaseName = null;

    static{
        // Keys are lower-case language codes taken from the first part of Locale.toString.
        localeStrMap.put("en",LOCALE_ENGLISH);
        localeStrMap.put("ja",LOCALE_JAPANESE);
        localeStrMap.put("zh",LOCALE_CHINESE);
    }

    public static UEBAI18N getInstance() throws Exception{
        if(i18n==null){
            i18n = new UEBAI18N();
            // Both keys are optional; when one is absent, the framework's own default base name is
            // left as it is.
            JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
            if(params.has(RESOURCE_BUNDLE_NAME)){
                i18n.setDefaultBaseName(params.get(RESOURCE_BUNDLE_NAME).toString());
            }
            if(params.has(JS_RESOURCE_BUNDLE_NAME)){
                i18n.setDefaultJSBaseName(params.get(JS_RESOURCE_BUNDLE_NAME).toString());
            }
        }
        return i18n;
    }

    public static UEBAI18N getInitInstance(){
        if(i18n==null){
            i18n = new UEBAI18N();
        }
        return i18n;
    }

    @Override
    public void setDefaultJSBaseName(String baseName) throws Exception{
        this.defaultJSBaseName = baseName;
        super.setDefaultJSBaseName(baseName);
    }

    public ADSResourceBundle getBundle(HttpServletRequest request, boolean test) throws Exception{
        ADSResourceBundle rb = super.getBundle(request);
        // Logs at FINE the key count and the text of the first key; a bundle with no keys makes
        // nextElement throw NoSuchElementException.
        LogWriter.EXCEPTION.log(Level.FINE, "Test log, Keys:{0}, sample text:{1}", new Object[] {rb.keySet().size(), rb.getString(rb.getKeys().nextElement())});
        return rb;
    }

    public String getJSBundle(Locale locale)
        throws Exception{
        return getJSBundle(this.defaultJSBaseName, locale);
    }

    public CdbResouceBundle getCdbBundle(Locale locale){
        CdbResouceBundle cdbMessage=null;
        try{
            // Bundles whose file failed to load are cached too, because the constructor catches
            // its own errors and the bundle then returns keys.
            cdbMessage = (CdbResouceBundle)uebaLocaleVsRb.get(locale);
            if(cdbMessage==null){
                cdbMessage= new CdbResouceBundle(locale);
                uebaLocaleVsRb.put(locale,cdbMessage);
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return cdbMessage;
    }//getCdbBundle

    public static Long getLocaleId(String language, String country) {

        // Selects LOCALE_ID where both LANGUAGE and COUNTRY match; the result defaults to -1 when
        // no LOCALE_ID ends up in obj.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSLocaleDetails"));
        query.addSelectColumn(Column.getColumn("ADSLocaleDetails", "LOCALE_ID"));
        Criteria crit = new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), (Object)language, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSLocaleDetails", "COUNTRY"), (Object)country, QueryConstants.EQUAL));
        query.setCriteria(crit);
        JSONObject obj = new JSONObject();
        DBRetriever.executeQueryRelAPI(query, obj);
        return obj.optLong("LOCALE_ID", -1L);
    }

    public static boolean updateLocale(Long localeId){
        try{
            // No criteria is set, so every row of ADSUserVsLocale receives this locale id; false
            // is returned only when the update throws.
            UpdateQuery updateObject = new UpdateQueryImpl("ADSUserVsLocale");
            updateObject.setUpdateColumn("LOCALE_ID",localeId);
            CommonUtil.getPersistence().update(updateObject);
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    public Locale getAdminLocale(Locale browserLocale){
        // en_US is the result if the lookup below throws.
        Locale locale = new Locale("en", "US");
        try {
            // Looks up the locale id stored for user id 1 and passes it to I18NUtil together with
            // the browser locale.
            locale = I18NUtil.getLocale(I18NUtil.getLocaleId(1L), browserLocale);
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return locale;
    }

    public static Locale getUserLocale(Long userId) {
        return I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
    }

    public static JSONArray languageList(ADSResourceBundle rb){
        JSONArray list = new JSONArray();
        try{
            JSONArray languages = I18NUtil.getLocaleSettings();
            for(int i=0;i<languages.length();i++){
                JSONObject obj = new JSONObject();
                obj.put("id",languages.getJSONObject(i).get("LOCALE_ID"));
                // DISPLAY_NAME is used as a bundle key, so the label comes back translated; if an
                // entry fails, the entries built so far are returned.
                obj.put("value",rb.getString(languages.getJSONObject(i).get("DISPLAY_NAME").toString()));
                list.put(obj);
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return list;
    }

    public static String getLocaleString(Locale locale){
        String localeStr = LOCALE_ENGLISH;
        try{
            // Example: ja_JP becomes "ja_jp", then "ja", then ja_JP; fr_FR has no entry and gives
            // en_US; a null locale throws, which is logged and gives en_US.
            localeStr = localeStrMap.getOrDefault(locale.toString().toLowerCase().split("_")[0], LOCALE_ENGLISH);
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return localeStr;
    }

    public static List<String> getLocaleColumnsList(String columnName) {
        List<String> names = new ArrayList<>();
        // The unsuffixed column always comes first, followed by one name per configured locale.
        names.add (columnName);
        try {
            JSONArray localeList = I18NUtil.getLocaleSettings();
            for (int i=0; i<localeList.length(); i++){
                JSONObject localeInfo = localeList.getJSONObject(i);
                String language = localeInfo.get ("LANGUAGE").toString();
                // Entries whose language is "--" get no column; otherwise NAME with ja and JP
                // yields NAME_ja_JP.
                if(language.equals("--")) {
                    continue;
                }
                names.add (columnName+"_"+language+"_"+localeInfo.get ("COUNTRY"));
            }
        } catch (Exception e) {
            // On failure, the names gathered so far are still returned.
            LogWriter.EXCEPTION.severe (LogWriter.getStackTrace(e));
        }

        return names;
    }
}
