/*
 * Provides fixed-point arithmetic on long values scaled by 65536, so 1.0 is 65536 and 0.5 is
 * 32768. Values are built with toFixed, parse or ratio, combined with mul and div, which rescale
 * after each product or before each quotient, and turned back into whole numbers with toInt or
 * roundToInt. Angle helpers reduce degrees into a range, and toRadians and toDegrees connect them
 * to sin and cos, which use a folded Taylor series, and to atan2 and asin, which rest on a private
 * half-angle arctangent series.
 */
package solmetix.flu.util;

/**
 * FixedPoint is long arithmetic with 16 fraction bits, the only arithmetic the
 * charts and the ephemeris use. Angles are fixed-point degrees, except for the
 * trigonometric functions, which take and give fixed-point radians.
 */
public final class FixedPoint {
    /**
     * Number of fraction bits.
     */
    private static final int SHIFT = 16;
    public static final long ONE = 1L << SHIFT;
    private static final long HALF = ONE / 2;
    /**
     * Pi in fixed point, rounded.
     */
    public static final long PI = 205887L;
    /**
     * PI / 2 truncates to 102943, so angles derived from it can be one unit under the exact value.
     */
    private static final long HALF_PI = PI / 2;
    private static final long TWO_PI = PI * 2;
    /**
     * Whole degrees shifted up: DEGREES_90 is 90 × 65536 = 5898240.
     */
    public static final long DEGREES_30 = 30L << SHIFT;
    public static final long DEGREES_60 = 60L << SHIFT;
    public static final long DEGREES_90 = 90L << SHIFT;
    public static final long DEGREES_180 = 180L << SHIFT;
    public static final long DEGREES_270 = 270L << SHIFT;
    public static final long FULL_CIRCLE = 360L << SHIFT;

    private FixedPoint() {
    }

    public static long toFixed(int value) {
        // Cast before the shift so that large ints do not overflow: toFixed(40000) gives
        // 2621440000, which an int shift would wrap.
        return (long) value << SHIFT;
    }

    /**
     * Whole part, truncated towards zero, so that -1.5 gives -1.
     */
    public static int toInt(long value) {
        // Division rather than a shift gives truncation towards zero; >> would floor -1.5 to -2.
        return (int) (value / ONE);
    }

    public static int roundToInt(long value) {
        // Adding half and then an arithmetic shift rounds halves upwards: 1.5 gives 2, and -1.5
        // (-98304 + 32768 = -65536) gives -1.
        return (int) ((value + HALF) >> SHIFT);
    }

    /**
     * Rounds to the nearest whole number, still in fixed point.
     */
    public static long roundFixed(long value) {
        // The mask clears the 16 fraction bits after half is added: 2.5 (163840) + 32768 = 196608,
        // which is 3.0.
        return (value + HALF) & ~(ONE - 1);
    }

    /**
     * The fraction a / b of two whole numbers.
     */
    public static long ratio(long a,
                             long b) {
        // A whole number shifted up is its fixed-point value, so this is the fixed-point division.
        return div(a,
                   b);
    }

