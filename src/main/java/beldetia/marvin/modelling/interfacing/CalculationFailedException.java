package beldetia.marvin.modelling.interfacing;

/**
 * A calculation could not give a result.
 */
public class CalculationFailedException extends Exception {
    public CalculationFailedException(String message) {
        super(message);
    }
}
