/*
 * Tests the Dreiding force field both through cleans and through direct use. A stretched ethanol
 * file is used to show that an input is either optimized or only has its energy computed. Both
 * optimizer settings are checked against the gradient limit, and local coordinates are checked to
 * keep four-dimensional distances. Atom energies are checked against central differences, and it
 * also covers a torsion about an untyped atom, bridged neighbours and hydrogen placement.
 */
package beldetia.marvin;

import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static beldetia.marvin.CleanCheck.*;
import static org.junit.jupiter.api.Assertions.*;

/** Energy, optimization, the internal molecule and the random builder. */
public class ForceFieldTest {
    /**
     * Builds a Dreiding field at m's coordinates; getEnergy(true) fills getDeriv, and the result
     * is the largest absolute derivative component, the quantity [optlimit] bounds.
     */
    static double largestGradient(Molecule m) {
        Opt3D.Dreiding d = dreiding(m);
        d.getEnergy(true);
        double g = 0.0;
        for (double[] row : d.getDeriv()) for (double v : row) g = Math.max(g, Math.abs(v));
        return g;
    }

    /** A 3D molfile of ethanol whose C-O bond is stretched by 0.5 A. */
    static File stretched() throws Exception {
        Molecule m = clean("CCO", "", 0);
        double[][] p = xyz(m);
        double[] u = new double[3];
        // Unit vector from atom 1 to atom 2. Moving atom 2 by 0.5 along it turns a bond of length
        // r into r + 0.5.
        for (int k = 0; k < 3; k++) u[k] = (p[2][k] - p[1][k]) / dist(p[1], p[2]);
        m.getAtom(2).setXYZ(p[2][0] + 0.5 * u[0], p[2][1] + 0.5 * u[1], p[2][2] + 0.5 * u[2]);
        File f = File.createTempFile("stretched", ".mol");
        f.deleteOnExit();
        // The content is SDF even though the file ends in .mol; importMol reads it by path.
        Files.writeString(f.toPath(), m.toFormat("sdf"));
        return f;
    }

    @Test
    public void randomBuilderThenOptimizationAndEnergy() throws Exception {
        // [cleaner]{4} builds from random coordinates. [E] stores the energy as the ENERGY
        // property, which must equal a fresh Dreiding energy to 1e-6 and appear as an SDF data
        // field.
        Molecule m = clean("CCO", "[cleaner]{4}[E]", 0);
        assertGeometry(m, 0.05);
        assertEquals(dreiding(m).getEnergy(), Double.parseDouble(m.getProperty("ENERGY")), 1e-6);
        assertTrue(m.toFormat("sdf").contains("> <ENERGY>"));
    }

    @Test
    public void inputIsOptimizedOrOnlyItsEnergyComputed() throws Exception {
        File f = stretched();
        Molecule in = Molecule.importMol(f.getPath());
        // The energy of the stretched input, taken before any clean.
        double inputEnergy = dreiding(in).getEnergy();
        // [cleaner]{2} starts from the input coordinates, so the optimized energy must fall below
        // the stretched one.
        Molecule opt = clean(f.getPath(), "[cleaner]{2}[E]", 0);
        assertGeometry(opt, 0.05);
        assertTrue(Double.parseDouble(opt.getProperty("ENERGY")) < inputEnergy);
        // With final optimization off, atom 2 stays put to 1e-9 and ENERGY equals the input's, so
        // only the energy is computed.
        Molecule same = clean(f.getPath(), "[cleaner]{2}[finalopt]{0}[E]", 0);
        assertArrayEquals(xyz(in)[2], xyz(same)[2], 1e-9);
        assertEquals(inputEnergy, Double.parseDouble(same.getProperty("ENERGY")), 1e-6);
    }

    @Test
    public void cleanForceOneBuildsOnlyInputThatIsNot3D() throws Exception {
        File f = stretched();
        // [cleanforce]{1} keeps the 3D input unmoved, but a SMILES has no 3D coordinates and is
        // built, then checked for geometry.
        Molecule kept = clean(f.getPath(), "[cleanforce]{1}[finalopt]{0}", 0);
        assertArrayEquals(xyz(Molecule.importMol(f.getPath()))[2], xyz(kept)[2], 1e-9);
        assertGeometry(clean("CCO", "[cleanforce]{1}", 0), 0.05);
    }

