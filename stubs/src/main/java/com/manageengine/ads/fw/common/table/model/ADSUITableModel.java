// Stand-in for the maker's product framework (ADSUITableModel): no registry serves it.
package com.manageengine.ads.fw.common.table.model;

import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.response.ResponseBuilder;

import org.json.JSONObject;

/** A UI table: answers one table request (rows, total count and status) into the response. */
public interface ADSUITableModel {
    void execute(ClientRequestHandler clientRequestHandler, JSONObject tableRequest, ResponseBuilder responseBuilder);
}
