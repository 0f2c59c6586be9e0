// Stand-in for the maker's product framework (TransformerDataCollector): no registry serves it.
package com.manageengine.ads.fw.common.table.converter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one column transformer's definition from the table ADSUITransformers: the class and method that transform a
 * value, the columns it reads (ARGUMENTS: a JSON array or a comma-separated list) and its default arguments
 * (DEFAULT_ARGUMENTS: a JSON object or array, else the text itself).
 */
public class TransformerDataCollector {
    static final String TABLE = "ADSUITransformers";

    protected Object transFormerDefaultArguments;
    private final Long transformerId;
    private final String className;
    private final String methodName;
    private final Object[] arguments;

    public TransformerDataCollector(Long transformerId) throws BaseStatusCode {
        this.transformerId = transformerId;
        Row row;
        try {
            DataObject dobj = CommonUtil.getPersistence().get(TABLE,
                    new Criteria(Column.getColumn(TABLE, "TRANSFORMER_ID"), transformerId, QueryConstants.EQUAL));
            row = dobj.isEmpty() ? null : dobj.getFirstRow(TABLE);
        } catch (Exception e) {
            BaseStatusCode status = new BaseStatusCode(BaseStatusCode.INTERNAL_ERROR, "Cannot read transformer " + transformerId + ": " + e);
            status.initCause(e);
            throw status;
        }
        if (row == null) {
            throw new BaseStatusCode(BaseStatusCode.INVALID_REQUEST, "No transformer " + transformerId);
        }
        this.className = text(row.get("CLASS_NAME"));
        this.methodName = text(row.get("METHOD_NAME"));
        this.arguments = parseArguments(text(row.get("ARGUMENTS")));
        this.transFormerDefaultArguments = parseDefaults(text(row.get("DEFAULT_ARGUMENTS")));
    }

    public Long getTransformerId() {
        return transformerId;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArguments() {
        return arguments == null ? null : arguments.clone();
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    private static Object[] parseArguments(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("[")) {
            JSONArray array = new JSONArray(value);
            Object[] out = new Object[array.length()];
            for (int i = 0; i < out.length; i++) {
                out[i] = array.isNull(i) ? null : array.get(i);
            }
            return out;
        }
        String[] parts = value.split(",");
        Object[] out = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = parts[i].trim();
        }
        return out;
    }

    private static Object parseDefaults(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("{")) {
            return new JSONObject(value);
        }
        if (value.startsWith("[")) {
            return new JSONArray(value);
        }
        return value;
    }
}
