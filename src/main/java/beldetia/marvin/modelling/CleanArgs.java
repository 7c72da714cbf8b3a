/*
 * Holds, in static fields shared by every clean in the process, the options that reach beyond one
 * clean: the debug log, the tracer, verbose output, the build sequence, the optimizer choice and
 * the lookup and reinvocation switches. CleanSettings.apply sets debug, cltracer and verboseOn
 * from the option string, and other code reads them through getDebug, getTracer and doVerbose.
 * reset puts these fields, and some static options of Clean3D and Opt3D, back to their starting
 * values, so a clean that must not inherit an earlier run's options needs it first.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;

/**
 * Global options of the clean and its diagnostics: the debug log, the tracer and the
 * verbose lines. CleanSettings.tokenizeOptions sets them from the option string.
 */
public class CleanArgs {
    /**
     * Null unless [trace] was given; each [trace] in an option string replaces it with a new
     * tracer.
     */
    public static CleanTracer cltracer = null;
    public static boolean CLEANER_REINVOKED = false;
    public static boolean OPT_CLEAN_SKIPDBLOOKUP = false;
    /** Build sequence of the fuse builder: 1 balanced, 2 unbalanced. */
    public static int OPT_FRAGSEQUENCE = 1;
    /** Optimizer: 1 steepest descent (IS), 2 conjugate gradients. */
    public static int OPT_OPTIMIZERTOUSE = 2;

    /**
     * Package-private so that CleanSettings.apply can set it; null means no debug log, so readers
     * must check for null.
     */
    static debugPrintout debug = null;
    /**
     * Set only by CleanSettings.apply on [verbose]; reset clears it.
     */
    static boolean verboseOn = false;

    /**
     * Printed by checkToPrintHelpMessage; it is text only, and the parsing in CleanSettings does
     * not read it.
     */
    private static final String HELP =
        "Clean3D options: each is [name] followed by its arguments each in braces, e.g. [S]{fine}[fm]{3}{9}[E]\n"
        + "  [help]                  print this help text\n"
        + "  [prehydrogenize]        add explicit H atoms before cleaning\n"
        + "  [E]                     compute and store the Dreiding energy (kcal/mol)\n"
        + "  [CA]{n}                 keep up to n conformers (default 1)\n"
        + "  [cleaner]{n}            0 fuse builder (default), 1 distance geometry, 2 none, 3 FFF, 4 random\n"
        + "  [cleanforce]{n}         0 always clean (default), 1 only input that is not 3D\n"
        + "  [finalopt]{0|1}         final force-field optimization off/on (default on)\n"
        + "  [optlimit]{x}           gradient limit of the final optimization (kcal/mol/A, default 0.1)\n"
        + "  [timelimit]{s}          abort after s seconds\n"
        + "  [verbose]               progress lines on standard error\n"
        + "  [debug]                 HTML debug log on standard error\n"
        + "  [trace]                 task and exception trace on standard error\n"
        + "  [S]{s}                  clean strategy: 0, 1 or fast (default), 2 or nofaulty, 3 or fine, 5\n"
        + "  [nolookup]              skip the database lookup\n"
        + "  [skipbuild]             keep the input coordinates, skip the build steps\n"
        + "  [CPminmet]{x}           smallest distance of non-bonded atoms in a candidate placement\n"
        + "  [CPeps]{x}              epsilon of the candidate placements\n"
        + "  [CPonet]{true|false}    one torsion per chain step\n"
        + "  [nextparamset] or [np]  start a new parameter set as a copy of the current one\n"
        + "  [acceptfault]           accept a structure whose stereo is not kept\n"
        + "  [CPfragmulti] or [fm]{chain}{ring}{ringbeforeclose}  candidate placements per fragment\n"
        + "  [optimizer]{0|1}        0 steepest descent (IS), 1 conjugate gradients (default)\n"
        + "  [fragsequence]{1|2}     build sequence: 1 balanced, 2 unbalanced\n"
        + "  [reinvoked]             the clean is invoked again on its own result\n";

    /**
     * Full reset of all options.
     */
    public static void reset() {
        cltracer = null;
        debug = null;
        verboseOn = false;
        OPT_FRAGSEQUENCE = 1;
        OPT_OPTIMIZERTOUSE = 2;
        Clean3D.OPT_DEBUG_SKIPBUILD = false;
        Clean3D.OPT_CP_MINMET = 2.0;
        Opt3D.dodebug = false;
        // Clears the lookup switch too; resetReinvokeDependents alone clears only that switch and
        // leaves the diagnostics as they are.
        resetReinvokeDependents();
    }

    /**
     * Reset of the options that depend on a previous clean run.
     */
    public static void resetReinvokeDependents() {
        OPT_CLEAN_SKIPDBLOOKUP = false;
    }

    public static CleanTracer getTracer() {
        return cltracer;
    }

    /** The debug log, or null when [debug] is not given. */
    public static debugPrintout getDebug() {
        return debug;
    }

    public static boolean doVerbose() {
        return verboseOn;
    }

    public static void verbose(String s) {
        // Prints whether or not [verbose] was given; callers check doVerbose first when the line
        // should follow that option.
        System.err.println("Clean3D: " + s);
    }

    /** Prints the help text when the options hold [help]. */
    public static void checkToPrintHelpMessage(String ops) {
        // A plain case-sensitive substring test: [help] anywhere in the string prints the text,
        // [HELP] does not, and a null string prints nothing.
        if (ops != null && ops.contains("[help]")) System.err.print(HELP);
    }

    public static String getDefaultHelpMessage() {
        return HELP;
    }
}
