/*
 * Tests the default fuse builder on chains, rings, cages and stereocentres, with and without
 * explicit hydrogens. Each result is checked for geometry and for the stereo read back from SDF.
 * It also covers ring shapes, each clean strategy and builder option, skipping the build, an empty
 * molecule, and refusing stereo that cannot be built unless faults are accepted. A multicenter
 * Sgroup must come back with its original atom objects.
 */
package beldetia.marvin;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static beldetia.marvin.CleanCheck.*;
import static org.junit.jupiter.api.Assertions.*;

/** The default clean: the fuse builder. */
public class FuseBuilderTest {
    /**
     * Both alanine enantiomers and both 2-butene isomers, reused below with explicit hydrogens and
     * by other tests.
     */
    static final String[] STEREO = {"N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O", "C/C=C/C", "C/C=C\\C"};

    @Test
    public void defaultCleanKeepsGeometryAndStereo() throws Exception {
        // Adds ring stereo on cyclohexane, a substituted phenol and a glucose anomer to the stereo
        // cases.
        String[] all = {STEREO[0], STEREO[1], STEREO[2], STEREO[3], "C1CCCCC1", "c1ccccc1",
            "C[C@H]1CC[C@@H](O)CC1", "CC(C)(C)c1ccc(O)cc1", "OC[C@H]1O[C@@H](O)[C@H](O)[C@@H](O)[C@@H]1O"};
        for (String s : all) {
            Molecule m = clean(s, "", 0);
            assertGeometry(m, 0.1);
            assertStereo(s, m);
        }
        for (String s : STEREO) {
            Molecule m = clean(s, "[prehydrogenize]", 0);
            assertGeometry(m, 0.1);
            assertStereo(s, m);
        }
    }

    /**
     * Signed dihedral in degrees from the normals of the planes abc and bcd, with atan2 giving the
     * sign along b2. A planar cis arrangement gives 0 and a trans one gives ±180.
     */
    static double torsion(double[] a, double[] b, double[] c, double[] d) {
        double[] b1 = sub(b, a), b2 = sub(c, b), b3 = sub(d, c);
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        double x = dot(n1, n2), y = dot(cross(n1, n2), b2) / Math.sqrt(dot(b2, b2));
        return Math.toDegrees(Math.atan2(y, x));
    }

    static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    @Test
    public void cyclohexaneIsAChairAndBenzenePlanar() throws Exception {
        double[][] p = xyz(clean("C1CCCCC1", "", 0));
        double[][] q = xyz(clean("c1ccccc1", "", 0));
        for (int i = 0; i < 6; i++) {
            double t = Math.abs(torsion(p[i], p[(i + 1) % 6], p[(i + 2) % 6], p[(i + 3) % 6]));
            // A chair's ring torsions lie near 55 degrees, so 40 to 70 is accepted, while a planar
            // benzene stays under 5.
            assertTrue(t > 40 && t < 70, "ring torsion " + t);
            assertTrue(Math.abs(torsion(q[i], q[(i + 1) % 6], q[(i + 2) % 6], q[(i + 3) % 6])) < 5);
        }
    }

    @Test
    public void strategiesAndBuilderOptions() throws Exception {
        String ala = STEREO[0];
        // Numeric and named strategy values must each give a good, stereo-correct alanine.
        for (String s : new String[]{"0", "1", "fast", "2", "nofaulty", "3", "fine", "5"}) {
            Molecule m = Molecule.importMol(ala);
            assertEquals(0, new Clean3D().modfunc(new Object[]{m, "[S]{" + s + "}", null}), "strategy " + s);
            assertGeometry(m, 0.1);
            assertStereo(ala, m);
        }
        // Strategy 4 only prints this message; the clean still returns 0.
        assertTrue(stderrOf(() -> clean(ala, "[S]{4}", 0)).contains("Invalid clean strategy: 4"));
        // Each builder option must still give the tert-butylphenol good geometry.
        for (String o : new String[]{"[fm]{3}{9}", "[np]", "[acceptfault]", "[fragsequence]{1}", "[fragsequence]{2}", "[cleaner]{3}"}) {
            assertGeometry(clean("CC(C)(C)c1ccc(O)cc1", o, 0), 0.1);
        }
        Molecule in = clean("CCCO", "", 0);
        File f = File.createTempFile("built", ".sdf");
        f.deleteOnExit();
        Files.writeString(f.toPath(), in.toFormat("sdf"));
        // [skipbuild] with [finalopt]{0} leaves atom 3 of an already built 3D input exactly where
        // it was.
        assertArrayEquals(xyz(Molecule.importMol(f.getPath()))[3], xyz(clean(f.getPath(), "[skipbuild][finalopt]{0}", 0))[3], 1e-9);
        Molecule empty = new Molecule();
        // An empty molecule cleans with 0 and still gets dimension 3.
        assertEquals(0, new Clean3D().modfunc(new Object[]{empty, "", null}));
        assertEquals(3, empty.getDim());
    }

    @Test
    public void cagesCentresAndOneCandidateStereo() throws Exception {
        // Runs an adamantane cage, phosphoric acid and a chain with two stereocentres, a trans
        // double bond and a ring, under three builder settings.
        for (String o : new String[]{"[prehydrogenize]", "[prehydrogenize][cleaner]{3}", "[prehydrogenize][S]{5}"}) {
            for (String s : new String[]{"C1C2CC3CC1CC(C2)C3", "OP(=O)(O)O", "C[C@H](O)[C@@H](N)C/C=C/CC1CCCCC1"}) {
                Molecule m = clean(s, o, 0);
                assertGeometry(m, 0.15);
                assertStereo(s, m);
            }
        }
    }

    @Test
    public void stereoThatCannotBeBuiltIsRefusedUnlessAccepted() throws Exception {
        String transInRing = "C1CC/C=C/C1";
        // Ring atoms 0 to 5 with the double bond 3=4 asked trans are refused with 1 by strategy 5
        // and by [cleaner]{3}.
        clean(transInRing, "[S]{5}", 1);
        clean(transInRing, "[cleaner]{3}", 1);
        Molecule accepted = clean(transInRing, "[S]{5}[np][acceptfault]", 0);
        // With [np][acceptfault] the clean returns 0, but the ring forces 2-3=4-5 cis, a torsion
        // under 90 degrees.
        assertTrue(myMolecule.isCis(2, 3, 4, 5, xyz(accepted)));
    }

    @Test
    public void multicenterSgroupCleansAndComesBack() throws Exception {
        // The clean must return the same atom objects: atom 5 is still the Sgroup's central atom,
        // the Fe's single bond still goes to it, and the atom and bond counts are unchanged.
        Molecule m = StructureTest.halfSandwich();
        MolAtom central = m.getAtom(5), fe = m.getAtom(6);
        assertEquals(0, new Clean3D().modfunc(new Object[]{m, "", null}));
        assertEquals(7, m.getAtomCount());
        assertSame(central, ((MulticenterSgroup) m.getSgroup(0)).getCentralAtom());
        assertEquals(1, fe.getBondCount());
        assertSame(central, fe.getBond(0).getOtherAtom(fe));
        assertEquals(6, m.getBondCount());
    }
}
