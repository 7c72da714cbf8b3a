package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * Builds the distance matrix used for the construction of 3D molecular structures.
 *
 * Before the construction of 3D structures the distance matrix is generated. The
 * distance matrix is used for embedding according to the distance matrix algorithm.
 */
public class DistanceMatrixCalculator {

    /**
     * Pi.
     */
	static final double PI = 3.141592653589793;
    /**
     * Default sp3 bond angle in radians.
     */
	static final double TETRAHEDRAL_ANGLE = 1.9106119;															// tetrahedral angle
    /**
     * 90 degrees in radians.
     */
	static final double RIGHT_ANGLE = 1.5707963267948966;																	// 90 deg
    /**
     * Default sp2 bond angle (120 degrees) in radians.
     */
	static final double TRIGONAL_ANGLE = 2.0943951023931953;															// trigonal hybrydisation
    /**
     * 180 degrees in radians.
     */
	static final double STRAIGHT_ANGLE = 3.141592653589793;																		// 180 deg

    /**
     * Hybridization state 4 (sp3).
     */
	static final int HYBRID_SP3 = 4;
    /**
     * Bond type 6.
     */
	static final int BOND_TYPE_SIX = 6;
    /**
     * Bond type 7.
     */
	static final int BOND_TYPE_SEVEN = 7;
    /**
     * Single bond type.
     */
	static final int BOND_SINGLE = 1;
    /**
     * Double bond type.
     */
	static final int BOND_DOUBLE = 2;
    /**
     * Triple bond type.
     */
	static final int BOND_TRIPLE = 3;
    /**
     * Aromatic bond type.
     */
	static final int BOND_AROMATIC = 4;
    /**
     * Stereo value of a cis arrangement.
     */
	static final int STEREO_CIS = 128;
    /**
     * Parity value meaning that no parity could be determined.
     */
	static final int PARITY_UNDETERMINED = 64;
    /**
     * Even parity.
     */
	static final int PARITY_EVEN = 32;
    /**
     * Odd parity.
     */
	static final int PARITY_ODD = 16;
    /**
     * Mask of the parity bits in the atom flags.
     */
	static final int PARITY_MASK = 112;


    /**
     * workingMolecule is a static reference to the currently working SelectionMolecule.
     * Used internally for storing the molecule being processed.
     */
	static SelectionMolecule workingMolecule = null;

	debugPrintout debugOutput;

    /**
     * Converts a radian value to degrees
     * @param radians the angle in radians
     * @return the angle in degrees
     */
	public static double myToDegrees(double radians) {
		return radians * 180.0 / PI;
	}


 /**
  * Aromatic bonds give state 3, triple bonds and two double bonds give 2, one double bond gives 3,
  * and anything else ends as 4. Only states still 0 are written, so the first bond in edge order
  * decides and preset states are kept. Always returns true.
  */
 public static boolean assignHybridizationStates(SelectionMolecule molecule) {
                int edgeCount = molecule.getEdgeCount();
                int nodeCount = molecule.getNodeCount();

                int iEdge;
                MolBond bond;
                MolAtom atom1, atom2;
                MolAtom atom;
                int[][] ctab = molecule.getCtab();

                for (iEdge = 0; iEdge < edgeCount; iEdge++) {
                    bond = molecule.getBond(iEdge);
                    if (bond.getType() == BOND_AROMATIC) {
                        atom1 = (MolAtom) bond.getNode1();
                        atom2 = (MolAtom) bond.getNode2();
                        if (atom1.getHybridizationState() == 0) {
                            atom1.setHybridizationState(3);
                        }
                        if (atom2.getHybridizationState() == 0) {
                            atom2.setHybridizationState(3);
                        }
                    }
                    if (bond.getType() == BOND_TRIPLE) {
                        atom1 = (MolAtom) bond.getNode1();
                        atom2 = (MolAtom) bond.getNode2();
                        if (atom1.getHybridizationState() == 0) {
                            atom1.setHybridizationState(2);
                        }
                        if (atom2.getHybridizationState() == 0) {
                            atom2.setHybridizationState(2);
                        }
                    }

                    if (bond.getType() == BOND_DOUBLE) {
                        atom1 = (MolAtom) bond.getNode1();
                        atom2 = (MolAtom) bond.getNode2();
                        if (atom1.getHybridizationState() == 0) {
                            if (has2doubleBond(atom1)) {
                                atom1.setHybridizationState(2);
                            } else {
                                atom1.setHybridizationState(3);
                            }
                        }
                        if (atom2.getHybridizationState() == 0) {
                            if (has2doubleBond(atom2)) {
                                atom2.setHybridizationState(2);
                            } else {
                                atom2.setHybridizationState(3);
                            }
                        }
                    }
                }
                // state 2 with more than two neighbours and still unknown states become state 4
                for (int i = 0; i < nodeCount; i++) {
                    atom = molecule.getAtom(i);
                    if ((atom.getHybridizationState() == 2) && (ctab[i].length > 2)) {
                        atom.setHybridizationState(HYBRID_SP3);
                    }
                    if (atom.getHybridizationState() == 0) {
                        atom.setHybridizationState(HYBRID_SP3);
                    }
                }
                return true;
            }


    /**
     * The count must be exactly two, so a third double bond gives false.
     */
    public static boolean has2doubleBond(MolAtom atom) {
		int nDouble = 0;
		for (int j = 0; j < atom.getEdgeCount(); j++) {
			if (((MolBond) atom.getEdge(j)).getType() == BOND_DOUBLE) {
				nDouble++;
			}
		}
		return (nDouble == 2);
	}




    /**
     * Converts parity information in a molecule to atom flags.
     * Reads the parity of each atom and stores even or odd parity
     * in the parity bits of the atom flags.
     *
     * @param molecule the SelectionMolecule to process
     * @param printout debug printout for logging the process, may be null
     */
	public static void parityToAtomFlags(SelectionMolecule molecule, debugPrintout printout) {
		// printout may be null only in this method; the other methods call it unconditionally.
		if (printout != null) printout.incLevel("Set parity infos.");
		int i;
		for (i = 0; i < molecule.getAtomCount(); ++i) {
			// Only even and odd are written, and any other value leaves the flags unchanged.
			if (molecule.getParity(i) == PARITY_EVEN) {
				molecule.getAtom(i).setFlags(PARITY_EVEN,PARITY_MASK);
				if (printout != null) printout.println("Parity info: " + i + " EVEN");
			} else if (molecule.getParity(i) == PARITY_ODD) {
				if (printout != null) printout.println("Parity info: " + i + " ODD");
				molecule.getAtom(i).setFlags(PARITY_ODD,PARITY_MASK);
			} else {
				if (printout != null) printout.println("Parity info: " + i + " " + molecule.getParity(i));
			}
		}
	}

