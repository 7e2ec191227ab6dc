/*
 * Turns two latitude/longitude pairs into a short distance label: Android's Location class
 * measures the distance in metres, then formatMeters chooses whole metres, one-decimal kilometres
 * or whole kilometres.
 */
package com.zalrebex.zangi.screens.sms;

import android.location.Location;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Locale;

class DistanceFormatter {
    private static final String logTag = DistanceFormatter.class.getSimpleName();

    static String distanceText(double startLat, double startLong, double finishLat, double finishLong) {
        Location from = new Location("A");
        from.setLatitude(startLat);
        from.setLongitude(startLong);

        Location to = new Location("B");
        to.setLatitude(finishLat);
        to.setLongitude(finishLong);

        // distanceTo returns metres as a float, which is widened to double for formatting.
        double distanceInMeters = from.distanceTo(to);

        return formatMeters(distanceInMeters);
    }

    private static String formatMeters(double distance) {
        double distanceCopy = Math.abs(distance);

        // unit used for the "0" fallback when formatting fails
        String unit = "";
        long roundedDistance = 0;
        try {
            roundedDistance = Math.round(distanceCopy);
            // Rounding first means 999.6 m becomes 1000 and takes the kilometre path, printing
            // "1.0 km ".
            if (roundedDistance < 1000) {
                unit = " m ";
                return String.format(Locale.getDefault(), "%1$d%2$s", Math.round(distanceCopy), " m ");
            }

            double distanceInKilometres = distanceCopy / 1000;
            long roundedKilometres = Math.round(distanceInKilometres * 10);
            unit = " km ";
            // The test uses rounded tenths, not the raw value: 9960 m is 9.96 km, which rounds to
            // 100 tenths, or 10.0, so it prints "10 km " rather than "10.0 km ".
            if (((double) roundedKilometres / 10) < 10) {
                return String.format(Locale.getDefault(), "%1$,.1f%2$s", distanceInKilometres, " km ");
            }

            return String.format(Locale.getDefault(), "%1$,d%2$s", Math.round(distanceInKilometres), " km ");
        } catch (ArithmeticException e) {
            Logger.error(logTag, e.getMessage());
            return "0 " + unit;
        }
    }
}
