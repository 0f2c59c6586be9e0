/*
 * Struts dispatch actions that write product jump-to data as JSON straight to the response. Both
 * fetch the product settings list from the framework JumpToHandler of the same simple name and
 * sort it with JSONUtil. The status action also runs a connection test on each integrated entry
 * and tags it up or down. Each action returns null, so Struts does no forward after the body is
 * written.
 */
package com.zoho.za.ueba.client.api.jumpto;

import com.manageengine.ads.fw.common.util.JSONUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class JumpToHandler extends DispatchAction {

	public ActionForward getADSProductDetails(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=utf-8");
			final PrintWriter out = response.getWriter();
			// The fully qualified name is needed because this class has the same simple name,
			// JumpToHandler.
			JSONArray productList = JSONUtil.sortJSONArray(com.manageengine.ads.fw.util.jumpto.JumpToHandler.getProductSettingsWOP(request));
			out.print(productList.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	public ActionForward getIntegratedProductsStatus(ActionMapping mapping, ActionForm form, final HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONArray integratedProductsArray = JSONUtil.sortJSONArray(com.manageengine.ads.fw.util.jumpto.JumpToHandler.getProductSettingsWOP(request));
			response.setContentType("application/json;charset=utf-8");
			for (int i = 0; i < integratedProductsArray.length(); i++) {
				JSONObject json = integratedProductsArray.getJSONObject(i);
				// Only entries that carry the IS_INTEGRATED key are tested; the check is for the
				// key's presence, not its value.
				if (json.has("IS_INTEGRATED")) {
					String arrowClass;
					try {
						// If the connection test throws, the entry is marked down; a normal return
						// marks it up.
						com.manageengine.ads.fw.util.jumpto.JumpToHandler.testConnection(json, false);
						arrowClass = "up";
					}
					catch (Exception e) {
						arrowClass = "down";
					}
					json.put("SERVER_STATUS", arrowClass);
					json.put("TARGET", json.getString("TARGET"));
					integratedProductsArray.put(i, json);
				}
			}
			// If anything fails before this point, no body is written and the error is only
			// logged.
			response.getWriter().print(integratedProductsArray.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
