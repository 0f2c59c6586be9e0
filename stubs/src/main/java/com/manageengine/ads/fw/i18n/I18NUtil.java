// Stand-in for the maker's product framework (I18NUtil): no registry serves it.
package com.manageengine.ads.fw.i18n;

import java.util.Locale;

/** Users' locales: the user's chosen language (see the common.i18n I18NUtil), else this machine's default. */
public final class I18NUtil {
    private I18NUtil() {
    }

    public static Locale getLocale(Long userId) {
        return com.manageengine.ads.fw.common.i18n.I18NUtil.getLocale(
                com.manageengine.ads.fw.common.i18n.I18NUtil.getLocaleId(userId));
    }
}
