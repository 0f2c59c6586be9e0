/*
 * Builds a small certificate authority on disk: a self-signed root CA, then a client certificate
 * and a node certificate that are both signed with the root's private key. main sets the six
 * static output paths under config/certificates beside the given script directory, and
 * generateAllCertificates reads them, so main must run first. For each certificate,
 * generateCertHelper makes an RSA key pair, picks an extension set by type in getExtentions,
 * builds and signs the certificate in signCertificate and signCert, then writes PEM files. The
 * root must be made first because the other two need its certificate and key pair, and each result
 * is checked by CertificateValidator against the root.
 */
package com.zoho.za.dae.elastic.security;

import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.json.JSONObject;

import sun.security.x509.X500Name;

public class GenerateCertificates {

    private static Logger logger = Logger.getLogger(GenerateCertificates.class.getName());
    /**
     * Output paths, assigned only in main; each pair is a PEM certificate and the PEM-encoded
     * private key that belongs to it.
     */
    private static String clientCertPath;
    private static String clientKeyPath;
    private static String rootCACertPath;
    private static String rootCAKeyPath;
    private static String nodeCertPath;
    private static String nodeKeyPath;

    /**
     * Takes the script directory as the first argument and derives every path from its sibling
     * config directory, e.g. "/opt/x/bin" gives "/opt/x/bin/../config/certificates/root_ca.pem".
     */
    public static void main(String[] args) throws IOException {

        String scriptDirectory = args[0];
        if (scriptDirectory == null) {
            logger.info("Error Generating Certificates. Passed Script Directory as null");
            return;
        }
        logger.info("scriptDirectory " + scriptDirectory);
        clientCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "client.pem";
        clientKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "client.key";
        rootCACertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "root_ca.pem";
        rootCAKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "root_ca.key";
        nodeCertPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "localnode.pem";
        nodeKeyPath = scriptDirectory + File.separator + ".." + File.separator + "config" + File.separator + "certificates" + File.separator + "localnode.key";

        generateAllCertificates();
    }

