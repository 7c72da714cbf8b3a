package beldetia.marvin.modelling.util;

/**
 * Numeric helpers.
 */
public class U {
    /** True when d is a finite number. */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
