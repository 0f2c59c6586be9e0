package com.zoho.za.dae.elastic.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 
 * This class will validate the certificates against the root certificate
 * 
 */
public class CertificateValidator {

	private static Logger logger = Logger.getLogger(CertificateValidator.class.getName());

	/**
	 * Expects three paths in this order: root, client, node. Any failure, including a missing
	 * argument, is printed and logged but not rethrown, so the process still ends normally.
	 */
	public static void main(String[] args) {
		try {
			logger.info("Root Certificate " + args[0]);
			logger.info("Client Certificate " + args[1]);
			logger.info("Node Certificate " + args[2]);
			if(validateCertificates(args[0], args[1], args[2])) {
				logger.info("Certificate Validation Done");
			}else {
				logger.severe("Failed to validate Certificates");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.severe("Failed to validate Certificates " + e.getMessage());
		}
	}

	/**
	 * 
	 * This method is used to validate the Certificates using Root Certificate
	 * 
	 * @param rootCACertPath rootCA Certificate Path
	 * @param clientCertPath client Certificate Path
	 * @param nodeCertPath   localNode Certificate Path
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean validateCertificates(String rootCACertPath, String clientCertPath, String nodeCertPath)
			throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		X509Certificate rootCert = readX509Certificate(new File(rootCACertPath));
		// The root is checked against its own public key, so it must be self-signed. The client
		// and node certificates must be signed directly by that same root.
		verifycertificate(readX509Certificate(new File(rootCACertPath)), rootCert, ESCertificatesUtil.CERTIFICATE_TYPE_ROOT);
		verifycertificate(readX509Certificate(new File(clientCertPath)), rootCert, ESCertificatesUtil.CERTIFICATE_TYPE_CLIENT);
		verifycertificate(readX509Certificate(new File(nodeCertPath)), rootCert, ESCertificatesUtil.CERTIFICATE_TYPE_NODE);
		// Reached only when every check passed. A failed check throws instead, so this method
		// never returns false.
		return true;
	}

	/**
	 * 
	 * This method checks the certificate's validity period and verifies its signature with the root CA's public key
	 * 
	 * @param cert
	 * @param rootCA
	 * @param type
	 * @throws FileNotFoundException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static void verifycertificate(X509Certificate cert, X509Certificate rootCA, String type)
			throws FileNotFoundException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {

		// Throws if the current time is outside the certificate's validity range. The signature is
		// checked only after this passes.
		cert.checkValidity();
		cert.verify(rootCA.getPublicKey());
	}
	
	private static void verifyOIDS(Set<String> oids, String type) {
		
	}

	/**
	 * This method is used to read and parse the certificate
	 * 
	 * @param file This file has the path of the certificate
	 * @return Returns the parsed certificate ( X.509 Certificate), or null if the file is not found
	 * @throws CertificateException
	 */
	static X509Certificate readX509Certificate(File file) throws CertificateException {

		InputStream inStream = null;
		X509Certificate X509Cert = null;
		try {
			inStream = new FileInputStream(file);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Cert = (X509Certificate) cf.generateCertificate(inStream);

		} catch (FileNotFoundException e) {
			logger.severe("File not found " + e.getLocalizedMessage());
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return X509Cert;
	}

}
