/*
 * Builds the paths of the six certificate and key files kept under the DAE config/certificates
 * folder, and checks, deletes, reads, validates or replaces them. Validation reads the root CA,
 * client and node certificates through CertificateValidator and checks each against the root CA's
 * public key. The certificates come either from a generation script, whose command line is built
 * here, or from a ZIP archive fetched from a parent product's REST endpoint and unpacked into the
 * certificates folder. All members share the static path fields, which derive from daeFolderPath.
 */
package com.zoho.za.dae.elastic.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * This class has methods which are used to generate and validate the certificates
 * required for the communication with ES.
 */

public class ESCertificatesUtil {

	/**
	 * Certificate type labels passed to CertificateValidator.verifycertificate alongside each
	 * certificate.
	 */
	public static final String CERTIFICATE_TYPE_ROOT = "ROOT";
	
	public static final String CERTIFICATE_TYPE_NODE = "NODE";
	
	public static final String CERTIFICATE_TYPE_CLIENT = "CLIENT";
	
	public static final String ROOT_SIGNING_NAME = "SELFSIGNED";
	
	public static final String CLIENT_CERT_NAME = "client.pem";
	
	public static final String CLIENT_KEY_NAME = "client.key";
	
	public static final String ROOT_CERT_NAME = "root_ca.pem";
	
	public static final String ROOT_KEY_NAME = "root_ca.key";
	
	public static final String NODE_CERT_NAME = "localnode.pem";
	
	public static final String NODE_KEY_NAME = "localnode.key";
	
	private static Logger logger = Logger.getLogger(ESCertificatesUtil.class.getName());
	
	/**
	 * Copied from DAEUtils once, at class initialization; every path field below is built from
	 * this copy.
	 */
	public static String daeFolderPath = DAEUtils.daEfolderPath;

	public static String clientCertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + CLIENT_CERT_NAME;
	
	public static String clientKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + CLIENT_KEY_NAME;
	
	public static String rootCACertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + ROOT_CERT_NAME;
	
	public static String rootCAKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + ROOT_KEY_NAME;
	
	public static String nodeCertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + NODE_CERT_NAME;
	
	public static String nodeKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
			+ File.separator + NODE_KEY_NAME;
	
	/**
	 * These File objects are built once from the initial path strings, so the later reassignment
	 * of the String paths in validateCertificates does not change them.
	 */
	public static File clientCertPathFile = new File(clientCertPath);
	
	public static File clientKeyPathFile = new File(clientKeyPath);
	
	public static File rootCACertPathFile = new File(rootCACertPath);
	
	public static File rootCAKeyPathFile = new File(rootCAKeyPath);
	
	public static File nodeCertPathFile = new File(nodeCertPath);
	
	public static File nodeKeyPathFile = new File(nodeKeyPath);
	
