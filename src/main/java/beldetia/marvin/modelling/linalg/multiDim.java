package beldetia.marvin.modelling.linalg;

/**
 * Coordinates of atoms in any number of dimensions, with a metric weight per dimension.
 */
public class multiDim {
    private final double[][] v;
    private final double[] m;

    public multiDim(int atoms, int dimension) {
        v = new double[atoms][dimension];
        m = new double[dimension];
        java.util.Arrays.fill(m, 1.0);
    }

    public double getM(int k) { return m[k]; }
    public void putM(int k, double w) { m[k] = w; }
    public double getV(int atom, int k) { return v[atom][k]; }
    public void putV(int atom, int k, double x) { v[atom][k] = x; }
}
