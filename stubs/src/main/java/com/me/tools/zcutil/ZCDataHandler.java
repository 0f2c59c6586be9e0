// Stand-in for the maker's usage-tracking library (ZCDataHandler): no registry serves it.
package com.me.tools.zcutil;

import java.util.Properties;

/** Gathers the product's usage data; {@link METrack} calls it periodically, and it records via METrack.updateRecord. */
public interface ZCDataHandler {

    void uploadData();

    /** The installation's details (deployment, DID, country, version), kept by METrack as the record InstallationDetails. */
    Properties getInstallationDetails();
}
