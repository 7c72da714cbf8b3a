/*
 * Element-wise helpers on double arrays. The metric versions multiply each product by that
 * dimension's weight. Some helpers return a new array and others overwrite their first argument.
 */
package beldetia.marvin.modelling.linalg;

/**
 * Static vector helpers; the metric versions weight each dimension.
 */
public class V {
    /** Scalar times vector, a new array. */
    public static double[] dot(double s, double[] v) {
        double[] r = new double[v.length];
        for (int k = 0; k < v.length; k++) r[k] = s * v[k];
        return r;
    }

    public static double dotUsingMetric(double[] a, double[] b, double[] metric) {
        double s = 0.0;
        // The loop length is a.length, so b and metric must be at least that long.
        for (int k = 0; k < a.length; k++) s += a[k] * b[k] * metric[k];
        return s;
    }

    /** Squared metric norm of a. */
    public static double dotUsingMetric(double[] a, double[] metric) {
        return dotUsingMetric(a, a, metric);
    }

    public static double[] minus(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int k = 0; k < a.length; k++) r[k] = a[k] - b[k];
        return r;
    }

    public static void minusWriteBackToa(double[] a, double[] b) {
        // Writes into a in place, with no new array.
        for (int k = 0; k < a.length; k++) a[k] -= b[k];
    }

    public static void normalize(double[] a, double norm) {
        // Divides each entry by norm in place. A norm of 0 gives infinite or NaN entries.
        for (int k = 0; k < a.length; k++) a[k] /= norm;
    }
}