    /**
     * Gets the cis atom pairs across the non-single bonds of a molecule.
     *
     * @param molecule the SelectionMolecule to analyze
     * @param printout debug printout for logging the process
     * @return array of BitSet objects where each BitSet represents atoms in cis relationship
     */
	public static BitSet[] getInitialCisPairs(SelectionMolecule molecule, debugPrintout printout) {
		printout.incLevel("Get C/T info");
		int nAtom = molecule.getNodeCount();
		int nBond = molecule.getEdgeCount();
		int[][] ctab = molecule.getCtab();
		int i, j, k;
		BitSet[] result;

		printout.println("Initialize BitSet array");

		result = new BitSet[nAtom];
		for (i = 0; i < nAtom; i++) {
			result[i] = new BitSet(nAtom);
		}

		printout.println("Walk through bonds");

		for (i = 0; i < nBond; i++) {
			int atomKbond = molecule.indexOf(molecule.getBond(i).getAtom1());
			int atomLbond = molecule.indexOf(molecule.getBond(i).getAtom2());

			// Single bonds carry no cis/trans. The bond's own atoms are skipped as substituents,
			// and each cis pair is set in both directions.
			if (molecule.getBond(i).getType() == BOND_SINGLE) continue;

			for (j = 0; j < ctab[atomKbond].length; j++) {
				int k0 = ctab[atomKbond][j];

				for (k = 0; k < ctab[atomLbond].length; k++) {
					int l0 = ctab[atomLbond][k];

					if ((k0 == atomLbond) || (l0 == atomKbond)) {
						continue;
					}
					if (molecule.getStereo2(k0, atomKbond, atomLbond, l0) == STEREO_CIS) {
						printout.println(k0 + "-" + atomKbond + "-" + atomLbond + "-" + l0 + ": CIS");
						result[k0].set(l0);
						result[l0].set(k0);
					}
				}
			}
		}
		printout.decLevel();
		return result;
	}

