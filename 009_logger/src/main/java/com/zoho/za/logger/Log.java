/*
 * Holds the fields of one syslog message in RFC 5424 order, with each string field defaulting to
 * the nil value "-". It renders them either as one space-separated line, whose priority is
 * facility times eight plus severity, or as a map keyed by field name. Setters normalise some
 * input as it arrives: timestamps are formatted from epoch milliseconds, app names lose their
 * spaces, and a "-" host is ignored.
 */
package com.zoho.za.logger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Log {

    /*#######   Fields   #######*/

    private int facility = 23;
    private int severity = 6;
    private String timeStamp = "-";
    private String host = "-";
    private String appName = "-";
    private String processID = "-";
    private String messageID = "-";
    private String structuredData = "-";
    private String message = "-";

    /**
     * The pattern has no zone offset, and formatting uses the JVM default time zone.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /*######   Getters and Setters   ######*/

    public int getFacility() {
        return facility;
    }

    public void setFacility(int facility) {
        this.facility = facility;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Expects epoch milliseconds and stores the formatted string, not the number.
     */
    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = dateFormatter.format(timeStamp);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // Passing "-" leaves the current host unchanged rather than resetting it.
        if(!"-".equals(host))
        {
            this.host = host;
        }
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        // Spaces become underscores so the name stays a single field in the space-separated line,
        // e.g. "My App" becomes "My_App".
        this.appName = appName.replaceAll(" ","_");
    }

    public String getProcessID() {
        return processID;
    }

    public void setProcessID(String processID) {
        this.processID = processID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getStructuredData() {
        return structuredData;
    }

    public void setStructuredData(String structuredData) {
        this.structuredData = structuredData;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /*########   Calculate Severity ########*/

    public static int getSeverity(String severity) {
        // Matches the level name case-insensitively. Unrecognised names fall through to 7, the
        // same as "Debug", and a null name throws NullPointerException.
        if (severity.equalsIgnoreCase("Emergency")) {
            return 0;
        }
        else if (severity.equalsIgnoreCase("Alert")) {
            return 1;
        }
        else if (severity.equalsIgnoreCase("Error") || severity.equalsIgnoreCase("Severe")) {
            return 3;
        }
        else if (severity.equalsIgnoreCase("Warning")) {
            return 4;
        }
        else if (severity.equalsIgnoreCase("Notice")) {
            return 5;
        }
        else if (severity.equalsIgnoreCase("Informational") || severity.equalsIgnoreCase("Info")) {
            return 6;
        }
        else if (severity.equalsIgnoreCase("Debug")) {
            return 7;
        }
        return 7;
    }

    /*########   Get Log as Map ########*/

    public Map<String,String> toMap() {
        Map <String,String> map = new HashMap<>();
        // Stores the facility already multiplied, e.g. 23 becomes "184", with severity kept as its
        // own entry.
        map.put("Facility",String.valueOf(facility * 8));
        map.put("Severity",String.valueOf(severity));
        map.put("TimeStamp", timeStamp);
        map.put("Host",host);
        map.put("AppName",appName);
        map.put("ProcessID",processID);
        map.put("MessageID",messageID);
        map.put("StructuredData",structuredData);
        map.put("Message",message);
        return map;
    }

    /*########  Calculate Priority  ########*/

    @Override
    public String toString()
    {
        // With all defaults this builds "<190>1 - - - - - - -", where the literal 1 is the
        // protocol version field.
        String SP = " ";
        StringBuilder string = new StringBuilder();
        string.append("<");
        string.append((facility * 8) + severity);
        string.append(">");
        string.append("1");
        string.append(SP);
        string.append(timeStamp);
        string.append(SP);
        string.append(host);
        string.append(SP);
        string.append(appName);
        string.append(SP);
        string.append(processID);
        string.append(SP);
        string.append(messageID);
        string.append(SP);
        string.append(structuredData);
        string.append(SP);
        string.append(message);
        return string.toString();
    }

}
