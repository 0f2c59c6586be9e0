/*
 * Drains the events queued so far and writes each one as a document to an Elasticsearch index
 * named by the EsIndices prefix plus the date suffix, using an id the index generates. For the
 * anomalies index only, that id is also put in the event, which then goes to the risk handler and
 * the alert processor. A failure on one event is logged and the loop goes on with the next, so one
 * bad event does not drop the rest of the batch.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.server.alert.processmanager.AlertAnomalyProcessor;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class EventProcessor implements Runnable{

    private ArrayBlockingQueue<JSONObject> queue;
    private EsIndices index;
    private ESIndexer indexer;
    private String date;

    public EventProcessor(ArrayBlockingQueue<JSONObject> eventsQueue, EsIndices index, String date, ESIndexer indexer) {
        this.queue =  eventsQueue;
        this.index = index;
        this.indexer = indexer;
        this.date = date;
    }

    @Override
    public void run() {
        try {
            // An empty queue skips the run entirely, and nothing is allocated or logged.
            if (!queue.isEmpty()) {
                ArrayList<JSONObject> events = new ArrayList<>();
                // drainTo moves only what is queued at this moment; events added later wait for
                // the next run.
                queue.drainTo(events);
                for (JSONObject event: events) {
                    try {
                        long docId = index.generateUniqueId();
                        // The index name is the prefix plus the date, for example prefix
                        // ueba_anomalies_ and a date suffix give one index per date.
                        indexer.indexDocument(new ESIndexer.Document(index.getIndexName() + date, "_doc", Long.toString(docId)).setSource(event));
                        if (index.getIndexName().equals("ueba_anomalies_")) {
                            // The same value serves as both the document id and ANOMALY_ID, so the
                            // handlers can refer back to the stored document.
                            event.put("ANOMALY_ID", docId);
                            AnomalyHandler.getInstance().addAnomaly(event);
                            AlertAnomalyProcessor.getInstance().addAnomaly(event);
                        }
                    } catch (Exception e) {
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
