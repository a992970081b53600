package gov.nasa.giss.math;

/**
 * Miscellaneous math functions.
 */
public final class MathUtils {

    /**
     * Determines if one double is almost equal to another.
     * @param a Value
     * @param b Value
     * @param eps Tolerance
     * @return True if {@code |a-b| < eps} else False
     */
    public static boolean dequals(double a, double b, double eps) {
        // The comparison is strict, so eps = 0 always gives false, and any NaN operand gives
        // false.
        return Math.abs(a - b) < eps;
    }

    /**
     * Square of a value.
     * @param val Any value
     * @return The square of {@code val} (double)
     */
    public static final double sq(final double val) {
        if (Double.isNaN(val)) {
            return Double.NaN;
        } else {
            return val * val;
        }
    }

    /**
     * Maximum integer value from a list of values.
     * @param intvals Values
     * @return The maximum value
     */
    public static int max(final int... intvals) {
        // An empty argument list returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int ival : intvals) {
            max = Math.max(max, ival);
        }
        return max;
    }

    /**
     * Maximum double value from a list of values.
     * @param dvals Values
     * @return The maximum value, or NaN if any value is NaN
     */
    public static double max(final double... dvals) {
        // The scan starts from -Double.MAX_VALUE, which is what an empty list returns. The first
        // NaN ends the scan.
        double max = -Double.MAX_VALUE;
        for (double dval : dvals) {
            if (Double.isNaN(dval)) {
                return Double.NaN;
            }
            max = Math.max(max, dval);
        }
        return max;
    }

    /**
     * Minimum integer value from a list of values.
     * @param intvals Values
     * @return The minimum value
     */
    public static int min(final int... intvals) {
        // An empty argument list returns Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for (int ival : intvals) {
            min = Math.min(min, ival);
        }
        return min;
    }


    /**
     * Minimum float value from a list. Returns NaN at the first NaN, and Float.MAX_VALUE for an
     * empty list.
     */
    public static float min(final float... fvals) {
        float min = Float.MAX_VALUE;
        for (float fval : fvals) {
            if (Float.isNaN(fval)) {
                return Float.NaN;
            }
            min = Math.min(min, fval);
        }
        return min;
    }

    /**
     * Minimum double value from a list of values.
     * @param dvals Values
     * @return The minimum value, or NaN if any value is NaN
     */
    public static double min(final double... dvals) {
        // An empty list returns Double.MAX_VALUE.
        double min = Double.MAX_VALUE;
        for (double dval : dvals) {
            if (Double.isNaN(dval)) {
                return Double.NaN;
            }
            min = Math.min(min, dval);
        }
        return min;
    }

    /**
     * Constrains an integer value to the range between the specified
     * {@code min} and {@code max} values.
     * @param min Lower bound
     * @param max Upper bound
     * @param value Value to constrain
     * @return {@code Integer} value
     */
    public static int constrain(final int min, final int max, final int value) {
        // max is applied last, so the lower bound wins when the bounds are inverted: constrain(5,
        // 3, 4) gives 5.
        int result = Math.min(value, max);
        result = Math.max(result, min);
        return result;
    }

    /**
     * Constrains a float value to the range between the specified
     * {@code min} and {@code max} values.  NaN values are propagated.
     * @param min Lower bound
     * @param max Upper bound
     * @param value Value to constrain
     * @return {@code Float} value if within the specified range,
     * or the appropriate {@code min} or {@code max} value.
     */
    public static float constrain(final float min, final float max, 
            final float value) {
        // Any NaN bound returns value unclamped rather than comparing against NaN.
        if (Float.isNaN(value) || Float.isNaN(min) || Float.isNaN(max)) {
            return value;
        } else {
            float result = Math.min(value, max);
            result = Math.max(result, min);
            return result;
        }
    }

    /**
     * Constrains a double value to the range between the specified
     * {@code min} and {@code max} values.  NaN values are propagated.
     * @param min Lower bound
     * @param max Upper bound
     * @param value Value to constrain
     * @return {@code Double} value if within the specified range,
     * or the appropriate {@code min} or {@code max} value.
     */
    public static double constrain(final double min, final double max, 
            final double value) {
        if (Double.isNaN(value) || Double.isNaN(min) || Double.isNaN(max)) {
            return value;
        } else {
            double result = Math.min(value, max);
            result = Math.max(result, min);
            return result;
        }
    }

    /**
     * Sum of a list of integers.
     * @param intvals Values
     * @return The sum of the list
     */
    public static int sum(final int... intvals) {
        // int addition wraps on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
        int sum = 0;
        for (int ival : intvals) {
            sum += ival;
        }
        return sum;
    }

    /**
     * Sum of a list of floats.
     * @param fvals Values
     * @return The sum of the list
     */
    public static float sum(final float... fvals) {
        // Accumulates at float precision. An empty list sums to 0.
        float sum = 0;
        for (float fval : fvals) {
            if (Float.isNaN(fval)) {
                return Float.NaN;
            }
            sum += fval;
        }
        return sum;
    }

    /**
     * Sum of a list of doubles.
     * @param dvals Values
     * @return The sum of the list
     */
    public static double sum(final double... dvals) {
        double sum = 0;
        for (double dval : dvals) {
            if (Double.isNaN(dval)) {
                return Double.NaN;
            }
            sum += dval;
        }
        return sum;
    }

    /**
     * Average of a list of doubles.
     * @param dvals Array of double values
     * @return Average of the doubles, or NaN if any value is NaN
     */
    public static double average(final double... dvals) {
        // An empty array throws rather than returning NaN. The first NaN met returns NaN.
        if (dvals.length == 0)
            throw new IllegalArgumentException("No values to average.");
        int icount = 0;
        double sum = 0;
        for (double dval : dvals) {
            if (Double.isNaN(dval)) {
                return Double.NaN;
            }
            sum += dval;
            icount++;
        }
        if (icount == 0) {
            return Double.NaN;
        } else {
            return sum / icount;
        }
    }
    
    
    /**
     * Average of a list of doubles.
     * @param dvals Array of double values
     * @return Average of the doubles, excluding NaN
     */
    public static double average2(final double... dvals) {
        // NaN entries are skipped and not counted: (1, NaN, 3) gives 2, and all NaN gives NaN.
        if (dvals.length == 0)
            throw new IllegalArgumentException("No values to average.");
        int icount = 0;
        double sum = 0;
        for (double dval : dvals) {
            if (!Double.isNaN(dval)) {
                sum += dval;
                ++icount;
            }
        }
        if (icount == 0) {
            return Double.NaN;
        } else {
            return sum / icount;
        }
    }

    /**
     * The arccosh function is the inverse of the hyperbolic cosine.
     * @param val Value
     * @return {@code cosh^{-1}(val)} a double
     */
    public static final double arcosh(double val) {
        // Defined for val >= 1, where arcosh(1) = 0. Below 1 the square root is of a negative
        // number and the result is NaN.
        return Math.log(val + Math.sqrt(val*val - 1));
    }

    /**
     * The artanh function is the inverse of the hyperbolic tangent.
     * @param val Value
     * @return {@code tanh^{-1}(val)} a double
     */
    public static final double artanh(double val) {
        // Defined for |val| < 1, where artanh(0) = 0. val = 1 gives +Infinity, val = -1 gives
        // -Infinity, and |val| > 1 gives NaN.
        return 0.5 * Math.log((1+val)/(1-val));
    }

    private MathUtils() 
    { //static
    }

}
