/*
 * Converts an equatorial Body position into azimuth and altitude for a Location and stores the
 * results in this object's fields, so one instance can be recalculated again and again. The
 * getters return what the last calculate call left, or the constructor values before any call.
 */
package solmetix.flu.astro;

import solmetix.flu.util.FixedPoint;

/**
 * HorizontalPosition is an azimuth, from north through east, and an altitude,
 * in fixed-point degrees.
 */
public class HorizontalPosition {
    private long azimuth;
    private long altitude;

    public HorizontalPosition(long azimuth,
                              long altitude) {
        this.azimuth = azimuth;
        this.altitude = altitude;
    }

    public long getAzimuth() {
        return azimuth;
    }

    public long getAltitude() {
        return altitude;
    }

    /**
     * Places the body in the sky of the location at the given Greenwich sidereal time, in
     * fixed-point degrees.
     */
    public void calculate(Body body,
                          Location location,
                          long siderealTime) {
        // Local hour angle: Greenwich sidereal time plus east longitude gives local sidereal time,
        // and right ascension is subtracted from it. The sum is not reduced here because sin and
        // cos reduce their argument themselves.
        long hourAngle = FixedPoint.toRadians(siderealTime + location.getLongitude() -
                                              body.getRightAscension());
        long declination = FixedPoint.toRadians(body.getDeclination());
        long latitude = FixedPoint.toRadians(location.getLatitude());
        long sinDec = FixedPoint.sin(declination);
        long cosDec = FixedPoint.cos(declination);
        long sinLat = FixedPoint.sin(latitude);
        long cosLat = FixedPoint.cos(latitude);
        long cosHour = FixedPoint.cos(hourAngle);
        // Altitude from sin(alt) = sin(lat)·sin(dec) + cos(lat)·cos(dec)·cos(H).
        altitude = FixedPoint.toDegrees(FixedPoint.asin(
          FixedPoint.mul(sinLat,
                         sinDec) +
          FixedPoint.mul(FixedPoint.mul(cosLat,
                                        cosDec),
                         cosHour)));
        // The minus sign makes azimuth run from north through east. On the meridian (H = 0) with
        // dec above lat the x term is positive, giving 0 (north); with dec below lat it is
        // negative, giving 180 (south).
        azimuth = FixedPoint.normalizeAngle(FixedPoint.toDegrees(FixedPoint.atan2(
          -FixedPoint.mul(cosDec,
                          FixedPoint.sin(hourAngle)),
          FixedPoint.mul(sinDec,
                         cosLat) -
          FixedPoint.mul(FixedPoint.mul(cosDec,
                                        sinLat),
                         cosHour))));
    }
}
