/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The points of an area; a search scans them all (plain, without the tree's cells). */
public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {

        Point getPoint();
    }

    private final Bounds mBounds;
    private final List<T> mItems = new ArrayList<T>();

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        mBounds = new Bounds(minX, maxX, minY, maxY);
    }

    /** Items outside the area are left out. */
    public void add(T item) {
        if (mBounds.contains(item.getPoint())) {
            mItems.add(item);
        }
    }

    public void clear() {
        mItems.clear();
    }

    public Collection<T> search(Bounds searchBounds) {
        List<T> results = new ArrayList<T>();
        for (T item : mItems) {
            if (searchBounds.contains(item.getPoint())) {
                results.add(item);
            }
        }
        return results;
    }
}
