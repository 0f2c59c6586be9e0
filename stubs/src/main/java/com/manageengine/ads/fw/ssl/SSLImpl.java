// Stand-in for the maker's product framework (SSLImpl): no registry serves it.
package com.manageengine.ads.fw.ssl;

import com.manageengine.ads.fw.util.CommonUtil;

/**
 * Switches the product's web server to HTTPS. The host stand-in has no container configuration to rewrite, so
 * this records the choice as the product parameter ENABLE_SSL=true; subclasses add their own steps (web.xml).
 */
public class SSLImpl {
    public void enableSSLConfiguration() {
        Long id = CommonUtil.getProductId();
        CommonUtil.setProductParamValue(id == null ? null : id.toString(), "ENABLE_SSL", "true");
    }
}
