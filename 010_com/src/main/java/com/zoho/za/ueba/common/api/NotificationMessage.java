/*
 * Holds a process-wide FIFO queue of notification JSON objects. Each carries the message, its type
 * and the current time in milliseconds as its ID. Producers add entries and consumers take them
 * one at a time.
 */
package com.zoho.za.ueba.common.api;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONObject;

public class NotificationMessage {

    private NotificationMessage() {
    }

    private static Queue<JSONObject> msgQueue = new LinkedList<>();

    public synchronized static void addNotificationMsg(String message, String msgType) {
        try {
            msgQueue.add(new JSONObject().put("Message", message).put("ID", System.currentTimeMillis()).put("Type", msgType));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public static JSONObject getSingleNotification(){
        try {
            // Removing from an empty queue throws NoSuchElementException, which is turned into a
            // null return here.
            return msgQueue.remove();
        }catch (NoSuchElementException e) {return null;}
    }

    public static int getSize() {return msgQueue.size();}
}
