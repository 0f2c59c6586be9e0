// Stand-in for the maker's usage-tracking library (ZCDataHandler): no registry serves it.
package com.me.tools.zcutil;

/** Gathers the product's usage data; {@link METrack} calls it periodically, and it records via METrack.updateRecord. */
public interface ZCDataHandler {

    void uploadData();
}
