/*
 * Keeps atoms, bonds and sgroups in lists whose order gives the indices used by getCtab, getBtab,
 * getParity and getStereo2. add and removeEdge keep each atom's own bond list in step with the
 * molecule's list. For SSSR, aromaticity and output, toCDK builds a CDK container in the same atom
 * and bond order, so CDK results map back by index. importMol goes the other way: it turns CDK
 * tetrahedral chirality into parity flags 16 or 32 and double-bond stereo into reference atoms on
 * the bond. Sgroups are only kept in a list, so expandSgroups does nothing and ungroupSgroup only
 * drops the sgroup.
 */
package beldetia.struc;

import beldetia.struc.sgroup.Expandable;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the editor's molecule: atoms, bonds, sgroups, dimension and string
 * properties. The graph is its own; reading SMILES and molfiles/SDF, writing SMILES and
 * SDF, SSSR and aromaticity are handed on to CDK.
 */
public class Molecule {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();
    final List<MolBond> bonds = new ArrayList<MolBond>();
    final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    final Map<String, String> properties = new LinkedHashMap<String, String>();
    int dim = 0;

    public void add(MolAtom a) { atoms.add(a); }

    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
    }

    public void add(Sgroup s) { sgroups.add(s); }

    public MolAtom getAtom(int i) { return atoms.get(i); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public CEdge getEdge(int i) { return bonds.get(i); }
    public int getAtomCount() { return atoms.size(); }
    public int getNodeCount() { return atoms.size(); }
    public int getBondCount() { return bonds.size(); }
    public int getEdgeCount() { return bonds.size(); }
    public int indexOf(CNode a) { return atoms.indexOf(a); }
    public int indexOf(CEdge b) { return bonds.indexOf(b); }
    public int indexOf(Sgroup s) { return sgroups.indexOf(s); }
    public Sgroup getSgroup(int i) { return sgroups.get(i); }
    public int getSgroupCount() { return sgroups.size(); }
    public int getDim() { return dim; }
    public void setDim(int d) { dim = d; }
    public String getProperty(String key) { return properties.get(key); }

    public void setProperty(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.put(key, value);
    }

    public void removeEdge(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /** Removes the atom with all its bonds. */
    public void removeNode(MolAtom a, int flags) {
        while (a.getBondCount() > 0) removeEdge(a.getBond(0));
        atoms.remove(a);
    }

    public void removeNode(int i) { removeNode(getAtom(i), 0); }

    public boolean isExpandable(int opts) {
        for (Sgroup s : sgroups) if (s instanceof Expandable) return true;
        return false;
    }

    /** The atoms of every sgroup are always in the molecule: nothing to expand here. */
    public void expandSgroups(int opts) {
    }

    public void ungroupSgroup(Sgroup s) { sgroups.remove(s); }

    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        copyTo(m);
        return m;
    }

    /** Copies atoms, bonds (with their stereo), dimension and properties into an empty m. */
    protected void copyTo(Molecule m) {
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.atno);
            c.charge = a.charge;
            c.massno = a.massno;
            c.implicitH = a.implicitH;
            c.flags = a.flags;
            c.hybridization = a.hybridization;
            c.setXYZ(a.x, a.y, a.z);
            m.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = b.cloneBond(m.getAtom(indexOf(b.getAtom1())), m.getAtom(indexOf(b.getAtom2())));
            if (b.ref1 != null) c.setStereoRefs(m.getAtom(indexOf(b.ref1)), m.getAtom(indexOf(b.ref2)), b.refsCis);
            m.add(c);
        }
        m.dim = dim;
        m.properties.putAll(properties);
    }

    /** Connection table: ctab[i] lists the neighbours of atom i. */
    public int[][] getCtab() {
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int j = 0; j < ctab[i].length; j++) ctab[i][j] = indexOf(a.getBond(j).getOtherAtom(a));
        }
        return ctab;
    }

    /** Bond table: btab[i][j] is the index of the bond between atoms i and j, or -1. */
    public int[][] getBtab() {
        int n = atoms.size();
        int[][] btab = new int[n][n];
        for (int[] row : btab) java.util.Arrays.fill(row, -1);
        for (int k = 0; k < bonds.size(); k++) {
            int i = indexOf(bonds.get(k).getAtom1()), j = indexOf(bonds.get(k).getAtom2());
            btab[i][j] = k;
            btab[j][i] = k;
        }
        return btab;
    }

    /** Desired length of a bond from the covalent radii of its atoms and its order. */
    public double getDesiredLength(MolBond b) {
        double len = radius(b.getAtom1().atno) + radius(b.getAtom2().atno);
        switch (b.getType()) {
            case 2: return len - 0.2;
            case 3: return len - 0.34;
            case 4: return len - 0.1;
            default: return len;
        }
    }

    private static double radius(int atno) {
        Double r = atno > 0 ? Elements.ofNumber(atno).covalentRadius() : null;
        return r == null ? 1.5 : r.doubleValue();
    }

    /** Parity of atom i: 16 ODD, 32 EVEN, 0 none. */
    public int getParity(int i) {
        return getAtom(i).getFlags() & 48;
    }

    /** Stereo of a-b=c-d across the double bond b=c: 128 cis, 256 trans, 0 unknown. */
    public int getStereo2(int a, int b, int c, int d) {
        MolAtom B = getAtom(b), C = getAtom(c);
        MolBond bd = null;
        for (MolBond x : B.bonds) if (x.getOtherAtom(B) == C) bd = x;
        if (bd == null || bd.ref1 == null) return 0;
        boolean bFirst = B == bd.getAtom1();
        boolean cis = bd.refsCis;
        if (getAtom(a) != (bFirst ? bd.ref1 : bd.ref2)) cis = !cis;
        if (getAtom(d) != (bFirst ? bd.ref2 : bd.ref1)) cis = !cis;
        return cis ? 128 : 256;
    }

    /** Smallest set of smallest rings, each as its atom indices in ring order. */
    public int[][] getSSSR() {
        int[][] paths = Cycles.sssr(toCDK()).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) rings[i] = java.util.Arrays.copyOf(paths[i], paths[i].length - 1);
        return rings;
    }

    /** Aromatic bonds get type 4. */
    public void aromatize(boolean b) {
        IAtomContainer ac = toCDK();
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        for (int k = 0; k < bonds.size(); k++) if (ac.getBond(k).isAromatic()) bonds.get(k).setType(4);
    }

    /** Adds the implicit H atoms as explicit ones, placed 1 A from their neighbour. */
    public void hydrogenize(boolean b) {
        double[][] offs = {{0, 0.9, 0}, {0, -0.45, 0.8}, {0, -0.45, -0.8}, {0.9, 0, 0}};
        int n = atoms.size();
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms.get(i);
            double[] dir = {1, 0, 0};
            if (a.getBondCount() > 0) {
                dir = new double[3];
                for (MolBond bd : a.bonds) {
                    MolAtom o = bd.getOtherAtom(a);
                    dir[0] += a.x - o.x; dir[1] += a.y - o.y; dir[2] += a.z - o.z;
                }
            }
            double len = Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
            if (len < 1e-3) { dir = new double[]{1, 0, 0}; len = 1; }
            for (int h = 0; h < a.implicitH; h++) {
                double[] o = offs[h % 4];
                double[] v = {dir[0] / len + o[0], dir[1] / len + o[1], dir[2] / len + o[2]};
                double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
                MolAtom hyd = new MolAtom(1);
                hyd.setXYZ(a.x + v[0] / l, a.y + v[1] / l, a.z + v[2] / l);
                add(hyd);
                add(new MolBond(a, hyd));
            }
            a.implicitH = 0;
        }
    }

    /** "smiles", "smiles:-H" (without explicit H atoms) or "sdf" (with the properties). */
    public String toFormat(String fmt) {
        try {
            IAtomContainer ac = toCDK();
            if (fmt.startsWith("smiles")) {
                if (fmt.endsWith("-H")) ac = AtomContainerManipulator.suppressHydrogens(ac);
                return new SmilesGenerator(SmiFlavor.Generic).create(ac);
            }
            for (Map.Entry<String, String> e : properties.entrySet()) ac.setProperty(e.getKey(), e.getValue());
            StringWriter sw = new StringWriter();
            SDFWriter w = new SDFWriter(sw);
            w.write(ac);
            w.close();
            return sw.toString();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot write " + fmt + ": " + ex.getMessage(), ex);
        }
    }

    IAtomContainer toCDK() {
        IAtomContainer ac = new AtomContainer();
        for (MolAtom a : atoms) {
            IAtom c = new Atom(a.atno > 0 ? Elements.ofNumber(a.atno).symbol() : "R");
            c.setImplicitHydrogenCount(a.implicitH);
            c.setFormalCharge(a.charge);
            if (a.massno > 0) c.setMassNumber(a.massno);
            if (dim == 3) c.setPoint3d(new Point3d(a.x, a.y, a.z));
            else if (dim == 2) c.setPoint2d(new Point2d(a.x, a.y));
            ac.addAtom(c);
        }
        for (MolBond b : bonds) {
            IBond.Order o = b.type == 2 ? IBond.Order.DOUBLE : b.type == 3 ? IBond.Order.TRIPLE : IBond.Order.SINGLE;
            IBond c = new Bond(ac.getAtom(indexOf(b.getAtom1())), ac.getAtom(indexOf(b.getAtom2())), o);
            c.setIsAromatic(b.type == 4);
            ac.addBond(c);
        }
        return ac;
    }

    /** Reads a molecule from a molfile/SDF path (its first record) or a SMILES string. */
    public static Molecule importMol(String source) throws Exception {
        IAtomContainer ac;
        if (new File(source).isFile()) {
            IteratingSDFReader r = new IteratingSDFReader(new FileReader(source), SilentChemObjectBuilder.getInstance());
            ac = r.next();
            r.close();
            if (GeometryUtil.has3DCoordinates(ac))
                ac.setStereoElements(StereoElementFactory.using3DCoordinates(ac).createAll());
        } else {
            ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(source);
        }
        Molecule m = new Molecule();
        for (IAtom c : ac.atoms()) {
            MolAtom a = new MolAtom(c.getAtomicNumber() == null ? 0 : c.getAtomicNumber());
            a.implicitH = c.getImplicitHydrogenCount() == null ? 0 : c.getImplicitHydrogenCount();
            a.charge = c.getFormalCharge() == null ? 0 : c.getFormalCharge();
            a.massno = c.getMassNumber() == null ? 0 : c.getMassNumber();
            if (c.getPoint3d() != null) {
                a.setXYZ(c.getPoint3d().x, c.getPoint3d().y, c.getPoint3d().z);
                m.dim = 3;
            } else if (c.getPoint2d() != null) {
                a.setXYZ(c.getPoint2d().x, c.getPoint2d().y, 0);
                m.dim = Math.max(m.dim, 2);
            }
            m.add(a);
        }
        for (IBond c : ac.bonds()) {
            MolBond b = new MolBond(m.getAtom(ac.indexOf(c.getBegin())), m.getAtom(ac.indexOf(c.getEnd())));
            b.type = c.getOrder() == null || c.getOrder() == IBond.Order.UNSET ? 4 : c.getOrder().numeric();
            m.add(b);
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                ITetrahedralChirality tc = (ITetrahedralChirality) se;
                IAtom[] lig = tc.getLigands();
                int[] rank = new int[4];
                for (int i = 0; i < 4; i++) {
                    boolean highest = lig[i] == tc.getChiralAtom()
                        || (lig[i].getAtomicNumber() == 1 && lig[i].getMassNumber() == null);
                    rank[i] = highest ? Integer.MAX_VALUE : ac.indexOf(lig[i]);
                }
                boolean cw = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                for (int i = 0; i < 4; i++)
                    for (int j = i + 1; j < 4; j++) if (rank[i] > rank[j]) cw = !cw;
                m.getAtom(ac.indexOf(tc.getChiralAtom())).setFlags(cw ? 16 : 32, 48);
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond sb = db.getStereoBond();
                IBond[] side = db.getBonds();
                IBond bb = side[0].contains(sb.getBegin()) ? side[0] : side[1];
                IAtom r1 = bb.getOther(sb.getBegin());
                IAtom r2 = (bb == side[0] ? side[1] : side[0]).getOther(sb.getEnd());
                m.getBond(ac.indexOf(sb)).setStereoRefs(m.getAtom(ac.indexOf(r1)), m.getAtom(ac.indexOf(r2)),
                    db.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER);
            }
        }
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            if (e.getKey() instanceof String && e.getValue() != null && !((String) e.getKey()).startsWith("cdk:"))
                m.properties.put((String) e.getKey(), e.getValue().toString());
        }
        return m;
    }
}
