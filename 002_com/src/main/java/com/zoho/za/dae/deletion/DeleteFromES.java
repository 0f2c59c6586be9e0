/*
 * Deletes every document that matches a query by scrolling through all search hits, queuing one
 * delete per hit in a single bulk request, and running that bulk once the scroll runs out.
 */
package com.zoho.za.dae.deletion;

import com.zoho.za.dae.elastic.Node;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;

public class DeleteFromES {
    private static final Logger LOGGER = Logger.getLogger(DeleteFromES.class.getName());
    /**
     * Scroll keep-alive of 60000 ms, renewed on each scroll call.
     */
    private static final long SCROLL_TIME_VALUE = 60000L;
    /**
     * Page size for the first search and for each scroll page.
     */
    private static final int MAX_SEARCH_HITS = 10000;

    public DeleteFromES () {

    }

    public boolean deleteByQuery(QueryBuilder deleteQuery) throws ExecutionException, InterruptedException {
        BulkRequestBuilder bulkRequestBuilder = Node.getClient().prepareBulk();
        // No indices are given, so the query runs across all indices.
        SearchRequestBuilder builder = Node.getClient().prepareSearch().setQuery(deleteQuery).setScroll(TimeValue.timeValueMillis(SCROLL_TIME_VALUE)).setSize(MAX_SEARCH_HITS);

        SearchResponse response = builder.execute().get();
        // The do-while queues the first page before fetching the next, and the loop ends on the
        // first empty page, so every hit is queued in memory before any delete is sent.
        do{
            Arrays.asList(response.getHits().getHits()).stream().forEach(hit -> {
                bulkRequestBuilder.add(Node.getClient().prepareDelete().setId(hit.getId()).setType(hit.getType()).setIndex(hit.getIndex()));
            });
            response =  Node.getClient().prepareSearchScroll(response.getScrollId()).setScroll(TimeValue.timeValueMillis(SCROLL_TIME_VALUE)).execute().actionGet();
        }while (response.getHits().getHits().length != 0);

        // No hits means nothing to delete, which counts as success.
        if (bulkRequestBuilder.numberOfActions() == 0) {
            return true;
        }
        BulkResponse bulkResponse = bulkRequestBuilder.execute().actionGet();

        if(!bulkResponse.hasFailures()){
            // The count is taken from the last scroll response, the empty page that ended the
            // loop, and reports its total hit count.
            LOGGER.info("delete from ES successful " + response.getHits().totalHits() + " hits deleted");
        }

        // True only if no item in the bulk delete failed.
        return !bulkResponse.hasFailures();
    }
}