    /**
     * Returns true only when all three certificates were built, written and verified; any
     * exception is printed and gives false, leaving on disk whatever files earlier steps already
     * wrote.
     */
    public static Boolean generateAllCertificates() {
        try {
            JSONObject rootCAdetails = generateCertHelper("ROOT", "SELFSIGNED", "2048", rootCACertPath, rootCAKeyPath, null, null);
            // The root is self-signed, so it is checked against itself as both subject and issuer.
            CertificateValidator.verifycertificate((X509Certificate) rootCAdetails.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "ROOT");
            // Signed with the root's key pair, so the root step must succeed first.
            JSONObject certAdmin = generateCertHelper("CLIENT", "ADMIN", "2048", clientCertPath, clientKeyPath, (X509Certificate) rootCAdetails.get("CERTIFICATE"), (KeyPair) rootCAdetails.get("KEYPAIR"));
            CertificateValidator.verifycertificate((X509Certificate) certAdmin.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "CLIENT");
            JSONObject certNode = generateCertHelper("NODE", "NODE_CERTIFICATE.node", "2048", nodeCertPath, nodeKeyPath, (X509Certificate) rootCAdetails.get("CERTIFICATE"), (KeyPair) rootCAdetails.get("KEYPAIR"));
            CertificateValidator.verifycertificate((X509Certificate) certNode.get("CERTIFICATE"), (X509Certificate) rootCAdetails.get("CERTIFICATE"), "NODE");
            logger.info("Done with success");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a JSONObject holding the live X509Certificate and KeyPair objects under
     * "CERTIFICATE" and "KEYPAIR", so callers can chain the root into later calls; VALIDITY "3650"
     * means 3650 days from creation.
     */
    private static JSONObject generateCertHelper(String type, String commnName, String keyLength, String pemFilePath, String keyFilePath, X509Certificate rootCert, KeyPair rootCAKeyPAir) throws Exception {
        JSONObject sslSettings = new JSONObject();
        sslSettings.put("COMMON_NAME", commnName);
        sslSettings.put("SAN_NAMES", commnName);
        sslSettings.put("VALIDITY", "3650");
        sslSettings.put("KEY_LENGTH", keyLength);
        // KEY_LENGTH is stored as the string "2048"; optInt converts it to 2048 and falls back to
        // 2048 if it cannot be read as a number.
        KeyPair keyPair = generateKeyPair("RSA", sslSettings.optInt("KEY_LENGTH", 2048));
        // With no root certificate the issuer principal is null, which makes signCertificate
        // self-sign; otherwise the root's subject becomes the issuer.
        X509Certificate cert = signCertificate(sslSettings, rootCert == null ? null : rootCert.getSubjectX500Principal(), getExtentions(type, keyPair, rootCert), keyPair, rootCAKeyPAir);
        createFileCertificate(cert, keyPair, pemFilePath, keyFilePath);
        JSONObject response = new JSONObject();
        response.put("CERTIFICATE", cert);
        response.put("KEYPAIR", keyPair);
        return response;
    }

    /**
     * Rejects RSA sizes of 1024 bits or fewer with IllegalArgumentException, so 2048 passes and
     * 1024 fails; sizes for other algorithms are not checked.
     */
    private static KeyPair generateKeyPair(String alg, int keySize) throws NoSuchAlgorithmException {
        if (alg.equals("RSA") && keySize <= 1024) {
            throw new IllegalArgumentException();
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(alg);
        keyPairGenerator.initialize(keySize, new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }

    // Signs with the root CA's private key when one is given, otherwise self-signs.
    private static X509Certificate signCertificate(JSONObject sslSettings, X500Principal rootx500Principal, Extension[] extns, KeyPair keyPair, KeyPair rootKP)
            throws Exception {

        // Only COMMON_NAME is set by generateCertHelper, so every other name attribute takes its
        // default here: "none" for OU, organization and locality, "US" for state and country.
        X500Name x500Name = new X500Name(sslSettings.getString("COMMON_NAME"), sslSettings.optString("OU", "none"), sslSettings.optString("ORGANIZATION", "none"),
                sslSettings.optString("LOCALITY", "none"), sslSettings.optString("STATE", "US"), sslSettings.optString("COUNTRY_CODE", "US"));
        X500Principal x500Principal = new X500Principal(x500Name.getName());

        // Pairs the new public key with the root's private key, so the certificate carries the
        // subject's key but is signed by the root; without a root the subject's own private key
        // signs it.
        KeyPair finalkeyPair = rootKP == null ? keyPair : new KeyPair(keyPair.getPublic(), rootKP.getPrivate());

        // The 90-day default applies only when VALIDITY is absent; generateCertHelper always
        // supplies 3650.
        X509Certificate cert = signCert(finalkeyPair, rootx500Principal == null ? x500Principal : rootx500Principal, x500Principal, sslSettings.optInt("VALIDITY", 90), extns);

        JSONObject response = new JSONObject();
        response.put("keyPair", keyPair);
        response.put("certificate", cert);

        return cert;

    }

    /**
     * Validity runs from now to now plus the given number of days, added by Calendar so month and
     * year rollovers are handled; the signature is SHA256withRSA, so the private key must be RSA.
     */
    private static X509Certificate signCert(KeyPair keyPair, X500Principal issuer, X500Principal subjectPrincipal, int validity, Extension[] extensions)
            throws OperatorCreationException, CertIOException, CertificateException, OperatorCreationException {

        long now = System.currentTimeMillis();
        Date startDate = new Date(now);
        // The serial number is the same millisecond timestamp used as the start date.
        BigInteger certSerialNumber = new BigInteger(Long.toString(now));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, validity);
        Date endDate = calendar.getTime();
        String signatureAlgorithm = "SHA256WithRSA"; //$NON-NLS-1$

        ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());

        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, startDate, endDate, subjectPrincipal, keyPair.getPublic());

        // Adds extensions from the last array index down to the first; a null array adds none,
        // which is what an unknown certificate type produces.
        for (int i = (extensions != null ? extensions.length - 1 : -1); i >= 0; i--) {
            certBuilder.addExtension(extensions[i]);
        }
        // Converts the Bouncy Castle certificate holder into a standard JCA X509Certificate using
        // a new BouncyCastleProvider instance.
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(certBuilder.build(contentSigner));
    }

    /**
     * Writes the certificate as a PEM block, then the private key's encoded form as a "PRIVATE
     * KEY" PEM block; FileWriter replaces any existing file at either path.
     */
    private static void createFileCertificate(X509Certificate cert, KeyPair keyPair, String pemFilePath, String keyFilePath) throws Exception {
        JcaPEMWriter writer = null;
        try {
            // Creates the directory path formed from the certificate path plus ".." when it does
            // not exist, before either file is opened.
            File certFolder = new File(pemFilePath + File.separator + ".." + File.separator);
            if (!certFolder.exists()) {
                certFolder.mkdirs();
            }
            writer = new JcaPEMWriter(new FileWriter(new File(pemFilePath)));
            writer.writeObject(cert);
            writer.flush();
            writer.close();
            // Clearing the reference after close keeps finally from closing the certificate writer
            // a second time; finally then closes only the key writer, or a writer left open by an
            // exception.
            writer = null;
            writer = new JcaPEMWriter(new FileWriter(new File(keyFilePath)));
            PemObject obj = new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded());
            writer.writeObject(obj);
            writer.flush();
        } catch (Exception e) {
            // Rethrows unchanged so the caller sees the failure, while finally still closes any
            // open writer.
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Returns four extensions for ROOT, five for CLIENT and six for NODE, and null for any other
     * type; CLIENT and NODE read rootCert, so it must not be null for them.
     */
    private static Extension[] getExtentions(String certType, KeyPair keyPair, X509Certificate rootCert) throws IOException {
        SubjectPublicKeyInfo keyInfo = null;
        Extension authorityKeyIdentifier = null;
        Extension keyusage = null;
        Extension subKey = null;
        ByteArrayInputStream input = null;
        Extension basicConstraints = null;
        Extension subAlterName = null;
        Extension extendedKeyUsages = null;

        switch (certType) {
            case "ROOT":
                Extension[] extns = new Extension[4];
                // Critical basic constraints marking the root as a CA, which allows it to sign the
                // client and node certificates.
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(true).toASN1Primitive().getEncoded());
                extns[0] = basicConstraints;
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                // Parses the DER-encoded public key back into a SubjectPublicKeyInfo so Bouncy
                // Castle can derive a key identifier from it.
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyInfo).toASN1Primitive().getEncoded());
                extns[1] = authorityKeyIdentifier;
                // 134 = digitalSignature | keyCertSign | cRLSign
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(134).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                // The subject key identifier is derived the same way as the authority key
                // identifier above, so on the root both hold the same value.
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                return extns;
            case "CLIENT":
                extns = new Extension[5];
                // End-entity certificate: basic constraints false, so it cannot act as a CA.
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
                extns[0] = basicConstraints;
                // Uses the root's public key, so this authority key identifier matches the root's
                // subject key identifier; it also records the root's issuer name and serial
                // number.
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false,
                        new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive()
                                .getEncoded());
                extns[1] = authorityKeyIdentifier;
                // 224 = digitalSignature | nonRepudiation | keyEncipherment
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(224).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                // The subject key identifier, by contrast, comes from the client's own new public
                // key.
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                // Critical extended key usage limiting the certificate to client authentication.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth).toASN1Primitive().getEncoded());
                extns[4] = extendedKeyUsages;
                return extns;
            case "NODE":
                extns = new Extension[6];
                basicConstraints = new Extension(Extension.basicConstraints, true, new BasicConstraints(false).toASN1Primitive().getEncoded());
                extns[0] = basicConstraints;
                // Same root-derived authority key identifier as in the client case.
                input = new ByteArrayInputStream(rootCert.getPublicKey().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                authorityKeyIdentifier = new Extension(Extension.authorityKeyIdentifier, false,
                        new AuthorityKeyIdentifier(keyInfo, new GeneralNames(new GeneralName(GeneralName.dNSName, rootCert.getIssuerDN().getName())), rootCert.getSerialNumber()).toASN1Primitive()
                                .getEncoded());
                extns[1] = authorityKeyIdentifier;
                // 224 = digitalSignature | nonRepudiation | keyEncipherment
                keyusage = new Extension(Extension.keyUsage, true, new KeyUsage(224).toASN1Primitive().getEncoded());
                extns[2] = keyusage;
                input = new ByteArrayInputStream(keyPair.getPublic().getEncoded());
                keyInfo = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(input).readObject());
                subKey = new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new AuthorityKeyIdentifier(keyInfo).getKeyIdentifier()).toASN1Primitive().getEncoded());
                extns[3] = subKey;
                // Subject alternative names come from the local host name, which getSANExtensions
                // splits on commas.
                subAlterName = getSANExtensions(ESClusterUtil.getlocalHostName());
                extns[4] = subAlterName;
                // The node certificate allows both client and server authentication, unlike the
                // client-only certificate.
                extendedKeyUsages = new Extension(Extension.extendedKeyUsage, true,
                        new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth}).toASN1Primitive().getEncoded());
                extns[5] = extendedKeyUsages;
                return extns;
        }
        return null;
    }

    /**
     * Each comma-separated entry becomes a DNS name and one fixed registeredID entry is appended
     * last; e.g. "a,b" gives a three-slot array: dNSName a, dNSName b, then the registeredID.
     * Entries are not trimmed, so "a, b" yields " b".
     */
    private static Extension getSANExtensions(String sanNames) throws IOException {
        String[] sanName = sanNames.split(",");
        GeneralName[] subjectAltNames = new GeneralName[sanName.length + 1];
        for (int i = sanName.length - 1; i >= 0; i--) {
            subjectAltNames[i] = new GeneralName(GeneralName.dNSName, sanName[i]);
        }
        subjectAltNames[sanName.length] = new GeneralName(GeneralName.registeredID, "1.2.3.4.5.5");
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // The extension is non-critical; it is built through ExtensionsGenerator and then read
        // back out as a single Extension for signCert.
        extGen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
        return extGen.generate().getExtension(Extension.subjectAlternativeName);
    }
}
