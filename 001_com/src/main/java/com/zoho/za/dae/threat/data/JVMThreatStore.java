/*
 * Keeps threat data in two in-memory caches from the base class, named sorted maps of long to long
 * and named string sets, and saves them with Kryo into the same storage directory used for
 * data-store trees. Files whose names do not match the data-store pattern belong to this store, so
 * loading and old-file cleanup filter with the negated pattern. Each non-empty map is written to a
 * file ending "_MAP_" plus millis, and each non-empty set to one ending "_SET_" plus millis. Sets
 * whose name contains URL or DOMAIN are written as Base64 of their UTF-8 bytes and decoded on
 * load. The modified flag, load flag and retry count are static, so all instances share them.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for threat store data persistence and retrieval
 * <p>
 * Uses Java Virtual Machine's memory
 */
public class JVMThreatStore extends AbstractThreatStore<String, Long> {
    private static final Logger LOGGER = Logger.getLogger(JVMThreatStore.class.getName());

    /**
     * Static, so a change through any instance marks the data of every instance as needing a save;
     * set by all the add, put, remove and whitelisting hooks.
     */
    private static AtomicBoolean isThreatDataModified = new AtomicBoolean(false);
    /**
     * Static: once any instance has loaded the files, later opens skip loading until unloadLocked
     * clears it.
     */
    private static AtomicBoolean isPersistedDataLoaded = new AtomicBoolean(false);
    /**
     * Shared retry budget for onPersist; reset to 3 after a successful save or an unload.
     */
    private static int persistRetryAttemptsLeft = 3;

    public JVMThreatStore(){
        super();
        // Unlike the data store, nothing is loaded here; reading happens in onOpenLocked.
        isLockRequired = false;
    }

    @Override
    public boolean isOpenLocked() {
        return true;
    }

    @Override
    public NavigableMap<Long, Long> getMapLocked(String treeName) {
        // Gives a new empty TreeMap for any name; the name is not used.
        return new TreeMap<>();
    }

    @Override
    public Set<String> getSetLocked(String treeName) {
        // Gives a new empty HashSet for any name; the name is not used.
        return new HashSet<>();
    }

