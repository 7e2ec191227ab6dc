package com.zalrebex.zangi.screens.phone;

/**
 * A point of the plane, as GeometryUtils measures between them.
 */
public class Point2 {
    public double x;
    public double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
