/*
 * Parses a clean's option string into bracketed names with braced arguments, keeps the per-clean
 * options in its own fields and sets the shared diagnostics of CleanArgs. tokenizeOptions passes
 * each parsed row to apply and returns the rows apply does not consume; the getters then give the
 * parsed values. The clock for checkTime starts at construction, not when the options are read.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of one clean: the options of the option string that it owns, the time limit,
 * the instrumentation and the progress monitor.
 */
public class CleanSettings {
    private final Molecule mol;
    private final MProgressMonitor monitor;
    private final Instrumentation inst = new Instrumentation();
    private final long start = System.nanoTime();
    private boolean prehydrogenize = false;
    private boolean energy = false;
    private boolean caGiven = false;
    private int conformerCount = 1;
    private int cleaner = 0;
    private int cleanForce = 0;
    private boolean finalOpt = true;
    private double optLimit = 0.1;
    /**
     * Negative means no limit; [timelimit]{s} sets seconds.
     */
    private double timeLimit = -1;

    public CleanSettings(Molecule mol, MProgressMonitor monitor) {
        this.mol = mol;
        this.monitor = monitor;
    }

    /**
     * Applies the options of this class and of CleanArgs, and gives back every other
     * option, as a row {name, arg1, ...}; debug and trace are applied and given back.
     * @param ops options such as [S]{fine}[fm]{3}{9}[E]
     */
    public String[][] tokenizeOptions(String ops) {
        List<String[]> rest = new ArrayList<String[]>();
        // Trace of [S]{fine}[fm]{3}{9}[E]: rows {S, fine} and {fm, 3, 9} are returned, {E} sets
        // energy and is dropped. Text outside brackets is skipped, a '[' without a later ']' ends
        // the parse, and ops must not be null.
        int i = ops.indexOf('[');
        while (i >= 0) {
            int close = ops.indexOf(']', i);
            if (close < 0) break;
            List<String> row = new ArrayList<String>();
            row.add(ops.substring(i + 1, close).trim());
            i = close + 1;
            while (i < ops.length() && Character.isWhitespace(ops.charAt(i))) i++;
            // An argument runs to the first '}' after its '{', so it cannot hold '}'; a '{' with
            // no '}' after it ends the argument list.
            while (i < ops.length() && ops.charAt(i) == '{' && ops.indexOf('}', i) > 0) {
                row.add(ops.substring(i + 1, ops.indexOf('}', i)).trim());
                i = ops.indexOf('}', i) + 1;
                while (i < ops.length() && Character.isWhitespace(ops.charAt(i))) i++;
            }
            String[] r = row.toArray(new String[0]);
            if (!apply(r)) rest.add(r);
            i = ops.indexOf('[', i);
        }
        return rest.toArray(new String[0][]);
    }

    /** Applies one option of its own; false when it belongs to Clean3D. */
    private boolean apply(String[] r) {
        String opt = r[0];
        // Empty when there is no argument; numeric options then make parseInt or parseDouble throw
        // NumberFormatException, which ends tokenizeOptions.
        String arg = r.length > 1 ? r[1] : "";
        // Own names match case-sensitively; any [finalopt] argument but 0, even none, turns the
        // final optimization on; [help] is consumed here and printed by CleanArgs.
        if (opt.equals("prehydrogenize")) prehydrogenize = true;
        else if (opt.equals("E")) energy = true;
        else if (opt.equals("CA")) {
            caGiven = true;
            // [CA] without an argument marks the option as given but keeps the count.
            if (r.length > 1) conformerCount = Integer.parseInt(arg);
        } else if (opt.equals("cleaner")) cleaner = Integer.parseInt(arg);
        else if (opt.equals("cleanforce")) cleanForce = Integer.parseInt(arg);
        else if (opt.equals("finalopt")) finalOpt = !arg.equals("0");
        else if (opt.equals("optlimit")) optLimit = Double.parseDouble(arg);
        else if (opt.equals("timelimit")) timeLimit = Double.parseDouble(arg);
        else if (opt.equals("verbose")) CleanArgs.verboseOn = true;
        else if (opt.equals("help")) return true;
        else {
            if (opt.equalsIgnoreCase("debug")) {
                // Debug and trace match in any case; each occurrence makes a new log and writes
                // its HTML header.
                CleanArgs.debug = new debugPrintout(true);
                CleanArgs.debug.startPrint();
            } else if (opt.equalsIgnoreCase("trace")) {
                CleanArgs.cltracer = new CleanTracer();
            }
            return false;
        }
        return true;
    }

    /** Throws CalculationAbortedException once the [timelimit] has passed. */
    public void checkTime() throws CalculationAbortedException {
        // With [timelimit]{2}, a check 2.5 s after construction gives 2.5 > 2 and throws; time is
        // watched only at checks.
        if (timeLimit >= 0 && (System.nanoTime() - start) / 1e9 > timeLimit) {
            throw new CalculationAbortedException("Time limit of " + timeLimit + " s exceeded");
        }
    }

    /** A printer of progress lines when [verbose] is given, else null. */
    public VerbosePrinter getVerbosePrinter(String stage) {
        // A new printer per call, its clock starting now; callers must handle null.
        return CleanArgs.verboseOn ? new VerbosePrinter(stage) : null;
    }

    public Instrumentation getInst() { return inst; }
    public boolean isOptimizeResultsRequired() { return finalOpt; }
    public boolean isOptionCAGiven() { return caGiven; }
    public boolean isOptionEgiven() { return energy; }
    public boolean isOptionPrehydrogenizeGiven() { return prehydrogenize; }
    public double getOptLimitFinaloptValue() { return optLimit; }
    public int getOptionCleanForce() { return cleanForce; }
    public int getOptionCleanerToUse() { return cleaner; }
    public int getReportedConformerCount() { return conformerCount; }
    /**
     * These override the parsed values, so they take effect only when called after
     * tokenizeOptions.
     */
    public void setCleanerToUse(int c) { cleaner = c; }
    public void setSingleReportedConformer() { conformerCount = 1; }

    /** Writes what the instrumentation collected into the molecule's properties. */
    public void storeProperties() {
        // Written with the list's toString; with no flags the property is left untouched.
        if (!inst.getFlags().isEmpty()) mol.setProperty("CLEAN3D_FLAGS", inst.getFlags().toString());
    }

    public void closeProgress() {
        // A null monitor is allowed and then nothing is closed.
        if (monitor != null) monitor.close();
    }
}
