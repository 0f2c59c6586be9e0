/*
 * Formats index-table rows by pairing each column with an optional value transformer. Columns are
 * built from JSON column definitions (COLUMNNAME as the key, CONFIG_ID as the field ID), and
 * column lists are matched by column name only. A static cache shared by every caller maps a field
 * ID to a transformer ID. checkAndAddtransformerCache fills that cache, and getTransformer later
 * resolves the cached ID through ADSFieldBasedTransformer, so a field gets a transformer only
 * after its mapping has been recorded.
 */
package com.zoho.za.ueba.client.api.common.adsembertable;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.common.table.datasource.ClientAbstractFormatter;
import com.manageengine.ads.fw.util.ADSCache;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSClientIndexDataFormatter extends ClientAbstractFormatter<FieldInfo<String>> {

    /**
     * Keyed by the column's CONFIG_ID and holding the transformer ID; it is static, so mappings
     * outlive any single formatting pass.
     */
    private static final ADSCache<Long, Long> FIELD_TRANSFORMER_CACHE = new ADSCache<Long, Long>();
    private static ADSClientIndexDataFormatter instence = null;

    private ADSClientIndexDataFormatter() {
        super();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ADSClientIndexDataFormatter getInstence() {
        if (instence == null) {
            instence = new ADSClientIndexDataFormatter();
        }
        return instence;
    }

    @Override
    protected DataConverter<FieldInfo<String>, Object> getTransformer(FieldInfo<String> data) {
        // A column without a field ID can have no cache entry, so it gets no transformer.
        if (data.getFieldID() == null) {
            return null;
        }
        Long transformer = FIELD_TRANSFORMER_CACHE.get(data.getFieldID());
        if (transformer != null) {
            // If building the transformer fails, the error is logged and null is returned, as if
            // no mapping existed.
            try {
                return ADSFieldBasedTransformer.getTransformer(transformer);
            } catch (BaseStatusCode e) {
                LogWriter.EXCEPTION.info("Exception in convertion method collection : " + e.getMessage());
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return null;
    }

    @Override
    protected String getCustomResultKeyName(FieldInfo<String> data) {
        return data.getFieldKey();
    }

    @Override
    protected boolean checkAndAddtransformerCache(FieldInfo<String> data, Long transformerID) {
        if (data.getFieldID() != null) {
            // The first transformer ID recorded for a field ID wins, and later IDs for the same
            // field are ignored. The method returns true in every case, including when the field
            // ID is null.
            if (!FIELD_TRANSFORMER_CACHE.containsKey(data.getFieldID())) {
                FIELD_TRANSFORMER_CACHE.put(data.getFieldID(), transformerID);
            }
        }
        return true;
    }

    @Override
    protected FieldInfo<String> getNewColumn(JSONObject singleObject) throws JSONException {
        FieldInfo<String> info = new FieldInfo<String>();
        // getString and getLong throw JSONException when the key is missing or cannot be
        // converted.
        info.setFieldKey(singleObject.getString("COLUMNNAME"));
        info.setFieldID(singleObject.getLong("CONFIG_ID"));
        return info;
    }

    protected boolean isValidColumn(JSONObject singleObject) throws JSONException {
        // Valid only when COLUMNNAME is present, is not JSON null and is non-empty; for example,
        // {"COLUMNNAME":""} is rejected.
        if ((!singleObject.isNull("COLUMNNAME") && !singleObject.getString("COLUMNNAME").isEmpty())) {
            return true;
        }
        return false;
    }

    @Deprecated
    protected void fillDependentColumns(Long transformID, ArrayList<FieldInfo<String>> columnList) throws BaseStatusCode {
        // Adds each String argument of the transformer as an extra column that has only a key and
        // no field ID. Names already in the list are skipped, so the list gains no duplicates.
        DataConverter<FieldInfo<String>, Object> transformer = ADSFieldBasedTransformer.getTransformer(transformID);
        Object[] columns = transformer.getArguments();
        if (columns != null) {
            for (Object col : columns) {
                if (col != null && col instanceof String) {
                    FieldInfo<String> fieldInfo = new FieldInfo<String>().setFieldKey((String) col);
                    if (!isContains(fieldInfo, columnList)) {
                        columnList.add(fieldInfo);
                    }
                }
            }
        }
    }

    @Override
    protected boolean verifySkipListAndAllowedList(FieldInfo<String> column, ArrayList<FieldInfo<String>> skipList, ArrayList<FieldInfo<String>> allowdList) {
        // A column is rejected if the skip list contains it, or if an allowed list is given and
        // does not contain it; a null list imposes no restriction. Example: with skip null,
        // allowed [A, B] and column C, the result is false.
        if (((skipList != null && isContains(column, skipList)) || (allowdList != null && !isContains(column, allowdList)))) {
            return false;
        }
        return true;
    }

    private boolean isContains(FieldInfo<String> column, ArrayList<FieldInfo<String>> list) {
        for (FieldInfo<String> entry : list) {
            // Matching compares field keys only, so two entries with different field IDs but the
            // same name count as equal.
            if (column.getFieldKey().equals(entry.getFieldKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleInsert(ArrayList<FieldInfo<String>> orgColumnList, FieldInfo<String> column) {
        ArrayList<String> fieldList = new ArrayList<>();
        orgColumnList.forEach(field -> fieldList.add(field.getFieldKey()));
        if (fieldList.contains(column.getFieldKey())) {
            int index = fieldList.indexOf(column.getFieldKey());
            orgColumnList.remove(index);
            orgColumnList.add(column);
        }
        else {
            orgColumnList.add(column);
        }
    }
}
