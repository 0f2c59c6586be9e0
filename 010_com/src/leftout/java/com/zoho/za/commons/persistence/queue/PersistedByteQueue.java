/*
 * Implements a FIFO queue of byte arrays that spills to serialized dump files in a per-queue
 * directory. Producers append to inQ, and once it reaches a count or byte threshold it is written
 * to a numbered file and cleared. Consumers drain outQ, which is refilled first from the oldest
 * numbered file and then by taking over inQ. dataFilesStartCount is the next file number to read
 * and dataFilesEndCount is one past the last written, so numbers in between are pending. close()
 * saves inQ as a numbered file and outQ as MEMORY.dmp, and the constructor reloads them in that
 * order.
 */
package com.zoho.za.commons.persistence.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public final class PersistedByteQueue {
    public enum QUEUETYPE {
        COUNT, MEMORY;
    }
    private File           directory;
    private Vector<byte[]> inQ = null;
    private Vector<byte[]> outQ = null;
    private String         fileName;
    private boolean        freezeQ = false;
    private int            dataFilesStartCount = 0;
    private int            dataFilesEndCount = 0;
    /**
     * Byte threshold used in MEMORY mode when no positive size is given: 5000 * 1024 = 5,120,000
     * bytes.
     */
    private final int default_QUEUE_MIN_MEMORY_SIZE = 5000 * 1024;
    private final int default_QUEUE_MAX_COUNT_SIZE = 100000;
    private final int default_QUEUE_MIN_COUNT_SIZE = 10000;
    private int currentQueueSize = 0;
    private int queueCountSize;
    private int queueMemorySize;
    private QUEUETYPE queueType;


    ////////////////////////////////////////
    // public methods
    ////////////////////////////////////////
    public PersistedByteQueue(String strDir, String fileName, int size, QUEUETYPE type) {
        String dir = strDir + File.separator + fileName + File.separator ;
        queueCountSize = default_QUEUE_MIN_COUNT_SIZE;
        queueMemorySize = default_QUEUE_MIN_MEMORY_SIZE;
        queueType  = QUEUETYPE.COUNT;
        // With a size of zero or less, the queue stays in COUNT mode with a 10000 limit, whatever
        // type was requested. In MEMORY mode the count limit becomes 100000, so either limit can
        // trigger a spill.
        if(type.equals(QUEUETYPE.COUNT) && size>0)
        {
            queueCountSize = size;
            queueType = type;
        }
        else if(type.equals(QUEUETYPE.MEMORY) && size>0)
        {
            queueMemorySize = size;
            queueType = type;
            queueCountSize = default_QUEUE_MAX_COUNT_SIZE;
        }

        inQ = new Vector<byte[]>(queueCountSize);
        directory = new File(dir);
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }

        // mkdirs() reports failure only through its return value, so this existence check is what
        // rejects a directory that could not be created.
        if (!directory.exists()) {
            throw new IllegalArgumentException(strDir + " temp directory does not exist");
        }

        this.fileName = fileName;
        // This must run before any load, because getNextReadFile() relies on the counters
        // recovered from the file names on disk.
        this.resetFileCounts();

        File memFile = getMemFile();
        // MEMORY.dmp holds the front of the queue saved by close(), so it is read before any
        // numbered file. Loading also deletes it.
        if (memFile.exists()) {
            outQ = loadFromFile(memFile);
        }

        // A numbered file that fails to load yields null but is still deleted and its number
        // consumed, so the loop moves past it.
        while (outQ == null && dataFilesEndCount > dataFilesStartCount) {
            outQ = loadFromFile(getNextReadFile());
        }

        if (outQ == null) {
            outQ = new Vector<byte[]>(this.queueCountSize);
        }
    }



    public synchronized boolean enqueue(byte[] obj) {
        if (freezeQ) {
            return  false;
        }

        boolean enqueuFlag = false;
        if(queueType.equals(QUEUETYPE.MEMORY))
        {
            // The running byte total includes the new element. Example: with a 1000-byte limit and
            // three 400-byte arrays, the totals are 400, 800 and 1200. The third array spills the
            // first two, resets the total to 0, and is then added uncounted.
            currentQueueSize = currentQueueSize+obj.length;
            if(currentQueueSize>=queueMemorySize || inQ.size() >= queueCountSize)
            {
                enqueuFlag = true;
                currentQueueSize = 0;
            }
        }
        else if(queueType.equals(QUEUETYPE.COUNT) && inQ.size() >= queueCountSize) {
            enqueuFlag = true;
        }

        if(enqueuFlag)
        {
            int tryCount = 0;
            // Each attempt takes a fresh file number, so a failed write leaves a number whose file
            // later loads as null and is skipped. After a failed spill, obj is not added and inQ
            // keeps its contents.
            while (!saveToFile(inQ, getNextWriteFile()) && tryCount < 10) {
                tryCount++;
            }
            if (tryCount == 10) {
                return false;
            }
            inQ.removeAllElements();
        }
        inQ.add(obj);
        return  true;
    }



    public synchronized byte [] dequeue() {
        if(freezeQ) {
            return null;
        }

        // Items are served from outQ, then from numbered files in ascending order, then from inQ.
        // This keeps FIFO order because inQ always holds the newest items.
        if (outQ.size() == 0) {
            if (dataFilesEndCount > dataFilesStartCount) {
                outQ = loadFromFile(getNextReadFile());
                while (outQ == null && dataFilesEndCount > dataFilesStartCount) {
                    outQ = loadFromFile(getNextReadFile());
                }

                if (outQ == null) {
                    // The vectors are swapped rather than copied, and inQ restarts empty.
                    outQ = inQ;
                    inQ = new Vector<byte[]>(queueCountSize);
                    if (outQ.size() == 0)
                        return null;
                }
            } else {
                outQ = inQ;
                inQ = new Vector<byte[]>(queueCountSize);
                if (outQ.size() == 0)
                    return null;
            }
        }
        return outQ.remove(0);
    }



    public synchronized void close() {
        // From here on, enqueue returns false, dequeue returns null and isEmpty returns true.
        freezeQ = true;
        if (inQ.size() > 0) {
            saveToFile(inQ, getNextWriteFile());
        }
        if (outQ.size() > 0) {
            saveToFile(outQ, getMemFile());
        }
        inQ.removeAllElements();
        outQ.removeAllElements();
    }



    public synchronized boolean isEmpty() {
        if (freezeQ) {
            return true;
        }
        return (inQ.size() <= 0 && outQ.size() <= 0 &&
                dataFilesEndCount <= dataFilesStartCount);
    }



    ////////////////////////////////////////
    // private methods
    ////////////////////////////////////////
    private synchronized File getNextWriteFile() {
        // The file is named fileName followed by N and ".dmp"; the counter then points one past
        // the file just named.
        File file = new File(directory, fileName + dataFilesEndCount + ".dmp");
        dataFilesEndCount++;
        return file;
    }

    private synchronized File getNextReadFile() {
        File file = new File(directory, fileName + dataFilesStartCount + ".dmp");
        dataFilesStartCount++;
        return file;
    }

    private synchronized File getMemFile() {
        File file =  new File(directory, "MEMORY.dmp");
        return file;
    }


    /**
     * Returns false on any exception while writing. The streams are closed in the finally block on
     * both paths.
     */
    private synchronized boolean saveToFile(Vector<byte[]> persistV, File file) {
        FileOutputStream fout = null;
        ObjectOutputStream out = null;
        try {
            fout = new FileOutputStream(file);
            out = new ObjectOutputStream(fout);
            out.writeObject(persistV);
            out.flush();

        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        out = null;
        fout = null;
        return true;
    }


    /**
     * Returns null if the file is missing or cannot be read. The file is deleted in the finally
     * block whether reading succeeded or not.
     */
    private synchronized Vector<byte[]> loadFromFile(File file) {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        Vector<byte[]> persistV = null;
        try {
            fin = new FileInputStream(file);
            oin = new ObjectInputStream(fin);
            persistV = (Vector<byte[]>) oin.readObject();
        } catch (Exception e) {
            //no need to handle
        } finally {
            try {
                if (oin != null) {
                    oin.close();
                }
                if (fin != null) {
                    fin.close();
                }
                deleteFile(file);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return persistV;
    }

    public synchronized void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    private synchronized void resetFileCounts() {
        int min = -1;
        int max = -1;
        File[] fileList = directory.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            String currFile = fileList[i].getName();
            if (currFile.startsWith(fileName)) {
                // Removes the fileName prefix and the four-character ".dmp" suffix, so with
                // fileName "q", "q7.dmp" gives "7". A non-numeric remainder throws
                // NumberFormatException out of the constructor.
                String baseName = currFile.substring(fileName.length(), currFile.length() - 4);
                int currVal = new Integer(baseName).intValue();
                if (currVal <= min || min == -1) {
                    min = currVal;
                }
                if (currVal >= max || max == -1) {
                    // max is stored as one past the highest number. Files q3.dmp and q5.dmp give
                    // start 3 and end 6; the missing 4 later loads as null and is skipped.
                    max = currVal + 1;
                }
            }
        }
        if (min != -1) {
            dataFilesStartCount = min;
        }
        if (max != -1) {
            dataFilesEndCount = max;
        }
    }

}
