package com.zoho.za.communityclient.connection;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** The trust manager of the community client's SSL socket factory: trusts what the trust store's default manager trusts, and keeps the last chain a server sent. */
public class CSTrustManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager;

	X509Certificate[] chain;

	public CSTrustManager(X509TrustManager defaultTrustManager) {
		this.defaultTrustManager = defaultTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.chain = chain;
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
