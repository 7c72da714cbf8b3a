package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Conformers of a molecule kept in its property {@link #PROPERTY}: the atom count, then
 * for each conformer its energy and coordinates, separated by ';'.
 */
public class ConformersDescriptor {
    public static final String PROPERTY = "ConformersDescriptor";

    public static void storeConformers(Molecule mol, MultipleConformerResult res) {
        StringBuilder sb = new StringBuilder().append(res.mol.n);
        for (int c = 0; c < res.getConformerCount(); c++) {
            sb.append(';').append(res.getEnergy(c));
            for (double[] p : res.getCoordinates(c))
                sb.append(String.format(Locale.ROOT, " %.4f %.4f %.4f", p[0], p[1], p[2]));
        }
        mol.setProperty(PROPERTY, sb.toString());
    }

    /** Copies of the molecule, one for each stored conformer, with its coordinates; none without the descriptor. */
    public static Molecule[] constructConformers(Molecule mol) {
        if (!checkDescriptorPresence(mol, false)) return new Molecule[0];
        String[] parts = mol.getProperty(PROPERTY).split(";");
        Molecule[] confs = new Molecule[parts.length - 1];
        for (int c = 0; c < confs.length; c++) {
            String[] v = parts[c + 1].trim().split(" ");
            confs[c] = mol.cloneMolecule();
            confs[c].setProperty(PROPERTY, null);
            confs[c].setProperty("ENERGY", v[0]);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                confs[c].getAtom(i).setXYZ(Double.parseDouble(v[3 * i + 1]), Double.parseDouble(v[3 * i + 2]),
                    Double.parseDouble(v[3 * i + 3]));
            }
            confs[c].setDim(3);
        }
        return confs;
    }

    public static boolean checkDescriptorPresence(Molecule mol, boolean b) {
        return mol.getProperty(PROPERTY) != null;
    }

    /** The descriptor is there and fits the molecule. */
    public static boolean checkConformersDescriptor(Molecule mol, boolean b) {
        if (!checkDescriptorPresence(mol, b)) return false;
        String[] parts = mol.getProperty(PROPERTY).split(";");
        if (!parts[0].trim().equals("" + mol.getAtomCount())) return false;
        for (int c = 1; c < parts.length; c++)
            if (parts[c].trim().split(" ").length != 3 * mol.getAtomCount() + 1) return false;
        return true;
    }

    /** The stored conformers, or, when none are stored, those of a clean with [CA] on a copy. */
    public static Molecule[] getConformers(Molecule mol, boolean b) {
        if (checkConformersDescriptor(mol, b)) return constructConformers(mol);
        Molecule copy = mol.cloneMolecule();
        Object ret = new Clean3D().modfunc(new Object[]{copy, "[CA]", null});
        if (!Integer.valueOf(0).equals(ret)) return new Molecule[0];
        return constructConformers(copy);
    }
}
