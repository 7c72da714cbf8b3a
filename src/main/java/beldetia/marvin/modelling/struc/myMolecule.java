package beldetia.marvin.modelling.struc;

import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Internal molecule of the clean: atomic numbers, bonds, connection table, and the
 * stereo that a built structure must keep (atom parities, double-bond cis/trans).
 */
public class myMolecule {
    public int n;
    public int[] anum;
    public int b;
    public int[][] bat;
    public int[] border;
    public int[][] ctab;
    /** Parity of each atom: 16 ODD, 32 EVEN, 0 none. */
    public int[] parity;
    /** Double-bond stereo: rows {a, b, c, d, 128 cis or 256 trans} across b=c. */
    public int[][] dbStereo;
    boolean[] rankHighest;

    public myMolecule(Molecule m) {
        n = m.getAtomCount();
        b = m.getBondCount();
        anum = new int[n];
        parity = new int[n];
        rankHighest = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            anum[i] = a.getAtno();
            parity[i] = m.getParity(i);
            rankHighest[i] = a.getAtno() == 1 && a.getMassno() == 0;
        }
        bat = new int[2][b];
        border = new int[b];
        java.util.List<int[]> st = new java.util.ArrayList<int[]>();
        ctab = m.getCtab();
        for (int k = 0; k < b; k++) {
            MolBond bd = m.getBond(k);
            bat[0][k] = m.indexOf(bd.getAtom1());
            bat[1][k] = m.indexOf(bd.getAtom2());
            border[k] = bd.getType();
            int[] c1 = ctab[bat[0][k]], c2 = ctab[bat[1][k]];
            if (border[k] != 2 || c1.length < 2 || c2.length < 2) continue;
            int a = c1[0] == bat[1][k] ? c1[1] : c1[0];
            int d = c2[0] == bat[0][k] ? c2[1] : c2[0];
            int s = m.getStereo2(a, bat[0][k], bat[1][k], d);
            if (s != 0) st.add(new int[]{a, bat[0][k], bat[1][k], d, s});
        }
        dbStereo = st.toArray(new int[0][]);
    }

    /** Bond order of bond k as the force field counts it: twice the order, 3 for aromatic. */
    public int getBondOrder(int k) {
        return border[k] == 4 ? 3 : 2 * border[k];
    }

    /** The index of the bond between atoms a1 and a2, or -1. */
    public int bondIndex(int a1, int a2) {
        for (int k = 0; k < b; k++)
            if ((bat[0][k] == a1 && bat[1][k] == a2) || (bat[0][k] == a2 && bat[1][k] == a1)) return k;
        return -1;
    }

    /** The coordinates of the molecule's atoms. */
    public static double[][] getCoordinates(Molecule m) {
        double[][] xyz = new double[m.getAtomCount()][];
        for (int i = 0; i < xyz.length; i++) {
            MolAtom a = m.getAtom(i);
            xyz[i] = new double[]{a.getX(), a.getY(), a.getZ()};
        }
        return xyz;
    }

    /**
     * Parity of atom i in the coordinates, by the molfile rule: neighbours numbered by
     * index, H and a missing neighbour highest; looking with the highest pointing away,
     * 1, 2, 3 clockwise is ODD (16), else EVEN (32); 0 with fewer than three neighbours.
     */
    public int getParity(int i, double[][] xyz) {
        int[] nb = ctab[i].clone();
        if (nb.length < 3 || nb.length > 4) return 0;
        for (int p = 0; p < nb.length; p++)
            for (int q = p + 1; q < nb.length; q++)
                if (rank(nb[q]) < rank(nb[p])) { int t = nb[p]; nb[p] = nb[q]; nb[q] = t; }
        double[] c = xyz[i];
        double[] last = new double[3];
        for (int k = 0; k < 3; k++) {
            if (nb.length == 4) last[k] = xyz[nb[3]][k] - c[k];
            else last[k] = 3 * c[k] - xyz[nb[0]][k] - xyz[nb[1]][k] - xyz[nb[2]][k];
        }
        double[] u = new double[3], v = new double[3];
        for (int k = 0; k < 3; k++) {
            u[k] = xyz[nb[1]][k] - xyz[nb[0]][k];
            v[k] = xyz[nb[2]][k] - xyz[nb[0]][k];
        }
        double t = (u[1] * v[2] - u[2] * v[1]) * last[0] + (u[2] * v[0] - u[0] * v[2]) * last[1]
            + (u[0] * v[1] - u[1] * v[0]) * last[2];
        return t > 0 ? 16 : 32;
    }

    private long rank(int atom) {
        return rankHighest[atom] ? Integer.MAX_VALUE + (long) atom : atom;
    }

    /** Whether a-b=c-d is cis in the coordinates (torsion under 90 degrees). */
    public static boolean isCis(int a, int b, int c, int d, double[][] xyz) {
        double[] ba = new double[3], cd = new double[3], bc = new double[3];
        for (int k = 0; k < 3; k++) {
            ba[k] = xyz[a][k] - xyz[b][k];
            cd[k] = xyz[d][k] - xyz[c][k];
            bc[k] = xyz[c][k] - xyz[b][k];
        }
        double bb = bc[0] * bc[0] + bc[1] * bc[1] + bc[2] * bc[2];
        double s1 = (ba[0] * bc[0] + ba[1] * bc[1] + ba[2] * bc[2]) / bb;
        double s2 = (cd[0] * bc[0] + cd[1] * bc[1] + cd[2] * bc[2]) / bb;
        double dot = 0.0;
        for (int k = 0; k < 3; k++) dot += (ba[k] - s1 * bc[k]) * (cd[k] - s2 * bc[k]);
        return dot > 0;
    }

    /** Whether the coordinates keep every parity and double-bond stereo of the input. */
    public boolean isStereoKept(double[][] xyz) {
        for (int i = 0; i < n; i++) {
            if (parity[i] != 0 && getParity(i, xyz) != parity[i]) return false;
        }
        for (int[] s : dbStereo) {
            if (isCis(s[0], s[1], s[2], s[3], xyz) != (s[4] == 128)) return false;
        }
        return true;
    }

    /** A Molecule with the atoms, bonds and coordinates of a MolCT. */
    public static Molecule constructMolecule(Opt3D.MolCT ct) {
        Molecule m = new Molecule();
        int[] an = ct.getAtomNumbers();
        double[] xyz = ct.getAtomCoordinateScratch();
        for (int i = 0; i < an.length; i++) {
            MolAtom a = new MolAtom(an[i]);
            ct.askCoordinates(i);
            a.setXYZ(xyz[0], xyz[1], xyz[2]);
            m.add(a);
        }
        int[] b1 = ct.getBAtom1(), b2 = ct.getBAtom2(), bo = ct.getBondOrders();
        for (int k = 0; k < b1.length; k++) {
            MolBond bd = new MolBond(m.getAtom(b1[k]), m.getAtom(b2[k]));
            bd.setType(bo[k] == 3 ? 4 : bo[k] / 2);
            m.add(bd);
        }
        m.setDim(3);
        return m;
    }
}