    /**
     * Creates the distance matrix for conformer calculation.
     * Processes all atoms in the molecule to generate a distance matrix used
     * in the embedding algorithm. Considers bond lengths, angles, ring systems,
     * and stereochemistry.
     *
     * @param matrix the distance matrix array
     * @param cisGEM BitSet array of the initial cis atom pairs
     * @param transGEM filled with, for each atom, the atom itself and the atoms it has a metrid to
     * @param molecule the SelectionMolecule to process
     * @param printout debug printout for logging the process
     */
	public static void distanceMatrix(
		double[][][] matrix,
		BitSet[] cisGEM,
		BitSet[] transGEM,
		SelectionMolecule molecule,
		debugPrintout printout) {

		int i, j, k, l, m;

		int[] startIndx;

		// The method works on an aromatized clone so that the caller's molecule keeps its bond
		// types. The flag copy at the end pairs clone and original atoms by index.
		workingMolecule = (SelectionMolecule)molecule.clone();
		workingMolecule.aromatize(true);
		int nAtom = workingMolecule.getNodeCount();
		int nBond = workingMolecule.getEdgeCount();

		int[][] sssr;
		int[][] ctab = workingMolecule.getCtab();

		double defDistance;
		int[] atom3;
		int[] buffer;

		double defAngle;

		printout.println("<CENTER><B>Bond lengths</B></CENTER>");
		int[] atom2 = new int[2];
		BitSet protectedBonds = new BitSet(nBond);

		// Bond lengths
		for (j = 0; j < nBond; j++) {
			defDistance = workingMolecule.getDesiredLength(workingMolecule.getBond(j));
			atom2[0] = workingMolecule.indexOf(workingMolecule.getBond(j).getAtom1());
			atom2[1] = workingMolecule.indexOf(workingMolecule.getBond(j).getAtom2());

			printout.println(
				atom2[0] + "-" + atom2[1] + " (" + workingMolecule.getBond(j).getType() + "): " + defDistance);

			// Bonds are written first as type 1, because every angle and dihedral below derives
			// from them. matrix needs a row per atom in both layers, with row i holding at least
			// nAtom-i-1 slots, and matrix[1] must be zero for unset pairs.
			setMetridM(matrix, atom2, defDistance, 1, 1, printout);

			boolean bothPlanar =
				(workingMolecule.getAtom(atom2[0]).getHybridizationState() == 3)
					&& (workingMolecule.getAtom(atom2[1]).getHybridizationState() == 3);

			// Non-single bonds and bonds between two state-3 atoms are protected, which means no
			// stagger shift and dihedral type 3 instead of 4. Bonds of aromatic or small rings and
			// bonds carrying a cis pair are added later.
			if ((workingMolecule.getBond(j).getType() != BOND_SINGLE) || bothPlanar) {
				protectedBonds.set(j);
			}
		}

		printout.println("<CENTER><B>Walk through the rings</B></CENTER>");
		BitSet[] cisRings = new BitSet[nAtom];
		for (j = 0; j < nAtom; j++) {
			cisRings[j] = new BitSet(nAtom);
		}

		BitSet[] transRings = new BitSet[nAtom];
		for (j = 0; j < nAtom; j++) {
			transRings[j] = new BitSet(nAtom);
		}

		BitSet allRingBonds = new BitSet(nBond);

		// Handle Rings
		sssr = workingMolecule.getSSSR();
		CEdge[][] edgeM = new CEdge[workingMolecule.getAtomCount()][workingMolecule.getAtomCount()];
		for (i = 0; i < workingMolecule.getEdgeCount(); i++) {
			CEdge ed = workingMolecule.getEdge(i);
			edgeM[workingMolecule.indexOf(ed.getNode1())][workingMolecule.indexOf(ed.getNode2())] = ed;
			edgeM[workingMolecule.indexOf(ed.getNode2())][workingMolecule.indexOf(ed.getNode1())] = ed;
		}
		CEdge[][] edgRings = new CEdge[sssr.length][0];
		for (j = 0; j < edgRings.length; j++) {
			edgRings[j] = new CEdge[sssr[j].length];

			for (i = 0; i < edgRings[j].length; i++) {
				// edgRings[j][i] is the bond from ring atom i to the next one, wrapping round at
				// the end. Consecutive SSSR atoms must be bonded, or the entry stays null.
				edgRings[j][i] = edgeM[sssr[j][i]][sssr[j][(i + 1) % edgRings[j].length]];
			}
		}

		for (j = 0; j < sssr.length; j++) {
			int ringSize = sssr[j].length;
			boolean isAromaticRing = true;

			for (k = 0; k < ringSize; k++) {
				// Bond types 4, 6 and 7 all count as aromatic, and any other bond type makes the
				// whole ring non-aromatic.
				isAromaticRing &=
					(((MolBond) edgRings[j][k]).getType() == BOND_AROMATIC)
						|| (((MolBond) edgRings[j][k]).getType() == BOND_TYPE_SIX)
						|| (((MolBond) edgRings[j][k]).getType() == BOND_TYPE_SEVEN);

				// Ring cis-trans
				if ((ringSize > 3) && (ringSize < 9)) {
					// In rings of 4 to 8 atoms, atoms three positions apart are marked cis; from 9
					// atoms up the same pairs go to transRings. In a six-membered ring positions 0
					// and 3 pair up, while in a four-membered ring k+3 wraps round to the
					// preceding atom.
					int ri = sssr[j][k];
					int cri = sssr[j][(k + 3) % ringSize];
					cisRings[ri].set(cri);
					cisRings[cri].set(ri);
				}
				// Big ring cis-trans
				if ((ringSize >= 9)) {
					int ri = sssr[j][k];
					int cri = sssr[j][(k + 3) % ringSize];
					transRings[ri].set(cri);
					transRings[cri].set(ri);
				}

			}
			// aromatic and small rings get regular polygon angles
			if (isAromaticRing || (ringSize < 5)) {
				// This is the interior angle of a regular polygon: 60° for 3 atoms, 90° for 4,
				// 108° for 5 and 120° for 6. It is written with metridNum 2, so the per-atom pass
				// below, which uses 1, leaves it in place.
				defAngle = PI - 2.0 * PI / ringSize;

				for (k = 0; k < ringSize; k++) {
					protectedBonds.set(workingMolecule.indexOf((MolBond) edgRings[j][k]));

					if (!isAromaticRing && (ringSize >= 5)) {
						continue;
					}
					atom3 =
						new int[] {
							sssr[j][(k + ringSize - 1) % ringSize],
							sssr[j][k],
							sssr[j][(k + 1) % ringSize] };
					printout.println(
						atom3[0] + "-" + atom3[1] + "-" + atom3[2] + ": " + myToDegrees(defAngle));
					setMetridM(matrix, atom3, defAngle, 2, 2, printout);
				}
			}
			String str;
			if (isAromaticRing) {
				str = j + " Ar ";
			} else {
				str = j + "    ";
			}
			for (k = 0; k < ringSize; k++) {
				str += " - " + sssr[j][k] + " (" + ((MolBond) edgRings[j][k]).getType() + ")";
			}
			printout.println(str);
			for (k = 0; k < ringSize; k++) {
				allRingBonds.set(workingMolecule.indexOf((MolBond) edgRings[j][k]));
			}
		}

		printout.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");

		for (i = 0; i < nAtom; i++) {
			printout.println("<B>Atom: " + i + "</B>");
			atom3 = new int[] { 0, i, 0 };
			//Default angle by hybridization state of the atom
			defAngle = getDefaultAngle(workingMolecule.getAtom(i).getHybridizationState());
			if (defAngle == 0) {
				printout.println("Default angle not found for center " + i);
				defAngle = RIGHT_ANGLE;
			}

			if (((ctab[i].length == 5) || (ctab[i].length == 6))) {
				// Trigonal bipyramid or octahedral position
				defAngle = STRAIGHT_ANGLE / 2.0;
			}

			// three neighbours in state 3: the angles not yet set share what remains of 360 degrees
			if ((workingMolecule.getAtom(i).getHybridizationState() == 3)
				&& (ctab[i].length == 3)) {
				// Angles already stored between neighbour pairs are subtracted from 360°, and the
				// rest is split evenly. With nothing preset each angle is 120°; a stored ring
				// angle of 108° leaves (360 - 108) / 2 = 126° for the other two.
				double a = 2 * PI;
				int num = 3;
				for (j = 0; j < ctab[i].length; j++) {
					atom3[0] = ctab[i][j];
					for (k = 0; k < j; k++) {
						atom3[2] = ctab[i][k];
						if (getTypeM(matrix,atom3[0],atom3[2]) > 0.0) {
							defAngle = getValueFromMetrids(matrix, atom3, 3,2);
							a -= (defAngle);
							num -= 1;
						}
					}

				}
				defAngle = a / num;
			}

			// Now go through all bonds to the atom i
			if (ctab[i].length <= 4) {

				for (j = 0; j < ctab[i].length; j++) {
					atom3[0] = ctab[i][j];
					for (k = 0; k < j; k++) {
						atom3[2] = ctab[i][k];
						printout.println(
							atom3[0]
								+ "-"
								+ atom3[1]
								+ "-"
								+ atom3[2]
								+ ": "
								+ workingMolecule.getAtom(i).getHybridizationState()
								+ " "
								+ myToDegrees(defAngle));
						setMetridM(matrix, atom3, defAngle, 2, 1, printout);
					}
				}

			} else { // more than four neighbours
				boolean toIgnore;
				int bi, bj;
				double angleB, angleI;
				double s1B, s2B, s1I, s2I, c1B, c1I;
				double e1;

				for (j = 0; j < ctab[i].length; j++) {
					atom3[0] = ctab[i][j];
					for (k = 0; k < j; k++) {
						toIgnore = false;
						// With six neighbours, pairs three positions apart in ctab order are taken
						// as trans and get no angle entry.
						if (ctab[i].length == 6) {
							if ((k + 3) == j) {
								toIgnore = true;
							}
							defAngle = PI / 2.0;
						}
						if ((ctab[i].length == 5)) {
							// With five neighbours, the first two in ctab order are axial (180°),
							// each axial-equatorial pair gets 90° and equatorial pairs get 120°.
							if ((k + j) == 1) {
								defAngle = PI;
							} else if (k <= 1) {
								defAngle = PI / 2;
							} else {
								defAngle = 2.0 * PI / 3.0;
							}

						}

						if ((ctab[i].length > 6)) {
							bi = k;
							bj = j;
							// Unit vectors are spread evenly around the axis and tilted
							// alternately 30° above and below the equator. The angle is the acos
							// of their dot product, clamped because rounding can push it past ±1.
							angleB = PI / 6.0;
							angleI = bi / (double) ctab[i].length * 2.0 * PI;
							s1B = Math.sin(angleI) * Math.cos(angleB);
							s2B = Math.sin(angleB) * ((bi % 2) == 0 ? 1 : -1);
							c1B = Math.cos(angleI) * Math.cos(angleB);
							angleI = bj / (double) ctab[i].length * 2.0 * PI;
							s1I = Math.sin(angleI) * Math.cos(angleB);
							s2I = Math.sin(angleB) * ((bj % 2) == 0 ? 1 : -1);
							c1I = Math.cos(angleI) * Math.cos(angleB);
							e1 = s1B * s1I + s2B * s2I + c1B * c1I;
							if (e1 > 1.0) {
								e1 = 1;
							}
							if (e1 < -1.0) {
								e1 = -1;
							}
							defAngle = Math.acos(e1);
						}

						if (!toIgnore) {
							atom3[2] = ctab[i][k];
							printout.println(
								atom3[0]
									+ "-"
									+ atom3[1]
									+ "-"
									+ atom3[2]
									+ ": "
									+ workingMolecule.getAtom(i).getHybridizationState()
									+ " "
									+ myToDegrees(defAngle));
							setMetridM(matrix, atom3, defAngle, 2, 1, printout);
						} else {
							printout.println(j + " " + k + " ignored ");
						}
					}
				}

			}

		}

		printout.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");
		// Define dihedrals
		for (i = 0; i < nBond; i++) {
			printout.println("<B>Bond " + i + "</B>");
			atom2 =
				new int[] {
					0,
					workingMolecule.indexOf(workingMolecule.getBond(i).getAtom1()),
					workingMolecule.indexOf(workingMolecule.getBond(i).getAtom2()),
					0 };
			startIndx = new int[2];
			// The slot count per end is the larger of the hybridization count and the number of
			// neighbours other than the bond partner. An sp3 atom with three neighbours gets 3
			// slots, one of them empty (-1).
			startIndx[0] =
				Math.max(
					getPeriodFromHybridization(
						workingMolecule.getAtom(atom2[1]).getHybridizationState()),
					ctab[atom2[1]].length - 1);
			startIndx[1] =
				Math.max(
					getPeriodFromHybridization(
						workingMolecule.getAtom(atom2[2]).getHybridizationState()),
					ctab[atom2[2]].length - 1);
			// An end with no neighbour besides its partner gives zero, and the bond gets no
			// dihedrals.
			if (startIndx[0] * startIndx[1] * (ctab[atom2[1]].length - 1) * (ctab[atom2[2]].length - 1)
				== 0) {
				continue;
			}
			if ((startIndx[0] > 3) || (startIndx[1] > 3)) {
				continue;
			} // we do not calculate dihedrals for higher orders than 3

			printout.println(
				"Dihedrals are processed for bond:"
					+ atom2[1]
					+ "("
					+ startIndx[0]
					+ ","
					+ (ctab[atom2[1]].length - 1)
					+ ")-"
					+ atom2[2]
					+ "("
					+ startIndx[1]
					+ ","
					+ (ctab[atom2[2]].length - 1)
					+ ")");

			buffer = new int[startIndx[0]];
			atom3 = new int[startIndx[1]];

			k = 0;
			for (j = 0; j < ctab[atom2[1]].length; j++) {
				if (ctab[atom2[1]][j] != atom2[2]) {
					buffer[k] = ctab[atom2[1]][j];
					k++;
				}
			}

			for (j = (ctab[atom2[1]].length - 1); j < startIndx[0]; j++) {
				buffer[j] = -1;
			}
			k = 0;
			for (j = 0; j < ctab[atom2[2]].length; j++) {
				if (ctab[atom2[2]][j] != atom2[1]) {
					atom3[k] = ctab[atom2[2]][j];
					k++;
				}
			}
			for (j = (ctab[atom2[2]].length - 1); j < startIndx[1]; j++) {
				atom3[j] = -1;
			}
			// The default is 12 rotation steps of 30°. When both ends have the same slot count the
			// step matches the slot spacing, for example 3 steps of 120°.
			int bondDihDepWithAtoms = 12;
			double shift = 0;
			int boundType = 3;

			if (workingMolecule.getBond(i).getType() != BOND_SINGLE) {
				// Fill the cis-trans arrays
				for (j = 0; j < ctab[atom2[1]].length - 1; j++) {
					for (k = 0; k < ctab[atom2[2]].length - 1; k++) {
						if (cisGEM[buffer[j]].get(atom3[k])) {
							protectedBonds.set(i);
							printout.println(
								buffer[j] + "-" + atom2[1] + "-" + atom2[2] + "-" + atom3[k] + ": CIS");

							cisRings[buffer[j]].set(atom3[k]);
							cisRings[atom3[k]].set(buffer[j]);
						}
					}
				}
				printout.println(
					"Higher order bond:" + atom2[1] + "(" + startIndx[0]
						+ "," + (ctab[atom2[1]].length - 1) + ")-" + atom2[2]
							+ "(" + startIndx[1] + "," + (ctab[atom2[2]].length - 1) + ")");
			}
			double angleXstep;
			double angleYstep;
			double defDihedral;
			double dihedralMetrid;

			// Slots are evenly spaced around the bond, so three slots sit at 0°, 120° and 240°.
			angleXstep = PI * 2.0 / startIndx[0];
			double[] angleX = new double[startIndx[0]];
			for (j = 0; j < startIndx[0]; j++) {
				angleX[j] = j * angleXstep;
			}

			angleYstep = PI * 2.0 / startIndx[1];
			// Unprotected bonds with equal slot counts start half a step off, which is staggered
			// (60° for three slots).
			if (startIndx[0] == startIndx[1]) {
				bondDihDepWithAtoms = startIndx[1];
				if (!protectedBonds.get(i)) {
					shift = angleYstep / 2.0;
				}
			}
			if (!protectedBonds.get(i)) {
				boundType = 4;
			}
			double[] angleY = new double[startIndx[1]];
			for (j = 0; j < startIndx[1]; j++) {
				angleY[j] = shift + j * angleYstep;
			}


			int[] cX = new int[startIndx[0]];
			int[] iX = new int[startIndx[0]];
			int iXpos = 0;
			boolean lowerLevel = true;
			// true when the atom already carries an even or odd parity
    		boolean skipParity0 = (getParity(workingMolecule.getAtom(atom2[1])) == PARITY_EVEN)||(getParity(workingMolecule.getAtom(atom2[1])) == PARITY_ODD);
			int parity0 = PARITY_UNDETERMINED;
			boolean skipParity1 = (getParity(workingMolecule.getAtom(atom2[2])) == PARITY_EVEN)||(getParity(workingMolecule.getAtom(atom2[2])) == PARITY_ODD);
            int parity1 = PARITY_UNDETERMINED;

			double dihSum = 0.0;
			double dihBestSum = 0.0;

			double shiftBYCY = 0;

			// run through the orderings of the substituents on the first atom
			while ((cX[0] <= startIndx[0]) && (buffer[iX[0]] >= 0)) {
				for (j = 0; j < iXpos; j++) {
					if (iX[j] == iX[iXpos]) {
						iX[iXpos] += 1;
						j = -1;
					}
				}
				cX[iXpos] += 1;
				iXpos++;
				if (iXpos != startIndx[0]) {
					continue;
				}

				int[] iY = new int[startIndx[1]];
				int[] cY = new int[startIndx[1]];
				int iYpos = 0;

				while ((cY[0] <= startIndx[1]) && (atom3[iY[0]] >= 0)) { // rotate 2-bonds
					for (k = 0; k < iYpos; k++) {
						if (iY[k] == iY[iYpos]) {
							iY[iYpos] += 1;
							k = -1;
						}
					}
					cY[iYpos] += 1;
					iYpos++;
					if (iYpos != startIndx[1]) {
						continue;
					}

					printout.startPrint();
					for (l = 0; l < startIndx[0]; l++) {
						printout.print(" " + buffer[iX[l]]);
					}
					printout.print(" -");
					for (l = 0; l < startIndx[1]; l++) {
						printout.print(" " + atom3[iY[l]]);
					}
					printout.println();

					boolean parityOK = true;
					// Check parity for all atoms and give appropriate parity
					// get parity b
					if (startIndx[0] == 3)
						parityOK = skipParity0 ?
									    getParity(workingMolecule.getAtom(atom2[1]))
										== chkParity(false, atom2[2], iX, buffer)
						            : true;
					// get parity c
					if (parityOK && (startIndx[1] == 3))
						parityOK = skipParity1 ?
										getParity(workingMolecule.getAtom(atom2[2]))
										== chkParity(true, atom2[1], iY, atom3)
						            : true;
					printout.print(" Parity check: " + atom2[1] + ":" + getParity(workingMolecule.getAtom(atom2[1]))
					           + "-" + chkParity(false, atom2[2], iX, buffer));
					printout.println(" | " + atom2[2] + ":" + getParity(workingMolecule.getAtom(atom2[2])) + "-" + chkParity(true, atom2[1], iY, atom3));

					if (parityOK) {
						double bestRotation = 0.0;
						// Rotation on b-c bond by small steps
						shiftBYCY = PI * 2.0 / bondDihDepWithAtoms;
						for (l = 0; l < bondDihDepWithAtoms; l++) {
							dihSum = 0.0;
							// Calculate score start
							for (k = 0; k < startIndx[0]; k++) {
								atom2[0] = buffer[iX[k]];
								for (m = 0; m < startIndx[1]; m++) {
									atom2[3] = atom3[iY[m]];
									if (atom2[0] < 0 || atom2[3] < 0)
										continue;
									dihedralMetrid =
										getDihedralMetrid(
											matrix,
											atom2,
											angleX[k] - (angleY[m] + shiftBYCY * l));
									// Cis pairs and a substituent shared by both ends count ten
									// times their squared distance, and all other pairs count
									// negatively. The minimum therefore brings cis pairs together
									// and spreads the rest apart.
									if (cisRings[atom2[0]].get(atom2[3])
										|| (atom2[0] == atom2[3]))
										dihSum += 10.0 * dihedralMetrid;
									else
										dihSum += -dihedralMetrid;
								}
							}
							// Score end
							// new min!
							if (lowerLevel || dihSum < dihBestSum) {
								lowerLevel = false;
								dihBestSum = dihSum;
								bestRotation = shiftBYCY * l;
								// Get parity
								if (startIndx[0] == 3)
									parity0 = chkParity(false, atom2[2], iX, buffer);
								if (startIndx[1] == 3)
									parity1 = chkParity(true, atom2[1], iY, atom3);
								// Set distances
								boolean contSet = true;
								for (k = 0; k < startIndx[0]; k++) {
									atom2[0] = buffer[iX[k]];
									for (m = 0; m < startIndx[1]; m++) {

										atom2[3] = atom3[iY[m]];
										if (atom2[0] < 0 || atom2[3] < 0)
											continue;
										defDihedral =
											defDihed(
												allRingBonds.get(i),
												angleX,
												angleY,
												k,
												m,
												shiftBYCY * l);
										if (allRingBonds.get(i)) {
											printout.println(
												"R " + myToDegrees(defDihedral));
										} else {
											printout.println("  " + myToDegrees(defDihedral));
										}
										// A later, better rotation overwrites earlier entries of
										// the same type. On ring bonds only cis or trans ring
										// pairs get a dihedral.
										if (contSet) {
											// set Cis dihedrals
											if (cisRings[atom2[0]].get(atom2[3])
												|| transRings[atom2[0]].get(atom2[3])) {
												setMetridM(
													matrix,
													atom2,
													defDihedral,
													3,
													2,
													printout);
											} else {
												// set other dihedrals
												if (!allRingBonds.get(i)) {
													setMetridM(
														matrix,
														atom2,
														defDihedral,
														boundType,
														2,
														printout);
												}
											}
										}
									}
								}
							}
						}
						if (allRingBonds.get(i)) {
							printout.println(
								"R +/-"
									+ Math.abs(
										myToDegrees(bestRotation + angleY[0]))
									+ " "
									+ dihBestSum);
						} else {
							printout.println(
								"     " + myToDegrees(bestRotation + angleY[0]) + " " + dihBestSum);
						}

					}
					// This backtracks by clearing positions that are exhausted or sit on an empty
					// slot, then advancing the deepest remaining position.
					iYpos--;
					while (((cY[iYpos] == (startIndx[1] - iYpos)) || (atom3[iY[iYpos]] < 0))
						&& (iYpos > 0)) {
						cY[iYpos] = 0;
						iY[iYpos] = 0;
						iYpos--;
					}
					if (cY[iYpos] < (startIndx[1] - iYpos)) {
						iY[iYpos] += 1;
					}

				}

				iXpos--;
				while (((cX[iXpos] == (startIndx[0] - iXpos)) || (buffer[iX[iXpos]] < 0))
					&& (iXpos > 0)) {
					cX[iXpos] = 0;
					iX[iXpos] = 0;
					iXpos--;
				}
				if (cX[iXpos] < (startIndx[0] - iXpos)) {
					iX[iXpos] += 1;
				}
			}
			// A parity found here is stored in the clone and reaches the caller through the flag
			// copy at the end.
			if(!skipParity0
				&& (startIndx[0] == 3)
				&& (parity0 != PARITY_UNDETERMINED))
			{
				workingMolecule.getAtom(atom2[1]).setFlags(parity0,PARITY_MASK);
                printout.println("Set parity: "+atom2[1]+" "+getParity(workingMolecule.getAtom(atom2[1])));
            }
			if(!skipParity1
				&& (startIndx[1] == 3)
				&& (parity1 != PARITY_UNDETERMINED))
			{
				workingMolecule.getAtom(atom2[2]).setFlags(parity1,PARITY_MASK);
                printout.println("Set parity: "+atom2[2]+" "+getParity(workingMolecule.getAtom(atom2[2])));
            }

		}



		// Each set holds the atom itself, since getTypeM returns -1 on the diagonal, plus every
		// atom it has a stored entry with. transGEM needs nAtom slots.
		for (i = 0; i < nAtom; i++) {
			transGEM[i] = new BitSet(nAtom);
			transGEM[i].set(i);
			for (j = 0; j < nAtom; j++) {
				if (getTypeM(matrix,i,j) > 0) {
					transGEM[i].set(j);
				}
			}
		}

		for (i = 0; i < nAtom; i++) {
			// This copies all flags back by index, including parities set above.
			molecule.getAtom(i).setFlags(workingMolecule.getAtom(i).getFlags());
		}
	}


