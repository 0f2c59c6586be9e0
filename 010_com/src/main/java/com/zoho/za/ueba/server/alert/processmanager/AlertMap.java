/*
 * Holds one alert as a map of document fields. The profile id, the anomaly id and data, and the
 * target index are kept as fields outside the entries, so they are not part of the JSON built from
 * the map.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class AlertMap extends HashMap<String, Object> {
    
    private Long profileId;
    private Long anomalyId;
    private String alertIndex;
    /**
     * Starts as an empty object and is replaced by setAnomalyData. AlertDumper reads it only for
     * REPORT and ENTITY profiles.
     */
    private JSONObject anomaly = new JSONObject();
    
    public Long getProfileId() {
        return profileId;
    }
        
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }
    
    public void setAnomalyData(Long anomalyId, JSONObject anomaly) {
        this.anomalyId = anomalyId;
        this.anomaly = anomaly;
    }
    
    public Long getAnomalyId() {
        return anomalyId;
    }
    
    public JSONObject getAnomaly() {
        return anomaly;
    }

    public String getAlertIndex() {
        return alertIndex;
    }

    public void setAlertIndex(String alertIndex) {
        this.alertIndex = alertIndex;
    }

    /**
     * Two maps are equal only with the same entries, profile id and anomaly id; alertIndex and
     * anomaly are ignored. hashCode uses the same three parts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AlertMap alertMap = (AlertMap) o;
        return Objects.equals(profileId, alertMap.profileId) &&
                Objects.equals(anomalyId, alertMap.anomalyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), profileId, anomalyId);
    }
}
