/*
 * Computes the geocentric right ascension and declination of the Sun, the Moon and eight planets
 * for a time in milliseconds, along with Greenwich sidereal time and the Moon's elongation, and
 * caches them until the time changes. Every getter calls compute(), which splits the time since
 * J2000 into whole days and seconds, derives sidereal time, obliquity and precession, and lets
 * computeOrbit fill heliocentric x, y and z for each table row. Subtracting row 0 from each planet
 * gives its geocentric direction, while the Moon comes from mean arguments plus sine series.
 * setPlace then turns each ecliptic place into equatorial coordinates. The working fields days,
 * seconds, the obliquity sines and x, y, z are shared between these methods, so days and seconds
 * must be set before any angle or element is taken.
 */
package solmetix.uSolun;

import java.util.Date;

import solmetix.flu.astro.Body;
import solmetix.flu.astro.Location;
import solmetix.flu.util.FixedPoint;

/**
 * Ephemeris holds the time, the 'Now' correction and the location, and gives the geocentric
 * places of the Sun, the Moon and the planets by a low-precision method good to a fraction of a
 * degree from 1900 to 2100: the Earth and planets move on Keplerian orbits from their mean
 * elements and rates (JPL, "Keplerian Elements for Approximate Positions of the Major Planets",
 * the 1800-2050 table), and the Moon from its mean arguments with the largest periodic terms of
 * the lunar theory (Meeus, "Astronomical Algorithms", chapter 47). Places are referred to the
 * mean equinox of date, without nutation, aberration or light time.
 */