    /**
     * Calculates the default dihedral angle between two substituents of a bond.
     * For ring bonds the angle is wrapped into the range [-PI, PI].
     *
     * @param ringAtom true if the bond is a ring bond
     * @param x substituent angles on the first atom
     * @param y substituent angles on the second atom
     * @param xi index of the substituent on the first atom
     * @param yi index of the substituent on the second atom
     * @param shiftBYCY rotation around the bond
     * @return the calculated dihedral angle
     */
	public static double defDihed(
		boolean ringAtom,
		double[] x,
		double[] y,
		int xi,
		int yi,
		double shiftBYCY) {
		double result = 0.0;
		if (ringAtom) {
			// The dihedral distance uses only cos and sin, so this wrap changes the printed angle
			// and not the stored value.
			result = (x[xi] - (y[yi] + shiftBYCY));
			while (result > PI) {
				result -= 2.0 * PI;
			}
			while (result < -PI) {
				result += 2.0 * PI;
			}
		} else {
			result = (x[xi] - (y[yi] + shiftBYCY));
		}

		return result;
	}

    /**
     * Gets the parity of an atom.
     *
     * @param atom the MolAtom to get parity from
     * @return the parity value (32=EVEN, 16=ODD, 0=UNKNOWN)
     */
	public static int getParity(MolAtom atom) {
		// The mask covers 16, 32 and 64, so 64 can be returned too.
		return atom.getFlags() & PARITY_MASK;
	}

