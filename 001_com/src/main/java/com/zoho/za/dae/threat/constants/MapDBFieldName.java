package com.zoho.za.dae.threat.constants;

/** The maps of the secondary (MapDB) log store: per-source fields of the logs waiting for a threat check, by document id. */
public enum MapDBFieldName {
    /**
     * Renaming or reordering constants changes name() and ordinal(), which stored maps may key on.
     */
    IP_FIELDS,
    DOMAIN_FIELDS,
    URL_FIELDS,
    IP_FIELD,
    DOMAIN_FIELD,
    URL_FIELD,
    TIME,
    MESSAGE,
    SOURCE
}
