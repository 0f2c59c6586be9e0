package com.zoho.za.ueba.client.api.security;

import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.manageengine.ads.fw.util.CommonUtil;

import java.security.Key;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The SecurityProvider class provides dynamic parameter rules,
 * value encryption and decryption, and the Log360 request check.
 *
 */
public class SecurityProvider extends DefaultSecurityProvider {

    private static final Logger LOGGER = Logger.getLogger(SecurityProvider.class.getName());
    private static final String ALGO = SecurityUtil.SecurityVariables.ENCRYPTION_ALGORITHM.value; // No I18N
    private static Key generatedKey = null;
    
    
    /**
     * Retrieves the dynamic parameter rules for the given HTTP request.
     * 
     * @param request The HTTP request object.
     * @return The list of dynamic parameter rules.
     */
    @Override
    public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
        // The request wrapper supplies the names of the parameters that were declared dynamic for
        // this request.
        SecurityRequestWrapper securedRequest = SecurityRequestWrapper.getInstance(request);
        List<String> dynamicParams = securedRequest.getDynamicParamNames();
        // This returns null rather than an empty list when there are no dynamic parameters.
        if (dynamicParams == null || dynamicParams.size() == 0) {
            return null;
        }
        List<ParameterRule> retValue = new ArrayList<>(dynamicParams.size());
        for (String dynamicParamName : dynamicParams) {
            // Every dynamic parameter gets the same generic String rule, whatever its name.
            ParameterRule pr = new ParameterRule(dynamicParamName, null, 0, -1, 0,
                    50, "String", "");
            retValue.add(pr);
        }
        return retValue;
    }

    /**
     * Encrypts the given data and returns the encrypted value in JSON format.
     * 
     * @param data The data to be encrypted.
     * @return The encrypted value in JSON format.
     * @throws Exception If an error occurs during the encryption process.
     */
    public static JSONObject encrypt(String data) throws Exception {
        JSONObject response = new JSONObject();
        // Empty input returns an empty JSON object with no "status" key. Null input throws from
        // length() before the try block.
        if (data.length() > 0) {
            try {
                // Status is set to "error" first, so any exception below leaves it at "error". It
                // becomes "success" only after "value" is stored.
                response.put("status", "error"); // No I18N
                LOGGER.log(Level.FINE, "Inside new encrypt"); // No I18N
                Key key = generateKey();
                // ALGO is the bare "AES", so the provider's default mode and padding apply.
                // Encrypt and decrypt must keep using the same string.
                Cipher cipher = Cipher.getInstance(ALGO);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // This uses the platform default charset, as does new String in decrypt. Both must
                // run under the same default charset.
                byte[] encryptedByteValue = cipher.doFinal(data.getBytes());
                String encryptedValue = Base64.getEncoder().encodeToString(encryptedByteValue);
                response.put("value", encryptedValue); //No I18N
                response.put("status", "success"); // No I18N
                LOGGER.log(Level.FINE, "End of new encrypt"); // No I18N
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while Encryting password : "+e);
            }
        }
        return response;
    }

    /**
     * Decrypts the given encrypted data and returns the decrypted value in JSON format.
     * 
     * @param encryptedData The encrypted data to be decrypted.
     * @return The decrypted value in JSON format.
     * @throws Exception If an error occurs during the decryption process.
     */
    public static JSONObject decrypt(String encryptedData) throws Exception {
        JSONObject response = new JSONObject();
        String decryptedValue = "";
        if (encryptedData.length() > 0) {
            try {
                response.put("status", "error"); // No I18N
                LOGGER.log(Level.FINE, "Inside new decrypt"); // No I18N
                Key key = generateKey();
                Cipher cipher = Cipher.getInstance(ALGO);
                cipher.init(Cipher.DECRYPT_MODE, key);
                // The input must be standard Base64, as encrypt produces. Malformed text throws
                // here and is caught, so status stays "error".
                byte[] decordedValue = Base64.getDecoder().decode(encryptedData);
                byte[] decryptedByteValue = cipher.doFinal(decordedValue);
                decryptedValue = new String(decryptedByteValue);
                response.put("value", decryptedValue); // No I18N
                response.put("status", "success"); // No I18N
                LOGGER.log(Level.FINE, "End of new decrypt"); // No I18N
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Exception while getting decryptedValue : "+e);
            }
        }
        return response;
    }

    /**
     * Generates the encryption key.
     * 
     * @return The generated encryption key.
     * @throws Exception If an error occurs during the key generation process.
     */
    private static Key generateKey() throws Exception {
        // The key is built once from the system property and then cached, so later changes to the
        // property are ignored. A missing property throws here. The property's byte length must be
        // a valid AES key size (16, 24 or 32) or cipher init fails.
        if(generatedKey == null) {
            generatedKey = new SecretKeySpec((System.getProperty("com.adventnet.iam.secretkey")).getBytes(), ALGO);
        }
        return generatedKey;
    }

    /**
     * Checks whether the request is from Log360.
     * 
     * @param request The HTTP request object.
     * @return true if the request is from Log360, false otherwise.
     */
    public static boolean isRequestFromLog360(HttpServletRequest request){
        LOGGER.fine("Log360 check request url : " + request.getRequestURL());
        LOGGER.fine("Log360 check request  string : " + request.getQueryString());
        // The session flag is checked first, so later requests in the same session pass without
        // the parameter. getSession() creates a session if none exists.
        String requestFromLog360 = (String) request.getSession().getAttribute(SecurityUtil.SecurityVariables.LOG360_SESSION_ATTRIBUTE.value);
        if (requestFromLog360 != null && "true".equals(requestFromLog360)){
            return true;
        }
        String Log360_Request_Param = request.getParameter(SecurityUtil.SecurityVariables.LOG360_REQUEST_PARAM.value);
        // The parameter must equal the product value stored under PARENT_APP_SEQNO. A match marks
        // the whole session, so this lookup runs at most once per session.
        if (Log360_Request_Param != null && CommonUtil.getProductParamValue(SecurityUtil.SecurityVariables.LOG360_ADSPRODUCTTABLE_VALUE.value).equals(Log360_Request_Param)){
            request.getSession().setAttribute(SecurityUtil.SecurityVariables.LOG360_SESSION_ATTRIBUTE.value, "true"); // No I18N
            return true;
        }
        return false;
    }
}
