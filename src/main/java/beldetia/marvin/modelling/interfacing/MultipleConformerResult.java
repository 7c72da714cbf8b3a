package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a calculation step: the internal molecule, one or more conformers'
 * coordinates, their energies when computed (NaN when not), and the gradient limit
 * they were optimized to (negative: not optimized).
 */
public class MultipleConformerResult {
    public myMolecule mol;
    private final List<double[][]> conformers = new ArrayList<double[][]>();
    private final List<Double> energies = new ArrayList<Double>();
    private double optLimit = -1.0;

    public MultipleConformerResult(myMolecule mol) {
        this.mol = mol;
    }

    public void addConformer(double[][] xyz, double energy) {
        conformers.add(xyz);
        energies.add(energy);
    }

    public int getConformerCount() { return conformers.size(); }
    public double[][] getCoordinates(int i) { return conformers.get(i); }
    public void setCoordinates(int i, double[][] xyz) { conformers.set(i, xyz); }
    public double getEnergy(int i) { return energies.get(i); }
    public void setEnergy(int i, double e) { energies.set(i, e); }
    public double getOptLimit() { return optLimit; }
    public void setOptLimit(double limit) { optLimit = limit; }

    public boolean isEnergyAvailable() {
        for (double e : energies) if (Double.isNaN(e)) return false;
        return !energies.isEmpty();
    }

    /** Orders the conformers by energy, lowest first. */
    public void sortByEnergy() {
        for (int i = 1; i < energies.size(); i++)
            for (int j = i; j > 0 && energies.get(j) < energies.get(j - 1); j--) {
                energies.set(j, energies.set(j - 1, energies.get(j)));
                conformers.set(j, conformers.set(j - 1, conformers.get(j)));
            }
    }

    /** A copy with its own coordinate arrays. */
    public MultipleConformerResult copy() {
        MultipleConformerResult r = new MultipleConformerResult(mol);
        for (int i = 0; i < conformers.size(); i++) {
            double[][] xyz = new double[conformers.get(i).length][];
            for (int k = 0; k < xyz.length; k++) xyz[k] = conformers.get(i)[k].clone();
            r.addConformer(xyz, energies.get(i));
        }
        r.optLimit = optLimit;
        return r;
    }
}
