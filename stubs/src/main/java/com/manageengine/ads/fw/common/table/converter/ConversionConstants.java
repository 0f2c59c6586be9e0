// Stand-in for the maker's product framework (ConversionConstants): no registry serves it.
package com.manageengine.ads.fw.common.table.converter;

/** Keys of the additional arguments a transformer receives with each value. */
public final class ConversionConstants {
    /** The transformer's default arguments (TransformerDataCollector). */
    public static final String DEFAULT_ARGS = "DEFAULT_ARGS";
    /** The client's Locale. */
    public static final String LOCALE = "conversionLocale";
    /** The client's TimeZone. */
    public static final String TIME_ZONE = "conversionTimeZone";
    /** The client's date format pattern. */
    public static final String DATE_FORMAT = "conversionDateFormat";

    private ConversionConstants() {
    }
}
