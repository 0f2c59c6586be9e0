/*
 * Tracks a timed correlation window: a counter of matches, the number of occurrences required, and
 * the JSON fields gathered from them. Each constructor starts a TTLUtils task that, after each
 * period in milliseconds, empties the counter and fields and then schedules itself again. That
 * reset takes the CorrelationProcessor class lock because it shares this state. When a query has a
 * master relation, clearCounter(Query) moves the gathered fields to the master instead of
 * discarding them.
 */
package com.zoho.za.dae.correlation;

import com.zoho.za.commons.ttl.TTLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Relation {
    private long period;
    private int occurrence;
    private int counter = 0;
    private Runnable runnable;
    private ScheduledFuture<?> scheduleHandler;
    private List<JSONObject> occurrenceField = new ArrayList<JSONObject>();
    public Query query;

    public int getCounter() {
        return counter;
    }

    public void incrementCounter() {
        this.counter++;
    }

    public long getPeriod() {
        return period;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public Relation(long period, int occurrence) {
        this.occurrence = occurrence;
        this.period = period;
        initTTLProcess(period);
    }

    public Relation(long period) {
        this.period = period;
        // Without an explicit occurrence count, a single matching event is enough.
        this.occurrence = 1;
        initTTLProcess(period);
    }

    private void clearCounter() {
        counter = 0;
        occurrenceField.clear();
    }

    /**
     * Unlike the timed reset, this keeps the gathered fields by replacing the master relation's
     * list with them.
     */
    public void clearCounter(Query query) {
        counter = 0;
        if (query.getMasterRelation() == null) {
            occurrenceField.clear();
        } else {
            // With nothing gathered, the master's existing fields are left as they are.
            if (!occurrenceField.isEmpty()) {
                Relation masterRelation = query.getMasterRelation();
                masterRelation.getOccurrenceField().clear();
                masterRelation.getOccurrenceField().addAll(occurrenceField);
                occurrenceField.clear();
            }
        }
    }

    public void addOccurrencefield(String field) {
        try {
            // Text that is not valid JSON is printed and dropped, so the list can hold fewer
            // entries than the counter.
            occurrenceField.add(new JSONObject(field));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<JSONObject> getOccurrenceField() {
        return occurrenceField;
    }

    public void initTTLProcess(long ttlDuration) {
        runnable = new Runnable() {
            @Override
            public void run() {

                synchronized (CorrelationProcessor.class) { // the lock of CorrelationProcessor.process, which works on the same counter
                    clearCounter();
                }
                scheduleHandler.cancel(true);
                // Rescheduling with the same duration makes the reset repeat for the life of the
                // relation.
                scheduleHandler = TTLUtils.schedule(runnable, ttlDuration, TimeUnit.MILLISECONDS);
            }

        };
        scheduleHandler = TTLUtils.schedule(runnable, ttlDuration, TimeUnit.MILLISECONDS);
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

}
