/*
 * Keeps one lazily created instance that caches a BusinessHour per user id. getBussinessHour loads
 * and caches a user's hours on first request. updateBussinessHour reloads only users already
 * cached and swaps the entry in only when the new load differs from the cached one.
 */
package com.zoho.za.ueba.server.bussiness;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class BusinessHourManager {
    /**
     * volatile lets the double-checked locking below hand other threads a fully built instance.
     */
    private static volatile BusinessHourManager instance = null;

    /**
     * Method for getting the singleton instance of the class
     */
    public static BusinessHourManager getInstance() {
        if (instance == null) {
            synchronized (BusinessHourManager.class) {
                if (instance == null) {
                    instance = new BusinessHourManager();
                }
            }
        }
        return instance;
    }

    private Map<Long, BusinessHour> map = new ConcurrentHashMap<>();

    public void configureBussinessHour(Long userId) {
        BusinessHour object = map.get(userId);
        // A user is loaded only on a cache miss; an entry that loaded with defaults after an error
        // stays cached until updateBussinessHour replaces it.
        if(object == null){
            object = new BusinessHour(userId);
            map.put(userId, object);
            LogWriter.GENERAL.log(Level.INFO, "BussinessHour configured for user {0}", userId);
        }
    }

    public BusinessHour getBussinessHour(Long userId) {
        configureBussinessHour(userId);
        return map.get(userId);
    }

    public void updateBussinessHour(Long userId) {
        BusinessHour object = map.get(userId);
        // Users that were never requested are not loaded here; they are loaded later on first
        // request.
        if(object != null){
            BusinessHour newObject = new BusinessHour(userId);
            if(!object.equals(newObject)) {
                map.put(userId, newObject);
            }
            // Logged even when the reloaded hours equal the cached ones and nothing was replaced.
            LogWriter.GENERAL.log(Level.INFO, "BussinessHour updated for user {0}", userId);
        }
    }
}
