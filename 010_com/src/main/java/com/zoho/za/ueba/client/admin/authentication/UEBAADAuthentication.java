package com.zoho.za.ueba.client.admin.authentication;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.delegation.TechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session set-up of a signed-in technician: the roles delegated per domain and the texts of the session's language.
 */
public class UEBAADAuthentication
{
	public static final String UEBA_AUTHENTICATION = "Log360 UEBA Authentication";

	/**
	 * Sets the session's domainVsRoles (domain name to ROLE_ID), userRoles, allDomainsDelegated and isDomainUser for the login.
	 * A login of the product's own authentication holds its role on every configured domain.
	 */
	public void setRoles(HttpSession session, String domainName, Long loginId)
	{
		JSONObject domainVsRoles = new JSONObject();
		List<Long> userRoles = new ArrayList<>();
		Long loginDomainRole = null;
		try
		{
			JSONArray delegatedRoles = TechnicianHandler.getDelegatedDomainRoles(loginId);
			for (int i = 0; i < delegatedRoles.length(); i++)
			{
				JSONObject delegatedRole = delegatedRoles.getJSONObject(i);
				Long roleId = delegatedRole.getLong("ROLE_ID");
				String domain = delegatedRole.optString("DOMAIN_NAME", domainName);
				domainVsRoles.put(domain, roleId);
				if (!userRoles.contains(roleId))
				{
					userRoles.add(roleId);
				}
				if (domain.equalsIgnoreCase(domainName))
				{
					loginDomainRole = roleId;
				}
			}
			if (UEBA_AUTHENTICATION.equalsIgnoreCase(domainName) && loginDomainRole != null)
			{
				for (Properties domain : GetDomainDetails.getUEBADomainDetails())
				{
					String name = domain.getProperty("DOMAIN_NAME");
					if (name != null && !domainVsRoles.has(name))
					{
						domainVsRoles.put(name, loginDomainRole);
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		session.setAttribute("domainVsRoles", domainVsRoles);
		session.setAttribute("userRoles", userRoles);
		session.setAttribute("allDomainsDelegated", UEBA_AUTHENTICATION.equalsIgnoreCase(domainName) && loginDomainRole != null);
		session.setAttribute("isDomainUser", !UEBA_AUTHENTICATION.equalsIgnoreCase(domainName));
	}

	/**
	 * On a page (re)load: puts the texts of the request's language into the session for the community clients,
	 * so that a change of language takes effect without signing in again.
	 */
	public static void setI18nSessionAttributesonReload(HttpServletRequest request)
	{
		try
		{
			HttpSession session = request.getSession();
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			// read under both names: communityclient (CommunityUtil) and community.client (CommunityAction)
			session.setAttribute("communityResourceBundle", rb);
			session.setAttribute("commnuityResourceBundle", rb);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
