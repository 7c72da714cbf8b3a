package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.DistanceMatrixCalculator;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Random;

/**
 * Distance geometry, the old coordinate generator: DistanceMatrixCalculator's distance
 * matrix, then Opt3D's minimizer from random start coordinates in four dimensions,
 * the fourth then driven to zero in a second minimization in three; the result is
 * mirrored when that puts more of the input's parities right.
 */
public class InvokeMinkowskiCalculation implements InvokeCalculation {
    private static final int DIM = 4;
    private CleanSettings settings;

    public void setSettings(CleanSettings settings) {
        this.settings = settings;
    }

    public Object invoke(Object input, boolean copyInput) throws CalculationAbortedException {
        MultipleConformerResult res = (MultipleConformerResult) input;
        if (copyInput) res = res.copy();
        myMolecule mol = res.mol;
        debugPrintout dbp = CleanArgs.getDebug() != null ? CleanArgs.getDebug() : new debugPrintout(false);
        for (int c = 0; c < res.getConformerCount(); c++) {
            if (settings != null) settings.checkTime();
            SelectionMolecule sm = toSelectionMolecule(mol);
            int n = sm.getNodeCount();
            DistanceMatrixCalculator.assignHybridizationStates(sm);
            DistanceMatrixCalculator.parityToAtomFlags(sm, dbp);
            BitSet[] cis = DistanceMatrixCalculator.getInitialCisPairs(sm, dbp);
            double[][][] matrix = new double[2][n][];
            for (int i = 0; i < n; i++) {
                matrix[0][i] = new double[n - i - 1];
                matrix[1][i] = new double[n - i - 1];
            }
            BitSet[] trans = new BitSet[n];
            DistanceMatrixCalculator.distanceMatrix(matrix, cis, trans, sm, dbp);
            int[] include = new int[n];
            Random rnd = new Random(c + 1);
            double[] coords = new double[n * DIM];
            for (int k = 0; k < coords.length; k++) coords[k] = 3.0 * rnd.nextDouble();
            new Opt3D(sm, matrix[0], matrix[1], trans, include, DIM, new double[]{1, 1, 1, 1}, 3, dbp)
                .findMin(coords, 0.5, c + 1);
            double[] coords3 = new double[n * 3];
            for (int i = 0; i < n; i++) System.arraycopy(coords, i * DIM, coords3, i * 3, 3);
            double[][] xyz = new Opt3D(sm, matrix[0], matrix[1], trans, include, 3, new double[]{1, 1, 1}, 3, dbp)
                .findMin(coords3, 0.5, c + 1);
            int right = 0, wrong = 0;
            for (int i = 0; i < n; i++) {
                if (mol.parity[i] == 0) continue;
                if (mol.getParity(i, xyz) == mol.parity[i]) right++;
                else wrong++;
            }
            if (wrong > right) for (double[] p : xyz) p[2] = -p[2];
            res.setCoordinates(c, xyz);
            res.setEnergy(c, Double.NaN);
        }
        res.setOptLimit(-1.0);
        return res;
    }

    private static SelectionMolecule toSelectionMolecule(myMolecule mol) {
        SelectionMolecule sm = new SelectionMolecule();
        for (int i = 0; i < mol.n; i++) {
            MolAtom a = new MolAtom(mol.anum[i]);
            a.setFlags(mol.parity[i], 48);
            sm.add(a);
        }
        for (int k = 0; k < mol.b; k++) {
            MolBond b = new MolBond(sm.getAtom(mol.bat[0][k]), sm.getAtom(mol.bat[1][k]));
            b.setType(mol.border[k]);
            sm.add(b);
        }
        for (int[] s : mol.dbStereo) {
            MolBond b = sm.getBond(bondIndex(mol, s[1], s[2]));
            boolean firstIsB = sm.indexOf(b.getAtom1()) == s[1];
            b.setStereoRefs(sm.getAtom(firstIsB ? s[0] : s[3]), sm.getAtom(firstIsB ? s[3] : s[0]), s[4] == 128);
        }
        return sm;
    }

    private static int bondIndex(myMolecule mol, int a, int b) {
        for (int k = 0; k < mol.b; k++)
            if ((mol.bat[0][k] == a && mol.bat[1][k] == b) || (mol.bat[0][k] == b && mol.bat[1][k] == a)) return k;
        return -1;
    }
}
