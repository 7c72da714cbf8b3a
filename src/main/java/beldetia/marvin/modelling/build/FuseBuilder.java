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
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fuse builder: places the fragments of a molecule (chain atoms and ring systems) one
 * command of its build sequence after the other. Each command tries candidate
 * placements, scores them by Dreiding energy, drops those with non-bonded atoms nearer
 * than Clean3D.OPT_CP_MINMET, and keeps the best, preferring those that keep the input's
 * stereo. A placement that breaks the stereo of what is placed is tried again in its
 * other variants (the other side at a centre, cis/trans at a double bond, the mirror image
 * of a ring system, another embedding of a ring system of several rings).
 */
public class FuseBuilder {
    /** Random start coordinates tried for the embedding of a ring system of several rings. */
    private static final int EMBED_TRIES = 8;

    /** Parameters of one build: candidate placements per fragment, acceptance of wrong stereo. */
    public static class CleanParams implements Cloneable {
        /**
         * Only primitive fields, so the shallow copy from clone() gives an independent parameter
         * set.
         */
        public boolean ACCEPT_STEREO_NOK = false;
        public int OPT_CP_FRAGMULTI_CHAIN = 3;
        public int OPT_CP_FRAGMULTI_RING = 3;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 3;
        public int OPT_CP_FRAGMULTI_MAX = 3;

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException ex) {
                // Not reached, as the class implements Cloneable.
                throw new IllegalStateException(ex);
            }
        }
    }

    private final myMolecule mol;
    private final FragmentStore store;
    /** For each command the placed atom it is bonded to, or -1. */
    private final int[] parentOf;
    private final int[][] topDist;
    /** The force field's view of the whole molecule: bond lengths and bond angles. */
    private final Opt3D.Dreiding ff;
    /** Embeddings of ring systems of several rings, by command and random seed. */
    private final Map<String, double[][]> embedded = new HashMap<String, double[][]>();

    public FuseBuilder(myMolecule mol) {
        this.mol = mol;
        int n = mol.n;
        topDist = new int[n][];
        for (int i = 0; i < n; i++) topDist[i] = bfs(i, -1);
        // Used only for equilibrium bond lengths and atom types, over the whole molecule.
        ff = new Opt3D.Dreiding(new FragmentStore(mol).getOptimizer(0, new multiDim(n, 3)), null);
        int[] frag = new int[n];
        for (int i = 0; i < n; i++) frag[i] = i;
        for (int k = 0; k < mol.b; k++) {
            // A bond whose ends stay connected without it lies on a ring. Only such bonds join
            // fragments, so a fragment is a ring system or a single chain atom.
            if (bfs(mol.bat[0][k], k)[mol.bat[1][k]] < 0) continue;
            int f1 = root(frag, mol.bat[0][k]), f2 = root(frag, mol.bat[1][k]);
            frag[f1] = f2;
        }
        List<int[]> commands = new ArrayList<int[]>();
        List<Integer> parents = new ArrayList<Integer>();
        boolean[] placed = new boolean[n];
        int start;
        // One pass per connected component. startAtom gives -1 once every atom is placed.
        while ((start = startAtom(placed)) >= 0) {
            List<int[]> queue = new ArrayList<int[]>();
            queue.add(new int[]{start, -1});
            while (!queue.isEmpty()) {
                // Breadth-first, so the parent of each command is placed before the command is.
                int[] q = queue.remove(0);
                // An atom queued from two placed atoms is met again here after its fragment became
                // a command.
                if (placed[q[0]]) continue;
                // atoms[0] is q[0], the atom bonded to the parent, which place() relies on.
                int[] atoms = fragmentAtoms(frag, q[0]);
                for (int a : atoms) placed[a] = true;
                commands.add(atoms);
                // The parent is the atom that queued the fragment, or -1 at a component start.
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
            // Scans every bond for each dequeued atom, O(n·b) per call.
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
            // Ties keep the lower index. For C-C-C the eccentricities are 2, 1, 2: the centre
            // choice takes atom 1, OPT_FRAGSEQUENCE 2 takes atom 0.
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
            // An atom pushed twice before it is visited is skipped the second time. For a single
            // ring the depth-first walk runs round the ring.
            if (atoms.contains(x)) continue;
            atoms.add(x);
            for (int nb : mol.ctab[x]) if (root(frag, nb) == root(frag, a) && !atoms.contains(nb)) stack.add(nb);
        }
        int[] r = new int[atoms.size()];
        for (int k = 0; k < r.length; k++) r[k] = atoms.get(k);
        return r;
    }

    /**
     * Builds coordinates with one parameter set, relaxed by the force field.
     * @return the coordinates, or null when they are broken, or do not keep the input's
     *         stereo and the parameter set does not accept that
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
            // Counted before placing, so the first component gets 1 and origin x = 0.
            if (parentOf[c] < 0) components++;
            double[][] best = null;
            double bestScore = Double.POSITIVE_INFINITY;
            // Variant bits: 0 for a chain atom; 0 to 2 for a single ring; bits above 2 pick one of
            // EMBED_TRIES embedding seeds.
            int variants = !ring ? 2 : singleRing(atoms) ? 8 : 8 * EMBED_TRIES;
            // At least one candidate even when the count is 0.
            for (int j = 0; j < Math.max(1, count); j++) {
                double[][] cand = null;
                boolean kept = false;
                // Stops at the first variant that keeps local stereo. If none does, cand is the
                // last variant.
                for (int v = 0; v < variants && !kept; v++) {
                    cand = place(c, atoms, parentOf[c], j, v, cps, md, placed, components);
                    // Written into md so the stereo check sees the candidate.
                    for (int k = 0; k < atoms.length; k++) for (int d = 0; d < 3; d++) md.putV(atoms[k], d, cand[k][d]);
                    for (int a : atoms) placed[a] = true;
                    kept = localStereoKept(atoms, placed, md);
                    // Keeps the atoms marked only when kept, so the next variant starts as if they
                    // were unplaced.
                    for (int a : atoms) placed[a] = kept;
                }
                for (int a : atoms) placed[a] = true;
                // With a single candidate there is nothing to compare, so no energy is computed.
                double score = count > 1 ? new Opt3D.Dreiding(store.getOptimizer(c, md), null).getEnergy() : 0.0;
                if (tooNear(atoms, placed, md)) score += 1e6;
                // 1e9 outweighs 1e6, so among candidates with energies well below 1e6 a stereo
                // break ranks below a clash.
                if (!kept) score += 1e9;
                for (int a : atoms) placed[a] = false;
                // A strict < keeps the earlier candidate on a tie.
                if (best == null || score < bestScore) { best = cand; bestScore = score; }
            }
            // md still holds the last candidate tried, so the best one is written back.
            for (int k = 0; k < atoms.length; k++) for (int d = 0; d < 3; d++) md.putV(atoms[k], d, best[k][d]);
            for (int a : atoms) placed[a] = true;
            // Each ring is relaxed briefly before the next command; chain atoms are not.
            if (ring) Optimization.minimize(new Opt3D.MMOptimization(store.getOptimizer(c, md), null), 1.0, 300);
        }
        Optimization.minimize(new Opt3D.MMOptimization(store.getOptimizer(parentOf.length - 1, md), null), 1.0, 2000);
        double[][] xyz = FragmentStore.toXYZ(md, n);
        if (broken(xyz) || (!cps.ACCEPT_STEREO_NOK && !mol.isStereoKept(xyz))) return null;
        return xyz;
    }

    /** Whether a bond is more than 0.5 A off its length, or two atoms that are not bonded are nearer than 1 A. */
    private boolean broken(double[][] xyz) {
        for (int i = 0; i < mol.n; i++)
            for (int k = i + 1; k < mol.n; k++) {
                double r = Math.sqrt(dot(sub(xyz[i], xyz[k]), sub(xyz[i], xyz[k])));
                // Bonded pairs are topological distance 1.
                if (topDist[i][k] == 1 ? Math.abs(r - ff.getEquilibriumBondLength(i, k)) > 0.5 : r < 1.0) return true;
            }
        return false;
    }

    /** Whether a new atom has a non-bonded placed atom (three or more bonds away) nearer than OPT_CP_MINMET. */
    private boolean tooNear(int[] atoms, boolean[] placed, multiDim md) {
        for (int a : atoms)
            for (int i = 0; i < mol.n; i++) {
                // Skips pairs one or two bonds apart, whose distances the bonds and angles fix.
                // Atoms in other components (distance -1) are checked.
                if (!placed[i] || i == a || (topDist[a][i] >= 0 && topDist[a][i] < 3)) continue;
                double s = 0.0;
                for (int d = 0; d < 3; d++) s += Math.pow(md.getV(a, d) - md.getV(i, d), 2);
                // Squared distances are compared, so no square root is needed.
                if (s < Clean3D.OPT_CP_MINMET * Clean3D.OPT_CP_MINMET) return true;
            }
        return false;
    }

    /**
     * Whether the stereo of the atoms and double bonds already placed in full is kept, for those
     * that atoms, the ones just placed, touch: a centre or double-bond atom among them or bonded to one.
     */
    private boolean localStereoKept(int[] atoms, boolean[] placed, multiDim md) {
        double[][] xyz = FragmentStore.toXYZ(md, mol.n);
        boolean[] near = new boolean[mol.n];
        // Marks only new atoms that have a neighbour, together with those neighbours.
        for (int a : atoms) for (int nb : mol.ctab[a]) near[a] = near[nb] = true;
        // A centre not yet determined (0) passes.
        for (int i = 0; i < mol.n; i++) if (near[i] && parityKept(i, placed, xyz) < 0) return false;
        for (int[] s : mol.dbStereo) {
            int a = placedRef(s[1], s[2], s[0], placed), d = placedRef(s[2], s[1], s[3], placed);
            if ((near[s[1]] || near[s[2]]) && a >= 0 && d >= 0 && placed[s[1]] && placed[s[2]]
                && myMolecule.isCis(a, s[1], s[2], d, xyz) != ((s[4] == 128) == ((a == s[0]) == (d == s[3])))) return false;
        }
        return true;
    }

    /**
     * Whether the parity of atom i is kept in xyz: 1 kept, -1 not, 0 while the placed atoms
     * do not yet determine it (a missing fourth neighbour stands opposite the others).
     */
    private int parityKept(int i, boolean[] placed, double[][] xyz) {
        if (mol.parity[i] == 0 || !placed[i]) return 0;
        int missing = -1, count = 0;
        double[] b = new double[3];
        for (int nb : mol.ctab[i]) {
            if (!placed[nb]) { missing = nb; count++; continue; }
            // b ends as minus the sum of the placed bond directions, where a missing fourth
            // neighbour would point.
            b = sub(b, unit(sub(xyz[nb], xyz[i])));
        }
        // Two or more missing, or one missing at a centre of fewer than four, leave the parity
        // open.
        if (count > 1 || (count == 1 && mol.ctab[i].length < 4)) return 0;
        double[] keep = missing < 0 ? null : xyz[missing];
        // Puts the missing neighbour 1 A along b only for the parity test. The caller's xyz entry
        // is restored.
        if (missing >= 0) xyz[missing] = add(xyz[i], b, 1.0);
        boolean ok = mol.getParity(i, xyz) == mol.parity[i];
        if (missing >= 0) xyz[missing] = keep;
        return ok ? 1 : -1;
    }

    /** ref when it is placed, else another placed neighbour of b than c (its other side), else -1. */
    private int placedRef(int b, int c, int ref, boolean[] placed) {
        if (placed[ref]) return ref;
        for (int nb : mol.ctab[b]) if (nb != c && placed[nb]) return nb;
        return -1;
    }

    /**
     * Candidate j of the placement of atoms bonded to the placed atom p (or starting a
     * component), in variant v: bit 0 takes the other side at p (or the other of cis and
     * trans across a double bond), bit 1 the other side for p at the ring atom bonded to it,
     * bit 2 the mirror image of a ring system, the rest picks the embedding of a ring system
     * of several rings.
     */
    private double[][] place(int c, int[] atoms, int p, int j, int v, CleanParams cps, multiDim md, boolean[] placed, int component) {
        // Each new component starts 10 A further along x, so components do not overlap.
        double[] origin = {10.0 * (component - 1), 0, 0};
        double[] dir = {1, 0, 0};
        double[] perp = {0, 1, 0};
        boolean other = (v & 1) == 1;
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
            // p has no placed neighbour, so the bond goes along +x.
            if (us.size() == 0) {
                dir = new double[]{1, 0, 0};
            } else if (mol.ctab[p].length > 4) {
                dir = octahedral(us);
            } else if (us.size() == 1) {
                double[] axis = us.get(0);
                double[] ref = null;
                // The torsion is measured from another placed neighbour of q. Without one, any
                // perpendicular is used.
                for (int nb : mol.ctab[q]) if (nb != p && placed[nb]) ref = sub(get(md, nb), get(md, q));
                double[] w = unit(orthogonal(ref == null ? anyPerpendicular(axis) : ref, axis));
                double[] vv = cross(axis, w);
                double theta = Math.toRadians(bondAngle(p));
                // At a double bond only cis (0) or trans (π) to ref is tried. Otherwise the
                // torsions spread evenly from anti: with 3 candidates, 180°, 300° and 60°.
                double phi = mol.border[mol.bondIndex(p, q)] == 2 ? (other ? 0.0 : Math.PI)
                    : Math.PI + 2.0 * Math.PI * j / Math.max(1, cps.OPT_CP_FRAGMULTI_CHAIN);
                for (int d = 0; d < 3; d++)
                    dir[d] = axis[d] * Math.cos(theta) + Math.sin(theta) * (w[d] * Math.cos(phi) + vv[d] * Math.sin(phi));
            } else if (us.size() == 2 && bondAngle(p) < 115.0) {
                dir = tetrahedral(us.get(0), us.get(1), (j % 2 == 0) != other ? 1.0 : -1.0);
            } else {
                dir = b;
            }
            dir = unit(dir);
            perp = anyPerpendicular(dir);
        }
        // A component start gets no bond, so its first atom sits at the origin.
        double len = p >= 0 ? ff.getEquilibriumBondLength(p, atoms[0]) : 0.0;
        double[] first = add(origin, dir, len);
        if (atoms.length == 1) return new double[][]{first};
        double[][] loc = singleRing(atoms) ? polygon(atoms.length, j % Math.max(1, cps.OPT_CP_FRAGMULTI_RINGBEFORECLOSE))
            : embedding(c, atoms, v >> 3);
        // Turns the ring plane about the new bond by j·π/RING. For example RING = 3 gives 0°, 60°
        // and 120°.
        double rot = Math.PI * j / Math.max(1, cps.OPT_CP_FRAGMULTI_RING);
        double[] w0 = unit(perp), v0 = cross(dir, w0);
        double[] w = new double[3];
        for (int d = 0; d < 3; d++) w[d] = w0[d] * Math.cos(rot) + v0[d] * Math.sin(rot);
        double[] back = add(new double[3], dir, -1.0);
        double[] nrm = cross(back, w);
        // Bit 2 mirrors the ring system.
        if ((v & 4) != 0) nrm = add(new double[3], nrm, -1.0);
        // the ring system's own frame at atoms[0]: o towards p, away from the ring, lw towards a ring neighbour
        List<double[]> ring = new ArrayList<double[]>();
        int nb0 = -1;
        for (int k = 1; k < atoms.length; k++) {
            if (topDist[atoms[0]][atoms[k]] != 1) continue;
            ring.add(unit(sub(loc[k], loc[0])));
            if (nb0 < 0) nb0 = k;
        }
        double[] o = new double[3];
        for (double[] u : ring) o = sub(o, u);
        o = unit(o);
        // At a near-tetrahedral ring atom the bond to p takes a tetrahedral direction, on the side
        // bit 1 picks.
        if (ring.size() == 2 && bondAngle(atoms[0]) < 115.0) o = tetrahedral(ring.get(0), ring.get(1), (v & 2) != 0 ? -1.0 : 1.0);
        double[] lw = unit(orthogonal(sub(loc[nb0], loc[0]), o)), lv = cross(o, lw);
        double[][] xyz = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) {
            double[] r = sub(loc[k], loc[0]);
            // loc[0] goes to first, and the local axes o, lw, lv go to back, w, nrm. Both frames
            // are right-handed, so the ring is moved rigidly unless bit 2 flipped nrm.
            xyz[k] = add(add(add(first, back, dot(r, o)), w, dot(r, lw)), nrm, dot(r, lv));
        }
        return xyz;
    }

    /** Whether the ring system is a single ring: as many bonds among its atoms as atoms. */
    private boolean singleRing(int[] atoms) {
        int bonds = 0;
        for (int x : atoms) for (int y : atoms) if (x < y && topDist[x][y] == 1) bonds++;
        // A fused system has more bonds than atoms.
        return bonds == atoms.length;
    }

    /** A ring of r atoms in ring order, as a polygon puckered in the way pucker names. */
    private static double[][] polygon(int r, int pucker) {
        // The radius gives 1.5 A sides, as side = 2R·sin(π/r). A six-ring gets R = 1.5.
        double radius = 1.5 / (2.0 * Math.sin(Math.PI / r));
        double[][] xyz = new double[r][];
        for (int k = 0; k < r; k++) {
            double t = 2.0 * Math.PI * k / r;
            // Pucker 0 alternates ±0.25 A, so an odd ring has two neighbours on the same side.
            // Pucker 1 is a ±0.3 A wave, and any other value is flat.
            double z = pucker == 0 ? (k % 2 == 0 ? 0.25 : -0.25) : pucker == 1 ? 0.3 * Math.cos(2 * t) : 0.0;
            xyz[k] = new double[]{radius * Math.cos(t), radius * Math.sin(t), z};
        }
        return xyz;
    }

    /** The ring system of command c embedded by the force field from random start coordinates of the seed. */
    private double[][] embedding(int c, int[] atoms, int seed) {
        // The cache lives as long as the builder, so candidates, variants and later builds reuse
        // an embedding.
        double[][] xyz = embedded.get(c + "/" + seed);
        if (xyz != null) return xyz;
        multiDim md = new multiDim(mol.n, 3);
        Random rnd = new Random(seed);
        // Random in a cube of side 1 + ∛n: 8 atoms give a 3 A cube. A fixed seed makes it
        // reproducible.
        for (int a : atoms) for (int d = 0; d < 3; d++) md.putV(a, d, (1.0 + Math.cbrt(atoms.length)) * rnd.nextDouble());
        int[] local = store.seq.getAtomsToFragAtomsTable(atoms);
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(store, c, atoms, local);
        fo.setStoreMultiDim(md, true, 3);
        final Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(fo, null);
        Optimization.minimize(mmo, 0.1, 3000);
        // the centres that the ring system determines are held to the side most of them have
        boolean[] in = new boolean[mol.n];
        for (int a : atoms) in[a] = true;
        double[][] all = FragmentStore.toXYZ(md, mol.n);
        final List<int[]> held = new ArrayList<int[]>();
        int balance = 0;
        for (int a : atoms) {
            int k = parityKept(a, in, all);
            if (k == 0) continue;
            // local[x] is x's position in atoms, as all[atoms[h[1]]] reads it. It is also the
            // optimizer's variable index.
            int[] h = {local[a], 0, 0, 0, k};
            int m = 1;
            for (int nb : mol.ctab[a]) if (in[nb] && m < 4) h[m++] = local[nb];
            // h[4] becomes the wanted side: the current side of the chiral volume if the parity is
            // kept, the opposite one if broken.
            h[4] *= volume(all[a], all[atoms[h[1]]], all[atoms[h[2]]], all[atoms[h[3]]]) > 0 ? 1 : -1;
            held.add(h);
            balance += k;
        }
        // Restrains only when kept and broken centres are mixed. For all broken, the mirror
        // variant helps instead. With 2 broken and 1 kept, balance is -1, so the targets are
        // flipped: the two stay, the one is pushed over, and the mirror then fixes all three.
        if (Math.abs(balance) < held.size()) {
            if (balance < 0) for (int[] h : held) h[4] = -h[4];
            // The restrained function works on mmo's own variable and gradient arrays.
            final double[] x = mmo.getVariablesScratch(), g = mmo.getGradientsScratch();
            Optimization.minimize(new Optimization.FunctionOptimization() {
                /** The force field plus a restraint on each held centre's chiral volume, up to 1 A^3 on its side. */
                public double GetFunction(BitSet flags) {
                    // The force field's gradient comes first; the restraint's gradient is added to
                    // it below.
                    double e = mmo.GetFunction(flags);
                    for (int[] h : held) {
                        double[] p = at(x, h[0]), a = sub(at(x, h[1]), p), b = sub(at(x, h[2]), p), q = sub(at(x, h[3]), p);
                        // The penalty 0.1·off² acts only below 1 A³ on the wanted side.
                        double off = h[4] * dot(a, cross(b, q)) - 1.0;
                        if (off >= 0) continue;
                        e += 0.1 * off * off;
                        if (!flags.get(1)) continue;
                        double[][] dv = {cross(b, q), cross(q, a), cross(a, b)};
                        for (int m = 0; m < 3; m++) for (int d = 0; d < 3; d++) {
                            // dV/da = b×q, dV/db = q×a, dV/dq = a×b, and the centre gets minus
                            // their sum because a, b, q are relative to it.
                            g[3 * h[m + 1] + d] += 0.2 * off * h[4] * dv[m][d];
                            g[3 * h[0] + d] -= 0.2 * off * h[4] * dv[m][d];
                        }
                    }
                    return e;
                }

                public double[] getVariablesScratch() { return x; }

                public double[] getGradientsScratch() { return g; }
            }, 1e-4, 3000);
            // A plain force-field run after the restraints are dropped.
            Optimization.minimize(mmo, 0.1, 3000);
        }
        xyz = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) xyz[k] = get(md, atoms[k]);
        embedded.put(c + "/" + seed, xyz);
        return xyz;
    }

    /** The tetrahedral direction at a centre bonded along the unit vectors u1 and u2, on the given side of their plane. */
    private static double[] tetrahedral(double[] u1, double[] u2, double side) {
        double[] bb = unit(sub(add(new double[3], u1, -1.0), u2)), nrm = unit(cross(u1, u2));
        // 0.577 ≈ 1/√3 and 0.816 ≈ √(2/3), the cosine and sine of 54.7°, half the tetrahedral
        // angle, measured from the direction away from both bonds.
        return unit(add(add(new double[3], bb, 0.577), nrm, side * 0.816));
    }

    /** The chiral volume of a centre p with neighbours a, b and c. */
    private static double volume(double[] p, double[] a, double[] b, double[] c) {
        return dot(sub(a, p), cross(sub(b, p), sub(c, p)));
    }

    private static double[] at(double[] x, int k) {
        return new double[]{x[3 * k], x[3 * k + 1], x[3 * k + 2]};
    }

    /** A free direction at a centre of five or six neighbours: an octahedral one, away from the placed us. */
    private static double[] octahedral(List<double[]> us) {
        double[] e1 = us.get(0), e2 = null;
        for (double[] u : us) if (e2 == null && Math.abs(dot(u, e1)) < 0.9) e2 = unit(orthogonal(u, e1));
        if (e2 == null) e2 = anyPerpendicular(e1);
        double[] e3 = cross(e1, e2);
        for (double[] cand : new double[][]{add(new double[3], e1, -1.0), e2, add(new double[3], e2, -1.0), e3,
            add(new double[3], e3, -1.0)}) {
            boolean free = true;
            // Free means no placed bond within 60° (cos 60° = 0.5).
            for (double[] u : us) if (dot(u, cand) > 0.5) free = false;
            if (free) return cand;
        }
        return e1;
    }

    /** Ideal bond angle at atom p: its Dreiding type's; tetrahedral with four neighbours, 120 with three where the type's is wider. */
    private double bondAngle(int p) {
        double a = Opt3D.DreidingParms.Angle[ff.getTypes()[p]];
        int k = mol.ctab[p].length;
        // For example, an atom of three neighbours whose type angle is 180 gets 120.
        return k >= 4 ? 109.47 : k == 3 && a > 120.0 ? 120.0 : a;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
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
        // A zero vector gives +x instead of NaN.
        return l < 1e-9 ? new double[]{1, 0, 0} : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    /** The part of a orthogonal to the unit vector axis. */
    private static double[] orthogonal(double[] a, double[] axis) {
        double s = a[0] * axis[0] + a[1] * axis[1] + a[2] * axis[2];
        double[] r = add(a, axis, -s);
        // A parallel to axis falls back to any perpendicular.
        return r[0] * r[0] + r[1] * r[1] + r[2] * r[2] < 1e-12 ? anyPerpendicular(axis) : r;
    }

    private static double[] anyPerpendicular(double[] a) {
        // Avoids crossing with a near-parallel vector, whose result would be near zero.
        double[] t = Math.abs(a[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        return unit(cross(a, t));
    }
}
