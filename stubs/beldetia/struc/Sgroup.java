package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the editor's sgroup: a named group of atoms of a molecule.
 */
public class Sgroup {
    final List<MolAtom> atoms = new ArrayList<MolAtom>();

    public void addAtom(MolAtom a) { atoms.add(a); }
    public int getAtomCount() { return atoms.size(); }
    public MolAtom getAtom(int i) { return atoms.get(i); }
}
