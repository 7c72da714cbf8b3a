package beldetia.struc;

/**
 * Stand-in for the editor's selection molecule: a molecule that a calculation works on.
 */
public class SelectionMolecule extends Molecule {
    public Object clone() {
        SelectionMolecule m = new SelectionMolecule();
        copyTo(m);
        return m;
    }
}
