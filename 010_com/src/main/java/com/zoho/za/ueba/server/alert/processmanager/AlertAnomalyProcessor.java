/*
 * Queues incoming anomalies and feeds them, on one background thread, to AlertAnomalyParser.
 * initProcessor must run first to create the 1000-slot queue and reset the stop flag.
 * startProcessing then starts a loop that drains whatever is queued and sleeps 100 ms whenever the
 * queue is empty. After stopProcessing, the loop ends once the queue is empty, logs and resets the
 * statistics, and sets the flag that isProcessCompleted reports.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.processor.AnomalyProcessor;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.json.JSONObject;

public class AlertAnomalyProcessor implements AnomalyProcessor{
    
    private static volatile AlertAnomalyProcessor instance = null;
    
    /**
     * Bounded at 1000 entries, so addAnomaly blocks producers while the parser thread falls
     * behind.
     */
    private ArrayBlockingQueue<JSONObject> anomalyQueue;
    
    private AtomicBoolean stopSignal = new AtomicBoolean(false);
    private AtomicBoolean isAlertParserCompleted = new AtomicBoolean(false);
    
    private AtomicLong anomaliesCount = new AtomicLong(0);
    
    private static AlertAnomalyParser alertAnomalyParser;
    
    public static AlertAnomalyProcessor getInstance(){
        if(instance == null)
            instance = new AlertAnomalyProcessor();
        
        return instance;
    }

    @Override
    public void initProcessor() {
        LogWriter.ALERT.info("AlertAnomalyProcessor initiated");
        anomalyQueue = new ArrayBlockingQueue<JSONObject>(1000);
        stopSignal.set(false);
        alertAnomalyParser = AlertAnomalyParser.getInstance();
    }

    @Override
    public void startProcessing() {
        LogWriter.ALERT.info("AlertAnomalyProcessor startProcessing");
        // Reset before the thread starts, so isProcessCompleted does not report an earlier run as
        // finished.
        isAlertParserCompleted.set(false);
        new Thread(() -> {
            while(true){
                if(!anomalyQueue.isEmpty()){
                    ArrayList<JSONObject> anomalies = new ArrayList<>();
                    // drainTo moves everything queued in one call, freeing space for blocked
                    // producers at once.
                    anomalyQueue.drainTo(anomalies);
                    anomalies.forEach(alertAnomalyParser::parseAnomaly);
                }else{
                    // The stop flag is only checked when the queue is empty, so anomalies queued
                    // before the stop are still parsed.
                    if(stopSignal.get()){
                        isAlertParserCompleted.set(true);
                        LogWriter.ALERT.log(Level.INFO, "AlertAnomalyProcessor completed. Triggerd Anomaly Alerts count : {0}"
                                ,alertAnomalyParser.getAnomalyAlertsCount().getAndSet(0));

                        LogWriter.ALERT.log(Level.INFO, "AlertAnomalyParser Statistics. Anomalies Count:{0}, anomaliesToProfileCount:{1} Total parsing Time:{2} ns"
                                ,new Object[]{anomaliesCount.get(),alertAnomalyParser.getAnomaliesToProfileCount().getAndSet(0), alertAnomalyParser.getParseTime().get()});

                        // Throughput is anomalies times 1e9 divided by parse nanoseconds, e.g. 500
                        // anomalies over 250,000,000 ns gives 2000 per second; the guard avoids
                        // dividing by zero.
                        if(alertAnomalyParser.getParseTime().get() > 0)
                        LogWriter.ALERT.log(Level.INFO, "AlertAnomalyParser Statistics. Anomalies per second : {0}"
                                ,(anomaliesCount.getAndSet(0) * 1000000000l) / alertAnomalyParser.getParseTime().getAndSet(0));

                        break;
                    }else{
                        try {
							Thread.sleep(100);
						} catch (Exception e) {
							LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
						}
                    }
                }
            }
        }).start();
    }

    @Override
    public void addAnomaly(JSONObject anomaly) {
        try {
            // put waits while the queue is full; if interrupted, the error is logged and the
            // anomaly is neither queued nor counted.
            anomalyQueue.put(anomaly);
            anomaliesCount.incrementAndGet();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    @Override
    public void stopProcessing() {
        // Only raises the flag; the parser thread exits after it has drained the queue.
        stopSignal.set(true);
    }

    @Override
    public boolean isProcessCompleted() {
        return isAlertParserCompleted.get();
    }
    
}
