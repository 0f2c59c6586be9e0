// Stand-in for the maker's product framework (its UI-table request entry, registered in the webapp's web.xml): no registry serves it.
package com.manageengine.ads.fw.common.table.request;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.table.model.ADSUITableModel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One UI-table request: the parameter {@code request} is the table request (TABLE_NAME and what its model reads); the
 * model is the {@link ADSUITableModel} class that the servlet's init-param of that table name names. The model gets the
 * signed-in client (its user, the request's locale) and a ResponseBuilder, whose JSON is the answer; a table no
 * init-param names answers INVALID_REQUEST.
 */
public class ADSUITableServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler client = new ClientRequestHandler(request, response, AuthUtil.getUserCredential().getUserId(), null, null);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject tableRequest = new JSONObject(request.getParameter("request"));
        String model = getInitParameter(tableRequest.optString("TABLE_NAME"));
        if (model == null) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(BaseStatusCode.INVALID_REQUEST));
        } else {
            try {
                ((ADSUITableModel) Class.forName(model).getDeclaredConstructor().newInstance()).execute(client, tableRequest, responseBuilder);
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(responseBuilder.resolveStatusMsg(client.getLocale()).getResponse());
    }
}