    /**
     * Determines the parity of the arrangement formed by three substituents
     * and the atom on the other side of the bond. Missing substituents and
     * hydrogens without mass number rank last.
     *
     * @param isForL true if checking parity for the second bond atom, false for the first
     * @param l index of the atom on the other side of the bond
     * @param items order in which the substituents are taken from buff
     * @param buff substituent atom indices, -1 for a missing one
     * @return the determined parity value, 64 if it cannot be determined
     */
	public static int chkParity(boolean isForL, int l, int[] items, int[] buff) {
		int[] m = new int[4];
		int[] ml;
		int res = PARITY_UNDETERMINED;
        int i, j, t;

		// Only a centre with exactly three substituent slots gets a parity.
		if ((items.length != 3) || (buff.length != 3))
			return res;
		m[0] = buff[items[0]];
		m[1] = buff[items[1]];
		m[2] = buff[items[2]];
		m[3] = l;
		// Missing slots and hydrogens without a mass number become Integer.MAX_VALUE so that they
		// rank last. Two of them collapse to equal values, and the rank loop then returns
		// undetermined.
		for (i = 0; i < 4; i++){
			if (m[i] == -1){
				m[i] = Integer.MAX_VALUE;
			} else {
				// This reads the static workingMolecule, so indices refer to the clone made in
				// distanceMatrix, and that method must have set it first.
				if (
					(workingMolecule.getAtom(m[i]).getAtno() == 1) &&
					(workingMolecule.getAtom(m[i]).getMassno() == 0)
				){
					m[i] = Integer.MAX_VALUE;
				}
			}
		}
		ml = new int[]{0, 0, 0, 0};

		// get permutation parity
		for (i = 0; i < 4; i++)
			for (j = 0; j < 4; j++) {
				if (i == j)
					continue;
				if (m[i] == m[j])
					return res;
				if (m[i] > m[j])
					ml[i]++;
			}

		// This selection sort flips isForL on every swap, so the result follows the permutation's
		// parity. For ranks {1, 0, 3, 2} two swaps leave isForL unchanged, which gives ODD for the
		// first bond atom and EVEN for the second.
		for (i = 0; i < 3; i++)
			if (ml[i] != i)
				for (j = i + 1; j < 4; j++)
					if (ml[j] == i) {
						isForL = !isForL;
						t = ml[i];
						ml[i] = ml[j];
						ml[j] = t;
					}

		return isForL ? PARITY_EVEN : PARITY_ODD;
	}


