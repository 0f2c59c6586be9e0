/*
 * Immutable pair of an indicator kind and its value, usable as a map or set key and in serialized
 * form.
 */
package com.zoho.za.dae.threat.constants;

import java.io.Serializable;
import java.util.Objects;

/** One threat indicator: its kind and its value (an IP, an IP range "a-b", a domain or a URL). */
public class ThreatSourceValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ThreatFeedType threatFeedType;
    public final String threatValue;

    public ThreatSourceValue(ThreatFeedType threatFeedType, String threatValue) {
        this.threatFeedType = threatFeedType;
        this.threatValue = threatValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreatSourceValue)) {
            return false;
        }
        ThreatSourceValue other = (ThreatSourceValue) o;
        // Kinds compare as enum constants; a null value equals only another null value, and
        // hashCode uses the same two fields.
        return threatFeedType == other.threatFeedType && Objects.equals(threatValue, other.threatValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threatFeedType, threatValue);
    }

    @Override
    public String toString() {
        // Kind and value joined by a colon, as IP:10.0.0.1.
        return threatFeedType + ":" + threatValue;
    }
}
