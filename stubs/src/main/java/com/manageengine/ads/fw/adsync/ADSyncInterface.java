// Stand-in for the maker's product framework (ADSyncInterface): no registry serves it.
package com.manageengine.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The receiver of an AD synchronisation ({@link ADSyncHandler#synchronizeData}). Calls, in order:
 * initialize(domainName, objectTypes, isFullSync) once; per object type initialize(type, isFullSync, filter,
 * attributes), which answers the LDAP filter to use, then addRow(object) per object and, after a full sync,
 * handleDeletedObjects(type), then waitForCompletion(type); finally postNativeUpdation and waitForCompletion().
 * handleError(ERROR_MESSAGE) answers whether to go on; isCompleted() true stops the sync early.
 */
public interface ADSyncInterface {
    void initialize(String domainName, ArrayList objectTypes, boolean isFullSync);

    String initialize(String objectType, boolean isFullSync, String searchFilter, ArrayList objectAttributes);

    /** One directory object: attribute name to an ArrayList of its values as text. */
    void addRow(Properties object);

    /** After a full sync of the type: the objects of the type not delivered are gone from the directory. */
    void handleDeletedObjects(String objectType);

    void updateOtherObjects(Properties objects);

    void postNativeUpdation(Hashtable updates);

    boolean handleError(Properties error);

    boolean isCompleted();

    boolean waitForCompletion(String objectType);

    void waitForCompletion();
}
