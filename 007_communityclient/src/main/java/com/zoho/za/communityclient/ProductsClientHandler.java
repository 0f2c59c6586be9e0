/*
 * Client side of calls to a community server about licenses, renewal, contact mail and product
 * builds, plus a local summary of the installed product's license. Most remote methods follow one
 * pattern. They write a requestURL read from community link properties (and sometimes a method
 * name) into a request JSON. They pass its text through EncryptionUtil.getEncryptedString, append
 * that as the params value of the communityAPIURL property, fetch it with CSURLConnection and
 * parse the reply as JSON. Request objects passed in are changed in place. getLocalProductDetails
 * combines LicenseManager data, a community.properties cache of expiry date and primary contact,
 * and the server's latest-build list.
 */
package com.zoho.za.communityclient;

import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsClientHandler {

    private static Logger logger = Logger.getLogger(ProductsClientHandler.class
            .getName());

    /**
     * Adds the server target to the caller's reqobj and returns the server's JSON reply. On any
     * failure, including a reply that is not JSON, it returns an object holding only an error
     * message.
     */
    public static JSONObject fetchLicenseDetails(JSONObject reqobj) {

        JSONObject responseObj = new JSONObject();
        try {

            reqobj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_fetchLicenseDetails")); // No
                                                                                   // I18N

            String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                    + EncryptionUtil.getEncryptedString(reqobj.toString());
            String rs = CSURLConnection.getConnectionResult(commUrl);
            responseObj = new JSONObject(rs);
        } catch (Exception e) {

            logger.log(Level.WARNING,
                    "Exception in getting fetchLicenseDetails:" + e.toString());
            responseObj.put("error",
                    "Unable to fetch license details. Please try later."); // No
                                                                                // I18N
        }
        return responseObj;
    }

    
    /**
     * Unlike the fetch methods, this one lets every exception reach the caller. fromClient is sent
     * as the string "true", not as a boolean.
     */
    public static JSONObject downloadLicense(JSONObject reqobj)
        throws Exception
    {
        JSONObject responseObj = null;

        logger.log(Level.FINE,"DownloadLicense  After creating httppost in download");
        reqobj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_downloadLicense")); // No
        reqobj.put("fromClient",String.valueOf(true));
                                                                     // I18N
        String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                + EncryptionUtil.getEncryptedString(reqobj.toString());
        String rs = CSURLConnection.getConnectionResult(commUrl);
        logger.log(Level.FINE,"DownloadLicense  after setting uri in download");
        responseObj = new JSONObject(rs);
        logger.log(Level.FINE,"downloadLicense In obj : "+responseObj);
                                                        // No I18N
        return responseObj;
    }
    
    /**
     * The license body is returned as raw text under content, not parsed as JSON. Exceptions from
     * the request reach the caller.
     */
    public static JSONObject getLicenseFileFromServer(JSONObject reqobj)
            throws Exception {

        reqobj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_downloadLicenseFromProduct")); // No
                                                                            // I18N
        
        String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                + EncryptionUtil.getEncryptedString(reqobj.toString());

        String licenseFile = CSURLConnection.getConnectionResult(commUrl,
                                                                 true);
        JSONObject licenseObj = new JSONObject();
        // matches needs the whole trimmed text to be one error element, and "." does not cross
        // line breaks. So "<error>expired</error>" gives failure, while text with anything outside
        // the tags gives success.
        licenseObj.put("status", (licenseFile.trim().matches("<error>.*</error>"))     // No I18N
                                  ? "failure" : "success");
        licenseObj.put("content", licenseFile);                                 // No I18N

        return licenseObj;
    }
    
    /**
     * Does not use the communityAPIURL pattern: it sends a plain GET to the renewalDetails
     * property. The reply text goes under renewal with error 0, or error is 1 on failure.
     */
    public static JSONObject getRenewalData() {

        JSONObject resObj = new JSONObject();
        
        try {

            logger.log(
                    Level.FINE,
                    "  renewalData After creating HttpGet ob in renewal  "
                    + System.getProperty("line.separator")); // No I18N
            
            // "&raw=true" is appended with "&", so the configured URL is expected to already carry
            // a query string.
            String commUrl = CommunityUtil.getCommunityLinkProperty("renewalDetails") + "&raw=true";
            logger.log(Level.INFO, "Renewal URL : " + commUrl);
            String rs = CSURLConnection.getConnectionResult(commUrl, "GET");
            resObj.put("renewal", rs);
            resObj.put("error", 0);
        } catch (Exception e) {
            logger.log(
                    Level.WARNING,
                    "Exception in getting renewalData:" + e.toString());
            resObj.put("error", 1);
        }

        return resObj;
    }
    
    /**
     * Shares the Server_ProductDetails target with addAlternateMailID and getProductDetails; the
     * method value sent in the request tells them apart. Failure returns {"error":"failed"}.
     */
    public static JSONObject sendRenewLicenseMail(JSONObject reqobj) {

        String method = "renewLicense"; // No I18N
        JSONObject responseObj = null;
        try {

            reqobj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_ProductDetails")); // No
                                                                               // I18N
            reqobj.put("method", method); // No I18N
            
            String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                    + EncryptionUtil.getEncryptedString(reqobj.toString());
            String rs = CSURLConnection.getConnectionResult(commUrl);
            logger.log(Level.INFO,"Result from Community Cloud : "+rs);
            responseObj = new JSONObject(rs);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while renewing license : ", e);
            responseObj = new JSONObject().put("error", "failed"); // No I18N
        }
        return responseObj;

    }

    /**
     * Same request shape as sendRenewLicenseMail, with method addAlternateMailID. It writes into
     * the caller's reqobj and returns {"error":"failed"} on any exception.
     */
    public static JSONObject addAlternateMailID(JSONObject reqobj) {

        String method = "addAlternateMailID"; // No I18N
        JSONObject responseObj = null;
        try {

            reqobj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_ProductDetails")); // No
                                                                               // I18N
            reqobj.put("method", method); // No I18N
            
            String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                    + EncryptionUtil.getEncryptedString(reqobj.toString());
            String rs = CSURLConnection.getConnectionResult(commUrl);
            responseObj = new JSONObject(rs);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding alternate email ids : ", e);
            responseObj = new JSONObject().put("error","failed"); // No I18N
        }
        return responseObj;

    }

    /**
     * Same request shape as the two methods above, with method getProductDetails; the reply is
     * returned as parsed JSON.
     */
    public static JSONObject getProductDetails(JSONObject reqObj) {

        String method = "getProductDetails"; // No I18N
        JSONObject responseObj = null;
        try {

            reqObj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_ProductDetails")); // No
                                                                               // I18N
            reqObj.put("method", method); // No I18N
            
            String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                    + EncryptionUtil.getEncryptedString(reqObj.toString());
            String rs = CSURLConnection.getConnectionResult(commUrl);
            responseObj = new JSONObject(rs);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting individual product details : ", e);
            responseObj = new JSONObject().put("error", "failed"); // No I18N
        }
        return responseObj;

    }

    /**
     * Builds a new request rather than changing a caller object, with content fixed to "product".
     * On failure it returns {"user": []}, so callers that read the user array get an empty list
     * instead of null.
     */
    public static JSONObject getDisplayDetails(String communityID) {

        JSONObject resObj = null;
        try {

            JSONObject obj = new JSONObject();
            obj.put("requestURL", CommunityUtil.getCommunityLinkProperty("Server_displayDetails")); // No// I18N
            obj.put("content", "product");
            obj.put("communityID", communityID);
            String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                    + EncryptionUtil.getEncryptedString(obj.toString());
            String rs = CSURLConnection.getConnectionResult(commUrl);
            resObj = new JSONObject(rs);

        } catch (Exception ee) {

            logger.log(
                    Level.SEVERE,
                    " Displaydetails  Exception in try of httppost :"
                    + ee.toString());
            resObj = new JSONObject();
            JSONArray arr = new JSONArray();
            resObj.put("user", arr);
        }

        return resObj;
    }

    /**
     * Assembles expiry date, admin contact, short product name, build numbers and renewal flags.
     * The expiry and contact come from LicenseManager when possible, otherwise from
     * ../conf/community.properties. When check is "yes", the latest-build list comes from
     * inLicensedetails; otherwise it is fetched from the server.
     */
    public static JSONObject getLocalProductDetails(String check, String inLicensedetails) {
        JSONObject localProductDetails = new JSONObject();
        JSONObject obj = new JSONObject();
        JSONObject licenseDetails = new JSONObject();
        logger.log(Level.INFO,"LocalDetails  productName:" + CommonUtil.getProductName());
        Properties localdata = new Properties();
        try {

            
            logger.log(Level.INFO," LocalDetails  inside try");
            licenseDetails = LicenseManager.getLicenseDetails();
            String productName = CommonUtil.getProductName();
            // The cache stores the full product name, before the prefix is stripped below.
            localdata.setProperty("productName", productName);
            if (productName.contains("ManageEngine")) {
                // Drops the first 13 characters; for example, "ManageEngine ADManager Plus"
                // becomes "ADManager Plus", which is the form later matched against the
                // latest-build names.
                productName = productName.substring("ManageEngine ".length());
            }
            SimpleDateFormat simpleDateFormatPresent = new SimpleDateFormat(
                    "MMM dd,yyyy");// No
                                    // I18N
            SimpleDateFormat simpleDateFormatToStore = new SimpleDateFormat(
                    "dd-MMM-yyyy");// No
            // I18N
            Date dateCheck = null;
            String Admin, Expiry_dt = "";
            Admin = "";
            // The path is relative to the process working directory. The file is created empty if
            // absent, so the read-back below can open it.
            File conf = new File("../conf");
            File par = new File(conf.getPath() + File.separator
                    + "community.properties");
            FileOutputStream out = null;
            try {
                if (par.exists()) {
                    logger.log(Level.INFO,
                                        "LocalDetails File present");
                } else if (par.createNewFile()) {
                    logger.log(Level.INFO,
                                        "LocalDetails File created");
                } else {
                    logger.log(Level.WARNING,
                                        "LocalDetails Error while creating file");
                }
            } catch (Exception e) {
                logger.log(
                                    Level.SEVERE,
                                    "LocalDetails File check exception:"
                                    + e.toString());
            }
            // Stays true when the license could not supply the details, so they are read back from the file
            boolean fileCheck = true;
            try {
                // Expiry values of four characters or fewer skip parsing, so the details are read
                // from the cached file instead.
                if ((licenseDetails.getString("EXPIRY_DATE")).length() > 4) {// No
                    // I18N
                    try {

                        // Converts from the license's "MMM dd,yyyy" form to the stored
                        // "dd-MMM-yyyy" form. A parse failure jumps to the catch below before
                        // fileCheck is cleared, so the cached file is read instead.
                        dateCheck = simpleDateFormatPresent.parse(licenseDetails
                                .getString("EXPIRY_DATE"));
                        Expiry_dt = simpleDateFormatToStore.format(dateCheck);
                        localdata.setProperty("ExpiryDate", Expiry_dt);
                        try {
                            // The primary contact sits inside a JSON string nested under
                            // COMPONENT_DETAILS.LicenseDetails. If it cannot be read, Admin stays
                            // "" and an empty PrimaryContact is cached.
                            JSONObject temp = new JSONObject(licenseDetails
                                    .getJSONObject("COMPONENT_DETAILS").getString("LicenseDetails")); // No
                            Admin = temp.getString("PrimaryContact");// No
                            // I18N
                        } catch (Exception ex) {
                            logger.log(
                                    Level.WARNING,
                                    "LocalDetails Exception while getting primary contact/admin :"
                                    + ex.toString());
                        }
                        localdata.setProperty("PrimaryContact", Admin);
                        // Cleared before the write, so a failing write does not trigger a
                        // read-back of the file.
                        fileCheck = false;
                        out = new FileOutputStream(par);
                        try {
                            localdata.store(out, "Product Details"); // No
                                // I18N
                        } catch (Exception ex) {
                            logger.log(Level.WARNING,
                                    "LocalDetails Exception while writing properties file:" + ex.toString());
                        } finally {
                            // Closing in finally releases the file even when store throws.
                            out.close();
                        }
                        logger.log(Level.INFO,"LocalDetails  Admin:" + Admin);
                    } catch (Exception e) {
                        // Reached also when opening the output stream fails after fileCheck was
                        // cleared; the expiry is then "" and the file is not read.
                        Expiry_dt = "";
                        logger.log(Level.INFO,"LocalDetails  Exception in converting date and admin details from license:" + e.toString());
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"LocalDetails Exception while getting expiry date:" + e.toString());
            }
            // Properties.getProperty returns null for a missing key. Putting null into the result
            // later drops that key, so Expiry_date or Admin can be absent.
            if (fileCheck) {
                InputStream in = null;
                Properties prop = new Properties();
                try {
                    in = new FileInputStream(par);
                    prop.load(in);
                    Expiry_dt = prop.getProperty("ExpiryDate"); // No I18N
                    Admin = prop.getProperty("PrimaryContact"); // No I18N
                    logger.log(Level.INFO,"LocalDetails Fetched details from file");
                } catch (Exception e) {
                    logger.log(
                            Level.SEVERE,
                            "LocalDetails Cannot set Expiry date and Primary Mail due to:"
                            + e.toString());
                }
            }
            try {
                // The license's primary contact, when readable, overrides any value loaded from
                // the file.
                JSONObject temp = new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString("LicenseDetails"));
                Admin = temp.getString("PrimaryContact");// No
                // I18N
            } catch (Exception ex) {
                logger.log(
                        Level.WARNING,
                        "LocalDetails Exception while getting primaryMail from licenseDetails : "
                        + ex.toString());
            }
            localProductDetails.put("Expiry_date", Expiry_dt); // No I18N
            logger.log(Level.INFO,"LocalDetails  license details:" + licenseDetails); // No
            localProductDetails.put("Admin", Admin); // No I18N
            localProductDetails.put("Product_name", productName); // No I18N
            localProductDetails.put("Purchase_build",CommonUtil.getBuildNumber()); // No
                                                                     // I18N
           
            if("jp".equalsIgnoreCase(CommunityUtil.getCountry())){
                // For country "jp", only License_details is set, to "yes"; Renew_license is left
                // out.
                localProductDetails.put("License_details", "yes");
            }else{
                // Elsewhere, renewal is offered only when a license ID exists.
                localProductDetails.put("Renew_license", CommunityUtil.getLicenseID() != null ? "yes"  : "no");
                localProductDetails.put("License_details", "no");
            } 
            // A "yes" check takes the caller's JSON text as the latest-build source. A parse
            // failure leaves obj empty, which makes the lookup below throw.
            if (check != null && check.equalsIgnoreCase("yes")) {
                try {
                    obj = new JSONObject(inLicensedetails);
                } catch (Exception ee) {
                    logger.log(Level.SEVERE,"LocalDetails Exception while setting value fetched through client for latest details:" + ee.toString());
                }
            } else {
                try {
                    JSONObject objct = new JSONObject();
                    // The request carries only requestURL and is sent with POST.
                    objct.put("requestURL",CommunityUtil.getCommunityLinkProperty("Server_productDetails")); // No
                    String commUrl = CommunityUtil.getCommunityLinkProperty("communityAPIURL") + "?" + "params="
                            + EncryptionUtil.getEncryptedString(objct.toString());
                    String rs = CSURLConnection.getConnectionResult(commUrl, "POST");
                    obj = new JSONObject(rs);

                } catch (Exception ee) {
                    logger.log(
                            Level.SEVERE,
                            " LocalDetails Exception in try of httppost :"
                            + ee.toString());

                }
            }

            // A missing "latest" array throws into the outer catch, so the method returns without
            // Latest_build.
            JSONArray latestArray = obj.getJSONArray("latest"); // No I18N
            logger.log(Level.INFO,"Latest Product Details Array : " + latestArray); // No
            boolean productCheck = true;
            for (int i = 0; i < latestArray.length(); i++) {
                String temp1 = productName.toLowerCase();
                String temp2 = latestArray.getJSONObject(i)
                        .getString("Product_name").toLowerCase();// No
                // I18N
                if (temp2.contains(temp1)) {
                    localProductDetails
                    .put("Latest_build", latestArray.getJSONObject(i)
                            .getString("Latest_build"));// No
                    // I18N
                    productCheck = false;
                    break;
                }
            }
            if (productCheck) {
                // No matching entry yields an empty Latest_build rather than leaving the key out.
                localProductDetails.put("Latest_build", "");// No
            }
            logger.log(Level.INFO," LocalDetails After putting in obj:"
                    + localProductDetails.toString());

            return localProductDetails;

        } catch (Exception e) {
            // Returns whatever was added before the failure.
            logger.log(Level.SEVERE," LocalDetails Exception:" + e.toString());
        }
        return localProductDetails;
    }

}
