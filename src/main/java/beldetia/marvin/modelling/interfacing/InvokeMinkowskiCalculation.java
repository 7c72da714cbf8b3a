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

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Random;

/**
 * Distance geometry, the old coordinate generator: DistanceMatrixCalculator's distance
 * matrix, then Opt3D's minimizer from random start coordinates in four dimensions, then
 * again in three from the projection. The result is mirrored when that puts more of the
 * input's parities right, and ring atoms left with the wrong parity get their other
 * substituents reflected. A result that still breaks the stereo, or misses a bond or
 * angle distance, gives way to another random start; when none is kept, the calculation fails.
 */
public class InvokeMinkowskiCalculation implements InvokeCalculation {
    private static final int DIM = 4;
    /** Random starts tried for each conformer. */
    private static final int TRIES = 10;
    private CleanSettings settings;

    public void setSettings(CleanSettings settings) {
        this.settings = settings;
    }

    public Object invoke(Object input, boolean copyInput) throws CalculationFailedException, CalculationAbortedException {
        MultipleConformerResult res = (MultipleConformerResult) input;
        if (copyInput) res = res.copy();
        myMolecule mol = res.mol;
        debugPrintout dbp = CleanArgs.getDebug() != null ? CleanArgs.getDebug() : new debugPrintout(false);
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
        for (int c = 0; c < res.getConformerCount(); c++) {
            double[][] xyz = null;
            for (int t = 0; t < TRIES && xyz == null; t++) {
                if (settings != null) settings.checkTime();
                long seed = (long) c * TRIES + t + 1;
                Random rnd = new Random(seed);
                double[] coords = new double[n * DIM];
                for (int k = 0; k < coords.length; k++) coords[k] = (2.0 * Math.cbrt(n) + 1.0) * rnd.nextDouble();
                new Opt3D(sm, matrix[0], matrix[1], trans, include, DIM, new double[]{1, 1, 1, 1}, 3, dbp)
                    .findMin(coords, 0.5, seed);
                double[] coords3 = new double[n * 3];
                for (int i = 0; i < n; i++) System.arraycopy(coords, i * DIM, coords3, i * 3, 3);
                Opt3D opt = new Opt3D(sm, matrix[0], matrix[1], trans, include, 3, new double[]{1, 1, 1}, 3, dbp);
                xyz = opt.findMin(coords3, 0.5, seed);
                int right = 0, wrong = 0;
                for (int i = 0; i < n; i++) {
                    if (mol.parity[i] == 0) continue;
                    if (mol.getParity(i, xyz) == mol.parity[i]) right++;
                    else wrong++;
                }
                if (wrong > right) for (int i = 0; i < n; i++) coords3[3 * i + 2] = xyz[i][2] = -xyz[i][2];
                if (reflectRingCentres(mol, coords3, xyz)) xyz = opt.findMin(coords3, 0.5, seed);
                if (!mol.isStereoKept(xyz) || !sound(matrix, xyz)) xyz = null;
            }
            if (xyz == null) throw new CalculationFailedException("No embedding kept the stereo");
            res.setCoordinates(c, xyz);
            res.setEnergy(c, Double.NaN);
        }
        res.setOptLimit(-1.0);
        return res;
    }

    /** Whether the coordinates meet every bond and angle distance of the matrix within 0.25 A. */
    private static boolean sound(double[][][] matrix, double[][] xyz) {
        for (int i = 0; i < xyz.length; i++)
            for (int j = i + 1; j < xyz.length; j++) {
                double type = DistanceMatrixCalculator.getTypeM(matrix, i, j);
                if (type != 1 && type != 2) continue;
                double r = Math.sqrt(Math.pow(xyz[i][0] - xyz[j][0], 2) + Math.pow(xyz[i][1] - xyz[j][1], 2)
                    + Math.pow(xyz[i][2] - xyz[j][2], 2));
                if (Math.abs(r - Math.sqrt(DistanceMatrixCalculator.getDistM(matrix, i, j))) > 0.25) return false;
            }
        return true;
    }

    /**
     * The matrix leaves the side of a ring atom's other substituents free: where a ring atom
     * with two ring neighbours has the wrong parity, its other substituents, with all that
     * hangs on them, are reflected through the plane of the atom and its ring neighbours;
     * with three ring neighbours, the atom and its other substituents through their plane.
     * @param coords the coordinates, changed in place
     * @param xyz the same coordinates, by atom, changed with them
     * @return whether anything was reflected
     */
    private static boolean reflectRingCentres(myMolecule mol, double[] coords, double[][] xyz) {
        boolean any = false;
        for (int i = 0; i < mol.n; i++) {
            if (mol.parity[i] == 0 || mol.getParity(i, xyz) == mol.parity[i]) continue;
            boolean[] moved = new boolean[mol.n];
            int[] ring = new int[3];
            int rings = 0;
            for (int k : mol.ctab[i]) {
                boolean[] branch = new boolean[mol.n];
                branch[i] = true;
                ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
                todo.add(k);
                branch[k] = true;
                while (!todo.isEmpty())
                    for (int nb : mol.ctab[todo.poll()]) if (!branch[nb]) { branch[nb] = true; todo.add(nb); }
                boolean inRing = false;
                for (int other : mol.ctab[i]) inRing |= other != k && branch[other];
                if (inRing && rings++ < 3) ring[rings - 1] = k;
                else if (!inRing) for (int a = 0; a < mol.n; a++) moved[a] |= branch[a] && a != i;
            }
            if (rings < 2 || rings > 3) continue;
            // the plane of the atom and its two ring neighbours, or of its three, the atom then moving too
            double[] o = rings == 2 ? xyz[i] : xyz[ring[2]];
            moved[i] = rings == 3;
            double[] u = new double[3], v = new double[3];
            for (int d = 0; d < 3; d++) {
                u[d] = xyz[ring[0]][d] - o[d];
                v[d] = xyz[ring[1]][d] - o[d];
            }
            double[] nrm = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
            double len = Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
            for (int a = 0; a < mol.n; a++) {
                if (!moved[a]) continue;
                double h = 0.0;
                for (int d = 0; d < 3; d++) h += (coords[3 * a + d] - o[d]) * nrm[d] / len;
                for (int d = 0; d < 3; d++) xyz[a][d] = coords[3 * a + d] -= 2.0 * h * nrm[d] / len;
            }
            any = true;
        }
        return any;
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
            MolBond b = sm.getBond(mol.bondIndex(s[1], s[2]));
            boolean firstIsB = sm.indexOf(b.getAtom1()) == s[1];
            b.setStereoRefs(sm.getAtom(firstIsB ? s[0] : s[3]), sm.getAtom(firstIsB ? s[3] : s[0]), s[4] == 128);
        }
        return sm;
    }
}
