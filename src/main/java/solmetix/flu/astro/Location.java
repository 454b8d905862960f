/*
 * Holds an observer's fixed-point longitude and latitude; HorizontalPosition adds the longitude to
 * Greenwich sidereal time, so a place east of Greenwich gets a later local sidereal time.
 */
package solmetix.flu.astro;

/**
 * Location is a place on the Earth in fixed-point degrees, east and north
 * positive.
 */
public class Location {
    private long longitude;
    private long latitude;

    public Location(long longitude,
                    long latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public long getLongitude() {
        return longitude;
    }

    public long getLatitude() {
        return latitude;
    }
}
