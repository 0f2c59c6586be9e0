// Stand-in for the maker's app server (Service): no registry serves it.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/**
 * A service the host runs (see {@link com.adventnet.mfw.Starter}): at startup {@code create} then {@code start},
 * in the order of the services file; at shutdown {@code stop} then {@code destroy}, in reverse order.
 */
public interface Service {
    /** Called once before {@link #start}; the DataObject is empty (the services file carries no configuration). */
    void create(DataObject serviceConfig) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
