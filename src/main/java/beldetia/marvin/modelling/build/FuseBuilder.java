package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fuse builder: places the fragments of a molecule (chain atoms and ring systems) one
 * command of its build sequence after the other. Each command tries candidate
 * placements, scores them by Dreiding energy, drops those with non-bonded atoms nearer
 * than Clean3D.OPT_CP_MINMET, and keeps the best, preferring those that keep the input's
 * stereo.
 */
public class FuseBuilder {
    /** Parameters of one build: candidate placements per fragment, acceptance of wrong stereo. */
    public static class CleanParams implements Cloneable {
        public boolean ACCEPT_STEREO_NOK = false;
        public int OPT_CP_FRAGMULTI_CHAIN = 3;
        public int OPT_CP_FRAGMULTI_RING = 3;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 3;
        public int OPT_CP_FRAGMULTI_MAX = 3;

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private final myMolecule mol;
    private final FragmentStore store;
    /** For each command the placed atom it is bonded to, or -1. */
    private final int[] parentOf;
    private final int[][] topDist;

    public FuseBuilder(myMolecule mol) {
        this.mol = mol;
        int n = mol.n;
        topDist = new int[n][];
        for (int i = 0; i < n; i++) topDist[i] = bfs(i, -1);
        int[] frag = new int[n];
        for (int i = 0; i < n; i++) frag[i] = i;
        for (int k = 0; k < mol.b; k++) {
            if (bfs(mol.bat[0][k], k)[mol.bat[1][k]] < 0) continue;
            int f1 = root(frag, mol.bat[0][k]), f2 = root(frag, mol.bat[1][k]);
            frag[f1] = f2;
        }
        List<int[]> commands = new ArrayList<int[]>();
        List<Integer> parents = new ArrayList<Integer>();
        boolean[] placed = new boolean[n];
        int start;
        while ((start = startAtom(placed)) >= 0) {
            List<int[]> queue = new ArrayList<int[]>();
            queue.add(new int[]{start, -1});
            while (!queue.isEmpty()) {
                int[] q = queue.remove(0);
                if (placed[q[0]]) continue;
                int[] atoms = fragmentAtoms(frag, q[0]);
                for (int a : atoms) placed[a] = true;
                commands.add(atoms);
                parents.add(q[1]);
                for (int a : atoms)
                    for (int nb : mol.ctab[a]) if (!placed[nb]) queue.add(new int[]{nb, a});
            }
        }
        store = new FragmentStore(mol);
        store.seq = new FragmentStore.Sequence(mol, commands.toArray(new int[0][]));
        parentOf = new int[parents.size()];
        for (int c = 0; c < parentOf.length; c++) parentOf[c] = parents.get(c);
    }

    private static int root(int[] frag, int i) {
        while (frag[i] != i) i = frag[i];
        return i;
    }

    /** Topological distances from atom s, -1 where not reached, not using bond skip. */
    private int[] bfs(int s, int skip) {
        int[] d = new int[mol.n];
        Arrays.fill(d, -1);
        d[s] = 0;
        int[] queue = new int[mol.n];
        int head = 0, tail = 0;
        queue[tail++] = s;
        while (head < tail) {
            int a = queue[head++];
            for (int k = 0; k < mol.b; k++) {
                if (k == skip || (mol.bat[0][k] != a && mol.bat[1][k] != a)) continue;
                int o = mol.bat[0][k] == a ? mol.bat[1][k] : mol.bat[0][k];
                if (d[o] < 0) { d[o] = d[a] + 1; queue[tail++] = o; }
            }
        }
        return d;
    }

    /** Start of the next component: its most central atom (balanced) or an end (unbalanced). */
    private int startAtom(boolean[] placed) {
        int best = -1, bestEcc = 0;
        for (int i = 0; i < mol.n; i++) {
            if (placed[i]) continue;
            int ecc = 0;
            for (int d : topDist[i]) ecc = Math.max(ecc, d);
            boolean better = CleanArgs.OPT_FRAGSEQUENCE == 2 ? ecc > bestEcc : ecc < bestEcc;
            if (best < 0 || better) { best = i; bestEcc = ecc; }
        }
        return best;
    }

    /** The atoms of the fragment of atom a; a ring system in ring order from a. */
    private int[] fragmentAtoms(int[] frag, int a) {
        List<Integer> atoms = new ArrayList<Integer>();
        List<Integer> stack = new ArrayList<Integer>();
        stack.add(a);
        while (!stack.isEmpty()) {
            int x = stack.remove(stack.size() - 1);
            if (atoms.contains(x)) continue;
            atoms.add(x);
            for (int nb : mol.ctab[x]) if (root(frag, nb) == root(frag, a) && !atoms.contains(nb)) stack.add(nb);
        }
        int[] r = new int[atoms.size()];
        for (int k = 0; k < r.length; k++) r[k] = atoms.get(k);
        return r;
    }

