/*
 * Holds one user's working-hour window (from, to and a list of days), loaded once from the
 * BusinessHours settings when it is constructed. If loading fails, the error is logged and the
 * fields keep their defaults of 0, 0 and null. equals and hashCode cover all four fields, so two
 * loads can be compared to see whether the settings changed.
 */
package com.zoho.za.ueba.server.bussiness;

import com.zoho.za.ueba.client.api.settings.BusinessHours;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class BusinessHour {

    private Long userId;
    /**
     * Integer values taken as they are from FROM_TIME and TO_TIME; this class applies no range or
     * unit to them.
     */
    private int from, to;
    private List<Object> days;

    public BusinessHour(Long userId){
        this.userId = userId;
        init();
    }

    private void init(){
        try {
            JSONObject object = BusinessHours.getBusinessHours(userId);
            from = object.getInt("FROM_TIME");
            to = object.getInt("TO_TIME");
            // The JSON days array is converted to a plain list so that equals can compare it by
            // content through Objects.equals.
            days = JSONUtil.JSONArrayToList(object.getJSONArray("DAYS"));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public List getDays() {
        return days;
    }

    @Override
    public String toString() {
        return "BussinessHour{" +
                "userId=" + userId +
                ", from=" + from +
                ", to=" + to +
                ", days=" + days +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessHour that = (BusinessHour) o;
        return from == that.from &&
                to == that.to &&
                userId.equals(that.userId) &&
                Objects.equals(days, that.days);
    }

    @Override
    public int hashCode() {

        return Objects.hash(userId, from, to, days);
    }
}
