/*
 * Keeps up to maxHandles open read-only RandomAccessFile handles keyed by path, and reads a file's
 * leading bytes through them. The map is guarded by its own monitor. Each read then locks the
 * handle itself, so concurrent reads of one path take turns for the seek and the read. Once the
 * cache is full, a new path gets a handle that is closed right after its read.
 */
package app.format;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.HashMap;

public class RandomAccessFileCache {
    public HashMap<String, RandomAccessFile> handles = new HashMap<String, RandomAccessFile>();
    public final int maxHandles;

    public RandomAccessFileCache(int maxHandles) {
        this.maxHandles = maxHandles;
    }

    public void close(String path) {
        synchronized (handles) {
            RandomAccessFile handle = handles.remove(path);

            if (handle != null) {
                try {handle.close(); } catch (Exception ee) { }
            }
        }
    }

    public void closeAll() {
        synchronized (handles) {
            Collection<RandomAccessFile> vals = handles.values();

            for (RandomAccessFile val: vals) {
                if (val != null) {
                    try {val.close();} catch (Exception e) {}
                }
            }

            handles.clear();
        }
    }

    /**
     * Fills dest from the start of the file and returns the number of bytes read. It returns -1 at
     * end of file or on an I/O error. A missing file throws FileNotFoundException.
     */
    public int readFromFile(byte[] dest, String path) throws FileNotFoundException {
        int result = -1;
        boolean createLocalHandle = false;
        RandomAccessFile handle = null;

        synchronized (handles) {
            handle = handles.get(path);

            if (handle == null) {
                handle = new RandomAccessFile(path, "r");

                if (handles.size() < maxHandles) {
                    RandomAccessFile previous = handles.put(path, handle);

                    if (previous != null) {
                        try {previous.close();} catch (Exception ee) { }
                    }
                }
                else {
                    // cache is full: the handle is closed after this read
                    createLocalHandle = true;
                }
            }
        }

        synchronized (handle) {
            try {
                // Seeking to 0 is needed because a cached handle keeps its position from the
                // previous read.
                handle.seek(0);
                result = handle.read(dest);
            } catch (IOException ee) {
                result = -1;
            } finally {
                if (createLocalHandle) {
                    try{ handle.close(); } catch (IOException ee){}
                }
            }
        }

        return  result;
    }
}