public class Ephemeris {
    /**
     * One step of the time keys: an hour in milliseconds.
     */
    public static final long TIME_STEP = 3600000L;
    private static final long MS_PER_DAY = 86400000L;
    private static final long SECONDS_PER_DAY = 86400L;
    /**
     * Period handed to linear for every rate in the tables, which are given per Julian century.
     */
    private static final long DAYS_PER_CENTURY = 36525L;
    /**
     * J2000.0, 2000-01-01 12:00, in milliseconds since 1970 (UTC taken for TT).
     */
    private static final long J2000 = 946728000000L;
    /**
     * 1900-01-01 and 2100-01-01 UTC in milliseconds since 1970.
     */
    private static final long FIRST_DATE = -2208988800000L;
    private static final long END_DATE = 4102444800000L;
    /**
     * The tables below give their numbers in units of 1e-8 (degrees, AU or none).
     */
    private static final long SCALE = 100000000L;
    /**
     * Modulus for angle: angles are wrapped in table units while they are still exact integers,
     * before any conversion to FixedPoint.
     */
    private static final long SCALED_CIRCLE = 360L * SCALE;
    /**
     * Mean elements at J2000.0, each followed by its rate per Julian century, for the ecliptic
     * and equinox of J2000: semi-major axis a (AU), eccentricity e, inclination I, mean longitude
     * L, longitude of perihelion and longitude of the ascending node (degrees). Row 0 is the
     * Earth-Moon barycentre, rows 1 to 8 the planets in the order of getPlanet.
     */
    private static final long[][] ELEMENTS = {
        // Earth-Moon barycentre
        {100000261L, 562L, 1671123L, -4392L, -1531L, -1294668L,
         10046457166L, 3599937244981L, 10293768193L, 32327364L, 0L, 0L},
        // Mercury
        {38709927L, 37L, 20563593L, 1906L, 700497902L, -594749L,
         25225032350L, 14947267411175L, 7745779628L, 16047689L, 4833076593L, -12534081L},
        // Venus
        {72333566L, 390L, 677672L, -4107L, 339467605L, -78890L,
         18197909950L, 5851781538729L, 13160246718L, 268329L, 7667984255L, -27769418L},
        // Mars
        {152371034L, 1847L, 9339410L, 7882L, 184969142L, -813131L,
         -455343205L, 1914030268499L, -2394362959L, 44441088L, 4955953891L, -29257343L},
        // Jupiter
        {520288700L, -11607L, 4838624L, -13253L, 130439695L, -183714L,
         3439644051L, 303474612775L, 1472847983L, 21252668L, 10047390909L, 20469106L},
        // Saturn
        {953667594L, -125060L, 5386179L, -50991L, 248599187L, 193609L,
         4995424423L, 122249362201L, 9259887831L, -41897216L, 11366242448L, -28867794L},
        // Uranus
        {1918916464L, -196176L, 4725744L, -4397L, 77263783L, -242939L,
         31323810451L, 42848202785L, 17095427630L, 40805281L, 7401692503L, 4240589L},
        // Neptune
        {3006992276L, 26291L, 859048L, 5105L, 177004347L, 35372L,
         -5512002969L, 21845945325L, 4496476227L, -32241464L, 13178422574L, -508664L},
        // Pluto
        {3948211675L, -31596L, 24882730L, 5170L, 1714001206L, 4818L,
         23892903833L, 14520780515L, 22406891629L, -4062942L, 11030393684L, -1183482L}};
    /**
     * The Moon's mean longitude L', mean elongation D, the Sun's mean anomaly M, the Moon's mean
     * anomaly M' and its argument of latitude F in degrees at J2000.0, each followed by its rate
     * per Julian century.
     */
    private static final long[] MOON_ARGUMENTS = {
        21831644770L, 48126788123421L,
        29785019210L, 44526711140340L,
        35752910920L, 3599905029090L,
        13496339640L, 47719886750550L,
        9327209500L, 48320201752330L};
    /**
     * Periodic terms of the Moon's longitude and latitude: the multiples of D, M, M' and F in the
     * argument of a sine, then its amplitude in 1e-6 degrees.
     */
    private static final int[] MOON_LONGITUDE = {
        0, 0, 1, 0, 6288774,
        2, 0, -1, 0, 1274027,
        2, 0, 0, 0, 658314,
        0, 0, 2, 0, 213618,
        0, 1, 0, 0, -185116,
        0, 0, 0, 2, -114332,
        2, 0, -2, 0, 58793,
        2, -1, -1, 0, 57066,
        2, 0, 1, 0, 53322,
        2, -1, 0, 0, 45758,
        0, 1, -1, 0, -40923,
        1, 0, 0, 0, -34720,
        0, 1, 1, 0, -30383,
        2, 0, 0, -2, 15327,
        0, 0, 1, 2, -12528,
        0, 0, 1, -2, 10980,
        4, 0, -1, 0, 10675,
        0, 0, 3, 0, 10034};
    /**
     * Same five-int layout as MOON_LONGITUDE; the sum of these terms is the whole latitude, with
     * no mean part added.
     */
    private static final int[] MOON_LATITUDE = {
        0, 0, 0, 1, 5128122,
        0, 0, 1, 1, 280602,
        0, 0, 1, -1, 277693,
        2, 0, 0, -1, 173237,
        2, 0, -1, 1, 55413,
        2, 0, -1, -1, 46271,
        2, 0, 0, 1, 32573,
        0, 0, 2, 1, 17198,
        2, 0, 1, -1, 9266,
        0, 0, 2, -1, 8822};
    /**
     * Index of the Moon in the tables of places; 0 is the Sun and 1 to 8 the planets.
     */
    private static final int MOON = 9;
    /**
     * Only stored and handed back here; nothing in compute reads it, so the cached places and the
     * Greenwich sidereal time do not change with the location.
     */
    private Location location;
    /**
     * Read only by setNow and the minute accessors; setTime and setDate do not add it.
     */
    private long timeOffset;
    private long time;
    /**
     * The time of the places below, which are computed again only when the time has changed.
     */
    private long computedTime;
    /**
     * Needed besides computedTime: a time of exactly 0 would otherwise match the initial
     * computedTime of 0, and the empty arrays would be returned.
     */
    private boolean computed;
    private long siderealTime;
    private long moonPhase;
    /**
     * Indexed 0 for the Sun, 1 to 8 for the planets in ELEMENTS order and MOON (9) for the Moon,
     * which gives ten entries.
     */
    private final long[] rightAscensions = new long[MOON + 1];
    private final long[] declinations = new long[MOON + 1];
    // Working values of one computation
    private long days;
    private long seconds;
    private long sinObliquity;
    private long cosObliquity;
    /**
     * Heliocentric ecliptic coordinates of the J2000 frame in fixed-point AU, one per ELEMENTS
     * row. computeOrbit fills them, and compute then subtracts row 0 from the rest.
     */
    private final long[] x = new long[ELEMENTS.length];
    private final long[] y = new long[ELEMENTS.length];
    private final long[] z = new long[ELEMENTS.length];

