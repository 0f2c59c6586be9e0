/*
 * Keeps a per-domain cache of string lists and starts database synchronization with subscribers on
 * a shared executor. All three cache methods share one concurrent map keyed by the upper-cased
 * domain. synchronizeNow queues the sync only when CommonUtil reports the named product as
 * integrated, and it logs any exception instead of throwing it.
 */
package com.zoho.za.ueba.server.dbsync.handler;

import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.executor.CommonFixedThreadExecutor;
import com.zoho.za.ueba.common.api.executor.queue.priority.PriorityQueueFieldRunnable;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.general.Priority;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class  DBSyncHandler{
    private DBSyncHandler() {}

    private static final Map<String,List<String>> DCCACHE=new ConcurrentHashMap<>();

    public static void addDCCache(String domain,List<String> dc){
        // Upper-casing makes keys case-insensitive, so "corp.local" and "CORP.LOCAL" hit the same
        // entry; a null domain throws NullPointerException.
        DCCACHE.put(domain.toUpperCase(),dc);
    }

    public static List<String> getDCCache(String domain){
        return DCCACHE.get(domain.toUpperCase());
    }

    public static void clearDCCache (String domain){
        DCCACHE.remove(domain.toUpperCase());
    }
    public static synchronized void synchronizeNow(String message,boolean directCall){
        try{
            if(CommonUtil.isProductIntegrated("ManageEngine Log360")){ // return if not integrated
                LogWriter.GENERAL.info("Calling Synchronize , "+message);
                // The synchronized lock covers only the check and the submission, because the sync
                // itself runs later on an executor thread at MEDIUM priority.
                CommonFixedThreadExecutor.getInstance().execute(new PriorityQueueFieldRunnable(Priority.MEDIUM) {
                    @Override
                    public void run() {
                        DBSynchronizer.syncWithSubscribers();
                    }
                });
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
