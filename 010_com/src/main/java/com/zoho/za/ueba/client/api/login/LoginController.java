/*
 * Picks the login page for a Struts request: in demo mode it forwards to the mapping's "demoLogin"
 * entry, otherwise to "loginPage"; no request data is read.
 */
package com.zoho.za.ueba.client.api.login;

import com.zoho.za.ueba.common.util.GeneralUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginController extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		boolean isDemo = GeneralUtil.isDemo();
		if(isDemo){
		    return mapping.findForward("demoLogin");
		}
		
		return mapping.findForward("loginPage");
	}
}
