/*
 * Keeps named trees of threat data in memory through the base class's tree cache and writes each
 * tree to disk with Kryo, one file per tree with a millisecond timestamp appended to its name.
 * Puts and tree removals set a modified flag, and onPersist writes only while that flag is set.
 * Files from the previous save are deleted only after every tree has been written; if any write
 * fails, the new files are deleted instead and the save is retried. onOpenLocked reads the saved
 * files back once, and unloadLocked saves pending changes before emptying the cache.
 */
package com.zoho.za.dae.threat.data;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.zoho.za.dae.threat.config.ThreatConfigInfo;
import com.zoho.za.dae.threat.constants.ThreatConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for data store data persistence and retrieval
 * <p>
 * Uses Java Virtual Machine's memory
 */
public class JVMDataStore extends AbstractDataStore {
	private static final Logger LOGGER = Logger.getLogger(JVMDataStore.class.getName());

	/**
	 * Set by onPut and onRemoveTreeLocked; cleared only after a fully successful persist or by
	 * unloadLocked.
	 */
	private AtomicBoolean isDataStoreModified = new AtomicBoolean(false);
	/**
	 * Lets onOpenLocked read the files only once; unloadLocked clears it so the next open reads
	 * from disk again.
	 */
	private AtomicBoolean isPersistedDataLoaded = new AtomicBoolean(false);

	/**
	 * Save attempts left in the current failure run; reset to 3 on success or unload.
	 */
	private int persistRetryAttemptsLeft = 3;

	public JVMDataStore() {
		super();
		isLockRequired = false;
		// Opens the store during construction with create set to true, so saved trees are read in
		// before first use.
		onOpen(true);
	}

	/**
	 * Builds a new Kryo instance on each call and registers the collection and JSON classes the
	 * trees are written with.
	 */
	private Kryo getKryo() {
		Kryo kryo = new Kryo();
		kryo.register(HashMap.class);
		kryo.register(JSONArray.class);
		kryo.register(ArrayList.class);
		kryo.register(JSONObject.class);
		return kryo;
	}

	@Override
	public void onPersist() {
		Kryo kryo = getKryo();
		HashMap<String, NavigableMap<?, ?>> trees = getTrees();
		if(isDataStoreModified.get()) {
			// A one-element array so the lambda below can record a failure.
			boolean[] isUpdateSuccessful = {true};
			File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
			boolean oldVersionExists = false;
			File[] oldVersionFiles = null;
			try {
				// Listed before any new file is written, so this array holds only the previous
				// save's files and never the ones about to be created.
				oldVersionFiles = kryoPersistDir.listFiles((dir, name) -> name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"));
				if(oldVersionFiles.length > 0) {
					oldVersionExists = true;
				}
				trees.keySet().forEach(tree -> {
					// The name is the tree name, '_' and the current millis; onOpenLocked gets the
					// tree name back by cutting at the last '_'.
					String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree+ "_" + System.currentTimeMillis();
					try(Output output = new Output(new FileOutputStream(outputFile))) {
						kryo.writeObject(output, trees.get(tree)); //No I18N
						LOGGER.log(Level.INFO, "Persisted tree: "+tree); //No I18N
					} catch(Exception e) {
						isUpdateSuccessful[0] = false;
						LOGGER.log(Level.SEVERE, "Exception occurred when persisting tree: "+tree+".Info: " +e.getMessage()); //No I18N
					}
				});
			} catch (Exception e) {
				isUpdateSuccessful[0] = false;
				LOGGER.log(Level.SEVERE, "Exception in persistDataStore. Info : "+e.getMessage()); //No I18N
			} finally {
				// Old files are deleted only when every tree was written, so a failed save still
				// leaves the previous complete set on disk.
				if(isUpdateSuccessful[0]) {
					if(oldVersionExists) {
						for(File oldVersionFile : oldVersionFiles) {
							oldVersionFile.delete();
						}
					}
					persistRetryAttemptsLeft = 3;
					isDataStoreModified.set(false);
				} else {
					// New files are the matching files now present minus the old ones; they are
					// deleted so a partial save is not loaded later.
					Set<File> allFiles = new HashSet<>(Arrays.asList(kryoPersistDir.listFiles((dir, name) -> name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"))));
					allFiles.removeAll(Arrays.asList(oldVersionFiles));
					allFiles.forEach(file -> {
						file.delete();
					});
					// Starting from 3, failures leave 2 and 1 and retry each time; a third failure
					// leaves 0 and stops.
					persistRetryAttemptsLeft--;
					if(persistRetryAttemptsLeft > 0) {
						onPersist();
					}
				}
			}
		}
	}

	@Override
	protected NavigableMap<?, ThreatSourceData> getTreeLocked(String treeName) {
		return treeName.contains("IP") ? new TreeMap<>() : new TreeMap<>();
	}

	@Override
	public boolean isOpenLocked() {
		return true;
	}

	@Override
	public void removeTreeLocked(String treeName) {
		// Returning null from computeIfPresent removes the entry after its map has been cleared.
		getTrees().computeIfPresent(treeName, (key , value)-> {
			value.clear();
			return null;
		});
	}

	@Override
	public void onOpenLocked(boolean create) {
		if(!isPersistedDataLoaded.get()) {
			Kryo kryo = getKryo();
			HashMap<String, NavigableMap<?, ?>> trees = getTrees();
			LOGGER.log(Level.SEVERE, "Loading persisted DataStore data"); //No I18N
			File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
			File[] persistedFiles = kryoPersistDir.listFiles((dir, name) -> name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"));
			for(File file : persistedFiles) {
				try(Input input = new Input(new FileInputStream(file))) {

					// A file named "T_123" gives tree name "T".
					String treeName = file.getName().substring(0 , file.getName().lastIndexOf('_'));
					// When several files share a tree name, only the first one listed is read;
					// listFiles gives no fixed order.
					if(!trees.containsKey(treeName)) {
						trees.put(treeName , kryo.readObject(input, TreeMap.class));
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception when Loading persisted DataStore data. File: "+file+". Info: "+ e.getMessage()); //No I18N
				}
			}
			isPersistedDataLoaded.set(true);
			LOGGER.log(Level.INFO, "Loaded persisted DataStore data"); //No I18N
		}
	}

	@Override
	public void onCloseLocked() {
		onPersist();
	}

	@Override
	protected void onRemoveTreeLocked() {
		isDataStoreModified.set(true);
	}

	@Override
	protected void onPut() {
		isDataStoreModified.set(true);
	}

	@Override
	protected void onCommitLocked() {
		//NOOP
	}

	@Override
	void unloadLocked() {
		if(isDataStoreModified.get()) {
			onPersist();
		}
		// Each map is emptied before the cache itself is cleared.
		getTrees().values().forEach(map -> map.clear());
		getTrees().clear();
		isPersistedDataLoaded.set(false);
		persistRetryAttemptsLeft = 3;
		isDataStoreModified.set(false);
	}
}