    /**
     * Reads a decimal number such as "-12.5"; characters other than digits, '-' and '.' are
     * passed over, and an empty string gives 0.
     */
    public static long parse(String text) {
        // digits collects every digit, ignoring the point, and scale counts the digits after it:
        // "-12.5" gives 125 and 10, ratio gives 819200 (12.5 × 65536), and the result is then
        // negated. A '-' anywhere in the text makes the result negative.
        long digits = 0;
        long scale = 1;
        boolean negative = false;
        boolean fraction = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '-') {
                negative = true;
            } else if (c == '.') {
                fraction = true;
            } else if (c >= '0' && c <= '9') {
                digits = digits * 10 + (c - '0');
                if (fraction) {
                    scale *= 10;
                }
            }
        }
        long value = ratio(digits,
                           scale);
        return negative ? -value : value;
    }

    public static long mul(long a,
                           long b) {
        // The full product has 32 fraction bits and the shift drops 16: mul(2.0, 3.0) = 131072 ×
        // 196608 >> 16 = 393216, which is 6.0. The product must fit in a long, and negative
        // results round down.
        return (a * b) >> SHIFT;
    }

    public static long div(long a,
                           long b) {
        // The numerator is shifted first so the quotient keeps 16 fraction bits: div(1.0, 4.0) =
        // 2^32 / 262144 = 16384, which is 0.25. A zero b throws ArithmeticException, and a must
        // have room for 16 more bits.
        return (a << SHIFT) / b;
    }

    /**
     * Remainder of a / b with the sign of b, so that mod(-45, 360) gives 315.
     */
    public static long mod(long a,
                           long b) {
        // Java's % takes the sign of a, so adding b once moves a result of the wrong sign into
        // range.
        long r = a % b;
        if (r != 0 && (r < 0) != (b < 0)) {
            r += b;
        }
        return r;
    }

    /**
     * Brings value into the range from start to end, which may run downwards.
     */
    public static long wrap(long value,
                            long start,
                            long end) {
        // The result lies from low up to, but not including, low plus the width: wrap(190, 180,
        // -180) uses low -180 and width 360, and mod(370, 360) = 10 gives -170.
        long low = Math.min(start,
                            end);
        return low + mod(value - low,
                         Math.abs(end - start));
    }

    public static long normalizeAngle(long degrees) {
        // Gives 0 up to, but not including, 360: 360 maps to 0 and -90 to 270.
        return mod(degrees,
                   FULL_CIRCLE);
    }

    /**
     * Keeps value between -bound and bound.
     */
    public static long limit(long value,
                             long bound) {
        // Clamps in two steps: limit(120, 90) is 90 and limit(-120, 90) is -90.
        return Math.max(-bound,
                        Math.min(value,
                                 bound));
    }

    public static long sqrt(long value) {
        // Zero and negative inputs give 0 rather than an error, so asin of a value beyond ±1 comes
        // out as ±pi/2.
        if (value <= 0) {
            return 0;
        }
        // The extra shift makes the integer root a fixed-point value: for 4.0, n = 4 × 2^32 =
        // 2^34, whose root 2^17 = 131072 is 2.0.
        long n = value << SHIFT;
        // Newton's method from a guess above the root
        long x = n;
        long y = (x + 1) / 2;
        // The estimates fall while they are above the root, and the loop stops the first time one
        // does not, leaving the integer floor of the root.
        while (y < x) {
            x = y;
            y = (x + n / x) / 2;
        }
        return x;
    }

    public static long toRadians(long degrees) {
        // Multiplying before dividing keeps precision: 90 degrees gives 5898240 × 205887 /
        // 11796480 = 102943, which is HALF_PI.
        return degrees * PI / DEGREES_180;
    }

    public static long toDegrees(long radians) {
        return radians * DEGREES_180 / PI;
    }

    /**
     * Sine of an angle in radians.
     */
    public static long sin(long radians) {
        // The angle is reduced to 0 up to 2pi, the upper half is folded down with a minus sign,
        // and the second quarter is mirrored, since sin(pi - x) = sin x.
        long x = mod(radians,
                     TWO_PI);
        long sign = 1;
        if (x > PI) {
            x -= PI;
            sign = -1;
        }
        if (x > HALF_PI) {
            x = PI - x;
        }
        // Taylor series to the ninth power, good on 0 to pi/2
        long x2 = mul(x,
                      x);
        long term = x;
        long sum = x;
        for (int n = 2; n <= 8; n += 2) {
            // Each term is the previous one times -x²/(n(n+1)): n = 2 turns x into -x³/6, and n =
            // 4 multiplies that by -x²/20, giving x⁵/120.
            term = -mul(term,
                        x2) / (n * (n + 1));
            sum += term;
        }
        return sign * sum;
    }

    public static long cos(long radians) {
        // cos x = sin(x + pi/2).
        return sin(radians + HALF_PI);
    }

    /**
     * Angle in radians, from -pi to pi, of the point (x, y).
     */
    public static long atan2(long y,
                             long x) {
        // The origin has no direction and gives 0.
        if (x == 0 && y == 0) {
            return 0;
        }
        long angle;
        // Keeping |y| ≤ |x| holds y/x within -1 to 1, the range atan accepts. Otherwise the
        // complement of atan(x/y) is used, so atan2(1.0, 0) gives HALF_PI - atan(0) = HALF_PI.
        if (Math.abs(y) <= Math.abs(x)) {
            angle = atan(div(y,
                             x));
            if (x < 0) {
                // In the left half-plane atan(y/x) points the opposite way, so pi is added or
                // subtracted: atan2(0, -1.0) gives pi.
                angle += y < 0 ? -PI : PI;
            }
        } else {
            angle = (y < 0 ? -HALF_PI : HALF_PI) - atan(div(x,
                                                            y));
        }
        return angle;
    }

    /**
     * Arc sine in radians.
     */
    public static long asin(long value) {
        // The second argument is never negative, so the result stays within -pi/2 to pi/2:
        // asin(1.0) gives atan2(ONE, 0) = HALF_PI.
        return atan2(value,
                     sqrt(ONE - mul(value,
                                    value)));
    }

    /**
     * Arc tangent of a value from -1 to 1.
     */
    private static long atan(long t) {
        // Halving the angle once brings t within tan(22.5 degrees), where the series converges
        // fast.
        long half = div(t,
                        ONE + sqrt(ONE + mul(t,
                                             t)));
        // For |t| ≤ 1, half is at most tan(22.5°), about 0.414. The alternating series h - h³/3 +
        // … - h¹¹/11 is then doubled to undo the halving: for t = 1.0, half is about 0.4142, the
        // series gives about 0.3927, and doubling it gives about 0.7854, which is pi/4.
        long h2 = mul(half,
                      half);
        long power = half;
        long sum = half;
        for (int n = 3; n <= 11; n += 2) {
            power = -mul(power,
                         h2);
            sum += power / n;
        }
        return 2 * sum;
    }
}
