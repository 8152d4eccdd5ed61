package com.telvifen.apps.postexoma.model;

/**
 * One touch point of a board stroke, as stored in the realtime database (keys time, point).
 */
public class PointDB {
    private long time;
    private Point point;

    public PointDB() {
    }

    public PointDB(long time, Point point) {
        this.time = time;
        this.point = point;
    }

    public Point getPoint() {
        return point;
    }
}
