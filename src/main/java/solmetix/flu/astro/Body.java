/*
 * Holds one mutable equatorial position; setPosition lets a single instance be moved and reused,
 * as the chart code does for the points of its lines, instead of allocating one per point.
 */
package solmetix.flu.astro;

/**
 * Body is a point of the sky: the Sun, Moon, a planet, a star or a point of a
 * line, at a right ascension and declination in fixed-point degrees.
 */
public class Body {
    private long rightAscension;
    private long declination;

    public Body(long rightAscension,
                long declination) {
        setPosition(rightAscension,
                    declination);
    }

    public void setPosition(long rightAscension,
                            long declination) {
        this.rightAscension = rightAscension;
        this.declination = declination;
    }

    public long getRightAscension() {
        return rightAscension;
    }

    public long getDeclination() {
        return declination;
    }
}
