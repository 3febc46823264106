/*
 * Estimates one latitude/longitude from circles given as {lat, lng, radius in metres}. centroid
 * projects each circle onto a flat metre grid centred on the first circle, raising every radius to
 * at least 200 m. findIntersectionPoints then gathers candidate points from each pair of circles,
 * and keepPointsInsideAll keeps those lying within every circle. The mean of the survivors is
 * projected back to degrees. When that mean is NaN or any step throws, the first circle's centre
 * is returned.
 */
package com.torromex.flowsensesdk.LocationService;

import android.util.Log;

import java.util.ArrayList;

public class GeoIntersections {

    /**
     * Tolerance in metres, so intersection points that rounding places just outside a circle still
     * count as inside.
     */
    private static double EPSILON = 1e-10;

    /**
     * Each unordered pair is visited once, so n circles give n(n-1)/2 pairs and up to two
     * candidates per pair.
     */
    private static ArrayList<double[]> findIntersectionPoints(ArrayList<double[]> circles) {
        ArrayList<double[]> candidates = new ArrayList<>();
        for(int i = 0; i < circles.size(); i++){
            for(int j = i + 1; j < circles.size(); j++){
                double[][] intersections = circleIntersections(circles.get(i), circles.get(j));
                for (double[] intersection : intersections) {
                    candidates.add(intersection);
                }
            }
        }

        return keepPointsInsideAll(candidates, circles);
    }

    private static ArrayList<double[]> keepPointsInsideAll(ArrayList<double[]> candidates, ArrayList<double[]> circles) {
        ArrayList<double[]> result = new ArrayList<>();

        for (double[] candidate : candidates) {
            if (isInsideAll(candidate, circles)) {
                result.add(candidate);
            }
        }

        return result;
    }

    private static boolean isInsideAll(double[] point, ArrayList<double[]> circles) {
        for (int i = 0; i < circles.size(); i++) {
            // The radius is in index 2. A candidate is compared only with indices 0 and 1 of each
            // circle.
            if (distance(point, circles.get(i)) > circles.get(i)[2] + EPSILON)
                return false;
        }
        return true;
    }

    /**
     * Equirectangular inverse: 110574 m per degree of latitude, and 111320·cos(originLat) m per
     * degree of longitude. At originLat 60°, cos is 0.5, so 55660 m east adds 1° of longitude. It
     * is accurate only near the origin.
     */
    private static double[] toLatLng(double xMeters, double yMeters, double originLat, double originLng) {
        double lat = originLat + (yMeters / 110574);
        double lng = originLng + (xMeters / (111320 * Math.cos(originLat * Math.PI / 180)));
        return new double[]{lat, lng};
    }

    /**
     * The projection is relative to the origin, so the first circle maps to (0, 0). The radius
     * passes through unchanged as the third element.
     */
    private static double[] toLocalXY(double lat, double lng, double rMeters, double originLat, double originLng) {
        double y = (lat - originLat) * 110574;
        double x = (lng - originLng) * 111320 * Math.cos(originLat * Math.PI / 180);
        return new double[]{x, y, rMeters};
    }

    /**
     * Two-circle intersection: a is the distance from p1's centre along the centre line to the
     * chord midpoint, and h is half the chord. Example: r0 = r1 = 5 and d = 6 give a = 3 and h =
     * 4.
     */
    private static double[][] circleIntersections(double[] p1, double[] p2) {
        double r0 = p1[2];
        double r1 = p2[2];
        double dx = p2[0] - p1[0];
        double dy = p2[1] - p1[1];
        double d = Math.sqrt(dx * dx + dy * dy);

        // When the circles are apart, tangent, nested or concentric (d = 0), the single candidate
        // is p1's own centre. This also keeps d out of the divisions below.
        if (d >= r0 + r1 || d <= Math.abs(r0 - r1)) return new double[][]{p1};

        double a = (r0 * r0 - r1 * r1 + d * d) / (2 * d);
        double h = Math.sqrt(r0 * r0 - a * a);

        double x2 = p1[0] + a * dx / d;
        double y2 = p1[1] + a * dy / d;

        double rx = -dy * (h / d);
        double ry = -dx * (h / d);

        double[][] result = new double[2][2];
        result[0] = new double[]{x2 + rx, y2 - ry};
        result[1] = new double[]{x2 - rx, y2 + ry};
        return result;
    }

    private static double distance(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
    }

    /**
     * The list must be non-empty, since get(0) runs outside the try. With one circle there are no
     * pairs, so the mean is 0/0 = NaN and the result falls back to that circle's centre.
     */
    public static double[] centroid(ArrayList<double[]> circles) {
        double originLat = circles.get(0)[0];
        double originLng = circles.get(0)[1];

        ArrayList<double[]> localCircles = new ArrayList<>();
        try {

            for (double[] circle : circles) {
                localCircles.add(toLocalXY(
                        circle[0], circle[1],
                        circle[2] >= 200 ? circle[2] : 200,
                        originLat, originLng));
            }
            ArrayList<double[]> interestPoints = findIntersectionPoints(localCircles);
            double sumX = 0, sumY = 0;
            for (double[] p : interestPoints) {
                sumX += p[0];
                sumY += p[1];
            }

            // When no candidate survives, the size is zero and the sums become NaN, which the
            // check below replaces with the origin.
            sumX /= interestPoints.size();
            sumY /= interestPoints.size();

            double[] coor = toLatLng(sumX, sumY, originLat, originLng);
            if (Double.isNaN(coor[0]) || Double.isNaN(coor[1])) {
                coor[0] = originLat;
                coor[1] = originLng;
            }

            return coor;

        } catch (Exception ex) {
            Log.e("TorromexSDK", "Error finding intersection coordinates");
            ex.printStackTrace();
            return new double[]{originLat, originLng};
        }
    }
}
