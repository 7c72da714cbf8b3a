/*
 * Runs the distance-geometry builder, [cleaner]{1}, on small molecules and checks bond lengths,
 * non-bonded contacts and the stereo read back from SDF. It also checks that a trans double bond
 * in a six-ring makes the clean return 1. With final optimization off, bonds must stay near the
 * lengths given by getDesiredLength, and every run prints the builder warning.
 */
package beldetia.marvin;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static beldetia.marvin.CleanCheck.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The distance-geometry builder, [cleaner]{1}. */
public class DistanceGeometryTest {
    @Test
    public void distanceGeometryKeepsGeometryAndStereo() throws Exception {
        // Covers a chain, a saturated and an aromatic ring, both alanine enantiomers and a trans
        // alkene.
        for (String s : new String[]{"CCO", "C1CCCCC1", "c1ccccc1", "N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O", "C/C=C/C"}) {
            Molecule m = clean(s, "[cleaner]{1}", 0);
            assertGeometry(m, 0.1);
            assertStereo(s, m);
        }
        String glucose = "OC[C@H]1O[C@H](O)[C@H](O)[C@@H](O)[C@@H]1O";
        // Glucose gets explicit hydrogens first, and its tolerance is widened to 0.15.
        Molecule g = clean(glucose, "[prehydrogenize][cleaner]{1}", 0);
        assertGeometry(g, 0.15);
        assertStereo(glucose, g);
        // Ring atoms 3=4 with trans neighbours cannot close a six-ring, so 1 is expected.
        clean("C1CC/C=C/C1", "[cleaner]{1}", 1);
    }

    @Test
    public void withoutFinalOptimizationBondsAreTheMatrixLengths() throws Exception {
        // [finalopt]{0} leaves the builder's coordinates untouched, hence the looser 0.2 tolerance
        // against getDesiredLength.
        Molecule m = clean("CC(=O)OC", "[cleaner]{1}[finalopt]{0}", 0);
        double[][] p = xyz(m);
        myMolecule mm = new myMolecule(m);
        for (int k = 0; k < mm.b; k++) {
            double want = m.getDesiredLength(m.getBond(k));
            assertEquals(want, dist(p[mm.bat[0][k]], p[mm.bat[1][k]]), 0.2, "bond " + k);
        }
        // The warning appears even though the clean succeeds with 0.
        assertTrue(stderrOf(() -> clean("CCO", "[cleaner]{1}", 0))
            .contains("WARNING! Using old coordinate generator is not supported."));
    }
}
