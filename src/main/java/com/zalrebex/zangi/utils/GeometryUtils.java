package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.screens.phone.Point2;

public class GeometryUtils {

    public static double distance(Point2 p1, Point2 p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    // Returns { tangent length for the given radius, distance between finalPos and p1 },
    // using the distance from start to the line through finalPos and p1.
    public static Double[] tangentLengths(Point2 start, Point2 finalPos, Point2 p1, double radius){
        // Result holds NaN when start lies farther than radius from the line, because the
        // square-root input goes negative.
        final double finalAndPointDistance = distance(finalPos, p1);
        // Perpendicular distance from start to the line through finalPos and p1; if the two points
        // coincide the divisor is zero.
        final double d = Math.abs(((p1.y - finalPos.y) * start.x +
                (finalPos.x - p1.x) * start.y +
                (p1.x * finalPos.y - finalPos.x * p1.y)) / Math.sqrt(Math.pow((p1.y - finalPos.y), 2) + Math.pow((finalPos.x - p1.x), 2)));
        final double tangentLenNorm = radius * radius - d*d;
        final double tangentLenAnim = Math.sqrt(tangentLenNorm);
        Double result[] = { tangentLenAnim, finalAndPointDistance };
        return result;
    }

    // Linear interpolation of the intersection point between two lines.
    public static float intercept(float yPos, float top, float bottom, float finalPos) {
        float i = (yPos * bottom - yPos * finalPos + finalPos * bottom - top * bottom) / (bottom - top);
        return i;
    }

    public static float clamp(float yPos, int dragRadius, int maxRadius) {
        if (yPos < 0) yPos = 0;
        else if (yPos + dragRadius >= maxRadius) yPos = maxRadius - dragRadius;
        return yPos;
    }

}
