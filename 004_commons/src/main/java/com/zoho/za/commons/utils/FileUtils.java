package com.zoho.za.commons.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * File helpers of the DAE and its commons: deleting files and folders, locks on files shared with other processes
 * (properties files, the startup lock file), the YML configuration files of Elasticsearch (with a ".backup" copy that is
 * used when the file is found broken), and zip / gzip archives of indices.
 */
public final class FileUtils {

	private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

	/** suffix of the backup copy of a configuration file (see PropertiesHandler, DAEUtils.getValueFromYML) */
	public static final String BACKUP_SUFFIX = ".backup";

	/** how long getLockForFile waits for a lock that is held by another process or thread */
	private static final long LOCK_WAIT_TIMEOUT_MS = 60 * 1000L;
	private static final long LOCK_RETRY_INTERVAL_MS = 100L;

	private static final int BUFFER_SIZE = 8192;

	private FileUtils() {
	}

	// ----------------------------------- delete ----------------------------------- //

	/**
	 * Deletes a file (not a folder).
	 * @param filePath path of the file
	 * @return true if the file is deleted or did not exist
	 */
	public static boolean deleteFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);
		if (file.isDirectory()) {
			LOGGER.warning("Not deleting " + filePath + ": it is a folder");
			return false;
		}
		try {
			boolean deleted = Files.deleteIfExists(file.toPath());
			if (deleted) {
				LOGGER.fine("Deleted file " + filePath);
			}
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete file " + filePath, e);
			return false;
		}
	}

	/**
	 * Deletes a folder with all its content.
	 * @param folderPath path of the folder
	 * @return true if the folder is deleted or did not exist
	 */
	public static boolean deleteFolder(String folderPath) {
		if (folderPath == null) {
			return false;
		}
		return deleteDirectory(new File(folderPath));
	}

	/**
	 * Deletes a folder with all its content (a plain file is deleted too). Symbolic links are deleted, not followed.
	 * @param directory the folder
	 * @return true if the folder is deleted or did not exist
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory == null) {
			return false;
		}
		Path root = directory.toPath();
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
			return true;
		}
		try {
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.deleteIfExists(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					if (exc instanceof NoSuchFileException) {
						return FileVisitResult.CONTINUE;
					}
					throw exc;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (exc != null && !(exc instanceof NoSuchFileException)) {
						throw exc;
					}
					Files.deleteIfExists(dir);
					return FileVisitResult.CONTINUE;
				}
			});
			LOGGER.fine("Deleted " + directory.getAbsolutePath());
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete " + directory.getAbsolutePath(), e);
			return false;
		}
	}

	// ----------------------------------- locks ----------------------------------- //

	/**
	 * Exclusive lock on the whole file, waiting while another process or thread holds it.
	 * @see #getLockForFile(FileChannel, String, boolean, boolean)
	 */
	public static FileLock getLockForFile(FileChannel channel, String fileName) {
		return getLockForFile(channel, fileName, false, true);
	}

	/**
	 * Lock on the whole file, waiting while another process or thread holds a conflicting one.
	 * @see #getLockForFile(FileChannel, String, boolean, boolean)
	 */
	public static FileLock getLockForFile(FileChannel channel, String fileName, boolean shared) {
		return getLockForFile(channel, fileName, shared, true);
	}

	/**
	 * Locks the whole file of the channel.
	 * A shared lock needs a channel open for reading, an exclusive lock one open for writing.
	 * A lock held by another thread of this JVM on the same file is waited for like one held by another process.
	 * @param channel channel of the file
	 * @param fileName name of the file, for the logs
	 * @param shared true for a shared (read) lock, false for an exclusive one
	 * @param waitIfLocked true to wait (up to a minute) while the file is locked, false to give up at once
	 * @return the lock, or null if it could not be taken
	 */
	public static FileLock getLockForFile(FileChannel channel, String fileName, boolean shared, boolean waitIfLocked) {
		if (channel == null) {
			LOGGER.warning("No channel to lock " + fileName);
			return null;
		}
		long deadline = System.currentTimeMillis() + LOCK_WAIT_TIMEOUT_MS;
		while (true) {
			try {
				FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, shared);
				if (lock != null) {
					LOGGER.finer("Got " + (shared ? "shared" : "exclusive") + " lock on " + fileName);
					return lock;
				}
				LOGGER.fine(fileName + " is locked by another process");
			} catch (OverlappingFileLockException e) {
				LOGGER.fine(fileName + " is locked by another thread");
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to lock " + fileName, e);
				return null;
			} catch (RuntimeException e) {
				// NonReadableChannelException / NonWritableChannelException: lock kind does not fit the channel
				LOGGER.log(Level.WARNING, "Unable to lock " + fileName, e);
				return null;
			}
			if (!waitIfLocked || System.currentTimeMillis() >= deadline) {
				LOGGER.warning("Could not get the lock on " + fileName + (waitIfLocked ? " within " + LOCK_WAIT_TIMEOUT_MS + " ms" : ""));
				return null;
			}
			try {
				Thread.sleep(LOCK_RETRY_INTERVAL_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOGGER.warning("Interrupted while waiting for the lock on " + fileName);
				return null;
			}
		}
	}

	/**
	 * Releases the lock (if any) and closes the channel (and so the file it was opened from).
	 * @param lock lock from getLockForFile, may be null
	 * @param channel channel of the file, may be null
	 * @param fileName name of the file, for the logs
	 */
	public static void releaseLock(FileLock lock, FileChannel channel, String fileName) {
		if (lock != null && lock.isValid()) {
			try {
				lock.release();
				LOGGER.finer("Released lock on " + fileName);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to release the lock on " + fileName, e);
			}
		}
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Unable to close " + fileName, e);
			}
		}
	}

	// ----------------------------------- backup ----------------------------------- //

	/**
	 * Replaces a file by its backup copy (filePath + ".backup"), which is kept.
	 * @param filePath the file to restore
	 * @return true if restored
	 */
	public static boolean restoreFileFromBackup(String filePath) {
		File backupFile = new File(filePath + BACKUP_SUFFIX);
		if (!backupFile.isFile()) {
			LOGGER.warning("No backup to restore " + filePath + " from");
			return false;
		}
		try {
			copyFileAtomically(backupFile.toPath(), new File(filePath).toPath());
			LOGGER.info("Restored " + filePath + " from " + backupFile.getName());
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to restore " + filePath + " from backup", e);
			return false;
		}
	}

	private static void copyFileAtomically(Path source, Path target) throws IOException {
		Path temp = target.resolveSibling(target.getFileName() + ".tmp");
		Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
		moveReplacing(temp, target);
	}

	private static void moveReplacing(Path source, Path target) throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// ----------------------------------- YML ----------------------------------- //

	private static Yaml newYaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		options.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
		return new Yaml(new SafeConstructor(), new Representer(), options);
	}

	/**
	 * Reads a YML file (e.g. elasticsearch.yml, whose settings are written as flat "a.b.c: value" keys) into a map.
	 * @param file the YML file
	 * @param tryBackupOnFailure true to read the backup copy (file + ".backup") when the file cannot be read or is empty,
	 *            and to restore the file from it
	 * @return the top level keys and their values, in the order of the file; empty if the file is empty
	 * @throws IOException if neither the file nor (when asked) its backup can be read
	 */
	public static Map<String, Object> getMapFromYMLFile(File file, boolean tryBackupOnFailure) throws IOException {
		Map<String, Object> map = null;
		IOException failure = null;
		try {
			map = readYML(file);
		} catch (IOException e) {
			failure = e;
			LOGGER.log(Level.WARNING, "Unable to read " + file, e);
		}
		if ((map == null || map.isEmpty()) && tryBackupOnFailure) {
			File backupFile = new File(file.getPath() + BACKUP_SUFFIX);
			if (backupFile.isFile()) {
				LOGGER.info("Failed to get values from " + file + ". Trying backup");
				Map<String, Object> backupMap = readYML(backupFile);
				if (!backupMap.isEmpty()) {
					restoreFileFromBackup(file.getPath());
					return backupMap;
				}
			}
		}
		if (map == null) {
			throw failure;
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readYML(File file) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			Object content = newYaml().load(in);
			if (content == null) {
				return new LinkedHashMap<String, Object>();
			}
			if (!(content instanceof Map)) {
				throw new IOException("Not a YML map: " + file);
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) content).entrySet()) {
				map.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			return map;
		} catch (RuntimeException e) {
			// org.yaml.snakeyaml.error.YAMLException on a broken file
			throw new IOException("Unable to parse " + file + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "Error closing " + file, e);
				}
			}
		}
	}

	/**
	 * Sets and removes top level keys of a YML file. The other keys are kept, and so are the comment lines at the top of
	 * the file (other comments are not).
	 * Before the change the file is copied to file + ".backup"; the new content is written to a temporary file that
	 * then replaces the file, so that a reader never sees a half written file.
	 * A file that cannot be parsed is replaced by its backup, or when there is none, by the given keys only.
	 * @param ymlFileLocation the YML file (created if missing)
	 * @param paramsMap keys to set; values may be strings, numbers, booleans, arrays, collections or maps
	 * @param keysToRemove keys to remove, may be null
	 * @return true if the file was written
	 */
	public static synchronized boolean updateYMLFile(String ymlFileLocation, Map<String, Object> paramsMap, Set<String> keysToRemove) {
		File ymlFile = new File(ymlFileLocation);
		try {
			Map<String, Object> content;
			List<String> headerComments = new ArrayList<String>();
			if (ymlFile.isFile()) {
				try {
					for (String line : Files.readAllLines(ymlFile.toPath(), StandardCharsets.UTF_8)) {
						if (!line.trim().startsWith("#")) {
							break;
						}
						headerComments.add(line);
					}
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "Comments of " + ymlFileLocation + " not kept", e);
					headerComments.clear();
				}
				try {
					content = getMapFromYMLFile(ymlFile, true);
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, ymlFileLocation + " is broken and has no usable backup. Writing only the given keys", e);
					content = new LinkedHashMap<String, Object>();
				}
				if (!content.isEmpty()) {
					Files.copy(ymlFile.toPath(), new File(ymlFileLocation + BACKUP_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				LOGGER.info(ymlFileLocation + " does not exist. Creating it");
				content = new LinkedHashMap<String, Object>();
			}
			if (keysToRemove != null) {
				for (String key : keysToRemove) {
					content.remove(key);
				}
			}
			if (paramsMap != null) {
				for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
					content.put(entry.getKey(), toYMLValue(entry.getValue()));
				}
			}

			File parent = ymlFile.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			Path temp = new File(ymlFileLocation + ".tmp").toPath();
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(temp.toFile()), StandardCharsets.UTF_8);
				for (String comment : headerComments) {
					writer.write(comment);
					writer.write(System.lineSeparator());
				}
				newYaml().dump(content, writer);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			moveReplacing(temp, ymlFile.toPath());
			LOGGER.info("Updated " + ymlFileLocation + " set:" + (paramsMap == null ? "[]" : paramsMap.keySet()) + " removed:" + keysToRemove);
			return true;
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.SEVERE, "Unable to update " + ymlFileLocation, e);
			return false;
		}
	}

	/**
	 * Converts a value to what SnakeYAML writes as plain YML (no Java type tags).
	 */
	private static Object toYMLValue(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Object[]) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Object[]) value) {
				list.add(toYMLValue(item));
			}
			return list;
		}
		if (value instanceof Iterable) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Iterable<?>) value) {
				list.add(toYMLValue(item));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), toYMLValue(entry.getValue()));
			}
			return map;
		}
		return value.toString();
	}

	// ----------------------------------- archives ----------------------------------- //

	/**
	 * Zips the content of a folder (entries relative to the folder, so that unZip into a folder gives the same tree).
	 * A plain file is zipped as a single entry.
	 * @param srcPath folder (or file) to zip
	 * @param zipFilePath the zip file to create (replaced if it exists)
	 * @throws IOException on any failure; a partly written zip file is deleted
	 */
	public static void zip(String srcPath, String zipFilePath) throws IOException {
		final File src = new File(srcPath);
		if (!src.exists()) {
			throw new IOException("Nothing to zip at " + srcPath);
		}
		long start = System.currentTimeMillis();
		File zipFile = new File(zipFilePath);
		File parent = zipFile.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		boolean success = false;
		try {
			try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
				if (src.isFile()) {
					addToZip(zos, src.toPath(), src.getName());
				} else {
					final Path root = src.toPath();
					Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
							if (!dir.equals(root)) {
								zos.putNextEntry(new ZipEntry(toEntryName(root, dir) + "/"));
								zos.closeEntry();
							}
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							addToZip(zos, file, toEntryName(root, file));
							return FileVisitResult.CONTINUE;
						}
					});
				}
			}
			success = true;
		} finally {
			if (!success) {
				zipFile.delete();
			}
		}
		LOGGER.info("Zipped " + srcPath + " to " + zipFilePath + " in " + (System.currentTimeMillis() - start) + " ms");
	}

	private static String toEntryName(Path root, Path path) {
		return root.relativize(path).toString().replace(File.separatorChar, '/');
	}

	private static void addToZip(ZipOutputStream zos, Path file, String entryName) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(Files.getLastModifiedTime(file).toMillis());
		zos.putNextEntry(entry);
		Files.copy(file, zos);
		zos.closeEntry();
	}

	/**
	 * Extracts a zip file into a folder (created if needed). Entries that would be written outside the folder are skipped.
	 * @param zipFilePath the zip file
	 * @param destinationFolder the folder to extract into
	 * @return true if the whole zip was extracted
	 */
	public static boolean unZip(String zipFilePath, String destinationFolder) {
		long start = System.currentTimeMillis();
		ZipInputStream zis = null;
		try {
			File folder = new File(destinationFolder);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Unable to create folder " + destinationFolder);
			}
			String outputRoot = folder.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File newFile = new File(folder, entry.getName());
				if (!newFile.getCanonicalPath().startsWith(outputRoot)) {
					LOGGER.warning("Skipping zip entry outside output folder : " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					newFile.mkdirs();
					continue;
				}
				File parent = newFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				Files.copy(zis, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (entry.getTime() > 0) {
					newFile.setLastModified(entry.getTime());
				}
			}
			LOGGER.info("Unzipped " + zipFilePath + " to " + destinationFolder + " in " + (System.currentTimeMillis() - start) + " ms");
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to unzip " + zipFilePath + " to " + destinationFolder, e);
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "Error closing " + zipFilePath, e);
				}
			}
		}
	}

	/**
	 * Decompresses a gzip file.
	 * @param gzipFilePath the .gz file
	 * @param destinationFilePath the file to write (replaced if it exists)
	 * @return true if decompressed
	 */
	public static boolean unGZip(String gzipFilePath, String destinationFilePath) {
		File destination = new File(destinationFilePath);
		File parent = destination.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		boolean success = false;
		try {
			try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzipFilePath)), BUFFER_SIZE);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			}
			success = true;
			LOGGER.info("Un-gzipped " + gzipFilePath + " to " + destinationFilePath);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Unable to un-gzip " + gzipFilePath + " to " + destinationFilePath, e);
		} finally {
			if (!success) {
				destination.delete();
			}
		}
		return success;
	}
}
