// Stand-in for the host (Log360's integrated dashboard framework, which shows the UEBA's widgets; registered in the webapp's web.xml): no registry serves it.
package com.zoho.log360.dashboard;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One widget, as the dashboard asks the product for it, signed in: the component's details, which the class of the
 * servlet's init-param {@code details-class} puts into a JSON object ({@code componentDetails(Long componentId,
 * JSONObject)}, for the request's {@code componentId}), and the data model of the request's {@code component} class
 * (which must implement the interface of the init-param {@code component-interface}), {@code getDataModel(request,
 * params)} with the request's {@code params} JSON (startTime, endTime). Answers {"COMPONENT": details, "DATA_MODEL":
 * model}; a component id without details answers 404, a class that is no component 400.
 */
public class DashboardComponentServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            ClassLoader loader = getClass().getClassLoader();
            JSONObject details = new JSONObject();
            Class.forName(getInitParameter("details-class")).getMethod("componentDetails", Long.class, JSONObject.class)
                    .invoke(null, Long.valueOf(request.getParameter("componentId")), details);
            if (details.isEmpty()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No component " + request.getParameter("componentId"));
                return;
            }
            Class<?> component = Class.forName(request.getParameter("component"), false, loader);
            if (!Class.forName(getInitParameter("component-interface")).isAssignableFrom(component)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a dashboard component: " + component.getName());
                return;
            }
            Object model = component.getMethod("getDataModel", HttpServletRequest.class, JSONObject.class)
                    .invoke(component.getDeclaredConstructor().newInstance(), request, new JSONObject(request.getParameter("params")));
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(new JSONObject().put("COMPONENT", details).put("DATA_MODEL", model).toString());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }
}
