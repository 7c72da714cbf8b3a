/*
 * Temporarily replaces each multicenter sgroup's central atom with direct bonds from every sgroup
 * atom to that atom's neighbors, and later puts the central atoms back. transformMulticenters
 * ungroups expandable sgroups when the molecule reports it can expand them, then detaches central
 * atoms from the last sgroup to the first. It then records the positions of neighbors and added
 * bonds as indices. restoreMulticenters resolves those indices against the molecule it is given,
 * removes the added bonds and re-adds each central atom with clones of its original bonds. The
 * per-sgroup state lives in the transforms array between the two calls, so restore relies on a
 * prior transform.
 */
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for temporarily removing and reattaching multicenter sgroups to their
 * original molecule. The sgroups are removed by removing the central atom and making
 * connections to all atoms in neighborhood.<br>This class detects all multicenter
 * sgroups in a molecule, and stores some information they need when merging them
 * back to the molecule.
 */
public class MulticenterTransform {

    /**
     * Holds the detach and reattach state of one sgroup: the removed central atom, its neighbors
     * and original bonds, the bonds added in their place, and index copies of these.
     */
    private class MulticenterSgroupTransform {
        private MolBond[] addedBonds = null;
        private MolAtom[] neighbors = null;
        private MolBond[] originalBonds = null;
        private MolAtom centralAtom = null;
        private int[] neighborIndices;
        private int[] bondIndices;
        public int sgroupIndex = -1;

        public MulticenterSgroupTransform(final int iSgroup) {
            sgroupIndex = iSgroup;
        }

        /**
         * Entry i of neighbors and originalBonds describes the same bond of the central atom. An
         * early return leaves the fields null, which makes reattachCentralAtom return without
         * changes.
         */
        public void detachCentralAtom(Molecule mol) {
            MulticenterSgroup sgroup;
            if(!(mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup)) {
                return;
            }
            sgroup = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
            centralAtom = sgroup.getCentralAtom();
            if(centralAtom == null) {
                return;
            }

            List<MolBond> addedBonds = new ArrayList<MolBond>();
            neighbors = new MolAtom[centralAtom.getBondCount()];
            originalBonds = new MolBond[centralAtom.getBondCount()];
            MolAtom neighbor;
            MolBond bond;
            MolBond newBond;
            for(int i = 0; i < centralAtom.getBondCount(); i++) {
                bond = centralAtom.getBond(i);
                neighbor = bond.getOtherAtom(centralAtom);
                // Each sgroup atom gets one new bond per neighbor, so 3 sgroup atoms and 2 plain
                // neighbors add 6 bonds. When the neighbor is the central atom of another
                // multicenter sgroup, bonds go to every atom of that sgroup instead (3 × 4 = 12).
                // These bonds do not copy the original bond type. If no sgroup has that atom as
                // its centre, nothing is added for it.
                for(int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    // the neighbor may be the central atom of another multicenter sgroup
                    if(neighbor.getAtno() == 118) {
                        MulticenterSgroup sgroupContainingNeighbor =
                                findSgroupByCentralAtom(neighbor, mol);
                        if(sgroupContainingNeighbor != null) {
                            for(int k = sgroupContainingNeighbor.getAtomCount() - 1; k >= 0; k--) {
                                newBond = new MolBond(sgroup.getAtom(j), sgroupContainingNeighbor.getAtom(k));
                                mol.add(newBond);
                                addedBonds.add(newBond);
                            }
                        }
                    } else {
                        newBond = new MolBond(sgroup.getAtom(j), neighbor);
                        newBond.setType(bond.getType());
                        mol.add(newBond);
                        addedBonds.add(newBond);
                    }
                }
                // The neighbor is recorded even in the merged case, so reattaching restores the
                // bond to the other central atom as well.
                neighbors[i] = bond.getOtherAtom(centralAtom);
                originalBonds[i] = bond;
            }
            // The original bonds survive only in originalBonds, so this removal must follow the
            // loop that reads them.
            mol.removeNode(centralAtom, 0xFFFFFFCF); // in this case all bonds are removed too
            // A null central atom keeps this sgroup out of findSgroupByCentralAtom matches for
            // sgroups detached afterwards.
            sgroup.setCentralAtom(null);
            this.addedBonds = new MolBond[addedBonds.size()];
            addedBonds.toArray(this.addedBonds);

        }

        /**
         * Scans from the highest sgroup index down and returns the first sgroup whose central atom
         * is this very object, by reference. Returns null when none matches or the graph is null.
         */
        private MulticenterSgroup findSgroupByCentralAtom(MolAtom atom, Molecule graph) {
            if(graph == null) {
                return null;
            }
            for(int i = graph.getSgroupCount() - 1; i >= 0; i--) {
                if(graph.getSgroup(i) instanceof MulticenterSgroup) {
                    MulticenterSgroup sgroup = (MulticenterSgroup) graph.getSgroup(i);
                    if(sgroup.getCentralAtom() == atom) {
                        return sgroup;
                    }
                }
            }
            return null;
        }

