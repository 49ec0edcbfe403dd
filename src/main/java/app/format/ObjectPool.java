package app.format;

import java.util.ArrayList;

/**
 * Last in, first out. A maxSize of zero or less keeps nothing, so acquire always returns null.
 */
public class ObjectPool<T> {
    public int maxSize;
    public ArrayList<T>  items;

    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
        items = new ArrayList<T>();
    }

    public synchronized void release(T obj) {
        // keep the object only while the pool holds fewer than maxSize objects
        if ( items.size() < maxSize) {
            items.add(obj);
        }
    }

    public synchronized T acquire() {
        // returns the most recently released object, or null when the pool is empty
        T result = null;

        if(items.size() > 0) {
            result = items.remove(items.size() - 1);
        } else {
            result = null;
        }

        return result;
    }
}
