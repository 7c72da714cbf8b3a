package beldetia.marvin;

import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;

/**
 * The example start: plays the host editor. Reads a SMILES string or a molfile/SDF path,
 * cleans it with the options and prints it as an SDF record; exits 1 when the clean fails.
 * Usage: Clean3DExample MOLECULE [OPTIONS] [--help | --calcConformers | --retrieveConformers
 * | --checkStructure | --checkDescriptorPresence]; a flag calls the module's callback on the
 * molecule as read instead of cleaning it.
 */
public class Clean3DExample {
    public static void main(String[] args) {
        try {
            Clean3D module = new Clean3D();
            String options = "";
            String flag = null;
            for (int k = 1; k < args.length; k++) {
                if (args[k].startsWith("--")) flag = args[k].substring(2);
                else options = args[k];
            }
            if ("help".equals(flag)) {
                System.out.print(module.callback("gethelpstring", null));
                return;
            }
            Molecule mol = Molecule.importMol(args[0]);
            if (flag != null) {
                Object ret = module.callback(flag, mol);
                if (ret instanceof Molecule[]) {
                    for (Molecule m : (Molecule[]) ret) System.out.print(m.toFormat("sdf"));
                } else {
                    System.out.println(ret);
                }
                return;
            }
            Object ret = module.modfunc(new Object[]{mol, options, null});
            System.out.print(mol.toFormat("sdf"));
            if (Integer.valueOf(1).equals(ret)) System.exit(1);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }
}
