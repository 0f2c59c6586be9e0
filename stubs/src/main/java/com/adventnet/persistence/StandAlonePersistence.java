// Stand-in for the maker's persistence framework (StandAlonePersistence): no registry serves it.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

/** Persistence for a stand-alone tool: opens the configured database, and closes its connections. */
public class StandAlonePersistence {
    public void startServer() throws Exception {
        RelationalAPI.getInstance().getConnection().close();
    }

    public void stopDB() throws Exception {
        RelationalAPI.getInstance().closeConnections();
    }
}
