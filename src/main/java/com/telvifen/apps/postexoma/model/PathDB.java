/*
 * Data holder for one stroke: its colour string, its width, the owning user's id as a string, and
 * its ordered point list.
 */
package com.telvifen.apps.postexoma.model;

import java.util.List;

/**
 * One board stroke, as stored in the realtime database (keys color, points, user_id, width).
 */
public class PathDB {
    private String color;
    private List<PointDB> points;
    private String user_id;
    private float width;

    /**
     * The empty constructor lets a reflective mapper create the object before setting its fields.
     */
    public PathDB() {
    }

    /**
     * Builds a complete stroke in one call.
     */
    public PathDB(String color, List<PointDB> points, String user_id, float width) {
        this.color = color;
        this.points = points;
        this.user_id = user_id;
        this.width = width;
    }

    public String getColor() {
        return color;
    }

    public List<PointDB> getPoints() {
        return points;
    }

    public String getUser_id() {
        return user_id;
    }

    public float getWidth() {
        return width;
    }
}
