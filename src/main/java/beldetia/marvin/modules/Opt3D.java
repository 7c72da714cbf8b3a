/*
 * Refines molecular coordinates kept in flat arrays, with a block of values per atom. Opt3D scores
 * a layout, which may carry more than three values per atom, against per-pair squared targets and
 * weight flags, and supplies its analytic gradient. It then hands the coordinates to the inherited
 * minimize routine or relaxes them by Verlet steps, and returns the first three values of each
 * atom. Dreiding evaluates bond, angle, torsion, inversion, van der Waals and hydrogen-bond terms
 * through the MolCT interface, using DreidingParms tables and DreidingEqn formulas, and must
 * refresh its stored bond vectors before its bonded terms run. MMOptimization exposes Dreiding to
 * an optimizer, and the static dodebug flag is shared by all of these classes.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.util.BitSet;

/**
 * Keeps the molecule, its neighbor and bond-index tables and the per-pair targets as fields. Every
 * coordinate array it reads is flat, with dimension values per atom, so value c of atom n sits at
 * n*dimension+c. Only the first three values of each block are copied out as positions. Values at
 * index spatialStart and above are pulled toward zero by a penalty in energy and gradient.
 */
public class Opt3D extends Optimization
{
    /**
     * Static, so one switch covers Opt3D and every nested class. The Dreiding constructor
     * overwrites it from its own debug printer, and every trace line below is guarded by it.
     */
    public static boolean           dodebug         = false;

    static final double             PI              = 3.141592653589793d;
    /**
     * Targets returned by hybridAngle for hybridization states 4, 3 and 2. ANGLE_180_RAD carries
     * the same value as PI.
     */
    static final double             TETRAHEDRAL_ANGLE = 1.9106119d;
    static final double             ANGLE_120_RAD   = 2.0943951023931953d;
    static final double             ANGLE_180_RAD   = 3.141592653589793d;
    /**
     * Pair weights picked in energy and gradient by a metricFlags value of 1 to 4. A flag of 0
     * takes weightNotConn instead, and any other value leaves the weight at zero. FLAG1_WEIGHT and
     * FLAG2_WEIGHT also scale the bond and angle terms of topologyEnergy.
     */
    static final double             FLAG1_WEIGHT    = 5.0;
    static final double             FLAG2_WEIGHT    = 2.0;
    static final double             FLAG3_WEIGHT    = 1.0;
    static final double             FLAG4_WEIGHT    = 0.05;
    /**
     * The tunables below are static, so setWeight_not_conn and setWeight_dimension change them for
     * every Opt3D instance, not only the one called. weightNotConn weights flag-0 pairs in energy
     * and gradient and the 1/r repulsion in topologyEnergy.
     */
    static double                   weightNotConn   = 50.0;
    /**
     * Slope of the linear penalty on extra coordinates past clampLimit in energy and gradient, and
     * the coefficient of the uncapped quadratic penalty in topologyEnergy.
     */
    static double                   weightDimension = 0.1;
    /**
     * penaltyWeight and clampLimit shape the penalty that energy puts on each coordinate from
     * spatialStart up. It is quadratic in |x| up to clampLimit; past that the quadratic stays flat
     * and a linear weightDimension term grows. Example: x = 120 gives 0.001*100*100/2 = 5 plus
     * 0.1*(120-100) = 2, so 7 in all.
     */
    static double                   penaltyWeight   = 0.001;
    static double                   clampLimit      = 100.0;
    /**
     * Pairs whose weighted squared distance drops below minDistance squared (0.25) are scored with
     * bigPenalty instead of their flag weight, whatever their target.
     */
    static double                   bigPenalty      = 1E06;
    static double                   minDistance     = 0.5;
    /**
     * Step h of the central differences in numericGradient.
     */
    static double                   numericStep     = 1e-05;
    /**
     * atomMask value that removes an atom from every pair loop and from the extra-coordinate
     * penalty.
     */
    static final int                NO_ATOM         = -1;

    SelectionMolecule               molecule;
    /**
     * connTable lists the neighbor indices of each atom. bondIndexTable[i][j] gives the bond index
     * of atoms i and j, and a negative entry means they are not bonded, which makes bondEnergy and
     * bondGradient return 0.
     */
    int[][]                         connTable;
    int[][]                         bondIndexTable;
    /**
     * Both per-pair tables are triangular: row i holds only partners ii > i, at column ii-i-1, so
     * atoms 2 and 5 live at [2][2]. desiredDistances holds squared targets, because energy
     * compares sqrt of the entry with sqrt of the weighted squared distance.
     */
    double[][]                      desiredDistances;
    double[][]                      metricFlags;
    int[]                           atomMask;
    /**
     * excludedPairs[i] marks the partners that topologyEnergy leaves out of its repulsion.
     * metricWeights multiplies each coordinate's squared difference in squaredDistance and
     * addGradient, so it needs at least dimension entries.
     */
    BitSet[]                        excludedPairs;
    double[]                        metricWeights;
    /**
     * dimension is the stride of the flat coordinate arrays. spatialStart is the first per-atom
     * index that receives the extra-coordinate penalty.
     */
    int                             dimension;
    int                             spatialStart;

    /**
     * Keeps the passed tables as fields by plain assignment, so later changes the caller makes to
     * those arrays are seen by energy and gradient. Opt3D.debug is a static field, so assigning it
     * here changes the printer for all instances.
     */
    public Opt3D(SelectionMolecule src,
                 double[][] distTable,
                 double[][] flagTable,
                 BitSet[] excludeTable,
                 int[] includeTable,
                 int dimension,
                 double[] metricWeights,
                 int posStart,
                 debugPrintout debug)
    {
        Opt3D.debug     = debug;
        this.molecule   = src;
        this.dimension  = dimension;
        this.excludedPairs = excludeTable;
        this.metricWeights = metricWeights;
        this.spatialStart = posStart;
        connTable = src.getCtab();
        bondIndexTable = src.getBtab();
        atomMask = includeTable;
        desiredDistances     = distTable;
        metricFlags     = flagTable;

        maxIterations = 10000;
        useMaxIterations = true;
    }

    /**
     * Static setter: the new weight applies to all Opt3D instances and to topologyEnergy as well
     * as to energy and gradient.
     */
    public void setWeight_dimension(double w_d)
    {
        weightDimension = w_d;
    }

    /**
     * Static setter shared by all instances. It changes the weight of flag-0 pairs in energy and
     * gradient and of the repulsion in topologyEnergy.
     */
    public void setWeight_not_conn(double w_d)
    {
        weightNotConn = w_d;
    }

    /**
     * Passes coords to the inherited minimize routine, then reads coords back as the result, so
     * whatever minimize leaves in that array is what is returned. Only the first three values of
     * each atom are copied out. With dimension 4, atom 2 comes from coords[8], [9] and [10], and
     * coords[11] is dropped. Requires dimension to be at least 3.
     */
    public double[][] gradMin(int tolerance,
                              double[] coords,
                              double maxmove,
                              long seed
    )
    {
        double[][] positions;
        int dim = dimension;
        // One-element array, so the count is still readable after minimize returns; it is printed
        // only when debugging.
        int[] iterationCount = new int[1];
        minimize(coords, maxmove, iterationCount, seed);
        if (dodebug)
            debug.println("Ossziteracio " + iterationCount[0]);
        positions = new double[molecule.getNodeCount()
         ][3];
        for (int row = 0; row < molecule.getNodeCount(); row++)
        {
            for (int col = 0; col < 3; col++)
            {
                positions[row][col] = coords[row * dim
                 + col];
            }
        }
        return positions;
    }

    /**
     * Same flow as gradMin with extra tracing of the metric weights. The result is the first three
     * values per atom of whatever minimize leaves in coords, as an N by 3 array.
     */
    public double[][] findMin(double[] coords,
                              double maxmove,
                              long seed
    )
    {
        double[][] positions;
        int dim = dimension;
        int[] iterationCount = new int[1];
        if (dodebug)
        {
            debug.println("Metric");
            debug.printVector(metricWeights);
        }
        minimize(coords, maxmove, iterationCount, seed);
        if (dodebug)
            debug.println("Ossziteracio " + iterationCount[0]);
        positions = new double[molecule.getNodeCount()
         ][3];
        if (0 != 0)
        {
            if (dodebug)
            {
                debug.println("Perturbacio utan ");
                debug.printVector(coords);
            }
            iterationCount[0] = 0;
            minimize(coords, maxmove, iterationCount, seed);
        }
        for (int row = 0; row < molecule.getNodeCount(); row++)
        {
            for (int col = 0; col < 3; col++)
            {
                positions[row][col] = coords[row * dim
                 + col];
            }
        }
        return positions;
    }

    /**
     * Sums a weighted half-square error over every unordered pair of atoms that atomMask keeps,
     * plus a penalty on each kept atom's extra coordinates. Distances are weighted Euclidean
     * lengths from squaredDistance, compared as square roots with the square root of the target.
     * Masked atoms contribute nothing at all, which is why numericGradient gets exactly zero for
     * their coordinates.
     */
    double energy(double[] coords
    )
    {
        double s,
                E;
        double tmpFlagWeight;
        double realDist,
                diff;
        double d;
        int dim = dimension;
        int arraySize = molecule.getNodeCount();
        E = 0;
        s = 0;
        // Each pair is visited once, with i1 < ii, matching the triangular layout of the per-pair
        // tables.
        for (int i1 = 0; i1 < arraySize; i1++)
        {
            if (atomMask[i1] == NO_ATOM)
            {
                continue;
            }
            for (int ii = i1 + 1; ii < arraySize; ii++)
            {
                if (atomMask[ii] == NO_ATOM)
                {
                    continue;
                }
                // Column of the pair in the triangular tables; for i1 = 3 and ii = 4 it is 0.
                int idx = ii - i1 -
                 1;
                tmpFlagWeight = 0.0d;
                // Weight by flag: 0 gives weightNotConn, and 1 to 4 give the FLAG constants. Any
                // other value keeps the weight at 0, so that pair then counts only through the
                // close-contact penalty below.
                if (metricFlags[i1][idx] == 0.0d
                )
                    tmpFlagWeight = weightNotConn;
                else if (metricFlags[i1][idx] == 1.0d
                )
                    tmpFlagWeight = FLAG1_WEIGHT;
                else if (metricFlags[i1][idx] == 2.0d
                )
                    tmpFlagWeight = FLAG2_WEIGHT;
                else if (metricFlags[i1][idx] == 3.0d
                )
                    tmpFlagWeight = FLAG3_WEIGHT;
                else if (metricFlags[i1][idx] == 4.0d
                )
                    tmpFlagWeight = FLAG4_WEIGHT;
                else
                {
                    if (dodebug)
                        debug.reportError("ERROR: Invalid metrid flag for " + i1
                         + " " + ii + " " + metricFlags[i1][idx]);
                }
                realDist = squaredDistance(i1, ii, dim, coords);
                // Flag-0 pairs use max(6, realDist) as their target, so the term vanishes once the
                // weighted squared distance reaches 6 and only pushes such pairs apart when they
                // are closer. Example: realDist 4 gives diff 2 - 2.449 = 0.449 and adds
                // 50*0.202/2, about 5.05, with the default weight.
                if (metricFlags[i1][idx] == 0.0d
                )
                    d = Math.max(6.0,
                                 realDist);
                else
                {
                    // A negative target aborts the whole evaluation and returns 0.0, dropping what
                    // was summed so far, not just this pair.
                    if (desiredDistances[i1][idx] < 0.0d)
                    {
                        if (dodebug)
                            debug.reportError("ERROR: Invalid desired metrid for "
                             + i1 + " " + ii);
                        return 0.0;
                    }
                    d = desiredDistances[i1][idx];
                }
                // Below minDistance (0.5) the pair switches to the bigPenalty term regardless of
                // flag or target, with diff measured to 0.5. Example: realDist 0.09 gives sqrt 0.3
                // and diff 0.2, and adds 1e6*0.04/2 = 20000.
                if (realDist >= minDistance * minDistance
                )
                {
                    diff = Math.abs(Math.sqrt(realDist) - Math.sqrt(d));
                    s = diff * diff;
                    E += tmpFlagWeight * s
                           / 2.0d;
                }
                else
                {
                    // At exactly zero distance the first diff, sqrt(0.25) = 0.5, stands. Otherwise
                    // it is replaced by |r - 0.5|, and the two forms agree as r approaches 0.
                    diff = Math.sqrt(minDistance * minDistance - realDist);
                    if (realDist > 0.0d)
                    {
                        diff = Math.abs(Math.sqrt(realDist) - minDistance);
                    }
                    s = diff * diff;
                    E += bigPenalty * s
                                          / 2.0d;
                    if ((realDist <= 0.0) && (dodebug))
                    {
                        debug.println(
                                     "ERROR: Invalid actual metrid for " + i1
                                      + " " + ii + " " + realDist + " " + (E));
                    }
                }
            }
            // Runs once per kept atom, after its pairs; coordinates below spatialStart are not
            // penalized. The quadratic part uses |x| capped at clampLimit, so past the cap only
            // the linear weightDimension term keeps growing.
            for (int ii = this.spatialStart; ii < dim; ii++)
            {
                double penalty_past_limit;
                double clamped_coordinate;
                penalty_past_limit = weightDimension
                                       * Math.max(Math.abs(coords[i1
                                        * dim + ii]) - clampLimit, 0.0d);
                clamped_coordinate = Math.min(Math.abs(coords[i1
                 * dim + ii]), clampLimit);
                E += penaltyWeight * clamped_coordinate
                        * clamped_coordinate / 2.0d + penalty_past_limit;
            }
        }
        return E;
    }

    /**
     * Analytic gradient of energy, with the same pair loop, flag weights, targets and
     * close-contact switch. For a term w*(r-r0)^2/2 the derivative along r is w*(r-r0).
     * addGradient turns that into per-coordinate parts using dr/dx_c = m_c*(x_c-y_c)/r, where m is
     * metricWeights. The two calls per pair add equal and opposite pushes to the two atoms.
     */
    double[] gradient(double[] coords
    )
    {
        double[] ret;
        double d;
        double tmpFlagWeight;
        double realDist,
                diff;
        int dim = dimension;
        int arraySize = molecule.getNodeCount();
        ret = new double[coords.length];
        for (int i1 = 0; i1 < arraySize; i1++)
        {
            if (atomMask[i1] == NO_ATOM)
            {
                continue;
            }
            for (int ii = i1 + 1; ii < arraySize; ii++)
            {
                if (atomMask[ii] == NO_ATOM)
                {
                    continue;
                }
                int idx = ii - i1 - 1;
                tmpFlagWeight = 0.0d;
                if (metricFlags[i1][idx] == 0.0d
                )
                    tmpFlagWeight = weightNotConn;
                else if (metricFlags[i1][idx] == 1.0d
                )
                    tmpFlagWeight = FLAG1_WEIGHT;
                else if (metricFlags[i1][idx] == 2.0d
                )
                    tmpFlagWeight = FLAG2_WEIGHT;
                else if (metricFlags[i1][idx] == 3.0d
                )
                    tmpFlagWeight = FLAG3_WEIGHT;
                else if (metricFlags[i1][idx] == 4.0d
                )
                    tmpFlagWeight = FLAG4_WEIGHT;
                else
                {
                    if (dodebug)
                        debug.println(
                                     "ERROR: Invalid metrid flag for " + i1
                                      + " " + ii);
                }
                realDist = squaredDistance(i1, ii, dim, coords);
                if (metricFlags[i1][idx] == 0.0d
                )
                    d = Math.max(6.0,
                                 realDist);
                else
                {
                    if (desiredDistances[i1][idx] < 0.0d)
                    {
                        if (dodebug)
                            debug.println(
                                         "ERROR: Invalid desired metrid for "
                                          + i1 + " " + ii);
                        // A negative target stops the loop and returns the gradient accumulated up
                        // to this pair.
                        return ret;
                    }
                    d = desiredDistances[i1][idx];
                }
                if (realDist >= minDistance * minDistance
                )
                {
                    // Signed here while energy uses the absolute value; the square makes the two
                    // forms agree, and the sign sets the direction of the push.
                    diff = Math.sqrt(realDist) - Math.sqrt(d);
                    addGradient(ret, i1, ii, coords,
                                               tmpFlagWeight * (diff), dim);
                    addGradient(ret, ii, i1, coords,
                                               tmpFlagWeight * (diff), dim);
                }
                else
                {
                    // Matches the close-contact energy: the derivative of bigPenalty*(r-0.5)^2/2
                    // is bigPenalty*(r-0.5). That value is negative here, so the pair is pushed
                    // apart.
                    diff = -Math.sqrt(minDistance * minDistance - realDist);
                    if (realDist > 0.0d)
                        diff = Math.sqrt(realDist) - minDistance;
                    double dr = bigPenalty
                                  * (diff);

                    addGradient(ret, i1, ii, coords, dr, dim);
                    addGradient(ret, ii, i1, coords, dr, dim);
                    if ((realDist <= 0.0) && (dodebug))
                    {
                        debug.println(
                                     "ERROR: Invalid actual metrid for " + i1
                                      + " " + ii + " " + realDist);
                    }
                }
            }
            // Derivative of the extra-coordinate penalty: penaltyWeight*x inside the cap. Past the
            // cap the capped quadratic is constant, so its slope is replaced by weightDimension
            // times the sign of x rather than added to.
            for (int ii = this.spatialStart; ii < dim; ii++)
            {
                double dr = penaltyWeight * coords[i1 * dim + ii];
                if (Math.abs(coords[i1 * dim + ii]) > clampLimit)
                {
                    dr = weightDimension * coords[i1 * dim
                     + ii]
                                  / Math.abs(coords[i1 * dim + ii]);
                }
                ret[i1 * dim + ii] += dr;
            }
        }
        return ret;
    }

    /**
     * A different score, built from the molecule's own bonds rather than the pair tables. It adds
     * bond-length terms, 1-3 distance terms derived from bond angles, a 1/r repulsion for pairs
     * not in excludedPairs, and a plain quadratic on extra coordinates. Only kept atoms start
     * terms, and each bond is counted from its lower-index atom.
     */
    double topologyEnergy(double[] coords
    )
    {
        double Eel;
        double realDist;
        int dim = dimension;
        int arraySize = molecule.getNodeCount();
        Eel = 0.0d;
        for (int i = 0; i < arraySize; i++)
        {
            if (atomMask[i] == NO_ATOM)
            {
                continue;
            }
            // For each neighbor, the bond term is added only when the neighbor has the larger
            // index, so each bond counts once. The nested loop then walks the neighbor's own
            // neighbors to reach 1-3 partners whose index is larger than i.
            for (int ii = 0; ii < connTable[i].length; ii++)
            {
                int atomindex = connTable[i][ii];
                if ((atomindex > i) && (atomMask[atomindex] != NO_ATOM))
                    Eel += FLAG1_WEIGHT * bondEnergy(i, atomindex,
                                                     squaredDistance(i, atomindex, dim, coords));
                for (int iii = 0; iii < connTable[atomindex].length;
                     iii++)
                {
                    int atomindex_two = connTable[atomindex][iii];
                    if ((atomindex_two > i) && (atomMask[atomindex_two] != NO_ATOM))
                    {
                        realDist = squaredDistance(i, atomindex_two, dim, coords);
                        // angleEnergy receives the measured squared distance from i to
                        // atomindex_two. It compares that with the 1-3 length implied by the two
                        // bonds and the hybridization of the middle atom.
                        Eel += FLAG2_WEIGHT * angleEnergy(i, atomindex, atomindex_two,
                                                         realDist);
                    }
                }
            }
            // Repulsion over all later kept atoms not marked in excludedPairs[i]. inverseRoot of
            // the weighted squared distance is 1/r, so the term grows without bound as two atoms
            // meet.
            for (int ii = i + 1; ii < arraySize; ii++)
            {
                if (excludedPairs[i].get(ii))
                {
                    continue;
                }
                if (atomMask[ii] == NO_ATOM)
                    continue;
                realDist = squaredDistance(i, ii, dim, coords);
                Eel += weightNotConn * inverseRoot(realDist);
            }
            // Unlike energy, the extra coordinates here get weightDimension*x^2, with no cap and
            // no half factor.
            for (int ii = this.spatialStart; ii < dim; ii++)
            {
                double f1_xi = coords[i * dim + ii]
                                               * coords[i * dim + ii];
                Eel += weightDimension * f1_xi;
            }
        }
        return Eel;
    }

    /**
     * Central-difference gradient of energy. Each coordinate is moved by +h and -h (h =
     * numericStep), energy is evaluated both times, and (E+ - E-)/(2h) is stored. The coordinate
     * is moved back afterwards, so coords ends as it came in, up to rounding. This costs two full
     * energy evaluations per coordinate.
     */
    double[] numericGradient(double[] coords
    )
    {
        double[] e_sum;
        double[] e_exact;
        double exactBond,
                exactAngle;
        double weight;
        double realDist;
        int dim = dimension;
        int arraySize = molecule.getNodeCount();
        e_exact = new double[coords.length];
        e_sum = new double[coords.length];
        if (dodebug)
            debug.println("Start Numeric Gradient ");
        // Loops over every atom, masked or not; for masked atoms energy does not change, so their
        // entries come out as 0.
        for (int i = 0; i < arraySize; i++)
        {
            for (int ii = 0; ii < dim; ii++)
            {
                coords[i * dim + ii] += numericStep;
                double eplus = energy(coords);
                coords[i * dim + ii] -= 2 * numericStep;
                double euminus = energy(coords);
                e_sum[i * dim + ii] += (eplus - euminus) / (2 * numericStep);
                coords[i * dim + ii] += numericStep;
            }
            if (atomMask[i] != NO_ATOM)
            {
                for (int ii = 0; ii < connTable[i].length; ii++)
                {
                    int atomindex = connTable[i][ii];
                    if ((atomindex > i) && (atomMask[atomindex] != NO_ATOM))
                    {
                        exactBond = bondGradient(i, atomindex,
                                                 squaredDistance(i, atomindex, dim, coords));
                        addGradient(e_exact, i, atomindex,
                                                        coords, FLAG1_WEIGHT
                                                           * (exactBond), dim);
                    }
                    for (int iii = 0; iii < connTable[atomindex].length;
                         iii++)
                    {
                        int atomindex_two = connTable[atomindex][iii];
                        if ((atomindex_two > i) && (atomMask[atomindex_two] != NO_ATOM))
                        {
                            realDist = squaredDistance(i, atomindex_two, dim, coords);
                            exactAngle = angleGradient(i, atomindex,
                                                                    atomindex_two,
                                                                    realDist);
                            addGradient(e_exact, i, atomindex_two,
                                                            coords,
                                                            FLAG2_WEIGHT
                                                               * (exactAngle),
                                                            dim);
                        }
                    }
                }
            }
            for (int ii = 0; ii < arraySize; ii++)
            {
                if (excludedPairs[i].get(ii))
                {
                    continue;
                }
                if ((atomMask[i] == NO_ATOM) || (atomMask[ii] == NO_ATOM))
                    continue;
                realDist = squaredDistance(i, ii, dim, coords);
                weight = weightNotConn * negativeReciprocal(realDist);
                addGradient(e_exact, i, ii, coords, weight, dim);
            }
            for (int ii = this.spatialStart; ii < dim; ii++)
            {
                double f1_xi = 2 * coords[i * dim + ii];
                e_exact[i * dim + ii] += weightDimension * f1_xi;
            }
        }
        if (dodebug)
            debug.println("Complete Numeric Gradient ");
        return e_sum;
    }

