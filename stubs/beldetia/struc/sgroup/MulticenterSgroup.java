package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * Stand-in for the editor's multicenter sgroup: a set of atoms (such as a ring) that
 * bonds to other atoms through one central atom placed at their centre.
 */
public class MulticenterSgroup extends Sgroup {
    MolAtom central;

    public MolAtom getCentralAtom() { return central; }
    public void setCentralAtom(MolAtom a) { central = a; }

    /** Moves the central atom to the centre of the group's atoms. */
    public void recalcCentralAtom() {
        if (central == null || getAtomCount() == 0) return;
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < getAtomCount(); i++) {
            x += getAtom(i).getX();
            y += getAtom(i).getY();
            z += getAtom(i).getZ();
        }
        int n = getAtomCount();
        central.setXYZ(x / n, y / n, z / n);
    }
}
