package app.map.overlay.item;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Greedy clustering over a quad tree of projected points. Each item ends up in the cluster whose
 * centre is closest among the clusters whose search box covered it.
 */
public class ReportClusterAlgorithm<T extends d.c.e.a.b.b_2> implements d.c.e.a.b.d.a_2<T> {

    /**
     * Projection onto the unit square used for clustering.
     */
    public static final d.c.e.a.d.b_2 DEFAULT_CELL_SIZE = new d.c.e.a.d.b_2(1.0);

    /**
     * Contains all of the items in this clustering structure.
     */
    public final Collection<ItemCluster<T>> items = new ArrayList<>();

    /**
     * Used to establish bounds for and partition the clustering space. This is initialized to the unit square [0, 1] x [0, 1].
     */
    public final d.c.e.a.e.a_2<ItemCluster<T>> lock = new d.c.e.a.e.a_2<>(0.0, 1.0, 0.0, 1.0);

    public void addItems(Collection<T> items) {
        for (T item : items) {
            d(item);
        }
    }

    @Override
    public void d(T item) {
        final ItemCluster<T> cluster = new ItemCluster<>(item);
        // The list and the tree change together under one monitor, so b() never sees one without
        // the other.
        synchronized (lock) {
            items.add(cluster);
            lock.a(cluster);
        }
    }

    @Override
    public void c() {
        synchronized (lock) {
            items.clear();
            // Empty the quad tree
            lock.d = null;
            // The tree's own list is emptied in place rather than replaced.
            List<ItemCluster<T>> treeItems = lock.c;
            if (treeItems != null) {
                treeItems.clear();
            }
        }
    }

    @Override
    public Set<? extends d.c.e.a.b.a_2<T>> b(double zoom) {
        // Size of the search box in projected units at this zoom level
        final double zoomSpecificSpan = 100.0 / Math.pow(2.0, (int) zoom) / 256.0;

        // Example span: zoom 10.9 is truncated to 10, giving 100 / 1024 / 256 ≈ 0.000381 units.
        final Set<ItemCluster<T>> visitedItems = new HashSet<>();
        final Set<d.c.e.a.b.a_2<T>> results = new HashSet<>();
        final Map<ItemCluster<T>, Double> distanceToCluster = new HashMap<>();
        final Map<ItemCluster<T>, StaticCluster<T>> itemToCluster = new HashMap<>();

        synchronized (lock) {
            for (ItemCluster<T> item : items) {
                if (visitedItems.contains(item)) {
                    continue;
                }

                final d.c.e.a.c.b_2 point = item.c();
                final double halfSpan = zoomSpecificSpan / 2;
                final d.c.e.a.c.a_2 searchBounds =
                        new d.c.e.a.c.a_2(
                                point.a - halfSpan,
                                point.a + halfSpan,
                                point.b - halfSpan,
                                point.b + halfSpan);
                final List<ItemCluster<T>> nearbyItems = new ArrayList<>();
                lock.c(searchBounds, nearbyItems);
                // only the item itself, don't create a cluster with one element
                if (nearbyItems.size() == 1) {
                    // A lone item is returned as its own cluster of size 1.
                    results.add(item);
                    visitedItems.add(item);
                    distanceToCluster.put(item, 0d);
                    continue;
                }
                // create new cluster
                final StaticCluster<T> cluster = new StaticCluster<>(item.position);
                results.add(cluster);
                for (ItemCluster<T> nearbyItem : nearbyItems) {
                    final Double existingDistance = distanceToCluster.get(nearbyItem);
                    final d.c.e.a.c.b_2 itemPoint = nearbyItem.c();
                    // The centre is recomputed for each nearby item from the mean of the items
                    // added so far. It starts at the seed's position while the cluster is still
                    // empty.
                    final d.c.e.a.c.b_2 clusterPoint = DEFAULT_CELL_SIZE.b(cluster.b());
                    final double dx = itemPoint.a - clusterPoint.a;
                    final double dy = itemPoint.b - clusterPoint.b;
                    // This is the squared distance. It is only compared, so no square root is
                    // needed.
                    final double distance = dy * dy + dx * dx;
                    if (existingDistance != null) {
                        // item already belongs to another cluster
                        if (existingDistance < distance) {
                            continue;
                        }
                        // move item to current cluster
                        itemToCluster.get(nearbyItem).items.remove(nearbyItem.item);
                    }
                    cluster.items.add(nearbyItem.item);
                    distanceToCluster.put(nearbyItem, distance);
                    itemToCluster.put(nearbyItem, cluster);
                }
                // Items covered by this box are not used as seeds again, but a later cluster can
                // still take them.
                visitedItems.addAll(nearbyItems);
            }
        }

        return results;
    }

    @Override
    public Collection<T> a() {
        final ArrayList<T> results = new ArrayList<>();
        synchronized (lock) {
            for (ItemCluster<T> item : items) {
                results.add(item.item);
            }
        }
        return results;
    }

    /**
     * Wraps an existing cluster item for placement into a quad tree.
     */
    public static class ItemCluster<T extends d.c.e.a.b.b_2> implements d.c.e.a.e.a_2.a_3, d.c.e.a.b.a_2<T> {
        public final T item;
        public final LatLng position;
        public final d.c.e.a.c.b_2 point;
        public Set<T> itemSet;

        /**
         * Position and projected point are fixed when the wrapper is built.
         */
        public ItemCluster(d.c.e.a.b.b_2 item) {
            this.item = (T) item;
            position = item.b();
            point = DEFAULT_CELL_SIZE.b(position);
            itemSet = Collections.singleton(this.item);
        }

        @Override
        public LatLng b() {
            return position;
        }

        @Override
        public d.c.e.a.c.b_2 c() {
            return point;
        }

        @Override
        public Collection<T> a() {
            return itemSet;
        }

        @Override
        public int d() {
            return 1;
        }
    }

    public class StaticCluster<T extends d.c.e.a.b.b_2> implements d.c.e.a.b.a_2<T> {
        public final LatLng initialPosition;
        public final List<T> items = new ArrayList<T>();

        public StaticCluster(LatLng initial) {
            this.initialPosition = initial;
        }

        @Override
        public Collection<T> a() {
            return this.items;
        }

        @Override
        public int d() {
            return this.items.size();
        }

        @Override
        public LatLng b() {
            // A cluster that lost all its items falls back to its seed position. Example: items at
            // (10, 20) and (12, 22) give (11, 21).
            if (this.items.size() > 0) {
                double lat = 0;
                double lng = 0;

                for (T item : this.items) {
                    LatLng pt = item.b();
                    lat += pt.a;
                    lng += pt.b;
                }
                return new LatLng(lat / this.items.size(), lng / this.items.size());

            } else
                return initialPosition;
        }

        @Override
        public String toString() {
            return "CustomStaticCluster{" +
                    "mInitial=" + this.initialPosition +
                    ", mItems.size=" + this.items.size() +
                    '}';
        }
    }
}
