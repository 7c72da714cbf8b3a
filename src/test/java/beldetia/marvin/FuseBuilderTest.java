package beldetia.marvin;

import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static beldetia.marvin.CleanCheck.*;

/** The default clean: the fuse builder. */
public class FuseBuilderTest {
    static final String[] STEREO = {"N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O", "C/C=C/C", "C/C=C\\C"};

    @Test
    public void defaultCleanKeepsGeometryAndStereo() throws Exception {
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
}
