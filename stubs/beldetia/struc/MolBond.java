package beldetia.struc;

/**
 * Stand-in for the editor's bond: two atoms and a type (1, 2, 3 single, double, triple,
 * 4 aromatic). A double bond may carry its cis/trans stereo: reference atoms on each
 * side and whether they are cis.
 */
public class MolBond extends CEdge {
    int type = 1;
    MolAtom ref1, ref2;
    boolean refsCis;

    public MolBond(MolAtom a1, MolAtom a2) {
        super(a1, a2);
    }

    public MolAtom getAtom1() { return (MolAtom) node1; }
    public MolAtom getAtom2() { return (MolAtom) node2; }
    public int getType() { return type; }
    public void setType(int t) { type = t; }

    public MolAtom getOtherAtom(MolAtom a) {
        return (MolAtom) (a == node1 ? node2 : node1);
    }

    /** Sets the stereo: r1 (neighbour of atom 1) and r2 (neighbour of atom 2) are cis or trans. */
    public void setStereoRefs(MolAtom r1, MolAtom r2, boolean cis) {
        ref1 = r1;
        ref2 = r2;
        refsCis = cis;
    }

    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2);
        b.type = type;
        return b;
    }
}
