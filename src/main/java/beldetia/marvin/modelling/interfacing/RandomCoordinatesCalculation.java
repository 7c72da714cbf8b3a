/*
 * Replaces every conformer's coordinates with uniform random points in a cube and marks each
 * energy as NaN and the optimization limit as -1.
 */
package beldetia.marvin.modelling.interfacing;

import java.util.Random;

/**
 * Random coordinates in a box that grows with the atom count; the final optimization
 * relaxes them.
 */
public class RandomCoordinatesCalculation implements InvokeCalculation {
    public Object invoke(Object input, boolean copyInput) {
        MultipleConformerResult res = (MultipleConformerResult) input;
        if (copyInput) res = res.copy();
        // Seeding with the atom count makes molecules of equal size get identical coordinates on
        // every run.
        Random rnd = new Random(res.mol.n);
        // The side grows as the cube root of n, for example 8 atoms give 2·2+1 = 5.
        double side = 2.0 * Math.cbrt(res.mol.n) + 1.0;
        for (int i = 0; i < res.getConformerCount(); i++) {
            double[][] xyz = new double[res.mol.n][3];
            for (double[] p : xyz) for (int k = 0; k < 3; k++) p[k] = side * rnd.nextDouble();
            res.setCoordinates(i, xyz);
            res.setEnergy(i, Double.NaN);
        }
        res.setOptLimit(-1.0);
        return res;
    }
}
