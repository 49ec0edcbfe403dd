package sms.geometry;

/**
 * Progress sent by a repetition loop: x is the progress of the current repetition and y that of
 * the whole task.
 */
public class Coordinate2D extends FloatValue {
    public final float x;
    public final float y;

    public Coordinate2D(float x, float y) {
        super(y);
        this.x = x;
        this.y = y;
    }
}
