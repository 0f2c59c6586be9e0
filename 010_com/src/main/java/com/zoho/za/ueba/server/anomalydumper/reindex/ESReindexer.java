/*
 * Builds the JSON body of an Elasticsearch _reindex request from the configured source and target
 * index, optional include and exclude field lists, an optional id list and an anomaly id. reindex
 * then hands the body to a shared pool as a ReindexThread, so it returns before any copying
 * happens. Setters must be called before reindex; filters that were never set are left out of the
 * body. A painless script rewrites every copied document, recording its source index and original
 * id, prefixing the new id with the index name and stamping the anomaly id.
 */
package com.zoho.za.ueba.server.anomalydumper.reindex;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.anomalydumper.ThreadPool;

import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESReindexer {

    /**
     * Static, so every reindexer in the process shares the same three worker threads.
     */
    private static ThreadPool reindexThreadPool = new ThreadPool(3);
    private String sourceIndex;
    private String targetIndex;
    private JSONArray includeFields = null;
    private JSONArray excludeFields = null;
    private JSONArray ids = null;
    private Long anomalyId = null;
    /**
     * Sent as source.size, the number of documents read per batch while reindexing.
     */
    private int batchSize = 1000;

    public void setSourceIndex(String sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public void setTargetIndex(String targetIndex) {
        this.targetIndex = targetIndex;
    }

    public void setIncludeFields(JSONArray includeFields) {
        this.includeFields = includeFields;
    }

    public void setExcludeFields(JSONArray excludeFields) {
        this.excludeFields = excludeFields;
    }

    public void setIdsQuery(JSONArray ids) {
        this.ids = ids;
    }

    public void setAnomalyId(long id) {
        this.anomalyId = id;
    }

    public void reindex() {
        try {
            JSONObject sourceFilter = null;
            // Either list alone produces a _source filter; with both set, the filter is
            // {"includes":[...],"excludes":[...]}.
            if (includeFields != null) {
                sourceFilter = new JSONObject();
                sourceFilter.put("includes", includeFields);
            }
            if(excludeFields != null) {
                if(sourceFilter == null)    sourceFilter = new JSONObject();
                sourceFilter.put("excludes", excludeFields);
            }
            JSONObject source = new JSONObject()
                            .put("index", sourceIndex)
                            .put("type", "_doc")
                            .put("size", batchSize);
            if(sourceFilter != null)    source.put("_source", sourceFilter);
            // Without an id list, no query is added and every document in the source index is
            // copied.
            if(ids != null) {
                JSONObject query = new JSONObject()
                        .put("ids",
                                new JSONObject()
                                    .put("type", "_doc")
                                    .put("values", ids)
                        );
                source.put("query", query);
            }
            JSONObject destination = new JSONObject().put("index", targetIndex);
            JSONObject script = new JSONObject()
                    .put("source", "ctx._source.index=ctx._index;ctx._source.originalId=ctx._id;ctx._id=ctx._index+'_'+ctx._id;" +
                            "ctx._source.anomaly_id=params.anomalyId")
                    .put("params", new JSONObject().put("anomalyId", anomalyId))
                    .put("lang", "painless");
            JSONObject requestBody = new JSONObject()
                            .put("source", source)
                            .put("dest", destination)
                            .put("script", script);
            HttpEntity entity = new NStringEntity(requestBody.toString(), ContentType.APPLICATION_JSON);
            // No URL parameters are sent, so the reindex call uses the server's default options.
            Map<String, String> params = Collections.emptyMap();

            // Any exception while building the request is logged here; failures of the request
            // itself are handled inside ReindexThread.
            reindexThreadPool.runTask(new ReindexThread(targetIndex, params, entity));
        } catch (Exception e) {
            LogWriter.ES.severe("ESDumper: Exception in ESReindexer.reindex: " + LogWriter.getStackTrace(e));
        }
    }
}
