package feedback.send.position;

/**
 * Carries the fragment and the map for the callback registered in MapPickerFragment.f.
 */
public class MapStatusCallback implements d.c.a.b.k.b_2.c_2 {
	public final MapPickerFragment listener;
	public final d.c.a.b.k.b_2 map;

	public MapStatusCallback(MapPickerFragment listener, d.c.a.b.k.b_2 map) {
		this.listener = listener;
		this.map = map;
	}
}
