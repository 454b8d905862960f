/*
 * Sets an Ephemeris to fixed instants in milliseconds and checks its fixed-point results against
 * reference values in degrees: sun and planet places, moon phase, sidereal time, a horizontal
 * position and the accepted date range. The degrees helper turns each fixed-point long into
 * degrees, and apart measures angles around the circle so that results near 0 and 360 still match.
 * Every test builds its own Ephemeris through at, so no state passes between tests.
 */
package solmetix.uSolun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import solmetix.flu.astro.Body;
import solmetix.flu.astro.HorizontalPosition;
import solmetix.flu.astro.Location;
import solmetix.flu.util.FixedPoint;

/**
 * Checks the ephemeris against known instants, within the accuracy of its low-precision method.
 */
public class EphemerisTest {
    /**
     * Tolerance of one degree for moon phase, planets and horizontal positions, looser than the
     * 0.1 degree used for the sun and sidereal time.
     */
    private static final double POSITION = 1.0;
    /**
     * 2024-01-01 00:00 UTC.
     */
    private static final long NEW_YEAR_2024 = 1704067200000L;

    /**
     * An ephemeris at the given time in milliseconds since 1970 UTC.
     */
    private static Ephemeris at(long time) {
        Ephemeris ephemeris = new Ephemeris();
        ephemeris.setTime(time);
        return ephemeris;
    }

    private static double degrees(long fixed) {
        // The cast comes before the division so the fraction of a degree is kept; a long division
        // would cut it to whole units.
        return fixed / (double) FixedPoint.ONE;
    }

    /**
     * Distance of two angles around the circle, in degrees.
     */
    private static double apart(double a,
                                double b) {
        // The modulo folds differences of more than a full turn, and the minimum takes the shorter
        // way round, e.g. 359 and 1 give 358, then min(358, 2) = 2.
        double d = Math.abs(a - b) % 360;
        return Math.min(d,
                        360 - d);
    }

    private static void assertPlace(double rightAscension,
                                    double declination,
                                    Body body,
                                    double tolerance) {
        // Right ascension wraps at 360, so it is checked as a circular distance from zero;
        // declination stays within -90 to 90 and is compared directly.
        assertEquals(0,
                     apart(rightAscension,
                           degrees(body.getRightAscension())),
                     tolerance);
        assertEquals(declination,
                     degrees(body.getDeclination()),
                     tolerance);
    }

    @Test
    public void sunAtEquinoxAndSolstice() {
        // 2024-03-20 03:06 and 2024-06-20 20:51 UTC
        assertPlace(0,
                    0,
                    at(1710903960000L).getSun(),
                    0.1);
        // At the solstice the sun stands at 90 degrees of right ascension with declination equal
        // to the obliquity of the ecliptic.
        assertPlace(90,
                    23.44,
                    at(1718916660000L).getSun(),
                    0.1);
    }

    @Test
    public void moonPhaseAtFullAndNewMoon() {
        // Full moon 2024-01-25 17:54, new moon 2024-02-09 22:59 UTC
        assertEquals(0,
                     apart(180,
                           degrees(at(1706205240000L).getMoonPhase())),
                     POSITION);
        // A new-moon phase may come back just under 360, which apart still counts as near 0.
        assertEquals(0,
                     apart(0,
                           degrees(at(1707519540000L).getMoonPhase())),
                     POSITION);
    }

    @Test
    public void planetsAtNewYear2024() {
        Ephemeris ephemeris = at(NEW_YEAR_2024);
        // Apparent places of date: Jupiter 2h 14m 44.5s +12 15' 50"; Venus 16h 03m 48.2s -18 46' 09"
        assertPlace(33.685,
                    12.264,
                    ephemeris.getPlanet(4),
                    POSITION);
        // Reference places converted to degrees: 16h 03m 48.2s is 240 + 0.75 + 0.2008 = 240.951,
        // 2h 14m 44.5s is 30 + 3.5 + 0.1854 = 33.685, and 12 15' 50" is 12.264.
        assertPlace(240.951,
                    -18.769,
                    ephemeris.getPlanet(2),
                    POSITION);
    }

    /**
     * Sidereal time is converted at 15 degrees per hour, so 6h 40m 36.6s gives 100.1525.
     */
    @Test
    public void greenwichMeanSiderealTime() {
        // J2000.0, 2000-01-01 12:00 UTC
        assertEquals(280.4606,
                     degrees(at(946728000000L).getSiderealTime()),
                     0.1);
        // 6h 40m 36.6s at 2024-01-01 00:00 UTC
        assertEquals(100.1526,
                     degrees(at(NEW_YEAR_2024).getSiderealTime()),
                     0.1);
    }

    @Test
    public void horizontalPositionOnTheMeridian() {
        Ephemeris ephemeris = at(NEW_YEAR_2024);
        long latitude = FixedPoint.parse("51.51");
        Location location = new Location(0,
                                          latitude);
        long siderealTime = ephemeris.getSiderealTime();
        HorizontalPosition position = new HorizontalPosition(0,
                                                             0);
        // A body whose right ascension equals the sidereal time at longitude 0 has hour angle zero
        // and lies on the meridian; with declination equal to the latitude it stands at the
        // zenith, altitude 90.
        position.calculate(new Body(siderealTime,
                                    latitude),
                           location,
                           siderealTime);
        assertEquals(90,
                     degrees(position.getAltitude()),
                     POSITION);
        // On the equator the meridian altitude is 90 minus the latitude, 38.49 here, and the body
        // lies due south, which the test expects as azimuth 180.
        position.calculate(new Body(siderealTime,
                                    0),
                           location,
                           siderealTime);
        assertEquals(90 - 51.51,
                     degrees(position.getAltitude()),
                     POSITION);
        assertEquals(180,
                     degrees(position.getAzimuth()),
                     POSITION);
    }

    @Test
    public void validDates() {
        // The two rejected instants lie just outside each end of the range that isValidDate
        // accepts.
        assertTrue(Ephemeris.isValidDate(at(NEW_YEAR_2024).getDate()));
        // 2100-01-01 00:00 and 1899-12-31 23:59 UTC
        assertFalse(Ephemeris.isValidDate(new Date(4102444800000L)));
        assertFalse(Ephemeris.isValidDate(new Date(-2208988860000L)));
    }
}
