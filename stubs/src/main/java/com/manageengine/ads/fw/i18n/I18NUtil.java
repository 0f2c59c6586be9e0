// Stand-in for the maker's product framework (I18NUtil): no registry serves it.
package com.manageengine.ads.fw.i18n;

import java.util.Locale;

/** Users' locales. The DAE keeps no per-user locale settings, so every user has this machine's default locale. */
public final class I18NUtil {
    private I18NUtil() {
    }

    public static Locale getLocale(Long userId) {
        return Locale.getDefault();
    }
}
