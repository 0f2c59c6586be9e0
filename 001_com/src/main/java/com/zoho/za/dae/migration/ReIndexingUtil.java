/*
 * Finds Elasticsearch indices matching logs* whose _default_ mapping cannot be read, and rebuilds
 * each one by copying its documents into a freshly named index, then deleting the source index and
 * its zip archive. findUnmappedIndices fills the static unMappedIndices set, and a successful
 * reIndex removes that index from it; the set is never cleared, so repeated scans only add names.
 * reindexingIndex holds the destination name while a copy runs. The isReindexing flag changes only
 * through setReindexingStatus, never inside reIndex.
 */
package com.zoho.za.dae.migration;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.schedule.ArchiveManager;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.ReindexAction;
import org.elasticsearch.index.reindex.ReindexRequestBuilder;

/**
 * This class has all the util method necessary for reindexing unMapped index
 */
public class ReIndexingUtil {
    private static Logger logger = Logger.getLogger(ReIndexingUtil.class.getName());

    /**
     * Shared by every caller through getUnMappedIndices, which returns this same mutable set
     * rather than a copy. Entries are added during scans and removed only after a successful
     * reindex.
     */
    private static HashSet<String> unMappedIndices = new HashSet<>();

    private static boolean isReindexing = false;
    /**
     * Starts empty, but reIndex resets it to null in its finally block, so after the first reindex
     * callers see null when no copy is running.
     */
    private static String reindexingIndex = "";

    /**
     * This method use to return unMappedIndices list
     * @return  HashSet<String> unMappedIndices
     */
    public static HashSet<String> getUnMappedIndices() {
        return unMappedIndices;
    }

    /**
     * This method use to set reindexing status when reindexing a unMappedIndex
     * @param status reindexing status
     */
    public static void setReindexingStatus(boolean status){
        isReindexing = status;
    }

    /**
     * This method use to check whether an unMapped index is being reindexed
     * @return status of reindexing a unMapped index
     */
    public static boolean isReindexing(){
        return isReindexing;
    }

    /**
     * This method use to get reindexing index name
     * @return reindexing index name
     */
    public static String getReindexingIndex(){
        return reindexingIndex;
    }


    /**
     * This method will find all the unmapped indices if available in the cluster using mapping
     *
     * @return unMappedIndices
     */
    public static HashSet<String> findUnmappedIndices(){
        try
        {
            Client client = Node.getClient();

            logger.info("waiting for indices green state");
            // Blocks until ElasticUtils reports recovery. Any exception from it or from the
            // mapping request is caught below, and the set is returned as it stands.
            ElasticUtils.waitForESRecovery();

            logger.info("searching for unmapped indices");
            GetMappingsResponse resp = client.admin().indices().prepareGetMappings("logs*").get();
            for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> cursor : resp.getMappings()) {
                String index = cursor.key;
                ImmutableOpenMap<String, MappingMetaData> maps = cursor.value;
                try {
                    // an index without a usable _default_ mapping fails here
                    MappingMetaData mappingMetaData = maps.get("_default_");
                    mappingMetaData.sourceAsMap();
                }catch (Exception e){
                    // A missing _default_ entry gives null and a NullPointerException on
                    // sourceAsMap, which also lands here. The HashSet ignores an index already
                    // recorded by an earlier scan.
                    unMappedIndices.add(index);
                }
            }

            if(unMappedIndices.size() > 0){
                logger.info("unmapped indices found, size ="+unMappedIndices.size());
                logger.info(Arrays.toString(unMappedIndices.toArray()));
            }
        }catch (Exception e){
            logger.warning("Exception occurred while scanning for unMappedIndices "+e.getMessage());
        }
       return unMappedIndices;
    }

    /**
     * This method will reindex the unMapped index
     * @param indexName unMapped index name
     */
    public static void reIndex(String indexName){
        try {
            logger.info("reindexing :"+ indexName);
            Client client = Node.getClient();

            // The last underscore-separated token must be a numeric timestamp. For example,
            // logs_1600000000 reindexed at 1700000000123 ms gets the prefix followed by
            // 1700000000_1600000000. A non-numeric token makes parseLong throw; the catch below
            // only logs it, and the index stays in the set.
            String[] splits = indexName.split("_");
            String originalTimeStamp = splits[splits.length -1];
            String newIndexName = "";
            // Any name containing logs gets the LOGINDEX prefix; every other name gets the
            // CORRINDEX prefix.
            if(indexName.contains("logs")){
            newIndexName = DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION + System.currentTimeMillis() / 1000L + "_" + Long.parseLong(originalTimeStamp.toString());
            }else{
            newIndexName = DAEUtils.DEFAULT_CORRINDEX_NAME_PREFIX_INDEX_CREATION + System.currentTimeMillis() / 1000L + "_" + Long.parseLong(originalTimeStamp.toString());
            }

            reindexingIndex = newIndexName;

            logger.info("new index name "+ newIndexName);
            ReindexRequestBuilder builder = ReindexAction.INSTANCE.newRequestBuilder(client).source(indexName);

            builder.destination(newIndexName);
            // With CREATE and abortOnVersionConflict(false), documents whose ids already exist in
            // the destination are counted as conflicts and skipped, instead of being overwritten
            // or stopping the copy.
            builder.destination().setOpType(DocWriteRequest.OpType.CREATE);
            builder.abortOnVersionConflict(false);
            BulkByScrollResponse response = builder.get();

            List<BulkItemResponse.Failure> resp = response.getBulkFailures();
            // The source is deleted only when the copy had no bulk failures, no search failures
            // and no timeout. Otherwise the index stays in unMappedIndices, so a later call can
            // try it again.
            if(resp.size() == 0 && response.getSearchFailures().isEmpty() && !response.isTimedOut()){
                logger.info("Deleting index name "+indexName);
                DeleteIndexResponse response2 = client.admin().indices().delete(new DeleteIndexRequest(indexName)).actionGet();
                logger.info("Deleting index response "+response2.isAcknowledged());
                // Archive removal and set removal follow the delete call whether or not it was
                // acknowledged; the acknowledgement is only logged.
                deleteUnmappedArchive(indexName);
                unMappedIndices.remove(indexName);
            }else{
                logger.info("Reindexing failed "+resp);
            }
        }catch (Exception e){
            logger.info("Exception occurred while reindexing unMappedIndex : "+indexName+"\n Exception : "+e.getMessage());
        }finally {
            reindexingIndex = null;
        }
    }

    /**
     * This method will delete unmapped archive if available
     * @param indexName unMapped index archive name
     */
    public static void deleteUnmappedArchive(String indexName){
        try {
            // Looks for <indexName>.zip directly inside the archive folder. The boolean result of
            // delete is not checked, and exceptions are only logged.
            File archiveFolder = ArchiveManager.getArchiveFolder();
            File archive = new File(archiveFolder, indexName + ".zip");
            if (archive.exists()) {
                logger.info("deleting archive " + archive.toString());
                archive.delete();
                logger.info("deleted archive for index " + indexName);
            } else {
                logger.info("no archive present for index:" + indexName);
            }
        }catch (Exception e){
            logger.info("Exception occurred while deleting archive of unMappedIndex : "+indexName+"\n Exception : "+e.getMessage());
        }
    }
}