        /**
         * Reattach the removed central atom to its original sgroup
         * @param mol the molecule containing the sgroup
         */
        public void reattachCentralAtom(Molecule mol) {
            if(mol == null) {
                return;
            }
            MulticenterSgroup sgroup;
            if(!(mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup)) {
                return;
            }
            sgroup = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
            if(originalBonds == null || neighbors == null || centralAtom == null || addedBonds == null) {
                return;
            }
            // The substitute bonds go first, so the sgroup atoms lose their direct links before
            // the central atom returns.
            for(int i = addedBonds.length - 1; i >= 0; i--) {
                mol.removeEdge(addedBonds[i]);
            }
            for(int i = originalBonds.length - 1; i >= 0; i--) {
                // Each clone joins the central atom to the neighbor recorded at the same index,
                // recreating the original connection.
                mol.add(originalBonds[i].cloneBond(centralAtom, neighbors[i]));
            }
            mol.add(centralAtom);
            sgroup.setCentralAtom(centralAtom);
            sgroup.recalcCentralAtom();

            // Clearing the state makes a second call return at the null check above instead of
            // adding the atom twice.
            originalBonds = null;
            neighbors = null;
            addedBonds = null;
            centralAtom = null;
        }

        /**
         * Replaces object references with molecule positions. A neighbor already missing from the
         * molecule, such as another removed central atom, yields an index that loadIndices treats
         * as negative.
         */
        private void saveIndices(Molecule mol) {
            MulticenterSgroup sgroup;
            if(!(mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup)) {
                return;
            }
            sgroup = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
            neighborIndices = new int[neighbors.length];
            for(int i = neighborIndices.length - 1; i >= 0; i--) {
                neighborIndices[i] = mol.indexOf(neighbors[i]);
            }
            bondIndices = new int[addedBonds.length];
            for(int i = bondIndices.length - 1; i >= 0; i--) {
                bondIndices[i] = mol.indexOf(addedBonds[i]);
            }
            int expandableSgroups = 0;
            sgroupIndex = mol.indexOf(sgroup);
            for(int i = 0; i < sgroupIndex; i++) {
                if(mol.getSgroup(i) instanceof Expandable) {
                    expandableSgroups++;
                }
            }
            // Example: an sgroup at index 5 with two Expandable sgroups before it is stored as
            // index 3.
            sgroupIndex -= expandableSgroups;
        }

        /**
         * Rebuilds neighbors and addedBonds from the saved indices in the given molecule. It keeps
         * the old reference only where the index is negative.
         */
        private void loadIndices(Molecule mol) {
            MolAtom[] removedNeighbors = neighbors;
            neighbors = new MolAtom[neighborIndices.length];
            for(int i = neighbors.length - 1; i >= 0; i--) {
                // a neighbor without index is the removed central atom of another sgroup
                neighbors[i] = (neighborIndices[i] < 0) ? removedNeighbors[i] : mol.getAtom(neighborIndices[i]);
            }
            addedBonds = new MolBond[bondIndices.length];
            for(int i = addedBonds.length - 1; i >= 0; i--) {
                addedBonds[i] = mol.getBond(bondIndices[i]);
            }
        }
    }
    /**
     * One entry per detached sgroup, in descending order of sgroup index. It stays null until
     * transformMulticenters has run.
     */
    private MulticenterSgroupTransform[] transforms;

    /**
     * Detaches all multicenter bonds in the <code>mol</code>. In case of
     * multiterminal bonds the edges of the central atoms are merged.
     * @param mol the molecule to transform
     */
    public void transformMulticenters(Molecule mol) {
        if(mol == null) {
            return;
        }
        List<MulticenterSgroupTransform> transforms = new ArrayList<MulticenterSgroupTransform>();
        if(mol.isExpandable(0)) {
            mol.expandSgroups(8);
            Sgroup sgroup;
            // Ungrouping from the end keeps the indices of sgroups not yet visited unchanged.
            for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
                sgroup = mol.getSgroup(i);
                if(sgroup instanceof Expandable) {
                    mol.ungroupSgroup(sgroup);
                }
            }
        }
        // Only sgroups that still have a central atom are transformed. Each one is detached at
        // once.
        for(int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if(mol.getSgroup(i) instanceof MulticenterSgroup &&
               ((MulticenterSgroup)mol.getSgroup(i)).getCentralAtom() != null) {
                MulticenterSgroupTransform transform =
                        new MulticenterSgroupTransform(i);
                transforms.add(transform);
                transform.detachCentralAtom(mol);
            }
        }
        this.transforms = new MulticenterSgroupTransform[transforms.size()];
        transforms.toArray(this.transforms);

        // Indices are taken only after every detachment, because each one adds and removes atoms
        // and bonds and shifts positions.
        for(int i = this.transforms.length - 1; i >= 0; i--) {
            this.transforms[i].saveIndices(mol);
        }

    }

    /**
     * Reattaches all multicenter bonds removed by calling
     * {@link #transformMulticenters(beldetia.struc.Molecule) }
     * @param mol the molecule to restore
     */
    public void restoreMulticenters(Molecule mol) {
        // All indices are resolved before any reattachment, since reattaching adds atoms and bonds
        // and would shift the positions the remaining transforms depend on.
        for(int i = this.transforms.length - 1; i >= 0; i--) {
            this.transforms[i].loadIndices(mol);
        }
        // Walking the array backwards reattaches the sgroup with the lowest index first.
        for(int i = this.transforms.length - 1; i >= 0; i--) {
            this.transforms[i].reattachCentralAtom(mol);
        }
    }

}
