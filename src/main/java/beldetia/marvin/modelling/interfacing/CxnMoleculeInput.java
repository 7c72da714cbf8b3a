package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.struc.Molecule;

/**
 * The molecule that a clean works on: it goes in, and the result is written back to it.
 */
public class CxnMoleculeInput {
    /** The property that holds the Dreiding energy in kcal/mol. */
    public static final String ENERGY = "ENERGY";
    private final Molecule mol;

    public CxnMoleculeInput(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public boolean isMolecule3D() {
        return mol.getDim() == 3;
    }

    /**
     * Writes the lowest-energy conformer (the first) to the molecule; with ca, all
     * conformers go into the conformers descriptor property too.
     */
    public void storeConformer(MultipleConformerResult res, boolean ca) {
        double[][] xyz = res.getCoordinates(0);
        for (int i = 0; i < xyz.length; i++) mol.getAtom(i).setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
        mol.setDim(3);
        if (ca) ConformersDescriptor.storeConformers(mol, res);
    }

    public void storeEnergy(double e) {
        mol.setProperty(ENERGY, Double.toString(e));
    }

    public void storeEnergyFailed() {
        mol.setProperty(ENERGY, "failed");
    }

    public void storeEnergyAborted() {
        mol.setProperty(ENERGY, "aborted");
    }
}