    /**
     * Builds coordinates with one parameter set.
     * @return the coordinates, or null when they do not keep the input's stereo and the
     *         parameter set does not accept that
     */
    public double[][] build(CleanParams cps, CleanSettings settings) throws CalculationAbortedException {
        int n = mol.n;
        multiDim md = new multiDim(n, 3);
        boolean[] placed = new boolean[n];
        int components = 0;
        for (int c = 0; c < parentOf.length; c++) {
            if (settings != null) settings.checkTime();
            int[] atoms = store.seq.getCommandAtoms(c);
            boolean ring = atoms.length > 1;
            int count = ring ? Math.max(cps.OPT_CP_FRAGMULTI_RING, cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE)
                : cps.OPT_CP_FRAGMULTI_CHAIN;
            if (parentOf[c] < 0) components++;
            double[][] best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            for (int j = 0; j < Math.max(1, count); j++) {
                double[][] cand = place(atoms, parentOf[c], j, cps, md, placed, components);
                if (cand == null) continue;
                for (int k = 0; k < atoms.length; k++) for (int d = 0; d < 3; d++) md.putV(atoms[k], d, cand[k][d]);
                for (int a : atoms) placed[a] = true;
                double score = count > 1 ? new Opt3D.Dreiding(store.getOptimizer(c, md), null).getEnergy() : 0.0;
                if (tooNear(atoms, placed, md)) score += 1e6;
                if (!localStereoKept(placed, md)) score += 1e9;
                for (int a : atoms) placed[a] = false;
                if (best == null || score < bestScore) { best = cand; bestScore = score; }
            }
            for (int k = 0; k < atoms.length; k++) for (int d = 0; d < 3; d++) md.putV(atoms[k], d, best[k][d]);
            for (int a : atoms) placed[a] = true;
            if (ring) Optimization.minimize(new Opt3D.MMOptimization(store.getOptimizer(c, md), null), 1.0, 300);
        }
        double[][] xyz = FragmentStore.toXYZ(md, n);
        if (!cps.ACCEPT_STEREO_NOK && !mol.isStereoKept(xyz)) return null;
        return xyz;
    }

    /** Whether a new atom has a non-bonded placed atom (three or more bonds away) nearer than OPT_CP_MINMET. */
    private boolean tooNear(int[] atoms, boolean[] placed, multiDim md) {
        for (int a : atoms)
            for (int i = 0; i < mol.n; i++) {
                if (!placed[i] || i == a || (topDist[a][i] >= 0 && topDist[a][i] < 3)) continue;
                double s = 0.0;
                for (int d = 0; d < 3; d++) s += Math.pow(md.getV(a, d) - md.getV(i, d), 2);
                if (s < Clean3D.OPT_CP_MINMET * Clean3D.OPT_CP_MINMET) return true;
            }
        return false;
    }

    /** Whether the stereo of the atoms and double bonds already placed in full is kept. */
    private boolean localStereoKept(boolean[] placed, multiDim md) {
        double[][] xyz = FragmentStore.toXYZ(md, mol.n);
        for (int i = 0; i < mol.n; i++) {
            if (mol.parity[i] == 0 || !placed[i]) continue;
            int missing = -1, count = 0;
            double[] b = new double[3];
            for (int nb : mol.ctab[i]) {
                if (!placed[nb]) { missing = nb; count++; continue; }
                b = sub(b, unit(sub(xyz[nb], xyz[i])));
            }
            if (count > 1 || (count == 1 && mol.ctab[i].length < 4)) continue;
            double[] keep = missing < 0 ? null : xyz[missing];
            if (missing >= 0) xyz[missing] = add(xyz[i], b, 1.0);
            boolean ok = mol.getParity(i, xyz) == mol.parity[i];
            if (missing >= 0) xyz[missing] = keep;
            if (!ok) return false;
        }
        for (int[] s : mol.dbStereo) {
            if (placed[s[0]] && placed[s[1]] && placed[s[2]] && placed[s[3]]
                && myMolecule.isCis(s[0], s[1], s[2], s[3], xyz) != (s[4] == 128)) return false;
        }
        return true;
    }