    /**
     * Gets neighboring atoms at a specific bond distance from the given atom.
     * Updates the distance matrix with new atom positions and distances.
     *
     * @param matrix the distance matrix to update
     * @param p the atom index
     * @param indxm BitSet to track which atoms are within distance
     * @param molecule the SelectionMolecule containing the atom
     * @param ctb the connection table for the molecule
     * @param btbt the bond table for the molecule
     * @param printout debug printout for logging the process
     */
	public static void getAtomsAtBondDist(
		double[][][] matrix,
		int p,
		BitSet indxm,
		SelectionMolecule molecule,
		int[][] ctb,
		int[][] btbt,
		debugPrintout printout) {

		indxm.set(p);
		for (int i = 0; i < ctb[p].length; i++) {
			int k = ctb[p][i];
			if (k == p)
				continue;
			MolAtom atom = molecule.getAtom(k);
			//get desired length for bond
			double defLength = molecule.getDesiredLength(molecule.getBond(btbt[p][k]));

			// The bond length is written squared, and only if the pair is not already a bond
			// entry.
			if (getTypeM(matrix,k, p) != 1) {
				setDistM(matrix,p, k, defLength * defLength, 1);
				indxm.set(k);
				printout.println(p + "-" + k);
			}

			//iterate over atom's neighbours's neighbours
			for (int m = 0; m < ctb[k].length; m++) {
				int n = ctb[k][m];
				// set 2 for the angle metrices if not set previously
				MolBond bond = molecule.getBond(btbt[k][n]);
				//get default angle for atom
				double defAngle = getDefaultAngle(atom.getHybridizationState());
				//get desired length for bond

				double defLength2 = molecule.getDesiredLength(bond);
				// The 1-3 pair is written when it is unset or holds a dihedral. n == p gives type
				// -1 and is skipped, which keeps setDistM off the diagonal.
				if ((getTypeM(matrix,n, p) == 0) || (getTypeM(matrix,n, p) > 2)) {
					printout.println(p + "-" + k + "-" + n);
					double temp, temp2;
					// This is the law of cosines with the angle at k taken from k's state. Bonds
					// of 1.5 Å at 109.47° give 2.25 + 2.25 + 1.5 = 6.0, about 2.45 Å. An unknown
					// state gives angle 0 and (L1 - L2)².
					temp = defLength2 * Math.sin(defAngle);
					temp2 = defLength2 * Math.cos(defAngle);
					setDistM(matrix,p, n, temp * temp + (defLength - temp2) * (defLength - temp2), 2);
					indxm.set(n);
				}
			}
		}
	}

