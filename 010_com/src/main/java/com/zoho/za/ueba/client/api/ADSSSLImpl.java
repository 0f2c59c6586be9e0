/*
 * Adds one step to the framework's SSL enabling routine: it marks the analytics web application's
 * web.xml as confidential.
 */
package com.zoho.za.ueba.client.api;

import com.manageengine.ads.fw.ssl.SSLImpl;
import com.manageengine.ads.fw.util.XMLHandler;

public class ADSSSLImpl extends SSLImpl {
  
  @Override
  public void enableSSLConfiguration() {
    super.enableSSLConfiguration();
    XMLHandler wXH = new XMLHandler("..\\webapps\\analytics\\WEB-INF\\web.xml");
    wXH.updateConfidential(Boolean.valueOf(true));
  }
}
