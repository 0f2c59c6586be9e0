/*
 * Servlet that answers client polling requests with JSON, choosing its action from the extra path
 * after the servlet mapping. POST is passed straight to GET, so both verbs behave the same.
 * "/getDiff" reports whether a general notification message is waiting and, if so, includes one.
 * "/isExportActive" runs the export check for the current user and writes an empty JSON object.
 * Any other path writes nothing, and any exception is logged with the body left empty.
 */
package com.zoho.za.ueba.client.api.clientsync;

import com.adventnet.authentication.util.AuthUtil;
import com.zoho.za.ueba.client.api.export.TableExportUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.NotificationMessage;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientSync extends HttpServlet
{
    @Override
    protected void doPost(HttpServletRequest req,HttpServletResponse resp)
    {
        doGet(req,resp);
    }
    
    @Override
    protected void doGet(HttpServletRequest req,HttpServletResponse resp)
    {
        try
        {
            resp.setContentType("application/json;charset=utf-8");
            
            // When the request has no extra path, getPathInfo returns null and the equals call
            // below throws, which lands in the catch block.
            String path = req.getPathInfo();
            
            if(path.equals("/getDiff")){
                
                JSONObject generalNotificationMsgs = new JSONObject();
                
                if(NotificationMessage.getSize()>0){
                    
                    generalNotificationMsgs.put("IsPresent",true);
                    generalNotificationMsgs.put("MessageInfo",NotificationMessage.getSingleNotification());
                    
                }
                else{
                    
                    generalNotificationMsgs.put("IsPresent",false);
                }
                
                resp.getWriter().print(generalNotificationMsgs.toString());
            }
            
            else if(path.equals("/isExportActive")){
                
                isExportActive();
                resp.getWriter().print("{}");
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Checks the current user's export processes, passing the admin flag along, and returns true
     * at the first entry that is not both started and completed; returns false when every entry is
     * finished, the list is empty, or any step throws.
     */
    private static Boolean isExportActive(){
        
        try{
            
            Long userId = AuthUtil.getUserCredential().getUserId();
            boolean isAdmin = UEBATechnicianHandler.isAdministrator();
            JSONArray returnArray = TableExportUtil.getCurrentExportProcesses(userId,5,isAdmin);
            
            for(int i=0;i<returnArray.length();i++){
                
                JSONObject exportDetails = returnArray.getJSONObject(i);
                
                // For example, an entry with IS_STARTED true and IS_COMPLETED false, or with
                // IS_STARTED false, counts as active.
                if(!(exportDetails.getBoolean("IS_STARTED") && exportDetails.getBoolean("IS_COMPLETED"))){
                    
                    return true;
                }
            }
        }
        catch(Exception e){
            
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return false;
    }
}
