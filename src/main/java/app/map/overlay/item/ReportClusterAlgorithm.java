package app.map.overlay.item;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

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
 * seed point is closest among the clusters whose search box covered it.
 */
public class ReportClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    /**
     * Projection onto the unit square used for clustering.
     */
    public static final SphericalMercatorProjection DEFAULT_CELL_SIZE = new SphericalMercatorProjection(1.0);

    /**
     * Contains all of the items in this clustering structure.
     */
    public final Collection<ItemCluster<T>> items = new ArrayList<>();

    /**
     * Used to establish bounds for and partition the clustering space. This is initialized to the unit square [0, 1] x [0, 1].
     */
    public final PointQuadTree<ItemCluster<T>> lock = new PointQuadTree<>(0.0, 1.0, 0.0, 1.0);

    public void addItems(Collection<T> items) {
        for (T item : items) {
            addItem(item);
        }
    }

    @Override
    public void addItem(T item) {
        final ItemCluster<T> cluster = new ItemCluster<>(item);
        // The list and the tree change together under one monitor, so getClusters() never sees one
        // without the other.
        synchronized (lock) {
            items.add(cluster);
            lock.add(cluster);
        }
    }

    @Override
    public void clearItems() {
        synchronized (lock) {
            items.clear();
            // Empty the quad tree
            lock.clear();
        }
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // Size of the search box in projected units at this zoom level
        final double zoomSpecificSpan = 100.0 / Math.pow(2.0, (int) zoom) / 256.0;

        // Example span: zoom 10.9 is truncated to 10, giving 100 / 1024 / 256 ≈ 0.000381 units.
        final Set<ItemCluster<T>> visitedItems = new HashSet<>();
        final Set<Cluster<T>> results = new HashSet<>();
        final Map<ItemCluster<T>, Double> distanceToCluster = new HashMap<>();
        final Map<ItemCluster<T>, StaticCluster<T>> itemToCluster = new HashMap<>();

        synchronized (lock) {
            for (ItemCluster<T> item : items) {
                if (visitedItems.contains(item)) {
                    continue;
                }

                final Point point = item.getPoint();
                final double halfSpan = zoomSpecificSpan / 2;
                final Bounds searchBounds =
                        new Bounds(
                                point.x - halfSpan,
                                point.x + halfSpan,
                                point.y - halfSpan,
                                point.y + halfSpan);
                final Collection<ItemCluster<T>> nearbyItems = lock.search(searchBounds);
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
                    final Point itemPoint = nearbyItem.getPoint();
                    // Distances are measured to the seed's point, which stays fixed while the
                    // cluster is built, so stored distances remain comparable.
                    final Point clusterPoint = point;
                    final double dx = itemPoint.x - clusterPoint.x;
                    final double dy = itemPoint.y - clusterPoint.y;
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
    public Collection<T> getItems() {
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
    public static class ItemCluster<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
        public final T item;
        public final LatLng position;
        public final Point point;
        public Set<T> itemSet;

        /**
         * Position and projected point are fixed when the wrapper is built.
         */
        public ItemCluster(ClusterItem item) {
            this.item = (T) item;
            position = item.getPosition();
            point = DEFAULT_CELL_SIZE.toPoint(position);
            itemSet = Collections.singleton(this.item);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public Collection<T> getItems() {
            return itemSet;
        }

        @Override
        public int getSize() {
            return 1;
        }
    }

    public class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        public final LatLng initialPosition;
        public final List<T> items = new ArrayList<T>();

        public StaticCluster(LatLng initial) {
            this.initialPosition = initial;
        }

        @Override
        public Collection<T> getItems() {
            return this.items;
        }

        @Override
        public int getSize() {
            return this.items.size();
        }

        @Override
        public LatLng getPosition() {
            // A cluster that lost all its items falls back to its seed position. Example: items at
            // (10, 20) and (12, 22) give (11, 21).
            if (this.items.size() > 0) {
                double lat = 0;
                double lng = 0;

                for (T item : this.items) {
                    LatLng pt = item.getPosition();
                    lat += pt.latitude;
                    lng += pt.longitude;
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
