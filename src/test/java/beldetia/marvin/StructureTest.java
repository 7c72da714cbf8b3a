/*
 * Tests MulticenterTransform and DistanceMatrixCalculator on molecules built atom by atom. The
 * multicenter tests transform a molecule, count its atoms and bonds, restore it, and check that
 * the same central atom objects and bonds come back. The distance test builds C=CC#N as a
 * SelectionMolecule, assigns hybridization states and initial cis pairs, and fills a triangular
 * matrix. It then checks the matrix's pair types and squared distances against values worked out
 * from the desired bond lengths. halfSandwich is also used by OptionsTest.
 */
package beldetia.marvin;

import beldetia.marvin.modules.DistanceMatrixCalculator;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import org.junit.jupiter.api.Test;

import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.*;

/** MulticenterTransform and DistanceMatrixCalculator. */
public class StructureTest {
    /** Ferrocene-like half sandwich: a cyclopentadienyl ring whose multicenter sgroup's central atom bonds to Fe. */
    static Molecule halfSandwich() {
        Molecule m = new Molecule();
        for (int k = 0; k < 5; k++) {
            MolAtom c = new MolAtom(6);
            c.setImplicitHcount(1);
            m.add(c);
        }
        for (int k = 0; k < 5; k++) {
            MolBond b = new MolBond(m.getAtom(k), m.getAtom((k + 1) % 5));
            // Only k = 0 and k = 2 give double bonds, so ring bonds 0-1 and 2-3 are double and
            // bonds 1-2, 3-4 and 4-0 are single.
            b.setType(k % 2 == 0 && k < 4 ? 2 : 1);
            m.add(b);
        }
        MolAtom central = new MolAtom(118);
        m.add(central);
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        // Fe's only bond goes to the sgroup's central atom, not to any ring atom.
        m.add(new MolBond(central, fe));
        MulticenterSgroup sg = new MulticenterSgroup();
        for (int k = 0; k < 5; k++) sg.addAtom(m.getAtom(k));
        sg.setCentralAtom(central);
        m.add(sg);
        return m;
    }

    @Test
    public void multicenterTransformDetachesAndRestores() {
        Molecule m = halfSandwich();
        MolAtom central = m.getAtom(5), fe = m.getAtom(6);
        MulticenterTransform t = new MulticenterTransform();
        // The central atom leaves the molecule, so 7 atoms become 6. Its bond to Fe is replaced by
        // one bond from Fe to each of the 5 ring atoms. That gives 5 ring bonds plus 5, so 10
        // bonds in all, and Fe has 5 bonds.
        t.transformMulticenters(m);
        assertEquals(6, m.getAtomCount());
        assertEquals(-1, m.indexOf(central));
        assertEquals(10, m.getBondCount());
        assertEquals(5, fe.getBondCount());
        // Restoring undoes the transform: 7 atoms again, and 5 ring bonds plus the Fe-centre bond
        // make 6. Fe's single bond again reaches the same central atom object, which the sgroup
        // still names.
        t.restoreMulticenters(m);
        assertEquals(7, m.getAtomCount());
        assertEquals(6, m.getBondCount());
        assertEquals(1, fe.getBondCount());
        assertSame(central, fe.getBond(0).getOtherAtom(fe));
        assertSame(central, ((MulticenterSgroup) m.getSgroup(0)).getCentralAtom());
    }

