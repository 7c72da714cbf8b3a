package beldetia.marvin;

import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: runs a clean as the host does and checks its result. */
public class CleanCheck {
    /** Cleans a SMILES string or molfile path with the options; asserts the return value. */
    public static Molecule clean(String source, String options, int expected) throws Exception {
        Molecule mol = Molecule.importMol(source);
        // modfunc cleans mol in place; its return value is the status.
        assertEquals(expected, new Clean3D().modfunc(new Object[]{mol, options, null}));
        return mol;
    }

    /** A step of a test that may throw. */
    public interface Action {
        void run() throws Exception;
    }

    /** Standard error of a run. */
    public static String stderrOf(Action run) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so everything written is in buf when it is read.
        System.setErr(new PrintStream(buf, true));
        try {
            run.run();
        } finally {
            System.setErr(old);
        }
        return buf.toString();
    }

    public static double[][] xyz(Molecule m) {
        return myMolecule.getCoordinates(m);
    }

    public static double dist(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    /** The Dreiding force field over all atoms of m at its coordinates. */
    public static Opt3D.Dreiding dreiding(Molecule m) {
        return new Opt3D.Dreiding(new FragmentStore(new myMolecule(m)).getOptimizer(0,
            FragmentStore.toMultiDim(xyz(m))), null);
    }

    /** Every bond within tol of its Dreiding length, no two non-bonded atoms nearer than 1.5 A. */
    public static void assertGeometry(Molecule m, double tol) {
        assertEquals(3, m.getDim());
        Opt3D.Dreiding d = dreiding(m);
        double[][] p = xyz(m);
        int[][] btab = m.getBtab();
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                double r = dist(p[i], p[j]);
                // A bond index of 0 or more means bonded.
                if (btab[i][j] >= 0) {
                    assertEquals(d.getEquilibriumBondLength(i, j), r, tol, "bond " + i + "-" + j);
                } else {
                    assertTrue(r >= 1.5, "atoms " + i + " and " + j + " at " + r);
                }
            }
        }
    }

    /** The parities and double-bond stereo read back from the output SDF's 3D coordinates are the input's. */
    public static void assertStereo(String smiles, Molecule m) throws Exception {
        Molecule in = Molecule.importMol(smiles);
        File f = File.createTempFile("clean3d", ".sdf");
        f.deleteOnExit();
        // A round trip through SDF makes the stereo come from the written 3D coordinates.
        Files.writeString(f.toPath(), m.toFormat("sdf"));
        Molecule out = Molecule.importMol(f.getPath());
        for (int i = 0; i < in.getAtomCount(); i++) assertEquals(in.getParity(i), out.getParity(i), "parity of " + i);
        myMolecule mm = new myMolecule(in);
        // s[0] to s[3] are the reference and double-bond atoms; s[4] is the expected stereo value.
        for (int[] s : mm.dbStereo) assertEquals(s[4], out.getStereo2(s[0], s[1], s[2], s[3]), "double bond " + s[1]);
    }
}
