/*
 * Persists ByteStore objects to disk with Kryo and reads them back. On reading, the file name
 * decides the format: names starting with "CachedRecord_" or "MEMORYDUMP" are read with Kryo, and
 * any other name is read as a Java-serialized Vector<byte[]> whose entries are copied into a new
 * ByteStore. Writing and reading each use their own Kryo instance, and each instance is used only
 * while holding its own lock. The string helpers split a path into name and extension so that
 * dumps can get a unique, time-stamped name.
 */
package com.zoho.za.commons.persistence.queue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

class QueueIO {

	private final static Logger LOGGER = Logger.getLogger(QueueIO.class.getName());
	/**
	 * Two instances, each used only under its matching lock, because a single Kryo instance must
	 * not be shared by concurrent threads.
	 */
	private static final Kryo KRYO_SERIALIZER = new Kryo();
	private static final Kryo KRYO_DESERIALIZER = new Kryo();
	private final static Lock SYNC_SERIALIZER = new ReentrantLock();
	private final static Lock SYNC_DESERIALIZER = new ReentrantLock();
	static {
		// Both instances register the same classes in the same order, so the IDs Kryo assigns when
		// writing match those expected when reading; reordering only one list would make existing
		// dumps unreadable.
		KRYO_SERIALIZER.register(ByteStore.class);
		KRYO_SERIALIZER.register(AtomicInteger.class);
		KRYO_SERIALIZER.register(AtomicLong.class);
		KRYO_DESERIALIZER.register(ByteStore.class);
		KRYO_DESERIALIZER.register(AtomicInteger.class);
		KRYO_DESERIALIZER.register(AtomicLong.class);
	}

	/**
	 * Writes to a fresh path built from the given name, for example "/q/cache.dmp" becomes
	 * "/q/cache_<nanoTime>.dmp", and returns that path, or null if writing failed.
	 */
	public static String dumpByteStore(String overflowFileName, ByteStore store) {
		String file = getTempFilePath(overflowFileName);
		if (!storeObjectInFile_KRYO(store, new File(file))) {
			LOGGER.log(Level.SEVERE, "Unable to store Object in file  {0}", file);
			return null;
		}
		return file;

	}

	/**
	 * Writes to exactly the given name and returns it, or null on failure.
	 */
	public static String dumpByteStoreWOTimeStamp(String fileName, ByteStore store) {
		if (!storeObjectInFile_KRYO(store, new File(fileName))) {
			LOGGER.log(Level.SEVERE, "Unable to store Object in file  {0}", fileName);
			return null;
		}
		return fileName;

	}

	public static ByteStore readByteStore(File file) {
		if (isOldCacheFile(file)) {
			return readObjectFromFile_VECTOR(file);
		} else {
			return readObjectFromFile_KRYO(file);
		}
	}

	// Files not named like the Kryo dumps are in the older serialized Vector format
	private static boolean isOldCacheFile(File file) {
		// A null file counts as Kryo format, and the Kryo reader then returns null.
		if (file == null) {
			return false;
		}
		// The prefix is checked on the name without its extension: "CachedRecord_12.dmp" is read
		// with Kryo, while "queue3.dmp" is read as an old Vector dump.
		String fileNameWithoutExtension = getFileNamewithoutExtension(file.getName());
		if (fileNameWithoutExtension.startsWith("CachedRecord_")
				|| fileNameWithoutExtension.startsWith("MEMORYDUMP")) {
			return false;
		} else {
			return true;
		}
	}

	private static boolean storeObjectInFile_KRYO(ByteStore dataContainer, File file) {
		long time = System.currentTimeMillis();
		// The lock is taken before the try block so that the finally block always releases a lock
		// that is actually held, even when opening the file fails.
		SYNC_SERIALIZER.lock();
		// Resources close in reverse order, so the 4096-byte Output buffer is flushed to the
		// descriptor before the RandomAccessFile closes it.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
				Output output = new Output(new FileOutputStream(raf.getFD()), 4096);) {
			KRYO_SERIALIZER.writeObject(output, dataContainer);

		} catch (Exception e) {
			return false;
		} finally {
			SYNC_SERIALIZER.unlock();
		}
		// Reached only after a successful write.
		LOGGER.log(Level.FINE, "Time taken to store object in file : {0}", System.currentTimeMillis() - time);
		return true;
	}

	private static ByteStore readObjectFromFile_KRYO(File file) {
		long time = System.currentTimeMillis();
		SYNC_DESERIALIZER.lock();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
				Input input = new Input(new FileInputStream(raf.getFD()));) {
			return (ByteStore) KRYO_DESERIALIZER.readObject(input, ByteStore.class);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SYNC_DESERIALIZER.unlock();
		}
		// Reached only after a failed read, because the successful path returns inside the try
		// block.
		LOGGER.log(Level.FINEST, "Time taken to read object in file : {0}", System.currentTimeMillis() - time);
		return null;
	}

	private static ByteStore readObjectFromFile_VECTOR(File file) {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
				ObjectInputStream input = new ObjectInputStream(new FileInputStream(raf.getFD()));) {
			// Legacy entries are copied in their stored order into a ByteStore sized with the
			// queue defaults of 100000 entries and 5120000 bytes.
			Vector<byte[]> oldDumpV = (Vector<byte[]>) input.readObject();
			ByteStore tempStore = new ByteStore(PersistedByteQueue.getDefMaxLimit(), PersistedByteQueue.getDefMaxSize())
					.init();
			oldDumpV.forEach(tempStore::store);
			return tempStore;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getFileExtension(String absolutePath) {
		int index = indexOfExtension(absolutePath);
		// For example, "a/b.txt" gives "txt", and a name with no dot gives "".
		String extension = index == -1 ? "" : absolutePath.substring(index + 1);
		return extension;
	}

	public static String getFileNamewithoutExtension(String fileNameInput) {
		int index = indexOfExtension(fileNameInput);
		String fileName = index == -1 ? fileNameInput : fileNameInput.substring(0, index);
		return fileName;
	}

	private static int indexOfExtension(String filename) {

		if (filename == null) {
			return -1;
		}
		int extensionPos = filename.lastIndexOf('.');
		// A dot that comes before the last separator belongs to a directory, so "/q.d/file" has no
		// extension and the method returns -1.
		int lastSeparator = filename.lastIndexOf(File.separator);
		return lastSeparator > extensionPos ? -1 : extensionPos;
	}

	private static String getTempFilePath(String absolutePath) {
		String extension = getFileExtension(absolutePath);
		String fileName = getFileNamewithoutExtension(absolutePath);
		// With no extension the result ends in a bare dot, for example "/q/cache" gives
		// "/q/cache_<nanoTime>.".
		return fileName + "_" + System.nanoTime() + "." + extension;
	}

	/**
	 * Returns true whenever the file is absent afterwards, including when it never existed;
	 * exceptions from delete are ignored.
	 */
	public static boolean deleteFile(File file) {
		try {
			file.delete();
		} catch (Exception e) {
		}
		return !file.exists();
	}

}
