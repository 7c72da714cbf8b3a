package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

/**
 * Minimizer of a function of many variables: conjugate gradients for
 * CleanArgs.OPT_OPTIMIZERTOUSE 2, steepest descent ("IS") for 1, both with a
 * backtracking line search. Subclasses give the function and its gradient.
 */
public abstract class Optimization {
    static debugPrintout debug = null;
    int maxIterations = 1000;
    boolean useMaxIterations = false;
    /** The minimization stops when the largest gradient component is below this. */
    double gradientLimit = 1e-6;

    /**
     * A function that a force field gives: GetFunction evaluates it at the values of
     * getVariablesScratch(), flags bit 0 asking for the value, bit 1 for the gradient
     * (written into getGradientsScratch()), bit 3 for taking over the variables first.
     */
    public interface FunctionOptimization {
        double GetFunction(BitSet flags);

        double[] getVariablesScratch();

        double[] getGradientsScratch();
    }

    abstract double energy(double[] x);

    abstract double[] gradient(double[] x);

    /** The energy at x, with its gradient written into g. */
    double energyAndGradient(double[] x, double[] g) {
        System.arraycopy(gradient(x), 0, g, 0, g.length);
        return energy(x);
    }

    /**
     * Minimizes the energy from x, in place.
     * @param x start values, the minimum on return
     * @param maxmove largest change of one variable in a step
     * @param iterationCount iterationCount[0] is raised by the iterations made
     * @param seed seed of the caller's random start; the minimization itself is deterministic
     */
    void minimize(double[] x, double maxmove, int[] iterationCount, long seed) {
        int n = x.length;
        double[] g = new double[n];
        double[] gOld = new double[n];
        double[] d = new double[n];
        double[] xt = new double[n];
        double[] gt = new double[n];
        double f = energyAndGradient(x, g);
        for (int k = 0; k < n; k++) d[k] = -g[k];
        boolean cg = CleanArgs.OPT_OPTIMIZERTOUSE != 1;
        int limit = useMaxIterations ? maxIterations : 100000;
        double step = 1.0;
        for (int it = 0; it < limit; it++) {
            if (maxAbs(g) < gradientLimit) break;
            double slope = dot(g, d);
            if (slope >= 0) {
                for (int k = 0; k < n; k++) d[k] = -g[k];
                slope = dot(g, d);
            }
            double dmax = maxAbs(d);
            double alpha = Math.min(step, maxmove / dmax);
            double ft = Double.POSITIVE_INFINITY;
            while (alpha * dmax > 1e-12) {
                for (int k = 0; k < n; k++) xt[k] = x[k] + alpha * d[k];
                ft = energyAndGradient(xt, gt);
                if (ft <= f + 1e-4 * alpha * slope) break;
                alpha *= 0.5;
            }
            if (!(ft < f)) break;
            iterationCount[0]++;
            step = Math.min(alpha * 2.0, maxmove / dmax * 4.0);
            System.arraycopy(xt, 0, x, 0, n);
            System.arraycopy(g, 0, gOld, 0, n);
            System.arraycopy(gt, 0, g, 0, n);
            f = ft;
            double beta = 0.0;
            if (cg) {
                double num = 0.0;
                for (int k = 0; k < n; k++) num += g[k] * (g[k] - gOld[k]);
                beta = Math.max(0.0, num / dot(gOld, gOld));
            }
            for (int k = 0; k < n; k++) d[k] = -g[k] + beta * d[k];
        }
        energyAndGradient(x, g);
    }

    /**
     * Minimizes a force field's function from its current coordinates.
     * @param fo the function
     * @param limit gradient limit: largest gradient component in kcal/mol/A
     * @param maxIterations most iterations
     * @return the iterations made
     */
    public static int minimize(final FunctionOptimization fo, double limit, int maxIterations) {
        final double[] vars = fo.getVariablesScratch();
        final double[] grads = fo.getGradientsScratch();
        Optimization o = new Optimization() {
            double energy(double[] x) {
                return energyAndGradient(x, null);
            }

            double[] gradient(double[] x) {
                double[] g = new double[x.length];
                energyAndGradient(x, g);
                return g;
            }

            double energyAndGradient(double[] x, double[] g) {
                System.arraycopy(x, 0, vars, 0, x.length);
                BitSet flags = new BitSet(4);
                flags.set(3);
                flags.set(0);
                if (g != null) flags.set(1);
                double e = fo.GetFunction(flags);
                if (g != null) System.arraycopy(grads, 0, g, 0, g.length);
                return Double.isNaN(e) ? Double.POSITIVE_INFINITY : e;
            }
        };
        o.gradientLimit = limit * (fo instanceof Opt3D.MMOptimization ? ((Opt3D.MMOptimization) fo).energyScale : 1.0);
        o.maxIterations = maxIterations;
        o.useMaxIterations = true;
        int[] count = new int[1];
        double[] x = vars.clone();
        o.minimize(x, 0.3, count, 0);
        o.energyAndGradient(x, null);
        return count[0];
    }

    private static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int k = 0; k < a.length; k++) s += a[k] * b[k];
        return s;
    }

    private static double maxAbs(double[] a) {
        double m = 0.0;
        for (double v : a) m = Math.max(m, Math.abs(v));
        return m;
    }
}
