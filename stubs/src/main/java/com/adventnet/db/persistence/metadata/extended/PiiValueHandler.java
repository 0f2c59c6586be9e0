// Stand-in for the maker's persistence framework (PiiValueHandler): no registry serves it.
package com.adventnet.db.persistence.metadata.extended;

/**
 * Masks personal data for display. Mask types: NONE (unchanged), FULL/ALL (every character), otherwise a partial mask
 * that keeps the first {@code offset} characters (default 2) and masks the rest.
 */
public class PiiValueHandler {
    public Object getMaskedValue(Object value, String maskType, Object offset) {
        if (value == null || maskType == null || "NONE".equalsIgnoreCase(maskType)) {
            return value;
        }
        String s = value.toString();
        int keep = 0;
        if (!"FULL".equalsIgnoreCase(maskType) && !"ALL".equalsIgnoreCase(maskType)) {
            keep = 2;
            if (offset != null && !offset.toString().isBlank()) {
                try {
                    keep = Integer.parseInt(offset.toString().trim());
                } catch (NumberFormatException ignored) {
                    // keep the default
                }
            }
        }
        keep = Math.max(0, Math.min(keep, s.length()));
        return s.substring(0, keep) + "*".repeat(s.length() - keep);
    }
}
