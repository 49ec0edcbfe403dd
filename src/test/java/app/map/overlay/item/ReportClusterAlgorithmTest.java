package app.map.overlay.item;

import static org.junit.Assert.assertEquals;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ReportClusterAlgorithmTest {

    private static ReportMarker at(double lat, double lon) {
        return new ReportMarker(lat, lon, 0L) {
            @Override
            public String getTitle() {
                return "";
            }

            @Override
            public String getSnippet() {
                return "";
            }
        };
    }

    private static List<Integer> sizes(Set<? extends Cluster<ClusterItem>> clusters) {
        List<Integer> sizes = new ArrayList<>();
        for (Cluster<ClusterItem> c : clusters) {
            sizes.add(c.getSize());
        }
        Collections.sort(sizes);
        return sizes;
    }

    @Test
    public void nearReportsShareAClusterUntilTheMapIsZoomedIn() {
        ReportClusterAlgorithm<ClusterItem> algorithm = new ReportClusterAlgorithm<>();
        ReportMarker a = at(-12.0460, -77.0420);
        ReportMarker b = at(-12.0465, -77.0428);
        ReportMarker far = at(-13.5, -71.97);
        algorithm.addItems(Arrays.<ClusterItem>asList(a, b, far));

        Set<? extends Cluster<ClusterItem>> clusters = algorithm.getClusters(10.9);
        assertEquals(Arrays.asList(1, 2), sizes(clusters));
        for (Cluster<ClusterItem> c : clusters) {
            if (c.getSize() == 2) {
                assertEquals((a.position.latitude + b.position.latitude) / 2, c.getPosition().latitude, 1e-9);
            }
        }

        assertEquals(Arrays.asList(1, 1, 1), sizes(algorithm.getClusters(19)));

        algorithm.clearItems();
        assertEquals(0, algorithm.getClusters(10).size());
        assertEquals(0, algorithm.getItems().size());
    }
}
