/*
 * Cleans a five-atom chain with [CA]{5} and carries the result through an SDF file. Through the
 * Clean3D callbacks it then checks that the conformers descriptor is found, fits the molecule and
 * gives back the coordinates. The same callbacks are then tried on a molecule without the
 * descriptor and on one holding a descriptor written for another structure.
 */
package beldetia.marvin;

import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static beldetia.marvin.CleanCheck.*;
import static org.junit.jupiter.api.Assertions.*;

/** [CA], the conformers descriptor and the conformer callbacks. */
public class ConformersTest {
    @Test
    public void conformersAreStoredAndLookedUp() throws Exception {
        // A one-element array lets the lambda hand the cleaned molecule out, since a lambda may
        // only capture effectively final locals.
        Molecule[] m = new Molecule[1];
        String err = stderrOf(() -> m[0] = clean("CCCCO", "[CA]{5}", 0));
        assertTrue(err.contains("Error! License not set for Conformers Plugin"));
        File f = File.createTempFile("conformers", ".sdf");
        f.deleteOnExit();
        // Writing and rereading the SDF checks that the descriptor survives as a file property.
        // ConformersDescriptor writes coordinates with four decimals, which is why the comparison
        // below allows 1e-3.
        Files.writeString(f.toPath(), m[0].toFormat("sdf"));
        Molecule out = Molecule.importMol(f.getPath());
        Clean3D module = new Clean3D();
        Molecule[] confs = (Molecule[]) module.callback("retrieveConformers", out);
        assertEquals(1, confs.length);
        for (int i = 0; i < out.getAtomCount(); i++) assertArrayEquals(xyz(m[0])[i], xyz(confs[0])[i], 1e-3);
        assertEquals(Boolean.TRUE, module.callback("checkDescriptorPresence", out));
        assertEquals(Boolean.TRUE, module.callback("checkStructure", out));

        Molecule plain = Molecule.importMol("CCCCO");
        // Without the descriptor these callbacks answer null rather than Boolean.FALSE.
        assertNull(module.callback("checkDescriptorPresence", plain));
        assertNull(module.callback("checkStructure", plain));
        assertEquals(0, ((Molecule[]) module.callback("retrieveConformers", plain)).length);
        Molecule[] calc = Clean3D.calcConformers(plain);
        assertEquals(1, calc.length);
        assertGeometry(calc[0], 0.1);

        Molecule other = Molecule.importMol("CCO");
        // The atom count at the head of the copied descriptor is not CCO's three, so presence is
        // still TRUE but checkConformersDescriptor's count test makes checkStructure null.
        other.setProperty(ConformersDescriptor.PROPERTY, out.getProperty(ConformersDescriptor.PROPERTY));
        assertEquals(Boolean.TRUE, module.callback("checkDescriptorPresence", other));
        assertNull(module.callback("checkStructure", other));
    }
}
