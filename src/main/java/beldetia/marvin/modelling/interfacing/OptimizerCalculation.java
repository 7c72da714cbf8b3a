/*
 * Computes a force-field energy for every conformer of a MultipleConformerResult and, in mode 2,
 * first relaxes the coordinates. A FragmentStore built on the result's molecule gives each
 * conformer its optimizer. Any mode other than 2 only evaluates the energy. Once all energies are
 * set, the conformers are sorted by energy.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;

/**
 * Dreiding force field on each conformer of a result: mode 1 computes the energy,
 * mode 2 optimizes the coordinates down to the gradient limit and computes the energy.
 */
public class OptimizerCalculation implements InvokeCalculation {
    private static final int MAX_ITERATIONS = 20000;
    private static final int CHUNK = 200;
    private final int mode;
    private double optLimit = 0.1;
    private CleanSettings settings;

    public OptimizerCalculation(int mode) {
        this.mode = mode;
    }

    public void setOptLimit(double limit) {
        optLimit = limit;
    }

    public void setCleanSettings(CleanSettings settings) {
        this.settings = settings;
    }

    public Object invoke(Object input, boolean copyInput) throws CalculationFailedException, CalculationAbortedException {
        MultipleConformerResult res = (MultipleConformerResult) input;
        if (copyInput) res = res.copy();
        FragmentStore store = new FragmentStore(res.mol);
        for (int i = 0; i < res.getConformerCount(); i++) {
            multiDim md = FragmentStore.toMultiDim(res.getCoordinates(i));
            Clean3D.FragmentOptimizer fo = store.getOptimizer(0, md);
            double e;
            if (mode == 2) {
                Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(fo, CleanArgs.getDebug());
                // Minimizes in chunks of 200 iterations, for at most 100 chunks (20000
                // iterations), so the time check runs between chunks.
                for (int done = 0; done < MAX_ITERATIONS; done += CHUNK) {
                    if (settings != null) settings.checkTime();
                    // If a chunk makes fewer iterations than it allows, the minimizer stopped on
                    // its own, so further chunks are skipped.
                    if (Optimization.minimize(mmo, optLimit, CHUNK) < CHUNK) break;
                }
                e = mmo.MM.getEnergy();
                // md is read back into XYZ only after minimization, so the relaxed coordinates
                // replace the input.
                res.setCoordinates(i, FragmentStore.toXYZ(md, res.mol.n));
            } else {
                e = new Opt3D.Dreiding(fo, CleanArgs.getDebug()).getEnergy();
            }
            res.setEnergy(i, e);
        }
        // Only optimized results record the gradient limit they reached.
        if (mode == 2) res.setOptLimit(optLimit);
        res.sortByEnergy();
        return res;
    }
}
