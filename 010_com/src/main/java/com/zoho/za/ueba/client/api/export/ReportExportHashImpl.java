/*
 * Keeps a single process-wide registry of export status objects, sorted by their Long key, so
 * download and listing code can find exports by ID. The export handler adds entries, and reads
 * apply an owner check. Listing returns entries newest key first, and removal works per entry or
 * per user. Non-admin callers only see or remove entries whose user ID matches theirs. When 1000
 * entries exist, the smallest key is evicted before each insert.
 */
package com.zoho.za.ueba.client.api.export;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ReportExportHashImpl
{

    private static ReportExportHashImpl    instance    = null;
    private static Object                  hashLock    = new Object();
    private static final int               MAXENTRIES  = 1000;

    /**
     * A skip list map keeps keys sorted ascending and allows concurrent reads and writes;
     * descendingMap yields the largest keys first.
     */
    private final NavigableMap<Long, ReportStatusUpdater> repotDetails = new ConcurrentSkipListMap<Long, ReportStatusUpdater>();


    private ReportExportHashImpl(){

    }


    /**
     * Synchronized so concurrent first calls cannot create two registries.
     */
    public static synchronized ReportExportHashImpl getInstance()
    {
        if (instance == null)
        {
            instance = new ReportExportHashImpl();
        }
        return instance;
    }


    public Object getHashMaplockObj()
    {
        return hashLock;
    }


    public void add(Long key, ReportStatusUpdater obj)
    {
        // Evicts the smallest key before inserting once 1000 entries exist; firstKey cannot fail
        // here because the map is non-empty.
        if (length() >= MAXENTRIES)
        {
            this.repotDetails.remove(this.repotDetails.firstKey());
        }
        this.repotDetails.put(key, obj);
    }


    public ReportStatusUpdater get(Long id, Long userID, boolean isAdmin)
    {
        ReportStatusUpdater details = get(id);
        // Admins get any entry; others get null unless the entry's user ID equals theirs.
        if (details == null || (!isAdmin && (details.getUserID().longValue() != userID.longValue())))
        {
            return null;
        }
        return details;
    }


    private ReportStatusUpdater get(Long obj)
    {
        return this.repotDetails.get(obj);
    }


    private int length()
    {
        return this.repotDetails.size();
    }


    public boolean isEmpty()
    {
        return this.repotDetails.isEmpty();
    }


    public void remove(Long id, Long userID, boolean isAdmin)
    {
        if ((id == null) || (userID == null))
        {
            return;
        }
        checkAndremove(id, this.repotDetails.get(id), userID, isAdmin);
    }


    public void removeAll(Long userID, boolean isAdmin)
    {
        if (userID == null)
        {
            return;
        }
        // The map's iterators are weakly consistent, so removing entries during forEach is
        // allowed.
        this.repotDetails.forEach((key, value) -> checkAndremove(key, value, userID, isAdmin));
    }


    public Map<Long, ReportStatusUpdater> getReportsData(Long userID, long limit, boolean isAdmin)
    {
        Map<Long, ReportStatusUpdater> map = new LinkedHashMap<Long, ReportStatusUpdater>();
        if (userID == null)
        {
            return map;
        }
        long requestUser = userID;
        if (isAdmin)
        {
            // Admins get the first limit entries in descending key order, whoever owns them.
            this.repotDetails.descendingMap().entrySet().stream().limit(limit).forEach(s -> map.put(s.getKey(), s.getValue()));
            return map;
        }
        // allMatch stops the walk as soon as the lambda returns false, once limit matching entries
        // are collected; e.g. limit 2 stops right after the second match.
        this.repotDetails.descendingMap().entrySet().stream().allMatch(s -> {
            ReportStatusUpdater value = s.getValue();
            if ((value.getUserID() != null) && (value.getUserID().longValue() == requestUser))
            {
                map.put(s.getKey(), value);
            }
            return (map.size() < limit);
        });
        return map;
    }

    private void checkAndremove(Long key, ReportStatusUpdater value, Long userID, boolean isAdmin){
        if (value == null)
        {
            return;
        }
        // Parsed as (owner matches) or isAdmin, so admins remove any entry.
        if ((value.getUserID() != null) && (value.getUserID().longValue()== userID.longValue()) ||isAdmin)
        {
            this.repotDetails.remove(key);
        }
    }

}
