package beldetia.marvin.modelling.debug;

/**
 * Prints progress lines of a calculation on standard error, each with the stage
 * name and the seconds since the printer was made.
 */
public class VerbosePrinter {
    private final String stage;
    private final long start = System.currentTimeMillis();

    public VerbosePrinter(String stage) {
        this.stage = stage;
    }

    public void print(String s) {
        System.err.println("[" + stage + " " + (System.currentTimeMillis() - start) / 1000.0 + "s] " + s);
    }
}