    /**
     * Gets default bond angle based on hybridization state.
     * Returns appropriate angle in radians for sp, sp2, and sp3 hybridization states.
     *
     * @param hybridization the hybridization state of the atom
     * @return the default angle in radians for the hybridization state
     */
	static double getDefaultAngle(int hybridization) {
		// default angle
		if (hybridization == 2)
			return STRAIGHT_ANGLE; // sp
		else if (hybridization == 3)
			return TRIGONAL_ANGLE; // sp2
		else if (hybridization == HYBRID_SP3)
			return TETRAHEDRAL_ANGLE; // sp3
		return 0.0;
	}

    /**
     * Determines the atom period based on hybridization state.
     * Returns 1 for state 2 (sp), 2 for state 3 (sp2), 3 for state 4 (sp3).
     *
     * @param hybridization the hybridization state
     * @return the period number (0 for unknown hybridization)
     */
	public static int getPeriodFromHybridization(int hybridization) {
		//atom period depends on hybridization state
		int Period = 0;
		// distanceMatrix uses this value as the number of substituent slots around a bond end.
		if (hybridization == 2)
			Period = 1;
		else if (hybridization == 3)
			Period = 2;
		else if (hybridization == HYBRID_SP3)
			Period = 3;
		return Period;
	}


    /**
     * Calculates the angle at atoms[1] from the squared distances of three atoms
     * (law of cosines). Only atomsNum 3 with metridType 2 is handled.
     *
     * @param matrix the metrids matrix
     * @param atoms array of atom indices
     * @param atomsNum number of atoms involved
     * @param metridType type of metrid relationship
     * @return the calculated angle, 0.0 for other combinations
     */
	public static double getValueFromMetrids(double[][][] matrix, int[] atoms, int atomsNum, int metridType) {
		double result = 0.0, e, kl, ml;

		if ((atomsNum == 3) && (metridType == 2)) {
			kl = getDistM(matrix,atoms[0], atoms[1]);
			ml = getDistM(matrix,atoms[1], atoms[2]);
			// This is the inverse law of cosines on squared distances. Math.acos returns NaN when
			// e falls outside [-1, 1], and a zero bond entry makes the denominator zero.
			e = (kl + ml - getDistM(matrix,atoms[0], atoms[2])) / (2.0 * Math.sqrt(kl * ml));
			result = Math.acos(e);
		}
		return result;
	}


	/**
	 * This uses the same formula as getDihedralMetrid and returns the squared distance between the
	 * first and fourth atoms.
	 */
	public static double getDihedralDistance(
		double d1,
		double d2,
		double d3,
		double a1,
		double a2,
		double t) {
		// Atom 1 sits at the origin and atom 2 on the x axis at d2. A torsion of 0 puts atoms 0
		// and 3 on the same side. With all lengths 1 and both angles 90°, t = 0 gives 1 and t = PI
		// gives 5 (squared distances).
		double x = (d2 - d1 * Math.cos(a1) - d3 * Math.cos(a2));
		double y = (d3 * Math.sin(a2) * Math.cos(t) - d1 * Math.sin(a1));
		double z = (d3 * Math.sin(a2) * Math.sin(t));
		return x * x + y * y + z * z;
	}

	public static double getDihedralMetrid(double d1, double d2, double d3, double ang, double ang2, double dih) {
		double x = (d2 - d1 * Math.cos(ang) - d3 * Math.cos(ang2));
		double y = (d3 * Math.sin(ang2) * Math.cos(dih) - d1 * Math.sin(ang));
		double z = (d3 * Math.sin(ang2) * Math.sin(dih));
		return x * x + y * y + z * z;
	}

	/**
	 * Bond lengths are the square roots of the stored entries, and both bond angles come from the
	 * stored 1-3 entries. All three bonds and both 1-3 pairs must be set before this call.
	 */
	public static double getDihedralMetrid(double[][][] mat, int[] atoms, double dih) {
		double d1, d2, d3, ang, ang2;
		d1 = Math.sqrt(getDistM(mat,atoms[0], atoms[1]));
		d2 = Math.sqrt(getDistM(mat,atoms[1], atoms[2]));
		d3 = Math.sqrt(getDistM(mat,atoms[2], atoms[3]));
		ang =
			getValueFromMetrids(
				mat,
				new int[] { atoms[0], atoms[1], atoms[2]},
				3,
				2);
		ang2 =
			getValueFromMetrids(
				mat,
				new int[] { atoms[1], atoms[2], atoms[3]},
				3,
				2);
		return getDihedralMetrid(d1, d2, d3, ang, ang2, dih);
	}

