package sms.geometry;

import sms.time.progress.Metrics;

/**
 * Progress of a whole job: the repetition, task and cycle progress of a Coordinate plus the
 * overall progress.
 */
public class Coordinate3D extends Metrics {

    public Coordinate3D(float x, float y, float altitude, float overall) {
        super(x, y, altitude, overall);
    }
}
