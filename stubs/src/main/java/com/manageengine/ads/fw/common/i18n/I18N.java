// Stand-in for the maker's product framework (I18N): no registry serves it.
package com.manageengine.ads.fw.common.i18n;

import org.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Hands out the product's texts from the class path's resource bundles: the server texts under the default base
 * name, the browser's texts under the JS base name. Without a base name, or without a bundle of that name, each
 * key is its own text.
 */
public class I18N {
    private volatile String defaultBaseName;
    private volatile String defaultJSBaseName;

    public void setDefaultBaseName(String baseName) {
        this.defaultBaseName = baseName;
    }

    public void setDefaultJSBaseName(String baseName) throws Exception {
        this.defaultJSBaseName = baseName;
    }

    /** The texts in this machine's default locale. */
    public ADSResourceBundle getBundle() {
        return getBundle(Locale.getDefault());
    }

    public ADSResourceBundle getBundle(Locale locale) {
        return new ADSResourceBundle(load(defaultBaseName, locale));
    }

    /** The texts in the request's language (the signed-in user's choice, else the browser's). */
    public ADSResourceBundle getBundle(HttpServletRequest request) {
        return getBundle(I18NUtil.getLocale(request));
    }

    /** The texts in the user's chosen language. */
    public ADSResourceBundle getBundle(Long userId) {
        return getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
    }

    /** The browser's texts of the bundle {@code baseName} as a JSON object's text (key to text); "{}" without one. */
    public String getJSBundle(String baseName, Locale locale) {
        JSONObject texts = new JSONObject();
        ResourceBundle rb = load(baseName, locale);
        if (rb != null) {
            for (Enumeration<String> keys = rb.getKeys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                texts.put(key, rb.getString(key));
            }
        }
        return texts.toString();
    }

    /** The browser's texts (JS base name) in the request's language. */
    public String getJSBundle(HttpServletRequest request) {
        return getJSBundle(defaultJSBaseName, I18NUtil.getLocale(request));
    }

    private static ResourceBundle load(String baseName, Locale locale) {
        if (baseName == null || baseName.isEmpty()) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
