/*
 * Lazily created singleton that turns one row of the UEBAPopupConfigurations table into the JSON a
 * client popup needs. popupViewData first loads the row through popupDetail. It then splits the
 * row's columns into popup_data, modal_header and modal_footer objects, looking up title and
 * button texts in the given resource bundle. Columns holding null are left out of the detail map,
 * so each optional JSON key is written only when its column has a value. Boolean flags that are
 * missing parse to false.
 */
package com.zoho.za.ueba.client.api.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PopupConfig
{
    /**
     * volatile lets threads that skip the lock still see a fully built instance under
     * double-checked locking.
     */
    private static volatile PopupConfig popupConfig = null;
    
    public static PopupConfig getInstance()
    {
        // The outer check avoids locking once the instance exists, and the inner check stops two
        // threads that both saw null from each creating one.
        if (popupConfig==null)
        {
            synchronized (EmberTableConfig.class)
            {
                if (popupConfig==null)
                {
                    popupConfig = new PopupConfig();
                }
            }
        }
        
        return popupConfig;
    }
    
    /**
     * Returns a column-name to text map for the popup row. If a step throws, the map holds
     * whatever was added before the failure, which is often nothing.
     */
    private HashMap<String,String> popupDetail(String popupid)
    {
        HashMap<String,String> popupdetails = new HashMap<>();
        
        try
        {
            // The lookup string has the form table:POPUP_ID:popupid, and the Long returned for it
            // becomes the POPUP_ID criterion below.
            String uvhString = "UEBAPopupConfigurations"+":"+"POPUP_ID"+":"+popupid;
            Long popupId = DataObjectUtil.getUVHValues("UEBAPopupConfigurations",uvhString);
            Criteria crit = new Criteria(Column.getColumn("UEBAPopupConfigurations","POPUP_ID"),popupId,0);
            DataObject dob = CommonUtil.getPersistence().get("UEBAPopupConfigurations",crit);
            Row row =dob.getFirstRow("UEBAPopupConfigurations");
            List list = row.getColumns();
            for (Object keyObj : list)
            {
                String key = String.valueOf(keyObj);
                Object value = row.get((String) keyObj);
                // Null columns are skipped, so containsKey in popupViewData means the column holds
                // a value. For example, a null NEXT_SLIDETIME leaves next_slideTime out of the
                // JSON.
                if (value != null)
                {
                    popupdetails.put(key,String.valueOf(value));
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return popupdetails;
    }
    
    public JSONObject popupViewData(String popupid,ADSResourceBundle rb)
    {
        JSONObject retObject = new JSONObject();
        
        try
        {
            HashMap<String,String> popupdetails = popupDetail(popupid);
            
            JSONObject popupdata = new JSONObject();
            // Joins name and id with an underscore. A POPUP_NAME of "alert" and a POPUP_ID of 12
            // give "alert_12".
            popupdata.put("popupId",popupdetails.get("POPUP_NAME")+"_"+popupdetails.get("POPUP_ID"));
            
            if(popupdetails.containsKey("POPUP_COMPONENT_NAME")){
                popupdata.put("popup_component",popupdetails.get("POPUP_COMPONENT_NAME"));
            }
            
            if(popupdetails.containsKey("NEXT_SLIDEDIRECTION")){
                popupdata.put("next_slideDirection",popupdetails.get("NEXT_SLIDEDIRECTION"));
            }
            
            if(popupdetails.containsKey("NEXT_SLIDETIME")){
                // Integer.parseInt throws on non-numeric text. Because retObject is filled only at
                // the end, such a failure returns an empty object.
                popupdata.put("next_slideTime",Integer.parseInt(popupdetails.get("NEXT_SLIDETIME")));
            }
            
            if(popupdetails.containsKey("BACK_SLIDEDIRECTION")){
                popupdata.put("back_slideDirection",popupdetails.get("BACK_SLIDEDIRECTION"));
            }
            
            if(popupdetails.containsKey("BACK_SLIDETIME")){
                popupdata.put("back_slideTime",Integer.parseInt(popupdetails.get("BACK_SLIDETIME")));
            }
            
            // Boolean.parseBoolean gives true only for "true", ignoring case, so a missing or null
            // flag becomes false.
            popupdata.put("next_popupToggle",Boolean.parseBoolean(popupdetails.get("NEXT_POPUPTOGGLE")));
            popupdata.put("back_popupToggle",Boolean.parseBoolean(popupdetails.get("BACK_POPUPTOGGLE")));
            
            
            JSONObject modalheader = new JSONObject();
            modalheader.put("back_button",Boolean.parseBoolean(popupdetails.get("BACK_BUTTON")));
            // POPUP_TITLE holds a resource-bundle key, not display text.
            modalheader.put("popup_title",rb.getString(popupdetails.get("POPUP_TITLE")));
            
            if(popupdetails.containsKey("POPUP_TITLE_SUBTEXT")){
                modalheader.put("popup_subtext",rb.getString(popupdetails.get("POPUP_TITLE_SUBTEXT")));
            }
            
            JSONObject modalfooter = new JSONObject();
            modalfooter.put("default_close",Boolean.parseBoolean(popupdetails.get("DEFAULT_CLOSE")));
            
            Boolean secondaryFooter = Boolean.parseBoolean(popupdetails.get("SECONDARY_FOOTER"));
            modalfooter.put("secondary_footer",secondaryFooter);
            
            // The secondary footer's action and text are added only when SECONDARY_FOOTER parses
            // to true, even if those columns hold values.
            if(secondaryFooter){
                
                if(popupdetails.containsKey("SECONDARY_FOOTER_ACTION")){
                    modalfooter.put("secondary_footer_action",popupdetails.get("SECONDARY_FOOTER_ACTION"));
                }
                
                if(popupdetails.containsKey("SECONDARY_FOOTER_ACTION_TEXT")){
                    modalfooter.put("secondary_footer_text",rb.getString(popupdetails.get("SECONDARY_FOOTER_ACTION_TEXT")));
                }
            }
            
            if(popupdetails.containsKey("CLOSE_ACTION")){
                modalfooter.put("close_action",popupdetails.get("CLOSE_ACTION"));
            }
            
            if(popupdetails.containsKey("FOOTER_ACTION_TEXT")){
                modalfooter.put("action_text",rb.getString(popupdetails.get("FOOTER_ACTION_TEXT")));
            }
            
            // The three parts are attached only after every lookup and parse has succeeded, so any
            // earlier exception returns an empty object.
            retObject.put("popup_data",popupdata);
            retObject.put("modal_header",modalheader);
            retObject.put("modal_footer",modalfooter);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return retObject;
    }
    
}
