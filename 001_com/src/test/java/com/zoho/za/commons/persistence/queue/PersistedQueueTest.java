/*
 * Exercises PersistedByteQueue in COUNT and MEMORY modes, and ByteMessenger. Items beyond the
 * in-memory limit become files in the queue folder and come back in FIFO order, and items left at
 * close or shutdown are read by a new instance on the same folder. The last test has a
 * ByteMessenger read the files a PersistedByteQueue left.
 */
package com.zoho.za.commons.persistence.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The disk-backed byte queue and the messenger: items spill to disk and come back in order, across a close. */
class PersistedQueueTest {

    @TempDir
    Path dir;

    private static byte[] item(int i) {
        // Each item is "record-" plus two digits: 9 bytes in UTF-8.
        return (String.format("record-%02d", i)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Polls every 20 ms with no limit of its own; callers wrap it in assertTimeoutPreemptively.
     */
    private static void awaitSize(ByteMessenger messenger, int size) throws InterruptedException {
        while (messenger.size() < size) {
            Thread.sleep(20);
        }
    }

    @Test
    void persistedByteQueueSpillsToDiskAndKeepsOrderAcrossReopen() {
        PersistedByteQueue queue = new PersistedByteQueue(dir.toString(), "queue", 3, PersistedByteQueue.QUEUETYPE.COUNT);
        for (int i = 1; i <= 10; i++) {
            assertTrue(queue.enqueue(item(i)));
        }
        assertEquals(3, new File(dir.toFile(), "queue").list().length, "three full batches spilled to disk");
        for (int i = 1; i <= 4; i++) {
            assertArrayEquals(item(i), queue.dequeue());
        }
        // Items 5 to 10 are still queued at close.
        queue.close();
        assertNull(queue.dequeue(), "a closed queue hands out nothing");

        PersistedByteQueue reopened = new PersistedByteQueue(dir.toString(), "queue", 3, PersistedByteQueue.QUEUETYPE.COUNT);
        for (int i = 5; i <= 10; i++) {
            // The reopened queue hands out exactly the items left at close, in order.
            assertArrayEquals(item(i), reopened.dequeue());
        }
        assertTrue(reopened.isEmpty());
        assertNull(reopened.dequeue());
    }

    @Test
    void memoryQueueSpillsWhenItsByteSizeIsReached() {
        // Items are 9 bytes, so the held size goes 9, 18, 27. The third item reaches 25 and
        // spills, and so does the sixth, making two files.
        PersistedByteQueue queue = new PersistedByteQueue(dir.toString(), "mem", 25, PersistedByteQueue.QUEUETYPE.MEMORY);
        for (int i = 1; i <= 6; i++) {
            queue.enqueue(item(i));
        }
        assertEquals(2, new File(dir.toFile(), "mem").list().length, "reaching 25 bytes spills what is held");
        for (int i = 1; i <= 6; i++) {
            assertArrayEquals(item(i), queue.dequeue());
        }
        assertTrue(queue.isEmpty());
    }

    @Test
    void byteMessengerOverflowsToDiskAndKeepsOrderAcrossShutdown() {
        String folder = dir.toString();
        // room for five 9-byte records in memory: the sixth sends those five to disk
        ByteMessenger messenger = new ByteMessenger(folder, "CachedRecord.dmp", 10, 45);
        for (int i = 1; i <= 8; i++) {
            assertTrue(messenger.storeMessage(item(i)));
        }
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            awaitSize(messenger, 8); // the five on disk are loaded back beside the three in memory
            for (int i = 1; i <= 8; i++) {
                assertArrayEquals(item(i), messenger.getMessage());
            }
        });
        for (int i = 9; i <= 14; i++) {
            assertTrue(messenger.storeMessage(item(i)));
        }
        // Six new items, 9 to 14, are waited for before one is taken.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> awaitSize(messenger, 6));
        assertArrayEquals(item(9), messenger.getMessage());
        messenger.shutdown();
        // After shutdown the messenger hands out nothing.
        assertNull(messenger.getMessage());

        // Same folder and file name, so the new messenger reloads items 10 to 14, the ones left at
        // shutdown.
        ByteMessenger reopened = new ByteMessenger(folder, "CachedRecord.dmp", 10, 45);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 10; i <= 14; i++) {
                assertArrayEquals(item(i), reopened.getMessage());
            }
        });
        assertTrue(reopened.isEmpty());
        reopened.shutdown();
    }

    @Test
    void byteMessengerTakesOverTheFilesOfAPersistedByteQueue() {
        // A batch of 10 never fills with six items, so everything is written only by close.
        PersistedByteQueue queue = new PersistedByteQueue(dir.toString(), "CachedRecord", 10, PersistedByteQueue.QUEUETYPE.COUNT);
        for (int i = 1; i <= 5; i++) {
            queue.enqueue(item(i));
        }
        assertArrayEquals(item(1), queue.dequeue());
        queue.enqueue(item(6));
        queue.close(); // 2..5 to MEMORY.dmp, 6 to CachedRecord0.dmp, both in the old Vector format

        // Points at the queue's own subfolder, where close wrote its files, and expects items 2 to
        // 6 in order.
        ByteMessenger messenger = new ByteMessenger(dir.resolve("CachedRecord").toString(), "CachedRecord.dmp", 4, 1 << 20);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 2; i <= 6; i++) {
                assertArrayEquals(item(i), messenger.getMessage());
            }
        });
        messenger.shutdown();
    }
}
