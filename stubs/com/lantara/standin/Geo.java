/*
 * Stand-in support for the API stand-in (ApiServer): the plane and map arithmetic that the app's
 * own server and Google's directions service would do, as plain great-circle maths on [lat, lng]
 * pairs, plus Google's encoded-polyline format.
 */
package com.lantara.standin;

class Geo {

    static final double EARTH_RADIUS_M = 6371000d;

    /** City driving speed used for every time estimate: 30 km/h, in metres per second. */
    static final double CITY_SPEED_MPS = 30000d / 3600d;

    static final double METERS_PER_MILE = 1609.344d;

    /** Great-circle distance in metres between two [lat, lng] points. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(h)));
    }

    /** Seconds to drive the given metres at city speed. */
    static int driveSeconds(double meters) {
        return (int) Math.round(meters / CITY_SPEED_MPS);
    }

    /** Initial bearing in degrees (0-360) from a to b. */
    static float bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d);
    }

    /** The point reached from start after the given metres on the given bearing (degrees). */
    static double[] offset(double[] start, double bearingDeg, double meters) {
        double d = meters / EARTH_RADIUS_M;
        double brng = Math.toRadians(bearingDeg);
        double lat1 = Math.toRadians(start[0]);
        double lng1 = Math.toRadians(start[1]);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lng2 = lng1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new double[]{Math.toDegrees(lat2), ((Math.toDegrees(lng2) + 540d) % 360d) - 180d};
    }

    /** The point the given fraction (0-1) of the way from a to b. */
    static double[] between(double[] a, double[] b, double fraction) {
        return offset(a, bearing(a, b), distance(a, b) * fraction);
    }

    /** Google's encoded polyline of the given [lat, lng] points. */
    static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
