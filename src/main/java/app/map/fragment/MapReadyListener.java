package app.map.fragment;

/**
 * Keeps a final reference to the fragment it was built for.
 */
public class MapReadyListener implements d.c.a.b.k.b_2.e_2 {

    public final ReportMapFragment mapFragment;

    public MapReadyListener(ReportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

}