    /**
     * Squared deviation of the actual length, sqrt of |realDist|, from the molecule's desired
     * length for the bond between i and j. Non-bonded pairs, whose bondIndexTable entry is
     * negative, score 0. Example: realDist 2.25 and desired length 1.4 give (1.5-1.4)^2 = 0.01.
     */
    double bondEnergy(int i,
                              int j,
                              double realDist
    )
    {
        double d,
                dist;
        MolBond bond;
        int b;
        b = bondIndexTable[i][j];
        if (b < 0)
            return 0.0d;
        bond = molecule.getBond(b);
        d = molecule.getDesiredLength(bond);
        dist = Math.sqrt(Math.abs(realDist));
        return (dist - d)
                 * (dist - d);
    }

    /**
     * Derivative of bondEnergy with respect to the length, 2*(r-d), or 0 for non-bonded pairs. The
     * caller multiplies it by a weight and passes it to addGradient, which supplies the direction.
     */
    double bondGradient(int i,
                                int j,
                                double realDist
    )
    {
        double d,
                dist,
                weight;
        MolBond bond;
        int b;
        b = bondIndexTable[i][j];
        if (b < 0)
            return 0.0d;
        bond = molecule.getBond(b);
        d = molecule.getDesiredLength(bond);
        dist = Math.sqrt(Math.abs(realDist));
        weight = 2.0d * (dist - d);
        return weight;
    }

    /**
     * Turns an i-j-k angle into a target 1-3 distance. Bond j-k, of desired length d2, is placed
     * at the hybridization angle from bond j-i, of length d1. d3 is then the squared distance
     * between the ends, d1^2 + d2^2 - 2*d1*d2*cos(angle). Returns the squared deviation of the
     * actual i-k distance from sqrt(d3). Example: d1 = d2 = 1.5 at 120 degrees gives d3 = 6.75, a
     * target of about 2.598.
     */
    double angleEnergy(int i,
                               int j,
                               int k,
                               double realDist
    )
    {
        MolBond bond1,
                bond2;
        double d1,
                d2,
                d3,
                angle;
        double x1,
                x2;
        int b1,
                b2;
        // Both i-j and j-k must be bonds. Nothing here checks for a negative index, so callers
        // pass only chains of neighbors.
        b1 = bondIndexTable[i][j];
        bond1 = molecule.getBond(b1);
        b2 = bondIndexTable[j][k];
        bond2 = molecule.getBond(b2);
        d1 = molecule.getDesiredLength(bond1);
        d2 = molecule.getDesiredLength(bond2);
        // An unknown hybridization makes hybridAngle return 0, so d3 collapses to (d1-d2)^2.
        angle = hybridAngle(molecule.getAtom(j).getHybridizationState());
        x1 = d2 * Math.sin(angle);
        x2 = d2 * Math.cos(angle);
        d3 = (x1 * x1) + ((d1 - x2) * (d1 - x2));
        x1 = Math.sqrt(Math.abs(realDist));
        x2 = Math.sqrt(d3);
        return (x1 - x2)
                 * (x1 - x2);
    }

    /**
     * Same target construction as angleEnergy. Returns 2*(r - sqrt(d3)), the derivative of its
     * squared deviation with respect to the actual i-k distance.
     */
    double angleGradient(int i,
                                 int j,
                                 int k,
                                 double realDist
    )
    {
        MolBond bond1,
                bond2;
        double d1,
                d2,
                d3,
                angle;
        double x1,
                x2,
                dist,
                weight;
        int b1,
                b2;
        b1 = bondIndexTable[i][j];
        bond1 = molecule.getBond(b1);
        b2 = bondIndexTable[j][k];
        bond2 = molecule.getBond(b2);
        d1 = molecule.getDesiredLength(bond1);
        d2 = molecule.getDesiredLength(bond2);
        angle = hybridAngle(molecule.getAtom(j).getHybridizationState());
        x1 = d2 * Math.sin(angle);
        x2 = d2 * Math.cos(angle);
        d3 = (x1 * x1) + ((d1 - x2) * (d1 - x2));
        dist = Math.sqrt(Math.abs(realDist));
        weight = 2.0d * (dist - Math.sqrt(d3));
        return weight;
    }

    /**
     * Compares realDist directly with the sum of the three desired bond lengths squared and
     * returns the absolute difference. All three consecutive pairs must be bonded. Example:
     * desired lengths of 1.5, 1.5 and 1.5 give d = 6.75, so realDist 7 scores 0.25.
     */
    double torsionEnergy(int i,
                                 int j,
                                 int k,
                                 int l,
                                 double realDist
    )
    {
        MolBond bond1,
                bond2,
                bond3;
        double d1,
                d2,
                d3,
                d;
        int b1,
                b2,
                b3;
        b1 = bondIndexTable[i][j];
        bond1 = molecule.getBond(b1);
        b2 = bondIndexTable[j][k];
        bond2 = molecule.getBond(b2);
        b3 = bondIndexTable[k
         ][l];
        bond3 = molecule.getBond(b3);
        d1 = molecule.getDesiredLength(bond1);
        d2 = molecule.getDesiredLength(bond2);
        d3 = molecule.getDesiredLength(bond3);
        d =
         (d1 * d1) + (d2 * d2) + (d3 * d3);
        if (realDist > d)
            return realDist - d;
        else
            return d - realDist;
    }

    /**
     * Builds the same d as torsionEnergy but returns the square root of |realDist|: positive above
     * d, negative at or below it.
     */
    double torsionGradient(int i,
                                   int j,
                                   int k,
                                   int l,
                                   double realDist
    )
    {
        MolBond bond1,
                bond2,
                bond3;
        double d1,
                d2,
                d3,
                d;
        int b1,
                b2,
                b3;
        b1 = bondIndexTable[i][j];
        bond1 = molecule.getBond(b1);
        b2 = bondIndexTable[j][k];
        bond2 = molecule.getBond(b2);
        b3 = bondIndexTable[k
         ][l];
        bond3 = molecule.getBond(b3);
        d1 = molecule.getDesiredLength(bond1);
        d2 = molecule.getDesiredLength(bond2);
        d3 = molecule.getDesiredLength(bond3);
        d =
         (d1 * d1) + (d2 * d2) + (d3 * d3);
        if (realDist > d)
            return Math.sqrt(Math.abs(realDist));
        else
            return -Math.sqrt(Math.abs(realDist));
    }

    /**
     * Returns 1/sqrt(|a|); with a weighted squared distance as input, that is 1/r. A zero argument
     * yields positive infinity, as double division by zero does.
     */
    double inverseRoot(double a
    )
    {
        double d;
        d = 1.0d / (Math.sqrt(Math.abs(a)));
        return d;
    }

    /**
     * Returns -1/a. Zero gives negative infinity, and a negative a gives a positive result.
     */
    double negativeReciprocal(double a
    )
    {
        double d;
        d = -1.0d / a;
        return d;
    }

    /**
     * Maps the atom's hybridization state to a bond-angle target in radians: 2 to 180 degrees, 3
     * to 120 degrees and 4 to the tetrahedral value. Any other state returns 0.0, which
     * angleEnergy and angleGradient then use unchanged.
     */
    double hybridAngle(int hybrid
    )
    {
        if (hybrid == 2)
            return ANGLE_180_RAD;
        else if (hybrid == 3)
            return ANGLE_120_RAD;
        else if (hybrid == 4)
            return TETRAHEDRAL_ANGLE;
        else
        {
            if (dodebug)
                debug.println(
                             "Oh my God, I don't know the hybridization");
            return 0.0;
        }
    }

    /**
     * Weighted squared distance over all arrayStride coordinates of the two atoms, extra
     * dimensions included: the sum of m_c*(a_c-b_c)^2. Example: weights (1,1,1,0.5) and
     * differences (1,0,0,2) give 1 + 0.5*4 = 3. Callers take its square root to get r.
     */
    double squaredDistance(int a1,
                                   int a2,
                                   int arrayStride,
                                   double[] coordinates
    )
    {
        double squareSum;
        double c1,
                c2,
                dif,
                dif2;
        squareSum = 0.0;
        for (int index = 0; index < arrayStride; index++)
        {
            c1 = coordinates[a1 * arrayStride
                               + index];
            c2 = coordinates[a2 * arrayStride
                               + index];
            dif = (c1 - c2);
            dif2 = dif * dif *
                          (metricWeights[index]);
            squareSum = squareSum + dif2;
        }
        return squareSum;
    }

    /**
     * Adds factor times dr/dx for atom a1 only, where r is the weighted distance to a2. The
     * difference vector a1-a2 is divided by its weighted norm, and each component is multiplied by
     * its metric weight. Callers make a second call with the atoms swapped to give a2 the opposite
     * contribution. Two new arrays are allocated per call.
     */
    void addGradient(double[] gradient,
                           int a1,
                           int a2,
                           double[] coordinates,
                           double factor,
                           int arrayStride
    )
    {
        double[] diffVector1;
        double[] diffVector2;
        diffVector1 = new double[arrayStride];
        diffVector2 = new double[arrayStride];
        for (int i = 0; i < arrayStride; i++)
        {
            diffVector1[i] = coordinates[a1 * arrayStride
                               + i];
            diffVector2[i] = coordinates[a2 * arrayStride
                               + i];
        }
        diffVector1 = minus(diffVector1, diffVector2);
        normalizeWeighted(diffVector1, metricWeights);
        for (int index = 0; index < arrayStride; index++)
        {
            gradient[a1 * arrayStride
                               + index] += (diffVector1[index])
                    * (factor) * (metricWeights[index]);
        }
    }

    /**
     * Divides the vector in place by its weighted norm, sqrt(sum w_i*v_i^2). A zero vector gives
     * 0/0, so every component becomes NaN. weights must be at least as long as the vector.
     */
    static void normalizeWeighted(double vector[],
                                          double weights[]
    )
    {
        double squareSum,
                normalFactor,
                squareElement;
        squareSum = 0.0;
        for (int index = 0; index < vector.length; index++)
        {
            squareElement = vector[index] * vector[index];
            squareSum = squareSum + (squareElement * weights[index]);
        }
        normalFactor = Math.sqrt(Math.abs(squareSum));
        for (int index = 0; index < vector.length; index++)
        {
            vector[index] = vector[index] / normalFactor;
        }
    }

    /**
     * Unweighted counterpart of normalizeWeighted: divides in place by the Euclidean length. A
     * zero vector likewise ends as NaN.
     */
    static void normalize(double v[])
    {
        double nf,
                sum,
                vi;
        sum = 0.0;
        for (int i = 0; i < v.length; i++)
        {
            vi = v[i];
            sum = sum + (vi * vi);
        }
        nf = Math.sqrt(sum);
        for (int i = 0; i < v.length; i++)
        {
            v[i] = v[i] / nf;
        }
    }

    /**
     * Weighted Euclidean norm, sqrt(sum w_i*v_i^2). The abs keeps the root real if negative
     * weights make the sum negative.
     */
    static double weightedNorm(double[] v,
                                       double[] w
    )
    {
        double n;
        n = 0.0;
        for (int i = 0; i < v.length; i++)
        {
            n += v[i] * v[i] * w[i];
        }
        return Math.sqrt(Math.abs(n));
    }

    /**
     * Element-wise v1-v2 into a new array sized by v1, so v2 must be at least as long as v1.
     */
    public static double[] minus(double[] v1,
                                         double[] v2
    )
    {
        double[] d;
        d = new double[v1.length];
        for (int i = 0; i < v1.length; i++)
            d[i] = v1[i] - v2[i];
        return d;
    }

    /**
     * Difference of one atom block in each flat array: the entries of v1 from i1*dimension on,
     * minus those of v2 from i2*dimension on. Example: dimension 3, i1 = 1 and i2 = 0 give
     * v1[3..5] - v2[0..2].
     */
    public static double[] minus(double[] v1,
                                         double[] v2,
                                         int i1,
                                         int i2,
                                         int dimension
    )
    {
        double[] d;
        d = new double[dimension];
        for (int i = 0; i < dimension; i++)
            d[i] = v1[i1 * dimension + i] - v2[i2 * dimension + i];
        return d;
    }

    /**
     * Scales v to unit length in place. A zero vector is multiplied by 0 and stays zero, unlike in
     * normalize.
     */
    public static void norma(double[] v
    )
    {
        double s,
                f;
        s = 0;
        for (int i = 0; i < v.length; i++)
        {
            s += v[i] * v[i];
        }
        s = Math.sqrt(s);
        f = 0.0D;
        if (s > 0.0)
            f = 1.0D / s;
        for (int i = 0; i < v.length; i++)
        {
            v[i] *= f;
        }
    }

    /**
     * True when any atom has a coordinate at index spatialStart or above whose magnitude exceeds
     * limit. The break leaves only the inner loop, but once the flag is set it is never reset.
     */
    boolean exceedsThreshold(double[] xyz, double limit)
    {
        boolean exceeds = false;

        for (int atomIndex = 0; atomIndex < molecule.getNodeCount(); atomIndex++)
        {
            for (int i = this.spatialStart; i < dimension; i++)
            {
                if (Math.abs(xyz[atomIndex * dimension + i]) > limit)
                {
                    exceeds = true;
                    break;
                }
            }
        }
        return exceeds;
    }

    /**
     * Moves the three columns with the largest sums of |value| into columns 0, 1 and 2, applying
     * the same swap to points and to valency. Only columns with positive valency are scored; the
     * rest keep a score of 0. Only the first numberofAtoms rows of points are read or swapped.
     */
    void sortTopThree(double points[],
                              double valency[],
                              int dim,
                              int depth,
                              int numberofAtoms
    )
    {
        if (dodebug)
            debug.println(numberofAtoms + " atom " + points.length / dim);
        double point_to_max[];
        point_to_max = new double[dim
        ];
        for (int i = 0; i < dim
        ; i++)
        {
            if (valency[i] > 0.0d)
            {
                point_to_max[i] = 0.0d;
                for (int n = 0; n < numberofAtoms; n++)
                    point_to_max[i] += Math.abs(points[n * dim
                     + i]);
            }
        }
        // Step i swaps column i with the best remaining score. It then moves column i's old score
        // into the slot just emptied and zeroes position i, so that position cannot win again.
        // Example: scores [1,5,3,0] pick column 1, then the original column 2, then the original
        // column 0. Ties go to the lower index because the comparison is strict.
        for (int i = 0; i < 3; i++)
        {
            double maxdivide = -1;
            int maxindex = -1;
            for (int j = 0; j < dim; j++)
            {
                if (maxdivide < point_to_max[j])
                {
                    maxindex = j;
                    maxdivide = point_to_max[j];
                }
            }
            for (int n = 0; n < numberofAtoms; n++)
            {
                double temp = points[n * dim
                 + i];
                points[n * dim
                 + i] = points[n * dim + maxindex];
                points[n * dim + maxindex] = temp;
            }
            double temp = valency[i];
            valency[i] = valency[maxindex];
            valency[maxindex] = temp;
            point_to_max[maxindex] = point_to_max[i];
            point_to_max[i] = 0.0d;
        }
    }

    /**
     * One position-Verlet step with unit mass and the gradient taken as minus the force: x_new =
     * 2x - x_old - grad*dt^2, for nspat atoms of nvar values each. Example: x = 1, x_old = 1, grad
     * = 2 and dt = 0.1 give 0.98.
     */
    static void verletStep(double[] xold,
                                   double[] x,
                                   double[] xnew,
                                   double[] gradE,
                                   double deltaT,
                                   int nspat,
                                   int nvar
    )
    {
        for (int n = 0; n < nspat; n++)
        {
            for (int i = 0; i < nvar; i++)
            {
                xnew[n * nvar + i] = 2.0 * x[n * nvar + i]
                                       - xold[n * nvar + i]
                                  - gradE[n * nvar + i] * deltaT * deltaT;
            }
        }
    }

    /**
     * Runs iterationCount Verlet steps on coordinates in place, using the gradient of energy as
     * the force. current holds the previous positions and starts equal to the present ones, so the
     * first step has no velocity and moves each value by -grad*dt^2. After every step, the first
     * three values of each atom are written to the molecule's atoms.
     */
    void relaxCoordinates(double[] coordinates,
                                  int iterationCount,
                                  double timeInterval
    )
    {
        double[] next,
                current;
        int dim = dimension;
        int count = coordinates.length;
        current = new double[count];
        next = new double[count];
        System.arraycopy(coordinates, 0, current, 0, count);
        for (int i = 0; i < iterationCount; i++)
        {
            verletStep(current, coordinates, next, gradient(coordinates),
                                           timeInterval, count /
                                           dim, dim);
            // Order matters here: the present positions must be saved as the previous ones before
            // next overwrites them, or the velocity term of the following step is lost.
            System.arraycopy(coordinates, 0, current, 0, count);
            System.arraycopy(next, 0, coordinates, 0, count);
            setAtomCoordinates(molecule, coordinates, dim);
        }
    }

    /**
     * Relaxes x in place with a fixed time step of 0.1. It then returns the first three values of
     * each atom as an N by 3 array, and x keeps the relaxed values.
     */
    double[][] optimizeCoordinates(double[] x,
                                            int iterationCount
    )
    {
        relaxCoordinates(x, iterationCount, 0.1);
        int dim = dimension;
        double[][] coordinates;
        coordinates = new double[molecule.getNodeCount()
         ][3];
        for (int atomIndex = 0; atomIndex < molecule.getNodeCount(); atomIndex++)
        {
            for (int i = 0; i < 3; i++)
            {
                coordinates[atomIndex][i] = x[atomIndex * dim + i];
            }
        }
        return coordinates;
    }

    /**
     * Copies values 0 to 2 of each atom block into that atom's position. Requires dim to be at
     * least 3 and x to be long enough for every node.
     */
    static void setAtomCoordinates(SelectionMolecule mol, double x[], int dim)
    {
        int natoms = mol.getNodeCount();
        for (int i = 0; i < natoms; i++)
        {
            mol.getAtom(i).setXYZ(x[i * dim], x[i * dim + 1], x[i * dim + 2]);
        }
    }

    /**
     * acos with the argument clamped to [-1,1], so rounding just past the range, such as
     * 1.0000000001, yields 0 instead of NaN.
     */
    public static double Mathacos(double a
    )
    {
        double abs1,
                pd;
        abs1 = Math.max(-1.0d,
                        Math.min(1.0d,
                                 a));
        pd = Math.acos(abs1);
        return pd;
    }

    /**
     * Atom-type codes and per-type parameter tables. Every array below is indexed by a type code
     * from the a_* constants, and GetType assigns those codes from atomic number, neighbors and
     * bond orders. DreidingEqn reads these tables for each energy term.
     */
    public static class DreidingParms
    {
        /**
         * Upper bound, exclusive, on the type codes whose rows PrintParams prints.
         */
        public static int     MaxAtomType =    57;
        public static int     a_H__       = 0;
        public static int     a_H_HB      = 1;
        public static int     a_H__b      = 2;
        public static int     a_B_3       = 3;
        public static int     a_B_2       = 4;
        public static int     a_C_3       = 5;
        public static int     a_C_R       = 6;
        public static int     a_C_2       = 7;
        public static int     a_C_1       = 8;
        public static int     a_N_3       = 9;
        public static int     a_N_R       = 10;
        public static int     a_N_2       = 11;
        public static int     a_N_1       = 12;
        public static int     a_O_3       = 13;
        public static int     a_O_R       = 14;
        public static int     a_O_2       = 15;
        public static int     a_O_1       = 16;
        public static int     a_F__       = 17;
        public static int     a_Al3       = 18;
        public static int     a_Si3       = 19;
        public static int     a_P_3       = 20;
        public static int     a_S_3       = 21;
        public static int     a_Cl_       = 22;
        public static int     a_Ga3       = 23;
        public static int     a_Ge3       = 24;
        public static int     a_As3       = 25;
        public static int     a_Se3       = 26;
        public static int     a_Br_       = 27;
        public static int     a_In3       = 28;
        public static int     a_Sn3       = 29;
        public static int     a_Sb3       = 30;
        public static int     a_Te3       = 31;
        public static int     a_I__       = 32;
        public static int     a_Na_       = 33;
        public static int     a_Ca_       = 34;
        public static int     a_Fe_       = 35;
        public static int     a_Zn_       = 36;
        public static int     a_C_R1      = 37;
        public static int     a_C_34      = 38;
        public static int     a_C_33      = 39;
        public static int     a_C_32      = 40;
        public static int     a_C_31      = 41;
        public static int     a_Li__      = 42;
        public static int     a_default   = 43;
        public static int     a_S_non     = 44;
        public static int     a_Al_non    = 45;
        public static int     a_Si_non    = 46;
        public static int     a_Ga_non    = 47;
        public static int     a_Ge_non    = 48;
        public static int     a_As_non    = 49;
        public static int     a_Se_non    = 50;
        public static int     a_In_non    = 51;
        public static int     a_Sn_non    = 52;
        public static int     a_Sb_non    = 53;
        public static int     a_Te_non    = 54;
        public static int     a_Fe_non    = 55;
        public static int     a_Zn_non    = 56;
        public static int     a_P_non     =   57;

        /**
         * Type labels, in code order, printed in debug tables and by PrintParams.
         */
        public static String  Type[] = {"H__", "H_HB", "H__b", "B_3", "B_2", "C_3", "C_R", "C_2", "C_1", "N_3",
                "N_R", "N_2", "N_1", "O_3", "O_R", "O_2", "O_1", "F__", "Al3", "Si3", "P_3", "S_3", "Cl_", "Ga3",
                "Ge3", "As3", "Se3", "Br_", "In3", "Sn3", "Sb3", "Te3", "I__", "Na_", "Ca_", "Fe_", "Zn_", "C_R1",
                "C_34", "C_33", "C_32", "C_31", "Li__", "default", "S_non", "a_Al_non", "a_Si_non", "a_Ga_non",
                "a_Ge_non", "a_As_non", "a_Se_non", "a_In_non", "a_Sn_non", "a_Sb_non", "a_Te_non", "a_Fe_non",
                "a_Zn_non", "a_P_non"};