    /**
     * Starts at the present time, without correction, in London.
     */
    public Ephemeris() {
        // Longitude first, then latitude; west of Greenwich is negative, as the location form in
        // the tests shows.
        location = new Location(FixedPoint.parse("-0.13"),
                                FixedPoint.parse("51.51"));
        // The default offset is 0, so this agrees with setNow at start.
        time = System.currentTimeMillis();
    }

    // Static methods

    /**
     * Whether the method serves the date: from 1900-01-01 up to 2100-01-01 UTC.
     */
    public static boolean isValidDate(Date date) {
        long ms = date.getTime();
        // Half-open range: 2100-01-01 00:00 UTC itself is refused, while 1900-01-01 00:00 is
        // accepted.
        return ms >= FIRST_DATE && ms < END_DATE;
    }

    /**
     * Sum of the sines of a table of periodic terms, in fixed-point degrees.
     */
    private static long series(int[] terms,
                               long elongation,
                               long sunAnomaly,
                               long moonAnomaly,
                               long latitudeArgument) {
        long sum = 0;
        // Five ints per term. The argument is an integer combination of angles between 0 and 360
        // and is not reduced before the sine, because the sine is periodic.
        for (int i = 0; i < terms.length; i += 5) {
            long argument = terms[i] * elongation + terms[i + 1] * sunAnomaly +
                            terms[i + 2] * moonAnomaly + terms[i + 3] * latitudeArgument;
            // Each product is the amplitude in 1e-6 degrees times a fixed-point sine. The first
            // longitude term at M' = 90 gives 6288774 × ONE, which is 6.288774 degrees once
            // divided below.
            sum += terms[i + 4] * FixedPoint.sin(FixedPoint.toRadians(argument));
        }
        // Dividing the summed products once, rather than each term, keeps the fractional parts of
        // every term.
        return sum / 1000000L;
    }

    /**
     * Angle in fixed-point degrees, from -180 to 180, of the point (x, y).
     */
    private static long direction(long y,
                                  long x) {
        // Takes y first, as atan2 does, so the sign of y picks the half-plane and the result runs
        // from -180 to 180.
        return FixedPoint.toDegrees(FixedPoint.atan2(y,
                                                     x));
    }

    /**
     * Latitude in fixed-point degrees of the point (x, y, z).
     */
    private static long elevation(long x,
                                  long y,
                                  long z) {
        // The second argument of atan2 is the distance in the xy plane, which is never negative,
        // so the result stays within -90 to 90 and takes its sign from z.
        return direction(z,
                         FixedPoint.sqrt(FixedPoint.mul(x,
                                                        x) +
                                         FixedPoint.mul(y,
                                                        y)));
    }

    // New methods

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The 'Now' correction in milliseconds, added to the clock of the device.
     */
    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * The 'Now' correction in whole minutes.
     */
    public int getNowCorrection() {
        // Integer division truncates toward zero, so -90000 ms reads as -1 minute.
        return (int) (timeOffset / 60000L);
    }

    public void setNowCorrection(int minutes) {
        // The long literal makes the product long, so large minute counts cannot overflow an int.
        timeOffset = minutes * 60000L;
    }

    /**
     * Sets the time to the clock of the device with the 'Now' correction.
     */
    public void setNow() {
        // The only place where the correction is applied.
        time = System.currentTimeMillis() + timeOffset;
    }

