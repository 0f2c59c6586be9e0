/*
 * Builds transformer definitions by ID and applies them by reflection. getTransformer keeps one
 * instance per ID in a static cache, and the superclass constructor loads the definition: class
 * name, method name and default arguments. transform then calls the named method, which must take
 * (Object, Map, Map), like the methods in AlertsTableTransformer. It returns the original value
 * whenever no target is configured or the call fails.
 */
package com.zoho.za.ueba.client.api.common.adsembertable;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.converter.ConversionConstants;
import com.manageengine.ads.fw.common.table.converter.DataConverter;
import com.manageengine.ads.fw.common.table.converter.TransformerDataCollector;
import com.manageengine.ads.fw.util.ADSCache;
import com.zoho.za.ueba.client.api.common.FieldInfo;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.lang.reflect.Method;
import java.util.Map;

public class ADSFieldBasedTransformer extends TransformerDataCollector implements DataConverter<FieldInfo<String>, Object> {

    private ADSFieldBasedTransformer(Long transformId) throws BaseStatusCode {
        super(transformId);
    }

    private static final ADSCache<Long, DataConverter<FieldInfo<String>, Object>> CACHE = new ADSCache<Long, DataConverter<FieldInfo<String>, Object>>();

    public static DataConverter<FieldInfo<String>, Object> getTransformer(Long transformerID) throws BaseStatusCode {
        // On a cache miss it builds a new instance. If that construction throws BaseStatusCode,
        // nothing is cached and the exception reaches the caller.
        DataConverter<FieldInfo<String>, Object> transformer = CACHE.get(transformerID);
        if (transformer == null) {
            transformer = new ADSFieldBasedTransformer(transformerID);
            CACHE.put(transformerID, transformer);
        }
        return transformer;
    }

    public Object transform(Object value, Map<FieldInfo<String>, Object> data, Map<Object, Object> additionalArgs) {
        // Writes the default arguments into the caller's own map, so the target method can read
        // them under ConversionConstants.DEFAULT_ARGS.
        if (transFormerDefaultArguments != null) {
            additionalArgs.put(ConversionConstants.DEFAULT_ARGS, transFormerDefaultArguments);
        }
        if (super.getClassName() != null && super.getMethodName() != null) {
            try {
                Class<?> dynamicClass = Class.forName(super.getClassName());
                // getDeclaredMethod finds only a method declared on that exact class with exactly
                // these three parameter types; inherited methods are not found.
                Method dynamicMethod = dynamicClass.getDeclaredMethod(super.getMethodName(), Object.class, Map.class, Map.class);
                // A fresh instance is created on every call, which needs a public no-argument
                // constructor.
                return dynamicMethod.invoke(dynamicClass.newInstance(), value, data, additionalArgs);
            }
            catch (Exception e) {
                LogWriter.EXCEPTION.info("Exception in transformer : " + e.getMessage());
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return value;
    }
}