    /**
     * Locates the dihedral atom: the other neighbour of an atom with exactly two neighbours.
     *
     * @param atom not used
     * @param prevAtom the neighbour of dihAtom to skip
     * @param dihAtom the atom whose other neighbour is looked for
     * @param ctb connection table
     * @return the other neighbour of dihAtom (-1 if dihAtom does not have exactly two neighbours)
     */
	public static int locateDihedralAtom(int atom, int prevAtom, int dihAtom, int[][] ctb) {
		int result=-1;
		if(ctb[dihAtom].length==2){
			// If prevAtom is not one of the two neighbours, the first neighbour is returned.
			result=(ctb[dihAtom][0]==prevAtom)?ctb[dihAtom][1]:ctb[dihAtom][0];
		}
		return result;
	}


    /**
     * Sets a distance value in the distance matrix.
     * Updates both the distance value and metrid type flag.
     *
     * @param mat the distance matrix to modify
     * @param d1 first atom index
     * @param d2 second atom index
     * @param dist the distance value to set
     * @param sign the metrid type flag
     */
	public static void setDistM(double[][][] mat, int d1, int d2, double dist, int sign) {
		int i, j;
		i = Math.min(d1, d2);
		j = Math.max(d1, d2);
		// Only pairs with i < j are stored, in a triangular layout where row i holds atoms i+1 to
		// n-1 at offset j-i-1. Atoms 2 and 5 therefore go to mat[0][2][2]. Equal indices would
		// give offset -1, so they must never reach this line.
		mat[0][i][j - i - 1] = dist;
		mat[1][i][j - i - 1] = sign;
	}


    /**
     * Sets metrid values in the distance matrix for bonded atoms.
     * Calculates and stores distance, angle, or dihedral metrids based on atom relationships.
     *
     * @param mat the distance matrix to update
     * @param atoms array of atom indices
     * @param value metrid value to set
     * @param metridType type of metrid calculation (1=distance, 2=angle, 3 or 4=dihedral)
     * @param metridNum overwrite rule: 1 replaces entries of a higher type, 2 of an equal or higher type, 3 any entry
     * @param printout debug printout for logging the process
     */
	public static void setMetridM(
		double[][][] mat,
		int[] atoms,
		double value,
		int metridType,
		int metridNum,
		debugPrintout printout) {

		double temp, temp2;
		int i, j, n = 2;
		double metridV = 0.0;
		if (metridType == 1)
			metridV = value * value;
		if (metridType == 2) {
			n = 3;
			temp = getDistM(mat,atoms[0], atoms[1]);
			temp2 = getDistM(mat,atoms[1], atoms[2]);
			// This is the law of cosines on stored squared lengths. With both bonds stored as 2.25
			// (1.5 Å) and an angle of 120°, the 1-3 entry becomes 2.25+2.25+2.25 = 6.75, about 2.6
			// Å. Both bond entries must already exist, which is why bonds are written before
			// angles and angles before dihedrals.
			metridV = temp + temp2 - 2 * Math.sqrt(temp * temp2) * Math.cos(value);
		}
		if ((metridType == 4) || (metridType == 3)) {
			n = 4;
			double ord1, ord2, ord3, ang1, ang2;

			ord1 = Math.sqrt(getDistM(mat,atoms[0], atoms[1]));
			ord2 = Math.sqrt(getDistM(mat,atoms[1], atoms[2]));
			ord3 = Math.sqrt(getDistM(mat,atoms[2], atoms[3]));

			ang1 =
				getValueFromMetrids(
					mat,
					new int[] { atoms[0], atoms[1], atoms[2]},
					3,
					2);
			ang2 =
				getValueFromMetrids(
					mat,
					new int[] { atoms[1], atoms[2], atoms[3]},
					3,
					2);

			metridV = getDihedralMetrid(ord1, ord2, ord3, ang1, ang2, value);
		}

		// A repeated atom leaves the matrix untouched, so no self-pair is ever written.
		boolean toExit = false;
		for (i = 0; i < n; i++) {
			for (j = 0; j < i; j++) {
				if (atoms[i] == atoms[j])
					toExit = true;
			}
		}
		if (toExit)
			return;

		// Only the two end atoms get an entry, and its value is a squared distance for every
		// metridType.
		j = Math.min(atoms[0], atoms[n - 1]);
		i = Math.max(atoms[0], atoms[n - 1]);

		printout.println(
			"setMetridM: " + j + " " + i + " " + metridType + " " + metridV);

		double temp1;
		temp1 = getTypeM(mat, j, i);
		// Type 0 means unset and is always overwritten. With metridNum 1 a write only replaces an
		// entry of higher type, so hybridization angles written with 1 never replace ring angles
		// written earlier with 2. Dihedrals written with 2 can replace a type 4 entry with 3, but
		// never a bond or an angle entry.
		if (temp1 <= 0
			|| metridNum == 3
			|| (metridNum == 1 && temp1 > metridType)
			|| (metridNum == 2 && temp1 >= metridType)) {
			mat[0][j][i - j -1] = metridV;
			mat[1][j][i - j -1] = metridType;
		} else if ((getDistM(mat, j, i) != metridV) || (metridType != temp1)) {
			printout.println("Setting the desired metrid was unsuccessful.");
		}
	}


    /**
     * Gets the stored squared distance between two atoms.
     * Returns 0.0 for the same atom.
     *
     * @param mat the distance matrix
     * @param p first atom index
     * @param n second atom index
     * @return the distance value
     */
	public static double getDistM(double[][][] mat, int p, int n) {
		// The triangular layout has no diagonal slot, so equal indices return early.
		if (p == n)
			return 0.0;
		else if (p < n)
			return mat[0][p][n - p - 1];
		else
			return mat[0][n][p - n - 1];
	}

    /**
     * Gets the stored metrid type of an atom pair.
     * Returns -1.0 for the same atom.
     *
     * @param mat the distance matrix
     * @param p first atom index
     * @param n second atom index
     * @return the metrid type value
     */
	public static double getTypeM(double[][][] mat, int p, int n) {
		if (p == n)
			return -1.0;
		else if (p < n)
			return mat[1][p][n - p - 1];
		else
			return mat[1][n][p - n - 1];
	}

}
