package sms.geometry;

/**
 * Progress sent by a cycle: x is the progress of the current repetition, y that of the current
 * task and altitude that of the cycle.
 */
public class Coordinate extends FloatValue {
    public final float x;
    public final float y;
    public final float altitude;

    public Coordinate(float x, float y, float altitude) {
        super(altitude);
        this.x = x;
        this.y = y;
        this.altitude = altitude;
    }
}