    /** Candidate j of the placement of atoms bonded to the placed atom p (or starting a component). */
    private double[][] place(int[] atoms, int p, int j, CleanParams cps, multiDim md, boolean[] placed, int component) {
        double[] origin = {10.0 * (component - 1), 0, 0};
        double[] dir = {1, 0, 0};
        double[] perp = {0, 1, 0};
        if (p >= 0) {
            origin = get(md, p);
            List<double[]> us = new ArrayList<double[]>();
            int q = -1;
            for (int nb : mol.ctab[p]) {
                if (!placed[nb]) continue;
                us.add(unit(sub(get(md, nb), origin)));
                q = nb;
            }
            double[] b = new double[3];
            for (double[] u : us) b = sub(b, u);
            if (us.size() == 0) {
                dir = new double[]{1, 0, 0};
            } else if (us.size() == 1) {
                double[] axis = us.get(0);
                double[] ref = null;
                for (int nb : mol.ctab[q]) if (nb != p && placed[nb]) ref = sub(get(md, nb), get(md, q));
                double[] w = unit(orthogonal(ref == null ? anyPerpendicular(axis) : ref, axis));
                double[] v = cross(axis, w);
                double theta = Math.toRadians(bondAngle(p));
                double phi = Math.PI + 2.0 * Math.PI * j / Math.max(1, cps.OPT_CP_FRAGMULTI_CHAIN);
                for (int d = 0; d < 3; d++)
                    dir[d] = axis[d] * Math.cos(theta) + Math.sin(theta) * (w[d] * Math.cos(phi) + v[d] * Math.sin(phi));
            } else if (us.size() == 2 && bondAngle(p) < 115.0) {
                double[] nrm = unit(cross(us.get(0), us.get(1)));
                double side = j % 2 == 0 ? 1.0 : -1.0;
                double[] bb = unit(b);
                for (int d = 0; d < 3; d++) dir[d] = bb[d] * 0.577 + side * nrm[d] * 0.816;
            } else {
                dir = b;
            }
            dir = unit(dir);
            perp = anyPerpendicular(dir);
        }
        double len = p >= 0 ? bondLength(p, atoms[0]) : 0.0;
        double[] first = add(origin, dir, len);
        if (atoms.length == 1) return new double[][]{first};
        int r = atoms.length;
        double radius = 1.5 / (2.0 * Math.sin(Math.PI / r));
        double rot = Math.PI * j / Math.max(1, cps.OPT_CP_FRAGMULTI_RING);
        double[] w0 = unit(perp), v0 = cross(dir, w0);
        double[] w = new double[3];
        for (int d = 0; d < 3; d++) w[d] = w0[d] * Math.cos(rot) + v0[d] * Math.sin(rot);
        double[] nrm = cross(dir, w);
        double[] center = add(first, dir, radius);
        int pucker = j % Math.max(1, cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
        double[][] xyz = new double[r][];
        for (int k = 0; k < r; k++) {
            double t = 2.0 * Math.PI * k / r;
            double z = pucker == 0 ? (k % 2 == 0 ? 0.25 : -0.25) : pucker == 1 ? 0.3 * Math.cos(2 * t) : 0.0;
            xyz[k] = add(add(add(center, dir, -radius * Math.cos(t)), w, radius * Math.sin(t)), nrm, z);
        }
        return xyz;
    }

    /** Ideal bond angle at atom p from its bond orders: 180 (triple or two doubles), 120 (double, aromatic), else tetrahedral. */
    private double bondAngle(int p) {
        int doubles = 0;
        for (int k = 0; k < mol.b; k++) {
            if (mol.bat[0][k] != p && mol.bat[1][k] != p) continue;
            if (mol.border[k] == 3) return 180.0;
            if (mol.border[k] == 2 || mol.border[k] == 4) doubles++;
        }
        return doubles >= 2 && mol.ctab[p].length == 2 ? 180.0 : doubles > 0 ? 120.0 : 109.47;
    }

    private double bondLength(int a1, int a2) {
        return radius(mol.anum[a1]) + radius(mol.anum[a2]);
    }

    private static double radius(int anum) {
        switch (anum) {
            case 1: return 0.33;
            case 6: return 0.76;
            case 7: return 0.71;
            case 8: return 0.66;
            default: return 1.0;
        }
    }

    private static double[] get(multiDim md, int a) {
        return new double[]{md.getV(a, 0), md.getV(a, 1), md.getV(a, 2)};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] add(double[] a, double[] b, double s) {
        return new double[]{a[0] + s * b[0], a[1] + s * b[1], a[2] + s * b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] unit(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return l < 1e-9 ? new double[]{1, 0, 0} : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    /** The part of a orthogonal to the unit vector axis. */
    private static double[] orthogonal(double[] a, double[] axis) {
        double s = a[0] * axis[0] + a[1] * axis[1] + a[2] * axis[2];
        double[] r = add(a, axis, -s);
        return r[0] * r[0] + r[1] * r[1] + r[2] * r[2] < 1e-12 ? anyPerpendicular(axis) : r;
    }

    private static double[] anyPerpendicular(double[] a) {
        double[] t = Math.abs(a[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        return unit(cross(a, t));
    }
}