        /**
         * Per-type hybridization code. Torsion reads it, branching on the sum for the two middle
         * atoms and on the value 2. OneCenterAngle reads it too, skipping code-2 centers that are
         * bonded to a transition metal.
         */
        public static int     Hybr[] = {1, 1, 1, 3, 2, 3, 2, 2, 1, 3, 2, 2, 1, 3, 2, 2, 1, 1, 3, 3, 3, 3, 1, 3, 3,
                3, 3, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1, 2, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

        /**
         * Per-type flag read by Torsion: when the middle atoms carry it, the 3O3O and 3O2 torsion
         * sets replace the plain ones.
         */
        public static boolean Ocol[] = {false, false, false, false, false, false, false, false, false, false, false,
                false, false, true, true, true, true, false, false, false, false, true, false, false, false, false,
                true, false, false, false, false, true, false, false, false, false, false, false, false, false, false,
                false, false, false, true, false, false, false, false, false, true, false, false, false, true, false,
                false, false};

        /**
         * Radii added pairwise, minus bond_delta, to give a bond's rest length. Example: C_3 with
         * H__ gives 0.77 + 0.33 - 0.01 = 1.09.
         */
        public static double  BondRadius[] = {0.33, 0.33, 0.51, 0.88, 0.79, 0.77, 0.7, 0.67, 0.602, 0.702, 0.65,
                0.615, 0.556, 0.66, 0.66, 0.56, 0.528, 0.611, 1.047, 0.937, 0.89, 1.04, 0.997, 1.21, 1.21, 1.21, 1.21,
                1.167, 1.39, 1.373, 1.432, 1.28, 1.36, 1.86, 1.94, 1.285, 1.33, 0.7, 0.77, 0.77, 0.77, 0.77, 1.1, 1.5,
                1.04, 1.047, 0.937, 1.21, 1.21, 1.21, 1.21, 1.39, 1.373, 1.432, 1.28, 1.285, 1.33, 0.89};

        /**
         * Cosine of each type's rest angle, used by AngleCosE; an entry of -1.0 selects its
         * linear-angle formula.
         */
        public static double  CosAngle[] = {-1.0, -1.0, 0.0, -0.333329702763402, -0.5, -0.333329702763402, -0.5,
                -0.5, -1.0, -0.287360519849712, -0.5, -0.5, -1.0, -0.250548973879778, -0.5, -0.5, -1.0, -1.0,
                -0.333329702763402, -0.333329702763402, -0.0575640269595672, -0.0366437087065559, -1.0,
                -0.333329702763402, -0.333329702763402, -0.0366437087065559, -0.0104717841162455, -1.0,
                -0.333329702763402, -0.333329702763402, -0.0279216387235686, -0.00523596383141964, -1.0, 0.0, 0.0,
                0.0, -0.333329702763402, -0.5, -0.333329702763402, -0.333329702763402, -0.333329702763402,
                -0.333329702763402, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0,
                -1.0, -1.0, -1.0};

        /**
         * Rest angle of each type in radians, used by AngleE. The Angle table below holds the same
         * angles in degrees for PrintParams.
         */
        public static double  AngleInRadian[] = {3.14159265, 3.14159265, 1.57079633, 1.91062939, 2.0943951,
                1.91062939, 2.0943951, 2.0943951, 3.14159265, 1.86226631, 2.0943951, 2.0943951, 3.14159265, 1.8240436,
                2.0943951, 2.0943951, 3.14159265, 3.14159265, 1.91062939, 1.91062939, 1.62839219, 1.60744824,
                3.14159265, 1.91062939, 1.91062939, 1.60744824, 1.5812683, 3.14159265, 1.91062939, 1.91062939,
                1.59872159, 1.57603231, 3.14159265, 1.57079633, 1.57079633, 1.57079633, 1.91062939, 2.0943951,
                1.91062939, 1.91062939, 1.91062939, 1.91062939, 3.14159265, 3.14159265, 3.14159265, 3.14159265,
                3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265,
                3.14159265, 3.14159265, 3.14159265, 3.14159265};

        public static double  Angle[] = {180.0, 180.0, 90.0, 109.471, 120.0, 109.471, 120.0, 120.0, 180.0, 106.7,
                120.0, 120.0, 180.0, 104.51, 120.0, 120.0, 180.0, 180.0, 109.471, 109.471, 93.3, 92.1, 180.0, 109.471,
                109.471, 92.1, 90.6, 180.0, 109.471, 109.471, 91.6, 90.3, 180.0, 90.0, 90.0, 90.0, 109.471, 120.0,
                109.471, 109.471, 109.471, 109.471, 180.0, 180.0, 180.0, 180.0, 180.0, 180.0, 180.0, 180.0, 180.0,
                180.0, 180.0, 180.0, 180.0, 180.0, 180.0, 180.0};

        /**
         * vdWR0, vdWKhi0 and vdWD0 give each type's van der Waals distance, shape factor and well
         * depth. vDW and vDWexp read them and mix two types when they differ.
         */
        public static double  vdWR0[] = {3.195, 3.195, 3.195, 4.02, 4.02, 3.8983, 3.8983, 3.8983, 3.8983, 3.6621,
                3.6621, 3.6621, 3.6621, 3.4046, 3.4046, 3.4046, 3.4046, 3.472, 4.39, 4.27, 4.15, 4.03, 3.9503, 4.39,
                4.27, 4.15, 4.03, 3.95, 4.59, 4.47, 4.35, 4.23, 4.15, 3.144, 3.472, 4.54, 4.54, 4.23, 4.237, 4.1524,
                4.0677, 3.983, 3.195, 4.0, 4.03, 4.39, 4.27, 4.39, 4.27, 4.15, 4.03, 4.59, 4.47, 4.35, 4.23, 4.54,
                4.54, 4.15};

        public static double  vdWKhi0[] = {12.382, 12.0, 12.382, 14.23, 14.23, 14.034, 14.034, 14.034, 14.034,
                13.843, 13.843, 13.843, 13.843, 13.483, 13.483, 13.483, 13.483, 14.444, 12.0, 12.0, 12.0, 12.0,
                13.861, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 14.034,
                12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0, 12.0,
                12.0, 12.0, 12.0};

        public static double  vdWD0[] = {0.0152, 0.0001, 0.0152, 0.095, 0.095, 0.0951, 0.0951, 0.0951, 0.0951,
                0.0774, 0.0774, 0.0774, 0.0774, 0.0957, 0.0957, 0.0957, 0.0957, 0.0725, 0.31, 0.31, 0.32, 0.344,
                0.2833, 0.4, 0.4, 0.41, 0.43, 0.37, 0.55, 0.55, 0.55, 0.57, 0.51, 0.5, 0.05, 0.055, 0.055, 0.1356,
                0.3016, 0.25, 0.1984, 0.1984, 0.0152, 0.055, 0.344, 0.31, 0.31, 0.4, 0.4, 0.41, 0.43, 0.55, 0.55, 0.55,
                0.57, 0.055, 0.055, 0.32};

        /**
         * Torsion parameter sets: V is the barrier, N the periodicity and Psi_rad the phase in
         * radians, which is what Torsion reads. The degree values sit alongside them.
         */
        public static double  Tors33V            =   2.00d;
        public static int     Tors33N            =   3;
        public static double  Tors33Psi          = 180.00d;
        public static double  Tors33Psi_rad      = 3.141592653589793d;
        public static double  Tors23V            =   1.00d;
        public static int     Tors23N            =   6;
        public static double  Tors23Psi          =   0.00d;
        public static double  Tors23Psi_rad      =   0.00d;
        public static double  Tors22V            =  45.00d;
        public static int     Tors22N            =   2;
        public static double  Tors22Psi          = 180.00d;
        public static double  Tors22Psi_rad      = 3.141592653589793d;
        public static double  Tors22resV         =  25.00d;
        public static int     Tors22resN         =   2;
        public static double  Tors22resPsi       = 180.00d;
        public static double  Tors22resPsi_rad   = 3.141592653589793d;
        public static double  Tors22sinV         =   5.00d;
        public static int     Tors22sinN         =   2;
        public static double  Tors22sinPsi       = 180.00d;
        public static double  Tors22sinPsi_rad   = 3.141592653589793d;
        public static double  Tors22sinArV       =  10.00d;
        public static int     Tors22sinArN       =   2;
        public static double  Tors22sinArPsi     = 180.00d;
        public static double  Tors22sinArPsi_rad = 3.141592653589793d;
        public static double  Tors11V            =   0.00d;
        public static int     Tors11N            =   0;
        public static double  Tors11Psi          =   0.00d;
        public static double  Tors11Psi_rad      =   0.00d;
        public static double  Tors3O3OV          =   2.00d;
        public static int     Tors3O3ON          =   2;
        public static double  Tors3O3OPsi        =  90.00d;
        public static double  Tors3O3OPsi_rad    = 1.5707963267948966d;
        public static double  Tors3O2V           =   2.00d;
        public static int     Tors3O2N           =   2;
        public static double  Tors3O2Psi         = 180.00d;
        public static double  Tors3O2Psi_rad     = 3.141592653589793d;
        public static double  Tors332V           =   1.00d;
        public static int     Tors332N           =   3;
        public static double  Tors332Psi         = 180.00d;
        public static double  Tors332Psi_rad     = 3.141592653589793d;
        /**
         * defaultscale multiplies the bond force constant and the torsion barrier whenever an
         * involved atom has type a_default. defaultAngleScale does the same for the angle
         * constant.
         */
        public static double  defaultscale       =   0.30d;
        public static double  defaultAngleScale  =   0.10d;
        /**
         * bond_delta is subtracted from the radius sum in both Bond methods. bond_K is scaled by
         * half the bond order, so order 2 gives 700 and order 4 gives 1400.
         */
        public static double  bond_delta         =   0.01d;
        public static double  bond_K             = 700.0d;
        public static double  bond_D             = 70.0d;
        /**
         * angle_K is the angle force constant in AngleE and AngleCosE. invK, invC and invCcosPsi0
         * feed Inversion, and HydDhb and HydRhb are the well depth and distance in Hbond.
         */
        public static double  angle_K            = 100.0d;
        public static double  invK               = 40.0d;
        public static double  invPsi0            = 0.0D;
        public static double  invC               = 59.9935d;
        public static double  invCPsi0           = 54.74d;
        public static double  invCcosPsi0        = 0.57728770d;
        public static double  HydDhb             = 9.50d;
        public static double  HydRhb             = 2.75d;

        /**
         * Counts the entries of the neighbor list di whose atomic number in src equals atnum.
         */
        public static int NeighAt(int di[], int src[],
                                      int atnum)
        {
            int nn = 0;
            for (int i = 0; i < di.length; i++)
            {
                if (src[di[i]] == atnum)
                    nn++;
            }
            return nn;
        }

        /**
         * Derives a hybridization code from one atom's bond-order list. Exactly two entries, both
         * equal to 4, give 1. Otherwise the first entry equal to 6, 4 or 3 decides the code (1, 2
         * or 4), and a list with none of them gives 3. Examples: {1,1,3} gives 4, {4,4} gives 1
         * and {1,1,1,1} gives 3.
         */
        public static int GetHybr(int bo[])
        {
            if (bo.length == 2)
                if ((bo[0] == 4) && (bo[1] == 4))
                    return 1;
            int retvalue = 3;
            for (int i = 0, _len = bo.length; i < _len; i++)
            {
                if (bo[i] == 6)
                    return 1;
                if (bo[i] == 4)
                    return 2;
                if (bo[i] == 3)
                    return 4;
            }
            return retvalue;
        }

        /**
         * Chooses higher when the neighbor count d reaches diff, and lower otherwise. Example:
         * silicon with five neighbors and diff 5 gets a_Si_non.
         */
        public static int setAtTyp(int lower,
                                       int higher,
                                       int d,
                                       int diff
        )
        {
            if (d >= diff)
                return higher;
            else
                return lower;
        }

        /**
         * Assigns one atom's type code by atomic number, refined by the neighbor list dd[i] and
         * the bond-order list bo[i]. GetHybr is rerun on bo[i] for each test, and a later matching
         * test overwrites an earlier one. Atomic numbers missing from the switch, and cases where
         * no test matches, keep a_default.
         */
        public static int GetType(int a[],
                                      int dd[][],
                                      int bo[][],
                                      int i
        )
        {
            int atnum;
            int l[];
            int nh;
            int dv;
            int atom_order[];
            int ret_value;
            int diff;
            ret_value = DreidingParms.a_default;
            atnum = a[i];
            l = dd[i];
            atom_order = bo[i];

            switch (atnum)
            {
                case 1:
                    nh = 0;
                    ret_value = a_H__;
                    // Hydrogen becomes H__b when exactly two neighbors are boron. The following
                    // checks then switch it to H_HB when exactly one neighbor is nitrogen, oxygen,
                    // fluorine, sulfur or chlorine, overriding H__b. An H_HB atom therefore always
                    // has at least one neighbor.
                    nh = NeighAt(l, a, 5);

                    if (nh == 2)
                        ret_value = a_H__b;

                    nh = NeighAt(l, a, 7);
                    if (nh == 1)
                        ret_value = a_H_HB;

                    nh = NeighAt(l, a, 8);
                    if (nh == 1)
                        ret_value = a_H_HB;
                    nh = NeighAt(l, a, 9);
                    if (nh == 1)
                        ret_value = a_H_HB;
                    nh = NeighAt(l, a, 16);
                    if (nh == 1)
                        ret_value = a_H_HB;
                    nh = NeighAt(l, a, 17);
                    if (nh == 1)
                        ret_value = a_H_HB;
                    break;
                case 3:
                    ret_value = a_Li__;
                    break;
                case 5:
                    // Boron: code 3 gives B_3, and codes 2 and 4 give B_2. Code 1 leaves
                    // a_default.
                    if (GetHybr(atom_order) == 3)
                        ret_value = a_B_3;
                    if (GetHybr(atom_order) == 2)
                        ret_value = a_B_2;
                    if (GetHybr(atom_order) == 4)
                        ret_value = a_B_2;
                    break;
                case 6:
                    ret_value = a_C_3;

                    // Carbon with code 3 is typed by neighbor count: 4, 3, 2, 1 and 0 neighbors
                    // give C_3, C_31, C_32, C_33 and C_34.
                    if (GetHybr(atom_order) == 3)
                    {

                        if (l.length == 4)
                            ret_value = a_C_3;
                        if (l.length == 3)
                            ret_value = a_C_31;
                        if (l.length == 2)
                            ret_value = a_C_32;
                        if (l.length == 1)
                            ret_value = a_C_33;
                        if (l.length == 0)
                            ret_value = a_C_34;

                    }

                    if (GetHybr(atom_order) == 2)
                        ret_value = a_C_2;
                    // Code 4 gives C_R, refined to C_R1 when the atom has exactly two neighbors.
                    if (GetHybr(atom_order) == 4)
                    {
                        ret_value = a_C_R;

                        if (l.length == 2)
                            ret_value = a_C_R1;
                    }
                    if (GetHybr(atom_order) == 1)
                        ret_value = a_C_1;
                    break;

                case 7:
                    if (GetHybr(atom_order) == 4)
                        ret_value = a_N_R;
                    if (GetHybr(atom_order) == 1)
                        ret_value = a_N_1;

                    // Nitrogen with code 3 starts as N_3. It becomes N_2 when it has fewer than
                    // four neighbors and any neighbor's own bond orders give code 2 or 4.
                    if (GetHybr(atom_order) == 3)
                    {
                        ret_value = a_N_3;
                        if (l.length < 4)
                        {
                            for (int j = 0; j < l.length; j++)
                            {
                                if (GetHybr(bo[l[j]]) == 2)
                                    ret_value = a_N_2;

                                if (GetHybr(bo[l[j]]) == 4)
                                    ret_value = a_N_2;

                            }
                        }
                    }
                    if (GetHybr(atom_order) == 2)
                        ret_value = a_N_2;
                    break;
                case 8:
                    if (GetHybr(atom_order) == 4)
                        ret_value = a_O_R;
                    if (GetHybr(atom_order) == 1)
                        ret_value = a_O_1;
                    // Oxygen follows the same pattern as nitrogen, with a limit of fewer than
                    // three neighbors.
                    if (GetHybr(atom_order) == 3)
                    {
                        ret_value = a_O_3;
                        if (l.length < 3)
                            for (int j = 0; j < l.length; j++)
                            {
                                if (GetHybr(bo[l[j]]) == 2)
                                    ret_value = a_O_2;

                                if (GetHybr(bo[l[j]]) == 4)
                                    ret_value = a_O_2;

                            }
                    }
                    if (GetHybr(atom_order) == 2)
                        ret_value = a_O_2;
                    break;
                case 9:
                    ret_value = a_F__;
                    break;
                case 11:
                    ret_value = a_Na_;
                    break;
                case 13:
                    // Heavier elements take their _non variant once the neighbor count reaches the
                    // threshold diff: 5 here, and 4 for some elements below.
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_Al3,
                                             a_Al_non,
                                             dv, diff);
                    break;

                case 14:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_Si3,
                                             a_Si_non,
                                             dv, diff);
                    break;

                case 15:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_P_3,
                                             a_P_non,
                                             dv, diff);
                    break;

                case 16:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_S_3,
                                             a_S_non,
                                             dv, diff);
                    break;

                case 17:
                    ret_value = a_Cl_;
                    break;

                case 20:
                    ret_value = a_Ca_;
                    break;

                case 26:
                    diff = 4;
                    dv = l.length;
                    ret_value = setAtTyp(a_Fe_,
                                             a_Fe_non,
                                             dv, diff);
                    break;

                case 30:
                    diff = 4;
                    dv = l.length;
                    ret_value = setAtTyp(a_Zn_,
                                             a_Zn_non,
                                             dv, diff);
                    break;

