/*
 * Runs the queued actions of the built-in feed server and loads its feed files into the threat
 * store. The action service calls run(), which takes actions from the priority queue one at a time
 * until the queue is empty, then removes this executor from ThreatActionExecutorServiceAPI.
 * startAction only adds to the queue, and stop and stopAction clear it. CreatorPollAction turns
 * subnet lines into numeric low–high ranges and adds every other line as it is.
 */
package com.zoho.za.dae.threat.action.creator;

import com.zoho.za.dae.threat.action.ThreatAction;
import com.zoho.za.dae.threat.action.ThreatActionExecutor;
import com.zoho.za.dae.threat.action.ThreatActionExecutorServiceAPI;
import com.zoho.za.dae.threat.action.ThreatActionPriority;
import com.zoho.za.dae.threat.constants.MapName;
import com.zoho.za.dae.threat.constants.ThreatConstants;
import com.zoho.za.dae.threat.constants.creator.CreatorConstants;
import com.zoho.za.dae.threat.data.ThreatStore;
import com.zoho.za.dae.threat.util.ThreatUtil;
import com.zoho.za.dae.utils.SubnetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executor of the built-in ("creator") feeds, server {@link ThreatConstants#DEFAULT_SERVER_ID}: its poll action
 * loads the feed files {@link CreatorConstants#FILE_NAME} of the threat folder's "creator" folder into that
 * server's trees.
 */
public class CreatorActionExecutor extends ThreatActionExecutor {

    public CreatorActionExecutor(long serverId, ReentrantLock serverActionsLock) {
        super(serverId, serverActionsLock);
    }

    @Override
    public void run() {
        ThreatAction threatAction = serverActions.poll();
        while (threatAction != null) {
            threatAction.run();
            // The interrupt check, the next poll and the removal on an empty queue happen together
            // under the server's lock, so no other holder of that lock runs between finding the
            // queue empty and removing the executor.
            serverActionsLock.lock();
            try {
                // An interrupt (see stop) ends the loop after the running action; any actions
                // still queued stay in the queue.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                threatAction = serverActions.poll();
                if (threatAction == null) {
                    ThreatActionExecutorServiceAPI.removeServerActionExecutor(serverId);
                }
            } finally {
                serverActionsLock.unlock();
            }
        }
    }

    @Override
    public void startAction(ThreatAction threatAction) {
        serverActions.add(threatAction);
    }

    @Override
    public boolean stop() {
        // Queued actions are dropped, not interrupted; true tells the caller to interrupt the
        // running action too.
        serverActions.clear();
        return true;
    }

    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority) {
        // Only POLL is stoppable here, and it clears the whole queue; any other priority leaves
        // the queue as it is and returns false.
        if (threatActionPriority == ThreatActionPriority.POLL) {
            serverActions.clear();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopAction(ThreatActionPriority threatActionPriority, Object actionIdentifier) {
        // The identifier plays no part: a stop by identifier clears exactly as a stop by priority.
        return stopAction(threatActionPriority);
    }

    public static class CreatorPollAction extends ThreatAction {
        private static final Logger LOGGER = Logger.getLogger(CreatorPollAction.class.getName());

        public CreatorPollAction() {
            super(ThreatActionPriority.POLL.ordinal());
        }

        @Override
        public void run() {
            File folder = new File(ThreatConstants.THREAT_BASE_DIR, "creator");
            for (String fileName : CreatorConstants.FILE_NAME) {
                File file = new File(folder, fileName);
                if (!file.isFile()) {
                    continue;
                }
                MapName type = ThreatUtil.getFileType(fileName);
                String treeName = ThreatStore.getCreatorTaxiiTreeName(ThreatConstants.DEFAULT_SERVER_ID, type);
                try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Checked before each line, so an interrupt stops the load mid-file; the
                        // return leaves the rest of this file and the later files unread, and the
                        // try closes the reader.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        if (type == MapName.IP_RANGE) {
                            SubnetUtils subnetUtils = new SubnetUtils(line);
                            subnetUtils.setInclusiveHostCount(true);
                            SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                            ThreatStore.getThreatStore().put(treeName, subnetInfo.asInteger(subnetInfo.getLowAddress()), subnetInfo.asInteger(subnetInfo.getHighAddress()));
                        } else {
                            ThreatStore.getThreatStore().add(treeName, line);
                        }
                    }
                    LOGGER.log(Level.INFO, "Loaded built-in threat feed {0}", fileName);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Failed to load built-in threat feed " + fileName, e);
                }
            }
        }
    }
}
