/*
 * Formats a number with four decimals and a dot, whatever the default locale.
 */
package beldetia.marvin.modelling;

/**
 * Text helpers.
 */
public class TextUtils {
    public static String formatNumber(double d) {
        return String.format(java.util.Locale.ROOT, "%.4f", d);
    }
}