                case 31:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_Ga3,
                                             a_Ga_non,
                                             dv, diff);
                    break;

                case 32:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_Ge3,
                                             a_Ge_non,
                                             dv, diff);
                    break;

                case 33:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_As3,
                                             a_As_non,
                                             dv, diff);
                    break;

                case 34:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_Se3,
                                             a_Se_non,
                                             dv, diff);
                    break;

                case 35:
                    ret_value = a_Br_;
                    break;

                case 49:
                    diff = 5;
                    dv = l.length;
                    ret_value = setAtTyp(a_In3,
                                             a_In_non,
                                             dv, diff);
                    break;

                case 50:
                    diff = 4;
                    dv = l.length;
                    ret_value = setAtTyp(a_Sn3,
                                             a_Sn_non,
                                             dv, diff);
                    break;

                case 51:
                    diff = 4;
                    dv = l.length;
                    ret_value = setAtTyp(a_Sb3,
                                             a_Sb_non,
                                             dv, diff);
                    break;

                case 52:
                    diff = 4;
                    dv = l.length;
                    ret_value = setAtTyp(a_Te3,
                                             a_Te_non,
                                             dv, diff);
                    break;

                case 53:
                    ret_value = a_I__;
                    break;

                default:
                    break;
            }
            return ret_value;
        }

        /**
         * Types every atom with GetType. The three arrays must be parallel, with one entry per
         * atom.
         */
        public static int[] GetTypes(
            int a[],
            int dd[][],
            int bo[][]
        )
        {
            int[] retval;
            int nn;
            nn = a.length;
            retval = new int[nn
                ];
            for (int i = 0; i < nn; i++)
            {
                retval[i] = GetType(a, dd, bo, i);
            }
            return retval;
        }

        /**
         * Prints one row per type code below MaxAtomType to standard output. Each number is
         * formatted and clip0 blanks its padding zeros. A space is added when the clipped string
         * has a given length, so the column bars line up.
         */
        public static void PrintParams()
        {
            DecimalFormat df3 = new DecimalFormat("000.000");
            DecimalFormat df = new DecimalFormat("0.000");

            System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|");

            System.out.println("------------------------------------------------");

            for (int ii = 0; ii < MaxAtomType; ii++)
            {
                System.out.println(
                                      clip0(df3.format((double) ii)) + "|"
                                       + Type[ii]
                                       + ((Type[ii].length() == 3) ? " |" : "|")
                                       + clip0(df.format(BondRadius[ii]))
                                       + ((clip0(df.format(BondRadius[ii])).length() == 5) ? " |" : "|")
                                       + clip0(df.format(Angle[ii]))
                                       + ((clip0(df.format(Angle[ii])).length() == 6) ? " |" : "|")
                                       + clip0(df.format(vdWR0[ii]))
                                       + ((clip0(df.format(vdWR0[ii])).length() == 6) ? " |" : "|")
                                       + clip0(df.format(vdWD0[ii]))
                                       + "| ");
            }
        }

        /**
         * Blanks leading zeros and trailing fractional zeros (and a bare
         * trailing decimal point) of a formatted number.
         */
        public static String clip0(String r)
        {
            String frc = r;
            if (frc.length() > 0)
            {
                char[] st = frc.toCharArray();
                int i = 0;
                boolean zeros = true;
                while (zeros)
                {
                    if (i >= st.length)
                    {
                        zeros = false;
                        continue;
                    }
                    // A zero directly before the decimal point is kept, so 000.000 keeps one 0 in
                    // front of the point; the scan stops at the first non-zero character.
                    if (st[i] == '0')
                    {
                        if ((i < st.length - 1) && (st[i + 1] != '.'))
                        {
                            st[i] = ' ';
                        }
                    }
                    else
                        zeros = false;
                    i += 1;
                }
                // Looks for a decimal point; trailing zeros are blanked only when one exists, so
                // an integer string keeps its final zeros.
                int isNumber = 0;
                i = 0;
                while ((i < st.length) && (isNumber == 0))
                {
                    isNumber |= st[i] == '.' ? 1 : 0;
                    i++;
                }
                // The trailing scan runs from the end, blanks zeros and then a bare point, and
                // never looks at index 0. Example: 002.500 becomes two spaces, 2.5 and two spaces,
                // and 000.000 becomes two spaces, 0 and four spaces.
                if (isNumber != 0)
                {
                    i = st.length - 1;
                    zeros = true;
                    while (zeros)
                    {
                        if (i <= 0)
                        {
                            zeros = false;
                        }
                        else if (st[i] == '0')
                        {
                            st[i] = ' ';
                        }
                        else
                        {
                            if (st[i] == '.')
                            {
                                st[i] = ' ';
                            }
                            zeros = false;
                        }
                        i -= 1;
                    }
                }
                String back;
                back = String.valueOf(st);
                return back;
            }
            else
            {
                return frc;
            }
        }
    }

    /**
     * Evaluates a force-field energy for a MolCT and, on request, its analytic derivatives per
     * atom. Coordinates are not stored here: each read writes atom indices into the molecule's
     * index scratch, calls askLocalCoordinates and reads the local coordinate scratch. The bond,
     * angle, torsion and inversion terms read the stored bondVectors and normalizedBondVectors
     * instead of coordinates. getEnergyComponents must therefore refresh those vectors first.
     */
    public static class Dreiding
    {
        /**
         * The molecule and the arrays taken from it in the constructor. getCoords writes indices
         * into coordAtomIndices and reads the results from localCoordScratch after
         * askLocalCoordinates.
         */
        MolCT mol               = null;
        int[] coordAtomIndices  = null;
        int[] types             = null;
        int[][] ctab            = null;
        int[] bAtom1            = null;
        int[] bAtom2            = null;
        int[] bondOrders        = null;
        int[][] bOrderList      = null;
        int[][] bondList        = null;
        int[] atomNumbers       = null;
        double[][]
            localCoordScratch = null;
        /**
         * bondVectors[b] holds atom1 minus atom2 of bond b in entries 0 to 2 and the bond length
         * in entry 3. normalizedBondVectors[b] has the same direction at unit length.
         */
        double[][]
            bondVectors       = null;
        double[][]
            normalizedBondVectors
            = null;
        /**
         * Scratch vectors, claimed in order through scratchIndex, which each term method resets to
         * 0; maxTemp is how many exist. Rows of tmpVectors2 have a fourth slot for the length that
         * getBondLength writes.
         */
        double[][] tmpVectors   = null;
        double[][] tmpVectors2  = null;
        /**
         * Two-slot result buffer shared by the term equations: [0] is the energy and [1] the
         * derivative. Each term uses it before the next call overwrites it.
         */
        double[] energyScratch  = null;
        /**
         * Half-width of the band around 0 that ifzero treats as zero.
         */
        double zeroTolerance    = 1.0e-6;

        int maxTemp             = 10;
        int scratchIndex;
        /**
         * Per-atom x, y and z derivatives that term methods add into when derivatesRequested is
         * set. They are zeroed at the start of a full evaluation.
         */
        double[][] derivatives  = null;
        /**
         * Set by getEnergy: cosForAngle picks AngleCosE over AngleE, expForVdW picks vDWexp over
         * vDW, and derivatesRequested turns on derivative accumulation.
         */
        boolean cosForAngle     = false;
        boolean expForVdW       = false;
        boolean derivatesRequested = false;
        boolean disableHBond    = false;
        debugPrintout debug     = null;
        /**
         * allBits is the pair table that Neighbor builds on first use. corrupted is set when a
         * full evaluation yields a term that U.isDoubleOK rejects.
         */
        BitSet[] allBits        = null;
        boolean corrupted       = false;

        /**
         * The getters return the live field arrays, so callers see, and can change, the state that
         * later evaluations use.
         */
        public double[][] getDeriv()
        {
            return derivatives;
        }
        public int[] getTypes()
        {
            return types;
        }
        public int[][] getCTab()
        {
            return ctab;
        }
        public int[] getBAtom1()
        {
            return bAtom1;
        }
        public int[] getBAtom2()
        {
            return bAtom2;
        }
        public int[][] getBList()
        {
            return bondList;
        }
        public int[][] getBOList()
        {
            return bOrderList;
        }
        public int[] getBondOrders()
        {
            return bondOrders;
        }
        public int[] getAnum()
        {
            return atomNumbers;
        }
        public MolCT getMol()
        {
            return mol;
        }

        /**
         * With structureOnly, builds a new Molecule from the stored atomic numbers and from
         * coordinates fetched one atom at a time. It then adds one bond per bAtom1/bAtom2 pair.
         * Bonds look atoms up by index, which relies on atom i being added i-th. Otherwise
         * myMolecule.constructMolecule builds the result from the MolCT.
         */
        public Molecule getTopologyMol(boolean structureOnly)
        {
            Molecule retval = null;

            if (structureOnly)
            {
                int atoms = ctab.length;
                retval = new Molecule();

                for (int i = 0; i < atoms; i++)
                {
                    MolAtom atom = new MolAtom(atomNumbers[i]);
                    coordAtomIndices[0] = i;
                    mol.askLocalCoordinates(1);
                    atom.setXYZ(
                                localCoordScratch[0][0],
                                localCoordScratch[0][1],
                                localCoordScratch[0][2]
                                              );
                    retval.add(atom);
                }

                for (int i = 0; i < bAtom1.length; i++)
                {
                    retval.add(
                                  new MolBond(
                                               retval.getAtom(bAtom1[i]),
                                               retval.getAtom(bAtom2[i])
                        )
                        );

                }

            }
            else
            {
                retval = myMolecule.constructMolecule(getMol());
            }
            return retval;
        }

        /**
         * Takes the molecule's connection tables and scratch arrays, sizes the per-bond vectors by
         * bond count and the derivatives by atom count, and types every atom once. Types are not
         * recomputed later, so a change in bonding needs a new instance. It also resets the shared
         * static dodebug from this printer.
         */
        public Dreiding(MolCT mol, debugPrintout d)
        {
            this.debug = d;
            dodebug = ((debug != null) && (debug.getWillPrint()));
            if (dodebug)
            { this.debug.println("Dreiding initialization."); }
            this.mol            = mol;
            ctab                = this.mol.getCtab();
            bAtom1              = this.mol.getBAtom1();
            bAtom2              = this.mol.getBAtom2();
            bondOrders          = this.mol.getBondOrders();
            bOrderList          = this.mol.getBOlist();
            bondList            = this.mol.getBList();
            atomNumbers         = this.mol.getAtomNumbers();
            coordAtomIndices    = this.mol.getAtomNumberScratch();
            localCoordScratch   = this.mol.getAtomLocalCoordinateScratch();
            bondVectors         = new double[bAtom1.length][4];
            normalizedBondVectors = new double[bAtom1.length][3];
            tmpVectors          = new double[maxTemp][3];
            tmpVectors2         = new double[maxTemp][4];
            energyScratch       = new double[2];
            derivatives         = new double[atomNumbers.length
                ][3];
            types               = DreidingParms.GetTypes(
                                      atomNumbers,
                                      ctab,
                                      bOrderList
                                                        );

            if (dodebug)
            {
                debug.println("Atomic numbers ");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("#");
                debug.TprintBC("anum");
                debug.TprintBC("Type");
                debug.TprintBC("Types");
                debug.TprintBC("Hybr");

                for (int aNum = 0; aNum < atomNumbers.length; aNum++)
                {
                    debug.Trow();
                    debug.TprintBC("" + aNum);
                    debug.Tprint("" + atomNumbers[aNum]);

                    debug.Tprint("" + DreidingParms.Type[types[aNum]]);
                    debug.Tprint("" + types[aNum]);

                    debug.Tprint("" + DreidingParms.Hybr[types[aNum]]);

                }

                debug.Tstop();
            }
        }

        /**
         * Requests coordinates for up to four atoms. The indices go to the index scratch, and
         * askLocalCoordinates is told how many to read. The padding zeros of the shorter overloads
         * therefore lie beyond the count passed.
         */
        public void getCoords(int i1, int i2, int i3, int i4,
                              int atomsInScratch
        )
        {
            coordAtomIndices[0] = i1;
            coordAtomIndices[1] = i2;
            coordAtomIndices[2] = i3;
            coordAtomIndices[3] = i4;
            mol.askLocalCoordinates(atomsInScratch);

        }

        public void getCoords(int i1,
                              int i2,
                              int i3,
                              int i4
        )
        {
            getCoords(i1, i2, i3, i4, 4);
        }

        public void getCoords(int i1,
                              int i2,
                              int i3
        )
        {
            getCoords(i1, i2, i3, 0, 3);
        }

        public void getCoords(int i1,
                              int i2
        )
        {
            getCoords(i1, i2, 0, 0, 2);
        }

        /**
         * Rest length from the two type radii, as computed by DreidingEqn.Bond(t1, t2).
         */
        public double getDesiredBondLength(int i1,
                                           int i2
        )
        {
            double retval = DreidingEqn.Bond(types[i1], types[i2]);
            return retval;
        }

        /**
         * Works on exactly three components, whatever the array length. s and r may be the same
         * array, since each index is read before it is written.
         */
        public static void mul(double[] s, double a, double[] r)
        {
            for (int i = 0, _len = 3; i < _len; i++)
            {
                r[i] = s[i] * a;
            }
        }

        public static void add(double[] s1, double[] s2, double[] r)
        {
            for (int i = 0, _len = 3; i < _len; i++)
            {
                r[i] = s1[i] + s2[i];
            }
        }

        /**
         * Writes the vector from i2 to i1, that is i1 minus i2, into ret[0..2] and its length into
         * ret[3], so ret needs four slots. It overwrites coordinate scratch rows 0 and 1.
         */
        public void getBondLength(int i1,
                                  int i2,
                                  double[] ret
        )
        {
            getCoords(i1, i2);

            ret[0] = (localCoordScratch[0][0] -
                          localCoordScratch[1][0]);
            ret[1] = (localCoordScratch[0][1] -
                          localCoordScratch[1][1]);
            ret[2] = (localCoordScratch[0][2] -
                          localCoordScratch[1][2]);
            ret[3] = Math.sqrt(ret[0] * ret[0] +
                                   ret[1] * ret[1] +
                                   ret[2] * ret[2]);
        }

        /**
         * Dot product over the first three components only.
         */
        public static double getScalar(double[] v1, double[] v2)
        {
            double retval = v1[0] * v2[0] +
                v1[1] * v2[1] +
                v1[2] * v2[2];
            return retval;
        }

        /**
         * Cross product u x v into ret. ret must not be u or v, because later lines read
         * components that earlier lines have already overwritten.
         */
        public static void getVector(double[] u, double[] v, double[] ret)
        {
            ret[0] = u[1] * v[2] - u[2] * v[1];
            ret[1] = u[2] * v[0] - u[0] * v[2];
            ret[2] = u[0] * v[1] - u[1] * v[0];
        }

        /**
         * Divides by the length computed over all of s's entries but writes only three entries
         * into d. A zero vector gives NaN components.
         */
        public static void Normalize(double[] s, double[] d)
        {
            int vl = s.length;
            double nf = 0.0d;
            for (int i = 0; i < vl; i++)
            {
                nf += s[i] * s[i];
            }
            mul(s, 1.0 / Math.sqrt(nf), d);
        }

        public void CpVec(double[] s, double[] d)
        {
            for (int i = 0; i < s.length; i++)
            {
                d[i] = s[i];
            }
        }

        /**
         * True for atomic numbers 21-30, 39-48, 71-80, 103-112, 57-70 and 89-102.
         */
        public boolean ifTransitionMetal(int atom)
        {
            int anum = atomNumbers[atom];
            if ((anum >= 21) && (anum <= 30))
            {
                return true;
            }
            else if ((anum >= 39) && (anum <= 48))
            {
                return true;
            }
            else if ((anum >= 71) && (anum <= 80))
            {
                return true;
            }
            else if ((anum >= 103) && (anum <= 112))
            {
                return true;
            }
            else if ((anum >= 57) && (anum <= 70))
            {
                return true;
            }
            else if ((anum >= 89) && (anum <= 102))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Cosine between two stored unit bond vectors, each optionally reversed, so the caller can
         * make both point away from a shared atom. Valid only after the bond vectors have been
         * refreshed.
         */
        public double getCosAngle(int u, int v, boolean uflip,
                                  boolean vflip)
        {

            double retval = 0.0d;
            CpVec(normalizedBondVectors[u], tmpVectors[0]);
            CpVec(normalizedBondVectors[v], tmpVectors[1]);

            if (uflip)
                mul(tmpVectors[0], -1.0, tmpVectors[0]);
            if (vflip)
                mul(tmpVectors[1], -1.0, tmpVectors[1]);

            retval = getScalar(tmpVectors[0], tmpVectors[1]);
            return retval;
        }

        /**
         * Cosine of the angle at o from freshly fetched coordinates: the dot product of u-o and
         * v-o divided by both lengths, so a zero length divides by zero.
         */
        public double getCosAngle(int u, int o, int v)
        {
            double retval = 0.0d;

            getBondLength(u, o, tmpVectors2[0]);
            getBondLength(v, o, tmpVectors2[1]);

            retval = getScalar(tmpVectors2[0],
                                   tmpVectors2[1]) / (tmpVectors2[0][3] *
                                                          tmpVectors2[1][3]);

            return retval;
        }

        /**
         * Dihedral angle in radians, from 0 to pi, built from three stored bond unit vectors taken
         * in chain order, each optionally reversed. The plane normals are the cross products of
         * the first and third vectors with the middle one. Their dot product, divided by the
         * product of the two bond-angle sines, is the cosine, which is clamped before acos. The
         * sense of rotation is not returned.
         */
        public double getDihed(int i,
                               int j,
                               int k,
                               boolean iflip,
                               boolean jflip,
                               boolean kflip

        )
        {
            double alpha;
            double abc,
                bcd;
            double abc_sin;
            double bcd_sin;
            double[] normal_u;
            double[] normal_w;

            normal_u = new double[3];
            normal_w = new double[3];

            CpVec(normalizedBondVectors[i], tmpVectors[0]);
            CpVec(normalizedBondVectors[j], tmpVectors[1]);
            CpVec(normalizedBondVectors[k], tmpVectors[2]);

            if (iflip)
                mul(tmpVectors[0], -1.0, tmpVectors[0]);
            if (jflip)
                mul(tmpVectors[1], -1.0, tmpVectors[1]);
            if (kflip)
                mul(tmpVectors[2], -1.0, tmpVectors[2]);

            abc = getScalar(tmpVectors[0], tmpVectors[1]);

            bcd = -1.0 * getScalar(tmpVectors[2], tmpVectors[1]);

            abc_sin = Math.sqrt(1.0 - abc * abc);
            bcd_sin = Math.sqrt(1.0 - bcd * bcd);

            getVector(tmpVectors[0], tmpVectors[1], normal_u);
            getVector(tmpVectors[2], tmpVectors[1], normal_w);

            alpha = Math.acos(
                                 Math.min(
                                     1.0,
                                     Math.max(-1.0,
                                              getScalar(normal_u, normal_w) /
                                                  (abc_sin * bcd_sin))
                                         )
                );

            if (dodebug)
            {
                debug.println("bi,bj,bk " + i + " " + j + " " + k + "  " +
                              "TORSION:" + Math.toDegrees(alpha));
            }

            return alpha;

        }

        /**
         * Out-of-plane term for three bonds u, v and w on one center atom. After orienting all
         * three away from the center, it measures how far w leaves the u-v plane and passes the
         * cosine and sine of that angle to DreidingEqn.Inversion. It returns the energy. With
         * derivatives on, it adds one third of the gradient to the four atoms, matching the
         * averaging in OneCenterInversion.
         */
        public double getInversionAngle(int u,
                                        int v,
                                        int w,
                                        int inv_index
        )
        {
            double c2w;
            double uv_cos,
                uv_sin;
            double inv_sin,
                inv_cos;
            double inversionAngle;
            double tmplt;
            int iu,
                is,
                iv,
                iw;
            double[] normal_u;
            double[] normal_v;
            double[] normal_w;
            double[] normal_n;
            double[] normal_s;
            double[] jik_sum;
            double[] sjk_sum;
            double[] ret;
            ret = energyScratch;

            // Scratch claims in this method run from index 0 up to 8 when derivatives are
            // requested, within the maxTemp of 10.
            scratchIndex = 0;
            normal_u = tmpVectors[scratchIndex];
            scratchIndex++;
            normal_v = tmpVectors[scratchIndex];
            scratchIndex++;
            normal_w = tmpVectors[scratchIndex];
            CpVec(normalizedBondVectors[u], normal_u);
            CpVec(normalizedBondVectors[v], normal_v);
            CpVec(normalizedBondVectors[w], normal_w);
            is = 0;
            iw = 0;
            iv = 0;
            iu = 0;
            // orient u and v so that both point away from the shared center atom
            if (bAtom1[u] == bAtom1[v])
            {
                mul(normal_u, -1.0, normal_u);
                mul(normal_v, -1.0, normal_v);
                is = bAtom1[u];
                iv = bAtom2[v];
                iu = bAtom2[u];
            }

            if (bAtom1[u] == bAtom2[v])
            {
                mul(normal_u, -1.0, normal_u);
                is = bAtom1[u];
                iv = bAtom1[v];
                iu = bAtom2[u];
            }
            if (bAtom2[u] == bAtom1[v])
            {
                mul(normal_v, -1.0, normal_v);
                is = bAtom2[u];
                iv = bAtom2[v];
                iu = bAtom1[u];
            }
            if (bAtom2[u] == bAtom2[v])
            {
                is = bAtom2[u];
                iv = bAtom1[v];
                iu = bAtom1[u];
            }
            // w is oriented the same way: it is reversed when the center is its first atom, since
            // a bond vector runs from its second atom toward its first.
            if (bAtom2[w] == is)
                iw = bAtom1[w];
            if (bAtom1[w] == is)
            {
                mul(normal_w, -1.0, normal_w);
                iw = bAtom2[w];
            }
            if (dodebug)
            {
                debug.println("u: " + is + " ->" + iu);
                debug.println("w: " + is + " ->" + iw);
                debug.println("v: " + is + " ->" + iv);
                debug.println("Atom numbers  : " + iu + ", " + is + ", " +
                              iv + ", " + iw);
                debug.println("Bond numbers  : " + u + " " + w + " " + v);
            }

            uv_cos = getScalar(normal_u, normal_v);
            c2w = 1.0 - uv_cos * uv_cos;
            uv_sin = Math.sqrt(c2w);

            // Collinear u and v leave no plane to measure against, so the term returns 0 without
            // touching the derivatives.
            if (ifzero(uv_sin))
                return 0.0;

            scratchIndex++;
            normal_n = tmpVectors[scratchIndex];
            scratchIndex++;
            normal_s = tmpVectors[scratchIndex];
            getVector(normal_u, normal_v, normal_n);
            // normal_s is the unit normal of the u-v plane, so w·s is the sine of w's elevation
            // above that plane, clamped against rounding.
            mul(normal_n, 1.0 / uv_sin, normal_s);
            inv_sin = Math.min(1.0, Math.max(-1.0, getScalar(normal_w, normal_s)));
            inv_cos = Math.sqrt(1.0 - inv_sin * inv_sin);

            // The cosine is negated when w has a positive component along u + v. The two positions
            // of w that share the same sine then get cosines of opposite sign.
            if (getScalar(normal_u, normal_w) +
                getScalar(normal_v, normal_w) > 0.0)
                inv_cos = -inv_cos;

            scratchIndex++;
            sjk_sum = tmpVectors[scratchIndex];
            mul(normal_s, -inv_sin, sjk_sum);
            add(normal_w, sjk_sum, sjk_sum);
            Normalize(sjk_sum, sjk_sum);

            scratchIndex++;
            jik_sum = tmpVectors[scratchIndex];
            add(normal_u, normal_v, jik_sum);
            Normalize(jik_sum, jik_sum);
            tmplt = getScalar(sjk_sum, jik_sum);

            DreidingEqn.Inversion(inv_index, inv_cos, inv_sin, ret);
            if (derivatesRequested)
            {
                scratchIndex++;
                double[] cross_vw = tmpVectors[scratchIndex];
                scratchIndex++;
                double[] cross_wu = tmpVectors[scratchIndex];
                getVector(normal_v, normal_w, cross_vw);
                getVector(normal_w, normal_u, cross_wu);

                // d1, d and ds are the shared factors of the out-of-plane derivative. db1, db2 and
                // db3 are the lengths of u, w and v; dividing by them turns each unit-vector
                // derivative into a per-atom one.
                double d1 = 1.0 / (inv_cos * uv_sin);
                double d = inv_sin / inv_cos;
                double ds = d / c2w;
                double db1 = bondVectors[u][3];
                double db2 = bondVectors[w][3];
                double db3 = bondVectors[v][3];

                for (int i = 0; i < 3; i++)
                {
                    double dx1 = (d1 * normal_n[i] - d * normal_w[i]) / db2;
                    double dx2 = (d1 * cross_vw[i] -
                                      ds * (normal_u[i] -
                                                uv_cos * normal_v[i])) /
                        db1;
                    double dx3 = (d1 * cross_wu[i] -
                                      ds * (normal_v[i] -
                                                uv_cos * normal_u[i])) /
                        db3;

                    // The center atom gets minus the sum of the three end atoms' contributions, so
                    // this term's derivatives add to zero and a rigid shift changes nothing.
                    double dm = -(dx2 + dx1 + dx3);

                    derivatives[iw][i] += dx1 * ret[1] / 3.0;
                    derivatives[iu][i] += dx2 * ret[1] / 3.0;
                    derivatives[iv][i] += dx3 * ret[1] / 3.0;
                    derivatives[is][i] += dm * ret[1] / 3.0;
                }
            }

            if (dodebug)
            {
                debug.println("Bondangle uv: " +
                              Math.toDegrees(Math.acos(uv_cos)));
                debug.println("u: " + normal_u[0] + " " + normal_u[1]
                              + " " + normal_u[2]);
                debug.println("v: " + normal_v[0] + " " + normal_v[1]
                              + " " + normal_v[2]);
                debug.println("w: " + normal_w[0] + " " + normal_w[1]
                              + " " + normal_w[2]);

                debug.println("inv_sin:" + inv_sin + " inv_cos: " + inv_cos);
                debug.println("Energy: " + ret[0] + " Derivateive:" + ret[1]);
                debug.println("length nuv : " +
                              (normal_s[0] * normal_s[0] +
                                   normal_s[1] * normal_s[1] +
                                   normal_s[2] * normal_s[2]));

                inversionAngle = 1.0;
                if (inv_sin < 0.0)
                    inversionAngle = -1.0;

                inversionAngle = Math.acos(inv_cos) * inversionAngle;

                debug.println("<b> The inversion angle: " +
                              Math.toDegrees(
                                  inversionAngle) + " </b>");

                debug.println("lasttmp: " + scratchIndex + " alltmp:" +
                              maxTemp);

                debug.printHR();
            }

            return ret[0];
        }

        /**
         * Harmonic bond energy over every bond, using the stored lengths in bondVectors[i][3].
         * When derivatives are requested, bond[1] is applied along the stored unit vector,
         * positive on bAtom1 and negative on bAtom2, because that vector points from bAtom2 toward
         * bAtom1.
         */
        public double getBondEnergy()
        {
            double retval = 0.0;
            double[] bond;

            bond = energyScratch;

            if (dodebug)
            {
                debug.println("Run through bonds:");

                debug.Tstart();
                debug.Trow();
                debug.TprintBC("i");
                debug.TprintBC("m-n");
                debug.TprintBC("Type[m]");
                debug.TprintBC("Type[n]");
                debug.TprintBC("order");
                debug.TprintBC("length");
                debug.TprintBC("energy E[0]");
                debug.TprintBC("derivate E[1]");

            }

            for (int i = 0, _len = bAtom1.length; i < _len; i++)
            {
                int u = bAtom1[i];
                int v = bAtom2[i];

                DreidingEqn.Bond(
                                    types[u],
                                    types[v],
                                    bondOrders[i],
                                    bondVectors[i][3],
                                    bond
                    );

                if (dodebug)
                {
                    debug.Trow();
                    debug.TprintBC(i);
                    debug.TprintC(u + " - " + v);
                    debug.TprintC(DreidingParms.Type[types[u]]);
                    debug.TprintC(DreidingParms.Type[types[v]]);
                    debug.TprintC("" + bondOrders[i
                                  ]);
                    debug.TprintC("" + bondVectors[i][3]);

                    debug.TprintC("" + bond[0]);
                    debug.TprintC("" + bond[1]);

                }

                retval = retval + bond[0];
                if (derivatesRequested)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        derivatives[u
                            ][j] += normalizedBondVectors[i][j] * bond[1];
                        derivatives[v
                            ][j] += normalizedBondVectors[i][j] * -bond[1];
                    }
                }
            }
            if (dodebug)
                debug.Tstop();
            return retval;
        }

        /**
         * Bond energy of the bonds at atom u only. Bond orders come from u's order list and
         * lengths from each bond's stored vector; no derivatives are added.
         */
        public double getBondEnergy(int u

        )
        {
            double retval = 0.0;
            double[] bond;

            bond = energyScratch;

            if (dodebug)
            {
                debug.println("Run through bonds:");

                debug.Tstart();
                debug.Trow();
                debug.TprintBC("i");
                debug.TprintBC("m-n");
                debug.TprintBC("Type[m]");
                debug.TprintBC("Type[n]");
                debug.TprintBC("order");
                debug.TprintBC("length");
                debug.TprintBC("energy");

            }

            for (int i = 0, _len = ctab[u].length; i < _len; i++)
            {
                int v = ctab[u][i];

                DreidingEqn.Bond(
                                    types[u],
                                    types[v],
                                    bOrderList[u][i],
                                    bondVectors[bondList[u][i]
                                     ][3],
                                    bond
                    );

                retval = retval + bond[0];

                if (dodebug)
                {
                    debug.Trow();
                    debug.TprintBC(i);
                    debug.TprintC(u + " - " + v);
                    debug.TprintC(DreidingParms.Type[types[u]]);
                    debug.TprintC(DreidingParms.Type[types[v]]);
                    debug.TprintC("" + bondOrders[i
                                  ]);
                    debug.TprintC("" + bondVectors[bondList[u][i]
                                   ][3]);
                    debug.TprintC("" + bond[0]);

                }

            }
            if (dodebug)
                debug.Tstop();
            return retval;
        }

        /**
         * Same rest length as getDesiredBondLength.
         */
        public double getEquilibriumBondLength(int u,
                                               int v
        )
        {
            double retval = DreidingEqn.Bond(
                                                types[u],
                                                types[v]
                );
            return retval;
        }

        /**
         * True when the Euclidean length of the first three components lies within zeroTolerance
         * of 0.
         */
        public boolean ifnullvector(double[] v)
        {
            double t = Math.sqrt(v[0] * v[0] + v[1] * v[1] +
                                     v[2] * v[2]);
            return ifzero(t);
        }

        /**
         * Open-interval test: -1e-6 < v < 1e-6 with the default tolerance.
         */
        public boolean ifzero(double v)
        {
            boolean retval = false;
            if (((0.0 -
                      zeroTolerance) < v)
                    &&
                    ((0.0 +
                         zeroTolerance
                        ) > v)
                )
            {
                retval = true;
            }
            return retval;
        }

        /**
         * Energy of the angle between bonds bu and bv at their shared atom cm. Both stored unit
         * vectors are turned to point away from cm, the clamped dot product gives the cosine, and
         * acos gives the angle. The angle equation chosen by cosForAngle writes energy and
         * derivative into energyScratch. a_type is the center atom's type as the caller supplies
         * it, and addToDeriv only silences some trace lines.
         */
        public double OneCenterAngle(int bu,
                                     int bv,
                                     int a_type,
                                     boolean addToDeriv
        )
        {
            double q;
            double ret1[];
            int cm,
                atomM,
                atomN;
            if (dodebug && !addToDeriv)
            {
                debug.println("Calculate analitical derivatives for angle");
            }

            scratchIndex = 0;
            double ut[];
            double vt[];
            double wt[];
            double uv;

            ut = tmpVectors[scratchIndex];
            scratchIndex++;
            vt = tmpVectors[scratchIndex];
            CpVec(normalizedBondVectors[bu], ut);
            CpVec(normalizedBondVectors[bv], vt);

            cm = 0;
            atomM = 0;
            atomN = 0;

            // Each test recognizes one way the two bonds can share an atom and sets the far atoms
            // atomM and atomN and the center cm. A stored vector is reversed when the center is
            // its first atom.
            if (bAtom1[bu] == bAtom2[bv])
            {
                mul(ut, -1.0, ut);
                if (dodebug && !addToDeriv)
                {
                    debug.println("U inverted");
                }
                atomM = bAtom2[bu];
                cm = bAtom1[bu];
                atomN = bAtom1[bv];
            }

            if (bAtom1[bv] == bAtom2[bu])
            {
                if (dodebug && !addToDeriv)
                {
                    debug.println(vt[0] + " "
                                  + vt[1] + " "
                                  + vt[2]);
                }
                if (dodebug && !addToDeriv)
                {
                    debug.println("V inverted");
                }
                mul(vt, -1.0, vt);
                if (dodebug && !addToDeriv)
                {
                    debug.println(vt[0] + " "
                                + vt[1] + " " +
                                vt[2]);
                }
                atomM = bAtom1[bu];
                cm = bAtom2[bu];
                atomN = bAtom2[bv];
            }

            if (bAtom2[bv] == bAtom2[bu])
            {
                if (dodebug && !addToDeriv)
                    debug.println("No inversion");
                atomM = bAtom1[bu];
                cm = bAtom2[bu];
                atomN = bAtom1[bv];
            }

            if (bAtom1[bv] == bAtom1[bu])
            {
                mul(vt, -1.0, vt);
                mul(ut, -1.0, ut);
                if (dodebug && !addToDeriv)
                {
                    debug.println("U&V inverted");
                }
                atomM = bAtom2[bu];
                cm = bAtom1[bu];
                atomN = bAtom2[bv];
            }
            if (dodebug)
            {
                debug.println(" bAtom1[bu] " + bAtom1[bu] +
                              " bAtom2[bu] " + bAtom2[bu]);
                debug.println(" bAtom1[bv] " + bAtom1[bv] +
                              " bAtom2[bv] " + bAtom2[bv]);
                debug.println(" bu" + bu + " bv " + bv);
                debug.println(" o " + cm + " m " + atomM + " n " + atomN + " ");
            }

            // Angles at a center of Hybr code 2 that is bonded to a transition metal are skipped
            // and score 0, before any derivative is touched.
            if ((DreidingParms.Hybr[types[cm]] == 2) &&
                    (ifTransitionMetal(atomM) || (ifTransitionMetal(atomN))))
            {
                if (dodebug)
                    debug.println("Transition metal compexed with " +
                                  "aromatic ligand; return 0");

                return 0.0;
            }

            uv = Math.max(-1.0, Math.min(1.0, getScalar(ut, vt)));

            q = Math.acos(uv);

            if (dodebug)
            {
                debug.println("<b>bondangle (deg):" +
                              debugPrintout.formatNumber
                              (q * 180.0 / PI) + "</b>");
            }

            ret1 = energyScratch;

            if (cosForAngle)
            {
                // Prints a line to standard error on every evaluation in cosine mode.
                System.err.println("Bond angle with cos");
                DreidingEqn.AngleCosE(a_type, uv, ret1);
            }
            else
            {
                DreidingEqn.AngleE(a_type, q, atomM, cm, atomN, ret1);
            }

            // Derivatives: w is the unit normal of the angle plane. u x w and w x v, each divided
            // by its bond length, are the in-plane directions, perpendicular to each bond, along
            // which the end atoms' derivatives act. The center takes minus their sum, so the three
            // parts cancel.
            if (derivatesRequested)
            {
                scratchIndex++;
                wt = tmpVectors[scratchIndex];
                getVector(ut, vt, wt);
                // Parallel bonds give no plane, so w is built from u and the helper vector
                // (1,-1,1), or from (-1,1,1) if u is parallel to that one too; any vector
                // perpendicular to u serves.
                if (ifnullvector(wt))
                {
                    if (dodebug)
                    {
                        debug.println("U,V parallel:");
                    }
                    scratchIndex++;
                    double aux[] = tmpVectors[scratchIndex];
                    aux[0] = 1.0;
                    aux[1] = -1.0;
                    aux[2] = 1.0;
                    getVector(ut, aux, wt);
                    if (ifnullvector(wt))
                    {
                        if (dodebug)
                        {
                            debug.println("U [1,-1,1] parallel:");
                        }
                        aux[0] = -1.0;
                        aux[1] = 1.0;
                        aux[2] = 1.0;
                        getVector(ut, aux, wt);
                    }
                }
                Normalize(wt, wt);

                scratchIndex++;
                double wu[] = tmpVectors[scratchIndex];
                scratchIndex++;
                double wv[] = tmpVectors[scratchIndex];

                getVector(ut, wt, wu);
                mul(wu, 1.0 / bondVectors[bu
                 ][3], wu);

                getVector(wt, vt, wv);
                mul(wv, 1.0 / bondVectors[bv
                 ][3], wv);

                if (dodebug)
                {
                    debug.printHR();
                    debug.println("length of w:" +
                                  (wt[0] * wt[0] +
                                       wt[1] * wt[1] +
                                       wt[2] * wt[2]));

                    debug.println("w: " + wt[0] + " " + wt[1] + " " + wt[2]);
                    debug.println("u: " + ut[0] + " " + ut[1] +
                                  " " + ut[2]);
                    debug.println("v: " + vt[0] + " " + vt[1] +
                                  " " + vt[2]);
                    debug.println("wv:" +
                                  wv[0] + " " + wv[1] + " " + wv[2]);
                }

                for (int i = 0; i < 3; i++)
                {
                    derivatives[atomM][i] += wu[i] * ret1[1];
                    derivatives[cm][i] -= (wu[i] + wv[i]) * ret1[1];
                    derivatives[atomN][i] += wv[i] * ret1[1];
                }
            }
            return ret1[0];
        }

        /**
         * Hydrogen-bond term for an acceptor, a hydrogen and a donor. dx and dy are unit vectors
         * from the hydrogen to the acceptor and to the donor. Their clamped dot product is the
         * cosine of the angle at the hydrogen, and together with the donor-acceptor distance it
         * forms the input to DreidingEqn.Hbond. Returns energy[0]. With derivatives on, it adds a
         * radial part along the donor-acceptor line and an angular part built as in
         * OneCenterAngle.
         */
        public double OneCenterHbond(int acceptor, int donor, int hydrogen)
        {
            double[] dx;
            double[] dy;
            double bondlen;
            double[] hyd_angle;
            double[] energy;
            double hbond_angle;

            // Rows 0, 1 and 2 of tmpVectors2 hold the hydrogen-acceptor, hydrogen-donor and
            // acceptor-donor vectors with their lengths. The derivative code later divides by the
            // lengths in rows 0 and 1.
            getBondLength(acceptor, hydrogen,
                                           tmpVectors2[0]);

            scratchIndex = 0;
            dx = tmpVectors[scratchIndex];
            mul(tmpVectors2[scratchIndex],
                                          1.0 / tmpVectors2[scratchIndex][3],
                                          dx);

            scratchIndex++;
            getBondLength(donor, hydrogen,
                                           tmpVectors2[scratchIndex]);
            dy = tmpVectors[scratchIndex];
            mul(tmpVectors2[scratchIndex],
                                          1.0 / tmpVectors2[scratchIndex][3],
                                          dy);

            scratchIndex++;
            getBondLength(donor, acceptor, tmpVectors2[scratchIndex]);

            hyd_angle = tmpVectors[scratchIndex];
            bondlen = tmpVectors2[scratchIndex][3];

            mul(tmpVectors2[scratchIndex],
                                          1.0 / bondlen,
                                          hyd_angle);

            hbond_angle = Math.max(-1.0, Math.min(
                                           1.0, getScalar(dx, dy)));

            // A fresh three-slot array, because Hbond returns energy, radial derivative and
            // angular derivative, one more value than energyScratch holds.
            energy = new double[3];

            DreidingEqn.Hbond(bondlen, hbond_angle, energy);

            if (dodebug)
            {
                debug.printHR();
                debug.println("<b>donor-H-acceptor angle:" +
                              Math.toDegrees(Math.acos(hbond_angle)) + "</b>");
                debug.println("Energy:" + energy[0]);
                debug.println("Energy:" + energy[1]);
                debug.println("Energy:" + energy[2]);

                debug.println("z:");
                debug.printVector(hyd_angle);
            }

            if (derivatesRequested)
            {

                // hyd_angle holds the unit vector from acceptor to donor. The radial derivative
                // moves donor and acceptor in opposite directions along it.
                for (int k = 0; k < 3; k++)
                {
                    derivatives[donor][k] += hyd_angle[k] * energy[1];
                    derivatives[acceptor][k] += hyd_angle[k] * -energy[1];
                }

                if (dodebug)
                {
                    for (int k = 0, _len = derivatives.length; k < _len; k++)
                    {
                        debug.println("D:" +
                                      derivatives[k][0]);

                        debug.println("D:" +
                                      derivatives[k][1]);

                        debug.println("D:" +
                                      derivatives[k][2]);

                    }

                }

                scratchIndex++;
                double[] normal = tmpVectors[scratchIndex];
                getVector(dx, dy, normal);
                if (ifnullvector(normal))
                {
                    if (dodebug)
                    { debug.println("U,V parallel:"); }
                    scratchIndex++;
                    double[] aux = tmpVectors[scratchIndex];
                    aux[0] = 1.0;
                    aux[1] = -1.0;
                    aux[2] = 1.0;
                    getVector(dx, aux, normal);
                    if (ifnullvector(normal))
                    {
                        if (dodebug)
                        { debug.println("U [1,-1,1] parallel:"); }
                        aux[0] = -1.0;
                        aux[1] = 1.0;
                        aux[2] = 1.0;
                        getVector(dx, aux, normal);
                    }
                }
                Normalize(normal, normal);

                scratchIndex++;
                double[] du = tmpVectors[scratchIndex];
                scratchIndex++;
                double[] dv = tmpVectors[scratchIndex];

                getVector(dx, normal, du);
                mul(du, 1.0 / tmpVectors2[0][3], du);

                getVector(normal, dy, dv);
                mul(dv, 1.0 / tmpVectors2[1][3], dv);

                if (dodebug)
                {
                    debug.println("length of w:" +
                                  (normal[0] * normal[0] +
                                       normal[1] * normal[1] +
                                       normal[2] * normal[2]));

                    debug.println("w: " + normal[0] + " " + normal[1] + " " + normal[2]);
                    debug.println("u: " + dx[0] + " " + dx[1] + " " + dx[2]);
                    debug.println("v: " + dy[0] + " " + dy[1] + " " + dy[2]);
                    debug.println("wv:" +
                                  dv[0] + " " + dv[1] + " " + dv[2]);
                }

                for (int k = 0; k < 3; k++)
                {
                    derivatives[acceptor][k] += du[k] * energy[2];
                    derivatives[hydrogen][k] -= (du[k] + dv[k]) *
                        energy[2];
                    derivatives[donor][k] += dv[k] *
                        energy[2];
                }

                if (dodebug)
                {
                    for (int k = 0, _len = derivatives.length; k < _len; k++)
                    {
                        debug.println("D:" +
                                      derivatives[k][0]);
                        debug.println("D:" +
                                      derivatives[k][1]);
                        debug.println("D:" +
                                      derivatives[k][2]);

                    }
                    debug.printHR();
                }

            }

            return energy[0];
        }

        /**
         * Total angle energy: every unordered pair of neighbors of every atom o forms one angle
         * centered on o, typed by types[o]. Each angle is counted once, and atoms with fewer than
         * two neighbors add nothing. Derivatives follow derivatesRequested inside OneCenterAngle.
         */
        public double getAngleEnergy()
        {
            double retval = 0.0;
            int u,
                v;
            double a_tmp;
            int bui,
                bvi;
            int a_type;

            if (dodebug)
            {
                debug.printB("Run through angles:");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("aj");
                debug.TprintBC("ai");
                debug.TprintBC("ak");
                debug.TprintBC("bond1");
                debug.TprintBC("bond2");

                debug.TprintBC("aj T");
                debug.TprintBC("ai T");
                debug.TprintBC("ak T");
                debug.TprintBC("angle0");
                debug.TprintBC("?");

            }

            for (int o = 0; o < atomNumbers.length; o++)
            {
                a_type = types[o];

                for (int dd1 = 0, _len = ctab[o].length; dd1 < _len; dd1++)
                {
                    v = ctab[o][dd1];

                    bui = bondList[o][dd1];

                    for (int dd2 = dd1 + 1; dd2 < ctab[o].length;
                         dd2++)
                    {
                        u = ctab[o][dd2];
                        bvi = bondList[o][dd2];

                        if (dodebug)
                        {
                            debug.Trow();
                            debug.TprintBC("" + v);
                            debug.TprintBC("" + o);
                            debug.TprintBC("" + u);
                            debug.TprintC(bui + " ("
                                          + bAtom1[bui]
                                          + "-" + bAtom2[bui] +
                                          ")");
                            debug.TprintC(bvi + " ("
                                          + bAtom1[bvi]
                                          + "-" + bAtom2[bvi] +
                                          ")");
                            debug.TprintC(DreidingParms.Type[types[v]] +
                                          " (" + types[v] + ")");
                            debug.TprintC(DreidingParms.Type[types[o]] +
                                          " (" + types[o] + ")");
                            debug.TprintC(DreidingParms.Type[types[u]] +
                                          " (" + types[u] + ")");
                            debug.Tprint(debugPrintout.formatNumber
                                         (DreidingParms.AngleInRadian[a_type] * 180.0
                                              / PI));
                            debug.print("<TD>");
                        }
                        a_tmp = OneCenterAngle(bui, bvi, a_type,
                                                            true);
                        retval = retval + a_tmp;

                        if (dodebug)
                            debug.print("</TD>");

                    }
                }
            }

            if (dodebug)
            {
                debug.Tstop();
            }

            return retval;
        }

        /**
         * Energy of the angles that change when atom o moves: those centered on o and those
         * centered on each neighbor that use the bond to o. Example: o with three neighbors gives
         * three angles at o, and a neighbor with four neighbors adds three more.
         */
        public double getAngleEnergy(int o
        )
        {
            double retval = 0.0;
            int u,
                v;
            double a_tmp;
            int a_type;
            int neigh;
            neigh = ctab[o].length;

            if (neigh > 1)
            {
                int bui,
                    bvi;
                bui = 0;
                bvi = 0;

                a_type = types[o];

                for (int dd1 = 0, _len = neigh - 1; dd1 < _len;
                     dd1++)
                {
                    bui = bondList[o][dd1];

                    for (int dd2 = dd1 + 1; dd2 < neigh; dd2++)
                    {
                        bvi = bondList[o][dd2];

                        a_tmp = OneCenterAngle(bui, bvi,
                                                            a_type, false);
                        retval = retval + a_tmp;

                    }
                }

            }

            // angles centered on the neighbors that include the bond to this atom
            for (int dd1 = 0, _len = neigh; dd1 < _len; dd1++)
            {
                v = ctab[o][dd1];

                int nj = ctab[v].length;
                // ai is indexed like the neighbor's list. The slot for o itself stays 0 and is
                // skipped by the second loop, while bvl remembers the bond to o.
                int ai[] = new int[nj
                    ];
                int bvl = 0;

                if (nj > 1)
                {

                    for (int dd2 = 0; dd2 < nj; dd2++)
                    {
                        u = ctab[v][dd2];

                        if (u != o)
                        {
                            ai[dd2] = bondList[v][dd2];
                        }

                        if (u == o)
                        {
                            bvl = bondList[v][dd2];
                        }

                    }

                    for (int dd2 = 0; dd2 < nj; dd2++)
                    {
                        if (ctab[v][dd2] != o)
                        {
                            a_tmp = OneCenterAngle(bvl,
                                                                ai[dd2],
                                                                types[v], false);
                            retval = retval + a_tmp;
                        }
                    }

                }

            }

            return retval;

        }

        /**
         * Total torsion energy: each bond serves once as the central bond, with its stored bond
         * order passed as dbl_flag.
         */
        public double getDihedEnergy()
        {
            double retval = 0.0;
            double dihedenergy;

            dihedenergy = 0.0;

            if (dodebug)
            {
                debug.println("Run through dihedrals (ENERGY) :");
            }

            for (int b = 0, _len = bAtom1.length; b < _len; b++)
            {
                if (dodebug)
                {
                    debug.println("F O R   B O N D :" + b);
                }
                dihedenergy = getDihedEnergyAroundBond(b,
                                                                      bondOrders[b]);

                retval = retval + dihedenergy;

            }

            return retval;

        }

        /**
         * Sums every torsion about bond b, pairing each other neighbor of one bond atom with each
         * other neighbor of the other. Bond atoms with a single neighbor add nothing.
         */
        public double getDihedEnergyAroundBond(int b,
                                               int dbl_flag)
        {
            double retval = 0.0;
            int bljk,
                bkli;
            int k,
                j,
                l,
                i;
            int q;
            double[] dhdl;

            dhdl = energyScratch;
            int nj;
            int nk;

            j = bAtom2[b];
            i = bAtom1[b];

            nj = ctab[j].length;
            nk = ctab[i].length;

            if ((nj > 1) && (nk > 1))
            {
                // q is the number of torsions about this bond, passed on so that Torsion divides
                // the barrier by it. Example: four neighbors at each end give q = 3*3 = 9.
                q = (nj - 1) * (nk - 1);
                for (int o = 0; o < nj; o++)
                {
                    k = ctab[j][o];

                    if (k != i)
                    {
                        bljk = bondList[j][o];

                        for (int oi = 0; oi < nk; oi++)
                        {
                            l = ctab[i][oi];

                            if (l != j)
                            {
                                bkli = bondList[i][oi];

                                dhdl[0] = OneCenterDihedral(
                                               bljk,
                                               b,
                                               bkli,
                                               dbl_flag, q,
                                               dhdl
                        );

                                retval = retval + dhdl[0];

                            }
                        }
                    }
                }
            }

            return retval;
        }

        /**
         * Energy of one torsion built from three bonds: v is the central bond, and u and w hang
         * off its two ends. The atoms are labeled j-k-l-i, with k-l the central bond, and stored
         * vectors are reversed so the chain is consistently oriented. The signed angle and the
         * four types go to DreidingEqn.Torsion, which writes energy and derivative into r.
         * Torsions touching a transition metal score 0.
         */
        public double OneCenterDihedral(int u,
                                        int v,
                                        int w,
                                        int dbl_flag,
                                        int q,
                                        double[] r)
        {
            int j,
                k,
                l,
                i;
            double bs;

            double[] energy;

            energy = r;

            j = 0;
            k = 0;
            l = 0;
            i = 0;

            scratchIndex = 0;
            double[] ut;
            double[] vt;
            double[] wt;

            ut = tmpVectors[scratchIndex];
            scratchIndex++;
            vt = tmpVectors[
                         scratchIndex];
            scratchIndex++;
            wt = tmpVectors[
                        scratchIndex];
            CpVec(normalizedBondVectors[u
             ], ut);
            CpVec(normalizedBondVectors[v
             ], vt);
            CpVec(normalizedBondVectors[w
             ], wt);

            // Each test matches one way that v and w share atom l. It sets i, the far atom of w,
            // and k, the other central atom, and reverses whichever stored vectors point the wrong
            // way.
            if (bAtom1[v
                      ] == bAtom2[w])
            {
                l = bAtom2[w];
                i = bAtom1[w];
                k = bAtom2[v];
                if (dodebug)
                {
                    debug.println("No inversion on v and w");
                }
            }

            if (bAtom1[v
                      ] == bAtom1[w])
            {
                l = bAtom1[w];
                i = bAtom2[w];
                mul(wt, -1.0, wt);
                k = bAtom2[v];
                if (dodebug)
                {
                    debug.println("v has to be inverted");
                }
            }

            if (bAtom2[v
                      ] == bAtom1[w])
            {
                l = bAtom2[v];
                i = bAtom2[w];
                k = bAtom1[v];
                mul(wt, -1.0, wt);
                mul(vt, -1.0, vt);
                if (dodebug)
                {
                    debug.println("v and  w has to be inverted");
                }
            }

            if (bAtom2[v
                      ] == bAtom2[w])
            {
                l = bAtom2[w];
                i = bAtom1[w];
                mul(vt, -1.0, vt);
                k = bAtom1[v];
                if (dodebug)
                    debug.println("w has to be inverted");
            }

            // The end of u away from k becomes j, and u is reversed when k is its first atom.
            if (bAtom2[u
                      ] == k)
            {
                j = bAtom1[u];
                if (dodebug)
                {
                    debug.println("No inversion on u");
                }
            }

            if (bAtom1[u
                      ] == k)
            {
                j = bAtom2[u];
                if (dodebug)
                    debug.println("u has to be inverted");

                mul(ut, -1.0, ut);
            }

            if (dodebug)
            {
                debug.println("u: " +
                              bAtom1[u
                               ] + " " + bAtom2[u
                              ]);

                debug.println("w: " +
                              bAtom1[v
                               ] + " " + bAtom2[v
                              ]);

                debug.println("v: " +
                              bAtom1[w
                               ] + " " + bAtom2[w
                              ]);
            }

            if (ifTransitionMetal(j) || (ifTransitionMetal(i))
                    || (ifTransitionMetal(k)) || (ifTransitionMetal(l)))
            {
                return 0.0;
            }

            double[] unormal;
            double[] vnormal;
            scratchIndex++;
            unormal = tmpVectors[
                          scratchIndex];
            scratchIndex++;
            vnormal = tmpVectors[
                          scratchIndex];
            getVector(ut, vt, unormal);
            getVector(wt, vt, vnormal);

            double angleuw,
                angleintorsion;
            double dihedeg;
            double ut_vt_angle,
                vt_wt_angle;
            double ut_vt_sin2,
                vt_wt_sin2;
            double ut_vt_sin,
                vt_wt_sin;

            ut_vt_angle = Math.max(-1.0, Math.min(1.0, getScalar(ut, vt)));
            vt_wt_angle = Math.max(-1.0, Math.min(1.0, -1.0 * getScalar(wt, vt)));

            ut_vt_sin2 = 1.0 - ut_vt_angle * ut_vt_angle;
            vt_wt_sin2 = 1.0 - vt_wt_angle * vt_wt_angle;

            ut_vt_sin = Math.sqrt(ut_vt_sin2);
            vt_wt_sin = Math.sqrt(vt_wt_sin2);

            // A bond angle of 0 or 180 degrees leaves a plane undefined, so the torsion then
            // scores 0 with a zero derivative.
            if (ifzero(ut_vt_sin))
            {
                energy[0] = 0.0;
                energy[1] = 0.0;
                return 0.0;
            }
            if (ifzero(vt_wt_sin))
            {
                energy[0] = 0.0;
                energy[1] = 0.0;
                return 0.0;
            }

            angleuw = Math.min(1.0, Math.max(-1.0,
                getScalar(unormal, vnormal) / (ut_vt_sin * vt_wt_sin)));
            angleintorsion = Math.min(1.0, Math.max(-1.0,
                getScalar(ut, vnormal) / vt_wt_sin));
            // The sign of the dihedral comes from which side of the second plane u lies on; a
            // result of exactly 0 counts as negative.
            if (angleintorsion <= 0.0)
            {
                bs = -1.0;
            }
            else
            {
                bs = 1.0;
            }

            dihedeg = Math.acos(angleuw) * bs;

            DreidingEqn.Torsion(
                                   types[j],
                                   types[k],
                                   types[l],
                                   types[i],
                                   dbl_flag,
                                   dihedeg,
                                   q,
                                   energy
                );

            // Torsion gradient: each end atom moves along its plane normal, scaled by 1/(bond
            // length * sin^2 of its bond angle). The central atoms take compensating dm_sum terms,
            // so the four contributions sum to zero.
            if (derivatesRequested)
            {
                double atmp_sum;
                double btmp_sum;
                double dm_sum;
                double tw1 = bondVectors[u
                 ][3];
                double tw2 = bondVectors[v
                 ][3];
                double tw3 = bondVectors[w
                 ][3];

                for (int cs = 0; cs < 3; cs++)
                {
                    atmp_sum = unormal[cs] / tw1 / ut_vt_sin2 * energy[1];

                    btmp_sum = vnormal[cs] / tw3 / vt_wt_sin2 * energy[1];

                    dm_sum = (unormal[cs] * ut_vt_angle /
                                 (tw2 * ut_vt_sin2) +
                        vnormal[cs] * vt_wt_angle /
                             (tw2 * vt_wt_sin2)) * energy[1];

                    derivatives[j][cs] += atmp_sum;
                    derivatives[i][cs] -= btmp_sum;
                    derivatives[k][cs] += -atmp_sum + dm_sum;
                    derivatives[l][cs] += btmp_sum - dm_sum;

                }

                if (dodebug)
                {
                    debug.println("Atom numbers  : " + j + ", " + k + ", " +
                                  l + ", " + i);
                    debug.println("Bond numbers  : " + u + " " + v + " " + w);
                    debug.println("Dihedral angle:" + Math.toDegrees(dihedeg));
                    debug.println("Sign          :" + bs);
                    debug.println("Energy        :" + energy[0]);
                    debug.println("dE/d(dihed)   :" + energy[1]);
                    debug.println("Three bond lengths:" + tw1 + " " + tw2 + " " +
                                  tw3);
                    debug.println("Two bond angles:" +
                                  Math.toDegrees(Math.acos(ut_vt_angle))
                                  + "  " + Math.toDegrees(Math.acos(vt_wt_angle))
                                  );
                    debug.printHR();
                }
            }

            return energy[0];
        }

        /**
         * Torsion energy affected by moving atom o. It first takes the torsions about each bond of
         * o, where o is a central atom.
         */
        public double getDihedEnergy(int o
        )
        {
            double retval = 0.0;
            int i;
            int bij;
            double dihedenergy;
            int nj;
            dihedenergy = 0.0;

            nj = ctab[o].length;

            if (nj > 1)
            {
                for (int k = 0, _len = nj; k < _len; k++)
                {
                    bij = bOrderList[o][k];
                    dihedenergy = getDihedEnergyAroundBond(
                                      bondList[o][k],
                                      bij
                                                           );

                    retval = retval + dihedenergy;

                }
                if (dodebug)
                    debug.println("Partial dihedral energy if the atom is in" +
                                  " the middle:" +
                                  retval);
            }

            // Then each other bond of each neighbor is treated as a central bond, and all torsions
            // about it are added.
            int ctb_jm[] = ctab[o];
            for (int k = 0, _len = ctb_jm.length; k < _len; k++)
            {
                i = ctab[o][k];
                nj = ctab[i].length;
                if (dodebug)
                    debug.println("nj at the terminal:" + nj);
                if (nj > 1)
                {
                    for (int n2 = 0; n2 < nj; n2++)
                    {
                        if (ctab[i][n2] != o)
                        {
                            bij = bOrderList[i
                                ][n2];
                            dihedenergy = getDihedEnergyAroundBond(
                                              bondList[i
                                    ][n2],
                                              bij);

                            retval = retval + dihedenergy;

                            if (dodebug)
                                debug.println("Partial dihedral energy if" +
                                              " " +
                                              "the atom is at the " +
                                              "terminal:" +
                                              retval);

                        }
                    }
                }
            }

            return retval;
        }

        /**
         * Averages the inversion term over the three cyclic orders of atom o's first three bonds,
         * each bond taking a turn as the out-of-plane bond w. Callers pass only atoms with exactly
         * three neighbors.
         */
        public double OneCenterInversion(int o
        )
        {
            double retval,
                angle;
            angle = 0.0;
            retval = 0.0;
            for (int r = 0; r < 3; r++)
            {
                angle = getInversionAngle(bondList[o][r % 3],
                    bondList[o][(r + 1) % 3], bondList[o][(r + 2) % 3],
                    types[o]);

                angle = angle / 3.0;

                retval += angle;
            }

            return retval;

        }

        /**
         * Inversion energy summed over every atom with exactly three neighbors, except types a_N_3
         * and a_P_3.
         */
        public double getInversionEnergy()
        {
            double retval,
                angle;
            angle = 0.0;
            retval = 0.0;

            for (int i = 0, _len = atomNumbers.length; i < _len; i++)
            {
                if
                (
                        (ctab[i].length == 3)
                            && ((types[i] != (DreidingParms.a_N_3)) &&
                            (types[i] != (DreidingParms.a_P_3)))
                    )
                {

                    angle = OneCenterInversion(i);
                    retval = angle + retval;
                }
            }

            return retval;

        }

        /**
         * Inversion terms that move with atom o: o itself, then each of its neighbors, under the
         * same three-neighbor and type rules.
         */
        public double getInversionEnergy(int o
        )
        {
            double retval,
                angle;
            angle = 0.0;
            retval = 0.0;

            int ctb_o[] = ctab[o];
            int nnn = ctb_o.length;
            if
            (
                (nnn == 3)
                    &&
                    ((types[o] != (DreidingParms.a_N_3)) &&
                         (types[o] != (DreidingParms.a_P_3)))
            )
            {

                angle = OneCenterInversion(o);
                retval = angle + retval;

            }

            for (int i = 0, _len = nnn; i < _len; i++)
            {
                int r1 = ctb_o[i];

                if
                (
                        (ctab[r1].length == 3)
                            && ((types[r1] != (DreidingParms.a_N_3)) &&
                            (types[r1] != (DreidingParms.a_P_3)))
                    )
                {

                    angle = OneCenterInversion(r1);
                    retval = angle + retval;

                }
            }

            return retval;

        }

        /**
         * Type codes counted as metals: a_default and every code above it, plus codes 18-21, 23-25
         * and 28-36.
         */
        public boolean isMetal(int t)
        {
            if (t == (DreidingParms.a_default))
                return true;
            if (((t) > DreidingParms.a_F__) && ((t) < DreidingParms.a_Cl_))
                return true;
            if (((t) > DreidingParms.a_Cl_) && ((t) < DreidingParms.a_Se3))
                return true;
            if (((t) > DreidingParms.a_Br_) && ((t) < DreidingParms.a_C_R1))
                return true;
            if ((t) >= DreidingParms.a_default)
                return true;
            return false;
        }

        /**
         * True when the two atoms are the same, are bonded, or share at least one common neighbor
         * that is not a metal. Example: two atoms bonded to the same carbon are excluded, while
         * two bridged only by a Zn_ atom are not.
         */
        boolean isExcluded(int from, int to)
        {
            boolean retval = true;

            if (from == to)
                return retval;

            int ab1[] = ctab[from];
            int ab2[] = ctab[to];
            final int s1 = ab1.length;
            final int s2 = ab2.length;

            for (int i = 0, _len = s1; i < _len; i++)
            {
                if (ab1[i] == to)
                    return retval;
            }

            int found = 0;
            int foundMetal = 0;

            for (int i = 0, _len = s1; i < _len; i++)
            {
                for (int j = 0, _len2 = s2; j < _len2; j++)
                {
                    if (ab1[i] == ab2[j])
                    {
                        found++;
                        int n = ab1[i];
                        if (isMetal(types[n]))
                            foundMetal++;
                    }
                }
            }

            // bridged only through metal atoms: not excluded
            if ((foundMetal >= 1) && (foundMetal == found))
            {
                retval = false;
                return retval;
            }

            // Any shared neighbor that is not a metal makes found exceed foundMetal, so the pair
            // is excluded.
            retval = (found > 0);

            return retval;
        }

        /**
         * Returns true for the pairs that isExcluded rejects. The pair table is built on the first
         * call and reused afterwards, so it reflects the bonding at that moment. An atom paired
         * with itself is always excluded, so the diagonal is never set.
         */
        public boolean Neighbor(int from,
                                int to)
        {

            boolean retval = false;

            if (allBits == null)
            {
                allBits = new BitSet[ctab.length];

                for (int i = 0; i < allBits.length; i++)
                {
                    allBits[i] = new BitSet();
                }

                for (int i = 0; i < allBits.length; i++)
                {
                    for (int j = i; j < allBits.length; j++)
                    {
                        boolean exclude = isExcluded(i, j);

                        if (!exclude)
                        {
                            allBits[i].set(j);

                            allBits[j].set(i);
                        }

                    }
                }
            }

            retval = (!(allBits[from].get(to)));

            return retval;
        }

        /**
         * Van der Waals energy over every pair o < k that Neighbor does not exclude, measured from
         * fresh coordinates. The derivative energy[1] acts along the unit vector from k to o,
         * positive on o and negative on k.
         */
        public double getVdWEnergy()
        {
            double retval;
            double[] energy;
            double radij,
                d;
            int i,
                j;

            retval = 0.0;
            energy = energyScratch;

            if (dodebug)
            {
                debug.println("Run through vdW:");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("A1");
                debug.TprintBC("A2");
                debug.TprintBC("Bond R");
                debug.TprintBC("E");
            }

            // The outer bound is one less than the atom count and the inner loop runs to the end,
            // so each unordered pair is visited once.
            for (int o = 0; o < mol.getAtomNumbers().
                                     length - 1;
                 o++)
                for (int k = o + 1; k < atomNumbers.length; k++)
                {
                    if (!Neighbor(o, k))
                    {

                        i = o;
                        j = k;
                        getBondLength(i, j, tmpVectors2[0]);
                        radij = tmpVectors2[0][3];

                        d = radij;

                        double[] unit;
                        unit = tmpVectors[
                                   0];

                        mul(tmpVectors2[
                            0], 1.0 / d,
                            unit);

                        if (expForVdW)
                        {
                            DreidingEqn.vDWexp(
                                                  types[i],
                                                  types[j],
                                                  d,
                                                  energy
                                );
                        }
                        else
                        {
                            DreidingEqn.vDW
                            (
                                types[i],
                                types[j],
                                d,
                                energy
                                );
                        }

                        retval += energy[0];

                        if (derivatesRequested)
                        {
                            for (int c = 0; c < 3; c++)
                            {
                                derivatives[i
                                    ][c] += unit[c] * energy[1];
                                derivatives[j
                                    ][c] += unit[c] * -energy[1];

                            }
                        }

                        if (dodebug)
                        {
                            debug.Trow();
                            debug.TprintBC("" + i);

                            debug.TprintBC("" + j);
                            debug.Tprint(debugPrintout.formatNumber(d));
                            debug.Tprint(debugPrintout.formatNumber(energy[0]));

                        }
                    }
                }
            if (dodebug)
                debug.Tstop();
            return retval;
        }

        /**
         * Van der Waals energy between atom u and every atom not excluded from it. u itself is
         * excluded by Neighbor and so skipped, and no derivatives are added.
         */
        public double getVdWEnergy(int u
        )
        {
            double retval = 0.0;
            double[] energy;
            int i;
            double radij;

            energy = energyScratch;
            if (dodebug)
            {
                debug.println("Run through vdW:");
            }

            i = u;

            for (int j = 0; j < mol.getAtomNumbers().length;
                 j++)
            {
                if (!Neighbor(i, j))
                {
                    getBondLength(i, j, tmpVectors2[0]);
                    radij = tmpVectors2[0][3];

                    if (dodebug)
                    {
                        debug.println("vdW for:" +
                                      i + " " + j + " " + radij);
                    }
                    if (expForVdW)
                    {
                        DreidingEqn.vDWexp(
                                              types[i],
                                              types[j],
                                              radij,
                                              energy
                            );
                    }
                    else
                    {
                        DreidingEqn.vDW
                        (
                            types[i],
                            types[j],
                            radij,
                            energy
                            );
                    }

                    retval += energy[0];

                }
            }

            return retval;
        }

        /**
         * Acceptors are N_3 atoms with fewer than four neighbors and any atom with atomic number 8
         * or 9.
         */
        public boolean ifAcceptor(
                                  int o
        )
        {
            boolean retval;
            retval = false;

            if ((
                       (types[o] == (DreidingParms.a_N_3)) &&
                           (ctab[o].length < 4)
                   )
                    ||
                    (atomNumbers[o] == 8)
                    ||
                    (atomNumbers[o] == 9)
                )
            {
                retval = true;
            }

            return retval;
        }

        /**
         * Hydrogen-bond energy. For each H_HB hydrogen, its first neighbor is the donor. Every
         * acceptor other than the donor that lies more than two bonds from it adds one
         * OneCenterHbond term. GetType gives H_HB only to hydrogens with a neighbor, so ctab[o][0]
         * exists.
         */
        public double getHydBondEnergy()
        {
            double retval,
                energyOfHydBond;
            int v,
                i;
            int hu;
            retval = 0.0;

            if (disableHBond)
                return retval;

            hu = DreidingParms.a_H_HB;
            for (int o = 0, _len = atomNumbers.length; o < _len; o++)
            {
                if (types[o] == hu)
                {
                    i = ctab[o][0];

                    for (int o2 = 0, _len2 = atomNumbers.length; o2 < _len2;
                         o2++)
                    {

                        // Dropping pairs within two bonds of the donor also drops the hydrogen
                        // itself and the donor's other neighbors as acceptors.
                        if ((ifAcceptor(o2)) && (o2 != i) && !isWithinTwoBonds(i, o2))
                        {
                            v = o2;

                            if (dodebug)
                                debug.println("Donor (allmol): " +
                                              (DreidingParms.Type[types[i]]) +
                                              " Acceptor(allmol): " +
                                              (DreidingParms.Type[types[v]])
                                              );

                            energyOfHydBond = OneCenterHbond(v,
                                    i, o);

                            retval += energyOfHydBond;

                        }
                    }
                }
            }
            return retval;

        }

        /**
         * True when acceptor is a neighbor of donor or a neighbor of one of its neighbors.
         */
        private boolean isWithinTwoBonds(int donor, int acceptor)
        {
            boolean retval = false;
            for (int i = 0;
                 (i < ctab[donor].length) && (!retval);
                 i++)
            {
                if (ctab[donor][i] == acceptor)
                {
                    retval = true;
                    break;
                }
                else
                {
                    for (int j = 0;
                         (j < ctab[ctab[donor][i]].length)
                             && (!retval);
                         j++)
                    {
                        if (ctab[ctab[donor][i]][j] ==
                                acceptor)
                        {
                            retval = true;
                            break;
                        }
                    }
                }
            }
            return retval;
        }

        /**
         * When set, both H-bond methods return 0 at once.
         */
        public void setDisableHBond(boolean disable)
        {
            if (CleanArgs.doVerbose())
            {
                CleanArgs.verbose(
                                     "H-bond disable flag: " + disable);
            }
            disableHBond = disable;
        }

        /**
         * H-bond energy involving atom o as hydrogen, as acceptor, or as donor through a bonded
         * H_HB hydrogen, from fresh coordinates and without derivatives. Unless H-bonds are
         * disabled, it prints a notice to standard error on each call. Only the case where the
         * acceptor equals the donor is skipped; the two-bond filter of the total is not applied.
         */
        public double getHydBondEnergy(int o
        )
        {
            if (disableHBond)
                return 0.0;

            System.err.println(
                                  "getHydBondEnergy(atomi) was called!!!!")
                ;

            double retval,
                energyOfHydBond;
            int donor,
                acceptor,
                hydrogen;
            int hu;
            double[] hbondAngle = new double[3];
            double d;
            double hyd_angle;

            retval = 0.0;

            hu = DreidingParms.a_H_HB;

            if (types[o] == hu)
            {
                donor = ctab[o][0];

                for (int o2 = 0, _len2 = atomNumbers.length; o2 < _len2;
                     o2++)
                {

                    if ((ifAcceptor(o2)) && (o2 != donor))
                    {
                        acceptor = o2;

                        getBondLength(donor, acceptor, tmpVectors2[0]);
                        d = tmpVectors2[0][3];
                        // Cosine of the angle at hydrogen o between donor and acceptor.
                        hyd_angle = getCosAngle(donor, o, acceptor);
                        DreidingEqn.Hbond(d,
                            hyd_angle,
                            hbondAngle);

                        energyOfHydBond = hbondAngle[0];

                        retval += energyOfHydBond;
                        if (dodebug)
                        {
                            debug.println("This atom is the Hydrogen in the hbond");
                            debug.println("Angle: " +
                                          Math.toDegrees(Math.acos(hyd_angle)));
                            debug.println("E: " + energyOfHydBond);

                            debug.println("Donor: " +
                                          (DreidingParms.Type[types[donor]]) +
                                          " Acceptor: " +
                                          (DreidingParms.Type[types[acceptor]]));
                        }
                    }
                }
            }

            if (ifAcceptor(o))
            {
                acceptor = o;

                for (int o2 = 0, _len2 = atomNumbers.length; o2 < _len2;
                     o2++)
                {

                    if (types[o2] == hu)
                    {

                        donor = ctab[o2][0];
                        if (donor != acceptor)
                        {

                            getBondLength(donor, acceptor, tmpVectors2[0]);
                            d = tmpVectors2[0][3];
                            hyd_angle = getCosAngle(donor, o2, acceptor);

                            DreidingEqn.Hbond(d,
                                hyd_angle,
                                hbondAngle);

                            energyOfHydBond = hbondAngle[0];

                            retval += energyOfHydBond;
                            if (dodebug)
                            {
                                debug.println(
                                              "This atom is the acceptor in the hbond");

                                debug.println("Angle: " +
                                              Math.toDegrees(Math.acos(hyd_angle)));

                                debug.println("E: " + energyOfHydBond);
                                debug.println("Donor: " +
                                              (DreidingParms.Type[types[donor]]) +
                                              " Acceptor: " +
                                              (DreidingParms.Type[types[acceptor]]));

                            }
                        }
                    }
                }
            }

            // Third role: o, bonded to an H_HB hydrogen, acts as the donor for it.
            for (int i2 = 0, _len2 = ctab[o].length; i2 < _len2;
                 i2++)
            {

                if (types[ctab[o][i2]] == hu)
                {
                    donor = o;
                    hydrogen = ctab[o][i2];

                    for (int o2 = 0, _len3 = atomNumbers.length; o2 < _len3;
                         o2++)
                    {

                        if ((ifAcceptor(o2)) && (o2 != donor))
                        {

                            acceptor = o2;

                            getBondLength(donor, acceptor,
                                                           tmpVectors2[0]);

                            d = tmpVectors2[0][3];
                            hyd_angle = getCosAngle(donor, hydrogen, acceptor);

                            DreidingEqn.Hbond(d,
                                hyd_angle,
                                hbondAngle);

                            energyOfHydBond = hbondAngle[0];

                            retval += energyOfHydBond;

                            if (dodebug)
                            {
                                debug.println(
                                              "This atom is the donor in the hbond");

                                debug.println("Angle: " +
                                              Math.toDegrees(Math.acos(hyd_angle)));

                                debug.println("E: " + energyOfHydBond);
                                debug.println("Donor: " +
                                              (DreidingParms.Type[types[donor]]) +
                                              " Acceptor: " +
                                              (DreidingParms.Type[types[acceptor]]));

                            }
                        }
                    }
                }

            }

            return retval;

        }

        public double getEnergy(int o
        )
        {
            return (getEnergy(o, false, false));
        }

        /**
         * Sets the angle and vdW mode flags, then sums the six per-atom components.
         * derivatesRequested is left false on return.
         */
        public double getEnergy(
            int o,
            boolean cfa,
            boolean efv)
        {
            double[] energyvect;
            double retval = 0.0;
            this.cosForAngle = cfa;
            this.expForVdW = efv;

            energyvect = getEnergyComponents(o);
            derivatesRequested = false;
            for (int i = 0, _len = energyvect.length; i < _len; i++)
            {
                retval += energyvect[i];
            }

            if (dodebug)
            {
                debug.println("Dreiding energy for atom: " +
                              o + " " + retval);
            }
            return retval;
        }

        /**
         * Per-atom evaluation for finite differences, on the basis that only atom o has moved, so
         * only the bonds at o get their stored vectors recomputed. The original vectors are saved
         * first and restored at the end, leaving the shared tables as the last full evaluation set
         * them. The components are, in order, bond, angle, torsion, inversion, vdW and H-bond.
         */
        public double[] getEnergyComponents(int o
                                    )
        {
            double[] energyvect;
            int ctab_length;

            double[][] bvectors;
            double[][] nvectors;

            ctab_length = ctab[o].length;
            bvectors = new double[ctab_length][4];
            nvectors = new double[ctab_length][3];

            // save the bond vectors touched by this atom, restored below
            for (int i = 0; i < bvectors.length; i++)
            {
                int r1 = bondList[o][i];

                for (int h = 0; h < 4; h++)
                {
                    bvectors[i][h] = bondVectors[r1][h];
                }

                for (int h = 0; h < 3; h++)
                {
                    nvectors[i][h] = normalizedBondVectors[r1][h];
                }
            }

            if (dodebug)
                debug.incLevel("Calculating bond vectors");

            for (int i = 0, _len = ctab[o].length; i < _len; i++)
            {
                int r1 = bondList[o][i];

                getBondLength(bAtom1[r1],
                    bAtom2[r1], bondVectors[r1]);

                for (int cc = 0, _len2 = 3; cc < _len2; cc++)
                {
                    normalizedBondVectors[r1][cc] =
                        bondVectors[r1][cc] /
                        bondVectors[r1][3];
                }

                if (dodebug)
                {
                    debug.println("Precalculated bondvector cooordinates and length"
                                 + " for atoms " + bAtom1[r1]
                                 + " " + bAtom2[r1]);
                    debug.printVector(bondVectors[r1]);
                }

            }
            if (dodebug)
                debug.decLevel();

            if (dodebug)
                debug.println(" Single atomic Energy calculation from:");

            energyvect = new double[6];

            if (dodebug)
                debug.incLevel("Bond");
            double retval = getBondEnergy(o);

            energyvect[0] = retval;

            if (dodebug)
            {
                debug.decLevel();

                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Angle");
            retval = getAngleEnergy(o);

            energyvect[1] = retval;
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Dihedral for atom " + o);
            retval = getDihedEnergy(o);

            energyvect[2] = retval;
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Inversion");
            retval = getInversionEnergy(o);

            energyvect[3] = retval;
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("VdW");
            retval = getVdWEnergy(o);
            energyvect[4] = retval;
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("HBond_numerical");
            retval =
                getHydBondEnergy(
                    o
                );

            energyvect[5] = retval;

            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            // Restoring the vectors keeps later per-atom calls, made from other displaced
            // positions, from reading the vectors of this one.
            for (int i1 = 0; i1 < bvectors.length; i1++)
            {
                int r1 = bondList[o][i1];

                for (int h = 0; h < 4; h++)
                {
                    bondVectors[r1][h] = bvectors[i1][h];
                }

                for (int h = 0; h < 3; h++)
                {
                    normalizedBondVectors[r1][h] = nvectors[i1][h];
                }
            }

            return energyvect;
        }

        /**
         * Total energy without derivatives, using the harmonic angle and the 12-6 vdW forms.
         */
        public double getEnergy()
        {
            return getEnergy(false,
                                 false,
                                 false);
        }

        public double getEnergy(boolean dreq
                                    )
        {
            return getEnergy(dreq, false, false);
        }

        /**
         * Total energy with the given mode flags. Any exception raised during the evaluation is
         * caught and reported as positive infinity, so callers see a failed evaluation as the
         * worst possible energy rather than an error.
         */
        public double getEnergy(boolean dreq,
                                boolean cfa,
                                boolean efv
        )
        {
            this.derivatesRequested = dreq;
            this.cosForAngle = cfa;
            this.expForVdW = efv;

            if (dodebug)
            {
                debug.printB("getEnergy()");
                debug.println("derivatesRequested: " + dreq);
                debug.println("cosForAngle: " + cfa);
                debug.println("expForVdW: " + efv);
            }

            double retval = 0.0;
            try
            {
                double[] energyvect = getEnergyComponents();
                for (int i = 0, _len = energyvect.length; i < _len; i++)
                {
                    retval += energyvect[i];
                }
                if (dodebug)
                {
                    debug.println("Dreiding energy: " + retval);
                }
            }
            catch (Exception ex)
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("Exception in Dreiding: "
                        + ex.getMessage());
                    ex.printStackTrace();
                }
                retval = Double.POSITIVE_INFINITY;
            }

            return retval;
        }

        /**
         * The corrupted flag stays set across evaluations until it is cleared here.
         */
        public void clearCorrupted()
        {
            corrupted = false;
        }

        public boolean getCorrupted()
        {
            return corrupted;
        }

        private void markCorrupted()
        {
            if (CleanArgs.doVerbose())
            {
                CleanArgs.verbose("Dreiding parameters corrupted");
            }
            corrupted = true;
        }

        /**
         * Full evaluation. First every bond's vector and unit vector is recomputed from the
         * current coordinates, because the bond, angle, torsion and inversion terms read them.
         * Then the six components are computed in the order bond, angle, torsion, inversion, vdW
         * and H-bond. A component that fails U.isDoubleOK marks the instance corrupted but is
         * still stored and summed.
         */
        public double[] getEnergyComponents()
        {
            double[] energyvect;

            if (dodebug)
            {
                debug.incLevel("Calculating bond vectors");
                debug.printB("Precalculated bondvector cooordinates and lengtg");

                debug.Tstart();
                debug.Trow();
                debug.TprintBC(2, "Atom 1,2");
                debug.TprintBC("AllBonds");
                debug.TprintBC("AllNormalizedBonds");
            }

            for (int i2 = 0; i2 < bAtom1.length; i2++)
            {
                getBondLength(bAtom1[i2],
                    bAtom2[i2], bondVectors[i2]);

                for (int h = 0, _len = 3; h < _len; h++)
                {
                    normalizedBondVectors[i2][h] =
                        bondVectors[i2][h] /
                        bondVectors[i2][3];
                }

                if (dodebug)
                {
                    debug.Trow();
                    debug.Tprint("" + bAtom1[i2]);
                    debug.Tprint("" + bAtom2[i2]);

                    String cstr = "";

                    for (int i3 = 0; i3 < bondVectors[i2].length;
                         i3++)
                    {
                        cstr = cstr + debugPrintout.formatNumber
                            (bondVectors[i2][i3]) + " ";
                    }
                    debug.Tprint(cstr);

                    cstr = "";

                    for (int i3 = 0; i3 < normalizedBondVectors[i2].length;
                         i3++)
                    {
                        cstr = cstr + debugPrintout.formatNumber
                            (normalizedBondVectors[i2][i3]) + " ";
                    }
                    debug.Tprint(cstr);
                }

            }

            if (dodebug)
            {
                debug.Tstop();
                debug.decLevel();
            }

            // Zeroing has to come before the terms, because every term adds into derivatives with
            // += and would otherwise pile onto the previous evaluation's values.
            if (derivatesRequested)
            {
                double[][] scratchDerivs = mol.getLocalDerivateScratch();

                for (int h = 0; h < scratchDerivs.length; h++)
                {
                    for (int h2 = 0; h2 < scratchDerivs[h].length;
                         h2++)
                    {
                        scratchDerivs[h][h2] = 0.0;
                    }
                }

                for (int h = 0; h < derivatives.length;
                     h++)
                {
                    for (int h2 = 0; h2 < derivatives[
                            h].length; h2++)
                    {
                        derivatives[h][h2] = 0.0;
                    }
                }
            }

            if (dodebug)
                debug.println(" Total molecular Energy calculation from:");

            energyvect = new double[6];

            if (dodebug)
                debug.incLevel("Bond");
            double retval = getBondEnergy();

            energyvect[0] = retval;
            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("Bond energy failed;");
                }
                markCorrupted();
            }

            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Angle");
            retval = getAngleEnergy();
            energyvect[1] = retval;
            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("Angle energy failed;");
                }
                markCorrupted();
            }

            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Dihedral for all atoms");
            retval = getDihedEnergy();
            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("Dihedral energy failed;");
                }
                markCorrupted();
            }
            energyvect[2] = retval;
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("Inversion");
            retval = getInversionEnergy();
            energyvect[3] = retval;
            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("Inversion energy failed;");
                }
                markCorrupted();
            }
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("VdW");
            retval = getVdWEnergy();

            energyvect[4] = retval;

            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("VdW energy failed;");
                }
                markCorrupted();
            }
            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
                debug.incLevel("HBond");
            retval = getHydBondEnergy();

            if (!U.isDoubleOK(retval))
            {
                if (CleanArgs.doVerbose())
                {
                    CleanArgs.verbose("H-Bond energy failed;");
                }
                markCorrupted();
            }

            energyvect[5] = retval;

            if (dodebug)
            {
                debug.decLevel();
                debug.println("dE = " + retval);
            }

            if (dodebug)
            {
                debug.incLevel("Actual analitical derivatives");

                for (int h = 0; h < derivatives.length; h++)
                {
                    for (int h2 = 0; h2 < derivatives[h].length;
                         h2++)
                    {
                        debug.println("" + derivatives[h][h2]);
                    }
                }

                debug.decLevel();
                debug.incLevel("Allbonds");
                for (int i2 = 0; i2 < bAtom1.length; i2++)
                {
                    debug.printVector(bondVectors[i2]);
                    debug.printVector(normalizedBondVectors[i2]);
                }

                debug.decLevel();

            }
            return energyvect;
        }
    }

    /**
     * Molecule access as Dreiding and MMOptimization use it. Atom indices go into the number
     * scratch, and askLocalCoordinates(n) fills rows of the local coordinate scratch.
     * askCoordinates and setCoordinates move one atom's values between the molecule and the
     * coordinate scratch. The other getters give atomic numbers, bond endpoints and orders, and
     * the per-atom neighbor, order and bond-index lists.
     */
    public interface MolCT
    {

        public int[] getAtomNumberScratch();

        public double[][] getAtomLocalCoordinateScratch();
        public double[] getAtomCoordinateScratch();
        public double[][] getLocalDerivateScratch();

        public void askLocalCoordinates(int howMany);

        public void askCoordinates(int atomNumber);

        public void setCoordinates(int atomNumber);

        public void derivateUpdatedNotification();

        public int[] getAtomNumbers();

        public int[] getBondOrders();

        public int[] getBAtom1();

        public int[] getBAtom2();

        public int[][] getCtab();

        public int[][] getBOlist();

        public int[][] getBList();
        public int getBond(int atn1, int atn2);
    }

    /**
     * Adapter between Dreiding and an optimizer. The optimizer works on the flat variables array,
     * atomCount blocks of dimension values each. GetFunction pushes those values into the
     * molecule, evaluates the energy and fills the gradients array, and both results are
     * multiplied by energyScale. getVariablesScratch and getGradientsScratch must be called before
     * the methods that use those arrays.
     */
    public static class MMOptimization
        implements
        Optimization.FunctionOptimization
    {
        public debugPrintout debug = null;
        MolCT mol = null;
        double coords[] = null;
        public Dreiding MM = null;

        int atomCount = 0;
        int dimension = 0;
        double variables[];
        double gradients[];

        /**
         * Step for NumericGradients and GetDFunction.
         */
        public double dX = 1e-6;

        /**
         * Factor applied to every energy and gradient handed to the optimizer.
         */
        double energyScale = 0.0015936001019904065;
        Pinger molUpdatePinger = null;
        Pinger functEvalPinger = null;

        /**
         * Wraps an existing Dreiding. dimension is the length of the molecule's coordinate
         * scratch, and it is the per-atom block size of variables and gradients.
         */
        public MMOptimization(Dreiding dreiding, debugPrintout debug)
        {
            this.debug = debug;
            boolean dodebug = Opt3D.dodebug;
            if (dodebug)
            {
                debug.println("MMOptimization constructor invoked.");
            }
            mol = dreiding.getMol();
            coords = mol.getAtomCoordinateScratch();
            if (dodebug)
            {
                debug.println("Atomic numbers:");
                debug.printVector(mol.getAtomNumbers());
            }
            MM = dreiding;
            atomCount = mol.getAtomNumbers().length;
            dimension = coords.length;
        }

        /**
         * Builds its own Dreiding for the molecule; otherwise the same as the other constructor.
         */
        public MMOptimization(MolCT molecule, debugPrintout debug)
        {
            this.debug = debug;
            boolean dodebug = Opt3D.dodebug;
            if (dodebug)
            {
                this.debug.println("MMOptimization constructor invoked.");
            }
            this.mol = molecule;
            coords = this.mol.getAtomCoordinateScratch();
            if (dodebug)
            {
                this.debug.println("Atomic numbers:");
                this.debug.printVector(this.mol.getAtomNumbers());
            }
            if (dodebug)
            {
                this.debug.incLevel("Invoke Dreiding constructor.");
            }
            MM = new Dreiding(this.mol, this.debug);
            if (dodebug)
            {
                this.debug.decLevel();
            }
            atomCount = this.mol.getAtomNumbers().length;
            dimension = coords.length;
        }

        /**
         * Writes the variables into the molecule atom by atom: each block is copied into the
         * coordinate scratch, and setCoordinates stores it. The pinger, if set, is called before
         * and after. dodebug here is Opt3D's shared static flag.
         */
        public void UpdateCoords()
        {
            if (dodebug && (debug != null))
            {
                debug.println("Before update");
            }
            if (molUpdatePinger != null)
                molUpdatePinger.ping();
            if (dodebug && (debug != null))
            {
                debug.incLevel("New coordinates:");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Atom");
                debug.TprintBC("Old");
                debug.TprintBC("New");
            }
            for (int st = 0; st < atomCount; st++)
            {
                String bc = "";
                String np = "";

                if (dodebug && (debug != null))
                {
                    mol.askCoordinates(st);
                    for (int st2 = 0; st2 < dimension; st2++)
                    {
                        bc = bc + TextUtils.formatNumber
                            (coords[st2]) + " ";
                    }
                }

                // setCoordinates runs after every component write, so the last call for each atom
                // sees the full block.
                for (int st2 = 0; st2 < dimension; st2++)
                {
                    coords[st2] = variables[st * dimension +
                         st2];
                    mol.setCoordinates(st);
                    if (dodebug && (debug != null))
                        np = np + TextUtils.formatNumber
                            (coords[st2]) + " ";
                }
                if (dodebug && (debug != null))
                {
                    debug.Trow();
                    debug.TprintBC(st);
                    debug.Tprint(bc);
                    debug.Tprint(np);
                }
            }
            if (dodebug && (debug != null))
            {
                debug.Tstop();
                debug.decLevel();
            }
            if (dodebug && (debug != null))
            {
                debug.println("After update");
            }
            if (molUpdatePinger != null)
                molUpdatePinger.ping();

        }

        public void setMolUpdatePing(Pinger pinger)
        {
            molUpdatePinger = pinger;
        }

        public void setFunctEvalPing(Pinger pinger)
        {
            functEvalPinger = pinger;
        }

        /**
         * Evaluates according to the flags: bit 3 first pushes the variables into the molecule,
         * bit 0 asks for energy, bit 1 for a gradient, and bit 2 makes that gradient numeric. Bits
         * 0 and 1 without bit 2 give energy with analytic gradients, and bit 0 otherwise gives
         * energy alone. Bit 1 without bits 0 and 2 gives analytic gradients and still returns the
         * energy. Bits 1 and 2 together run NumericGradients last. With only bit 2, or no bits, 0
         * is returned.
         */
        public double GetFunction(BitSet flags)
        {

            if (functEvalPinger != null)
                functEvalPinger.ping();

            if (dodebug && (debug != null))
                debug.incLevel("Function evaluation:");

            double retval = 0.0d;
            if (flags.get(3))
                UpdateCoords();
            if (flags.get(0) && (flags.get(1)) &&
                    (!flags.get(2)))
            {
                if (dodebug && (debug != null))
                    debug.println("Get the energy and the analytic gradients");

                retval = MM.getEnergy(flags.get(1));

                setAnaliticGradients();

            }
            else if (flags.get(0))
            {
                if (dodebug && (debug != null))
                    debug.println("Get the energy no gradient");

                retval = MM.getEnergy();
            }
            else if ((flags.get(1)) && (!flags.get(2)))
            {
                retval = MM.getEnergy(flags.get(
                                                  1));

                setAnaliticGradients();

                if (dodebug && (debug != null))
                    debug.println("Get the analytic gradient, no energy");
            }

            if ((flags.get(1)) && (flags.get(2)))
            {
                if (dodebug && (debug != null))
                    debug.println("Numeric gradient started");
                NumericGradients();
            }

            if (dodebug && (debug != null))
                debug.decLevel();
            return retval * energyScale;
        }

        /**
         * Copies the scaled per-atom derivatives into an N by 3 array.
         */
        public void AnaliticGradients(double[][] g)
        {
            for (int st = 0;
                 st < mol.getAtomNumbers().
                 length; st++)
            {
                for (int st2 = 0; st2 < 3; st2++)
                    g[st][st2] = MM.derivatives[st][st2] *
                        energyScale;
            }
        }

        /**
         * Copies the scaled derivatives into the flat gradients array at st*3. That matches the
         * st*dimension layout of the other methods when dimension is 3.
         */
        public void setAnaliticGradients()
        {
            for (int st = 0;
                 st < mol.getAtomNumbers().
                 length; st++)
            {
                for (int st2 = 0; st2 < 3; st2++)
                    gradients[st * 3 + st2] = MM.derivatives
                        [st][st2] *
                        energyScale;
            }

        }

        /**
         * Prints analytic and numeric gradients side by side to standard error, plus a debug table
         * when debugging is on, then ends the process through System.exit(0).
         */
        public void CompareGradients(double g[][])
        {
            double diff = 0.0;

            if (dodebug && (debug != null))
            {
                double[][] cmp = new double[3][3];
                debug.incLevel("Gradients");
                debug.println("Numeric / Analitic / Diff ");

                double[] sums_g = new double[3];
                double[] sums_gradient = new double[3];

                for (int i = 0;
                     i < mol.getAtomNumbers()
                            .length; i++)
                {

                    for (int j = 0; j < 3; j++)
                    {

                        int k = i * 3 + j;

                        sums_g[j] = sums_g[j] + g[i][j];
                        sums_gradient[j] = sums_gradient[j] + gradients[k
                            ];

                        diff = gradients[k
                            ] - g[i][j];

                        cmp[j][0] = gradients[k
                            ];
                        cmp[j][1] = g[i][j];

                        cmp[j][2] = diff;

                    }

                    debug.printMatrix(cmp);

                }

                debug.printHR();
                debug.println("summs (anal):" + sums_g[0] + " " + sums_g[1] +
                              " " + sums_g[2]);

                debug.println("summs (numer):" + sums_gradient[0] + " " +
                              sums_gradient[1] + " " + sums_gradient[2]);

                debug.decLevel();
            }

            diff = 0;
            double gradsum = 0.0;
            String str1 = "";
            System.err.println("Anal / Num / Diff ");
            for (int i = 0;
                 i < mol.getAtomNumbers().
                 length; i++)
                for (int j = 0; j < 3; j++)
                {

                    int k = i * 3 + j;

                    str1 = "";

                    diff = g[i][j] - gradients[k
                        ];

                    gradsum += diff;

                    str1 = str1 + " " + g[i][j] + " " +
                        gradients[k
                        ] + " " + diff;

                    System.err.println(str1);

                }

            System.err.println("summ: " + gradsum);

            System.exit(0);

        }

        /**
         * Copies an N by 3 gradient into the flat array and prints each entry to standard error.
         */
        public void MvGrad(double[][] g)
        {
            for (int i = 0;
                 i < mol.getAtomNumbers().
                 length; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    int k = i * 3 + j;
                    gradients[k
                        ] = g[i][j];
                    System.err.println(k + ". " + gradients[k
                        ]);
                }
            }
        }

        /**
         * Central differences per coordinate using the per-atom energy getEnergy(st). When only st
         * moves, only the terms involving st change, so their difference equals that of the total.
         * Each coordinate is shifted by +dX, -2dX and back by +dX, with setCoordinates after each
         * shift. Example: energies 10.000002 and 9.999998 give 2 before scaling.
         */
        public void NumericGradients()
        {
            if (dodebug)
                debug.incLevel("Numeric gradient evaluation:");
            double energy1 = 0.0;
            double energy2 = 0.0;

            for (int st = 0; st < atomCount; st++)
            {
                // Loads atom st into the coordinate scratch, so the shifts below start from its
                // stored values.
                mol.askCoordinates(st);

                for (int st2 = 0; st2 < dimension; st2++)
                {
                    coords[st2] += dX;

                    mol.setCoordinates(st);
                    if (dodebug)
                        debug.incLevel("getEnergy, E1");
                    energy1 = MM.getEnergy(st);
                    if (dodebug)
                        debug.decLevel();

                    coords[st2] -= 2.0 * dX;
                    mol.setCoordinates(st);
                    if (dodebug)
                        debug.incLevel("getEnergy, E2");
                    energy2 = MM.getEnergy(st);
                    if (dodebug)
                        debug.decLevel();

                    coords[st2] += dX;
                    mol.setCoordinates(st);

                    gradients[st * dimension + st2] = ((energy1 -
                        energy2) / (2.0d * dX)) * energyScale;

                }
            }

            if (dodebug)
                debug.decLevel();
        }

        /**
         * Allocates the gradient array on first use and returns that same array afterwards, so the
         * optimizer and GetFunction share it.
         */
        public double[] getGradientsScratch()
        {
            if (gradients == null)
                gradients = new double[atomCount * dimension];
            if (dodebug)
                debug.printVector(gradients);
            return gradients;

        }

        /**
         * Refreshes the variables from the molecule. getVariablesScratch must have allocated them
         * first; otherwise this prints a notice and throws.
         */
        public void initVar()
        {
            if (variables == null)
            {
                System.err.println("Invalid var init request")
                    ;
                throw new UnsupportedOperationException();
            }

            for (int st = 0; st < atomCount; st++)
                for (int st2 = 0; st2 < dimension; st2++)
                {
                    mol.askCoordinates(st);
                    variables[st * dimension + st2] = coords[
                        st2];
                }
        }

        /**
         * Allocates the variables on first use, then refills them from the molecule on every call,
         * so the returned array always starts at the current coordinates.
         */
        public double[] getVariablesScratch()
        {

            if (variables == null)
                variables = new double[atomCount * dimension];
            if (dodebug)
                debug.incLevel("Starting coordinates:");
            for (int st = 0; st < atomCount; st++)
            {
                for (int st2 = 0; st2 < dimension; st2++)
                {
                    mol.askCoordinates(st);
                    variables[st * dimension + st2] = coords[
                        st2];
                }
                if (dodebug)
                    debug.printVector(coords);

            }
            if (dodebug)
                debug.decLevel();
            return variables;
        }

        public debugPrintout getDebug()
        {
            return debug;
        }

        /**
         * Values per atom in variables and gradients.
         */
        public int GetBlockSize()
        {
            return dimension;
        }

        /**
         * Energy along a line. Shifts the variables by lambda*DXba, pushes them to the molecule
         * and evaluates the energy only (bit 0). It then undoes the shift and pushes again, so
         * variables and molecule end unchanged up to rounding.
         */
        public double GetXFunction(double lambda, double[] DXba)
        {
            BitSet taskFnI = new BitSet(4);

            taskFnI.set(0);
            for (int st = 0; st < variables.length; st++)
            {
                variables[st] += lambda * DXba[st];
            }
            UpdateCoords();
            double retval = GetFunction(taskFnI);

            for (int st = 0; st < variables.length; st++)
            {
                variables[st] -= lambda * DXba[st];
            }
            UpdateCoords();

            return retval;
        }

        /**
         * Directional derivative of the line function by central difference. Example: lambda 0.5
         * evaluates at 0.500001 and 0.499999 and divides the difference by 2e-6.
         */
        public double GetDFunction(double lambda, double[] DXba)
        {
            double retval = (GetXFunction(lambda + dX, DXba) -
                                 GetXFunction(lambda - dX, DXba)) /
                (2.0d * (dX));
            return retval;
        }
    }

    /**
     * Static term formulas: each takes type codes and a geometric value, and writes the energy and
     * its derivative with respect to that value into a result array.
     */
    public static class DreidingEqn
    {

        /**
         * Rest length: the sum of the two type radii minus bond_delta.
         */
        public static double Bond(int t1,
                                  int t2
        )
        {
            double ret_val = 0.0d;
            ret_val = (DreidingParms.BondRadius[t1] +
                           DreidingParms.BondRadius[t2]) -
                DreidingParms.bond_delta;
            return ret_val;
        }

        /**
         * Harmonic bond, E = K/2*(d-x0)^2, with K = bond_K*sf/2, reduced by defaultscale when
         * either type is a_default. r[1] = K*(d-x0) is dE/dd. Example: two C_3 atoms with sf 2
         * have x0 = 1.53 and K = 700, so d = 1.63 gives E = 3.5 and r[1] = 70.
         */
        public static void Bond(int t1,
                                int t2,
                                int sf,
                                double d,
                                double[] r
        )
        {
            r[0] = 0.0d;
            r[1] = 0.0d;
            double dp_factor = 1.0;

            double x0;
            double Kij;

            if (
                               (t1 == DreidingParms.a_default)
                            || (t2 == DreidingParms.a_default)
                    )
            {
                dp_factor = DreidingParms.defaultscale;
            }

            x0 = (DreidingParms.BondRadius[t1] +
                      DreidingParms.BondRadius[t2]) -
                DreidingParms.bond_delta;

            Kij = DreidingParms.bond_K *
                (sf / 2.0d) *
                dp_factor;

            r[0] = 0.5d * Kij *
                (d - x0) * (d - x0);
            r[1] = Kij *
                (d - x0);

        }

        /**
         * Angle energy written in terms of the cosine. A linear target (cosine -1) uses E =
         * k*(1+cos); otherwise E = k2/2*(cos-cos0)^2 with k2 = k/(1-cos0^2). In both cases r[1] is
         * dE/dangle, hence the minus-sine factor. Example: cos0 = -0.5, cos = -0.4 and k = 100
         * give k2 = 133.33 and E = 0.667.
         */
        public static void AngleCosE(int type,
                                     double cosAngle,
                                     double[] r
        )
        {
            double x0,
                seno,
                k;
            double k2;
            double p1;
            r[0] = 0.0d;
            r[1] = 0.0d;
            double dp_factor = 1.0;

            x0 = DreidingParms.CosAngle[type];
            seno = Math.sqrt(1.0 -
                cosAngle * cosAngle);

            // Here only exactly a_default gets the reduced constant, whereas AngleE reduces every
            // type code from a_default up.
            if (type == DreidingParms.a_default)
                dp_factor = DreidingParms.defaultAngleScale;

            k = DreidingParms.angle_K * dp_factor;

            if (x0 == -1)
            {
                r[0] = k * (1.0 + cosAngle);
                r[1] = -1.0 * k * seno;
            }
            else
            {
                k2 = k / (1.0 - x0 * x0);
                p1 = cosAngle - x0;
                r[0] = 0.5 * k2 * p1 * p1;
                r[1] = -1.0 * k2 * p1 * seno;
            }

        }

        /**
         * Harmonic in the angle: E = k/2*(angle-angle0)^2 and r[1] = k*(angle-angle0), with k
         * reduced by defaultAngleScale for type codes from a_default up. Example: the C_3 target
         * 1.9106 and an angle of 2.0 give E of about 0.399.
         */
        public static void AngleE(int type,
                                  double angle,
                                  int i1,
                                  int i2,
                                  int i3,
                                  double[] r
        )
        {
            double x0;
            double k;
            double angleDiff;

            r[0] = 0.0d;
            r[1] = 0.0d;
            x0 = DreidingParms.AngleInRadian[type];
            double dp_factor = 1.0;

            if (type >= (DreidingParms.a_default))
                dp_factor = DreidingParms.defaultAngleScale;

            k = DreidingParms.angle_K * dp_factor;

            angleDiff = angle - x0;

            // Writes K and the deviation to the CleanArgs debug printer whenever one is set,
            // regardless of dodebug.
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null)
            {
                debug.println("K=" + k +
                              " x=" + angleDiff);
            }

            r[0] = 0.5 * k * angleDiff * angleDiff;

            r[1] = k * angleDiff;

        }

        /**
         * True when both types are C_R or N_R, in any combination.
         */
        public static boolean GetArom(
                                       int t1,
                                       int t2
        )
        {
            if ((t1 == DreidingParms.a_C_R)
                    && (t2 == DreidingParms.a_C_R)
                    ||
                    (t1 == DreidingParms.a_C_R)
                    && (t2 == DreidingParms.a_N_R)
                    ||
                    (t1 == DreidingParms.a_N_R)
                    && (t2 == DreidingParms.a_C_R)
                    ||
                    (t1 == DreidingParms.a_N_R)
                    && (t2 == DreidingParms.a_N_R))
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        /**
         * Chooses barrier V, periodicity N and phase psi from the Hybr codes of the four atoms
         * and, for two code-2 middle atoms, from the bond order sf. Then E =
         * V/(2q)*(1-cos(N*(phi-psi))) and r[1] = dE/dphi. Middle-atom code pairs that match no
         * branch keep V = 0 and score 0. Example: codes 3 and 3 with V = 2, N = 3, psi = pi and q
         * = 9 give 0 at phi = 60 degrees and 0.222 at phi = 0.
         */
        public static void Torsion(int t1,
                                   int t2,
                                   int t3,
                                   int t4,
                                   int sf,
                                   double angleInRad,
                                   int q,
                                   double[] r
        )
        {
            double hybr1,
                hybr2,
                hybr3,
                hybr4;
            double Vjk,
                psijk;
            int Njk;
            boolean t2o,
                t3o;

            psijk = 0.0;
            Vjk = 0.0;
            Njk = 0;

            r[0] = 0.0d;
            r[1] = 0.0d;

            hybr1 = DreidingParms.Hybr[t1];
            hybr2 = DreidingParms.Hybr[t2];
            hybr3 = DreidingParms.Hybr[t3];
            hybr4 = DreidingParms.Hybr[t4];
            t2o = DreidingParms.Ocol[t2];
            t3o = DreidingParms.Ocol[t3];

            // A code sum of 6 means both middle atoms have code 3. The 3O3O set applies when both
            // carry the Ocol flag.
            if ((hybr2 + hybr3) == 6)
            {
                if (t2o && t3o)
                {
                    Vjk = DreidingParms.Tors3O3OV;
                    Njk = DreidingParms.Tors3O3ON;
                    psijk = DreidingParms.Tors3O3OPsi_rad;
                }
                else
                {
                    Vjk = DreidingParms.Tors33V;
                    Njk = DreidingParms.Tors33N;
                    psijk = DreidingParms.Tors33Psi_rad;
                }
            }
            // A sum of 5 means one middle atom has code 3 and the other code 2. The Tors23 set
            // applies when an end atom of code 2 sits next to a code-2 middle atom; it switches to
            // Tors3O2 when only the code-3 middle atom has Ocol. Otherwise Tors332 applies.
            if ((hybr2 + hybr3) == 5)
            {
                if (((hybr1 == 2) &&
                    (hybr2 == 2))
                        ||
                        ((hybr4 == 2) &&
                            (hybr3 == 2)))
                {
                    Vjk = DreidingParms.Tors23V;
                    Njk = DreidingParms.Tors23N;
                    psijk = DreidingParms.Tors23Psi_rad;
                    if ((t2o && (hybr2 == 3)
                            && (!t3o))
                            ||
                            (t3o && (hybr3 == 3)
                                && (!t2o)))
                    {
                        Vjk = DreidingParms.Tors3O2V;
                        Njk = DreidingParms.Tors3O2N;
                        psijk = DreidingParms.Tors3O2Psi_rad;
                    }

                }
                else
                {
                    Vjk = DreidingParms.Tors332V;
                    Njk = DreidingParms.Tors332N;
                    psijk = DreidingParms.Tors332Psi_rad;
                }

            }

            if ((hybr2 == 2)
                    &&
                    (hybr3 == 2))
            {

                switch (sf)
                {
                    case 2:
                        GetArom(t1, t2);
                        boolean arom = true;
                        if (arom)
                        {
                            Vjk = DreidingParms.Tors22sinArV;
                            Njk = DreidingParms.Tors22sinArN;
                            psijk = DreidingParms.Tors22sinArPsi_rad;
                        }
                        else
                        {
                            Vjk = DreidingParms.Tors22sinV;
                            Njk = DreidingParms.Tors22sinN;
                            psijk = DreidingParms.Tors22sinPsi_rad;
                        }
                        break;
                    // Bond orders 3 and 4 between two code-2 atoms pick the res set and the plain
                    // 22 set; an order outside 2 to 4 leaves V at 0.
                    case 3:
                        Vjk = DreidingParms.Tors22resV;
                        Njk = DreidingParms.Tors22resN;
                        psijk = DreidingParms.Tors22resPsi_rad;
                        break;
                    case 4:
                        Vjk = DreidingParms.Tors22V;
                        Njk = DreidingParms.Tors22N;
                        psijk = DreidingParms.Tors22Psi_rad;
                        break;
                    default:
                        break;
                }

            }

            double dp_factor = 1.0;
            // A default-typed middle atom overrides any earlier choice with the 3O3O set and
            // scales the barrier by defaultscale.
            if ((t2 == (DreidingParms.a_default))
                    ||
                    (t3 == (DreidingParms.a_default))
                    )
            {
                dp_factor = DreidingParms.defaultscale;
                Vjk = DreidingParms.Tors3O3OV;
                Njk = DreidingParms.Tors3O3ON;
                psijk = DreidingParms.Tors3O3OPsi_rad;
            }

            Vjk = (Vjk * (dp_factor));

            // Dividing by q spreads one bond's barrier over its q torsions, so the total about a
            // bond does not grow with the number of substituents.
            r[0] = 0.5 * Vjk
                   / q * (1.0 - Math.cos(Njk *
                                              (angleInRad
                    - psijk)));

            r[1] = 0.5 * Vjk / q * Njk * Math.sin(Njk *
                (angleInRad - psijk));
        }

        /**
         * Inversion energy from the cosine and sine prepared by getInversionAngle. C_31 centers
         * use a harmonic in the cosine around invCcosPsi0. Every other type uses E = invK*(1-cos),
         * which is zero when the cosine is 1, that is when w lies in the plane and the cosine was
         * not negated.
         */
        public static void Inversion(int t,
                                     double cosp,
                                     double sinp,
                                     double[] r
        )
        {
            double kp;

            r[0] = 0.0d;
            r[1] = 0.0d;
            if (t == DreidingParms.a_C_31)
            {
                kp = DreidingParms.invC;
                double dc = cosp - DreidingParms.invCcosPsi0;
                r[0] = 0.5 * kp * dc * dc;

                r[1] = -1.0 * kp * dc * sinp;

            }
            else
            {
                kp = DreidingParms.invK;
                r[0] = kp * (1.0 - cosp);
                r[1] = kp * sinp;
            }
        }

        /**
         * x to an integer power by |n| multiplications, inverted when n is 0 or below; n = 0 gives
         * 1/1 = 1. Example: intPow(2, -3) = 0.125.
         */
        public static double intPow(double x, int n)
        {
            double retval = 1.0d;
            int n2 = Math.abs(n);
            for (int i = 0; i < n2; i++)
            {
                retval *= x;
            }
            return n > 0 ? retval : (1.0 / retval);
        }

        /**
         * 12-6 form, E = D0*((r0/r)^12 - 2*(r0/r)^6), with its minimum of -D0 at r = r0; r[1] is
         * dE/dr. Unlike types mix D0 by geometric mean and r0 by arithmetic mean. Example: two C_3
         * atoms at r = 3.8983 give E = -0.0951 and r[1] = 0. Each call also increments a static
         * counter on Clean3D.
         */
        public static void vDW(int t1,
                               int t2,
                               double r,
                               double[] r2
        )
        {
            Clean3D.OPT_counter_dreidingvdwcount++;

            double d0,
                r0;
            r2[0] = 0.0d;
            r2[1] = 0.0d;

            if (t1 == t2)
            {
                d0 = DreidingParms.vdWD0[t1];
                r0 = DreidingParms.vdWR0[t1];
            }
            else
            {
                d0 = Math.sqrt
                    (DreidingParms.vdWD0[t1] *
                         DreidingParms.vdWD0[t2]);

                r0 = (DreidingParms.vdWR0[t1] +
                          DreidingParms.vdWR0[t2]) /
                    2.0d;
            }

            double ro = r / r0;

            r2[0] = d0 *
                (intPow(ro, -12) - 2.0 * intPow(ro, -6));
            r2[1] = d0 *
                (2.0 *
                      (6.0 * intPow(r0, 6) / intPow(r, 7)) - 12.0 *
                      intPow(r0, 12) / intPow(r, 13));

            // Logs the inputs through CleanArgs when verbose output is on and either result is not
            // a valid number, as happens at r = 0.
            if (CleanArgs.doVerbose() &&
                    ((!U.isDoubleOK(r2[0])) ||
                     (!U.isDoubleOK(r2[1]))))
            {
                CleanArgs.verbose(
                                     "VDW r=" + r + " ro=" + ro + " r0=" + r0 +
                                     " E[0]=" + r2[0] + " E[1]=" + r2[1]);

            }

        }

        /**
         * Exponential-6 form, E = D0*(b1*exp(a0*(1-r/r0)) - b2*(r0/r)^6), with b1 = 6/(a0-6) and
         * b2 = a0/(a0-6). Since b1 - b2 = -1, this gives E = -D0 with zero slope at r = r0; r[1]
         * is dE/dr. Unlike types mix r0 and D0 by geometric mean and a0 by arithmetic mean.
         */
        public static void vDWexp(int t1,
                                  int t2,
                                  double r,
                                  double[] r2)
        {
            r2[0] = 0.0d;
            r2[1] = 0.0d;

            Clean3D.OPT_counter_dreidingvdwcount++;

            double d0,
                r0,
                a0;
            if (t1 == t2)
            {
                d0 = DreidingParms.vdWD0[t1];
                r0 = DreidingParms.vdWR0[t1];
                a0 = DreidingParms.vdWKhi0[t1];
            }
            else
            {
                d0 = Math.sqrt
                    (DreidingParms.vdWD0[t1] *
                         DreidingParms.vdWD0[t2]);

                r0 = Math.sqrt
                    (DreidingParms.vdWR0[t1] *
                         DreidingParms.vdWR0[t2]);

                a0 = (DreidingParms.vdWKhi0[t1] +
                          DreidingParms.vdWKhi0[t2]) /
                    2.0d;

            }

            double ro = r / r0;

            double b1 = 6.0 / (a0 - 6.0);
            double b2 = a0 / (a0 - 6.0);

            double exp = Math.exp(a0 *
                                                (1.0 - (ro)));

            r2[0] = d0 *
                ((b1 * exp) - b2 * intPow(ro, -6));

            r2[1] = d0 *
                ((6.0 * b2 * intPow(ro, -7) / r0) - (exp * a0 * b1 / r0));

        }

        /**
         * alpha is the cosine of the donor-hydrogen-acceptor angle and d the donor-acceptor
         * distance. E = Dhb*(5*(Rhb/d)^12 - 6*(Rhb/d)^10)*cos^4. energy[1] is dE/dd, and energy[2]
         * is dE/dangle through d(cos^4)/dangle = -4*cos^3*sin. Example: d = Rhb with a straight
         * angle gives E = -Dhb = -9.5.
         */
        public static void Hbond(double d,
                                 double alpha,
                                 double[] energy)
        {
            energy[0] = 0.0d;
            energy[1] = 0.0d;
            energy[2] = 0.0d;

            double f1,
                f2;
            double Dhb = DreidingParms.HydDhb;
            double Rhb = DreidingParms.HydRhb;

            f1 = (Rhb / d);

            double ct;
            ct = Math.sqrt(1.0 - alpha * alpha);

            f2 = Dhb *
                (5.0 * intPow(f1, 12) - 6.0 * intPow(f1, 10))
                * intPow(alpha, 4);

            energy[0] = f2;

            energy[1] = Dhb * 60.0 *
                ((intPow(Rhb, 10) / intPow(d, 11)) -
                     (intPow(Rhb, 12) / intPow(d, 13)))
                * intPow(alpha, 4);

            energy[2] = -4.0 * Dhb *
                (-6.0 * intPow(f1, 10) + 5.0 * intPow(f1, 12)) * intPow(alpha, 3)
                * ct;

        }

    }

}
