package com.zoho.za.dae.threat.data;

/**
 * Data store.
 */
public interface DataStore extends Store, DataMap {

	/**
	 * Creates DataStore object from provided class name if needed
	 * @param createNew Optional, To determine if new instance should be created or not.
	 * @return DataStore object(Singleton)
	 */
	static DataStore getDataStore(boolean... createNew) {
	    // Delegates, so both entry points share one singleton.
	    return AbstractDataStore.getDataStore(createNew);
	}
}
