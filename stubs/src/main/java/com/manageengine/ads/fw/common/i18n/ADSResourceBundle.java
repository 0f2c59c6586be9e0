// Stand-in for the maker's product framework (ADSResourceBundle): no registry serves it.
package com.manageengine.ads.fw.common.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/** The product's texts: a key's text from the product's bundle when it has one, else the key itself. */
public class ADSResourceBundle extends ResourceBundle {
    private final ResourceBundle texts;

    /** {@code texts} may be null: then every key is its own text. */
    public ADSResourceBundle(ResourceBundle texts) {
        this.texts = texts;
    }

    @Override
    protected Object handleGetObject(String key) {
        return texts != null && texts.containsKey(key) ? texts.getObject(key) : key;
    }

    @Override
    public Enumeration<String> getKeys() {
        return texts != null ? texts.getKeys() : Collections.emptyEnumeration();
    }
}
