// Stand-in for the maker's product framework (ClientAbstractFormatter): no registry serves it.
package com.manageengine.ads.fw.common.table.datasource;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.TableUniqueIdentifier;
import com.manageengine.ads.fw.common.table.converter.ConversionConstants;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.common.table.structure.ClientTableStructureProviderImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a UI table's column definitions into columns of type T, and rows keyed by those columns into the JSON rows
 * the table shows, each value through its column's transformer (a column definition's TRANSFORMER_ID).
 */
public abstract class ClientAbstractFormatter<T> {
    protected ClientAbstractFormatter() {
    }

    /** The column's transformer, or null to show the value as it is. */
    protected abstract DataConverter<T, Object> getTransformer(T column);

    /** The key of the column's value in a JSON row. */
    protected abstract String getCustomResultKeyName(T column);

    /** Remembers the column's transformer; false when the column cannot take it. */
    protected abstract boolean checkAndAddtransformerCache(T column, Long transformerId);

    /** The column of one column definition. */
    protected abstract T getNewColumn(JSONObject columnDefinition);

    /** False when the column is in the skip list, or not in a given allowed list. */
    protected abstract boolean verifySkipListAndAllowedList(T column, ArrayList<T> skipList, ArrayList<T> allowedList);

    /** Puts the column into the list (replacing an equal one). */
    protected abstract void handleInsert(ArrayList<T> columnList, T column);

    /** False for a column definition that gives no column. */
    protected boolean isValidColumn(JSONObject columnDefinition) {
        return true;
    }

    /** Adds the columns the transformer reads to the list; by default none. */
    protected void fillDependentColumns(Long transformerId, ArrayList<T> columnList) throws BaseStatusCode {
    }

    public List<T> getColumnList(TableUniqueIdentifier identifier) throws BaseStatusCode {
        return getColumnList(identifier, null, null);
    }

    /** The table's columns in definition order, with the columns their transformers read; null lists are ignored. */
    public List<T> getColumnList(TableUniqueIdentifier identifier, ArrayList<T> skipList, ArrayList<T> allowedList) throws BaseStatusCode {
        JSONArray definitions = ClientTableStructureProviderImpl.getTableStructure(identifier);
        ArrayList<T> columns = new ArrayList<>();
        ArrayList<Long> transformers = new ArrayList<>();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.optJSONObject(i);
            if (definition == null || !isValidColumn(definition)) {
                continue;
            }
            T column = getNewColumn(definition);
            if (column == null || !verifySkipListAndAllowedList(column, skipList, allowedList)) {
                continue;
            }
            handleInsert(columns, column);
            if (definition.has("TRANSFORMER_ID") && !definition.isNull("TRANSFORMER_ID")) {
                Long transformerId = definition.getLong("TRANSFORMER_ID");
                if (checkAndAddtransformerCache(column, transformerId)) {
                    transformers.add(transformerId);
                }
            }
        }
        for (Long transformerId : transformers) {
            fillDependentColumns(transformerId, columns);
        }
        return columns;
    }

    /**
     * One JSON object per row: each value under its column's key, through the column's transformer (which gets the
     * whole row and the locale, time zone and date format); untransformed dates are formatted with the date format.
     */
    public JSONArray getTransformedData(LinkedList<HashMap<T, Object>> rows, Locale locale, TimeZone timeZone, String dateFormat) {
        Map<Object, Object> arguments = new HashMap<>();
        arguments.put(ConversionConstants.LOCALE, locale != null ? locale : Locale.getDefault());
        arguments.put(ConversionConstants.TIME_ZONE, timeZone != null ? timeZone : TimeZone.getDefault());
        if (dateFormat != null) {
            arguments.put(ConversionConstants.DATE_FORMAT, dateFormat);
        }
        JSONArray result = new JSONArray();
        if (rows == null) {
            return result;
        }
        for (HashMap<T, Object> row : rows) {
            JSONObject out = new JSONObject();
            for (Map.Entry<T, Object> cell : row.entrySet()) {
                Object value = cell.getValue();
                DataConverter<T, Object> transformer = getTransformer(cell.getKey());
                if (transformer != null) {
                    value = transformer.transform(value, row, new HashMap<>(arguments));
                } else if (value instanceof Date && dateFormat != null) {
                    SimpleDateFormat format = new SimpleDateFormat(dateFormat, (Locale) arguments.get(ConversionConstants.LOCALE));
                    format.setTimeZone((TimeZone) arguments.get(ConversionConstants.TIME_ZONE));
                    value = format.format((Date) value);
                }
                out.put(getCustomResultKeyName(cell.getKey()), value == null ? JSONObject.NULL : value);
            }
            result.put(out);
        }
        return result;
    }
}
