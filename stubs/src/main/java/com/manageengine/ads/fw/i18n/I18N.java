// Stand-in for the maker's product framework (I18N): no registry serves it.
package com.manageengine.ads.fw.i18n;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Hands out the product's texts. The bundle's base name is the product parameter RESOURCE_BUNDLE_NAME; without
 * it, or without a bundle of that name on the class path, each key is its own text.
 */
public class I18N {
    private static final I18N INSTANCE = new I18N();

    public static I18N getInstance() {
        return INSTANCE;
    }

    /** The texts in this machine's default locale. */
    public ADSResourceBundle getBundle() {
        return getBundle(Locale.getDefault());
    }

    public ADSResourceBundle getBundle(Locale locale) {
        String baseName = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "RESOURCE_BUNDLE_NAME");
        ResourceBundle texts = null;
        if (baseName != null && !baseName.isEmpty()) {
            try {
                texts = ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
            } catch (MissingResourceException e) {
                texts = null;
            }
        }
        return new ADSResourceBundle(texts);
    }
}
