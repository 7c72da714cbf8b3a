package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;

/**
 * The fragments of a molecule in the order a build places them: its sequence.
 */
public class FragmentStore {
    public Sequence seq;

    /** A store whose sequence places all atoms in one command. */
    public FragmentStore(myMolecule mol) {
        int[] all = new int[mol.n];
        for (int i = 0; i < all.length; i++) all[i] = i;
        seq = new Sequence(mol, new int[][]{all});
    }

    /** A force-field view of the atoms placed once command c is done, over coordinates md. */
    public Clean3D.FragmentOptimizer getOptimizer(int c, multiDim md) {
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(this, c, null, null);
        fo.setStoreMultiDim(md, true, 3);
        return fo;
    }

    public static multiDim toMultiDim(double[][] xyz) {
        multiDim md = new multiDim(xyz.length, 3);
        for (int i = 0; i < xyz.length; i++)
            for (int k = 0; k < 3; k++) md.putV(i, k, xyz[i][k]);
        return md;
    }

    public static double[][] toXYZ(multiDim md, int n) {
        double[][] xyz = new double[n][3];
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 3; k++) xyz[i][k] = md.getV(i, k);
        return xyz;
    }

    /**
     * Build sequence: command c adds the atoms commands[c] to those placed before.
     */
    public static class Sequence {
        public myMolecule mol;
        int[][] commands;

        public Sequence(myMolecule mol, int[][] commands) {
            this.mol = mol;
            this.commands = commands;
        }

        public int getCommandCount() {
            return commands.length;
        }

        /** The atoms that command c adds. */
        public int[] getCommandAtoms(int c) {
            return commands[c];
        }

        /** The atoms placed once command c is done. */
        public int[] getAtomsForCommand(int c) {
            int count = 0;
            for (int k = 0; k <= c; k++) count += commands[k].length;
            int[] atoms = new int[count];
            count = 0;
            for (int k = 0; k <= c; k++) {
                System.arraycopy(commands[k], 0, atoms, count, commands[k].length);
                count += commands[k].length;
            }
            return atoms;
        }

        /** For each atom of the molecule its index in atoms, or -1. */
        public int[] getAtomsToFragAtomsTable(int[] atoms) {
            int[] table = new int[mol.n];
            java.util.Arrays.fill(table, -1);
            for (int k = 0; k < atoms.length; k++) table[atoms[k]] = k;
            return table;
        }
    }
}
