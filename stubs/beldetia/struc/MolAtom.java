/*
 * Holds an atom's fields and the list of its bonds, which Molecule.add and removeEdge keep in
 * step; getBond and getEdge read the same list.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the editor's atom: element, charge, mass number, implicit H count,
 * coordinates, flags (parity bits 16 ODD / 32 EVEN), hybridization state and its bonds.
 */
public class MolAtom extends CNode {
    int atno;
    int charge = 0;
    int massno = 0;
    int implicitH = 0;
    int flags = 0;
    int hybridization = 0;
    double x, y, z;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() { return atno; }
    public int getCharge() { return charge; }
    public void setCharge(int c) { charge = c; }
    public int getMassno() { return massno; }
    public void setMassno(int m) { massno = m; }
    public int getImplicitHcount() { return implicitH; }
    public void setImplicitHcount(int h) { implicitH = h; }
    public int getFlags() { return flags; }
    public void setFlags(int f) { flags = f; }
    public void setFlags(int f, int mask) { flags = (flags & ~mask) | (f & mask); }
    public int getHybridizationState() { return hybridization; }
    public void setHybridizationState(int h) { hybridization = h; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBondCount() { return bonds.size(); }
    public MolBond getBond(int i) { return bonds.get(i); }
    public int getEdgeCount() { return bonds.size(); }
    public CEdge getEdge(int i) { return bonds.get(i); }
}