    /**
     * The time in milliseconds since 1970-01-01 UTC.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        // Nothing is computed here; the next getter sees that time differs from computedTime and
        // computes again.
        this.time = time;
    }

    public Date getDate() {
        return new Date(time);
    }

    public void setDate(Date date) {
        time = date.getTime();
    }

    /**
     * Greenwich mean sidereal time in fixed-point degrees, from 0 to 360.
     */
    public long getSiderealTime() {
        compute();
        return siderealTime;
    }

    /**
     * Elongation of the Moon from the Sun along the ecliptic in fixed-point degrees, from 0 to
     * 360: 0 at new moon, 90 at first quarter, 180 at full moon and 270 at last quarter.
     */
    public long getMoonPhase() {
        compute();
        return moonPhase;
    }

    public Body getSun() {
        return getPlace(0);
    }

    public Body getMoon() {
        return getPlace(MOON);
    }

    /**
     * Planet 1 to 8: Mercury, Venus, Mars, Jupiter, Saturn, Uranus, Neptune or Pluto.
     */
    public Body getPlanet(int number) {
        // The number is used unchecked as the index, so 0 returns the Sun and 9 the Moon.
        return getPlace(number);
    }

    private Body getPlace(int index) {
        compute();
        // A new Body is built from the cached arrays on every call.
        return new Body(rightAscensions[index],
                        declinations[index]);
    }

    /**
     * base + rate * t in the units of the tables, where rate is per period days and t is the time
     * since J2000.0. The rate is split into whole units per day and a remainder so that every
     * product stays well within a long for thousands of years.
     */
    private long linear(long base,
                        long rate,
                        long period) {
        // rate × t / period is split as perDay × t + rest × t / period, with t in seconds over
        // SECONDS_PER_DAY. For the Earth's mean longitude, 3599937244981 over 36525 gives perDay
        // 98560910 (0.9856091 degrees a day) and rest 7231. With period 1, the rest is always 0.
        long perDay = rate / period;
        long rest = rate % period;
        // The sub-day part is added before the single division by SECONDS_PER_DAY, so seconds
        // contribute their fraction of a day rather than being truncated one by one.
        return base + perDay * days + (perDay * seconds + rest * (days * SECONDS_PER_DAY + seconds) /
                                       period) / SECONDS_PER_DAY;
    }

    /**
     * An element of the tables at the current time in fixed point.
     */
    private long element(long base,
                         long ratePerCentury) {
        // Linear value in 1e-8 units scaled down by SCALE into a FixedPoint number, used for a and
        // e.
        return FixedPoint.ratio(linear(base,
                                       ratePerCentury,
                                       DAYS_PER_CENTURY),
                                SCALE);
    }

    /**
     * An angle of the tables at the current time in fixed-point degrees, from 0 to 360.
     */
    private long angle(long base,
                       long rate,
                       long period) {
        // Decades of motion add many revolutions. The mod brings the sum back to 0 to 360
        // (36000000000 units) before scaling, which also handles the negative rates and negative
        // days before J2000.
        return FixedPoint.ratio(FixedPoint.mod(linear(base,
                                                      rate,
                                                      period),
                                               SCALED_CIRCLE),
                                SCALE);
    }

