/*
 * Provides a byte-array message queue that holds two in-memory ring buffers and spills to disk
 * when memory fills. Producers write to the live store. When it is full, the whole buffer is
 * detached and passed through a one-slot overflow queue to a writer thread, which dumps it to a
 * file and queues the file path. A reader thread takes queued files in priority order and loads
 * each into the dead store once that store is empty. Consumers read the dead store before the live
 * one, and shutdown writes whatever is still in memory back to disk.
 */
package com.zoho.za.commons.persistence.queue;

import com.zoho.za.commons.executors.queue.priority.PriorityQueueEntry;
import com.zoho.za.commons.utils.Priority;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ByteMessenger implements Messenger<byte[]> {

    /**
     * Held by storeMessage for its whole write, so only one producer at a time touches the live
     * store's tail or swaps its buffer.
     */
    private final Lock inLock = new ReentrantLock();
    /**
     * Held by consumers while reading and by anyone signalling waitCondn; storeMessage takes it
     * briefly around blockRead so a read already in progress finishes before the live buffer is
     * detached.
     */
    private final Lock outLock = new ReentrantLock();
    /**
     * Ring buffer that producers fill; when it is full its contents are moved out by copyAndReset
     * and handed to the overflow queue.
     */
    private final ByteStore liveByteStore;
    /**
     * Ring buffer refilled from disk files by DiskToMemoryLoader; getAvailableData drains it
     * before the live store.
     */
    private final ByteStore deadByteStore;
    /**
     * Shared with both loader threads; once set, storeMessage and getMessage return at once and
     * the loader loops stop after their current step.
     */
    private final AtomicBoolean stop_messenger = new AtomicBoolean(false);
    /**
     * Counts consumers parked on waitCondn, so producers only signal when someone is actually
     * waiting.
     */
    private final AtomicInteger main_waitingRequest = new AtomicInteger(0);
    private final ExecutorService memoryToDiskService;
    private final String overflowFileName;
    private final String newMemFileName;
    private final ExecutorService diskToMemService;
    private final ScheduledExecutorService wakeupService;
    private final DiskToMemoryLoader diskData;
    /**
     * Capacity one: put blocks the producer while an earlier spilled buffer has not yet been taken
     * by MemoryToDiskLoader, so at most one detached buffer waits here.
     */
    private final BlockingQueue<ByteStore> overflowQueue;
    /**
     * File paths waiting to be loaded; filled by the constructor scan and by MemoryToDiskLoader,
     * drained by DiskToMemoryLoader.
     */
    private final PriorityBlockingQueue<PriorityQueueEntry<String>> diskFiles;
    private static final Logger LOGGER = Logger.getLogger(ByteMessenger.class.getName());
    /**
     * Consumers await here when both stores are empty; storeMessage, the disk loader and shutdown
     * signal it.
     */
    private final Condition waitCondn = outLock.newCondition();

    /**
     * Builds both stores with the same slot limit and byte cap and starts the writer thread. It
     * then queues dump files found in fileDir, and only afterwards starts the reader thread, so
     * files left on disk are in the queue before its first take.
     */
    public ByteMessenger(String fileDir, String fileName, int limit, long size) {

        LOGGER.log(Level.FINE, "Started initializing the messenger");

        liveByteStore = new ByteStore(limit, size).init();
        deadByteStore = new ByteStore(limit, size).init();
        overflowFileName = Objects.requireNonNull(fileDir + File.separator + fileName);
        newMemFileName = Objects.requireNonNull(fileDir + File.separator + "MEMORYDUMP.dmp");
        diskFiles = new PriorityBlockingQueue<>();
        overflowQueue = new ArrayBlockingQueue<>(1);
        memoryToDiskService = Executors.newSingleThreadExecutor();
        diskToMemService = Executors.newSingleThreadExecutor();
        wakeupService = Executors.newSingleThreadScheduledExecutor();

        // The writer thread starts before any scan; it simply blocks on overflowQueue until a
        // producer hands it a buffer.
        memoryToDiskService.execute(new MemoryToDiskLoader(diskFiles, overflowQueue, stop_messenger));

        diskData = new DiskToMemoryLoader(diskFiles, stop_messenger, deadByteStore);

        String fileName_woext = QueueIO.getFileNamewithoutExtension(fileName);
        String file_ext = QueueIO.getFileExtension(fileName);

        // MEMORY.dmp is queued at HIGH and MEMORYDUMP.dmp at MEDIUM; the latter is the
        // newMemFileName path that commitAndClose writes the dead store to at shutdown.
        File oldMemFile = new File(fileDir, "MEMORY.dmp");
        checkAndAdd(oldMemFile, Priority.HIGH);

        File newMemFile = new File(newMemFileName);
        checkAndAdd(newMemFile, Priority.MEDIUM);

        // Files.walk descends into subdirectories too; each regular file that accept matches is
        // queued, at MEDIUM if its name starts with MEMORYDUMP_ and DEFAULT otherwise. An
        // IOException during the walk is only printed, and startup continues with whatever was
        // already queued.
        try (Stream<Path> paths = Files.walk(Paths.get(fileDir))) {
            paths.filter(path -> {

                        return Files.isRegularFile(path) && accept(path.toFile(), fileName_woext, file_ext);
                    }
            ).forEach(load -> {
                        File file = load.toFile();
                        if (file.getName().startsWith("MEMORYDUMP_")) {
                            addCachedFiles(file, Priority.MEDIUM);
                        } else {
                            addCachedFiles(file, Priority.DEFAULT);
                        }
                    }
            );

        } catch (IOException exp) {
            exp.printStackTrace();
        }

        diskToMemService.execute(diskData);
        // Every second, wakeup nudges the reader thread if it is parked waiting for the dead store
        // to drain; consumers never signal overFLowCondn themselves, so this polling is what lets
        // the next file load.
        wakeupService.scheduleAtFixedRate(() -> {
            diskData.wakeup();
        }, 1, 1, TimeUnit.SECONDS);

        LOGGER.log(Level.FINE, "Messenger initialization completed");
    }

    private void checkAndAdd(File file, Priority priority) {
        if (file.exists()) {
            addCachedFiles(file, priority);
        }
    }

    /**
     * Queues the absolute path with the given priority; any exception is printed and that file is
     * skipped.
     */
    private void addCachedFiles(File file, Priority priority) {
        try {
            LOGGER.log(Level.FINE, "Fond cached file from disk  {0}", file);
            PriorityQueueEntry<String> entry = new PriorityQueueEntry<>(file.getAbsolutePath(), priority);
            diskFiles.add(entry);
            LOGGER.log(Level.FINE, "Successfully added Cachedfile in queue  {0}", file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches names whose base starts with the configured base name or with MEMORYDUMP_, and whose
     * extension equals the configured one; when no extension is configured, only files without an
     * extension match.
     */
    private boolean accept(File file, String fileName_woext, String file_ext) {
        String fileName = file.getName();
        String localName = QueueIO.getFileNamewithoutExtension(fileName);
        String localextn = QueueIO.getFileExtension(fileName);
        if (localName.startsWith(fileName_woext) || localName.startsWith("MEMORYDUMP_")) {
            if (file_ext != null && !file_ext.isEmpty()) {
                return localextn.equals(file_ext);
            } else {
                return localextn == null || localextn.isEmpty();
            }
        }
        return false;
    }

    @Override
    public boolean storeMessage(byte[] data) {
        // Once shutdown has begun, messages are refused instead of stored.
        if (stop_messenger.get()) {
            return false;
        }
        try {
            boolean status;
            inLock.lock();
            try {
                // A failed store means either the byte cap would be exceeded or the tail slot is
                // still occupied, so the live buffer is spilled.
                if (!liveByteStore.store(data)) {

                    // Acquiring outLock waits for any consumer that is mid-read, and blockRead
                    // makes later take calls return null, so no consumer reads the buffer while it
                    // is being swapped.
                    outLock.lock();
                    try {
                        liveByteStore.blockRead();
                    } finally {
                        outLock.unlock();
                    }

                    LOGGER.log(Level.FINE, "Overload in live memory going to store data in disk");

                    try {
                        // Detaches the current array with its head, tail and byte count, and gives
                        // the live store a fresh empty array of the same length.
                        ByteStore tmp_byteStore = liveByteStore.copyAndReset();

                        // Blocks while the previous spill is still waiting, and inLock stays held,
                        // so other producers wait as well.
                        overflowQueue.put(tmp_byteStore);

                        // Retries into the empty buffer; this still fails if the message alone
                        // exceeds the byte cap, and false is then returned.
                        status = liveByteStore.store(data);
                    } finally {
                        // In finally so reads resume even when put is interrupted.
                        liveByteStore.allowRead();
                    }

                } else {

                    status = true;
                }

            } finally {
                inLock.unlock();
            }

            if (status) {

                // Signalling needs outLock held, as Condition requires; only one consumer is woken
                // because one message was added.
                outLock.lock();
                try {

                    if (main_waitingRequest.get() > 0) {
                        waitCondn.signal();
                    }
                } finally {
                    outLock.unlock();
                }
            }
            return status;

        } catch (Exception exp) {
            // Any exception, including interruption while waiting on the overflow queue, makes the
            // call return false.
            exp.printStackTrace();
            return false;
        }
    }

    @Override
    public byte[] getMessage() {

        // Returns null rather than a message once shutdown has begun.
        if (stop_messenger.get()) {
            return null;
        }

        try {
            byte[] data = null;
            outLock.lock();
            try {

                data = getAvailableData();

                // A consumer only parks when both stores look empty. While reads are merely
                // blocked during a buffer swap, the stores are not empty, so it loops re-reading
                // until allowRead is called.
                while (data == null) {
                    if (stop_messenger.get()) {
                        break;
                    }
                    if (isEmpty()) {
                        main_waitingRequest.incrementAndGet();

                        // await releases outLock while parked, so producers and the disk loader
                        // can take it to signal; a spurious wakeup only causes another read
                        // attempt.
                        waitCondn.await();

                        main_waitingRequest.decrementAndGet();

                    }
                    data = getAvailableData();
                }

            } finally {
                outLock.unlock();
            }
            return data;
        } catch (Exception exp) {
            // Interruption during await ends up here and yields null.
            return null;
        }

    }

    /**
     * Reads the dead store first and falls back to the live store; null means neither gave a
     * message.
     */
    private byte[] getAvailableData() {
        byte[] data;
        data = deadByteStore.take();
        if (data == null) {
            data = liveByteStore.take();
        }
        return data;
    }

    @Override
    public void shutdown() {
        
        LOGGER.log(Level.FINE, "Shutdow call initiated in ByteMessenger");

        // Set first, so new store and get calls return at once and the loader loops end after
        // their current step.
        stop_messenger.set(true);

        // Blocks further reloads into the dead store and writes any unread dead-store data to
        // newMemFileName, which the next constructor queues at MEDIUM.
        diskData.commitAndClose();

        outLock.lock();
        try {

            // Wakes every consumer parked in getMessage; each sees the stop flag and returns null.
            waitCondn.signalAll();

            if (!liveByteStore.isEmpty()) {
                QueueIO.dumpByteStore(overflowFileName, liveByteStore);
            }

        } finally {
            outLock.unlock();
        }

        // Any spilled buffer still in the overflow queue is written to disk the same way as the
        // live remainder.
        ByteStore store = null;
        while ((store = overflowQueue.poll()) != null) {
            QueueIO.dumpByteStore(overflowFileName, store);
        }

        // shutdownNow interrupts both loader threads, which may be blocked in take or await.
        memoryToDiskService.shutdownNow();

        diskToMemService.shutdownNow();

        wakeupService.shutdown();

        LOGGER.log(Level.FINE, "Shutdown call process completed in ByteMessenger");
    }

    /**
     * Background task that takes queued file paths in priority order, reads each into a ByteStore,
     * and installs its contents into the dead store once that store has been drained.
     */
    private class DiskToMemoryLoader implements Runnable {


        /**
         * Guards bulkReload and overFLowCondn, so commitAndClose cannot interleave with a reload
         * in progress.
         */
        private final Lock overFLowLock = new ReentrantLock();
        private final Condition overFLowCondn = overFLowLock.newCondition();
        /**
         * Counts how often the loader is parked on overFLowCondn; wakeup only signals when it is
         * above zero.
         */
        private final AtomicInteger disk_waitRequest = new AtomicInteger(0);

        private final PriorityBlockingQueue<PriorityQueueEntry<String>> files;
        private final AtomicBoolean stop_messenger;
        private final ByteStore deadByteStore;

        public DiskToMemoryLoader(PriorityBlockingQueue<PriorityQueueEntry<String>> files, AtomicBoolean stop_messenger, ByteStore deadByteStore) {

            this.files = files;
            this.deadByteStore = deadByteStore;
            this.stop_messenger = stop_messenger;
        }

        /**
         * Taking overFLowLock waits out any reload in progress; after blockBulkUpload, later
         * bulkReload calls return false, and the signal wakes a parked loader so it can see the
         * stop flag.
         */
        public void commitAndClose() {

            overFLowLock.lock();
            try {

                deadByteStore.blockBulkUpload();

                overFLowCondn.signalAll();

            } finally {
                overFLowLock.unlock();
            }

            if (!deadByteStore.isEmpty()) {
                QueueIO.dumpByteStoreWOTimeStamp(newMemFileName, deadByteStore);
            }
        }

        public void wakeup() {

            overFLowLock.lock();
            try {
                if (disk_waitRequest.get() > 0) {
                    overFLowCondn.signalAll();
                }

            } finally {
                overFLowLock.unlock();
            }
        }

        @Override
        public void run() {

            while (!stop_messenger.get()) {

                try {

                    // Blocks until a path is queued; shutdownNow's interrupt ends this wait
                    // through the catch block, and the loop then sees the stop flag.
                    PriorityQueueEntry<String> entry = files.take();

                    String dmpFile = entry.getData();

                    LOGGER.log(Level.FINE, "Going to process cachedfile  {0}  remaining records {1}", new Object[]{dmpFile, files.size()});

                    File file = new File(dmpFile);

                    if (!file.exists()) {
                        LOGGER.log(Level.SEVERE, "File Not found : {0}", file.getAbsolutePath());
                        continue;
                    }

                    ByteStore dataContainer = QueueIO.readByteStore(file);

                    // A file that can't be read as a valid store is deleted, so it is not picked
                    // up again.
                    if (dataContainer == null || !dataContainer.isValid()) {

                        LOGGER.log(Level.SEVERE, "Unable to read data from file : {0}", file.getAbsolutePath());
                        QueueIO.deleteFile(file);

                    } else {

                        boolean isEmpty;
                        boolean status;

                        // Wait until the dead store has been drained, then load the file's data into it
                        do {

                            // Emptiness is checked under outLock, so it is never read in the
                            // middle of a consumer's take.
                            outLock.lock();
                            try {
                                isEmpty = deadByteStore.isEmpty();

                            } finally {
                                outLock.unlock();
                            }

                            if (isEmpty) {

                                // Reads are blocked while the dead store's array and counters are
                                // replaced, so a consumer never sees a mismatched head and tail.
                                deadByteStore.blockRead();

                                overFLowLock.lock();
                                try {
                                    // Returns false once commitAndClose has blocked uploads; the
                                    // file is then neither deleted nor loaded.
                                    status = deadByteStore.bulkReload(dataContainer);
                                } finally {
                                    overFLowLock.unlock();
                                }

                                deadByteStore.allowRead();

                                if (status) {
                                    if (!QueueIO.deleteFile(file)) {
                                        LOGGER.log(Level.SEVERE, "Unable to delete file : {0}", file.getName());
                                    } else {
                                        LOGGER.log(Level.FINE, "Successfully processed cachedfile  {0}", dmpFile);
                                    }
                                }
                                break;
                            }

                            // The dead store still holds data: park until wakeup (about a second)
                            // or commitAndClose signals, then check again.
                            overFLowLock.lock();
                            try {
                                disk_waitRequest.incrementAndGet();

                                overFLowCondn.await();

                                disk_waitRequest.decrementAndGet();

                            } finally {
                                overFLowLock.unlock();
                            }
                        } while (!stop_messenger.get());

                    }

                    // After each file, waiting consumers are woken because the dead store may now
                    // hold data.
                    outLock.lock();
                    try {
                        if (main_waitingRequest.get() > 0) {
                            waitCondn.signalAll();
                        }
                    } finally {
                        outLock.unlock();
                    }

                } catch (Exception exp) {
                    LOGGER.log(Level.FINE, "Problem while processing disk to memory", exp);
                }
            }
        }
    }

    /**
     * Background task that writes each spilled buffer to a file under overflowFileName and queues
     * the returned path at DEFAULT priority for DiskToMemoryLoader.
     */
    private class MemoryToDiskLoader implements Runnable {

        private final PriorityBlockingQueue<PriorityQueueEntry<String>> files;
        private final AtomicBoolean stop_messenger;
        private final BlockingQueue<ByteStore> overflow;

        public MemoryToDiskLoader(PriorityBlockingQueue<PriorityQueueEntry<String>> files, BlockingQueue<ByteStore> overflow, AtomicBoolean stop_messenger) {
            this.overflow = overflow;
            this.files = files;
            this.stop_messenger = stop_messenger;
        }

        @Override
        public void run() {

            while (!stop_messenger.get()) {
                try {

                    ByteStore store = overflow.take();

                    LOGGER.log(Level.FINE, "Going to process overflow buffer");

                    String tempFile = QueueIO.dumpByteStore(overflowFileName, store);

                    // A null path from dumpByteStore means the buffer is not queued for reloading.
                    if (tempFile != null) {
                        LOGGER.log(Level.FINE, "Successfully stored data in disk file {0}", tempFile);
                        PriorityQueueEntry<String> entry = new PriorityQueueEntry<>(tempFile, Priority.DEFAULT);
                        files.put(entry);
                    }

                } catch (Exception exp) {
                    LOGGER.log(Level.FINE, "Problem while processing dump", exp);
                }
            }
        }
    }

    @Override
    public boolean isEmpty() {

        // True only when neither ring has a message at its head.
        return liveByteStore.isEmpty() && deadByteStore.isEmpty();

    }

    @Override
    public int size() {
        return (liveByteStore.size() + deadByteStore.size());
    }
}