    @Test
    public void bondedCentralAtomsOfTwoMulticentersAreRestored() {
        Molecule m = new Molecule();
        MolAtom[] central = new MolAtom[2];
        for (int s = 0; s < 2; s++) {
            MulticenterSgroup sg = new MulticenterSgroup();
            for (int k = 0; k < 5; k++) {
                MolAtom c = new MolAtom(6);
                m.add(c);
                sg.addAtom(c);
            }
            for (int k = 0; k < 5; k++) m.add(new MolBond(sg.getAtom(k), sg.getAtom((k + 1) % 5)));
            central[s] = new MolAtom(118);
            m.add(central[s]);
            sg.setCentralAtom(central[s]);
            m.add(sg);
        }
        m.add(new MolBond(central[0], central[1]));
        MulticenterTransform t = new MulticenterTransform();
        t.transformMulticenters(m);
        // The central atom of each ring is removed, so 12 atoms become 10.
        assertEquals(10, m.getAtomCount());
        t.restoreMulticenters(m);
        assertEquals(12, m.getAtomCount());
        // The 10 ring bonds plus the bond between the two central atoms make 11, and that bond
        // again joins the original central atom objects.
        assertEquals(11, m.getBondCount());
        assertSame(central[1], central[0].getBond(0).getOtherAtom(central[0]));
    }

    @Test
    public void distanceMatrixHybridizationAndMetrids() throws Exception {
        SelectionMolecule sm = new SelectionMolecule();
        Molecule src = Molecule.importMol("C=CC#N");
        // Atoms and bond types are copied one by one, so the SelectionMolecule holds the chain
        // 0=1-2#3 in the parsed order.
        for (int i = 0; i < 4; i++) sm.add(new MolAtom(src.getAtom(i).getAtno()));
        for (int k = 0; k < 3; k++) {
            MolBond b = new MolBond(sm.getAtom(k), sm.getAtom(k + 1));
            b.setType(src.getBond(k).getType());
            sm.add(b);
        }
        DistanceMatrixCalculator.assignHybridizationStates(sm);
        // The two atoms of the double bond get state 3, and the two atoms of the triple bond get
        // state 2.
        assertArrayEquals(new int[]{3, 3, 2, 2}, new int[]{sm.getAtom(0).getHybridizationState(),
            sm.getAtom(1).getHybridizationState(), sm.getAtom(2).getHybridizationState(), sm.getAtom(3).getHybridizationState()});
        debugPrintout dbp = new debugPrintout(false);
        BitSet[] cis = DistanceMatrixCalculator.getInitialCisPairs(sm, dbp);
        // Two triangular layers, read back through getTypeM and getDistM. Row i holds 3 - i slots,
        // one for each j > i, so the four rows have 3, 2, 1 and 0 slots.
        double[][][] mat = new double[2][4][];
        for (int i = 0; i < 4; i++) {
            mat[0][i] = new double[3 - i];
            mat[1][i] = new double[3 - i];
        }
        // new BitSet[4] is an array of four null entries.
        DistanceMatrixCalculator.distanceMatrix(mat, cis, new BitSet[4], sm, dbp);
        // Pair 0-1 is bonded, so it gets type 1, and its stored distance is the squared bond
        // length.
        assertEquals(1.0, DistanceMatrixCalculator.getTypeM(mat, 0, 1));
        double b01 = sm.getDesiredLength(sm.getBond(0));
        assertEquals(b01 * b01, DistanceMatrixCalculator.getDistM(mat, 0, 1), 1e-9);
        // Pair 0-2 is one atom apart, so it gets type 2. Its squared distance follows the law of
        // cosines with a 120 degree angle at atom 1: b01² + b12² - 2·b01·b12·cos 120°, which
        // equals b01² + b12² + b01·b12.
        assertEquals(2.0, DistanceMatrixCalculator.getTypeM(mat, 0, 2));
        double b12 = sm.getDesiredLength(sm.getBond(1));
        double angle = b01 * b01 + b12 * b12 - 2 * b01 * b12 * Math.cos(Math.toRadians(120));
        assertEquals(angle, DistanceMatrixCalculator.getDistM(mat, 0, 2), 1e-6);
        double b23 = sm.getDesiredLength(sm.getBond(2));
        // Atom 2 sits on the triple bond, so atoms 1, 2 and 3 lie in a straight line and the
        // squared distance is (b12 + b23)².
        assertEquals(Math.pow(b12 + b23, 2), DistanceMatrixCalculator.getDistM(mat, 1, 3), 1e-6);
    }
}