	/**
	 * Returns true only when all six certificate and key files exist; one missing file gives
	 * false.
	 */
	static boolean certificateFilesExists() {
		if(clientCertPathFile.exists() && clientKeyPathFile.exists() && rootCACertPathFile.exists() && rootCAKeyPathFile.exists()
					&& nodeCertPathFile.exists() && nodeKeyPathFile.exists()) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns true only when all six deletions succeed, so a file that is already absent makes the
	 * result false.
	 */
	public static boolean deleteCertificates() {
		// Non-short-circuit so every file is attempted even if an earlier one is missing
		return clientCertPathFile.delete() & clientKeyPathFile.delete() & rootCACertPathFile.delete() & rootCAKeyPathFile.delete() & nodeCertPathFile.delete() & nodeKeyPathFile.delete();	
	}
	
	/**
	 *  This method returns the Node Certificate's distinguished name
	 * @return Distinguished name as a String
	 * @throws CertificateException
	 */
	public static String getNodeCertificateDN() throws CertificateException {
		// readX509Certificate returns null when the file is missing, so the getSubjectDN call
		// below then throws a NullPointerException.
		X509Certificate nodeCert = CertificateValidator.readX509Certificate(new File(nodeCertPath));
		return getCertificateDN(nodeCert).toString();
	}
	
	/**
	 *  This method returns the Host Certificate's distinguished name
	 * @return Distinguished name as a String
	 * @throws CertificateException
	 */
	public static String getHostCertificateDN() throws CertificateException {
		X509Certificate hostCert = CertificateValidator.readX509Certificate(new File(clientCertPath));
		return getCertificateDN(hostCert).toString();
	}
	
	/**
	 * Returns the subject's distinguished name, which identifies the certificate's owner rather
	 * than its issuer.
	 */
	private static Principal getCertificateDN(X509Certificate cert) {
		return cert.getSubjectDN();
	}

	/**
	 * This method handles certificates validation
	 * @return true if the all the certificates are validated successfully
	 * 		   false if the validation is failed
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws FileNotFoundException
	 * @throws NoSuchProviderException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	static boolean validateCertificates() throws CertificateException, NoSuchAlgorithmException, FileNotFoundException, NoSuchProviderException, InvalidKeyException, SignatureException {
		// Rebuilds the String paths from the current daeFolderPath before validating, so a changed
		// folder path is picked up here.
		ESCertificatesUtil.clientCertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + CLIENT_CERT_NAME;
		
		ESCertificatesUtil.clientKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + CLIENT_KEY_NAME;
		
		ESCertificatesUtil.rootCACertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + ROOT_CERT_NAME;
		
		ESCertificatesUtil.rootCAKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + ROOT_KEY_NAME;
		
		ESCertificatesUtil.nodeCertPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + NODE_CERT_NAME;
		
		ESCertificatesUtil.nodeKeyPath = daeFolderPath + File.separator + "config" + File.separator + "certificates"
				+ File.separator + NODE_KEY_NAME;
		
		// Returns true only when all three certificates pass; any expired, not-yet-valid or
		// wrongly signed certificate surfaces as an exception, not as false.
		return CertificateValidator.validateCertificates(rootCACertPath, clientCertPath, nodeCertPath);
	}
	
	/**
	 *  This method returns the commands required to generate the certificates and store them in appropriate locations
	 * @return ArrayList of commands (ordered sequence)
	 * @throws JSONException
	 * @throws IOException
	 */
	static ArrayList<String> getCommandsToGenerateCertificates() throws JSONException, IOException {
		
		// Example on Windows with a canonical script path of C:\Program
		// Files\DAE\bin\generateCertificates.bat: the list becomes start, /B, "", CALL, the quoted
		// script path, then the product folder path.
		ArrayList<String> list = new ArrayList<>();
		
		String filePath = daeFolderPath + File.separator + "bin" + File.separator + "generateCertificates.bat";

		// The start /B "" prefix runs the script in the background; the empty quoted argument
		// takes the window-title slot.
		if (DAEUtils.getIsWindows()) {
			list.add("start");
			list.add("/B");
			list.add("\"\"");
		}else {
			filePath = daeFolderPath + File.separator + "bin" + File.separator + "generateCertificates.sh";
		}
		// Canonicalizing resolves relative segments such as .. before the space check and quoting.
		filePath = new File(filePath).getCanonicalPath().toString();
		
		// This space check and the CALL prefix run on every platform, not only on Windows.
		if (filePath.contains(" ")) {
			filePath = "\"" + filePath + "\"";
			list.add("CALL"); // Path with spaces: quote it and run it through CALL
		}
		list.add(filePath);
		
		// The product folder path is passed to the script as its last argument, quoted when it
		// contains a space.
		String productPath = DAEUtils.PRODUCT_FOLDER_PATH;
		if (productPath.contains(" ")) {
			productPath = "\"" + DAEUtils.PRODUCT_FOLDER_PATH + "\"";
		}
		list.add(productPath);
		
		return list;
	}

/**
 * Fetches the certificate archive from the parent product and unpacks it; returns true only after
 * extraction finishes, and false when the parent product is not found or any exception occurs.
 */
public static boolean setupCertificatesFromParentProduct(){
        Object parentProduct = null;
		try {
            parentProduct = ESClusterUtil.getParentProductSeqNumber();
            // Looks up the parent product's row by its sequence id to get the PRODUCT_ID needed
            // for the REST call.
            Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);
            Persistence persistenceLite = CommonUtil.getPersistence(new boolean[] { true });
            DataObject dobj = persistenceLite.get("ADSProductDetails", crit);

            // No matching row means no parent product is registered, so nothing is fetched and the
            // current certificates are kept.
            if (dobj.isEmpty()) {
                return false;
            }

            // These properties identify the calling product and ask the parent to return its ES
            // certificates.
            Properties params = new Properties();
            params.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
            params.setProperty("ACTION", "GET_ES_CERTIFICATES");
            params.setProperty("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			RestAPI api = new RestAPI();
			byte[] connectionData = api.getConnectionData((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"), "PRODUCT_INTEGRATION_INFO", params);
            // Old certificates are deleted inside extractCertificates, so a failure during
            // unpacking can leave the folder partly filled.
            extractCertificates(connectionData);
	        return true;
        } catch (DataAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
		}
		return false;
	}

	/**
	 * Replaces the certificate folder's contents with the entries of the ZIP bytes in response.
	 */
	private static void extractCertificates(byte[] response) throws Exception{
		// Deleting first lets createNewFile succeed for the six known file names; the return value
		// is ignored because missing files are acceptable here.
		deleteCertificates();
		File certFolder = new File(DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "certificates");
		if(!certFolder.exists()) {
			certFolder.mkdirs();
		}
        // The ZIP is read from memory, so no archive file is written to disk.
        try (
                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(response)))) {
            ZipEntry zipEntry;
            // getNextEntry advances to each entry in turn; reads on the stream then return only
            // that entry's bytes.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // The trailing separator in the canonical prefix check keeps a sibling folder
                // whose name merely starts with certificates from passing.
                File certificateFile = new File(DAEUtils.daEfolderPath + File.separator + "config" + File.separator
                        + "certificates", zipEntry.getName());
                // Reject entries that would be written outside the certificates folder
                if (!certificateFile.getCanonicalPath().startsWith(certFolder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid entry in certificate archive: " + zipEntry.getName());
                }
                // createNewFile returns false when the file already exists, so a duplicate entry
                // name or a leftover file other than the six deleted ones raises the exception
                // below.
                if (certificateFile.createNewFile()) {
					logger.info("Got the certificate from log360 :" + zipEntry.getName());
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            new FileOutputStream(certificateFile))) {
                        byte[] buffer = new byte[2048];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this copy
                        // loop before the next entry is fetched.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            bufferedOutputStream.write(buffer, 0, len);
                        }
                    }
                } else {
                    throw new IOException("Can't create file");
                }
            }
        }
	}

}
