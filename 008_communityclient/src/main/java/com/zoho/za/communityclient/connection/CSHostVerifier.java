/*
 * Decides hostname validity for HTTPS connections by reading the subject of the peer's first
 * certificate against a fixed list of host names, and falls back to the JVM default verifier when
 * neither rule matches. Errors are logged at INFO and reject the host.
 */
package com.zoho.za.communityclient.connection;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CSHostVerifier implements HostnameVerifier {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Filled once by the static block below; contains() compares case-sensitively.
	 */
	static List<String> allowedHostNames = new ArrayList<String>();

	static {
		allowedHostNames.add("www.product-one.example");
		allowedHostNames.add("www.product-two.example");
		allowedHostNames.add("www.product-three.example");
		allowedHostNames.add("www.product-four.example");
		allowedHostNames.add("www.product-five.example");
	}

	
		public boolean verify(String urlHostName, SSLSession session) {
		try {
			Certificate[] certificates = session.getPeerCertificates();
			for (Certificate certificate : certificates) {
				// The identity test against certificates[0] means only the leaf certificate is
				// examined; later entries in the loop are skipped.
				if (certificate == certificates[0] && certificate instanceof X509Certificate) {
					X509Certificate cert = (X509Certificate) certificate;
					LdapName ldapName = new LdapName(cert.getSubjectDN().getName());
					for (Rdn rdn : ldapName.getRdns()) {
						 // The CN rule needs the name in the list exactly and equal, ignoring
						 // case, to the requested host.
						 if (rdn.getType().equals("CN") && allowedHostNames.contains((String)rdn.getValue()) && ((String)rdn.getValue()).equalsIgnoreCase(urlHostName)) {
							return true;
						} else if (rdn.getType().equals("O")){
							String value = (String) rdn.getValue();
							if(value.toLowerCase().contains("examplevendor") && allowedHostNames.contains(urlHostName)) {
								return true;
							}
						}
					}
				}
			}
			// Not an allowed host: fall back to the standard hostname check
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
		}catch (Exception e) {
			out.log(Level.INFO, "Error in HostVerifier : " + e.getMessage());
			// Includes a session with no peer certificates, for which getPeerCertificates throws.
			return false;
		}
	}

}
