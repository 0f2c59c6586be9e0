// Stand-in for the maker's product framework (the host's entry of the community client): no registry serves it.
package com.manageengine.ads.fw.community;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands each request to the community client's API: {@code <api>.getInstance().unspecified(request, response)}, the
 * API class named by the servlet's init-param {@code api} (the client dispatches on {@code methodToCall}).
 */
public class CommunityClientServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            Class<?> api = Class.forName(getInitParameter("api"));
            Object instance = api.getMethod("getInstance").invoke(null);
            api.getMethod("unspecified", HttpServletRequest.class, HttpServletResponse.class).invoke(instance, request, response);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }
}
