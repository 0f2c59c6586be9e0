/*
 * Declares one operation that takes a column JSON object, two untyped maps and a resource bundle,
 * and returns a JSON object.
 */
package com.zoho.za.ueba.client.api.common.transformers.tabletransformers;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.HashMap;

import org.json.JSONObject;

public interface TableTransformer {
   
    JSONObject updateColumnObject(JSONObject jsonobj,HashMap params, HashMap navigate, ADSResourceBundle rb);
    
}