    /**
     * Computes the places for the current time unless they are known already.
     */
    private void compute() {
        // Both conditions are needed; see computed.
        if (computed && computedTime == time) {
            return;
        }
        long sinceJ2000 = time - J2000;
        // One hour before J2000, sinceJ2000 is -3600000, so ms is 82800000, days is -1 and seconds
        // is 82800. The day is floored and the remainder never goes negative.
        long ms = FixedPoint.mod(sinceJ2000,
                                 MS_PER_DAY);
        days = (sinceJ2000 - ms) / MS_PER_DAY;
        seconds = ms / 1000L;
        // 280.46061837 + 360.98564736629 degrees per day
        siderealTime = angle(28046061837L,
                             36098564737L,
                             1);
        // 23.43929111 degrees at J2000, falling 0.01300417 per century; only its sine and cosine
        // are kept for setPlace.
        long obliquity = FixedPoint.toRadians(angle(2343929111L,
                                                    -1300417L,
                                                    DAYS_PER_CENTURY));
        sinObliquity = FixedPoint.sin(obliquity);
        cosObliquity = FixedPoint.cos(obliquity);
        // General precession in longitude, from the equinox of J2000 to that of date
        long precession = angle(0L,
                                139697128L,
                                DAYS_PER_CENTURY);
        // All rows must be filled before any place is set, since every planet and the Sun use row
        // 0.
        for (int i = 0; i < ELEMENTS.length; i++) {
            computeOrbit(i);
        }
        // The Sun is seen from the Earth opposite to where the Earth is seen from the Sun.
        long sunLongitude = direction(-y[0],
                                      -x[0]) + precession;
        setPlace(0,
                 sunLongitude,
                 -elevation(x[0],
                            y[0],
                            z[0]));
        for (int i = 1; i < ELEMENTS.length; i++) {
            // Geocentric vector: planet minus Earth, both heliocentric in the same frame.
            long dx = x[i] - x[0];
            long dy = y[i] - y[0];
            long dz = z[i] - z[0];
            setPlace(i,
                     direction(dy,
                               dx) + precession,
                     elevation(dx,
                               dy,
                               dz));
        }
        // Pairs in MOON_ARGUMENTS: 0 and 1 are L', 2 and 3 are D, 4 and 5 are M, 6 and 7 are M',
        // and 8 and 9 are F.
        long elongation = angle(MOON_ARGUMENTS[2],
                                MOON_ARGUMENTS[3],
                                DAYS_PER_CENTURY);
        long sunAnomaly = angle(MOON_ARGUMENTS[4],
                                MOON_ARGUMENTS[5],
                                DAYS_PER_CENTURY);
        long moonAnomaly = angle(MOON_ARGUMENTS[6],
                                 MOON_ARGUMENTS[7],
                                 DAYS_PER_CENTURY);
        long latitudeArgument = angle(MOON_ARGUMENTS[8],
                                      MOON_ARGUMENTS[9],
                                      DAYS_PER_CENTURY);
        // After the series is added, the sum may fall slightly outside 0 to 360. setPlace works
        // only through sine and cosine, so it is left unwrapped, while moonPhase wraps it.
        long moonLongitude = angle(MOON_ARGUMENTS[0],
                                   MOON_ARGUMENTS[1],
                                   DAYS_PER_CENTURY) + series(MOON_LONGITUDE,
                                                              elongation,
                                                              sunAnomaly,
                                                              moonAnomaly,
                                                              latitudeArgument);
        setPlace(MOON,
                 moonLongitude,
                 series(MOON_LATITUDE,
                        elongation,
                        sunAnomaly,
                        moonAnomaly,
                        latitudeArgument));
        // Moon 100 and Sun 10 give 90, first quarter. Moon 5 and Sun 350 give -345, which wraps to
        // 15.
        moonPhase = FixedPoint.normalizeAngle(moonLongitude - sunLongitude);
        // Stamped only after every place and the phase are stored.
        computedTime = time;
        computed = true;
    }

