package app.format;

public class GeoPoint {
    /**
     * Defines the latitude and longitude as integers (microdegrees).
     */
    public int latitudeE6;
    public int longitudeE6;

    /**
     * Creates a GeoPoint from latitude and longitude values,
     * supplied as double in degrees. Latitude is clamped to
     * the range from -80 to 80 degrees.
     *
     * @param latitude Given in degrees (not in micro degrees).
     * @param longitude Given in degrees (not in micro degrees).
     */
    public GeoPoint(double latitude, double longitude) {
        if (latitude < -80.0) latitude = -80.0;
        else if (latitude > 80.0) latitude = 80.0;

        // The cast truncates toward zero; e.g. 45.5 gives 45500000.
        this.latitudeE6 = (int)(latitude * 1000000);
        //  normalize longitude
        longitude = (longitude % 360.0);
        // Maps into (-180, 180]; e.g. 190 gives -170, -190 gives 170 and 540 gives 180.
        longitude = longitude <= -180.0 ? longitude + 360.0 : longitude > 180.0 ? longitude - 360.0 : longitude;

        this.longitudeE6 = (int) (longitude * 1000000);
    }
}