    @Override
    public void onOpenLocked(boolean create) {
        if(!isPersistedDataLoaded.get()) {
            HashMap<String, NavigableMap<Long, Long>> mapCache = getMapCache();
            HashMap<String, Set<String>> setCache = getSetCache();
            Kryo kryo = getKryo();
            LOGGER.log(Level.INFO, "Loading persisted ThreatStore data"); //No I18N
            File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
            // Selects every file in the directory that does not match the data-store name pattern.
            File[] persistedFiles = kryoPersistDir.listFiles((dir, name) -> !name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"));
            for(File file : persistedFiles) {
                // For "T_MAP_123" this gives "T_MAP", and the next line gives tree name "T".
                String fileName = file.getName().substring(0, file.getName().lastIndexOf('_')); //removing persisted timestamp
                String treeName = fileName.substring(0, fileName.lastIndexOf('_')); //removing _SET or _MAP appended in treeName
                HashSet<String> tempSet = null;
                // Decided by tree name, matching the encoding rule in onPersist, so an encoded set
                // is always decoded.
                boolean isDecodingRequired = treeName.contains("URL") || treeName.contains("DOMAIN");

                try(Input input = new Input(new FileInputStream(file))) {
                    // A tree already in the cache is not replaced, so only the first file listed
                    // for a name is read.
                    if(fileName.endsWith("MAP") && !mapCache.containsKey(treeName)) { //No I18N
                        mapCache.put(treeName , kryo.readObject(input, TreeMap.class));
                    } else if(fileName.endsWith("SET") && !setCache.containsKey(treeName)) { //No I18N
                        if(isDecodingRequired) {
                            // Read into a temporary set and decoded after the input is closed.
                            tempSet = kryo.readObject(input, HashSet.class);
                        } else {
                            setCache.put(treeName , kryo.readObject(input, HashSet.class));
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception when Loading persisted ThreatStore data. File: "+file+". Info: "+ e.getMessage()); //No I18N
                }
                //decoding set
                if(isDecodingRequired && tempSet != null) {
                    HashSet<String> decodedSet = new HashSet<>();
                    tempSet.forEach((value) -> {
                        try {
                            // Each value is Base64 decoded and turned into a UTF-8 string,
                            // reversing the encoding in onPersist.
                            decodedSet.add(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            // A value that fails to decode is logged and left out; the rest of the
                            // set is still loaded.
                            LOGGER.log(Level.SEVERE, "Exception when loading persisted ThreatStore data. Info : " + e.getMessage() + " Cause: " + (e.getCause() != null ? e.getCause().getMessage() : null));
                        }
                    });
                    // Stored even when some values were dropped, so the tree is present with those
                    // values missing.
                    setCache.put(treeName , decodedSet);
                }
            }
            isPersistedDataLoaded.set(true);
            LOGGER.log(Level.INFO, "Loaded persisted ThreatStore data"); //No I18N
        }
    }

    /**
     * Builds a new Kryo instance on each call; TreeMap and HashSet are registered here because the
     * caches hold them.
     */
    private Kryo getKryo() {
        Kryo kryo = new Kryo();
        kryo.register(HashMap.class);
        kryo.register(TreeMap.class);
        kryo.register(HashSet.class);
        kryo.register(JSONArray.class);
        kryo.register(ArrayList.class);
        kryo.register(JSONObject.class);
        return kryo;
    }

    @Override
    public void onRemovedLocked() {
        isThreatDataModified.set(true);
    }

    @Override
    public void onCommitLocked() {
        //NOOP
    }

    @Override
    public void onCloseLocked() {
        onPersist();
    }

    @Override
    public void onPersist() {
        Kryo kryo = getKryo();
        HashMap<String, NavigableMap<Long, Long>> mapCache = getMapCache();
        HashMap<String, Set<String>> setCache = getSetCache();
        if(isThreatDataModified.get()) {
            boolean[] isUpdateSuccessful = {true};
            File kryoPersistDir = ThreatConfigInfo.getKryoStoragePathFile();
            boolean oldVersionExists = false;
            // Taken before any write, so the array holds only the previous save's files.
            File[] oldVersionFiles = kryoPersistDir.listFiles((dir, name) -> !name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"));//No I18N
            if(oldVersionFiles.length > 0) {
                oldVersionExists = true;
            }
            //persist map cache
            Iterator<String> mapCacheItr = mapCache.keySet().iterator();
            while(mapCacheItr.hasNext()) {
                String tree = mapCacheItr.next();
                // Empty maps are not written; once a save succeeds, an emptied map has no file and
                // is absent after the next load.
                if(mapCache.get(tree).size() > 0) {
                    String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree + "_MAP_" + System.currentTimeMillis();
                    try(Output output = new Output(new FileOutputStream(outputFile))) {
                        kryo.writeObject(output, mapCache.get(tree));
                        LOGGER.log(Level.INFO, "Persisted tree: " + tree); //No I18N
                    } catch (Exception e) {
                        isUpdateSuccessful[0] = false;
                        LOGGER.log(Level.SEVERE, "Exception occurred when persisting tree: " + tree + ".Info: " + e.getMessage()); //No I18N
                    }
                }
            }
            //persist set cache
            Iterator<String> setCacheItr = setCache.keySet().iterator();
            while(setCacheItr.hasNext()) {
                String tree = setCacheItr.next();
                if(setCache.get(tree).size() > 0) {
                    // For tree "T" saved at millis 123 the file is "T_SET_123".
                    String outputFile = ThreatConstants.KRYO_BASE_DIR + File.separator + tree + "_SET_" + System.currentTimeMillis(); //No I18N
                    boolean isEncodingRequired = tree.contains("URL") || tree.contains("DOMAIN");
                    // Filled only when encoding is needed; otherwise the cached set is written as
                    // it is.
                    Set<String> tempSet = new HashSet<>();
                    //encoding set
                    if(isEncodingRequired) {
                        setCache.get(tree).forEach((value) -> {
                            // Base64 output contains no characters that could clash with the
                            // string format Kryo writes.
                            tempSet.add(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
                        });
                    }
                    try(Output output = new Output(new FileOutputStream(outputFile))) {
                        if(isEncodingRequired) {
                            kryo.writeObject(output, tempSet);
                        } else {
                            kryo.writeObject(output, setCache.get(tree));
                        }
                        LOGGER.log(Level.INFO, "Persisted tree: " + tree); //No I18N
                    } catch (Exception e) {
                        isUpdateSuccessful[0] = false;
                        LOGGER.log(Level.SEVERE, "Exception occurred when persisting tree: " + tree + ".Info: " + e.getMessage()); //No I18N
                    }
                }
            }
            // Old files are deleted only when every map and set was written, so a failed save
            // leaves the previous set of files whole.
            if(isUpdateSuccessful[0]) {
                if(oldVersionExists) {
                    for(File oldVersionFile : oldVersionFiles) {
                        oldVersionFile.delete();
                    }
                }
                persistRetryAttemptsLeft = 3;
                isThreatDataModified.set(false);
            } else {
                // New files are the non-matching files now present minus the old ones; they are
                // deleted so a partial save is not loaded later.
                Set<File> allFiles = new HashSet<>(Arrays.asList(kryoPersistDir.listFiles((dir, name) -> !name.matches("TA_\\d+_\\d+___(IP|URL|!IP_RANGE)_\\d+"))));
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

    @Override
    public void onAdd() {
        isThreatDataModified.set(true);
    }

    @Override
    public void onPut() {
        isThreatDataModified.set(true);
    }

    @Override
    public void onRemoveTreeLocked() {
        isThreatDataModified.set(true);
    }

    @Override
    public void onAddWhitelistingSource() {
        isThreatDataModified.set(true);
    }

    @Override
    public void onRemoveWhitelistingSource() {
        isThreatDataModified.set(true);
    }

    @Override
    void unloadLocked() {
        if(isThreatDataModified.get()) {
            onPersist();
        }
        // Clearing the load flag below makes the next open read the files again.
        getSetCache().clear();
        getMapCache().clear();
        isPersistedDataLoaded.set(false);
        persistRetryAttemptsLeft = 3;
        isThreatDataModified.set(false);
    }
}