    @Test
    public void bothOptimizersReachTheLimit() throws Exception {
        // Each optimizer choice must bring the largest gradient component under the 0.05 limit.
        for (String o : new String[]{"[optimizer]{0}", "[optimizer]{1}"}) {
            Molecule m = clean("CC(C)CO", "[cleaner]{4}[optlimit]{0.05}" + o, 0);
            assertTrue(largestGradient(m) < 0.05, o + ": " + largestGradient(m));
        }
    }

    @Test
    public void localCoordinatesKeepTheDistancesOfFourDimensions() throws Exception {
        // Four atoms in four dimensions. Local coordinates must keep each pairwise distance; for
        // 0-1 that is sqrt(1.5² + 0.3²) = sqrt(2.34) ≈ 1.530.
        double[][] p = {{0, 0, 0, 0}, {1.5, 0, 0, 0.3}, {-0.5, 1.4, 0, -0.2}, {-0.5, -0.7, 1.2, 0.4}};
        multiDim md = new multiDim(4, 4);
        for (int i = 0; i < 4; i++) for (int k = 0; k < 4; k++) md.putV(i, k, p[i][k]);
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(
            new FragmentStore(new myMolecule(Molecule.importMol("CC(C)C"))), 0, null, null);
        fo.setStoreMultiDim(md, true, 4);
        double[][] local = fo.getAtomLocalCoordinateScratch();
        int[] atoms = fo.getAtomNumberScratch();
        // The atom number scratch names atoms 0 to 3 before askLocalCoordinates(4) fills their
        // local coordinates.
        for (int i = 0; i < 4; i++) atoms[i] = i;
        fo.askLocalCoordinates(4);
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++) {
                double r = 0.0;
                for (int k = 0; k < 4; k++) r += Math.pow(p[i][k] - p[j][k], 2);
                assertEquals(Math.sqrt(r), dist(local[i], local[j]), 1e-9, i + "-" + j);
            }
    }

    @Test
    public void atomEnergyChangesAsTheTotalEnergyWithTheAtom() throws Exception {
        // Checks that each atom's energy changes with its x coordinate exactly as the total energy
        // does. It compares the x-derivative from getEnergy(true) with the central difference of
        // getEnergy(i) over ±1e-5, that is (plus - minus) / 2e-5.
        Molecule m = clean("CC(C)CO", "[prehydrogenize][finalopt]{0}", 0);
        multiDim md = FragmentStore.toMultiDim(xyz(m));
        Opt3D.Dreiding d = new Opt3D.Dreiding(new FragmentStore(new myMolecule(m)).getOptimizer(0, md), null);
        d.getEnergy(true);
        double[] deriv = new double[m.getAtomCount()];
        for (int i = 0; i < deriv.length; i++) deriv[i] = d.getDeriv()[i][0];
        for (int i = 0; i < deriv.length; i++) {
            double x = md.getV(i, 0);
            md.putV(i, 0, x + 1e-5);
            double plus = d.getEnergy(i);
            md.putV(i, 0, x - 1e-5);
            double minus = d.getEnergy(i);
            // Restores x so that the next atom is checked at the original geometry.
            md.putV(i, 0, x);
            assertEquals(deriv[i], (plus - minus) / 2e-5, 1e-4, "atom " + i);
        }
    }

    @Test
    public void torsionAboutAnUntypedAtomHasItsMinimumAtRightAngles() {
        double[] r = new double[2];
        int c = Opt3D.DreidingParms.a_C_3;
        // A torsion with an a_default atom in the second position at π/2 must give zero for both
        // outputs.
        Opt3D.DreidingEqn.Torsion(c, Opt3D.DreidingParms.a_default, c, c, 1, Math.PI / 2, 1, r);
        assertEquals(0.0, r[0], 1e-12);
        assertEquals(0.0, r[1], 1e-12);
    }

    @Test
    public void atomsBridgedByAMetalAndANonMetalHaveNoVanDerWaalsTerm() throws Exception {
        // In C1[Fe]CO1, atoms 0 and 2 are each bonded to the Fe (1) and the O (3), so they count
        // as neighbours.
        assertTrue(dreiding(Molecule.importMol("C1[Fe]CO1")).Neighbor(0, 2));
    }

    @Test
    public void prehydrogenizePlacesTheHydrogens() throws Exception {
        // Ethanol with hydrogens: 3 heavy atoms and 6 H make 9.
        Molecule m = clean("CCO", "[prehydrogenize]", 0);
        assertEquals(9, m.getAtomCount());
        assertGeometry(m, 0.05);
    }
}
