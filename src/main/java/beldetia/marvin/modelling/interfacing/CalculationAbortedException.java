package beldetia.marvin.modelling.interfacing;

/**
 * A calculation was stopped before its end, such as by its time limit.
 */
public class CalculationAbortedException extends Exception {
    public CalculationAbortedException(String message) {
        super(message);
    }
}
