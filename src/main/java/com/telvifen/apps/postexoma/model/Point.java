/*
 * Mutable pair of public float coordinates; the empty constructor leaves both at 0.
 */
package com.telvifen.apps.postexoma.model;

public class Point {
    public float X;
    public float Y;

    public Point() {
    }

    public Point(float x, float y) {
        this.X = x;
        this.Y = y;
    }
}
