/*
 * Fetches a server's certificate chain over TLS, adds it to a Java trust store file and reports
 * certificate details. The trust store path and password come from the javax.net.ssl system
 * properties, with fallbacks. getADSSSLSocketFactory builds an SSL socket factory from a
 * CSTrustManager wrapping the default X509 trust manager and caches both in static fields.
 * installCertificateToTrustStore runs a handshake with its own fresh CSTrustManager, reads the
 * chain that manager captured and stores every certificate back into the file. trustProductURL
 * works out host and port from an HTTPS URL before installing; getCertificateDetails returns the
 * server's first certificate as JSON.
 */
package com.zoho.za.communityclient.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class CSTrustStoreUtil {

	/**
	 * Built once by getCSTrustManager and then reused, so a different keyStore passed on a later
	 * call is ignored.
	 */
	private static CSTrustManager adsTrustManager = null;

	/**
	 * Set only when building the factory succeeds; it stays null after a failure, so the next call
	 * tries again.
	 */
	private static SSLSocketFactory adsSSLSocketFactory = null;

	private static Logger logger = Logger.getLogger("ADSLogger");

	private static File getTrustStore() {
		// A relative path, resolved against the process working directory, used only when the
		// system property is unset.
		String trustStore = "../jre/lib/security/cacerts";

		if (System.getProperty("javax.net.ssl.trustStore") != null) {
			trustStore = System.getProperty("javax.net.ssl.trustStore");
		}
		File trustStoreFile = new File(trustStore);
		return trustStoreFile;
	}

	private static String getTrustStorePwd() {
		String trustStorePwd = "changeit";
		if (System.getProperty("javax.net.ssl.trustStorePassword") != null) {
			trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword");
		}
		return trustStorePwd;
	}

	/**
	 * Uses the platform default keystore type and the password from getTrustStorePwd; a missing
	 * file makes FileInputStream throw.
	 */
	public static KeyStore getKeyStore() throws Exception {
		File trustStore = getTrustStore();
		InputStream in = new FileInputStream(trustStore);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(in, getTrustStorePwd().toCharArray());
		in.close();
		return keyStore;
	}

	public static X509TrustManager getDefaultTrustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// Takes the first manager the factory returns, whose trust anchors are the certificates in
		// keyStore.
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		return defaultTrustManager;
	}

	public static CSTrustManager getCSTrustManager(KeyStore keyStore) throws Exception {
		if (adsTrustManager == null) {
			adsTrustManager = new CSTrustManager(getDefaultTrustManager(keyStore));
		}
		return adsTrustManager;
	}

	public static SSLSocketFactory getSSLSocketFactory(String type, TrustManager tm) throws Exception {
		SSLContext context = SSLContext.getInstance(type);
		// Null key managers mean no client certificate is offered; a null SecureRandom uses the
		// default source.
		context.init(null, new TrustManager[] { tm }, null);
		SSLSocketFactory socketFactory = context.getSocketFactory();
		return socketFactory;
	}

	public static SSLSocketFactory getADSSSLSocketFactory() {
		try {
			if (adsSSLSocketFactory == null) {
				CSTrustManager adsTrustManager = getCSTrustManager(getKeyStore());
				adsSSLSocketFactory = getSSLSocketFactory("SSL", adsTrustManager);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception while getting ADS SSL SocketFactory : " + e.getMessage());
			// The fallback is returned but not cached, so each call after a failure rebuilds from
			// the trust store.
			return HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		return adsSSLSocketFactory;
	}

	public static void installCertificateToTrustStore(String hostname, int port) {
		OutputStream out = null;
		try {
			File trustStore = getTrustStore();
			KeyStore keyStore = getKeyStore();
			// A fresh manager rather than the cached one, so the chain read below belongs only to
			// this handshake.
			CSTrustManager trustManager = new CSTrustManager(getDefaultTrustManager(keyStore));
			SSLSocketFactory factory = getSSLSocketFactory("TLS", trustManager);
			try {
				SSLSocket socket;
				logger.log(Level.FINE, "Trying to Connect to Server");
				socket = (SSLSocket) factory.createSocket(hostname, port);
				socket.setSoTimeout(10000);
				socket.startHandshake();
				socket.close();
				logger.log(Level.FINE, "No Error Server Already Trusted");
			} catch (Exception ex) {
				logger.log(Level.FINE, "SSL Handshake Failed :" + ex.getMessage());
			}

			X509Certificate[] chain = trustManager.chain;
			// Null here means no chain was ever captured, for example when the connection itself
			// failed or timed out.
			if (chain == null) {
				logger.log(Level.FINE, "Unable to obtain Certificate Chain");
				throw new Exception("no_certificate_installed");
			}
			logger.log(Level.FINE, "Server sent " + chain.length + " certificate(s)");
			for (int i = 0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// For example, host example.com on port 443 sending two certificates gives aliases
				// example.com-443-1 and example.com-443-2, replacing older certificate entries
				// with those names.
				String alias = hostname + "-" + port + "-" + (i + 1);
				keyStore.setCertificateEntry(alias, cert);
				// The whole keystore is rewritten on each pass, so the file always holds every
				// certificate added so far.
				out = new FileOutputStream(trustStore.getPath());
				keyStore.store(out, getTrustStorePwd().toCharArray());
				logger.log(Level.FINE,
						"Added certificate to keystore " + trustStore.getPath() + " using alias '" + alias + "'");
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller cannot tell whether anything was installed.
			logger.log(Level.FINE, "Error while installing certificate : " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static JSONObject getCertificateDetails(String urlString) throws Exception {
		JSONObject certDetails = new JSONObject();
		URLConnection connection = CSURLConnection.openCSURLConnection(urlString);
		// Checks the protocol of the URL the connection actually holds, not the string passed in.
		if (connection.getURL().getProtocol().equalsIgnoreCase("HTTPS")) {
			// Must connect first, because getServerCertificates throws IllegalStateException
			// before a connection exists.
			connection.connect();
			Certificate[] certs = ((HttpsURLConnection) connection).getServerCertificates();
			// Only the leaf certificate is examined; if it is not X509 the returned object is
			// empty.
			if (certs[0] instanceof X509Certificate) {
				certDetails.put("DN", ((X509Certificate) certs[0]).getSubjectDN().getName());
				LdapName ldapName = new LdapName(((X509Certificate) certs[0]).getSubjectDN().getName());
				// Each subject RDN becomes its own key, such as CN or O; a repeated type keeps its
				// last value.
				for (Rdn rdn : ldapName.getRdns()) {
					certDetails.put(rdn.getType(), (String) rdn.getValue());
				}
				certDetails.put("VALID_FROM", ((X509Certificate) certs[0]).getNotBefore().toString());
				certDetails.put("VALID_TO", ((X509Certificate) certs[0]).getNotAfter().toString());
				certDetails.put("TYPE", ((X509Certificate) certs[0]).getType());
				certDetails.put("VERSION", ((X509Certificate) certs[0]).getVersion() + "");
				certDetails.put("ISSUER", ((X509Certificate) certs[0]).getIssuerDN());
				// Checked against the current time; EXCEPTION holds a message key and is absent
				// when the certificate is valid.
				try {
					((X509Certificate) certs[0]).checkValidity();
				} catch (CertificateExpiredException cee) {
					certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_got_expired");
				} catch (CertificateNotYetValidException cevne) {
					certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_not_yet_valid");
				}
			}
			return certDetails;
		} else {
			throw new Exception("Not a valid HTTPS Connection. Trying to access a HTTP connection");
		}
	}

	public static void trustProductURL(String urlString) {
		try {
			URL url = new URL(urlString);
			if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
				int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
				CSTrustStoreUtil.installCertificateToTrustStore(url.getHost(), port);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to trust the cerificate. Exception has occured : " + e);
		}
	}

}
