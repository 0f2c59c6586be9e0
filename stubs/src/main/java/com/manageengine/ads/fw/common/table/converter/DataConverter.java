// Stand-in for the maker's product framework (DataConverter): no registry serves it.
package com.manageengine.ads.fw.common.table.converter;

import java.util.Map;

/** Turns one cell's value into its display value; T is the column type. */
public interface DataConverter<T, R> {
    /** {@code data} is the whole row; {@code additionalArgs} holds the ConversionConstants keys. */
    R transform(Object value, Map<T, Object> data, Map<Object, Object> additionalArgs);

    /** The columns (names) the transformation reads besides its own, or null. */
    Object[] getArguments();
}