    /**
     * Heliocentric ecliptic coordinates in AU of body i of the table, solving Kepler's equation
     * E - e sin E = M by Newton's method.
     */
    private void computeOrbit(int i) {
        long[] row = ELEMENTS[i];
        // The two columns per element are the J2000 value and its rate per century. Columns 6 and
        // 7 (mean longitude) are read after 8 to 11 because the anomaly needs the perihelion.
        long a = element(row[0],
                         row[1]);
        long e = element(row[2],
                         row[3]);
        long inclination = FixedPoint.toRadians(angle(row[4],
                                                      row[5],
                                                      DAYS_PER_CENTURY));
        long perihelion = angle(row[8],
                                row[9],
                                DAYS_PER_CENTURY);
        long node = angle(row[10],
                          row[11],
                          DAYS_PER_CENTURY);
        // Mean anomaly M = L - perihelion, from -180 to 180 degrees
        long meanLongitude = angle(row[6],
                                   row[7],
                                   DAYS_PER_CENTURY);
        // Adding 180, wrapping to 0 to 360 and subtracting 180 gives -180 to 180: a difference of
        // 350 becomes 530, then 170, then -10 degrees.
        long meanAnomaly = FixedPoint.toRadians(FixedPoint.normalizeAngle(meanLongitude - perihelion +
                                                                          FixedPoint.DEGREES_180) -
                                                FixedPoint.DEGREES_180);
        // Starting guess E = M + e sin M. Four Newton steps E -= (E - e sin E - M) / (1 - e cos E)
        // follow, with no convergence test; the largest eccentricity in the table is Pluto's,
        // about 0.249.
        long anomaly = meanAnomaly + FixedPoint.mul(e,
                                                    FixedPoint.sin(meanAnomaly));
        for (int k = 0; k < 4; k++) {
            anomaly -= FixedPoint.div(anomaly - FixedPoint.mul(e,
                                                               FixedPoint.sin(anomaly)) -
                                      meanAnomaly,
                                      FixedPoint.ONE - FixedPoint.mul(e,
                                                                      FixedPoint.cos(anomaly)));
        }
        // Place in the plane of the orbit, x towards the perihelion
        long px = FixedPoint.mul(a,
                                 FixedPoint.cos(anomaly) - e);
        long py = FixedPoint.mul(FixedPoint.mul(a,
                                                FixedPoint.sqrt(FixedPoint.ONE -
                                                                FixedPoint.mul(e,
                                                                               e))),
                                 FixedPoint.sin(anomaly));
        // Turned by the argument of perihelion, x towards the ascending node
        long argument = FixedPoint.toRadians(perihelion - node);
        long sinArgument = FixedPoint.sin(argument);
        long cosArgument = FixedPoint.cos(argument);
        long qx = FixedPoint.mul(px,
                                 cosArgument) - FixedPoint.mul(py,
                                                               sinArgument);
        long qy = FixedPoint.mul(px,
                                 sinArgument) + FixedPoint.mul(py,
                                                               cosArgument);
        // Tilted by the inclination and turned by the longitude of the node
        long sinNode = FixedPoint.sin(FixedPoint.toRadians(node));
        long cosNode = FixedPoint.cos(FixedPoint.toRadians(node));
        long qyCosI = FixedPoint.mul(qy,
                                     FixedPoint.cos(inclination));
        // Rotation by the node after the tilt by the inclination, which only scales qy in the
        // plane and lifts it to z. Row 0 has node 0 and only a small inclination.
        x[i] = FixedPoint.mul(qx,
                              cosNode) - FixedPoint.mul(qyCosI,
                                                        sinNode);
        y[i] = FixedPoint.mul(qx,
                              sinNode) + FixedPoint.mul(qyCosI,
                                                        cosNode);
        z[i] = FixedPoint.mul(qy,
                              FixedPoint.sin(inclination));
    }

    /**
     * Stores the right ascension and declination of place index from its ecliptic longitude and
     * latitude, all in fixed-point degrees.
     */
    private void setPlace(int index,
                          long longitude,
                          long latitude) {
        // Unit vector along the ecliptic direction; the distance is not needed for right ascension
        // and declination.
        long lambda = FixedPoint.toRadians(longitude);
        long beta = FixedPoint.toRadians(latitude);
        long cosBeta = FixedPoint.cos(beta);
        long ex = FixedPoint.mul(FixedPoint.cos(lambda),
                                 cosBeta);
        long ey = FixedPoint.mul(FixedPoint.sin(lambda),
                                 cosBeta);
        long ez = FixedPoint.sin(beta);
        // Turned about the equinox by the obliquity of the ecliptic
        long qy = FixedPoint.mul(ey,
                                 cosObliquity) - FixedPoint.mul(ez,
                                                                sinObliquity);
        long qz = FixedPoint.mul(ey,
                                 sinObliquity) + FixedPoint.mul(ez,
                                                                cosObliquity);
        // atan2 gives -180 to 180; it is wrapped to 0 to 360 for right ascension.
        rightAscensions[index] = FixedPoint.normalizeAngle(direction(qy,
                                                                     ex));
        declinations[index] = elevation(ex,
                                        qy,
                                        qz);
    }
}
