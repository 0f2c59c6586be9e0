/*
 * Answers a POST asking which login domain a user name belongs to. When GET_POSSIBLE_DOMAINS is
 * "true", AaaLogin is queried by NAME and the first matching DOMAINNAME is returned as a JSON
 * object; otherwise an empty object {} is printed. Failures are only logged at FINE level.
 */
package com.zoho.za.ueba.client.api.login;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DomainForUserAuth extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(DomainForUserAuth.class.getName());
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseInfo = new JSONObject();
		try
		{

			PrintWriter out = response.getWriter();
			// Any value other than "true", ignoring case, skips the lookup and the reply stays {}.
			if(request.getParameter("GET_POSSIBLE_DOMAINS")!=null && Boolean.parseBoolean(request.getParameter("GET_POSSIBLE_DOMAINS")))
			{
				String username = request.getParameter("username");
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
				sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
				Criteria userCrit =new Criteria(Column.getColumn("AaaLogin", "NAME"), username, 0);
				sql.setCriteria(userCrit);
				DataObject domainDO = CommonUtil.getPersistence().get(sql);
				if(!domainDO.isEmpty())
				{
				// If several login rows share the name, only the first row's domain is reported.
				responseInfo.put("DOMAIN", domainDO.getFirstValue("AaaLogin","DOMAINNAME"));
				}
			}
			out.println(responseInfo);

		}
		catch (Exception e)
		{
			// An exception before the print leaves the response body empty.
			LOGGER.log(Level.FINE,"Unable to find technician domainname");
		}
	}
}
